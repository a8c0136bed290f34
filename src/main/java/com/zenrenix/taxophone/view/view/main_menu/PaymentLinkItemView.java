/*
 * Builds one tappable row from a layout inflated into itself, with setters that push text, icons,
 * style and loading state into its child views. The row keeps no state beyond those child views,
 * and each setter overwrites what was there before. The caller decides what a row stands for
 * through its title, icon and click listener.
 */
package com.zenrenix.taxophone.view.view.main_menu;

import android.content.Context;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.zenrenix.taxophone.R;

/**
 * A row of the payment list that leads to another section (bonuses, promo codes): icon, title,
 * subtitle, an optional value (or a spinner while it loads) and an arrow.
 */
public class PaymentLinkItemView extends LinearLayout {
    private final ImageView iconView;
    private final TextView titleView;
    private final TextView subtitleView;
    private final TextView valueView;
    private final ProgressBar progressView;
    private final ImageView linkIconView;

    /**
     * Told when the row is tapped.
     */
    public interface ClickListener {
        void onClick();
    }

    public PaymentLinkItemView(Context context) {
        super(context);
        // With attachToRoot true the layout's views go straight under this LinearLayout, so the
        // findViewById calls below find them only after this inflate.
        LayoutInflater.from(context).inflate(R.layout.view_payment_link_item, this, true);
        setOrientation(HORIZONTAL);
        iconView = findViewById(R.id.payment_link_item_icon);
        titleView = findViewById(R.id.payment_link_item_title);
        subtitleView = findViewById(R.id.payment_link_item_subtitle);
        valueView = findViewById(R.id.payment_link_item_value);
        progressView = findViewById(R.id.payment_link_item_progress);
        linkIconView = findViewById(R.id.payment_link_item_link_icon);
    }

    public void setTitle(int titleRes) {
        titleView.setText(titleRes);
    }

    public void setTitle(String title) {
        titleView.setText(title);
    }

    public void setSubtitle(int subtitleRes) {
        subtitleView.setText(subtitleRes);
    }

    public void setSubtitleTypeFaceBold(boolean bold) {
        // A null typeface makes Android use the default typeface in the requested style, so any
        // custom font on the subtitle is replaced.
        subtitleView.setTypeface(null, bold ? Typeface.BOLD : Typeface.NORMAL);
    }

    /**
     * Null or empty hides the value.
     */
    public void setValue(String value) {
        valueView.setText(value);
        valueView.setVisibility(TextUtils.isEmpty(value) ? GONE : VISIBLE);
    }

    public void setProgress(boolean inProgress) {
        // Only the spinner's visibility changes here; the value keeps whatever setValue last gave
        // it.
        progressView.setVisibility(inProgress ? VISIBLE : GONE);
    }

    public void setIcon(Drawable icon) {
        iconView.setImageDrawable(icon);
    }

    /**
     * The padding around the icon, as a dimension resource.
     */
    public void setIconPadding(int paddingRes) {
        // The dimension is turned into whole pixels for the screen density and applied equally on
        // all four sides.
        int padding = getResources().getDimensionPixelSize(paddingRes);
        iconView.setPadding(padding, padding, padding, padding);
    }

    public void setLinkIcon(Drawable icon) {
        linkIconView.setImageDrawable(icon);
    }

    public void setClickListener(ClickListener listener) {
        // A null listener removes the click handler; a non-null one is wrapped so the clicked View
        // is not passed on.
        setOnClickListener(listener != null ? v -> listener.onClick() : null);
    }
}
