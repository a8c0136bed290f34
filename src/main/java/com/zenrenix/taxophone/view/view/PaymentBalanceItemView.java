package com.zenrenix.taxophone.view.view;

import android.content.Context;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.zenrenix.taxophone.R;
import com.zenrenix.taxophone.ui.balance_detail.BalanceDetailActivity;
import com.zenrenix.taxophone.ui.balance_detail.BalanceDetailView;
import com.zenrenix.taxophone.view.activities.base.BaseActivity;

import payment.checkout.PaymentCoordinator;

/**
 * A balance row of the payment list (the company's cashless account or the personal/family
 * balance): title and client name, the amount or a spinner while it loads, a comment on limits,
 * a radio mark, a button to add funds and, for a family owner, a button to edit the family. A tap
 * on the amount opens the account's detail.
 */
public class PaymentBalanceItemView extends LinearLayout {
    private final ImageView iconView;
    private final TextView titleView;
    private final TextView subtitleView;
    private final TextView amountView;
    private final ProgressBar progressView;
    private final TextView commentView;
    private final ImageView checkView;
    private final View addFundsButton;
    private final View familyEditButton;

    public PaymentBalanceItemView(Context context) {
        super(context);
        LayoutInflater.from(context).inflate(R.layout.view_payment_balance_item, this, true);
        setOrientation(VERTICAL);
        iconView = findViewById(R.id.payment_balance_item_icon);
        titleView = findViewById(R.id.payment_balance_item_title);
        subtitleView = findViewById(R.id.payment_balance_item_subtitle);
        amountView = findViewById(R.id.payment_balance_item_amount);
        progressView = findViewById(R.id.payment_balance_item_progress);
        commentView = findViewById(R.id.payment_balance_item_comment);
        checkView = findViewById(R.id.payment_balance_item_check);
        addFundsButton = findViewById(R.id.payment_balance_item_add_funds);
        familyEditButton = findViewById(R.id.payment_balance_item_family_edit);
        // A tap on the amount opens the account in detail.
        amountView.setOnClickListener(v -> BalanceDetailActivity.start(getContext(), BalanceDetailView.BalanceType.CASHLESS));
    }

    public void setTitle(int titleRes) {
        titleView.setText(titleRes);
    }

    public void setSubTitle(String subtitle) {
        subtitleView.setText(subtitle);
        subtitleView.setVisibility(TextUtils.isEmpty(subtitle) ? GONE : VISIBLE);
    }

    /**
     * Null clears the amount.
     */
    public void setAmount(String amount) {
        amountView.setText(amount);
    }

    public void setProgress(boolean inProgress) {
        progressView.setVisibility(inProgress ? VISIBLE : GONE);
        amountView.setVisibility(inProgress ? GONE : VISIBLE);
    }

    public void setIcon(Drawable icon) {
        iconView.setImageDrawable(icon);
    }

    public void setCheckIcon(Drawable icon) {
        checkView.setImageDrawable(icon);
    }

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

    public void setClickListener(View.OnClickListener listener) {
        setOnClickListener(listener);
    }

    public void setAddFundsClickListener(View.OnClickListener listener) {
        addFundsButton.setOnClickListener(listener);
    }

    /**
     * The family edit button shows only when visible; a tap runs the callback.
     */
    public void setFamilyEditButton(boolean visible, BaseActivity.BaseActivityCallback callback) {
        familyEditButton.setVisibility(visible ? VISIBLE : GONE);
        familyEditButton.setOnClickListener(visible && callback != null ? v -> callback.run() : null);
    }

    /**
     * The balance is topped up by bank card (the service allows cashless refill) rather than by
     * an invoice.
     */
    public boolean isCardRefillMode() {
        return PaymentCoordinator.getInstance().isCashlessRefillEnabled();
    }
}
