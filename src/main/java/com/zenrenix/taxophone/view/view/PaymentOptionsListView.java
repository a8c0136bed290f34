/*
 * Shows the payment methods for the selected client as a vertical list of rows inside
 * cardsContainer, and writes the user's choice either into the shared PaymentOptions from
 * PaymentCoordinator or into the per-order PaymentOptionsForEdit. rebuildItems empties the
 * container and re-adds the referral, bonus, balance, family, cash, QR, GP, saved-card and
 * add-method rows in a fixed order, then restyles them so the selected option looks active and the
 * others are dimmed. Row clicks go through selectPaymentType to a use* or setUse* method, and each
 * of those ends in applyPaymentChange, which restyles the rows and notifies the
 * PaymentOptionsListener. Attaching to a window starts RxJava subscriptions for card loading, the
 * payment subject and promo status, and detaching releases them. viewState and
 * paymentOptionsForEdit decide which rows exist and which options object is written, and
 * onAttachedToWindow already reads viewState.
 */
package com.zenrenix.taxophone.view.view;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewParent;
import android.view.ViewTreeObserver;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.DrawableRes;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.core.widget.NestedScrollView;
import androidx.fragment.app.FragmentActivity;

import com.zenrenix.taxophone.R;
import com.zenrenix.taxophone.provider.client_info_provider.models.ClientInfo;
import com.zenrenix.taxophone.provider.order_provider.models.order_models.CreatedOrder;
import com.zenrenix.taxophone.provider.payment_provider.models.CardForGate;
import com.zenrenix.taxophone.provider.payment_provider.models.CardForStorage;
import com.zenrenix.taxophone.provider.payment_provider.models.CommonCard;
import com.zenrenix.taxophone.provider.payment_provider.models.PaymentOptions;
import com.zenrenix.taxophone.provider.payment_provider.models.PaymentOptionsForEdit;
import com.zenrenix.taxophone.utils.BitmapUtils;
import com.zenrenix.taxophone.utils.animation_utils.AnimationEndUtils;
import com.zenrenix.taxophone.view.activities.FinishOrderActivity;
import com.zenrenix.taxophone.view.activities.base.BaseActivity;
import com.zenrenix.taxophone.view.view.main_menu.MainMenuContainer;
import com.zenrenix.taxophone.view.view.main_menu.PaymentLinkItemView;

import app.dialog.CardAgreementDialog;
import alerts.AlertDialogs;
import analytics.AnalyticsTracker;
import client.ClientInfoManager;
import df.CollectionUtils;
import df.DeviceUtils;
import config.MapConfig;
import drawables.DrawableUtils;
import mainthread.MainScheduler;
import app.order.OrderController;
import payment.checkout.PaymentCoordinator;
import io.reactivex.Observable;
import io.reactivex.Completable;
import reporting.ErrorReporter;
import schedulers.IoScheduler;
import screens.PaymentScreenState;
import settings.AppSettings;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.disposables.Disposable;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * Only the two-argument constructor exists, so the view is built by layout inflation, and
 * everything it shows comes from singletons plus the state passed in through the public setters.
 */
public class PaymentOptionsListView extends PaymentBaseView
{
    /**
     * Holds the card-load, promo-status, card-link and add/delete-update subscriptions. clear() on
     * detach disposes them but keeps the container usable for the next attach.
     */
    private final CompositeDisposable disposables = new CompositeDisposable();
    /**
     * Saved-card rows in the same order as cards, because loadCards fills both lists in one pass.
     * updateCardItems pairs them by index, and removeCardItems empties this list as it removes the
     * views.
     */
    private final List<View> cardItems = new ArrayList<>();
    /**
     * The last list returned by getCards, index-aligned with cardItems. onDetachedFromWindow reads
     * it again to report the card count.
     */
    private List<CardForStorage> cards = new ArrayList<>();
    private LinearLayout cardsContainer;
    /**
     * The references to individual rows are replaced on each rebuild. Several add methods set
     * their reference to null when the row is not created, so every updater checks for null before
     * styling.
     */
    private PaymentCardItemView qrItem;
    private PaymentCardItemView sbpItem;
    private PaymentCardItemView addCardItem;
    private PaymentCardItemView sberPayItem;
    private PaymentCardItemView googlePayItem;
    private PaymentCardItemView familyAddItem;
    private PaymentCardItemView cashItem;
    /**
     * Placeholder row with a spinner, shown while cards are loaded, added or deleted.
     * showUpdatingCards creates a new one and removeCardItems takes it out.
     */
    private PaymentCardItemView updatingCardsItem;
    /**
     * Chooses the screen variant. It decides which rows are built, which options object is read,
     * and whether finish-order callbacks fire. It defaults to the main screen until setViewState
     * is called.
     */
    private PaymentScreenState viewState = PaymentScreenState.MAIN_SCREEN;
    private TextView titleView;
    private PaymentLinkItemView bonusItem;
    private PaymentBalanceItemView individualBalanceItem;
    private PaymentBalanceItemView cashlessEntityItem;
    private PaymentLinkItemView referralCodeItem;
    /**
     * Subscription to the coordinator's payment subject. It is kept outside disposables and is
     * released by cancelBalanceSubscription on detach.
     */
    private Disposable balanceDisposable;
    /**
     * The delayed card-load chain from subscribeBalance. It is stored here as well as in
     * disposables, so that dismissing the progress dialog can cancel just this request.
     */
    private Disposable paymentDisposable;
    /**
     * Set by onRemoveCardClicked before the confirmation dialog appears. deleteCard reads it when
     * the user confirms.
     */
    private CardForStorage cardToDelete;
    /**
     * Snapshot of the payment type taken in initView. isPaymentTypeChanged compares the current
     * type against it.
     */
    private String currentPaymentType;
    private ProgressDialog progressDialog;
    /**
     * Guard that stops loadCards from running again while it is still filling rows.
     */
    private boolean loadingCards;
    private PaymentOptionsListener listener;
    private PaymentOptionsForEdit paymentOptionsForEdit;
    /**
     * Scroll updates reach the listener only while this is true. Detaching sets it back to false.
     */
    private boolean active;
    private NestedScrollView scroller;
    /**
     * Stored in a field because each evaluation of a method reference creates a new object. Only
     * this one instance can be removed from the ViewTreeObserver later.
     */
    private final ViewTreeObserver.OnScrollChangedListener scrollChangedListener = this::onScrollChanged;
    /**
     * Tells updateBalanceProgress whether the balances have already arrived. It is reset on
     * attach, and set by refreshBalanceProgress or setUserDataLoadComplete.
     */
    private boolean userDataLoaded;

    public PaymentOptionsListView(Context context, AttributeSet attrs)
    {
        // initView runs after the super constructor and reads PaymentCoordinator's options at
        // once, so the coordinator must hold non-null PaymentOptions when the view is inflated.
        super(context, attrs);
        initView();
    }

    /**
     * Null client gives false. A family member who is not the superuser needs both the
     * family-level cashless permission and their own cashless flag. For example,
     * isFamilyAccountUseCashless false with isUseCashlessAccount true gives false. Any other
     * client needs only isUseCashlessAccount.
     */
    public static boolean isCashlessAvailable(@Nullable ClientInfo clientInfo)
    {
        if (clientInfo == null)
        {
            return false;
        }
        if (clientInfo.isFamilyAccountForSimpleUser())
        {
            return clientInfo.isFamilyAccountUseCashless() && clientInfo.isUseCashlessAccount();
        }
        else
        {
            return clientInfo.isUseCashlessAccount();
        }
    }

    public boolean isEntityClient()
    {
        // getSelectedClientInfo resolves to the active order's client on the finish-order and
        // order-edit screens. The type checked here can therefore differ from the logged-in
        // client's type.
        ClientInfo clientInfo = getSelectedClientInfo();

        if (clientInfo != null)
        {
            return clientInfo.isEntityClientType();
        }
        return false;
    }

    public boolean isIndividualClient()
    {
        ClientInfo clientInfo = getSelectedClientInfo();

        if (clientInfo != null)
        {
            return clientInfo.isIndividualClientType();
        }
        return false;
    }

    public void updateAmounts()
    {
        // Assumes bonus and balance values are about to be reloaded, and puts their rows into a
        // loading state.
        PaymentOptions paymentOptions = PaymentCoordinator.getInstance().getPaymentOptions();

        // The bonus row shows a spinner only when no bonus is applied and the bonus sum is exactly
        // 0. An applied bonus keeps its row as it is.
        if (bonusItem != null && paymentOptions != null && !paymentOptions.useBonus()
                && paymentOptions.getBonusSum() == 0)
        {
            bonusItem.setValue(null);
            bonusItem.setProgress(true);
        }

        ClientInfo clientInfo = getSelectedClientInfo();
        if (cashlessEntityItem != null && clientInfo != null && clientInfo.isTaxophoneCanViewBalance())
        {
            // The amount is cleared even when the row is hidden, but the spinner starts only on a
            // visible row, so a hidden row never shows progress.
            cashlessEntityItem.setAmount(null);

            if (cashlessEntityItem.getVisibility() == View.VISIBLE)
            {
                cashlessEntityItem.setProgress(true);
            }
        }

        // The individual row's amount is not cleared here. Only its spinner starts, and only while
        // the row is visible.
        if (individualBalanceItem != null && clientInfo != null && clientInfo.isTaxophoneCanViewBalance()
                && individualBalanceItem.getVisibility() == View.VISIBLE)
        {
            individualBalanceItem.setProgress(true);
        }
    }

    public boolean isPaymentTypeChanged()
    {
        // getPaymentOptions is dereferenced without a check here. A null current type counts as
        // unchanged, so the result is false.
        String paymentType = PaymentCoordinator.getInstance().getPaymentOptions().getCurrentPaymentType();
        if (paymentType != null)
        {
            return !paymentType.equals(currentPaymentType);
        }
        return false;
    }

    /**
     * Runs from the confirmation dialog's positive button, after onRemoveCardClicked has set
     * cardToDelete. The card check starts first. The placeholder then replaces the card rows, and
     * the check subscription ends in onCardsChanged or onCardDeleteError.
     */
    public void deleteCard()
    {
        PaymentCoordinator.getInstance().checkCardAsync(cardToDelete);

        showUpdatingCards();
        getDeletingCardUpdates();
    }

    @Override
    public void rebuildItems()
    {
        // The add calls run in display order, because each one appends to cardsContainer. Saved
        // cards (refreshCards) come after the GP row and before the add-card, add-sber and add-SBP
        // rows.
        updateTitleView();
        cardsContainer.removeAllViews();
        addReferralItem();
        addBonusItem();
        addCashlessItem();
        addIndividualItem();
        addFamilyItem();
        addCashItem();
        addQrItem();
        addGooglePayItem();
        refreshCards();
        addQrOrCardItem();
        addSberItem();
        addSbpItem();
        // Styling runs only after every row exists. updateBalanceProgress must follow
        // updateAllItems, because it tests the visibility that updateBalanceItems has just set on
        // the balance rows.
        updateAllItems();
        updateBalanceProgress();
        notifyParentContainer();
        onItemsUpdated(this);
    }

    public void startAddingCard()
    {
        // Asks the coordinator to reload cards, shows the placeholder, and listens on
        // getBalanceSubscription. onCardAdded then rebuilds the list.
        PaymentCoordinator.getInstance().loadCardsAsync();

        showUpdatingCards();
        getAddingCardUpdates();

        // The placeholder is appended at the end of the container, so scrolling to the bottom
        // brings it into view.
        scheduleScrollToBottom();
    }

    private void notifyPaymentOptionChanged()
    {
        // Sends an empty parameter bundle. The event name alone records the change.
        Bundle bundle = new Bundle();
        AnalyticsTracker.getInstance().logEvent("on_payment_option_change", bundle);
    }

    private void configureOverScroll()
    {
        // Build.VERSION_CODES.R is API 30, so devices on API 31 or later get the over-scroll
        // effect and older devices get none.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.R)
        {
            scroller.setOverScrollMode(View.OVER_SCROLL_ALWAYS);
        }
        else
        {
            scroller.setOverScrollMode(View.OVER_SCROLL_NEVER);
        }
    }

    private void subscribeBalance()
    {
        // Runs only on the main screen. Other screens rely on cards the coordinator already holds.
        if (viewState != PaymentScreenState.MAIN_SCREEN)
        {
            return;
        }
        PaymentCoordinator paymentCoordinator = PaymentCoordinator.getInstance();

        // Needs cards to be allowed, no cashless-only restriction, and an authorized user.
        // Otherwise no request is made and the dialog stays hidden.
        if (!paymentCoordinator.isUseCashlessOnly() && paymentCoordinator.isCardRequired()
                && AppSettings.getInstance().isAuthorized())
        {
            // isOrderOwner is true when there is no active order, so the modal dialog appears on
            // the main screen unless someone else owns the active order.
            if (isOrderOwner())
            {
                showProgressDialog();
            }

            // Waits getTimeOut milliseconds (1000, or 2000 on FinishOrderActivity), loads all
            // cards, then family cards, and ignores the emitted values. On completion reloadCards
            // dismisses the dialog and rebuilds. On error onCardsLoadError does the same and hides
            // the add-card row.
            paymentDisposable = Completable.timer(getTimeOut(), TimeUnit.MILLISECONDS)
                    .andThen(paymentCoordinator.loadAllCards(false))
                    .flatMapCompletable(loadedCards ->
                            paymentCoordinator.getFamilyCards(true).ignoreElements()
                    )
                    .subscribeOn(IoScheduler.get())
                    .observeOn(MainScheduler.get())
                    .subscribe(
                            () -> PaymentOptionsListView.this.reloadCards(),
                            throwable -> PaymentOptionsListView.this.onCardsLoadError(throwable)
                    );
            disposables.add(paymentDisposable);
        }
    }

