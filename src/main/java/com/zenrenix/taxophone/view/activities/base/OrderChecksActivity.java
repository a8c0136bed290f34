/*
 * Runs a fixed sequence of pre-submission checks on the pending order and reports the result
 * through a ChecksCallback. Each check may open a blocking dialog and report false. runOrderChecks
 * stops at the first failing check, and the dialog buttons record the user's answer in a flag and
 * call runOrderChecks again with the stored callback, so the callback gets true only after every
 * question has been answered in one pass. Separate "shown" flags keep a dialog from being opened
 * twice. Listeners attached in bindDialogCallbacks clear those flags shortly after the dialog
 * closes, and resetAllDialogFlags clears every flag on success or on a hard failure. Order,
 * payment, crew and client state comes from shared singletons, and subclasses supply the abstract
 * hooks and may override the empty handlers.
 */
package com.zenrenix.taxophone.view.activities.base;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;

import com.zenrenix.taxophone.R;
import com.zenrenix.taxophone.TaxophoneApplication;
import com.zenrenix.taxophone.provider.client_info_provider.models.ClientInfo;
import com.zenrenix.taxophone.provider.crew_types_provider.models.CrewType;
import com.zenrenix.taxophone.provider.order_provider.models.address_models.AddressBeforeCreating;
import com.zenrenix.taxophone.provider.order_provider.models.address_models.AddressIndex;
import com.zenrenix.taxophone.provider.order_provider.models.order_models.UncreatedOrder;
import com.zenrenix.taxophone.provider.order_provider.models.preliminary_cost_calculating_models.OrderPreliminaryInfo;
import com.zenrenix.taxophone.provider.time_provider.models.TaxophoneTimeZone;
import com.zenrenix.taxophone.view.activities.FireBaseActivity;

import analytics.AnalyticsTracker;
import bonus.BonusFormatter;
import client.ClientInfoManager;
import app.dialog.OrderCostDialog;
import crewtypes.CrewTypeManager;
import alerts.AlertDialogs;
import fragments.BaseDialogFragment;
import distance.DistanceSettings;
import reporting.ErrorReporter;
import app.map.MapSettings;
import app.order.OrderController;
import payment.checkout.PaymentCoordinator;
import phone.PhoneNumberChecker;
import settings.AppSettings;
import time.TimeProvider;
import app.vtm.VtmGroupManager;

import java.math.BigDecimal;
import java.util.List;

/**
 * Отвечает за проверки корректности деталей заказа перед его отправкой.
 *
 * Показывает информационные диалоги при нестандартных ситуациях
 */

abstract public class OrderChecksActivity extends FireBaseActivity implements OrderCostDialog.OrderCostListener {
    /**
     * This flag, paymentMethodChosen, timezoneConfirmed, companyChosen, orderCostAccepted and
     * nonStrictConfirmed hold the user's answers, which let a rerun of runOrderChecks pass a check
     * that has already been answered. Only resetAllDialogFlags sets them back to false, so an
     * answer lasts until the whole sequence succeeds or hard-fails.
     */
    private boolean bonusHandled = false;
    private boolean paymentMethodChosen = false;
    private boolean timezoneConfirmed = false;
    private boolean companyChosen = false;
    private boolean orderCostAccepted = false;
    /**
     * One flag is shared by three checks: the validateAddresses failure, the auction address check
     * and the required-address check. While any one of those dialogs is flagged, none of the three
     * opens another dialog.
     */
    private boolean strictAddressDialogShown = false;
    private boolean nonStrictDialogShown = false;
    private boolean nonStrictConfirmed = false;
    private boolean bonusHintDialogShown = false;
    private boolean entranceDialogShown = false;
    private boolean radiusDialogShown = false;
    private boolean cashlessConfirmShown = false;
    private boolean crewsNotFoundShown = false;
    private boolean cancelErrorShown = false;
    private boolean addressErrorShown = false;
    private boolean timezoneDialogShown = false;
    private boolean paymentsDialogShown = false;
    private boolean costChangedDialogShown = false;
    private boolean preOrderDialogShown = false;
    private boolean agreementDialogShown = false;

    /**
     * Holds the callback from the latest runOrderChecks or checkEntranceAddress call. Every button
     * handler that reruns the checks passes this field, so the rerun reports to whichever caller
     * started the sequence last.
     */
    private ChecksCallback callback;
    /**
     * Set between onPause and onResume. While it is true, bindDialogCallbacks attaches no
     * listeners, so the "shown" flag of a dialog opened during that time is not cleared when the
     * dialog closes.
     */
    private boolean paused = false;


    /**
     * Вызывается после показа диалога о необходимости указать подъезд
     */
    protected abstract void onEntranceRequired();

    /**
     * Повторный запуск проверок
     */
    private void retryChecks(ChecksCallback checksCallback) {
        // Used by the agreement dialog's negative button, which passes the callback captured by
        // the run that opened the dialog rather than the current field value.
        runOrderChecks(checksCallback);
    }

