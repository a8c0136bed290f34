package com.zenrenix.taxophone.ui.add_card;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.zenrenix.taxophone.R;

/**
 * Binds a bank card: the payment gateway's card page opens in the screen. Given a card's id
 * rather than a page address, the screen names the card being bound.
 */
public class AddCardActivity extends AppCompatActivity {

    public static final String EXTRA_CARD = "card";
    /** The request code an activity opening this screen gets back in onActivityResult. */
    public static final int REQUEST_ADD_CARD = 421;

    /**
     * An activity gets the screen's result under REQUEST_ADD_CARD; OK once the card page was
     * shown, as the card may have been bound there and the cards want loading again, unless the
     * gateway refused the card.
     */
    public static void start(Context context, String cardPageOrId) {
        Intent intent = new Intent(context, AddCardActivity.class).putExtra(EXTRA_CARD, cardPageOrId);
        if (context instanceof android.app.Activity) {
            ((android.app.Activity) context).startActivityForResult(intent, REQUEST_ADD_CARD);
            return;
        }
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(R.string.add_card_title);
        String card = getIntent().getStringExtra(EXTRA_CARD);
        if (card != null && (card.startsWith("https://") || card.startsWith("http://"))) {
            WebView webView = new WebView(this);
            webView.setWebViewClient(new WebViewClient() {
                /** The gateway refused the card (its page answered an error): no card was bound. */
                @Override
                public void onReceivedHttpError(WebView view, WebResourceRequest request, WebResourceResponse response) {
                    if (request.isForMainFrame()) {
                        setResult(RESULT_CANCELED);
                    }
                }
            });
            webView.getSettings().setJavaScriptEnabled(true);
            setContentView(webView);
            webView.loadUrl(card);
            setResult(RESULT_OK);
        } else {
            TextView text = new TextView(this);
            text.setText(getString(R.string.add_card_for, card != null ? card : ""));
            setContentView(text);
        }
    }
}