    private void showUpdatingCards()
    {
        // Saved-card rows and any earlier placeholder are removed first, so only one placeholder
        // is on screen. The add rows stay where they are.
        removeCardItems();
        updatingCardsItem = new PaymentCardItemView(getContext());
        Drawable cardIcon = BitmapUtils.getDrawableWithColor(getContext(), R.drawable.ic_bank_card, R.color.icon_disabled_color);
        updatingCardsItem.setCardIcon(cardIcon, false, false);
        updatingCardsItem.setTitle(R.string.select_payment_options_updating_cards);
        updatingCardsItem.setActiveTitle(false);
        // The placeholder is styled as an inactive bank card with a spinner and no remove button,
        // so it cannot be mistaken for a selectable card.
        updatingCardsItem.setCardProgress(true);
        updatingCardsItem.setRemoveCardImageVisibility(false);
        cardsContainer.addView(updatingCardsItem);
    }

    private void scheduleScrollToBottom()
    {
        // Does nothing before the scroller is found. Otherwise the scroll is posted on the
        // scroller's handler and runs 500 ms later.
        if (scroller != null)
        {
            scroller.postDelayed(() ->
            {
                PaymentOptionsListView.this.scrollToBottom();
            }, 500);
        }
    }

    private void refreshBonus()
    {
        // The bonus value is shown only on the main and order-edit screens. On the finish-order
        // screen the spinner from updateAmounts stays.
        if (bonusItem != null && (viewState == PaymentScreenState.MAIN_SCREEN || viewState == PaymentScreenState.ORDER_EDIT))
        {
            bonusItem.setProgress(false);
            updateBonusValue();
        }
    }

    private void updateCardIcon(@NonNull CardForStorage cardForStorage, @NonNull PaymentCardItemView cardItemView)
    {
        // The card row is active when the selected card id matches this card, for CARD, SBER and
        // SBP alike, because isPaymentTypeSelected sends all three to useCard.
        boolean cardActive = isPaymentTypeSelected(
                PaymentType.CARD,
                cardForStorage.getCardId()
        );

        // The brand checks run in order and the first match wins. Recognised brands get true as
        // the second setCardIcon argument, and the generic bank card gets false.
        if (cardForStorage.isBrandVisa())
        {
            Drawable cardIcon;
            if (cardActive)
            {
                // getResources().getDrawable(int) is the deprecated single-argument form. The
                // active icon keeps its own colours, while the inactive one is tinted with
                // icon_disabled_color.
                cardIcon = getResources().getDrawable(R.drawable.ic_visa);
            }
            else
            {
                cardIcon = BitmapUtils.getDrawableWithColor(getContext(), R.drawable.ic_visa, R.color.icon_disabled_color);
            }
            cardItemView.setCardIcon(cardIcon, true, false);
        }
        else if (cardForStorage.isBrandMasterCard())
        {
            Drawable cardIcon;
            if (cardActive)
            {
                cardIcon = getResources().getDrawable(R.drawable.ic_mastercard);
            }
            else
            {
                cardIcon = BitmapUtils.getDrawableWithColor(getContext(), R.drawable.ic_mastercard, R.color.icon_disabled_color);
            }
            cardItemView.setCardIcon(cardIcon, true, false);
        }
        else if (cardForStorage.isSberPayCard())
        {
            Drawable cardIcon;
            if (cardActive)
            {
                cardIcon = getResources().getDrawable(R.drawable.ic_sberpay_logo_04);
            }
            else
            {
                cardIcon = BitmapUtils.getDrawableWithColor(getContext(), R.drawable.ic_sberpay_logo_04, R.color.icon_disabled_color);
            }
            cardItemView.setCardIcon(cardIcon, true, false);
        } else if (cardForStorage.isSbp()) {
            Drawable sbpIcon;
            if (cardActive) {
                sbpIcon = getResources().getDrawable(R.drawable.ic_sbp);
            } else {
                sbpIcon = BitmapUtils.getDrawableWithColor(getContext(), R.drawable.ic_sbp, R.color.icon_disabled_color);
            }
            cardItemView.setCardIcon(sbpIcon, true, false);
        }
        else
        {
            Drawable cardIcon;
            if (cardActive)
            {
                cardIcon = BitmapUtils.getDrawable(getContext(), R.drawable.ic_bank_card);
            }
            else
            {
                cardIcon = BitmapUtils.getDrawableWithColor(getContext(), R.drawable.ic_bank_card, R.color.icon_disabled_color);
            }
            cardItemView.setCardIcon(cardIcon, false, false);
        }
        cardItemView.setActiveTitle(cardActive);
        // The radio-style check icon and the 1.0 versus 0.3 alpha below follow the same active
        // test. These two styles mark the selection on every option row.
        Drawable checkIcon;
        if (cardActive)
        {
            checkIcon = BitmapUtils.getDrawable(getContext(), R.drawable.icon_radio_button_active);
        }
        else
        {
            checkIcon = ContextCompat.getDrawable(getContext(), R.drawable.icon_radio_button_inactive_empty);
        }
        cardItemView.setCheckIcon(checkIcon);

        float alpha = cardActive ? 1.f : 0.3f;
        cardItemView.setAlpha(alpha);
    }

    private boolean isFamilyAccountWithoutEmployees()
    {
        // An entity client, or a client who is not a family superuser, gives false at once. A null
        // client skips this guard and falls through to the main-client check.
        ClientInfo client = ClientInfoManager.getInstance().getClientInfo();

        if (client != null && (client.isEntityClientType() || !client.isFamilyAccountForSuperUser()))
        {
            return false;
        }

        ClientInfo entity = ClientInfoManager.getInstance().getMainClient();

        // True when the current client, or else the main client, is a family superuser with no
        // employees. For example, a null current client whose main client is a superuser without
        // employees gives true.
        return client != null && client.isFamilyAccountForSuperUser() && !client.hasEmployees()
                || entity != null && entity.isFamilyAccountForSuperUser() && !entity.hasEmployees();
    }

    private void updateCardItems()
    {
        // Iterates over cards.size() and casts each cardItems entry. This relies on loadCards
        // having built both lists together in the same order.
        if (!CollectionUtils.isEmpty(cardItems))
        {
            for (int i = 0; i < cards.size(); i++)
            {
                updateCardIcon(
                        cards.get(i),
                        (PaymentCardItemView) cardItems.get(i)
                );
            }
        }
    }

    private boolean canEditFamilyAccount()
    {
        // Same early exit as isFamilyAccountWithoutEmployees: entity clients and non-superusers
        // cannot edit.
        ClientInfo client = ClientInfoManager.getInstance().getClientInfo();

        if (client != null && (client.isEntityClientType() || !client.isFamilyAccountForSuperUser()))
        {
            return false;
        }

        List<ClientInfo> clientInfoList = ClientInfoManager.getInstance().getClients();
        ClientInfo entity = ClientInfoManager.getInstance().getMainClient();

        // True when the current superuser has employees and the client list has exactly one entry,
        // or when the main client is a superuser with employees. For example, a superuser with
        // employees among two listed clients still passes through the main-client clause.
        return client != null && client.isFamilyAccountForSuperUser()
                && clientInfoList != null && clientInfoList.size() == 1 && client.hasEmployees()
                || entity != null && entity.isFamilyAccountForSuperUser() && entity.hasEmployees();
    }

    private void updateCashItem()
    {
        // The same availability test that decides whether addCashItem creates the row. Without it,
        // a leftover cashItem reference would be restyled.
        if (!isCashAvailable())
        {
            return;
        }

        if (cashItem != null)
        {
            // The cash row uses the same active styling as the card rows: a full-colour icon, a
            // filled radio icon and full opacity, against a tinted icon, an empty radio icon and
            // 0.3 alpha.
            boolean cashActive = isPaymentTypeSelected(PaymentType.CASH, null);
            Drawable cashIcon;
            if (cashActive)
            {
                cashIcon = BitmapUtils.getDrawable(getContext(), R.drawable.ic_cash);
            }
            else
            {
                cashIcon = BitmapUtils.getDrawableWithColor(getContext(), R.drawable.ic_cash, R.color.icon_disabled_color);
            }
            cashItem.setCardIcon(cashIcon, true, false);
            cashItem.setActiveTitle(cashActive);
            Drawable checkIcon;
            if (cashActive)
            {
                checkIcon = BitmapUtils.getDrawable(getContext(), R.drawable.icon_radio_button_active);
            }
            else
            {
                checkIcon = ContextCompat.getDrawable(getContext(), R.drawable.icon_radio_button_inactive_empty);
            }
            cashItem.setCheckIcon(checkIcon);
            float alpha = cashActive ? 1.f : 0.3f;
            cashItem.setAlpha(alpha);
        }
    }

    private boolean isOrderEditMode()
    {
        // Both the ORDER_EDIT state and a non-null paymentOptionsForEdit are required. In
        // ORDER_EDIT without edit options, reads and writes fall back to the shared
        // PaymentOptions.
        return paymentOptionsForEdit != null && viewState == PaymentScreenState.ORDER_EDIT;
    }

    /**
     * An entity client sees the business balance, and an individual the personal balance, only
     * when cashless is available. Anyone else sees neither, and both rows
     * always exist, hidden or not.
     */
    private void updateBalanceItems()
    {
        if (isEntityClient())
        {
            // The individual row is hidden and made non-clickable, so only the business row can be
            // chosen for an entity client.
            individualBalanceItem.setVisibility(View.GONE);
            individualBalanceItem.setClickable(false);

            // Visibility follows cashless availability, but the icon and alpha are still updated,
            // so the row is styled correctly once it becomes visible.
            boolean showCashlessItem = isCashlessAvailable(getSelectedClientInfo());
            boolean cashlessActive = isPaymentTypeSelected(PaymentType.CASHLESS, null);
            cashlessEntityItem.setVisibility(showCashlessItem ? VISIBLE : GONE);

            Drawable cashlessIcon;
            if (cashlessActive)
            {
                cashlessIcon = BitmapUtils.getDrawable(getContext(), R.drawable.ic_acc_business_large);
            }
            else
            {
                cashlessIcon = BitmapUtils.getDrawableWithColor(getContext(), R.drawable.ic_acc_business_large, R.color.icon_disabled_color);
            }
            cashlessEntityItem.setIcon(cashlessIcon);
            cashlessEntityItem.setActiveTitle(cashlessActive);
            Drawable checkIcon;
            if (cashlessActive)
            {
                checkIcon = BitmapUtils.getDrawable(getContext(), R.drawable.icon_radio_button_active);
            }
            else
            {
                checkIcon = ContextCompat.getDrawable(getContext(), R.drawable.icon_radio_button_inactive_empty);
            }
            cashlessEntityItem.setCheckIcon(checkIcon);

            float alpha = cashlessActive ? 1.f : 0.3f;
            cashlessEntityItem.setAlpha(alpha);
        }
        else if (isIndividualClient())
        {
            // Mirror of the entity branch: the business row is hidden and made non-clickable, and
            // the individual row takes the cashless selection.
            cashlessEntityItem.setVisibility(View.GONE);
            cashlessEntityItem.setClickable(false);

            boolean showIndividualItem = isCashlessAvailable(getSelectedClientInfo());
            boolean individualActive = isPaymentTypeSelected(PaymentType.CASHLESS, null);
            individualBalanceItem.setVisibility(showIndividualItem ? VISIBLE : GONE);

            Drawable individualIcon;
            if (individualActive)
            {
                individualIcon = BitmapUtils.getDrawable(getContext(), R.drawable.ic_individual);
            }
            else
            {
                individualIcon = BitmapUtils.getDrawableWithColor(getContext(), R.drawable.ic_individual, R.color.icon_disabled_color);
            }
            individualBalanceItem.setIcon(individualIcon);
            individualBalanceItem.setActiveTitle(individualActive);
            Drawable checkIcon;
            if (individualActive)
            {
                checkIcon = BitmapUtils.getDrawable(getContext(), R.drawable.icon_radio_button_active);
            }
            else
            {
                checkIcon = ContextCompat.getDrawable(getContext(), R.drawable.icon_radio_button_inactive_empty);
            }
            individualBalanceItem.setCheckIcon(checkIcon);

            float alpha = individualActive ? 1.f : 0.3f;
            individualBalanceItem.setAlpha(alpha);
        }
        else
        {
            // Neither branch applies when the selected client is null or of another type.
            // Clickability is not changed here.
            individualBalanceItem.setVisibility(View.GONE);
            cashlessEntityItem.setVisibility(View.GONE);
        }
    }

    // Выбран ли способ оплаты
    private boolean isPaymentTypeSelected(PaymentType type, String cardId)
    {
        if (type == null)
        {
            return false;
        }

        // Edit mode answers from paymentOptionsForEdit. GP has no case here, so it falls through
        // to false. CARD, SBER and SBP all call useCard with the card id, so the id alone decides
        // which card row lights up.
        if (isOrderEditMode())
        {
            // У активного заказа
            switch (type)
            {
                case CASHLESS: // Безнал
                    // CASHLESS also counts as selected for the combined cashless-and-cash mode, so
                    // the balance row stays active for mixed payment.
                    return paymentOptionsForEdit.useCashless() || paymentOptionsForEdit.useCashlessAndCash();

                case CASH: // Нал
                    return paymentOptionsForEdit.useCash();

                case QR: // Перечисление
                    return paymentOptionsForEdit.useQR();

                case CARD: // Банковская карта
                case SBER: // СберПей
                case SBP:
                    return paymentOptionsForEdit.useCard(cardId);
            }
        }
        else
        {
            // Вне редактирования заказа
            PaymentOptions paymentOptions = PaymentCoordinator.getInstance().getPaymentOptions();

            // A null shared options object leaves every type unselected and returns false.
            if (paymentOptions != null)
            {
                switch (type)
                {
                    case CASHLESS: // Безнал
                        return paymentOptions.useCashless() || paymentOptions.useCashlessAndCash();

                    case CASH: // Нал
                        return paymentOptions.useCash();

                    case QR: // Перечисление
                        return paymentOptions.useQR();

                    case CARD: // Банковская карта
                    case SBER: // СберПей
                    case SBP:
                        return paymentOptions.useCard(cardId);

                    case GP: // Google Pay
                        return paymentOptions.useGooglePay();
                }
            }
        }

        return false;
    }