    /**
     * Всяческие проверки
     *
     * @param callback - коллбек, который получит результат проверок
     */
    protected void runOrderChecks(ChecksCallback callback) {
        //Сразу же выйдем, если экран неактивен
        if (!isScreenActive()) {
            // Returns without calling the callback, so a caller that waits for a result gets none
            // while the screen is inactive, and the stored callback field keeps its previous
            // value.
            return;
        }

        // The callback is stored before any dialog opens, because every later button handler reads
        // it back from this field.
        this.callback = callback;
        OrderController orderController = OrderController.getInstance();
        UncreatedOrder uncreatedOrder = orderController.getUncreatedOrder();
        VtmGroupManager vtmGroupManager = VtmGroupManager.getInstance();
        MapSettings mapSettings = MapSettings.getInstance();
        // In strict-address mode the run fails here with no dialog, so none of the later checks
        // runs in that mode.
        boolean usingStrictAddresses = CrewTypeManager.getInstance().isUsingStrictAddresses();
        if(usingStrictAddresses){
            callback.onChecksFinished(false);
            return;
        }
        // Like the strict mode above, a pending request to ask for addresses ends the run with
        // false and no dialog.
        boolean needToAskAddresses = CrewTypeManager.getInstance().needToAskAddresses();
        if(needToAskAddresses) {
            callback.onChecksFinished(false);
            return;
        }
        // Rejects a prior (pre-)order that is also an auction, whether the auction is set on the
        // order or in the payment coordinator. The flag is set first so that a repeated run does
        // not stack a second dialog. The flag is cleared 750 ms after the dialog closes.
        if (!preOrderDialogShown && uncreatedOrder.isPrior() && (orderController.isOrderAuction() || PaymentCoordinator.getInstance().isAuction())) {
            preOrderDialogShown = true;
            // The tag given to build is passed again to showDialogFragment and
            // bindDialogCallbacks. In bindDialogCallbacks the tag selects which flag the close
            // listeners clear.
            AlertDialogs alertDialog = new AlertDialogs.AlertDialogBuilder(this)
                    .setTitle(R.string.dialog_alert_title)
                    .setMessage(R.string.auction_pre_order_error)
                    .setPositiveButton(R.string.app_error_dialog_btn, null)
                    .setCancelable(true)
                    .build("b8227016-a904-49e5-8b03-6c4cea60396e");
            showDialogFragment(alertDialog, false, "b8227016-a904-49e5-8b03-6c4cea60396e");
            bindDialogCallbacks(alertDialog.getDialog(), "b8227016-a904-49e5-8b03-6c4cea60396e", () -> alertDialog.dismiss());
            callback.onChecksFinished(false);
            return;
        }

        CrewType currentCrewType = CrewTypeManager.getInstance().getSelectedCrewType();
        ClientInfo clientInfo = ClientInfoManager.getInstance().getClientInfo();
        // The price range is checked only when an auction is on, from either source, and both the
        // selected crew type and the client allow auction orders. A null crew type or null client
        // skips the check.
        if ((PaymentCoordinator.getInstance().isAuction() || orderController.isOrderAuction()) && currentCrewType != null && currentCrewType.canUseAuctionOrders() && clientInfo != null && clientInfo.canUseAuctionOrders()) {
            double maxAuctionCost = currentCrewType.getMaxAuctionCost();
            double minAuctionCost = currentCrewType.getMinAuctionCost();
            double actualAuctionCost = currentAuctionCost();
            // A bound of zero or less turns that side of the range off. For example, with min 100
            // and max 0, a cost of 80 fails as below the minimum, while a cost of 5000 passes
            // because the maximum is off.
            if ((actualAuctionCost < minAuctionCost && minAuctionCost > 0) || (actualAuctionCost > maxAuctionCost && maxAuctionCost > 0)) {
                callback.onChecksFinished(false);
                // The callback gets false first, and the subclass hook runs 250 ms later through a
                // Handler on this thread's looper. No flag guards this step, so every run with an
                // out-of-range price posts the hook again.
                new Handler().postDelayed(this::onAuctionPriceOutOfRange, 250L);
                return;
            }
        }

        // At the orders limit, the bonus is switched off and a plain untagged dialog opens with no
        // close listeners. All flags are reset and the selected crew is cleared, so the next
        // attempt starts from scratch.
        if (orderController.getTaxophoneOrdersCount() >= orderController.getOrdersLimit()) {
            orderController.setBonusUsed(false);
            new AlertDialogs.AlertDialogBuilder(this)
                    .setTitle(R.string.dialog_alert_title)
                    .setMessage(R.string.orders_max_limit_warning)
                    .setPositiveButton(R.string.app_error_dialog_btn,null)
                    .setCancelable(true)
                    .show(null);
            resetAllDialogFlags();
            callback.onChecksFinished(false);
            clearSelectedCrew();
            return;
        }
        // An order time already in the past is handled the same way as the limit: the bonus is
        // switched off, a plain dialog opens, all flags are reset and the crew is cleared.
        if (TimeProvider.getInstance().isOrderTimeInPast()) {
            orderController.setBonusUsed(false);
            new AlertDialogs.AlertDialogBuilder(this)
                    .setTitle(R.string.dialog_alert_title)
                    .setMessage(R.string.activity_main_order_in_past_warning)
                    .setPositiveButton(R.string.app_error_dialog_btn,null)
                    .setCancelable(true)
                    .show(null);
            resetAllDialogFlags();
            clearSelectedCrew();
            callback.onChecksFinished(false);
            return;
        }

        // The positive button asks the subclass to correct the address index chosen by the order
        // controller, and the negative button reports a dismissal. The run returns false whether
        // or not a dialog was opened this time.
        if (!orderController.validateAddresses()) {
            if (!strictAddressDialogShown) {
                strictAddressDialogShown = true;
                AlertDialogs alertDialog = new AlertDialogs.AlertDialogBuilder(this)
                        .setTitle(R.string.dialog_alert_title)
                        .setMessage(buildStrictAddressMessage())
                        .setPositiveButton(R.string.enter_entrance_msg, () -> applyOrderAddressIndex(orderController))
                        .setNegativeButton(R.string.app_error_dialog_btn, this::onChecksDismissed)
                        .setCancelable(false)
                        .build("da245850-ba53-4de4-8df3-54b275bc720c");
                showDialogFragment(alertDialog, false, "da245850-ba53-4de4-8df3-54b275bc720c");
                bindDialogCallbacks(alertDialog.getDialog(), "da245850-ba53-4de4-8df3-54b275bc720c", () -> alertDialog.dismiss());

            }
            callback.onChecksFinished(false);
            return;
        }

        // Applies when an auction bid or a crew-side auction is possible and the departure or
        // arrival address is missing or empty. The message and the requested index both name the
        // departure address first.
        if (needsAuctionEntrance()) {
            if (!strictAddressDialogShown) {
                strictAddressDialogShown = true;
                AlertDialogs alertDialog = new AlertDialogs.AlertDialogBuilder(this)
                        .setTitle(R.string.dialog_alert_title)
                        .setMessage(buildAddressErrorMessage())
                        .setPositiveButton(R.string.enter_entrance_msg, this::requestArrivalAddressEntry)
                        .setNegativeButton(R.string.app_error_dialog_btn, this::onChecksDismissed)
                        .setCancelable(false)
                        .build("da245850-ba53-4de4-8df3-54b275bc720c");
                showDialogFragment(alertDialog, false, "da245850-ba53-4de4-8df3-54b275bc720c");
                bindDialogCallbacks(alertDialog.getDialog(), "da245850-ba53-4de4-8df3-54b275bc720c", () -> alertDialog.dismiss());

            }
            callback.onChecksFinished(false);
            return;
        }

        // The same missing-address test as the auction check, but it applies when the crew-type
        // manager requires addresses.
        if (needsEntranceAddress()) {
            if (!strictAddressDialogShown) {
                strictAddressDialogShown = true;
                AlertDialogs alertDialog = new AlertDialogs.AlertDialogBuilder(this)
                        .setTitle(R.string.dialog_alert_title)
                        .setMessage(buildAddressErrorMessage())
                        .setPositiveButton(R.string.enter_entrance_msg, this::requestDepartureAddressEntry)
                        .setNegativeButton(R.string.app_error_dialog_btn, this::onChecksDismissed)
                        .setCancelable(false)
                        .build("da245850-ba53-4de4-8df3-54b275bc720c");
                showDialogFragment(alertDialog, false, "da245850-ba53-4de4-8df3-54b275bc720c");
                bindDialogCallbacks(alertDialog.getDialog(), "da245850-ba53-4de4-8df3-54b275bc720c", () -> alertDialog.dismiss());

            }
            callback.onChecksFinished(false);
            return;
        }

        // The only address check the user can wave through. Its positive button sets
        // nonStrictConfirmed and reruns, so this check is skipped until the next reset. This
        // dialog alone is shown as cancelable.
        if (!orderController.validateRequiredAddresses() && !nonStrictConfirmed) {
            if (!nonStrictDialogShown) {
                nonStrictDialogShown = true;
                AlertDialogs alertDialog = new AlertDialogs.AlertDialogBuilder(this)
                        .setTitle(R.string.dialog_alert_title)
                        .setMessage(buildNonStrictAddressMessage())
                        .setPositiveButton(R.string.app_ok, this::onNonStrictConfirmed)
                        .setCancelable(true)
                        .build("da245850-ba53-4de4-8df3-54b275bc720c");
                showDialogFragment(alertDialog, true, "c72a7b28-6939-4abc-b9da-bf556e3b9162");
                bindDialogCallbacks(alertDialog.getDialog(), "c72a7b28-6939-4abc-b9da-bf556e3b9162", () -> alertDialog.dismiss());

            }
            callback.onChecksFinished(false);
            return;
        }

        // The onEntranceRequired hook runs right after the dialog is shown, and only on runs that
        // actually open the dialog, not on repeats while the flag is set.
        if (orderController.isEntranceRequired() && orderController.isEntranceEmpty()) {
            if (!entranceDialogShown) {
                entranceDialogShown = true;
                AlertDialogs alertDialog = new AlertDialogs.AlertDialogBuilder(this)
                        .setTitle(R.string.dialog_alert_title)
                        .setMessage(R.string.address_editable_entrance_required_dialog_msg)
                        .setPositiveButton(R.string.enter_entrance_msg, this::onEntranceRequiredConfirmed)
                        .setNegativeButton(R.string.app_error_dialog_btn, this::onEntranceRequiredCancelled)
                        .setCancelable(false)
                        .build("1949a6ab-da3d-42e4-bc65-1184f381105a");
                showDialogFragment(alertDialog, false, "1949a6ab-da3d-42e4-bc65-1184f381105a" );
                bindDialogCallbacks(alertDialog.getDialog(), "1949a6ab-da3d-42e4-bc65-1184f381105a", () -> alertDialog.dismiss());

                onEntranceRequired();
            }
            callback.onChecksFinished(false);
            return;
        }

        // The radius setting is in kilometres and is converted to metres, so 15 km is passed as
        // 15000. It is checked against the departure address, the selected city and the map
        // position.
        if (!DistanceSettings.getInstance().isWithinRadius(orderController.getDepartureAddress(), vtmGroupManager.getSelectedCity(), mapSettings.getPosition(), mapSettings.getRadiusKm() * 1000)) {
            if (!radiusDialogShown) {
                radiusDialogShown = true;
                AlertDialogs alertDialog = new AlertDialogs.AlertDialogBuilder(this)
                        .setTitle(R.string.dialog_alert_title)
                        .setMessage(R.string.not_in_radius_of_taxi)
                        .setPositiveButton(R.string.app_ok, this::onChecksDismissed)
                        .setCancelable(false)
                        .build("4a13e6cf-2ea8-407c-b96a-36c3a4ed5fab");
                showDialogFragment(alertDialog, false, "4a13e6cf-2ea8-407c-b96a-36c3a4ed5fab" );
                bindDialogCallbacks(alertDialog.getDialog(), "4a13e6cf-2ea8-407c-b96a-36c3a4ed5fab", () -> alertDialog.dismiss());

            }
            callback.onChecksFinished(false);
            return;
        }

        PaymentCoordinator paymentCoordinator = PaymentCoordinator.getInstance();
        // Asks once whether to pay cashless, only while cashless is preferred, cards are not
        // excluded and no method has been picked yet. "Yes" selects cashless and "No" goes to
        // selectCashPayment.
        if (paymentCoordinator.isCashlessPreferred() && paymentCoordinator.isNotCardsExcluded() && !paymentMethodChosen) {
            if (!cashlessConfirmShown) {
                cashlessConfirmShown = true;
                AlertDialogs alertDialog = new AlertDialogs.AlertDialogBuilder(this)
                        .setTitle(R.string.dialog_confirmation_title)
                        .setMessage(buildCashlessOfferMessage(ClientInfoManager.getInstance().getClientInfo()))
                        .setPositiveButton(R.string.app_yes, this::selectCashlessPayment)
                        .setNegativeButton(R.string.app_no, this::selectCashPayment)
                        .setCancelable(false)
                        .build("713e5e82-9a18-4c9a-8f43-044c62e2f752");
                showDialogFragment(alertDialog, false, "713e5e82-9a18-4c9a-8f43-044c62e2f752" );
                bindDialogCallbacks(alertDialog.getDialog(), "713e5e82-9a18-4c9a-8f43-044c62e2f752", () -> alertDialog.dismiss());

            }
            callback.onChecksFinished(false);
            return;
        }

        // The bonus question has three outcomes. "Yes" applies the bonus and reruns, "No" turns it
        // off and reruns, and "Cancel" resets the order guid and stops.
        if (PaymentCoordinator.getInstance().canUseBonus() && !bonusHandled) {
            if (!bonusHintDialogShown) {
                bonusHintDialogShown = true;
                // The plural form of the message is picked from the amount as a double, and the
                // BigDecimal is then passed as the format argument into that message.
                BigDecimal bonusAmount = BigDecimal.valueOf(BonusFormatter.getBonusAmount());
                String bonusesHintMsg = BonusFormatter.getPluralString(R.string.dialog_bonus_hint_msg, bonusAmount.doubleValue());
                AlertDialogs alertDialog = new AlertDialogs.AlertDialogBuilder(this)
                        .setTitle(R.string.dialog_confirmation_title)
                        .setMessage(String.format(bonusesHintMsg, bonusAmount))
                        .setPositiveButton(R.string.app_yes, this::applyBonus)
                        .setNeutralButton(R.string.app_no, this::declineBonus)
                        .setNegativeButton(R.string.app_cancel, () -> abortOrder(orderController))
                        .setCancelable(false)
                        .build("f53fbd51-46f5-48f1-b4dd-abe1818262ef");
                showDialogFragment(alertDialog, false, "f53fbd51-46f5-48f1-b4dd-abe1818262ef" );
                bindDialogCallbacks(alertDialog.getDialog(), "f53fbd51-46f5-48f1-b4dd-abe1818262ef", () -> alertDialog.dismiss());

            }
            callback.onChecksFinished(false);
            return;
        }

        List crews = AppSettings.getInstance().getCrews();
        // Applies only to immediate (non-prior) orders with the crew list enabled, when the crew
        // list is known and empty. A null list passes this check, as does a company already chosen
        // through the positive button.
        if (uncreatedOrder != null && !uncreatedOrder.isPrior() && orderController.isCrewListEnabled() && crews != null && crews.isEmpty() && !companyChosen) {
            if (!crewsNotFoundShown) {
                crewsNotFoundShown = true;
                AlertDialogs alertDialog = new AlertDialogs.AlertDialogBuilder(this)
                        .setTitle(R.string.dialog_alert_title)
                        .setMessage(R.string.crews_not_found_warning_text_2)
                        .setPositiveButton(R.string.activity_taxi_company_select_button, this::onCompanySelected)
                        .setNegativeButton(R.string.app_cancel, this::onChecksDismissed)
                        .setCancelable(false)
                        .build("8f2004e9-31c8-4684-bb5b-f20cf614b8c8");
                showDialogFragment(alertDialog, false, "8f2004e9-31c8-4684-bb5b-f20cf614b8c8" );
                bindDialogCallbacks(alertDialog.getDialog(), "8f2004e9-31c8-4684-bb5b-f20cf614b8c8", () -> alertDialog.dismiss());

            }
            callback.onChecksFinished(false);
            return;
        }

        // A null or empty number skips this check, and only a non-empty number that cannot be
        // dialled fails it.
        String phoneToDial = orderController.getPhoneToDial();

        if (!TextUtils.isEmpty(phoneToDial) && !PhoneNumberChecker.getInstance().canDial(phoneToDial)) {
            if (!cancelErrorShown) {
                cancelErrorShown = true;
                // The bonus is switched off once, at the moment this dialog opens, not on the
                // repeated runs while it is flagged.
                orderController.setBonusUsed(false);
                AlertDialogs alertDialog = new AlertDialogs.AlertDialogBuilder(this)
                        .setTitle(R.string.dialog_about_unable_to_cancel_order_title)
                        .setMessage(R.string.phone_to_dial_dialog_error)
                        .setPositiveButton(R.string.phone_to_dial_dialog_error_positive_btn, this::onPhoneDialConfirmed)
                        .setNegativeButton(R.string.app_cancel, this::onPhoneDialCancelled)
                        .setCancelable(false)
                        .build("8504cc2e-1654-4e16-8d22-0bdc8c3ce1ae");
                showDialogFragment(alertDialog, false, "8504cc2e-1654-4e16-8d22-0bdc8c3ce1ae" );
                bindDialogCallbacks(alertDialog.getDialog(), "8504cc2e-1654-4e16-8d22-0bdc8c3ce1ae", () -> alertDialog.dismiss());

            }
            callback.onChecksFinished(false);
            return;
        }

        if (uncreatedOrder != null) {
            // Applies only to prior orders whose departure time zone differs from the current one.
            // A null departure zone is unequal under the equals contract, and the message builder
            // then returns an empty string.
            if (!timezoneConfirmed && uncreatedOrder.isPrior() && !TimeProvider.getInstance().getCurrentTimeZone().equals(uncreatedOrder.getDepartureTimezone())) {
                if (!timezoneDialogShown) {
                    timezoneDialogShown = true;
                    AlertDialogs alertDialog = new AlertDialogs.AlertDialogBuilder(this)
                            .setTitle(R.string.dialog_confirmation_title)
                            .setMessage(buildTimezoneWarningMessage())
                            .setPositiveButton(R.string.app_yes, this::onTimezoneConfirmed)
                            .setNegativeButton(R.string.app_no, this::onChecksDismissed)
                            .setCancelable(false)
                            .build("c37b43e5-01f7-4413-a7f7-df85a317647a");
                    showDialogFragment(alertDialog, false, "c37b43e5-01f7-4413-a7f7-df85a317647a" );
                    bindDialogCallbacks(alertDialog.getDialog(), "c37b43e5-01f7-4413-a7f7-df85a317647a", () -> alertDialog.dismiss());

                }
                callback.onChecksFinished(false);
                return;
            }
        }

        // The callback gets false both on the run that opens this dialog and on a repeated run
        // while paymentsDialogShown is still true.
        if (!PaymentCoordinator.getInstance().isCashlessAllowed(clientInfo) && !PaymentCoordinator.getInstance().getPaymentOptions().useQR()) {
            if (!paymentsDialogShown) {
                paymentsDialogShown = true;
                // Neither button reruns the checks. The positive button calls onPaymentMethodsOpen
                // and the negative one calls onPaymentsAddRequested, and both are empty here.
                AlertDialogs alertDialog = new AlertDialogs.AlertDialogBuilder(this)
                        .setTitle(R.string.dialog_about_unable_to_cancel_order_title)
                        .setMessage(R.string.no_payments_available_dialog_msg)
                        .setPositiveButton(R.string.nav_item_payments_methods, this::onPaymentMethodsOpen)
                        .setNegativeButton(R.string.app_cancel, this::onPaymentsAddRequested)
                        .setCancelable(false)
                        .build("300b2b32-753a-4541-85a4-ebcaa1aaad04");
                showDialogFragment(alertDialog, false, "300b2b32-753a-4541-85a4-ebcaa1aaad04" );
                bindDialogCallbacks(alertDialog.getDialog(), "300b2b32-753a-4541-85a4-ebcaa1aaad04", () -> alertDialog.dismiss());
            }
            callback.onChecksFinished(false);
            return;
        }


        // This check does not call the callback on the run that opens the dialog. A result comes
        // only from the rerun started by the negative button. That rerun sees the flag still set
        // and moves past this check.
        if (!agreementDialogShown && currentCrewType != null && currentCrewType.isUseClientAgreement()) {
            agreementDialogShown = true;
            String agreementUrl = currentCrewType.getAgreementOfferUrl();
            AlertDialogs.AlertDialogBuilder builder = new AlertDialogs.AlertDialogBuilder(this);
            builder.setTitle(R.string.offer_dialog_title);
            builder.setMessage(currentCrewType.getOfferText());
            builder.setNegativeButton(R.string.offer_dialog_negative, () -> retryChecks(callback));
            // The neutral (accept) button is added only for a URL starting with "http", which also
            // matches "https". A null or relative URL leaves only the other two buttons.
            if (agreementUrl != null && agreementUrl.startsWith("http")) {
                builder.setNeutralButton(R.string.offer_dialog_positive, () -> onAgreementAccepted());
                builder.setNeutralButtonTextColor(R.color.dialog_offer_button_text_color);
            }
            // The positive button goes to onAgreementDeclined, which clears the flag and calls the
            // declined hook.
            builder.setPositiveButton(R.string.app_error_dialog_btn, () -> onAgreementDeclined());
            builder.setPositiveButtonTextColor(R.color.dialog_offer_button_text_color);
            builder.setCancelable(false);
            AlertDialogs alertDialog = builder.build("5fcb058a-f65b-4062-8d8b-3c4f65db7a0d");
            showDialogFragment(alertDialog, false, "5fcb058a-f65b-4062-8d8b-3c4f65db7a0d" );
            bindDialogCallbacks(alertDialog.getDialog(), "5fcb058a-f65b-4062-8d8b-3c4f65db7a0d", () -> alertDialog.dismiss());

            return;
        }

        // The cost-change confirmation applies when it has not been accepted yet, no crews are
        // available (which includes the crew list being disabled), the controller asks for
        // confirmation and the changed cost is positive. The dialog reports back through
        // onAccepted and onRejected on this activity.
        if (!orderCostAccepted && !hasAvailableCrews() && orderController.needsCostConfirmation() && getChangedOrderCost() > 0 && !costChangedDialogShown) {
            costChangedDialogShown = true;
            OrderCostDialog dialog = new OrderCostDialog(getChangedOrderCost(), this);
            showDialogFragment(dialog, false, "ORDER_COST_CHANGED_DIALOG_TAG");
            bindDialogCallbacks(dialog.getDialog(), "ORDER_COST_CHANGED_DIALOG_TAG", dialog::dismiss);
            addDialogCloseAction(dialog, this::clearCostChangedFlag);
            callback.onChecksFinished(false);
            return;
        }

        // Every check passed, so all flags are cleared first. The next submission therefore asks
        // every question again.
        resetAllDialogFlags();
        callback.onChecksFinished(true);
    }

