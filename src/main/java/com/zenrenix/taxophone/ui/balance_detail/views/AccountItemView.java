/*
 * Inflates the account row layout into this LinearLayout and hands out its four child views, so
 * the code that binds an account sets the icon and texts itself; the view keeps no account data of
 * its own.
 */
package com.zenrenix.taxophone.ui.balance_detail.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zenrenix.taxophone.R;

/**
 * An account's row: its icon, title (the kind of account), subtitle (the name) and value (the
 * balance).
 */
public class AccountItemView extends LinearLayout {
    private final ImageView iconImageView;
    private final TextView titleTextView;
    private final TextView subtitleTextView;
    private final TextView valueTextView;

    public AccountItemView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Attaching to this view (the third argument) makes the layout's children children of this
        // LinearLayout, so the lookups below find them; they must run after the inflate.
        LayoutInflater.from(context).inflate(R.layout.view_account_item, this, true);
        iconImageView = findViewById(R.id.account_item_icon);
        titleTextView = findViewById(R.id.account_item_title);
        subtitleTextView = findViewById(R.id.account_item_subtitle);
        valueTextView = findViewById(R.id.account_item_value);
    }

    public ImageView getIconImageView() {
        return iconImageView;
    }

    public TextView getTitleTextView() {
        return titleTextView;
    }

    public TextView getSubtitleTextView() {
        return subtitleTextView;
    }

    public TextView getValueTextView() {
        return valueTextView;
    }
}
