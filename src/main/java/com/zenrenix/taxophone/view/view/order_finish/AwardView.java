package com.zenrenix.taxophone.view.view.order_finish;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.zenrenix.taxophone.R;
import com.zenrenix.taxophone.provider.payment_provider.models.CardForStorage;

import java.util.ArrayList;
import java.util.List;

import features.FeatureFlags;
import payment.checkout.PaymentCoordinator;
import payments.PaymentsController;

/**
 * The tip for the driver: the sums offered, and what pays it (a bound card, Google Pay when it
 * is ready, or a new card to bind). The finish view asks it for the chosen sum and payment.
 */
public class AwardView extends LinearLayout {

    /** Requests of the tip view to the screen around it. */
    public interface AwardViewListener {
        void refresh();

        void showMessage(int message);

        void openPaymentUrl(String cardId);

        void onClose();

        void setActionButtonEnabled(boolean enabled);
    }

    /** Told once a tip payment is done. */
    public interface EndListener {
        void onPaymentFinished();
    }

    /** One way of paying the tip: its id ("google_pay", a card id, "new_card") and title. */
    public static class SelectedPaymentItem {
        private final String id;
        private final String title;
        private final boolean bound;

        public SelectedPaymentItem(String id, String title, boolean bound) {
            this.id = id;
            this.title = title;
            this.bound = bound;
        }

        public String getId() {
            return id;
        }

        public String getTitle() {
            return title;
        }

        /** True for a card already bound to the client. */
        public boolean isBound() {
            return bound;
        }
    }

    static final String GOOGLE_PAY_ID = "google_pay";
    static final String NEW_CARD_ID = "new_card";

    private final LinearLayout tipsList;
    private final LinearLayout paymentsList;
    private final ProgressBar progress;
    private final TextView completeView;
    private AwardViewListener listener;
    private List<Double> tips;
    private double tipsValue;
    private List<SelectedPaymentItem> paymentItems = new ArrayList<>();
    private SelectedPaymentItem selectedPaymentItem;
    private boolean clickable = true;

    public AwardView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        tipsList = new LinearLayout(context);
        tipsList.setOrientation(HORIZONTAL);
        paymentsList = new LinearLayout(context);
        paymentsList.setOrientation(VERTICAL);
        progress = new ProgressBar(context);
        progress.setVisibility(GONE);
        completeView = new TextView(context);
        completeView.setText(R.string.award_complete_text);
        completeView.setVisibility(GONE);
        addView(tipsList);
        addView(paymentsList);
        addView(progress);
        addView(completeView);
        refresh();
    }

    /** Binds the screen, which then sets itself up for the tip view's state (stars, button). */
    public void setListener(AwardViewListener listener) {
        this.listener = listener;
        if (listener != null) {
            listener.refresh();
        }
    }

    /**
     * The tip sums offered (from the award_tips resource); null when the service takes no tips.
     */
    public List<Double> getTips() {
        return tips;
    }

    /** The chosen tip; 0 while none is chosen. */
    public double getTipsValue() {
        return tipsValue;
    }

    public double getAwardAmount() {
        return tipsValue;
    }

    public SelectedPaymentItem getSelectedPaymentItem() {
        return selectedPaymentItem;
    }

    /** Rebuilds the sums and the ways of paying, keeping the choices that still exist. */
    public void refresh() {
        tips = null;
        if (FeatureFlags.isTipsAllowed()) {
            tips = new ArrayList<>();
            for (String sum : getResources().getStringArray(R.array.award_tips)) {
                tips.add(Double.parseDouble(sum));
            }
        }
        paymentItems = new ArrayList<>();
        for (CardForStorage card : PaymentCoordinator.getInstance().getSavedCards()) {
            if (card != null && card.getCardId() != null) {
                paymentItems.add(new SelectedPaymentItem(card.getCardId(), card.getMask(), true));
            }
        }
        if (PaymentsController.getInstance().isGooglePayAvailable()) {
            paymentItems.add(new SelectedPaymentItem(GOOGLE_PAY_ID, getContext().getString(R.string.award_google_pay), false));
        }
        paymentItems.add(new SelectedPaymentItem(NEW_CARD_ID, getContext().getString(R.string.award_new_card), false));
        SelectedPaymentItem kept = null;
        for (SelectedPaymentItem item : paymentItems) {
            if (selectedPaymentItem != null && item.getId().equals(selectedPaymentItem.getId())) {
                kept = item;
            }
        }
        selectedPaymentItem = kept != null ? kept : paymentItems.get(0);
        showItems();
    }

    private void showItems() {
        tipsList.removeAllViews();
        if (tips != null) {
            for (Double sum : tips) {
                TextView view = new TextView(getContext());
                view.setText(PaymentCoordinator.getInstance().formatSum(sum));
                view.setSelected(sum == tipsValue);
                view.setAlpha(sum == tipsValue ? 1.0f : 0.5f);
                view.setPadding(16, 16, 16, 16);
                view.setOnClickListener(v -> onTipChosen(sum));
                view.setClickable(clickable);
                tipsList.addView(view);
            }
        }
        paymentsList.removeAllViews();
        for (SelectedPaymentItem item : paymentItems) {
            TextView view = new TextView(getContext());
            view.setText(item.getTitle());
            view.setSelected(item == selectedPaymentItem);
            view.setAlpha(item == selectedPaymentItem ? 1.0f : 0.5f);
            view.setPadding(16, 16, 16, 16);
            view.setOnClickListener(v -> onPaymentChosen(item));
            view.setClickable(clickable);
            paymentsList.addView(view);
        }
    }

    private void onTipChosen(double sum) {
        tipsValue = tipsValue == sum ? 0 : sum;
        showItems();
        if (listener != null) {
            listener.setActionButtonEnabled(tipsValue > 0);
        }
    }

    /** A new card is bound first: the screen opens the bank's page for it. */
    private void onPaymentChosen(SelectedPaymentItem item) {
        selectedPaymentItem = item;
        showItems();
        if (NEW_CARD_ID.equals(item.getId()) && listener != null) {
            listener.openPaymentUrl("");
        }
    }

    /** Taps on the sums and ways of paying are taken only while clickable. */
    public void setListElementsClickable(boolean clickable) {
        this.clickable = clickable;
        showItems();
    }

    public void resetTips() {
        tipsValue = 0;
        showItems();
    }

    public void setLoading(boolean loading) {
        progress.setVisibility(loading ? VISIBLE : GONE);
        setListElementsClickable(!loading);
    }

    public void hideProgress() {
        progress.setVisibility(GONE);
    }

    /** The tip went through: the choices give way to the thanks. */
    public void showComplete() {
        hideProgress();
        tipsList.setVisibility(GONE);
        paymentsList.setVisibility(GONE);
        completeView.setVisibility(VISIBLE);
    }

    /** Folds the ways of paying away, leaving the sums. */
    public void collapse() {
        paymentsList.setVisibility(GONE);
    }

    /** The ways of paying may have changed (a card bound, Google Pay ready). */
    public void updatePaymentState() {
        paymentsList.setVisibility(VISIBLE);
        refresh();
    }

    /** What to do once a tip payment is done: show it complete and tell the screen. */
    public EndListener getEndListener() {
        return () -> {
            showComplete();
            if (listener != null) {
                listener.refresh();
            }
        };
    }

    public void finishPayment(EndListener endListener) {
        setLoading(false);
        if (endListener != null) {
            endListener.onPaymentFinished();
        }
    }
}