    private void refreshBalanceProgress()
    {
        // Only a visible business row loses its spinner and gets its amount. A hidden row is left
        // as it is.
        if (cashlessEntityItem != null && cashlessEntityItem.getVisibility() == VISIBLE)
        {
            cashlessEntityItem.setProgress(false);
            updateCashlessAmount();
        }

        if (individualBalanceItem != null)
        {
            // Set whenever the individual row exists, even while it is hidden. Later rebuilds then
            // take the refresh path in updateBalanceProgress instead of showing spinners.
            userDataLoaded = true;
            if (individualBalanceItem.getVisibility() == VISIBLE)
            {
                individualBalanceItem.setProgress(false);
                updateIndividualAmount();
            }
        }
    }

    private boolean isOrderOwner()
    {
        // With no active order the user counts as owner, so subscribeBalance shows its progress
        // dialog on a plain main screen.
        CreatedOrder activeOrder = OrderController.getInstance().getActiveOrder();
        if (activeOrder == null)
        {
            return true;
        }
        return activeOrder.isOrderOwner();
    }

    private void updatePromoSubtitle()
    {
        if (referralCodeItem == null)
        {
            return;
        }
        MapConfig mapConfig = MapConfig.getInstance();
        String promoCode = mapConfig.getPromoCode();

        // Both promo branches set the same bold subtitle. A referral still pending with a promo
        // code, or any active promo, marks the row as in use. Otherwise the plain subtitle is
        // shown in regular weight.
        if (mapConfig.isReferralParticipant() && !mapConfig.isReferralCompleted() && !TextUtils.isEmpty(promoCode))
        {
            referralCodeItem.setSubtitle(R.string.link_to_payment_option_promo_used_subtitle_no_value);
            referralCodeItem.setSubtitleTypeFaceBold(true);
        }
        else if (mapConfig.isPromoActive())
        {
            referralCodeItem.setSubtitle(R.string.link_to_payment_option_promo_used_subtitle_no_value);
            referralCodeItem.setSubtitleTypeFaceBold(true);
        }
        else
        {
            referralCodeItem.setSubtitle(R.string.menu_payment_item_subtitle);
            referralCodeItem.setSubtitleTypeFaceBold(false);
        }
    }

    private void updatePromoTitle()
    {
        if (referralCodeItem == null)
        {
            return;
        }

        MapConfig mapConfig = MapConfig.getInstance();

        // Показываем заголовок акции
        if (mapConfig.showReferralCodeTitle())
        {
            referralCodeItem.setTitle(mapConfig.getSessionReferral().toUpperCase());
        }
        else if (mapConfig.isPromoActive())
        {
            referralCodeItem.setTitle(mapConfig.getPromoCodeTitle().toUpperCase());
        }
        else if (mapConfig.isReferralParticipant())
        {
            if (mapConfig.isReferralCompleted())
            {
                referralCodeItem.setTitle(R.string.link_to_payment_option_promo_title);
            }
            else
            {
                referralCodeItem.setTitle(mapConfig.getSessionReferral().toUpperCase());
            }
        }
        else
        {
            referralCodeItem.setTitle(R.string.link_to_payment_option_promo_title);
        }
    }

    private void onScrollChanged()
    {
        // Positive direction 1 tests scrolling down and -1 tests scrolling up.
        boolean canScrollDown = scroller.canScrollVertically(1);
        boolean canScrollUp = scroller.canScrollVertically(-1);

        if (listener != null && active)
        {
            // When the content cannot scroll either way, canScrollDown is reported as true. For
            // example, a short list reports (true, false), not (false, false).
            listener.onScrollStateChanged(
            (canScrollDown || canScrollUp) ? canScrollDown : true, canScrollUp
            );
        }
    }

    private void updateQrItem()
    {
        // Only called with a cashless-options check matching addQrItem, so a stale qrItem is not
        // restyled when QR is not offered.
        if (!PaymentCoordinator.getInstance().hasCashlessOptions())
        {
            return;
        }

        if (qrItem != null)
        {
            boolean qrActive = isPaymentTypeSelected(PaymentType.QR, null);
            Drawable qrIcon;
            if (qrActive)
            {
                qrIcon = BitmapUtils.getDrawable(getContext(), R.drawable.ic_qr);
            }
            else
            {
                qrIcon = BitmapUtils.getDrawableWithColor(getContext(), R.drawable.ic_qr, R.color.icon_disabled_color);
            }
            qrItem.setCardIcon(qrIcon, false, false);
            qrItem.setActiveTitle(qrActive);
            Drawable checkIcon;
            if (qrActive)
            {
                checkIcon = BitmapUtils.getDrawable(getContext(), R.drawable.icon_radio_button_active);
            }
            else
            {
                checkIcon = ContextCompat.getDrawable(getContext(), R.drawable.icon_radio_button_inactive_empty);
            }
            qrItem.setCheckIcon(checkIcon);

            float alpha = qrActive ? 1.f : 0.3f;
            qrItem.setAlpha(alpha);
        }
    }

    private void onCardLinkReceived(@NonNull PaymentCoordinator paymentCoordinator, @NonNull CommonCard commonCard)
    {
        // CardForGate is a link that still needs authorization. CardForStorage is an
        // already-stored card, which needs only the agreement dialog when isNoBonus holds.
        if (commonCard instanceof CardForGate)
        {
            CardForGate cardForGate = (CardForGate) commonCard;

            // The push-payment path returns early. It clears loading itself, and it skips the
            // setSimpleUserMode(false) reset at the end of this method.
            if (paymentCoordinator.isPushPayment())
            {
                String authorizationId = cardForGate.getAuthorizationId();
                if (authorizationId != null)
                {
                    // A present authorization id plays the end-of-add animation, whose end
                    // listener re-enables the add-card and add-sber rows. A missing id only shows
                    // the message.
                    animateCardAddEnd(getEndListener());
                }
                else
                {
                    showMessage(R.string.dialog_about_unable_to_cancel_order_title);
                }

                if (listener != null)
                {
                    listener.setLoading(false);
                }

                return;
            }

            // Without a bonus the agreement dialog opens with the authorization path, unless the
            // card needs needToOpenSBOL. In that case openSberbankOnline takes the path, and
            // otherwise the listener opens it.
            if (paymentCoordinator.isNoBonus() && !cardForGate.needToOpenSBOL())
            {
                showCardAgreement(cardForGate.getAuthorizationPath());
            }
            else if (cardForGate.needToOpenSBOL())
            {
                openSberbankOnline(cardForGate.getAuthorizationPath());
            }
            else
            {
                if (listener != null)
                {
                    listener.openAuthorization(cardForGate.getAuthorizationPath());
                }
            }
        }
        else if (commonCard instanceof CardForStorage)
        {
            if (paymentCoordinator.isNoBonus())
            {
                showCardAgreement(null);
            }
        }

        // Resets the simple-user mode that onAddSbpClicked switches on. The add rows are not
        // re-enabled here; that happens in the dialog callbacks or in onCardAddResult.
        paymentCoordinator.setSimpleUserMode(false);

        if (listener != null)
        {
            listener.setLoading(false);
        }
    }

    private void useFirstCard()
    {
        // Uses the filtered list from getCards, so the first card is the first one valid on this
        // screen, not necessarily the first one stored.
        List<CardForStorage> cards = getCards();

        if (cards != null && !cards.isEmpty())
        {
            CardForStorage card = cards.get(0);
            ClientInfo client = ClientInfoManager.getInstance().getClientInfo();

            if (card != null && client != null)
            {
                // In ORDER_EDIT the card is written to the per-order options, or skipped when they
                // are null. applyPaymentChange still runs either way to restyle the rows.
                if (viewState == PaymentScreenState.ORDER_EDIT)
                {
                    if (paymentOptionsForEdit != null)
                    {
                        paymentOptionsForEdit.setUseCard(card.getCardId());
                    }
                }
                else
                {
                    PaymentCoordinator.getInstance().getPaymentOptions().setUseCard(card.getCardId());
                }
                applyPaymentChange();
            }
        }
    }

    /**
     * The SberPay, add-card and SBP buttons are re-enabled here. Stripe payments still open the
     * agreement dialog or an authorization with no URL before the error message is shown.
     */
    private void onCardLinkError(@NonNull PaymentCoordinator paymentCoordinator, @NonNull Throwable throwable)
    {
        setSberItemState(true);
        setAddCardItemState(true);
        // All three add rows are re-enabled before the dialogs and the message appear, so the user
        // can retry straight away.
        setSbpItemState(true);

        if (listener != null)
        {
            listener.setLoading(false);
        }

        if (paymentCoordinator.isStripePayment())
        {
            if (PaymentCoordinator.getInstance().isNoBonus())
            {
                showCardAgreement(null);
            }
            else
            {
                if (listener != null) {
                    listener.openAuthorization(null);
                }
            }
        }

        showMessage(R.string.dialog_about_unable_to_cancel_order_title);
        // Resets the mode that onAddSbpClicked may have switched on. The throwable is reported
        // only after the user-facing steps.
        paymentCoordinator.setSimpleUserMode(false);
        ErrorReporter.getInstance().report(throwable);
    }

    private void useCash()
    {
        // Writes to the shared options even though the edit path has its own method.
        // selectPaymentType sends here only when isOrderEditMode is false.
        PaymentCoordinator.getInstance().getPaymentOptions().setUseCash();
        applyPaymentChange();
        if (viewState == PaymentScreenState.FINISH_ORDER_SCREEN)
        {
            // The sum-changed flag is set after applyPaymentChange, so onOrderUpdated and
            // onPaymentUpdated have already fired by the time it is set.
            PaymentCoordinator.getInstance().getPaymentOptions().setCashSumChanged();
            if (listener != null)
            {
                listener.onPaymentTypeChanged(PaymentType.CASH);
            }
        }
    }

    private void onProgressDismissed(DialogInterface dialog)
    {
        // Fires for every dismissal: a user cancel (the dialog is cancelable), reloadCards,
        // onCardsLoadError or detach. Cancelling stops the delayed card load only if it is still
        // running.
        dismissProgressDialog();
        cancelPaymentSubscription();
    }

    private void useCashForOrderEdit()
    {
        if (isOrderEditMode())
        {
            // Unlike useCash, the edit path sets the sum-changed flag before applyPaymentChange,
            // and it notifies the listener on every screen.
            paymentOptionsForEdit.setUseCash();
            paymentOptionsForEdit.setCashSumChanged();
            applyPaymentChange();

            if (listener != null) {
                listener.onPaymentTypeChanged(PaymentType.CASH);
            }
        }
    }

    private void onCardsChanged(@Nullable Boolean success)
    {
        // Every emission goes to onCardDeleted, whatever its value.
        onCardDeleted();
    }

    private void useCashless()
    {
        // The options object is read once and reused, so the cashless write and the later sum flag
        // hit the same instance.
        PaymentOptions paymentOptions = PaymentCoordinator.getInstance().getPaymentOptions();
        paymentOptions.setUseCashless();
        applyPaymentChange();
        if (viewState == PaymentScreenState.FINISH_ORDER_SCREEN)
        {
            paymentOptions.setCashlessSumChanged();
            if (listener != null)
            {
                listener.onPaymentTypeChanged(PaymentType.CASHLESS);
            }
        }
    }

    private void onCardAddFinished()
    {
        // End listener of the add animations. It re-enables the add-card and add-sber rows but
        // leaves the SBP row as it is.
        setSberItemState(true);
        setAddCardItemState(true);
    }

    private void useCashlessForOrderEdit()
    {
        if (isOrderEditMode())
        {
            paymentOptionsForEdit.setUseCashless();
            paymentOptionsForEdit.setCashlessSumChanged();
            applyPaymentChange();
            if (listener != null)
            {
                listener.onPaymentTypeChanged(PaymentType.CASHLESS);
            }
        }
    }

    private void notifyFamilyEditRequested()
    {
        if (listener != null)
        {
            // The analytics event is logged only when a listener exists to handle the request.
            listener.onFamilyEditRequested();

            notifyFamilyAccountEdit();
        }
    }

    private void useGooglePay2()
    {
        // An unauthorized user gets a message and the selection is left as it was.
        if (!AppSettings.getInstance().isAuthorized()) {
            showMessage(R.string.auth_required);
            return;
        }

        PaymentCoordinator.getInstance().getPaymentOptions().setUseGooglePay();
        Bundle bundle = new Bundle();
        AnalyticsTracker.getInstance().logEvent("on_gpay_select", bundle);
        AnalyticsTracker.getInstance().logGooglePaySelected();
        applyPaymentChange();
        if (viewState == PaymentScreenState.FINISH_ORDER_SCREEN)
        {
            // GP counts toward the card sum, so the card-sum flag, not a separate one, marks the
            // change on the finish-order screen.
            PaymentCoordinator.getInstance().getPaymentOptions().setCardSumChanged();
            if (listener != null)
            {
                listener.onPaymentTypeChanged(PaymentType.GP);
            }
        }
    }

    private void postFamilyEdit()
    {
        // new Handler() binds to the calling thread's looper; click handlers run on the main
        // thread. The 100 ms delay means the request reaches the listener after the click has
        // returned.
        new Handler().postDelayed(PaymentOptionsListView.this::notifyFamilyEditRequested, 100);
    }

