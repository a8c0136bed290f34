package com.zenrenix.taxophone.view.activities;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.appcompat.app.AppCompatActivity;

import payment.checkout.PaymentCoordinator;

/**
 * The payment gateway's confirmation page (3-D Secure) of a payment waiting for the client: the
 * page the coordinator keeps (setLastCardId) opens in a WebView. The opener closes the screen
 * (finishActivity of REQUEST_CODE) once the payment ends.
 */
public class PaymentAuthActivity extends AppCompatActivity {

    public static final int REQUEST_CODE = 351;

    public static void start(Activity activity) {
        activity.startActivityForResult(new Intent(activity, PaymentAuthActivity.class), REQUEST_CODE);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        WebView webView = new WebView(this);
        webView.setWebViewClient(new WebViewClient());
        webView.getSettings().setJavaScriptEnabled(true);
        setContentView(webView);
        String path = PaymentCoordinator.getInstance().getLastCardId();
        if (path != null && !path.isEmpty()) {
            webView.loadUrl(path);
        } else {
            finish();
        }
    }
}
