/*
 * Contract for a funds top-up screen that also carries lifecycle calls: attach a view, load the
 * balance and payment options, then detach. The screen exposes its payment coordinator and error
 * reporter, shows progress, errors or an empty state, and stores Google Pay card info and an order
 * state. FundsFillingListener reports the chosen amount, the chosen card, errors, finish and
 * saved.
 */
package com.zenrenix.taxophone.ui.funds_filling;

import com.zenrenix.taxophone.provider.payment_provider.models.CommonCard;
import com.zenrenix.taxophone.provider.payment_provider.models.PaymentOptions;

import mvp.MvpView;
import payment.checkout.PaymentCoordinator;
import reporting.ErrorReporter;

public interface FundsFillingView extends MvpView {
    /**
     * Takes ie.FundsFillingView, a different type from this interface.
     */
    void attach(ie.FundsFillingView view);

    /** Loads the client's balance and shows the payment options. */
    void load();

    void detach();

    void injectDependencies();

    void hideProgress();

    void reload();

    void setOrderState(FundsFillingOrderState orderState);

    PaymentCoordinator getCardListProvider();

    void close();

    void showEmptyState();

    void setListener(FundsFillingListener fundsFillingListener);

    void showError(String message);

    ErrorReporter getPaymentSource();

    analytics.AnalyticsTracker getPresenter();

    void setGpayCardInfo(PaymentOptions.GpayCardInfo gpayCardInfo);

    void showProgress();

    public interface FundsFillingListener {
        void onAmountSelected(int amount);

        void onCardSelected(CommonCard commonCard);

        void onError(String message);

        void onFinish();

        void onSaved();
    }

    public enum FundsFillingOrderState {
        UNCREATED_ORDER,
        CREATED_ORDER,
        ORDER_EDIT
    }


}
