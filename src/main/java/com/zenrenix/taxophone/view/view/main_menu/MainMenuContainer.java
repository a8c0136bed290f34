package com.zenrenix.taxophone.view.view.main_menu;

import android.content.Context;
import android.view.LayoutInflater;
import android.widget.FrameLayout;

import com.zenrenix.taxophone.R;
import com.zenrenix.taxophone.provider.client_info_provider.models.ClientInfo;
import com.zenrenix.taxophone.view.view.PaymentOptionsListView;

import client.ClientInfoManager;
import io.reactivex.Observable;
import io.reactivex.disposables.CompositeDisposable;
import mainthread.MainScheduler;
import references.ReferenceDataProvider;
import schedulers.IoScheduler;
import payment.checkout.PaymentCoordinator;
import reporting.ErrorReporter;
import screens.PaymentScreenState;
import settings.AppSettings;

/**
 * The "payment methods and balance" section: hosts the payment list on the main screen and
 * turns its requests (add funds, family, promo codes, bonuses, card binding) into the host's
 * navigation through {@link Listener}.
 */
public class MainMenuContainer extends FrameLayout implements PaymentOptionsListView.PaymentOptionsListener {
    private final PaymentOptionsListView paymentsView;
    private final CompositeDisposable disposables = new CompositeDisposable();
    private Listener listener;
    /** The user was signed in when the section last looked. */
    private boolean signedIn;

    /**
     * What the section asks of its host.
     */
    public interface Listener {
        /** The list was built again from the current payment state. */
        void onPaymentsLoaded();

        /** The chosen way of paying or the sums changed. */
        void onPaymentsRefresh();

        /** The cards were reloaded; isUpdate tells whether they changed. */
        void onCardsChanged(boolean isUpdate);

        void onCardsLoaded();

        /** A request started or ended; afterError when it ended in an error. */
        void onStateChanged(boolean isLoading, boolean afterError);

        void onBonusClick();

        void onPromoClick();

        void onFamilyOpen();

        void onFundsFillingOpen();

        /** A company client asks for an invoice to top up its account. */
        void onInvoiceRequest();

        /** A card is bound on the gateway page at the url. */
        void openAddCard(String url);

        /** The section is going away. */
        void onSectionReset();

        /** The user is no longer signed in. */
        void onSessionEnd();
    }

    public MainMenuContainer(Context context) {
        super(context);
        LayoutInflater.from(context).inflate(R.layout.view_main_menu_container, this, true);
        paymentsView = findViewById(R.id.main_menu_payments_view);
        paymentsView.setViewState(PaymentScreenState.MAIN_SCREEN);
        paymentsView.setListener(this);
        paymentsView.setActive(true);
        signedIn = AppSettings.getInstance().isAuthorized();
    }

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    /**
     * Loads the client's account (balances, bonuses) from the backend again and shows it; a guest,
     * or a failed load, shows the client info held now. A user who was signed in and no longer is
     * ends the session.
     */
    public void refreshBalance() {
        boolean authorized = AppSettings.getInstance().isAuthorized();
        if (signedIn && !authorized && listener != null) {
            listener.onSessionEnd();
        }
        signedIn = authorized;
        if (!authorized) {
            paymentsView.onPaymentDataRefreshed();
            return;
        }
        disposables.add(ReferenceDataProvider.getInstance().observeAccountObjects()
                .subscribeOn(IoScheduler.get())
                .observeOn(MainScheduler.get())
                .subscribe(account -> showBalance(), this::onBalanceLoadFailed));
    }

    private void onBalanceLoadFailed(Throwable error) {
        ErrorReporter.getInstance().report(error);
        showBalance();
    }

    /**
     * The list shows the balances once it is on screen: it shows its loading spinners again each
     * time it is attached.
     */
    private void showBalance() {
        paymentsView.post(paymentsView::onPaymentDataRefreshed);
    }

    public void refreshPayments() {
        paymentsView.rebuildItems();
        if (listener != null) {
            listener.onPaymentsLoaded();
        }
    }

    /**
     * Loads the cards again (after a card was bound elsewhere) and reports when they arrive.
     */
    public void reloadCards() {
        paymentsView.startAddingCard();
        Observable<Boolean> cardsLoad = PaymentCoordinator.getInstance().getBalanceSubscription();
        if (cardsLoad != null) {
            disposables.add(cardsLoad.observeOn(MainScheduler.get()).subscribe(this::onCardsReloaded, this::onCardsReloadFailed));
        }
    }

    private void onCardsReloaded(Boolean updated) {
        if (listener != null) {
            listener.onCardsChanged(Boolean.TRUE.equals(updated));
            listener.onCardsLoaded();
        }
    }

    private void onCardsReloadFailed(Throwable error) {
        ErrorReporter.getInstance().report(error);
        if (listener != null) {
            listener.onStateChanged(false, true);
        }
    }

    /**
     * Measures the section again after the list changed its rows.
     */
    public void refreshLayout() {
        requestLayout();
        invalidate();
    }

    /**
     * Stops pending work and forgets the host.
     */
    public void release() {
        disposables.clear();
        paymentsView.setActive(false);
        if (listener != null) {
            listener.onSectionReset();
        }
        listener = null;
    }

    /* The payment list's requests */

    @Override
    public void onScrollStateChanged(boolean canScrollDown, boolean canScrollUp) {
        // The section scrolls with the list; its edges need no change.
    }

    @Override
    public void setLoading(boolean isLoading) {
        if (listener != null) {
            listener.onStateChanged(isLoading, false);
        }
    }

    @Override
    public void onPaymentTypeChanged(PaymentOptionsListView.PaymentType newType) {
        if (listener != null) {
            listener.onPaymentsRefresh();
        }
    }

    @Override
    public void onOrderUpdated() {
        if (listener != null) {
            listener.onPaymentsRefresh();
        }
    }

    @Override
    public void onPaymentUpdated() {
        if (listener != null) {
            listener.onPaymentsRefresh();
        }
    }

    /**
     * A company tops up its account by invoice, anyone else by card.
     */
    @Override
    public void onAddFundsClicked() {
        if (listener == null) {
            return;
        }
        ClientInfo client = ClientInfoManager.getInstance().getClientInfo();
        if (client != null && client.isEntityClientType()) {
            listener.onInvoiceRequest();
        } else {
            listener.onFundsFillingOpen();
        }
    }

    @Override
    public void onFamilyEditRequested() {
        if (listener != null) {
            listener.onFamilyOpen();
        }
    }

    @Override
    public void onRefillByCardRequested() {
        if (listener != null) {
            listener.onFundsFillingOpen();
        }
    }

    @Override
    public void openAuthorization(String url) {
        if (listener != null) {
            listener.openAddCard(url);
        }
    }

    @Override
    public void onCodesOpened() {
        if (listener != null) {
            listener.onPromoClick();
        }
    }

    @Override
    public void onBonusOpened() {
        if (listener != null) {
            listener.onBonusClick();
        }
    }


    /**
     * The section is the shown page of the menu again: its payment list becomes active and is
     * built again from the current payment state, and the section is measured again.
     */
    public void onLayoutReset() {
        paymentsView.setActive(true);
        refreshPayments();
        refreshLayout();
    }

    /**
     * The section stops being the shown page: loads still running are dropped and its payment
     * list stops acting until onLayoutReset. The host stays set.
     */
    public void pause() {
        disposables.clear();
        paymentsView.setActive(false);
    }
}