    private void useQr()
    {
        PaymentCoordinator.getInstance().getPaymentOptions().setUseQR();
        applyPaymentChange();
        if (viewState == PaymentScreenState.FINISH_ORDER_SCREEN)
        {
            // QR counts toward the cash sum, so the cash-sum flag is raised on the finish-order
            // screen, as in useCash.
            PaymentCoordinator.getInstance().getPaymentOptions().setCashSumChanged();
            if (listener != null)
            {
                listener.onPaymentTypeChanged(PaymentType.QR);
            }
        }
    }

    private void onAddCardClicked(@NonNull PaymentCoordinator paymentCoordinator, @NonNull View view)
    {
        // Called on the singleton although the coordinator is also passed in. setFamilyMode(false)
        // marks this as an ordinary card add.
        PaymentCoordinator.getInstance().setFamilyMode(false);

        int orderLimit = paymentCoordinator.getCardLimit();
        // A limit of 0 means no limit. With limit 3 and three stored cards the limit message is
        // shown and nothing starts.
        if (orderLimit != 0 && paymentCoordinator.getCardCount() >= orderLimit)
        {
            showMessage(R.string.activity_add_card_limit);
        }
        else
        {
            // All three add rows are disabled before startAddCard, so a second tap cannot start a
            // parallel request. They are re-enabled on success, on error or by the dialog
            // callbacks.
            setAddCardItemState(false);
            setSberItemState(false);
            setSbpItemState(false);
            startAddCard();
        }
    }

    private void useQrForOrderEdit()
    {
        if (isOrderEditMode())
        {
            // QR in edit mode sets no sum-changed flag, unlike the cash, cashless and card edit
            // paths.
            paymentOptionsForEdit.setUseQR();
            applyPaymentChange();
            if (listener != null)
            {
                listener.onPaymentTypeChanged(PaymentType.QR);
            }
        }
    }

    private void addScrollListener()
    {
        // Removing first keeps exactly one registration, because initView and every
        // onAttachedToWindow both call this with the same listener instance.
        scroller.getViewTreeObserver().removeOnScrollChangedListener(scrollChangedListener);
        scroller.getViewTreeObserver().addOnScrollChangedListener(
                scrollChangedListener
        );
    }

    private void onFamilyAddClicked(View v)
    {
        // Goes through postFamilyEdit, so the listener is notified 100 ms later, while the
        // analytics event is logged at once.
        getFamilyEditClickListener().run();

        notifyFamilyAccountAdd();
    }

    private void updateTitleView()
    {
        // Only the order-edit screen shows its own heading. Other screens hide the title and clear
        // its text.
        if (viewState == PaymentScreenState.ORDER_EDIT)
        {
            titleView.setText(R.string.nav_item_payments_methods);
            titleView.setVisibility(VISIBLE);
        }
        else
        {
            titleView.setText(null);
            titleView.setVisibility(View.GONE);
        }
    }

    private boolean isGooglePayAvailable()
    {
        // Needs a loaded client who is not cash-denied. The coordinator must also report an
        // individual client limited to cashless payment.
        ClientInfo client = ClientInfoManager.getInstance().getClientInfo();
        if (client == null)
        {
            return false;
        }
        if (client.isCashDenied())
        {
            return false;
        }

        return PaymentCoordinator.getInstance().isIndividualClient()
                && PaymentCoordinator.getInstance().isUseCashlessOnly();
    }

    private void onAddSberPayClicked(@NonNull PaymentCoordinator paymentCoordinator, @NonNull View view)
    {
        // Simple-user mode is switched off and family mode on, the reverse of onAddSbpClicked.
        paymentCoordinator.setSimpleUserMode(false);
        paymentCoordinator.setFamilyMode(true);

        int orderLimit = paymentCoordinator.getCardLimit();
        if (orderLimit != 0 && paymentCoordinator.getCardCount() >= orderLimit)
        {
            showMessage(R.string.activity_add_card_limit);
        }
        else
        {
            // All three add rows are disabled before the limit-free path starts. The repeated
            // setSberItemState and setAddCardItemState calls below set the same disabled state
            // again.
            setSberItemState(false);
            setAddCardItemState(false);
            setSbpItemState(false);

            // Push payments play an animation whose start listener calls startAddCard and whose
            // end listener re-enables the rows. With isNoBonus the agreement variant of the
            // animation runs.
            if (paymentCoordinator.isPushPayment())
            {
                setSberItemState(false);
                setAddCardItemState(false);
                if (paymentCoordinator.isNoBonus())
                {
                    animateAgreementCardAdd(getStartListener(), getEndListener());
                }
                else
                {
                    animateCardAdd(getStartListener(), getEndListener());
                }
            }
            else
            {
                paymentCoordinator.setFamilyMode(true);
                setSberItemState(false);
                setAddCardItemState(false);
                startAddCard();
            }
        }
    }

    private void showCardAgreement(String url)
    {
        // The context is cast to FragmentActivity, so this view must live in one. Because the
        // dialog is not cancelable, it closes only through its own listener callbacks.
        CardAgreementDialog cardAgreementDialog = new CardAgreementDialog();
        cardAgreementDialog.setAuthorizationPath(url);
        cardAgreementDialog.setCancelable(false);
        // The listener re-enables the add rows on finish or dismiss, and forwards authorization
        // and message requests.
        cardAgreementDialog.setListener(getCardAgreementDialogListener());
        cardAgreementDialog.show(
                ((FragmentActivity) getContext()).getSupportFragmentManager(),
                "CARD_AGREEMENT_DIALOG_TAG"
        );
    }

    private boolean isCashAvailable()
    {
        // With no loaded client the cash row is offered.
        ClientInfo client = ClientInfoManager.getInstance().getClientInfo();
        if (client == null)
        {
            return true;
        }

        boolean cardRequired = PaymentCoordinator.getInstance().isCardRequired();
        boolean isUseCashless = client.isUseCashlessAccount();
        boolean isNotCardCash = PaymentCoordinator.getInstance().isNotCardCash();

        // A client with no card requirement, no cashless account and no isNotCardCash flag can pay
        // cash. For example, cardRequired true and isNotCardCash false gives false at the line
        // below.
        if (!cardRequired && !isUseCashless && !isNotCardCash)
        {
            return true;
        }

        // Otherwise cash needs isNotCardCash and must not be denied to the client.
        return !client.isCashDenied() && isNotCardCash;
    }

    private void onAddSbpClicked(@NonNull PaymentCoordinator paymentCoordinator, @NonNull View view)
    {
        paymentCoordinator.setFamilyMode(false);
        // Simple-user mode stays on until onCardLinkReceived or onCardLinkError resets it.
        paymentCoordinator.setSimpleUserMode(true);

        int orderLimit = paymentCoordinator.getCardLimit();
        if (orderLimit != 0 && paymentCoordinator.getCardCount() >= orderLimit)
        {
            showMessage(R.string.activity_add_card_limit);
        }
        else
        {
            setSberItemState(false);
            setAddCardItemState(false);
            setSbpItemState(false);
            startAddCard();
        }
    }

    private void updateBalanceProgress()
    {
        ClientInfo clientInfo = getSelectedClientInfo();

        if (userDataLoaded)
        {
            // The balances came before this rebuild: the new rows show them at once.
            refreshBalanceProgress();
            return;
        }
        // Balances that the client may not view never get a spinner.
        if (clientInfo == null || !clientInfo.isTaxophoneCanViewBalance())
        {
            return;
        }
        // The finish-order screen skips the spinners, because addIndividualItem already fills both
        // amounts there.
        if (viewState == PaymentScreenState.MAIN_SCREEN || viewState == PaymentScreenState.ORDER_EDIT)
        {
            if (cashlessEntityItem != null && cashlessEntityItem.getVisibility() == VISIBLE)
            {
                cashlessEntityItem.setProgress(true);
            }

            if (individualBalanceItem != null && individualBalanceItem.getVisibility() == VISIBLE)
            {
                individualBalanceItem.setProgress(true);
            }
        }
    }

    private void cancelPaymentSubscription()
    {
        // Clearing the field after dispose stops a later dismissal from disposing it again. A
        // finished subscription is left as it is.
        if (paymentDisposable != null && !paymentDisposable.isDisposed())
        {
            paymentDisposable.dispose();
            paymentDisposable = null;
        }
    }

    private void onBonusClicked()
    {
        if (listener != null)
        {
            // The analytics event goes out only when the listener can open the bonus screen.
            listener.onBonusOpened();
            Bundle bundle = new Bundle();
            AnalyticsTracker.getInstance().logEvent("on_bonus_opened", bundle);
        }
    }

    private void showProgressDialog()
    {
        // The dialog is created once in initView. The isShowing check keeps a second show call
        // from stacking over the first.
        if (progressDialog != null && !progressDialog.isShowing())
        {
            progressDialog.show();
        }
    }

    private void onSavedCardClicked(final @NonNull CardForStorage cardForStorage, final @NonNull PaymentCoordinator paymentCoordinator, final @NonNull View view)
    {
        // A stored card is treated as SBER only while online payment is on, and as SBP only while
        // card pay is available. Otherwise it is a plain CARD. Outside edit mode all three end in
        // setUseCard.
        if (cardForStorage.isSberPayCard() && paymentCoordinator.isOnlinePayment())
        {
            selectPaymentType(PaymentType.SBER, cardForStorage.getCardId());
        }
        else if (cardForStorage.isSbp() && paymentCoordinator.isCardPayAvailable()) {
            selectPaymentType(PaymentType.SBP, cardForStorage.getCardId());
        } else {
            selectPaymentType(PaymentType.CARD, cardForStorage.getCardId());
        }
    }

    private void notifyParentContainer()
    {
        // Reads the grandparent, because this view sits inside an intermediate parent within
        // MainMenuContainer. It needs a parent, so it runs only while the view is in a hierarchy.
        ViewParent parentView = getParent().getParent();
        if (parentView instanceof MainMenuContainer)
        {
            ((MainMenuContainer) parentView).refreshLayout();
        }
    }

    private void setAddCardItemState(boolean addCardItemState)
    {
        if (addCardItem != null)
        {
            // The title is reset on both branches because the same row toggles between an enabled
            // and a disabled look.
            addCardItem.setTitle(R.string.select_payment_options_add_card);

            if (addCardItemState)
            {
                Drawable cardLinkIcon = BitmapUtils.getDrawable(getContext(), R.drawable.ic_add_card);
                addCardItem.setCardIcon(cardLinkIcon, false, false);
                addCardItem.setActiveTitle(true);
                addCardItem.setCheckIcon(BitmapUtils.getDrawable(getContext(), R.drawable.ic_add_bank_card));
                addCardItem.setClickable(true);
            }
            else
            {
                // The disabled state tints both icons and turns off clicks, so the row cannot
                // start a second add.
                Drawable cardLinkIcon = BitmapUtils.getDrawableWithColor(getContext(), R.drawable.ic_add_card, R.color.icon_disabled_color);
                addCardItem.setCardIcon(cardLinkIcon, false, false);
                addCardItem.setActiveTitle(false);
                Drawable checkIcon = BitmapUtils.getDrawableWithColor(getContext(), R.drawable.ic_add_bank_card, R.color.footer_button_view_disabled_color);
                addCardItem.setCheckIcon(checkIcon);
                addCardItem.setClickable(false);
            }
        }
    }

    private void onRemoveCardClicked(@NonNull CardForStorage cardForStorage, @NonNull View cardView)
    {
        // Kept in a field because the dialog's positive button calls deleteCard with no arguments.
        cardToDelete = cardForStorage;

        int message;
        if (cardForStorage.isSberPayCard())
        {
            message = R.string.dialog_sber_delete_msg;
        }
        else
        {
            message = R.string.dialog_card_delete_msg;
        }

        // The builder needs an AppCompatActivity context. The negative button passes null, so it
        // only closes the dialog.
        AlertDialogs.AlertDialogBuilder builder = new AlertDialogs.AlertDialogBuilder((AppCompatActivity) getContext());

        builder.setTitle(R.string.dialog_confirmation_title)
                .setMessage(message)
                .setPositiveButton(R.string.app_yes, this::deleteCard)
                .setNegativeButton(R.string.app_no, null)
                .setCancelable(true)
                .show(AlertDialogs.AlertDialogBuilder.defaultStyle());
    }


    private void subscribeCardTypes()
    {
        // Each value from the payment subject goes to onCardAddResult, which re-enables all three
        // add rows. Errors are only reported.
        balanceDisposable = PaymentCoordinator.getInstance().getPaymentSubject().observeOn(MainScheduler.get())
                .subscribe(
                        this::onCardAddResult,
                        PaymentOptionsListView::logError
                );
    }

    private void setFamilyAddItemState(boolean familyItemState)
    {
        if (familyAddItem == null)
        {
            return;
        }
        // The family add row uses the same enabled and disabled pattern as the add-card row.
        familyAddItem.setTitle(R.string.add_family_acc_item_title);

        if (familyItemState)
        {
            Drawable cardLinkIcon = BitmapUtils.getDrawable(getContext(), R.drawable.ic_add_family_item);
            familyAddItem.setCardIcon(cardLinkIcon, false, false);
            familyAddItem.setActiveTitle(true);
            familyAddItem.setCheckIcon(BitmapUtils.getDrawable(getContext(), R.drawable.ic_add_bank_card));
            familyAddItem.setClickable(true);
        }
        else
        {
            Drawable cardLinkIcon = BitmapUtils.getDrawableWithColor(getContext(), R.drawable.ic_add_family_item, R.color.icon_disabled_color);
            familyAddItem.setCardIcon(cardLinkIcon, false, false);
            familyAddItem.setActiveTitle(false);
            Drawable checkIcon = BitmapUtils.getDrawableWithColor(getContext(), R.drawable.ic_add_bank_card, R.color.footer_button_view_disabled_color);
            familyAddItem.setCheckIcon(checkIcon);
            familyAddItem.setClickable(false);
        }
    }