    /**
     * The client must allow auction orders, and then either the order is an auction or the
     * selected crew type allows auctions.
     */
    private boolean isAuctionAvailable() {
        OrderController orderController = OrderController.getInstance();
        boolean orderAuctionAllowed = orderController.isOrderAuction();
        CrewType currentCrew = CrewTypeManager.getInstance().getSelectedCrewType();
        ClientInfo clientInfo = ClientInfoManager.getInstance().getClientInfo();
        return clientInfo != null && clientInfo.canUseAuctionOrders() && (orderAuctionAllowed || (currentCrew != null && currentCrew.canUseAuctionOrders()));
    }

    /**
     * Uses the same missing-address test as needsEntranceAddress, gated on the auction conditions
     * instead of the required-address setting.
     */
    private boolean needsAuctionEntrance() {
        AddressBeforeCreating arrivalAddress = OrderController.getInstance().getDestinationAddress();
        AddressBeforeCreating actualDepartureAddress = OrderController.getInstance().getDepartureAddress();
        return (isAuctionBidAvailable() || isAuctionAllowedForCrew()) && (arrivalAddress == null || arrivalAddress.isEmptyAddress() || actualDepartureAddress == null || actualDepartureAddress.isEmptyAddress());
    }

    private boolean needsEntranceAddress() {
        AddressBeforeCreating arrivalAddress = OrderController.getInstance().getDestinationAddress();
        AddressBeforeCreating actualDepartureAddress = OrderController.getInstance().getDepartureAddress();
        return CrewTypeManager.getInstance().isAddressesRequired() && (arrivalAddress == null || arrivalAddress.isEmptyAddress() || actualDepartureAddress == null || actualDepartureAddress.isEmptyAddress());
    }

