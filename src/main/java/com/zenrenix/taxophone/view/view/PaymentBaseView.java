package com.zenrenix.taxophone.view.view;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.Toast;

import com.zenrenix.taxophone.R;
import com.zenrenix.taxophone.provider.client_info_provider.models.ClientInfo;
import com.zenrenix.taxophone.provider.order_provider.models.order_models.CreatedOrder;
import com.zenrenix.taxophone.utils.animation_utils.AnimationEndUtils;

import app.order.OrderController;
import client.ClientInfoManager;
import features.FeatureFlags;
import payment.checkout.PaymentCoordinator;

/**
 * The base of the payment lists: messages, the card-adding animation, opening Sberbank Online,
 * and the rules for what the client may change or add. Subclasses build their rows in
 * rebuildItems.
 */
public abstract class PaymentBaseView extends FrameLayout {
    private static final long CARD_ADD_ANIMATION_MS = 200;
    private static final float CARD_ADD_ALPHA = 0.5f;

    public PaymentBaseView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Builds every row again from the current payment state.
     */
    public abstract void rebuildItems();

    /**
     * Refreshes the list after the payment options changed from outside.
     */
    public void refreshViews() {
        rebuildItems();
    }

    /**
     * The client whose payment is shown: the active client.
     */
    protected ClientInfo getSelectedClientInfo() {
        return ClientInfoManager.getInstance().getClientInfo();
    }

    protected void showMessage(int messageId) {
        Toast.makeText(getContext(), messageId, Toast.LENGTH_SHORT).show();
    }

    /**
     * Called after the rows were rebuilt, so the parents measure the new rows.
     */
    protected void onItemsUpdated(View view) {
        view.requestLayout();
    }

    /**
     * While an order runs its payment may change only in the states that allow it. strict (for
     * Google Pay, which is chosen before the order exists) locks it for any running order.
     */
    protected boolean isPaymentEditLocked(boolean strict) {
        CreatedOrder order = OrderController.getInstance().getActiveOrder();
        if (order == null) {
            return false;
        }
        return strict || !CreatedOrder.canUserEditPayments().contains(order.getState());
    }

    /**
     * The service allows binding cards and the client is not a family member paying with the
     * owner's cards. Guests may start, and are asked to sign in.
     */
    protected boolean canAddCards() {
        ClientInfo client = getSelectedClientInfo();
        return FeatureFlags.isCardBindingEnabled() && (client == null || !client.isFamilyAccountForSimpleUser());
    }

    protected boolean canAddSberPay() {
        return PaymentCoordinator.getInstance().isSberPayAllowed();
    }

    /**
     * Opens the binding in the Sberbank Online app (or its site); a message when nothing can open
     * it.
     */
    protected void openSberbankOnline(String path) {
        if (TextUtils.isEmpty(path)) {
            showMessage(R.string.activity_add_card_error);
            return;
        }
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(path));
        if (!(getContext() instanceof android.app.Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        try {
            getContext().startActivity(intent);
        } catch (ActivityNotFoundException e) {
            showMessage(R.string.sberbank_online_unavailable);
        }
    }

    /**
     * Dims the list while a card link is requested, then runs onStart. onEnd is run by
     * animateCardAddEnd once the link arrives.
     */
    protected void animateCardAdd(AnimationEndUtils.AnimationEndListener onStart, AnimationEndUtils.AnimationEndListener onEnd) {
        animate().cancel();
        animate().alpha(CARD_ADD_ALPHA).setDuration(CARD_ADD_ANIMATION_MS)
                .withEndAction(() -> AnimationEndUtils.notifyEnd(onStart))
                .start();
    }

    /**
     * As animateCardAdd, for bindings that go on in the card agreement dialog: the list is not
     * dimmed, since the dialog covers it.
     */
    protected void animateAgreementCardAdd(AnimationEndUtils.AnimationEndListener onStart, AnimationEndUtils.AnimationEndListener onEnd) {
        post(() -> AnimationEndUtils.notifyEnd(onStart));
    }

    /**
     * Brings the list back from the adding state, then runs onEnd.
     */
    protected void animateCardAddEnd(AnimationEndUtils.AnimationEndListener onEnd) {
        animate().cancel();
        animate().alpha(1f).setDuration(CARD_ADD_ANIMATION_MS)
                .withEndAction(() -> AnimationEndUtils.notifyEnd(onEnd))
                .start();
    }
}