    private void onCashClicked(View v)
    {
        selectPaymentType(PaymentType.CASH, null);
    }

    private void cancelBalanceSubscription()
    {
        // Unlike cancelPaymentSubscription, this disposes without checking isDisposed; disposing
        // twice is harmless in RxJava.
        if (balanceDisposable != null)
        {
            balanceDisposable.dispose();
            balanceDisposable = null;
        }
    }

    private void setSberItemState(boolean sberItemState)
    {
        if (sberPayItem == null)
        {
            return;
        }

        sberPayItem.setTitle(R.string.add_sber_pay);
        // setAlpha takes 0 to 255. The enabled logo gets 255 and the disabled one 75, about 29
        // percent opacity.
        Drawable addSberIc = DrawableUtils.getDrawable(getContext(), R.drawable.ic_sberpay_logo_04);

        if (sberItemState)
        {
            if (addSberIc != null)
            {
                addSberIc.setAlpha(255);
            }

            sberPayItem.setCardIcon(addSberIc, true, true);
            sberPayItem.setActiveTitle(true);
            sberPayItem.setCheckIcon(BitmapUtils.getDrawable(getContext(), R.drawable.ic_add_bank_card));
            sberPayItem.setClickable(true);
        }
        else
        {
            if (addSberIc != null)
            {
                addSberIc.setAlpha(75);
            }
            sberPayItem.setCardIcon(addSberIc, true, true);
            sberPayItem.setActiveTitle(false);

            // The disabled check icon reuses the logo tinted in the disabled footer colour instead
            // of the plus icon.
            Drawable checkIcon = BitmapUtils.getDrawableWithColor(
                    getContext(),
                    R.drawable.ic_sberpay_logo_04,
                    R.color.footer_button_view_disabled_color
            );

            sberPayItem.setCheckIcon(checkIcon);
            sberPayItem.setClickable(false);
        }
    }

    private void onAddFundsClicked(@Nullable ClientInfo clientInfo, View view)
    {
        if (listener != null && clientInfo != null) {
            // The business row's refill-by-card mode routes to onRefillByCardRequested. Otherwise
            // the plain add-funds request is sent.
            if (cashlessEntityItem.isCardRefillMode()) {
                listener.onRefillByCardRequested();
            } else {
                listener.onAddFundsClicked();
            }
        }
    }

    private void updateBonusValue()
    {
        ClientInfo clientInfo = getSelectedClientInfo();

        if (clientInfo == null)
        {
            return;
        }

        // The value is cleared in every branch that does not show a rate: hidden balances, client
        // info not yet loaded, and bonuses in use.
        if (bonusItem != null && clientInfo.isTaxophoneCanViewBalance())
        {
            if (ClientInfoManager.getInstance().isClientInfoLoaded())
            {
                PaymentOptions options = PaymentCoordinator.getInstance().getPaymentOptions();
                // This is the view's own getter, which returns the per-order options, so both the
                // shared and the edit options are checked.
                PaymentOptions optionsForEdit = getPaymentOptions();

                // An applied bonus, or a positive edit bonus sum, clears the value.
                if ((options != null && options.useBonus()) ||
                        (optionsForEdit != null && (optionsForEdit.useBonus() || optionsForEdit.getBonusSum() > 0)))
                {
                   bonusItem.setValue(null);
                } else {
                    double sbpRate = PaymentCoordinator.getInstance().getSbpRate();
                    if (sbpRate > 0.0) {
                        // getPaymentSystem is used as the format string and the rate as its
                        // argument. When the rate is zero or negative, the no-bonus subtitle is
                        // shown instead.
                        bonusItem.setValue(String.format(PaymentCoordinator.getInstance().getPaymentSystem(), sbpRate));
                    } else {
                        bonusItem.setValue(null);
                        bonusItem.setSubtitle(R.string.no_bonus_str);
                    }
                }
            }
            else
            {
                bonusItem.setValue(null);
            }
        }
        else
        {
            if (bonusItem != null)
            {
                bonusItem.setValue(null);
            }
        }
    }

    private void setSbpItemState(boolean sbpItemState) {
        if (sbpItem == null)
            return;

        // Same enabled and disabled pattern as setSberItemState, with the ic_sbp icon and the same
        // 255 and 75 alpha levels.
        sbpItem.setTitle(R.string.add_sbp_pay);
        Drawable addSbpIc = DrawableUtils.getDrawable(getContext(), R.drawable.ic_sbp);

        if (sbpItemState) {
            if (addSbpIc != null)
            {
                addSbpIc.setAlpha(255);
            }

            sbpItem.setCardIcon(addSbpIc, true, true);
            sbpItem.setActiveTitle(true);
            sbpItem.setCheckIcon(BitmapUtils.getDrawable(getContext(), R.drawable.ic_add_bank_card));
            sbpItem.setClickable(true);
        } else {
            if (addSbpIc != null)
            {
                addSbpIc.setAlpha(75);
            }
            sbpItem.setCardIcon(addSbpIc, true, true);
            sbpItem.setActiveTitle(false);

            Drawable checkIcon = BitmapUtils.getDrawableWithColor(
                    getContext(),
                    R.drawable.ic_sbp,
                    R.color.footer_button_view_disabled_color
            );

            sbpItem.setCheckIcon(checkIcon);
            sbpItem.setClickable(false);
        }
    }

    private void onCashlessClicked(View v)
    {
        selectPaymentType(PaymentType.CASHLESS, null);
    }

    private void updateCashlessAmount()
    {
        if (cashlessEntityItem != null)
        {
            ClientInfo clientInfo = getSelectedClientInfo();

            // Only entity clients get a business amount. For other types the row keeps whatever
            // amount it had.
            if (clientInfo != null && clientInfo.isEntityClientType())
            {
                if (clientInfo.isTaxophoneCanViewBalance())
                {
                    Resources res = getResources();
                    // With the timer on, the amount is formatMoney's result on its own. Otherwise
                    // formatSum is placed into the funds_filling_screen_amount_title template.
                    if (OrderController.getInstance().isTimerEnabled()) {
                        String formattedAmount = PaymentCoordinator.getInstance().formatMoney(clientInfo.getCashlessValue());
                        cashlessEntityItem.setAmount(formattedAmount);
                    } else {
                        Object[] args = new Object[] {PaymentCoordinator.getInstance().formatSum(clientInfo.getCashlessValue())};
                        String text = res.getString(R.string.funds_filling_screen_amount_title);
                        cashlessEntityItem.setAmount(String.format(text, args));
                    }
                }
                else
                {
                    cashlessEntityItem.setAmount(null);
                }
            }
        }
    }

    private void onCashlessAccountClicked(View v)
    {
        selectPaymentType(PaymentType.CASHLESS, null);
    }

    private void updateGooglePayItem()
    {
        // The check uses the coordinator's notion of an individual client, not the selected
        // client's type.
        if (!PaymentCoordinator.getInstance().isIndividualClient())
        {
            return;
        }

        if (googlePayItem != null) {
            boolean googlePayActive = isPaymentTypeSelected(PaymentType.GP, null);

            googlePayItem.setActiveTitle(googlePayActive);
            Drawable checkIcon;
            if (googlePayActive)
            {
                checkIcon = BitmapUtils.getDrawable(getContext(), R.drawable.icon_radio_button_active);
            }
            else
            {
                checkIcon = ContextCompat.getDrawable(getContext(), R.drawable.icon_radio_button_inactive_empty);
            }
            googlePayItem.setCheckIcon(checkIcon);

            @DrawableRes int googlePayIconId = R.drawable.ic_google_pay_mark_800_gray;
            Drawable googlePayIcon;

            // The active icon is used as-is. The inactive one is tinted with icon_disabled_color.
            if (googlePayActive)
            {
                googlePayIcon = ContextCompat.getDrawable(getContext(), googlePayIconId);
            }
            else
            {
                int disabledIconColor = Color.parseColor("#FFFFFF");
                int enabledIconColor = R.color.icon_disabled_color;
                googlePayIcon = BitmapUtils.getDrawableWithColor(getContext(), googlePayIconId, enabledIconColor);
            }
            googlePayItem.setCardIcon(googlePayIcon, true, false);

            float alpha = googlePayActive ? 1.f : 0.3f;

            googlePayItem.setAlpha(alpha);
        }
    }

    private void loadPaymentStatus()
    {
        // Promo status is loaded only on the main screen, the only screen with the referral row.
        if (viewState != PaymentScreenState.MAIN_SCREEN)
        {
            return;
        }

        // prepareLoad runs on the calling thread before the subscription moves the load to the IO
        // scheduler.
        MapConfig.getInstance().prepareLoad();

        Disposable subscription = createPaymentStatusObservable()
                .subscribeOn(IoScheduler.get())
                .observeOn(MainScheduler.get())
                .subscribe(
                        PaymentOptionsListView.this::rebuildItems,
                        ErrorReporter.getInstance()::report
                );
        disposables.add(subscription);
    }

    private void onRefillByCardClicked(@Nullable ClientInfo clientInfo, View view)
    {
        // The individual row's refill button needs isCanRefillBalanceByBankCard and then sends the
        // plain add-funds request.
        if (listener != null && clientInfo != null && clientInfo.isCanRefillBalanceByBankCard())
        {
            listener.onAddFundsClicked();
        }
    }

    private void updateIndividualAmount()
    {
        if (individualBalanceItem != null)
        {
            ClientInfo clientInfo = getSelectedClientInfo();

            // Only individual clients get a personal amount. The formatting follows
            // updateCashlessAmount.
            if (clientInfo != null && clientInfo.isIndividualClientType())
            {
                if (clientInfo.isTaxophoneCanViewBalance())
                {
                    Resources res = getResources();
                    if (OrderController.getInstance().isTimerEnabled()) {
                        String formattedAmount = PaymentCoordinator.getInstance().formatMoney(clientInfo.getCashlessValue());
                        individualBalanceItem.setAmount(formattedAmount);
                    } else {
                        Object[] args = new Object[] {PaymentCoordinator.getInstance().formatSum(clientInfo.getCashlessValue())};
                        String text = res.getString(R.string.funds_filling_screen_amount_title);
                        individualBalanceItem.setAmount(String.format(text, args));
                    }
                }
                else
                {
                    individualBalanceItem.setAmount(null);
                }
            }
        }
    }

    private void requestCardLink()
    {
        PaymentCoordinator paymentCoordinator = PaymentCoordinator.getInstance();
        String lastOrderJson = paymentCoordinator.getLastOrderJson();
        String otp = "";
        CardForGate cardForGate = new CardForGate(otp, otp, otp, otp);
        // A stored last-order JSON is used once, as the card phone, and then cleared, so a later
        // link request does not reuse it.
        if (lastOrderJson != null && !lastOrderJson.isEmpty())
        {
            cardForGate.setCardPhone(lastOrderJson);
            paymentCoordinator.setLastOrderJson(null);
        }

        if (listener != null)
        {
            // Both result handlers set loading back to false, so the spinner set here is cleared
            // on success and on failure.
            listener.setLoading(true);
        }

        Disposable subscription = paymentCoordinator.getSberDeeplink(cardForGate)
                .subscribeOn(IoScheduler.get())
                .observeOn(MainScheduler.get())
                .subscribe(
                        commonCard -> PaymentOptionsListView.this.onCardLinkReceived(paymentCoordinator, commonCard),
                        throwable -> PaymentOptionsListView.this.onCardLinkError(paymentCoordinator, throwable)
                );
        disposables.add(subscription);
    }

    private void onGooglePayClicked(View v)
    { // Click на googlePayItem
        selectPaymentType(PaymentType.GP, null);
    }

    private Completable createPaymentStatusObservable()
    {
        // Without a client the chain completes at once, so loadPaymentStatus still rebuilds the
        // list.
        ClientInfo userInfo = ClientInfoManager.getInstance().getClientInfo();
        if (userInfo != null)
        {
            return MapConfig.getInstance().loadPromoStatus(userInfo.getId()).ignoreElement();
        }
        else
        {
            return Completable.complete();
        }
    }

    private void checkReferralCode()
    {
        ClientInfo userInfo = ClientInfoManager.getInstance().getClientInfo();
        if (userInfo != null)
        {
            MapConfig mapConfig = MapConfig.getInstance();
            String referralCode = mapConfig.getSessionReferral();
            String nativeReferralCode = userInfo.getRefCodeFromUsers();

            // A session referral code that the user record does not have is reset, and the list is
            // rebuilt so the referral row drops it. In every other case nothing changes.
            if ((nativeReferralCode == null || nativeReferralCode.isEmpty())
                    && referralCode != null && !referralCode.isEmpty())
            {
                mapConfig.resetReferralCode();
                rebuildItems();
            }
        }
    }

    private void onCodesClicked()
    {
        if (listener != null)
        {
            // Like onBonusClicked, the event is logged only when a listener exists.
            listener.onCodesOpened();
            Bundle bundle = new Bundle();
            AnalyticsTracker.getInstance().logEvent("on_codes_opened", bundle);
        }
    }

    private void updateAllItems()
    {
        // Styles only the balance, cash, QR and GP rows. Card rows are styled by updateCardItems,
        // which callers such as applyPaymentChange call next.
        updateBalanceItems();
        updateCashItem();
        updateQrItem();
        updateGooglePayItem();
    }

    private void getAddingCardUpdates()
    {
        Observable<Boolean> bundleSingle = PaymentCoordinator.getInstance().getBalanceSubscription();
        // Skipped while detached, because detaching would clear the subscription at once, or when
        // the coordinator has no add in progress.
        if (!isAttachedToWindow() || bundleSingle == null)
        {
            return;
        }

        Disposable subscription = bundleSingle.subscribeOn(IoScheduler.get())
                .observeOn(MainScheduler.get())
                .subscribe(
                        this::onCardAdded,
                        PaymentOptionsListView.this::onCardAddError
                );

        disposables.add(subscription);
    }