    /**
     * Clears the order guid before reporting the dismissal. The stored callback is not called
     * again from this path.
     */
    private void abortOrder(OrderController orderController) {
        orderController.resetGuid();
        onChecksDismissed();
    }

    private String buildTimezoneWarningMessage() {
        UncreatedOrder uncreatedOrder = OrderController.getInstance().getUncreatedOrder();
        // Returns an empty message when there is no pending order or no departure zone instead of
        // formatting with null values.
        if(uncreatedOrder==null)return "";
        TaxophoneTimeZone departureTimezone = uncreatedOrder.getDepartureTimezone();
        if(departureTimezone==null)return "";
        TimeProvider timeProvider = TimeProvider.getInstance();
        return String.format(
                getString(R.string.timezone_dialog_warning_mgs),
                timeProvider.formatDateTime(uncreatedOrder.getDepartureTimeInDateFormat(), true),
                timeProvider.formatTimezone(departureTimezone));
    }

    /**
     * A standalone check of the departure address only, with its own flag. That flag is cleared
     * 100 ms after close rather than 750 ms. On success it resets all flags, including any set by
     * a runOrderChecks sequence in progress.
     */
    protected void checkEntranceAddress(ChecksCallback callback) {
        this.callback = callback;

        AddressBeforeCreating actualDepartureAddress = OrderController.getInstance().getDepartureAddress();
        if (actualDepartureAddress == null || actualDepartureAddress.isEmptyAddress()) {
            if (!addressErrorShown) {
                addressErrorShown = true;
                AlertDialogs alertDialog = new AlertDialogs.AlertDialogBuilder(this)
                        .setTitle(R.string.dialog_alert_title)
                        .setMessage(buildDepartureAddressAlert())
                        .setPositiveButton(R.string.app_ok, null)
                        .setCancelable(false)
                        .build("2cbfb6fb-6776-4290-821a-53aeb4d57a0d");
                showDialogFragment(alertDialog, false, "2cbfb6fb-6776-4290-821a-53aeb4d57a0d");
                bindDialogCallbacks(alertDialog.getDialog(), "2cbfb6fb-6776-4290-821a-53aeb4d57a0d", () -> alertDialog.dismiss());
            }
            callback.onChecksFinished(false);
        } else {
            resetAllDialogFlags();
            callback.onChecksFinished(true);
        }
    }

