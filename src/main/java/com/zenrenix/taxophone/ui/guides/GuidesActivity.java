package com.zenrenix.taxophone.ui.guides;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.zenrenix.taxophone.R;

import newsfeed.NewsFeed;

/**
 * The app's guides, shown once: how to order a taxi. Closing them notes that they were shown.
 */
public class GuidesActivity extends AppCompatActivity {

    public static final String EXTRA_DRAWER = "drawer";

    /**
     * finishCurrent closes the calling screen under the guides; useDrawerBehaviour opens them as a
     * page of the app menu rather than over the screen.
     */
    public static void launch(Context context, boolean finishCurrent, boolean useDrawerBehaviour) {
        Intent intent = new Intent(context, GuidesActivity.class).putExtra(EXTRA_DRAWER, useDrawerBehaviour);
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(intent);
        if (finishCurrent && context instanceof Activity) {
            ((Activity) context).finish();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LinearLayout content = new LinearLayout(this);
        content.setOrientation(LinearLayout.VERTICAL);
        TextView text = new TextView(this);
        text.setText(R.string.guides_text);
        Button close = new Button(this);
        close.setText(R.string.guides_close);
        close.setOnClickListener(view -> finish());
        content.addView(text);
        content.addView(close);
        setContentView(content);
    }

    @Override
    public void finish() {
        NewsFeed.getInstance().setGuidesShown();
        super.finish();
    }
}