    private CardAgreementDialog.CardAgreementListener getCardAgreementDialogListener()
    {
        return new CardAgreementDialog.CardAgreementListener(){
            @Override
            public void onFinished()
            {
                PaymentOptionsListView.this.setAddCardItemState(true);
                PaymentOptionsListView.this.setSberItemState(true);
                PaymentOptionsListView.this.setSbpItemState(true);
            }

            @Override
            public void onAuthorizationRequired(String authorizationPath)
            {
                if (PaymentOptionsListView.this.listener != null)
                {
                    PaymentOptionsListView.this.listener.openAuthorization(authorizationPath);
                }
            }

            @Override
            public void onMessage(int messageId)
            {
                PaymentOptionsListView.this.showMessage(messageId);
            }

            @Override
            public void onDismiss()
            {
                PaymentOptionsListView.this.setAddCardItemState(true);
                PaymentOptionsListView.this.setSberItemState(true);
            }
        };
    }

    @Nullable
    private List<CardForStorage> getCards()
    {
        ClientInfo clientInfo = getSelectedClientInfo();
        if (clientInfo != null)
        {
            // A family member sees the owner's cards only with the bank-card permission, and
            // otherwise gets an empty list. Other clients get their own saved cards. Both lists
            // pass through filterCards.
            if (clientInfo.isFamilyAccountForSimpleUser())
            {
                if (clientInfo.isFamilyAccountUseBankCard())
                {
                    String clientId = clientInfo.getPaymentGateOwnerId();
                    return filterCards(PaymentCoordinator.getInstance().getCardsByOwner(clientId));
                }
                else
                {
                    return new ArrayList<>();
                }
            }
            else
            {
                return filterCards(PaymentCoordinator.getInstance().getSavedCards());
            }
        }
        else
        {
            // A null selected client gives an empty list.
            return new ArrayList<>();
        }
    }

    private String getCashLessComment()
    {
        ClientInfo clientInfo = getSelectedClientInfo();
        if (clientInfo != null)
        {
            StringBuilder builder = new StringBuilder();
            PaymentCoordinator paymentCoordinator = PaymentCoordinator.getInstance();

            // The first line needs a merchant name and a cashless minimum limit. The timer flag
            // decides whether it shows the formatted feature value or the merchant name.
            String merchantName = paymentCoordinator.getCardMerchant();
            if (!TextUtils.isEmpty(merchantName))
            {
                if (clientInfo.useCashlessMinLimit())
                {
                    if (OrderController.getInstance().isTimerEnabled()) {
                        Object[] args = new Object[] {paymentCoordinator.formatMoney(paymentCoordinator.getFeatureValue())};
                        String cashlessAvailable = getContext().getString(R.string.activity_balance_cashless_available, args);
                        builder.append(cashlessAvailable);
                    } else {
                        String cashlessAvailable = getContext().getString(R.string.activity_balance_cashless_available, merchantName);
                        builder.append(cashlessAvailable);
                    }
                }
            }

            // The second line starts with a newline even when the first line is empty. The timer
            // flag picks the formatted card sum or the formatted cashless-left value.
            if (clientInfo.useCashlessLeft())
            {
                String cashlessLeft = String.format(paymentCoordinator.getSumFormat(), clientInfo.getCashlessLeft());
                if (!TextUtils.isEmpty(cashlessLeft))
                {
                    builder.append("\n");
                    if (OrderController.getInstance().isTimerEnabled()) {
                        Object[] args = new Object[] {PaymentCoordinator.getInstance().formatMoney(PaymentCoordinator.getInstance().getCardSum())};
                        String cashlessMinLimit = getContext().getString(R.string.activity_balance_cashless_min_limit, args);
                        builder.append(cashlessMinLimit);
                    } else {
                        String cashlessMinLimit = getContext().getString(R.string.activity_balance_cashless_min_limit, cashlessLeft);
                        builder.append(cashlessMinLimit);
                    }
                }
            }

            return builder.toString();
        }

        // Callers treat this empty string as no comment.
        return "";
    }

    private void getDeletingCardUpdates()
    {
        // Emissions go to onCardsChanged, which treats them as a finished deletion and rebuilds.
        Disposable subscription = PaymentCoordinator.getInstance().getCardCheckSubscription()
                .subscribeOn(IoScheduler.get()).observeOn(MainScheduler.get())
                .subscribe(
                        this::onCardsChanged,
                        PaymentOptionsListView.this::onCardDeleteError
                );
        disposables.add(subscription);
    }

    private AnimationEndUtils.AnimationEndListener getEndListener()
    {
        return PaymentOptionsListView.this::onCardAddFinished;
    }

    private BaseActivity.BaseActivityCallback getFamilyEditClickListener()
    {
        return PaymentOptionsListView.this::postFamilyEdit;
    }

    private AnimationEndUtils.AnimationEndListener getStartListener()
    {
        // Start listener of the add animations. The card link is requested when the animation
        // begins.
        return () -> { startAddCard(); };
    }

    private long getTimeOut()
    {
        // FinishOrderActivity gets 2000 ms before the card load in subscribeBalance. Any other
        // host gets 1000 ms.
        return (getContext() instanceof FinishOrderActivity) ? 2000 : 1000;
    }

    private void removeCardItems()
    {
        // Removes the placeholder and the saved-card rows only. Add rows and option rows stay in
        // place.
        cardsContainer.removeView(updatingCardsItem);
        for (View v : cardItems)
        {
            cardsContainer.removeView(v);
        }
        cardItems.clear();
    }

    private void onQrClicked(View view)
    {
        selectPaymentType(PaymentType.QR, null);
    }

    private void createProgressDialog()
    {
        if (progressDialog == null)
        {
            // The dialog theme follows DeviceUtils.isDarkTheme. Being cancelable, a back press
            // dismisses it and onProgressDismissed cancels the pending card load.
            progressDialog = new ProgressDialog(getContext(), DeviceUtils.isDarkTheme() ? ProgressDialog.THEME_HOLO_DARK : ProgressDialog.THEME_HOLO_LIGHT);
            progressDialog.setMessage(getResources().getString(R.string.payment_option_cards_load_msg));
            progressDialog.setCancelable(true);
            progressDialog.setOnDismissListener(
                    PaymentOptionsListView.this::onProgressDismissed
            );
        }
    }

    /**
     * Precedence is: cash when isNotCardCash, then the cashless account, then Google Pay when
     * isGpayAvailable, then the first stored card, and otherwise clearCashOptions. The card list
     * here is unfiltered, unlike getCards.
     */
    private void selectDefaultPaymentOption()
    {
        ClientInfo clientInfo = getSelectedClientInfo();

        if (clientInfo == null)
        {
            return;
        }

        PaymentCoordinator paymentCoordinator = PaymentCoordinator.getInstance();
        List<CardForStorage> cards;
        // A family member defaults to the owner's cards, as in getCards, but without filtering.
        if (clientInfo.isFamilyAccountForSimpleUser())
        {
            cards = paymentCoordinator.getCardsByOwner(clientInfo.getPaymentGateOwnerId());
        }
        else
        {
            cards = paymentCoordinator.getSavedCards();
        }

        if (paymentCoordinator.isNotCardCash())
        {
            paymentCoordinator.getPaymentOptions().setUseCash();
        }
        else if (clientInfo.isUseCashlessAccount())
        {
            paymentCoordinator.getPaymentOptions().setUseCashless();
        }
        else if (paymentCoordinator.isGpayAvailable())
        {
            paymentCoordinator.getPaymentOptions().setUseGooglePay();
        }
        else if (cards != null && !cards.isEmpty())
        {
            CardForStorage c = cards.get(0);
            if (c != null)
            {
                paymentCoordinator.getPaymentOptions().setUseCard(c.getCardId());
            }
        }
        else
        {
            paymentCoordinator.clearCashOptions();
        }
    }

    private void reloadCards()
    {
        // The dialog is dismissed before the rebuild. Its dismiss listener then cancels
        // paymentDisposable.
        dismissProgressDialog();
        rebuildItems();
    }

    private List filterCards(List list)
    {
        // A null or empty input is returned as it is. Otherwise a new list holds only the cards
        // that pass isCardAvailable.
        if (CollectionUtils.isEmpty(list))
        {
            return list;
        }
        List<CardForStorage> filteredCards = new ArrayList<>();
        for (CardForStorage card : (List<CardForStorage>) list)
        {
            if (isCardAvailable(card))
            {
                filteredCards.add(card);
            }
        }
        return filteredCards;
    }

    private void onCardsLoadError(Throwable throwable)
    {
        dismissProgressDialog();
        ErrorReporter.getInstance().report(throwable);
        // The rebuild runs first, and the add-card row it may create is then hidden after a failed
        // load.
        rebuildItems();
        if (addCardItem != null && addCardItem.getVisibility() == VISIBLE)
        {
            addCardItem.setVisibility(View.GONE);
        }
    }

    private void dismissProgressDialog()
    {
        if (progressDialog != null && progressDialog.isShowing())
        {
            progressDialog.dismiss();
        }
    }

    private void scrollToBottom()
    {
        if (scroller != null)
        {
            // FOCUS_DOWN scrolls to the end of the content.
            scroller.fullScroll(NestedScrollView.FOCUS_DOWN);
        }
    }

    private void initView()
    {
        // Inflates into this view with attachToRoot true, so the layout's views become children
        // here and findViewById can reach them.
        LayoutInflater.from(getContext()).
                inflate(R.layout.layout_payment_options_list_view, this,
                        true);

        titleView = findViewById(R.id.payments_view_title);
        cardsContainer = findViewById(R.id.payment_options_list_layout);
        scroller = findViewById(R.id.scroller);

        // Reads the shared options immediately, so they must exist before the view is inflated.
        currentPaymentType = PaymentCoordinator.getInstance().getPaymentOptions().getCurrentPaymentType();
        AnalyticsTracker.getInstance().logPaymentOptionsOpened();
        // The dialog is built once here. The scroll listener is also added here before attach, and
        // onAttachedToWindow re-adds the same instance.
        createProgressDialog();
        addScrollListener();
        configureOverScroll();
    }

    private void onCardAddResult(Boolean isSuccess)
    {
        // The emitted value is not used. Any result re-enables all three add rows.
        setAddCardItemState(true);
        setSberItemState(true);
        setSbpItemState(true);
    }

    private void addQrOrCardItem()
    {
        PaymentCoordinator paymentCoordinator = PaymentCoordinator.getInstance();

        // The add-card row needs canAddCards and cashless disabled. It is appended after the saved
        // cards because refreshCards runs just before this.
        if (canAddCards() && paymentCoordinator.isCashlessDisabled())
        {
            addCardItem = new PaymentCardItemView(getContext());
            setAddCardItemState(true);
            addCardItem.setClickListener(
                    view -> PaymentOptionsListView.this.onAddCardClicked(paymentCoordinator, view)
            );
            addCardItem.setRemoveCardImageVisibility(false);
            addCardItem.setAddItemStyle();
            cardsContainer.addView(addCardItem);
        }
    }

    private static void logError(Throwable throwable)
    {
        // Static so it can be passed as the error callback without holding the view.
        ErrorReporter.getInstance().report(throwable);
    }

    private void addFamilyItem()
    {
        // Семейный счет на главном экране и без сотрудников
        if (viewState == PaymentScreenState.MAIN_SCREEN
                && isFamilyAccountWithoutEmployees() && !hasNoCashlessOrCards())
        {
            // Besides the main screen and no employees, the family add row also needs
            // hasNoCashlessOrCards to be false, meaning the client has a cashless account or
            // usable cards.
            familyAddItem = new PaymentCardItemView(getContext());
            setFamilyAddItemState(true);
            familyAddItem.setClickListener(this::onFamilyAddClicked);
            familyAddItem.setRemoveCardImageVisibility(false);
            familyAddItem.setAddItemStyle();
            cardsContainer.addView(familyAddItem);
        }
    }

    private boolean isCardAvailable(CardForStorage card)
    {
        if (card == null)
        {
            return false;
        }

        PaymentCoordinator paymentCoordinator = PaymentCoordinator.getInstance();

        // On the main screen a card is listed when cashless is disabled, and SBP cards are listed
        // in any case.
        if (viewState == PaymentScreenState.MAIN_SCREEN)
        {
            return paymentCoordinator.isCashlessDisabled() || card.isSbp();
        }
        else if (viewState == PaymentScreenState.ORDER_EDIT)
        {
            if (paymentOptionsForEdit != null)
            {
                // In edit mode with per-order options, any of these payment-system flags lists
                // every card. SBP and sber cards are listed regardless.
                return paymentCoordinator.isCashlessDisabled()
                        || paymentOptionsForEdit.isCardPaymentSystem()
                        || paymentOptionsForEdit.isGooglePaymentSystem()
                        || paymentOptionsForEdit.isQrPaymentSystem()
                        || paymentOptionsForEdit.isSberPaymentSystem()
                        || paymentOptionsForEdit.isSbpPaymentSystem()
                        || card.isSbp()
                        || card.isSberPayCard();
            }
            else
            {
                return paymentCoordinator.getPaymentOptions().isCardPaymentSystem() || card.isSbp();
            }
        }
        else
        {
            // The finish-order screen and edit mode without per-order options list cards when the
            // shared options use a card payment system, and SBP cards regardless.
            return paymentCoordinator.getPaymentOptions().isCardPaymentSystem() || card.isSbp();
        }
    }