    private String buildDepartureAddressAlert() {
        // Reuses the strict-address template with a newline and the departure label as its single
        // argument. The label is read through the application instance, while the template is read
        // through the activity.
        String msg = "\n" + TaxophoneApplication.instance().getString(R.string.departure_address);
        String alert = String.format(getString(R.string.dialog_strict_addresses_check_alert), msg);
        return alert;
    }

    /**
     * Вызывается при отказе от продолжения в диалогах проверок
     */
    public void onChecksDismissed() {
    }

    /**
     * Delegates to the protected hook, which is empty here, so a subclass can react to the
     * entrance dialog's positive button.
     */
    public void onEntranceRequiredConfirmed() {
        onEntranceConfirmedHook();
    }


    /**
     * Вызывается при выборе ввода подъезда
     */
    protected void onEntranceConfirmedHook() {

    }


    /**
     * Handler for the entrance dialog's negative button. It is empty here and does not rerun the
     * checks.
     */
    public void onEntranceRequiredCancelled() {
    }

    /**
     * Receives the address slot to correct from the address dialogs' positive buttons. The
     * argument is null when missingAddressIndex finds both addresses present.
     */
    public void onAddressIndexRequired(AddressIndex index) {
    }

    /**
     * Marks the cost as accepted and the order as selectable, then reruns with the stored
     * callback, so the cost check is skipped from then on. After the rerun it disposes the pending
     * disposable, if any, and clears it.
     */
    @Override
    public void onAccepted() {
        orderCostAccepted = true;
        OrderController orderController = OrderController.getInstance();
        orderController.setOrderSelectable(true);

        runOrderChecks(callback);
        if (pendingDisposable != null) {
            pendingDisposable.dispose();
            pendingDisposable = null;
        }
    }

    /**
     * Empty, so rejecting the cost leaves the checks stopped and the acceptance flag unset.
     */
    @Override
    public void onRejected() {
    }

    /**
     * Records the user's confirmation so the non-strict check is skipped on the rerun and on later
     * runs until the flags are reset.
     */
    public void onNonStrictConfirmed() {
        nonStrictConfirmed = true;
        runOrderChecks(callback);
    }

    /**
     * Called 250 ms after a run fails because the auction price lies outside the crew type's
     * range.
     */
    protected abstract void onAuctionPriceOutOfRange();

    /**
     * Called from the agreement dialog's neutral button after the flag is cleared.
     */
    protected abstract void onAgreementAcceptedHook();

    /**
     * Called from the agreement dialog's positive button after the flag is cleared.
     */
    protected abstract void onAgreementDeclinedHook();

    public void onPaymentsAddRequested() {
    }

    public void onPaymentMethodsOpen() {
    }

    /**
     * Lets the crews-not-found check pass from now on even though the crew list is still empty.
     */
    public void onCompanySelected() {
        companyChosen = true;
        runOrderChecks(callback);
    }

    /**
     * Both phone-dial buttons are empty here and do not rerun the checks.
     */
    public void onPhoneDialCancelled() {
    }

    public void onPhoneDialConfirmed() {
    }

    /**
     * Lets prior orders in another time zone pass from now on.
     */
    public void onTimezoneConfirmed() {
        timezoneConfirmed = true;
        runOrderChecks(callback);
    }

    /**
     * Marks the bonus question as answered, so it is not asked again, turns bonus use off and
     * reruns.
     */
    public void declineBonus() {
        bonusHandled = true;
        PaymentCoordinator.getInstance().getPaymentOptions().setUseBonus(false);
        runOrderChecks(callback);
    }

    /**
     * Does nothing when client info is null. In that case bonusHandled stays false and the
     * question comes back on the next run. When the client uses the maximum bonus, the bonus sum
     * is set to that maximum. The analytics event is logged after the rerun.
     */
    public void applyBonus() {
        ClientInfo clientInfo = ClientInfoManager.getInstance().getClientInfo();
        if (clientInfo != null) {
            bonusHandled = true;
            PaymentCoordinator.getInstance().getPaymentOptions().setUseBonus(true);
            if (clientInfo.useBonusMax()) {
                PaymentCoordinator.getInstance().getPaymentOptions().setBonusSum(clientInfo.getBonusMaxValue());
            }
            runOrderChecks(callback);
            AnalyticsTracker.getInstance().logEvent("on_bonus_active_dialog", new Bundle());
            AnalyticsTracker.getInstance().flush();
        }
    }

    /**
     * Returns false when the crew list is disabled, even if crews are stored. A null or empty list
     * also gives false.
     */
    protected boolean hasAvailableCrews() {
        boolean crewsShouldBeSearched = OrderController.getInstance().isCrewListEnabled();
        if (crewsShouldBeSearched) {
            List crews = AppSettings.getInstance().getCrews();
            return crews != null && !crews.isEmpty();
        }
        return false;
    }

    /**
     * With cards excluded, cash is chosen and the checks rerun. Otherwise every flag is reset and
     * nothing reruns or reports. The cashless offer opens only while cards are not excluded, so
     * from that dialog the second branch runs unless that state changed in between.
     */
    public void selectCashPayment() {
        if (!PaymentCoordinator.getInstance().isNotCardsExcluded()) {
            paymentMethodChosen = true;
            PaymentCoordinator.getInstance().getPaymentOptions().setUseCash();
            runOrderChecks(callback);
        } else {
            resetAllDialogFlags();
        }
    }

    /**
     * Records the choice, so the cashless offer is skipped on the rerun.
     */
    public void selectCashlessPayment() {
        paymentMethodChosen = true;
        PaymentCoordinator.getInstance().getPaymentOptions().setUseCashless();
        runOrderChecks(callback);
    }

    /**
     * Стоимость для аукциона: из оплаты, иначе из предварительного расчёта для текущей группы экипажей
     */
    private double currentAuctionCost() {
        // A positive coordinator cost wins. Otherwise, for an order-level auction, the preliminary
        // cost for the selected crew group is used. For example, coordinator cost 0 with an
        // auction order and a preliminary cost of 350 gives 350, and without an auction order it
        // gives 0. A result of 0 lies below any positive minimum.
        double auctionCostFromCoordinator = PaymentCoordinator.getInstance().getAuctionCost();
        if (auctionCostFromCoordinator > 0) {
            return auctionCostFromCoordinator;
        } else {
            if (OrderController.getInstance().isOrderAuction()) {
                OrderPreliminaryInfo info = OrderController.getInstance().getPreliminaryInfo();
                CrewType currentCrew = CrewTypeManager.getInstance().getSelectedCrewType();
                if (info != null && currentCrew != null) {
                    return info.getCostForCrewGroup(currentCrew).getCost();
                }
            }
        }
        return 0;
    }

    /**
     * Можно ли через аукцион?
     */
    protected boolean isAuctionBidAvailable() {
        // Requires an auction on the payment side with a positive bid, plus the client and
        // order-or-crew conditions of isAuctionAvailable.
        return PaymentCoordinator.getInstance().isAuction() && PaymentCoordinator.getInstance().getAuctionCost() > 0 && isAuctionAvailable();
    }

