package com.zenrenix.taxophone.view.view;

import android.content.Context;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.zenrenix.taxophone.R;

/**
 * One row of the payment list: a way of paying (cash, QR, Google Pay, a saved card) or an "add"
 * button. It shows an icon, a title with an optional comment, and on the right a radio mark, a
 * spinner or a remove button.
 */
public class PaymentCardItemView extends LinearLayout {
    private final ImageView iconView;
    private final TextView titleView;
    private final TextView commentView;
    private final ImageView checkView;
    private final ProgressBar progressView;
    private final ImageView removeView;

    public PaymentCardItemView(Context context) {
        super(context);
        LayoutInflater.from(context).inflate(R.layout.view_payment_card_item, this, true);
        setOrientation(HORIZONTAL);
        iconView = findViewById(R.id.payment_card_item_icon);
        titleView = findViewById(R.id.payment_card_item_title);
        commentView = findViewById(R.id.payment_card_item_comment);
        checkView = findViewById(R.id.payment_card_item_check);
        progressView = findViewById(R.id.payment_card_item_progress);
        removeView = findViewById(R.id.payment_card_item_remove);
    }

    /**
     * logo shows the icon in its own colours and size (brand marks), wide gives it room for a
     * wide logo.
     */
    public void setCardIcon(Drawable icon, boolean logo, boolean wide) {
        iconView.setImageDrawable(icon);
        iconView.setScaleType(logo ? ImageView.ScaleType.FIT_CENTER : ImageView.ScaleType.CENTER_INSIDE);
        ViewGroup.LayoutParams params = iconView.getLayoutParams();
        int size = getResources().getDimensionPixelSize(R.dimen.payment_item_icon_size);
        params.width = wide ? size * 2 : size;
        iconView.setLayoutParams(params);
    }

    public void setTitle(int titleRes) {
        titleView.setText(titleRes);
    }

    public void setTitle(String title) {
        titleView.setText(title);
    }

    /**
     * The title of the chosen way of paying (or of an enabled button) is bold and dark.
     */
    public void setActiveTitle(boolean active) {
        titleView.setTypeface(null, active ? Typeface.BOLD : Typeface.NORMAL);
        titleView.setTextColor(ContextCompat.getColor(getContext(),
                active ? R.color.payment_item_title_active : R.color.payment_item_title_inactive));
    }

    /**
     * Null or empty hides the comment.
     */
    public void setComment(String comment) {
        commentView.setText(comment);
        commentView.setVisibility(TextUtils.isEmpty(comment) ? GONE : VISIBLE);
    }

    public void setCheckIcon(Drawable icon) {
        checkView.setImageDrawable(icon);
    }

    /**
     * The spinner takes the place of the radio mark while the row waits for data.
     */
    public void setCardProgress(boolean inProgress) {
        progressView.setVisibility(inProgress ? VISIBLE : GONE);
        checkView.setVisibility(inProgress ? GONE : VISIBLE);
    }

    public void setRemoveCardImageVisibility(boolean visible) {
        removeView.setVisibility(visible ? VISIBLE : GONE);
    }

    public void setRemoveCardClickListener(View.OnClickListener listener) {
        removeView.setOnClickListener(listener);
    }

    public void setClickListener(View.OnClickListener listener) {
        setOnClickListener(listener);
    }

    /**
     * The look of an "add" button: an accent title and no comment.
     */
    public void setAddItemStyle() {
        titleView.setTextColor(ContextCompat.getColor(getContext(), R.color.accent));
        setComment(null);
    }
}