    private void addSberItem()
    {
        if (isPaymentEditLocked(false))
        {
            // A locked edit clears the reference, so setSberItemState does nothing until a later
            // rebuild creates the row.
            sberPayItem = null;
            return;
        }

        PaymentCoordinator paymentCoordinator = PaymentCoordinator.getInstance();

        // The add-sber row needs online payment, no stored sber card and canAddCards. These
        // failures keep the old reference.
        if (!paymentCoordinator.isOnlinePayment() || paymentCoordinator.hasSberPayCard() || !canAddCards())
        {
            return;
        }

        if (canAddSberPay())
        {
            sberPayItem = new PaymentCardItemView(getContext());
            setSberItemState(true);
            sberPayItem.setClickListener(
                    view -> PaymentOptionsListView.this.onAddSberPayClicked(paymentCoordinator, view)
            );
            sberPayItem.setRemoveCardImageVisibility(false);
            sberPayItem.setAddItemStyle();
            cardsContainer.addView(sberPayItem);
        }
    }

    private void addSbpItem() {
        // Same lock handling as addSberItem.
        if (isPaymentEditLocked(false))
        {
            sbpItem = null;
            return;
        }

        PaymentCoordinator paymentCoordinator = PaymentCoordinator.getInstance();

        // The add-SBP row needs card pay available, no stored SBP card and canAddCards.
        if (!paymentCoordinator.isCardPayAvailable() || paymentCoordinator.hasSbpCard() || !canAddCards())
        {
            return;
        }

        sbpItem = new PaymentCardItemView(getContext());
        setSbpItemState(true);
        sbpItem.setClickListener(
                view -> PaymentOptionsListView.this.onAddSbpClicked(paymentCoordinator, view)
        );
        sbpItem.setRemoveCardImageVisibility(false);
        sbpItem.setAddItemStyle();
        cardsContainer.addView(sbpItem);
    }

    private void startAddCard()
    {
        // An unauthorized user gets a message, and the three add rows that the click handler
        // disabled are re-enabled.
        if (!AppSettings.getInstance().isAuthorized())
        {
            showMessage(R.string.auth_required);
            setAddCardItemState(true);
            setSberItemState(true);
            setSbpItemState(true);
            return;
        }
        requestCardLink();
    }