    /**
     * Может ли экипаж принимать аукцион?
     */
    protected boolean isAuctionAllowedForCrew() {
        //Клиент может принимать аукцион?
        ClientInfo clientInfo = ClientInfoManager.getInstance().getClientInfo();
        // Differs from isAuctionAvailable in that it also requires cost editing to be enabled on
        // the order, and it always requires the crew type to allow auctions.
        boolean isAllowedForClient = clientInfo != null && clientInfo.canUseAuctionOrders();
        OrderController orderController = OrderController.getInstance();
        boolean isAllowedForOrder = orderController.isCostEditEnabled();
        CrewType currentCrew = CrewTypeManager.getInstance().getSelectedCrewType();
        return isAllowedForClient && isAllowedForOrder && currentCrew != null && currentCrew.canUseAuctionOrders();
    }

    /**
     * The entity type is tested first, then the two family-account cases; a superuser counts only
     * when it has employees. A null client gives a null message.
     */
    private String buildCashlessOfferMessage(ClientInfo clientInfo) {
        if (clientInfo != null) {
            String clientName = clientInfo.getName();
            if (clientInfo.isEntityClientType()) {
                return String.format(getString(R.string.dialog_cashless_offer_entity_msg), clientName);
            } else if (clientInfo.isFamilyAccountForSimpleUser() || (clientInfo.isFamilyAccountForSuperUser() && clientInfo.hasEmployees())) {
                return String.format(getString(R.string.dialog_cashless_offer_family_msg), clientName);
            } else {
                return String.format(getString(R.string.dialog_cashless_offer_individual_msg), clientName);
            }
        }
        return null;
    }

    /**
     * The address error text is passed as the format argument of the localized template.
     */
    private String buildNonStrictAddressMessage() {
        OrderController orderController = OrderController.getInstance();
        return getString(R.string.dialog_non_strict_addresses_check_alert, orderController.getAddressErrorText());
    }

    /**
     * The controller's error text goes onto a new line inside the strict-address template.
     */
    private String buildStrictAddressMessage() {
        OrderController orderController = OrderController.getInstance();
        return String.format(getString(R.string.dialog_strict_addresses_check_alert), "\n" + orderController.getErrorMessageText());
    }

    /**
     * The flag is cleared before the hook runs, so a check run started by the hook can show the
     * agreement again.
     */
    private void onAgreementAccepted() {
        agreementDialogShown = false;
        onAgreementAcceptedHook();
    }

    /**
     * Clears the flag in the same order as acceptance, before the hook.
     */
    private void onAgreementDeclined() {
        agreementDialogShown = false;
        onAgreementDeclinedHook();
    }

    /**
     * Runs 750 ms after the cost dialog is dismissed. It allows the dialog to open again and drops
     * the pending disposable.
     */
    private void onCostChangedDismissed() {
        costChangedDialogShown = false;
        if (pendingDisposable != null) {
            pendingDisposable.dispose();
            pendingDisposable = null;
        }
    }

    /**
     * allChecksOK is true only from the final step of runOrderChecks or from the success branch of
     * checkEntranceAddress.
     */
    public interface ChecksCallback {
        void onChecksFinished(boolean allChecksOK);
    }

    @Override
    protected void onPause() {
        // Set before the superclass call, so listener binding stops as soon as the pause starts.
        paused = true;
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Cleared after the superclass call, so binding resumes only once the activity is fully
        // resumed.
        paused = false;
    }

    protected void dismissAllCheckDialogs() {
        // Closes check dialogs by tag, but not the pre-order or agreement dialogs. It does not
        // reset flags, so any flags that get cleared are cleared by the close listeners.
        BaseDialogFragment.dismissByTag(getSupportFragmentManager(), "da245850-ba53-4de4-8df3-54b275bc720c");
        BaseDialogFragment.dismissByTag(getSupportFragmentManager(), "c72a7b28-6939-4abc-b9da-bf556e3b9162");
        BaseDialogFragment.dismissByTag(getSupportFragmentManager(), "f53fbd51-46f5-48f1-b4dd-abe1818262ef");
        BaseDialogFragment.dismissByTag(getSupportFragmentManager(), "1949a6ab-da3d-42e4-bc65-1184f381105a");
        BaseDialogFragment.dismissByTag(getSupportFragmentManager(), "4a13e6cf-2ea8-407c-b96a-36c3a4ed5fab");
        BaseDialogFragment.dismissByTag(getSupportFragmentManager(), "713e5e82-9a18-4c9a-8f43-044c62e2f752");
        BaseDialogFragment.dismissByTag(getSupportFragmentManager(), "8f2004e9-31c8-4684-bb5b-f20cf614b8c8");
        BaseDialogFragment.dismissByTag(getSupportFragmentManager(), "8504cc2e-1654-4e16-8d22-0bdc8c3ce1ae");
        BaseDialogFragment.dismissByTag(getSupportFragmentManager(), "2cbfb6fb-6776-4290-821a-53aeb4d57a0d");
        BaseDialogFragment.dismissByTag(getSupportFragmentManager(), "c37b43e5-01f7-4413-a7f7-df85a317647a");
        BaseDialogFragment.dismissByTag(getSupportFragmentManager(), "300b2b32-753a-4541-85a4-ebcaa1aaad04");
        BaseDialogFragment.dismissByTag(getSupportFragmentManager(), "ORDER_COST_CHANGED_DIALOG_TAG");
    }

    /**
     * Also clears the answer flags, so every question is asked again on the next run.
     */
    private void resetAllDialogFlags() {
        bonusHandled = false;
        paymentMethodChosen = false;
        timezoneConfirmed = false;
        companyChosen = false;
        orderCostAccepted = false;
        strictAddressDialogShown = false;
        nonStrictDialogShown = false;
        nonStrictConfirmed = false;
        bonusHintDialogShown = false;
        entranceDialogShown = false;
        radiusDialogShown = false;
        cashlessConfirmShown = false;
        crewsNotFoundShown = false;
        cancelErrorShown = false;
        addressErrorShown = false;
        timezoneDialogShown = false;
        paymentsDialogShown = false;
        costChangedDialogShown = false;
        preOrderDialogShown = false;
        agreementDialogShown = false;
    }

    private void clearPreOrderFlagOnCancel() {
        preOrderDialogShown = false;
    }

