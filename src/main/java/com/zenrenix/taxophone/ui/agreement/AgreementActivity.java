/*
 * Shows the service agreement, a fixed string resource, as a padded page that scrolls under its
 * own title. The views are built in code in onCreate.
 */
package com.zenrenix.taxophone.ui.agreement;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.zenrenix.taxophone.R;

/**
 * Shows the service agreement the client accepts with the order.
 */
public class AgreementActivity extends AppCompatActivity {

    public static void start(Context context) {
        context.startActivity(new Intent(context, AgreementActivity.class));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(R.string.agreement_title);
        TextView text = new TextView(this);
        text.setText(R.string.agreement_text);
        // The same padding on all four sides, read in pixels from a dimension resource so it
        // follows the screen density.
        int padding = getResources().getDimensionPixelSize(R.dimen.medium_margin);
        text.setPadding(padding, padding, padding, padding);
        // The text sits inside a ScrollView so an agreement longer than the screen can be
        // scrolled.
        ScrollView scroll = new ScrollView(this);
        scroll.addView(text);
        setContentView(scroll);
    }
}