    private void addBonusItem()
    {
        ClientInfo clientInfo = getSelectedClientInfo();

        PaymentCoordinator paymentCoordinator = PaymentCoordinator.getInstance();
        // Edit mode reads the per-order options. The other screens read the shared ones.
        PaymentOptions options = viewState == PaymentScreenState.ORDER_EDIT ?
                paymentOptionsForEdit : paymentCoordinator.getPaymentOptions();

        // Если выбранный клиент - сотрудник семейного счета и бонусность отключена - ничего не показываем
        if (clientInfo != null && clientInfo.isFamilyAccountForSimpleUser()
                && !clientInfo.isFamilyAccountUseBonus())
        {
            bonusItem = null;
            return;
        }

        // При редактировании заказа без бонусов на счёте клиента ничего не показываем
        if (clientInfo != null && viewState == PaymentScreenState.ORDER_EDIT && clientInfo.getBonusValue() <= 0)
        {
            bonusItem = null;
            return;
        }

        if (clientInfo != null)
        {
            // The row is shown when sber pay is allowed on the main or edit screen, or allowed on
            // the finish-order screen with a card-paid order and bonus use, or when there are
            // implicit bonuses. Otherwise nothing is added.
            if (!(paymentCoordinator.isSberPayAllowed() && (viewState == PaymentScreenState.MAIN_SCREEN ||
                    viewState == PaymentScreenState.ORDER_EDIT)
                    || (paymentCoordinator.isSberPayAllowed() && viewState == PaymentScreenState.FINISH_ORDER_SCREEN &&
                    paymentCoordinator.isOrderCardPaid() && paymentCoordinator.canUseBonus())
                    || paymentCoordinator.hasImplicitBonuses()))
            {
                return;
            }

            bonusItem = new PaymentLinkItemView(getContext());
            bonusItem.setTitle(R.string.select_payment_options_bonus);
            bonusItem.setSubtitle(R.string.link_to_payment_option_bonuses_unused_subtitle);
            bonusItem.setVisibility(VISIBLE);
            bonusItem.setIcon(BitmapUtils.getDrawableWithColor(getContext(), R.drawable.ic_bonus, R.color.accent));
            bonusItem.setIconPadding(R.dimen.smallest_margin);
            bonusItem.setLinkIcon(BitmapUtils.getDrawableWithColor(getContext(), R.drawable.ic_attrs_more, R.color.accent));

            // An applied bonus or a positive bonus sum gives the bold used subtitle. Other cases
            // keep the regular unused subtitle.
            if (options != null && (options.useBonus() || options.getBonusSum() > 0))
            {
                if ((int) options.getBonusSum() > 0 || options.useBonus())
                {
                    bonusItem.setSubtitle(R.string.link_to_payment_option_bonus_used_subtitle);
                    bonusItem.setSubtitleTypeFaceBold(true);
                }
                else
                {
                    bonusItem.setSubtitle(R.string.link_to_payment_option_bonuses_unused_subtitle);
                    bonusItem.setSubtitleTypeFaceBold(false);
                }
            }
            else
            {
                bonusItem.setSubtitle(R.string.link_to_payment_option_bonuses_unused_subtitle);
                bonusItem.setSubtitleTypeFaceBold(false);
            }

            bonusItem.setClickListener(PaymentOptionsListView.this::onBonusClicked);

            cardsContainer.addView(bonusItem);

            // The params are read after addView, because addView gives the child default
            // LinearLayout params when it has none.
            LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) bonusItem.getLayoutParams();

            if (layoutParams != null)
            {
                // The bottom margin separates the bonus link from the payment rows below it.
                layoutParams.bottomMargin = (int) getResources().getDimension(R.dimen.small_margin);

                // Если на главном экране и есть активная акция - учтём это на отступе
                if (MapConfig.getInstance().isPromoEnabled() && viewState == PaymentScreenState.MAIN_SCREEN)
                {
                    layoutParams.topMargin = (int) getResources().getDimension(R.dimen.small_margin);
                }

                bonusItem.setLayoutParams(layoutParams);
                requestLayout();
            }
        }
    }

    private void selectPaymentType(PaymentType type, String id)
    {
        if (type == null)
        {
            return;
        }

        // Edit mode has no GP case, so a GP click there does nothing; addGooglePayItem does not
        // build the GP row in edit mode anyway.
        if (isOrderEditMode())
        {
            // У активного заказа
            switch (type)
            {
                case CASH: // Нал
                    useCashForOrderEdit();
                    break;
                case CASHLESS: // Безнал
                    useCashlessForOrderEdit();
                    break;
                case QR: // Перечисление
                    useQrForOrderEdit();
                    break;
                case CARD: // Банковская карта
                case SBP:
                    // CARD and SBP share the card path in edit mode, while SBER uses setUseSber.
                    setUseCardForOrderEdit(id);
                    break;
                case SBER: // СберПей
                    setUseSberForOrderEdit(id);
                    break;
            }
        }
        else
        {
            switch (type)
            {
                case CASH: // Нал
                    useCash();
                    break;
                case CASHLESS: // Безнал
                    useCashless();
                    break;
                case QR: // Перечисление
                    useQr();
                    break;
                case GP: // Google Pay
                    useGooglePay2();
                    break;
                case CARD: // Банковская карта
                case SBER: // СберПей
                case SBP:
                    // Outside edit mode all card-like types write the same card id through
                    // setUseCard.
                    setUseCard(id);
                    break;
            }
        }
    }

    private void addSavedCard(@NonNull CardForStorage cardForStorage)
    {
        final PaymentCoordinator paymentCoordinator = PaymentCoordinator.getInstance();

        PaymentCardItemView paymentCardItemView = new PaymentCardItemView(getContext());
        paymentCardItemView.setClickListener(
                view -> PaymentOptionsListView.this.onSavedCardClicked(cardForStorage, paymentCoordinator, view)
        );
        // The remove button is offered only when editing is not locked and the screen is not order
        // edit, so cards cannot be deleted from an order being edited.
        boolean removeCardImageVisibility = !isPaymentEditLocked(false) && viewState != PaymentScreenState.ORDER_EDIT;

        if (removeCardImageVisibility)
        {
            paymentCardItemView.setRemoveCardClickListener(view ->
            {
                onRemoveCardClicked(cardForStorage, view);
            });
        }

        if (cardForStorage.isSbp())
        {
            String titleTpl = getContext().getString(R.string.sbp_payment_option_title);
            // SBP rows put the mask into the sbp_payment_option_title template, and trim removes
            // spaces left around it.
            String title = String.format(titleTpl, cardForStorage.getMask()).trim();
            paymentCardItemView.setTitle(title);
        }
        else
        {
            paymentCardItemView.setTitle(cardForStorage.getMask());
        }
        String paymentToken = PaymentCoordinator.getInstance().getPaymentToken();

        // The commission comment is shown only for a non-empty payment token other than "0".
        if (!TextUtils.isEmpty(paymentToken) && !paymentToken.equals("0"))
        {
            paymentCardItemView.setComment(getContext().getString(R.string.select_payment_options_card_commission, paymentToken));
        }

        paymentCardItemView.setRemoveCardImageVisibility(removeCardImageVisibility);
        // The row is added to cardItems and to the container in the same call as cards is
        // iterated, which keeps the index alignment that updateCardItems needs.
        cardItems.add(paymentCardItemView);
        cardsContainer.addView(paymentCardItemView);
    }

    private void setUseCard(String cardId)
    {
        PaymentCoordinator.getInstance().getPaymentOptions().setUseCard(cardId);
        applyPaymentChange();
        // Only the finish-order screen marks the card sum changed and reports the CARD type. This
        // applies even when the chosen card is an SBP or sber card.
        if (viewState == PaymentScreenState.FINISH_ORDER_SCREEN)
        {
            PaymentCoordinator.getInstance().getPaymentOptions().setCardSumChanged();
            if (listener != null)
            {
                listener.onPaymentTypeChanged(PaymentType.CARD);
            }
        }
    }

    private void setUseCardForOrderEdit(String cardId)
    {
        if (isOrderEditMode())
        {
            // The edit card path marks the card sum changed before applying, so the listener sees
            // the flag already set.
            paymentOptionsForEdit.setUseCard(cardId);
            paymentOptionsForEdit.setCardSumChanged();
            applyPaymentChange();
            if (listener != null)
            {
                listener.onPaymentTypeChanged(PaymentType.CARD);
            }
        }
    }

    private void setUseSberForOrderEdit(String cardId)
    {
        if (isOrderEditMode())
        {
            // Unlike the card edit path, no sum-changed flag is set here.
            paymentOptionsForEdit.setUseSber(cardId);
            applyPaymentChange();
            if (listener != null)
            {
                listener.onPaymentTypeChanged(PaymentType.SBER);
            }
        }
    }

    private void loadCards()
    {
        // Nested calls return early. This matters because addSavedCard and updateCardItems run
        // while the flag is held.
        if (loadingCards)
        {
            return;
        }
        loadingCards = true;
        // cards is replaced before the old rows are removed, so both lists describe the new card
        // set once the loop ends.
        cards = getCards();

        removeCardItems();
        // Rows are appended to the end of the container. Inside rebuildItems they sit before the
        // add rows, but from error handlers they land after the existing rows.
        for (CardForStorage card : cards)
        {
            addSavedCard(card);
        }

        updateCardItems();
        loadingCards = false;
    }

    private void onCardAddError(Throwable throwable)
    {
        // The cards are reloaded before the message, so the list no longer shows the placeholder.
        loadCards();
        showMessage(R.string.activity_add_card_error);
        ErrorReporter.getInstance().report(throwable);
        setAddCardItemState(true);
        setSberItemState(true);
        setSbpItemState(true);
    }

    private void refreshCards()
    {
        PaymentCoordinator paymentCoordinator = PaymentCoordinator.getInstance();

        // Card rows appear only when cards are required and cash is not denied to the user.
        if (paymentCoordinator.isCardRequired() && !paymentCoordinator.isCashDeniedForUser())
        {
            // While the coordinator is loading, the placeholder waits on the add updates. While a
            // card is being added, it waits on the card-check subscription. Otherwise the cards
            // are drawn at once.
            if (paymentCoordinator.isLoading())
            {
                showUpdatingCards();
                getAddingCardUpdates();
            }
            else if (paymentCoordinator.isCardAdding())
            {
                showUpdatingCards();
                getDeletingCardUpdates();
            }
            else
            {
                loadCards();
            }
        }
    }

    private void onCardAdded(boolean isSuccess)
    {
        // Success shows the message, re-enables the add rows, logs analytics and selects the first
        // valid card. useFirstCard runs applyPaymentChange, and the rebuild follows on every
        // result.
        if (isSuccess)
        {
            showMessage(R.string.activity_add_card_success);
            setAddCardItemState(true);
            setSberItemState(true);
            setSbpItemState(true);
            Bundle bundle = new Bundle();
            AnalyticsTracker.getInstance().logEvent("on_card_add", bundle);
            AnalyticsTracker.getInstance().logCardAdded();
            useFirstCard();
        }
        rebuildItems();
    }

    private void addCashItem()
    {
        // A locked edit clears the reference, so updateCashItem and styling skip the row.
        if (isPaymentEditLocked(false))
        {
            cashItem = null;
            return;
        }

        if (isCashAvailable())
        {
            // An unavailable cash option keeps the old reference. updateCashItem checks
            // availability first for that reason.
            cashItem = new PaymentCardItemView(getContext());
            cashItem.setTitle(R.string.statistics_cash_text);
            cashItem.setClickListener(PaymentOptionsListView.this::onCashClicked);
            cardsContainer.addView(cashItem);
            cashItem.setRemoveCardImageVisibility(false);
        }

    }

    private void addQrItem()
    {
        // Without cashless options the QR row is not built and its reference is cleared.
        if (!PaymentCoordinator.getInstance().hasCashlessOptions())
        {
            qrItem = null;
            return;
        }

        qrItem = new PaymentCardItemView(getContext());
        qrItem.setTitle(R.string.select_payment_options_qr);
        qrItem.setClickListener(PaymentOptionsListView.this::onQrClicked);
        cardsContainer.addView(qrItem);
        qrItem.setRemoveCardImageVisibility(false);
    }

    private void onCardDeleteError(Throwable throwable)
    {
        // The list is redrawn before the error message so the placeholder disappears.
        loadCards();
        showMessage(R.string.activity_delete_card_error);
        ErrorReporter.getInstance().report(throwable);
    }

    private void addCashlessItem()
    {
        // The business row is created and added for every client. updateBalanceItems later hides
        // it unless the client is an entity with cashless available.
        cashlessEntityItem = new PaymentBalanceItemView(getContext());

        ClientInfoManager clientInfoManager = ClientInfoManager.getInstance();
        ClientInfo selectedClientInfo = getSelectedClientInfo();
        cashlessEntityItem.setTitle(R.string.activity_balance_item_client_type_entity);

        // The subtitle shows the client name only once client info has loaded.
        if (clientInfoManager.isClientInfoLoaded() && selectedClientInfo != null)
        {
            cashlessEntityItem.setSubTitle(selectedClientInfo.getName());
        }
        // The click handler captures the client resolved at build time. A later client change
        // takes effect only after the next rebuild.
        cashlessEntityItem.setAddFundsClickListener(
                view -> PaymentOptionsListView.this.onAddFundsClicked(selectedClientInfo, view)
        );
        cashlessEntityItem.setClickListener(PaymentOptionsListView.this::onCashlessClicked);
        cardsContainer.addView(cashlessEntityItem);
        String cashLessComment = getCashLessComment();
        // The comment is hidden when it is empty or when the client may not view balances.
        if (cashLessComment.isEmpty() || selectedClientInfo == null || !selectedClientInfo.isTaxophoneCanViewBalance())
        {
            cashlessEntityItem.setComment(null);
        }
        else
        {
            cashlessEntityItem.setComment(cashLessComment);
        }

        // The family edit button appears only on the main screen and only when
        // canEditFamilyAccount holds.
        boolean hasFamilyView = canEditFamilyAccount() && viewState == PaymentScreenState.MAIN_SCREEN;

        cashlessEntityItem.setFamilyEditButton(
                hasFamilyView,
                getFamilyEditClickListener()
        );
    }

    private void onCardDeleted()
    {
        // The add rows come back first, because the deleted card may have been the stored sber or
        // SBP card that hid them.
        addSberItem();
        addSbpItem();
        loadCards();
        // A default is chosen because the deleted card may have been the selected one. The rebuild
        // then redraws every row with that choice.
        selectDefaultPaymentOption();
        applyPaymentChange();
        rebuildItems();
        showMessage(R.string.activity_delete_card_success);
    }

    private void addIndividualItem()
    {
        // Like the business row, the individual row is always added. updateBalanceItems decides
        // whether it shows.
        individualBalanceItem = new PaymentBalanceItemView(getContext());

        ClientInfoManager clientInfoManager = ClientInfoManager.getInstance();
        ClientInfo selectedClientInfo = getSelectedClientInfo();

        if (clientInfoManager.isClientInfoLoaded() && selectedClientInfo != null)
        {
            // Family superusers with employees and family members see the family title. Others see
            // the individual title.
            if (selectedClientInfo.hasEmployees() || selectedClientInfo.isFamilyAccountForSimpleUser())
            {
                individualBalanceItem.setTitle(R.string.nav_item_favorites_family_msg);
            }
            else
            {
                individualBalanceItem.setTitle(R.string.activity_balance_item_client_type_individual);
            }
            individualBalanceItem.setSubTitle(selectedClientInfo.getName());
        }
        individualBalanceItem.setClickListener(PaymentOptionsListView.this::onCashlessAccountClicked);
        individualBalanceItem.setAddFundsClickListener(
                view -> PaymentOptionsListView.this.onRefillByCardClicked(selectedClientInfo, view)
        );
        cardsContainer.addView(individualBalanceItem);
        String cashLessComment = getCashLessComment();
        if (cashLessComment.isEmpty() || selectedClientInfo == null || !selectedClientInfo.isTaxophoneCanViewBalance())
        {
            individualBalanceItem.setComment(null);
        }
        else
        {
            individualBalanceItem.setComment(cashLessComment);
        }
        // The finish-order screen fills both amounts immediately, because updateBalanceProgress
        // shows spinners only on the main and edit screens.
        if (viewState == PaymentScreenState.FINISH_ORDER_SCREEN)
        {
            updateIndividualAmount();
            updateCashlessAmount();
        }

        boolean hasFamilyView = canEditFamilyAccount() && viewState == PaymentScreenState.MAIN_SCREEN;

        individualBalanceItem.setFamilyEditButton(
                hasFamilyView,
                getFamilyEditClickListener()
        );
    }

    private void applyPaymentChange()
    {
        PaymentOptions paymentOptions = PaymentCoordinator.getInstance().getPaymentOptions();
        // Unless the hold is insufficient, a new choice outside edit mode takes the whole trip
        // sum.
        if (!paymentOptions.isHoldInsufficient() && viewState != PaymentScreenState.ORDER_EDIT)
        {
            paymentOptions.setWholeTripSumForCurrentPaymentType();
        }
        if (viewState == PaymentScreenState.MAIN_SCREEN)
        {
            // The way chosen for the next order is the client's own, which the start does not overwrite.
            PaymentCoordinator.getInstance().reSaveSelectedPaymentTypes();
        }
        // Order matters: onOrderUpdated fires before restyling, and onPaymentUpdated fires after
        // the rows show the new choice.
        if (viewState == PaymentScreenState.FINISH_ORDER_SCREEN && listener != null)
        {
            listener.onOrderUpdated();
        }
        updateAllItems();
        updateCardItems();
        if (listener != null)
        {
            listener.onPaymentUpdated();
        }

        if (viewState == PaymentScreenState.FINISH_ORDER_SCREEN)
        {
            // The analytics change event is sent only on the finish-order screen.
            notifyPaymentOptionChanged();
        }
    }

    private void addGooglePayItem()
    {
        // Checks the edit lock with true where the other add methods pass false. A locked edit
        // clears the reference.
        if (isPaymentEditLocked(true))
        {
            googlePayItem = null;
            return;
        }

        // Edit mode returns without clearing googlePayItem, and updateGooglePayItem does not check
        // the mode.
        if (isOrderEditMode())
        {
            return;
        }

        if (isGooglePayAvailable())
        {
            googlePayItem = new PaymentCardItemView(getContext());
            googlePayItem.setTitle("Google Pay");

            googlePayItem.setRemoveCardImageVisibility(false);
            googlePayItem.setClickListener(PaymentOptionsListView.this::onGooglePayClicked);

            cardsContainer.addView(googlePayItem);

            // The title style is set right away from the shared options. Icons and alpha follow in
            // updateGooglePayItem.
            boolean isSelected = PaymentCoordinator.getInstance().getPaymentOptions().useGooglePay();
            googlePayItem.setActiveTitle(isSelected);
        }
    }

    private void notifyFamilyAccountAdd()
    {
        Bundle bundle = new Bundle();
        AnalyticsTracker.getInstance().logEvent("on_add_family_account", bundle);
    }

    private void addReferralItem()
    {
        // The referral row never appears while an order is being edited.
        if (isOrderEditMode())
        {
            return;
        }

        ClientInfo selectedClientInfo = getSelectedClientInfo();

        // Мы на главном экране и это не сотрудник семейного счёта
        if (MapConfig.getInstance().isPromoEnabled()
                && viewState == PaymentScreenState.MAIN_SCREEN
                && selectedClientInfo != null
                && !selectedClientInfo.isFamilyAccountForSimpleUser())
        {
            // The row is built only on the main screen with promo enabled, for a client who is not
            // a family member.
            referralCodeItem = new PaymentLinkItemView(getContext());

            updatePromoTitle();
            updatePromoSubtitle();

            referralCodeItem.setVisibility(VISIBLE);
            referralCodeItem.setIcon(BitmapUtils.getDrawableWithColor(getContext(),
                    R.drawable.icon_referral_code, R.color.accent));
            referralCodeItem.setIconPadding(R.dimen.smallest_margin);
            referralCodeItem.setLinkIcon(BitmapUtils.getDrawableWithColor(getContext(),
                    R.drawable.ic_attrs_more, R.color.accent));
            referralCodeItem.setClickListener(PaymentOptionsListView.this::onCodesClicked);

            cardsContainer.addView(referralCodeItem);

            // Если SberPay не разрешен, то поставим нижний отступ
            if (!PaymentCoordinator.getInstance().isSberPayAllowed())
            {
                LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) referralCodeItem.getLayoutParams();
                if (layoutParams != null)
                {
                    layoutParams.bottomMargin = (int) getResources().getDimension(R.dimen.small_margin);
                    referralCodeItem.setLayoutParams(layoutParams);
                    requestLayout();
                }
            }
        }
    }

    private void notifyFamilyAccountEdit()
    {
        Bundle bundle = new Bundle();
        AnalyticsTracker.getInstance().logEvent("on_edit_family_account", bundle);
    }

    @Override
    protected ClientInfo getSelectedClientInfo()
    {
        // On the finish-order and edit screens the order's client, found by id among the clients,
        // takes precedence. A clientId of 0 or below, or no match, falls back to the logged-in
        // client.
        if (viewState == PaymentScreenState.FINISH_ORDER_SCREEN ||
                viewState == PaymentScreenState.ORDER_EDIT)
        {
            CreatedOrder activeOrder = OrderController.getInstance().getActiveOrder();

            if (activeOrder != null)
            {
                int clientId = activeOrder.getClientId();

                if (clientId > 0)
                {
                    List<ClientInfo> familyMembers = ClientInfoManager.getInstance().getClients();

                    if (familyMembers != null && !familyMembers.isEmpty())
                    {
                        for (ClientInfo cI : familyMembers)
                        {
                            if (cI != null && cI.getId() == clientId)
                            {
                                return cI;
                            }
                        }
                    }
                }
            }
        }
        return ClientInfoManager.getInstance().getClientInfo();
    }

    /**
     * True with no client, or when the client has neither a cashless account nor usable cards
     * (cards required and cash not denied). It uses the logged-in client, not the selected one.
     */
    protected boolean hasNoCashlessOrCards()
    {
        ClientInfo clientInfo = ClientInfoManager.getInstance().getClientInfo();
        PaymentCoordinator paymentCoordinator = PaymentCoordinator.getInstance();
        return !(clientInfo != null && (clientInfo.isUseCashlessAccount() ||
                (paymentCoordinator.isCardRequired() && !paymentCoordinator.isCashDeniedForUser())));
    }

    @Override
    protected void onAttachedToWindow()
    {
        super.onAttachedToWindow();
        // Reset on each attach, so the first rebuild shows balance spinners until
        // refreshBalanceProgress or setUserDataLoadComplete runs.
        userDataLoaded = false;
        addScrollListener();
        subscribeCardTypes();
        // The card load runs before the promo status, and both finish with a rebuild on the main
        // thread.
        subscribeBalance();
        loadPaymentStatus();
    }

    @Override
    protected void onDetachedFromWindow()
    {
        // Clearing first stops async results from rebuilding a detached view.
        disposables.clear();
        dismissProgressDialog();
        // Cards are read again so analytics gets the count for the current client and screen.
        cards = getCards();
        AnalyticsTracker.getInstance().setCardCount(cards.size());
        cancelBalanceSubscription();
        setActive(false);
        // Removes the listener from this view's observer. addScrollListener registered it on the
        // scroller's observer.
        getViewTreeObserver().removeOnScrollChangedListener(scrollChangedListener);
        super.onDetachedFromWindow();
    }

    /**
     * Stops the bonus and balance spinners, fills their values, and drops a session referral the
     * user does not have.
     */
    public void onPaymentDataRefreshed()
    {
        refreshBonus();
        refreshBalanceProgress();
        checkReferralCode();
    }

    public void setActive(boolean active)
    {
        this.active = active;
    }

    public void setListener(PaymentOptionsListener listener)
    {
        this.listener = listener;
    }

    public void setPaymentOptions(PaymentOptionsForEdit paymentOptions)
    {
        // Paired with setViewState(ORDER_EDIT) for edit mode. Each one alone leaves
        // isOrderEditMode false.
        this.paymentOptionsForEdit = paymentOptions;
    }

    public PaymentOptionsForEdit getPaymentOptions()
    {
        return paymentOptionsForEdit;
    }

    public void setUserDataLoadComplete(boolean userDataLoadComplete)
    {
        // Setting true before a rebuild makes updateBalanceProgress fill the amounts at once
        // instead of showing spinners.
        this.userDataLoaded = userDataLoadComplete;
    }

    public void setViewState(PaymentScreenState viewState)
    {
        // Does not rebuild. The new state shows on the next rebuildItems.
        this.viewState = viewState;
    }

    /**
     * SBER and SBP carry a card id like CARD and share its selection check.
     */
    public enum PaymentType
    {
        CASH,
        CASHLESS,
        CARD,
        QR,
        GP,
        SBER,
        SBP
    }

    /**
     * Callbacks run on the main thread, because every async result is observed on MainScheduler
     * before it reaches the listener.
     */
    public interface PaymentOptionsListener
    {
        void onScrollStateChanged(boolean canScrollDown, boolean canScrollUp);

        void setLoading(boolean isLoading);

        void onPaymentTypeChanged(PaymentType newType);

        void onOrderUpdated();

        void onPaymentUpdated();

        void onAddFundsClicked();

        void onFamilyEditRequested();

        void onRefillByCardRequested();

        void openAuthorization(String url);

        void onCodesOpened();

        void onBonusOpened();
    }
}