    private void bindDialogCallbacks(Dialog dialog,
                                     String dialogTag,
                                     Runnable sameCallback) {

        // While paused, and also when the screen is inactive, no listeners are attached, and the
        // flag of that dialog stays set until a reset.
        if (paused) {
            return;
        }

        if (dialog == null || dialogTag == null || dialogTag.isEmpty() || !isScreenActive()) {
            return;
        }

        try {
            // The tag picks the flag to clear after close; a tag not listed gets no listeners. The
            // agreement dialog gets only a cancel listener, because its buttons clear its flag
            // themselves.
            switch (dialogTag) {
                case "ORDER_COST_CHANGED_DIALOG_TAG":
                    dialog.setOnDismissListener(d -> runAfterCostChangedDismiss(sameCallback, d));
                    dialog.setOnCancelListener(d -> runAfterCostChangedCancel(sameCallback, d));
                    break;
                case "b8227016-a904-49e5-8b03-6c4cea60396e":
                    dialog.setOnDismissListener(d -> runAndClearPreOrderFlag(sameCallback, d));
                    dialog.setOnCancelListener(d -> runAndClearPreOrderFlagOnCancel(sameCallback, d));
                    break;

                case "5fcb058a-f65b-4062-8d8b-3c4f65db7a0d":
                    dialog.setOnCancelListener(d -> runAndClearAgreementFlag(sameCallback, d));
                    break;

                case "da245850-ba53-4de4-8df3-54b275bc720c":
                    dialog.setOnDismissListener(d -> runAfterAddressDialogDismiss(sameCallback, d));
                    dialog.setOnCancelListener(d -> runAfterAddressDialogCancel(sameCallback, d));
                    break;

                case "c72a7b28-6939-4abc-b9da-bf556e3b9162":
                    dialog.setOnDismissListener(d -> runAfterNonStrictDismiss(sameCallback, d));
                    dialog.setOnCancelListener(d -> runAfterNonStrictCancel(sameCallback, d));
                    break;

                case "f53fbd51-46f5-48f1-b4dd-abe1818262ef":
                    dialog.setOnDismissListener(d -> runAfterBonusHintDismiss(sameCallback, d));
                    dialog.setOnCancelListener(d -> runAfterBonusHintCancel(sameCallback, d));
                    break;

                case "1949a6ab-da3d-42e4-bc65-1184f381105a":
                    dialog.setOnDismissListener(d -> runAfterEntranceDismiss(sameCallback, d));
                    dialog.setOnCancelListener(d -> runAfterEntranceCancel(sameCallback, d));
                    break;

                case "4a13e6cf-2ea8-407c-b96a-36c3a4ed5fab":
                    dialog.setOnDismissListener(d -> runAfterRadiusDismiss(sameCallback, d));
                    dialog.setOnCancelListener(d -> runAfterRadiusCancel(sameCallback, d));
                    break;

                case "713e5e82-9a18-4c9a-8f43-044c62e2f752":
                    dialog.setOnDismissListener(d -> runAfterCashlessConfirmDismiss(sameCallback, d));
                    dialog.setOnCancelListener(d -> runAfterCashlessConfirmCancel(sameCallback, d));
                    break;

                case "8f2004e9-31c8-4684-bb5b-f20cf614b8c8":
                    dialog.setOnDismissListener(d -> runAfterCrewsNotFoundDismiss(sameCallback, d));
                    dialog.setOnCancelListener(d -> runAfterCrewsNotFoundCancel(sameCallback, d));
                    break;

                case "8504cc2e-1654-4e16-8d22-0bdc8c3ce1ae":
                    dialog.setOnDismissListener(d -> runAfterCancelErrorDismiss(sameCallback, d));
                    dialog.setOnCancelListener(d -> runAfterCancelErrorCancel(sameCallback, d));
                    break;

                case "2cbfb6fb-6776-4290-821a-53aeb4d57a0d":
                    dialog.setOnDismissListener(d -> runAfterAddressErrorDismiss(sameCallback, d));
                    dialog.setOnCancelListener(d -> runAfterAddressErrorCancel(sameCallback, d));
                    break;

                case "c37b43e5-01f7-4413-a7f7-df85a317647a":
                    dialog.setOnDismissListener(d -> runAfterTimezoneDismiss(sameCallback, d));
                    dialog.setOnCancelListener(d -> runAfterTimezoneCancel(sameCallback, d));
                    break;

                case "300b2b32-753a-4541-85a4-ebcaa1aaad04":
                    dialog.setOnDismissListener(d -> runAfterPaymentsDismiss(sameCallback, d));
                    dialog.setOnCancelListener(d -> runAfterPaymentsCancel(sameCallback, d));
                    break;
            }
        } catch (IllegalStateException e) {
            // A state exception while attaching listeners is reported and swallowed. The dialog
            // stays open without listeners.
            ErrorReporter.getInstance().report(e);
        }
    }

    private void showDialogFragment(BaseDialogFragment df, boolean cancelable, String tag) {
        if (df == null || TextUtils.isEmpty(tag)) {
            return;
        }

        df.setCancelable(cancelable);
        // Executing pending transactions commits the show immediately, so getDialog() called by
        // the caller right after this can return the created Dialog.
        df.showSafely(getSupportFragmentManager(), tag);
        getSupportFragmentManager().executePendingTransactions();
    }

    /**
     * Runs the dismiss callback, then keeps the pre-order flag set for 750 ms longer. During that
     * window a new run still sees the dialog as shown.
     */
    private void runAndClearPreOrderFlag(Runnable sameCallback, DialogInterface d) {
        if(sameCallback != null){
            sameCallback.run();
        }
        new Handler().postDelayed(this::clearPreOrderFlagOnCancel, 750);
    }

    /**
     * Only fires on cancel. It closes the dialog and clears the agreement flag 750 ms later.
     */
    private void runAndClearAgreementFlag(Runnable sameCallback, DialogInterface d) {
        if(sameCallback != null){
            sameCallback.run();
        }
        new Handler().postDelayed(this::clearAgreementFlag, 750);
    }

    private void clearAgreementFlag() {
        agreementDialogShown = false;
    }

    private void runAndClearPreOrderFlagOnCancel(Runnable sameCallback, DialogInterface d) {
        if(sameCallback != null){
            sameCallback.run();
        }
        new Handler().postDelayed(this::clearPreOrderFlag, 750);
    }

    private void clearPreOrderFlag() {
        preOrderDialogShown = false;
    }

    /**
     * After a dismiss, the delayed step both clears the flag and disposes the pending disposable.
     * After a cancel, only the flag is cleared.
     */
    private void runAfterCostChangedDismiss(Runnable sameCallback, DialogInterface d) {
        if(sameCallback != null){
            sameCallback.run();
        }
        new Handler().postDelayed(this::onCostChangedDismissed, 750);
    }

    private void runAfterCostChangedCancel(Runnable sameCallback, DialogInterface d) {
        if(sameCallback != null){
            sameCallback.run();
        }
        new Handler().postDelayed(this::clearCostChangedFlagOnCancel, 750);
    }

    private void clearCostChangedFlagOnCancel() {
        costChangedDialogShown = false;
    }

    /**
     * For the address, non-strict, bonus, entrance, radius and cashless dialogs, the delayed clear
     * is posted before the callback runs. The other handlers run the callback first. Either way
     * the flag stays set for 750 ms after close.
     */
    private void runAfterAddressDialogDismiss(Runnable sameCallback, DialogInterface d) {
        new Handler().postDelayed(this::clearAddressDialogFlagOnCancel, 750);
        if(sameCallback != null){
            sameCallback.run();
        }
    }

    private void clearAddressDialogFlagOnCancel() {
        strictAddressDialogShown = false;
    }

    private void runAfterAddressDialogCancel(Runnable sameCallback, DialogInterface d) {
        new Handler().postDelayed(this::clearAddressDialogFlag, 750);
        if(sameCallback != null){
            sameCallback.run();
        }
    }

    private void clearAddressDialogFlag() {
        strictAddressDialogShown = false;
    }

    private void runAfterNonStrictDismiss(Runnable sameCallback, DialogInterface d) {
        new Handler().postDelayed(this::clearNonStrictFlag, 750);
        if(sameCallback != null){
            sameCallback.run();
        }
    }

    private void clearNonStrictFlag() {
        nonStrictDialogShown = false;
    }

    private void runAfterNonStrictCancel(Runnable sameCallback, DialogInterface d) {
        new Handler().postDelayed(this::clearNonStrictFlagOnCancel, 750);
        if(sameCallback != null){
            sameCallback.run();
        }
    }

    private void clearNonStrictFlagOnCancel() {
        nonStrictDialogShown = false;
    }

    private void runAfterBonusHintDismiss(Runnable sameCallback, DialogInterface d) {
        new Handler().postDelayed(this::clearBonusHintFlag, 750);
        if(sameCallback != null){
            sameCallback.run();
        }
    }

    private void clearBonusHintFlag() {
        bonusHintDialogShown = false;
    }

    private void runAfterBonusHintCancel(Runnable sameCallback, DialogInterface d) {
        new Handler().postDelayed(this::clearBonusHintFlagOnCancel, 750);
        if(sameCallback != null){
            sameCallback.run();
        }
    }

    private void clearBonusHintFlagOnCancel() {
        bonusHintDialogShown = false;
    }

    private void runAfterEntranceDismiss(Runnable sameCallback, DialogInterface d) {
        new Handler().postDelayed(this::clearEntranceFlag, 750);
        if(sameCallback != null){
            sameCallback.run();
        }
    }

    private void clearEntranceFlag() {
        entranceDialogShown = false;
    }

    private void runAfterEntranceCancel(Runnable sameCallback, DialogInterface d) {
        new Handler().postDelayed(this::clearEntranceFlagOnCancel, 750);
        if(sameCallback != null){
            sameCallback.run();
        }
    }

    private void clearEntranceFlagOnCancel() {
        entranceDialogShown = false;
    }

    private void runAfterRadiusDismiss(Runnable sameCallback, DialogInterface d) {
        new Handler().postDelayed(this::clearRadiusFlag, 750);
        if(sameCallback != null){
            sameCallback.run();
        }
    }

    private void clearRadiusFlag() {
        radiusDialogShown = false;
    }

    private void runAfterRadiusCancel(Runnable sameCallback, DialogInterface d) {
        new Handler().postDelayed(this::clearRadiusFlagOnCancel, 750);
        if(sameCallback != null){
            sameCallback.run();
        }
    }

    private void clearRadiusFlagOnCancel() {
        radiusDialogShown = false;
    }

    private void runAfterCashlessConfirmDismiss(Runnable sameCallback, DialogInterface d) {
        new Handler().postDelayed(this::clearCashlessConfirmFlag, 750);
        if(sameCallback != null){
            sameCallback.run();
        }
    }

    private void clearCashlessConfirmFlag() {
        cashlessConfirmShown = false;
    }

    private void runAfterCashlessConfirmCancel(Runnable sameCallback, DialogInterface d) {
        new Handler().postDelayed(this::clearCashlessConfirmFlagOnCancel, 750);
        if(sameCallback != null){
            sameCallback.run();
        }
    }

    private void clearCashlessConfirmFlagOnCancel() {
        cashlessConfirmShown = false;
    }

    /**
     * Drops the chosen crew from the pending order. It is used on hard failures so the next
     * attempt must pick a crew again.
     */
    private void clearSelectedCrew() {
        UncreatedOrder uncreatedOrder = OrderController.getInstance().getUncreatedOrder();
        if(uncreatedOrder!=null){
            uncreatedOrder.setSelectedCrew(null);
        }
    }

    private void runAfterCrewsNotFoundDismiss(Runnable sameCallback, DialogInterface d) {
        if(sameCallback != null){
            sameCallback.run();
        }
        new Handler().postDelayed(this::clearCrewsNotFoundFlag, 750);
    }

    private void clearCrewsNotFoundFlag() {
        crewsNotFoundShown = false;
    }

    private void runAfterCrewsNotFoundCancel(Runnable sameCallback, DialogInterface d) {
        if(sameCallback != null){
            sameCallback.run();
        }

        new Handler().postDelayed(this::clearCrewsNotFoundFlagOnCancel, 750);
    }

    private void clearCrewsNotFoundFlagOnCancel() {
        crewsNotFoundShown = false;
    }

    private void runAfterCancelErrorDismiss(Runnable sameCallback, DialogInterface d) {
        if(sameCallback != null){
            sameCallback.run();
        }
        new Handler().postDelayed(this::clearCancelErrorFlag, 750);
    }

    private void clearCancelErrorFlag() {
        cancelErrorShown = false;
    }

    private void runAfterCancelErrorCancel(Runnable sameCallback, DialogInterface d) {
        if(sameCallback != null){
            sameCallback.run();
        }
        new Handler().postDelayed(this::clearCancelErrorFlagOnCancel, 750);
    }

    private void clearCancelErrorFlagOnCancel() {
        cancelErrorShown = false;
    }

    private void runAfterAddressErrorDismiss(Runnable sameCallback, DialogInterface d) {
        if(sameCallback != null){
            sameCallback.run();
        }
        // This dialog's flag clears after 100 ms instead of 750 ms.
        new Handler().postDelayed(this::clearAddressErrorFlag, 100);
    }

    private void clearAddressErrorFlag() {
        addressErrorShown = false;
    }

    private void runAfterAddressErrorCancel(Runnable sameCallback, DialogInterface d) {
        if(sameCallback != null){
            sameCallback.run();
        }
        new Handler().postDelayed(this::clearAddressErrorFlagOnCancel, 100);
    }

    private void clearAddressErrorFlagOnCancel() {
        addressErrorShown = false;
    }

    private String buildAddressErrorMessage() {
        OrderController orderController = OrderController.getInstance();
        AddressBeforeCreating arrivalAddress = orderController.getDestinationAddress();
        AddressBeforeCreating actualDepartureAddress = orderController.getDepartureAddress();
        String message = getString(R.string.dialog_auction_addresses_check_error);
        // The departure address takes priority, so with both addresses missing only the departure
        // label is named. Newlines are stripped from the label, and the result is empty when both
        // addresses are present.
        if (actualDepartureAddress == null || actualDepartureAddress.isEmptyAddress()) {
            return String.format(message, getString(R.string.departure_address_lable).replaceAll("\n", ""));
        } else if (arrivalAddress == null || arrivalAddress.isEmptyAddress()) {
            return String.format(message, getString(R.string.arrival_address_lable).replaceAll("\n", ""));
        }
        return "";
    }

    private void runAfterTimezoneDismiss(Runnable sameCallback, DialogInterface d) {
        if(sameCallback != null){
            sameCallback.run();
        }
        new Handler().postDelayed(this::clearTimezoneFlag, 750);
    }

    private void clearTimezoneFlag() {
        timezoneDialogShown = false;
    }

    private void runAfterTimezoneCancel(Runnable sameCallback, DialogInterface d) {
        if(sameCallback != null){
            sameCallback.run();
        }
        new Handler().postDelayed(this::clearTimezoneFlagOnCancel, 750);
    }

    private void clearTimezoneFlagOnCancel() {
        timezoneDialogShown = false;
    }

    private void clearPaymentsFlag() {
        paymentsDialogShown = false;
    }

    private void runAfterPaymentsDismiss(Runnable sameCallback, DialogInterface d) {
        if(sameCallback != null){
            sameCallback.run();
        }
        new Handler().postDelayed(this::clearPaymentsFlag, 750);
    }

    private void clearPaymentsFlagOnCancel() {
        paymentsDialogShown = false;
    }

    private void runAfterPaymentsCancel(Runnable sameCallback, DialogInterface d) {
        if(sameCallback != null){
            sameCallback.run();
        }
        new Handler().postDelayed(this::clearPaymentsFlagOnCancel, 750);
    }

    private void clearCostChangedFlag() {
        costChangedDialogShown = false;
    }

    /**
     * The arrival and departure variants both use missingAddressIndex, so the slot requested
     * depends only on which address is missing, departure first.
     */
    private void requestArrivalAddressEntry() {
        onAddressIndexRequired(missingAddressIndex());
    }

    private void requestDepartureAddressEntry() {
        onAddressIndexRequired(missingAddressIndex());
    }

    /**
     * Returns DEPARTURE when the departure address is null or empty. Otherwise it returns ARRIVAL
     * when the arrival address is null or empty, and null when both are set.
     */
    private AddressIndex missingAddressIndex() {
        OrderController orderController = OrderController.getInstance();
        AddressBeforeCreating arrivalAddress = orderController.getDestinationAddress();
        AddressBeforeCreating actualDepartureAddress = orderController.getDepartureAddress();
        if (actualDepartureAddress == null || actualDepartureAddress.isEmptyAddress()) {
            return AddressIndex.DEPARTURE;
        }
        if (arrivalAddress == null || arrivalAddress.isEmptyAddress()) {
            return AddressIndex.ARRIVAL;
        }
        return null;
    }

    private void applyOrderAddressIndex(OrderController orderController) {
        // Unlike the other address paths, the slot here is chosen by the order controller rather
        // than by missingAddressIndex.
        onAddressIndexRequired(orderController.getAddressIndexToCorrect());
    }
}
