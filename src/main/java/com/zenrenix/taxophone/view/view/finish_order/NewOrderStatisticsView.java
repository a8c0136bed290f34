/*
 * Builds the trip-statistics panel for an order: a header with title, current cost, a
 * struck-through full cost and a payment icon, plus a detail block with rows for total cost, up to
 * two payment lines, card commission, bonus, time and distance. Every value comes from one
 * PaymentOptions, taken from lastLoadedPaymentOptions when that is set and from the
 * PaymentCoordinator singleton otherwise, combined with the active order from OrderController and
 * client records from ClientInfoManager. The constructor runs initViews, which binds views,
 * applies the hidden state, registers a one-shot layout measurement, collapses the detail block
 * and fills every row. After that, refresh repeats the header and row pass. The host reads the
 * detail and draggable views and their measured sizes, and receives history requests through
 * HistoryListener.
 */
package com.zenrenix.taxophone.view.view.finish_order;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.content.ContextCompat;
import androidx.core.content.res.ResourcesCompat;

import com.zenrenix.taxophone.R;
import com.zenrenix.taxophone.provider.client_info_provider.models.ClientInfo;
import com.zenrenix.taxophone.provider.order_provider.models.order_models.CreatedOrder;
import com.zenrenix.taxophone.provider.orders_history_provider.models.OrdersHistoryItem;
import com.zenrenix.taxophone.provider.payment_provider.models.CardForStorage;
import com.zenrenix.taxophone.provider.payment_provider.models.PaymentOptions;
import com.zenrenix.taxophone.utils.BitmapUtils;
import com.zenrenix.taxophone.utils.animation_utils.AnimationHelper;

import app.order.OrderController;
import app.vtm.VtmGroupManager;
import history.HistoryProvider;
import com.zenrenix.taxophone.ui.orders_history.OrdersHistoryActivity;
import drawables.DrawableUtils;
import payment.checkout.PaymentCoordinator;
import reporting.ErrorReporter;
import client.ClientInfoManager;
import menu.BaseMenuView;

import java.util.List;

/**
 * Keeps no data of its own beyond view references and a few flags; every money figure and payment
 * choice is recomputed from the singletons on each pass, so two instances show the same order
 * data.
 */
public class NewOrderStatisticsView extends BaseMenuView {

    private ImageView infoButton;
    private View statisticsRoot;
    private TextView titleView;
    private TextView costView;
    private TextView fullCostView;
    /**
     * Holds the detail rows; initDetailState sets its height to 0 so the panel starts collapsed,
     * and maxSize records its height once measured.
     */
    private ConstraintLayout detailContainer;
    /**
     * Region the host can drag; its top offset is captured once in observeDraggableLayout.
     */
    private FrameLayout draggableContainer;

    private TextView totalCostLabel;
    private TextView totalCostValue;

    private TextView bonusCostLabel;
    private TextView bonusCostValue;

    private TextView paymentTypeLabel;
    private TextView paymentTypeValue;
    /**
     * Second payment line, used when a trip is split between two means of payment; bindViews
     * starts it GONE and updatePaymentRows resets it on each pass.
     */
    private TextView paymentType2LineLabel;
    private TextView paymentType2LineValue;
    /**
     * Name line under the first payment line; its visibility also decides which top margin
     * updateTime gives the time row.
     */
    private TextView paymentTypeNameLabel;

    private TextView paymentCommLabel;
    private TextView commValue;

    private TextView timeLabel;
    private TextView timeValue;

    private TextView distLabel;
    private TextView distValue;

    private ImageView iconView;
    private ImageView secondIconView;

    /**
     * Only stored for the host: initDetailState sets it true and setCollapsed changes it, but no
     * code in this class reads it to resize anything.
     */
    private boolean collapsed;

    /**
     * Evaluated once per instance during field initialisation, before the constructor body runs,
     * so later changes to route availability do not reach it. When true, most content stays hidden
     * and the payment-line updaters keep their rows gone.
     */
    private final boolean hidden = !OrderController.getInstance().isRouteAvailable();

    /**
     * Height of detailContainer captured after the first layout; it stays 0 until then, so
     * getMaxSize returns 0 if it is read earlier.
     */
    private int maxSize;

    /**
     * Top offset of draggableContainer captured after the first layout; 0 until then.
     */
    private int draggableTop;

    private HistoryListener listener;
    /**
     * When set, the info button saves this item and opens the history screen itself instead of
     * asking the listener.
     */
    private OrdersHistoryItem currentHistoryItem;
    /**
     * Once set, it replaces the coordinator's current options in every calculation here; setting
     * null falls back to the coordinator again.
     */
    private PaymentOptions lastLoadedPaymentOptions;

    /**
     * The only constructor takes an AttributeSet, so the view is built through XML inflation; all
     * setup finishes synchronously inside initViews.
     */
    public NewOrderStatisticsView(Context context, AttributeSet attrs) {
        super(context, attrs);

        initViews();
    }

    /**
     * Sets each content view to GONE or VISIBLE from the fixed hidden flag. It runs once, after
     * bindViews and before any row is filled. The second payment line, the commission pair, the
     * title and the info button are not touched here. The bonus and commission updaters later set
     * their own visibility from the sums, whatever hidden holds.
     */
    private void applyHiddenState() {
        iconView.setVisibility(hidden ? View.GONE : View.VISIBLE);

        secondIconView.setVisibility(hidden ? View.GONE : View.VISIBLE);

        costView.setVisibility(hidden ? View.GONE : View.VISIBLE);
        fullCostView.setVisibility(hidden ? View.GONE : View.VISIBLE);

        detailContainer.setVisibility(hidden ? View.GONE : View.VISIBLE);

        totalCostLabel.setVisibility(hidden ? View.GONE : View.VISIBLE);
        totalCostValue.setVisibility(hidden ? View.GONE : View.VISIBLE);

        bonusCostLabel.setVisibility(hidden ? View.GONE : View.VISIBLE);
        bonusCostValue.setVisibility(hidden ? View.GONE : View.VISIBLE);

        paymentTypeLabel.setVisibility(hidden ? View.GONE : View.VISIBLE);
        paymentTypeValue.setVisibility(hidden ? View.GONE : View.VISIBLE);
        paymentTypeNameLabel.setVisibility(hidden ? View.GONE : View.VISIBLE);

        timeLabel.setVisibility(hidden ? View.GONE : View.VISIBLE);
        timeValue.setVisibility(hidden ? View.GONE : View.VISIBLE);

        distLabel.setVisibility(hidden ? View.GONE : View.VISIBLE);
        distValue.setVisibility(hidden ? View.GONE : View.VISIBLE);

        draggableContainer.setVisibility(hidden ? View.GONE : View.VISIBLE);

        // Only the hidden state changes the root background, to the white color resource;
        // otherwise the background defined by the layout stays.
        if (hidden) {
            statisticsRoot.setBackgroundColor(ContextCompat.getColor(getContext(), R.color.white));
        }
    }

    /**
     * Shown only for a bonus sum above 0. The coordinator's money format (getSumFormat) serves as
     * the format pattern, with the bonus sum as its single argument.
     */
    private void updateBonusRow() {

        PaymentCoordinator paymentCoordinator = PaymentCoordinator.getInstance();
        PaymentOptions paymentOptions = getPaymentOptions();

        // A null options object or a bonus of 0 or less clears both texts and hides the pair, so
        // no figure from an earlier refresh remains visible.
        if (paymentOptions != null && paymentOptions.getBonusSum() > 0) {
            bonusCostLabel.setText(R.string.select_payment_options_bonus);
            bonusCostValue.setText(String.format(paymentCoordinator.getSumFormat(),
                                                 paymentOptions.getBonusSum()));

            bonusCostLabel.setVisibility(View.VISIBLE);
            bonusCostValue.setVisibility(View.VISIBLE);
        } else {
            bonusCostLabel.setText(null);
            bonusCostValue.setText(null);

            bonusCostLabel.setVisibility(View.GONE);
            bonusCostValue.setVisibility(View.GONE);
        }
    }

    /**
     * Shown only for a card commission above 0. The coordinator's money format (getSumFormat) serves as
     * the format pattern.
     */
    private void updateCommissionRow() {

        PaymentCoordinator paymentCoordinator = PaymentCoordinator.getInstance();
        PaymentOptions paymentOptions = getPaymentOptions();

        // The commission appears here as its own row, and getTripCost, getTotalOrderCost and
        // getWithBonusCost also add it into the header and total figures.
        if (paymentOptions != null && paymentOptions.getCardCommission() > 0) {
            paymentCommLabel.setText(R.string.order_statistics_card_commission);
            commValue.setText(String.format(paymentCoordinator.getSumFormat(),
                                            paymentOptions.getCardCommission()));

            paymentCommLabel.setVisibility(View.VISIBLE);
            commValue.setVisibility(View.VISIBLE);
        } else {
            paymentCommLabel.setText(null);
            commValue.setText(null);

            paymentCommLabel.setVisibility(View.GONE);
            commValue.setVisibility(View.GONE);
        }
    }

    /**
     * Chooses which sum goes on the first payment line and which on the second. Cashless takes the
     * first line before cash, and cash before card; a second nonzero sum, if any, goes on the
     * second line. Example: cashless 300 and cash 200 put 300 under getTitle and getSubtitle and
     * 200 under the cash label. A card sum of 500 alone goes through the isSberPay, isSbpPayment
     * or plain card branch. With null options no view changes.
     */
    private void updatePaymentRows() {

        PaymentOptions paymentOptions = getPaymentOptions();

        if (paymentOptions != null) {

            double cash = paymentOptions.getCashSum();
            double cashlessSum = paymentOptions.getCashlessSum();
            double cardSum = paymentOptions.getCardSum();

            // Clears the second line first, so a line left by an earlier refresh does not stay on
            // screen when the new split uses only one means of payment.
            updateSecondPaymentLine(null, 0);

            if (cashlessSum > 0) {

                updatePaymentRow(getTitle(), getSubtitle(), cashlessSum);

                if (cash > 0) {
                    updateSecondPaymentLine(getResources().getString(R.string.statistics_cash_text),
                                            cash);
                }

            } else if (cash > 0) {

                updatePaymentRow(getTitle(), getSubtitle(), cash);

                if (cashlessSum > 0) {
                    ClientInfo clientInfo = getClientInfoFromOrder();
                    updateSecondPaymentLine(getPaymentTypeTitle(clientInfo), cashlessSum);
                } else if (cardSum > 0) {
                    updateSecondPaymentLine(getCardTitle(), cardSum);
                }

            } else if (cardSum > 0) {
                // For isSberPay and isSbpPayment the first line is hidden and the whole card sum
                // moves to the second line under a payment-system label.
                if (isSberPay()) {
                    paymentTypeLabel.setVisibility(GONE);
                    paymentTypeValue.setVisibility(GONE);

                    updateSecondPaymentLine("SberPay", cardSum);
                } else if (isSbpPayment()) {
                    paymentTypeLabel.setVisibility(GONE);
                    paymentTypeValue.setVisibility(GONE);

                    // The sbp_payment_option_title resource is used as a format pattern with the
                    // selected card's mask as its argument; with no matching card the mask is an
                    // empty string, and trim strips surrounding whitespace from the result.
                    String paymentTypeName = getContext().getString(R.string.sbp_payment_option_title);

                    CardForStorage selectedCard = findCardById(getSelectedCardId());
                    String cardNumber = selectedCard != null ? selectedCard.getMask() : "";

                    updateSecondPaymentLine(String.format(paymentTypeName, cardNumber).trim(),
                                                          cardSum);
                } else {
                    updatePaymentRow(getTitle(), getSubtitle(), cardSum);

                    if (cash > 0) {
                        updateSecondPaymentLine(getResources().getString(R.string.statistics_cash_text),
                                                cash);
                    }
                }
            } else {
                // No positive sum at all: the first line and the name label are hidden, and the
                // second line stays as it was cleared above.
                updateFirstPaymentLine(null, 0);
                paymentTypeNameLabel.setVisibility(GONE);
            }
        }
    }

    private void setupInfoClickListener() {
        infoButton.setOnClickListener(this::onHistoryButtonClick);
    }

    /**
     * Starts the panel collapsed by setting the detail height to 0, then fills the header and
     * every row. The layout listener registered by observeDraggableLayout fires only on a later
     * layout pass, after this height has already been set.
     */
    private void initDetailState() {

        AnimationHelper.setHeight(detailContainer, 0);

        collapsed = true;

        updateHeaderAndCost();

        updateAllRows();
    }

    /**
     * Uses getTripCost, the total plus card commission, so this row matches the struck-through
     * full cost shown in the header when a bonus exists.
     */
    private void updateTotalCost() {
        totalCostLabel.setText(R.string.statistics_total_cost_text);
        totalCostValue.setText(getTripCost());
    }

    private void updateDistance() {
        distLabel.setText(R.string.statistics_dist_text);
        distValue.setText(OrderController.getInstance().getTripDistance());
    }

    /**
     * Reads paymentTypeNameLabel's visibility, so it must run after updatePaymentRows. A visible
     * name line gets medium_margin above the time row, otherwise octa_2_margin is used. The cast
     * requires MarginLayoutParams; a null result skips the margin change but still sets the texts.
     */
    private void updateTime() {

        ViewGroup.MarginLayoutParams layoutParams = (ViewGroup.MarginLayoutParams) timeLabel.getLayoutParams();

        if (paymentTypeNameLabel.getVisibility() == VISIBLE) {
            if (layoutParams != null) {
                int margin = (int) getResources().getDimension(R.dimen.medium_margin);
                layoutParams.topMargin = margin;

                timeLabel.setLayoutParams(layoutParams);
                timeLabel.requestLayout();
                timeValue.requestLayout();
            }
        } else {
            if (layoutParams != null) {

                int margin = (int) getResources().getDimension(R.dimen.octa_2_margin);
                layoutParams.topMargin = margin;

                timeLabel.setLayoutParams(layoutParams);
                timeLabel.requestLayout();
                timeValue.requestLayout();
            }
        }

        timeLabel.setText(R.string.requirements_views_pre_order_time);
        timeValue.setText(OrderController.getInstance().getTripTime());
    }

    /**
     * Order matters: updateTime depends on the name-label visibility that updatePaymentRows sets.
     */
    private void updateAllRows() {
        updateTotalCost();
        updatePaymentRows();
        updateCommissionRow();
        updateBonusRow();
        updateTime();
        updateDistance();
    }

    /**
     * The title and the info icon are set in every state, but the costs and the payment icon only
     * when the view is not hidden. With a bonus, costView shows getWithBonusCost and fullCostView
     * shows getTripCost. Without one, costView ends up holding getTotalOrderCost, and this later
     * setText replaces the trip cost set just before it. Example: total 500, cash 200, card 300,
     * commission 0 and no bonus show 200.
     */
    private void updateHeaderAndCost() {
        infoButton.setImageResource(R.drawable.tariff_info_selector);
        titleView.setText(R.string.statistics_title_text);

        if (!hidden) {

            String withBonusCost = getWithBonusCost();
            String tripCost = getTripCost();

            if (hasBonus()) {
                costView.setText(withBonusCost);

                fullCostView.setText(tripCost);
                fullCostView.setVisibility(View.VISIBLE);
            } else {
                costView.setText(tripCost);

                fullCostView.setText(null);
                costView.setText(getTotalOrderCost());
                fullCostView.setVisibility(View.GONE);
            }

            // When isGooglePay holds, the icon goes into the second image view and the first is
            // made INVISIBLE, which keeps its space; otherwise the first view shows it and the
            // second is GONE. getPaymentOptionImageRes may return null, which leaves the chosen
            // view empty.
            if (isGooglePay()) {
                secondIconView.setImageDrawable(getPaymentOptionImageRes());
                secondIconView.setVisibility(View.VISIBLE);
                iconView.setVisibility(View.INVISIBLE);
            } else {
                iconView.setImageDrawable(getPaymentOptionImageRes());
                iconView.setVisibility(View.VISIBLE);
                secondIconView.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Label for the card part of a cash-plus-card split. isGooglePay is checked before the QR
     * case, so an order the coordinator marks as card-paid gets the fixed label even when the QR
     * system flag is set.
     */
    private String getCardTitle() {

        if (isGooglePay()) {
            return "Google Pay:";
        }

        if (isQrPayment()) {
            return getResources().getString(R.string.select_payment_options_qr);
        }

        return getResources().getString(R.string.order_statistics_card);
    }

    /**
     * Looks up the active order's client id in ClientInfoManager's list. With no active order, no
     * list or no match, it falls back to the main client, which may itself be null, so callers
     * check for it.
     */
    private ClientInfo getClientInfoFromOrder() {

        CreatedOrder createdOrder = OrderController.getInstance().getActiveOrder();

        if (createdOrder != null) {

            int clientId = createdOrder.getClientId();

            List<ClientInfo> clients = ClientInfoManager.getInstance().getClients();

            if (clients != null && !clients.isEmpty()) {
                for (ClientInfo clientInfo : clients) {
                    if (clientInfo != null && clientInfo.getId() == clientId) {
                        return clientInfo;
                    }
                }
            }
        }

        return ClientInfoManager.getInstance().getMainClient();
    }

    /**
     * Picks the header icon from the same PaymentOptions and splits first on whether a bonus was
     * applied. With a bonus the checks run cashless, then card, then the option flags
     * useGooglePay, QR, useCard and useCashless. Without a bonus they run cash, then cashless,
     * then card. It returns null when the options are null, when no branch matches, or when the
     * client type is none of those tested.
     */
    private Drawable getPaymentOptionImageRes() {

        PaymentOptions paymentOptions = getPaymentOptions();

        if (paymentOptions != null) {

            if (paymentOptions.getBonusSum() > 0) {

                if (paymentOptions.getCashlessSum() > 0) {

                    ClientInfo clientInfo = getClientInfoFromOrder();

                    if (clientInfo == null) {
                        return BitmapUtils.getDrawable(getContext(), R.drawable.ic_individual);
                    }

                    if (clientInfo.isEntityClientType()) {
                        // Inside the cashless branch, a positive cash sum means a mixed payment
                        // and gets the cash icon. Example: bonus 50, cashless 300 and cash 100 for
                        // an entity client give ic_cash; cash 0 gives ic_acc_business_large.
                        if (paymentOptions.getCashSum() == 0) {
                            return BitmapUtils.getDrawable(getContext(), R.drawable.ic_acc_business_large);
                        }
                        return BitmapUtils.getDrawable(getContext(), R.drawable.ic_cash);
                    } else if (clientInfo.isIndividualClientType()
                            || clientInfo.isFamilyAccountForSimpleUser()
                            || clientInfo.isFamilyAccountForSuperUser()) {
                        if (paymentOptions.getCashSum() == 0) {
                            return BitmapUtils.getDrawable(getContext(), R.drawable.ic_individual);
                        }
                        return BitmapUtils.getDrawable(getContext(), R.drawable.ic_cash);
                    }

                } else if (paymentOptions.getCardSum() > 0) {

                    // The card is searched first among all saved cards, then among the cards
                    // listed for the payment gate owner of the order's client.
                    CardForStorage selectedCard = findCardById(getSelectedCardId());

                    if (selectedCard == null) {
                        selectedCard = findCardByIdForOwner(getSelectedCardId(), getClientInfoFromOrder());
                    }

                    if (selectedCard != null) {
                        // Here the card brand is checked before isSberPay and isSbpPayment, so a
                        // stored Visa or MasterCard shows its brand icon even when one of those
                        // systems is flagged. The no-bonus branch below checks those systems
                        // first.
                        if (!isQrPayment()) {
                            if (selectedCard.isBrandVisa()) {
                                return getDrawableById(R.drawable.ic_visa);
                            } else if (selectedCard.isBrandMasterCard()) {
                                return getDrawableById(R.drawable.ic_mastercard);
                            } else if (isSberPay()) {
                                return getDrawableById(R.drawable.ic_sberpay_logo_04);
                            } else if (isSbpPayment()) {
                                return getDrawableById(R.drawable.ic_sbp);
                            } else {
                                return BitmapUtils.getDrawable(getContext(), R.drawable.ic_bank_card);
                            }
                        } else {
                            return BitmapUtils.getDrawable(getContext(), R.drawable.ic_qr);
                        }
                    } else {
                        if (isQrPayment()) {
                            return BitmapUtils.getDrawable(getContext(), R.drawable.ic_qr);
                        } else {
                            return BitmapUtils.getDrawable(getContext(), R.drawable.ic_bank_card);
                        }
                    }
                } else {
                    // Reached with a bonus but no positive cashless or card sum, so the option
                    // flags decide. useGooglePay reads the options here, unlike isGooglePay, which
                    // asks the coordinator about the order.
                    if (paymentOptions.useGooglePay()) {
                        return DrawableUtils.getDrawable(getContext(), R.drawable.ic_google_pay_mark_800_gray);
                    } else if (isQrPayment()) {
                        return BitmapUtils.getDrawable(getContext(), R.drawable.ic_qr);
                    } else if (paymentOptions.useCard()) {
                        CardForStorage selectedCard = findCardById(getSelectedCardId());
                        if (selectedCard != null) {
                            if (selectedCard.isBrandVisa()) {
                                return getDrawableById(R.drawable.ic_visa);
                            } else if (selectedCard.isBrandMasterCard()) {
                                return getDrawableById(R.drawable.ic_mastercard);
                            } else if (isSberPay()) {
                                return getDrawableById(R.drawable.ic_sberpay_logo_04);
                            } else if (isSbpPayment()) {
                                return getDrawableById(R.drawable.ic_sbp);
                            } else {
                                return BitmapUtils.getDrawable(getContext(), R.drawable.ic_bank_card);
                            }
                        } else {
                            return BitmapUtils.getDrawable(getContext(), R.drawable.ic_bank_card);
                        }
                    } else if (paymentOptions.useCashless()) {
                        ClientInfo clientInfo = getClientInfoFromOrder();
                        if (clientInfo != null) {
                            if (clientInfo.isEntityClientType()) {
                                return BitmapUtils.getDrawable(getContext(), R.drawable.ic_acc_business_large);
                            } else {
                                return BitmapUtils.getDrawable(getContext(), R.drawable.ic_individual);
                            }
                        }
                    } else {
                        return BitmapUtils.getDrawable(getContext(), R.drawable.ic_cash);
                    }
                }
            } else {

                // Without a bonus, a positive cash sum wins even when a card or cashless sum is
                // also positive. isQrPayment can still turn it into the QR icon, because it needs
                // only the QR flag and a card sum. Example: cash 200 and card 300 with the QR
                // system flag give ic_qr.
                if (paymentOptions.getCashSum() > 0) {
                    if (isQrPayment()) {
                        return BitmapUtils.getDrawable(getContext(), R.drawable.ic_qr);
                    }
                    return BitmapUtils.getDrawable(getContext(), R.drawable.ic_cash);
                } else if (paymentOptions.getCashlessSum() > 0) {
                    ClientInfo clientInfo = getClientInfoFromOrder();

                    if (clientInfo == null) {
                        return BitmapUtils.getDrawable(getContext(), R.drawable.ic_individual);
                    }

                    if (clientInfo.isEntityClientType()) {
                        if (paymentOptions.getCashSum() == 0) {
                            return BitmapUtils.getDrawable(getContext(), R.drawable.ic_acc_business_large);
                        }

                        return BitmapUtils.getDrawable(getContext(), R.drawable.ic_cash);
                    } else if (clientInfo.isIndividualClientType()
                            || clientInfo.isFamilyAccountForSimpleUser()
                            || clientInfo.isFamilyAccountForSuperUser()) {
                        if (paymentOptions.getCashSum() == 0) {
                            return BitmapUtils.getDrawable(getContext(), R.drawable.ic_individual);
                        }
                        return BitmapUtils.getDrawable(getContext(), R.drawable.ic_cash);
                    }

                } else if (paymentOptions.getCardSum() > 0) {


                    // In the card branch without a bonus the order is: card-paid order, QR,
                    // isSberPay, isSbpPayment, then the saved card's brand, falling back to the
                    // bank-card or QR icon when no card is found.
                    if (isGooglePay()) {
                        return DrawableUtils.getDrawable(getContext(), R.drawable.ic_google_pay_mark_800_gray);
                    }

                    if (isQrPayment()) {
                        return BitmapUtils.getDrawable(getContext(), R.drawable.ic_qr);
                    }


                    if (isSberPay()) {
                        return getDrawableById(R.drawable.ic_sberpay_logo_04);
                    } else if (isSbpPayment()) {
                        return getDrawableById(R.drawable.ic_sbp);
                    }

                    CardForStorage selectedCard = findCardById(getSelectedCardId());

                    if (selectedCard == null) {
                        selectedCard = findCardByIdForOwner(getSelectedCardId(), getClientInfoFromOrder());
                    }

                    if (selectedCard != null) {
                        if (selectedCard.isBrandVisa()) {
                            return getDrawableById(R.drawable.ic_visa);
                        } else if (selectedCard.isBrandMasterCard()) {
                            return getDrawableById(R.drawable.ic_mastercard);
                        } else if (isSberPay()) {
                            return getDrawableById(R.drawable.ic_sberpay_logo_04);
                        } else if (isSbpPayment()) {
                            return getDrawableById(R.drawable.ic_sbp);
                        } else {
                            return BitmapUtils.getDrawable(getContext(), R.drawable.ic_bank_card);
                        }
                    } else {
                        if (isQrPayment()) {
                            return BitmapUtils.getDrawable(getContext(), R.drawable.ic_qr);
                        } else {
                            return BitmapUtils.getDrawable(getContext(), R.drawable.ic_bank_card);
                        }
                    }
                }
            }

        }

        return null;
    }

    /**
     * Every figure and choice in this view goes through here, so setLastLoadedPaymentOptions
     * switches the whole view to that snapshot; the setter redraws nothing, refresh does.
     */
    private PaymentOptions getPaymentOptions() {

        if (lastLoadedPaymentOptions != null) {
            return lastLoadedPaymentOptions;
        }

        return PaymentCoordinator.getInstance().getPaymentOptions();
    }

    /**
     * Returns null unless there is an active order and a nonempty vtm key from VtmGroupManager.
     */
    private String getSelectedCardId() {

        PaymentCoordinator paymentCoordinator = PaymentCoordinator.getInstance();

        CreatedOrder createdOrder = OrderController.getInstance().getActiveOrder();

        String vtmKey = VtmGroupManager.getInstance().getCurrentVtmKey();

        if (createdOrder != null && vtmKey != null && !vtmKey.isEmpty()) {
            // Card stored for this order and key; falls back to the card kept by order id
            String cardId = paymentCoordinator.getCardIdForOrder(String.valueOf(createdOrder.getOrderId()), vtmKey);

            // An empty id from the first lookup also triggers the fallback, and the result may
            // still be null or empty; findCardById treats both as no card.
            if (cardId == null || cardId.isEmpty()) {
                cardId = paymentCoordinator.getOrderCardId(createdOrder.getOrderId());
            }

            return cardId;
        }

        return null;
    }

    /**
     * Text for the name line under the first payment line. For each client type, a card sum above
     * 0 without the QR system returns the order_statistics_card_new string first; otherwise a
     * positive cashless sum returns a name. A super-user family account shows the order's client
     * name and customer, joined by one space, for orders that are neither normal nor family-owner.
     * A simple-user family account shows them for family-member orders. It returns null when
     * options, client or active order is missing, or when neither sum applies.
     */
    private String getSubtitle() {

        ClientInfo clientInfo = getClientInfoFromOrder();
        PaymentOptions paymentOptions = getPaymentOptions();
        CreatedOrder createdOrder = OrderController.getInstance().getActiveOrder();

        if (paymentOptions != null && clientInfo != null && createdOrder != null) {

            if (clientInfo.isEntityClientType()) {
                if (paymentOptions.getCardSum() > 0 && !paymentOptions.isQrPaymentSystem()) {
                    return getResources().getString(R.string.order_statistics_card_new);
                }

                if (paymentOptions.getCashlessSum() > 0) {
                    return clientInfo.getName();
                }

            } else if (clientInfo.isFamilyAccountForSuperUser()) {

                if (paymentOptions.getCardSum() > 0 && !paymentOptions.isQrPaymentSystem()) {
                    return getResources().getString(R.string.order_statistics_card_new);
                }

                if (paymentOptions.getCashlessSum() > 0) {
                    if (createdOrder.isNormalOrder() || createdOrder.isFamilyOwnerOrder()) {
                        return clientInfo.getName();
                    } else {
                        return String.format("%1$s %2$s", createdOrder.getClientName(), createdOrder.getCustomer());
                    }
                }
            } else if (clientInfo.isFamilyAccountForSimpleUser()) {

                if (paymentOptions.getCardSum() > 0 && !paymentOptions.isQrPaymentSystem()) {
                    return getResources().getString(R.string.order_statistics_card_new);
                }

                if (paymentOptions.getCashlessSum() > 0) {
                    if (createdOrder.isFamilyMemberOrder()) {
                        return String.format("%1$s %2$s", createdOrder.getClientName(), createdOrder.getCustomer());
                    }

                    return clientInfo.getName();
                }

            } else {

                if (paymentOptions.getCardSum() > 0 && !paymentOptions.isQrPaymentSystem()) {
                    return getResources().getString(R.string.order_statistics_card_new);
                }

                if (paymentOptions.getCashlessSum() > 0) {
                    return clientInfo.getName();
                }
            }
        }

        return null;
    }

    /**
     * Heading of the first payment line. When a cashless or card sum is positive, it is the QR
     * title if the QR system is flagged, and otherwise a label for the client type. Without such a
     * sum it is the cash label. A super-user family account gets the same individual label as the
     * default case, while a simple-user family account gets the family message.
     */
    private String getTitle() {

        PaymentOptions paymentOptions = getPaymentOptions();
        ClientInfo clientInfo = getClientInfoFromOrder();

        if (paymentOptions != null && clientInfo != null) {

            if (paymentOptions.getCashlessSum() > 0 || paymentOptions.getCardSum() > 0) {

                if (!paymentOptions.isQrPaymentSystem()) {

                    if (clientInfo.isEntityClientType()) {
                        return getResources().getString(R.string.activity_balance_item_client_type_entity);
                    } else if (clientInfo.isFamilyAccountForSuperUser()) {
                        return getResources().getString(R.string.activity_balance_item_client_type_individual);
                    } else if (clientInfo.isFamilyAccountForSimpleUser()) {
                        return getResources().getString(R.string.nav_item_favorites_family_msg);
                    } else {
                        return getResources().getString(R.string.activity_balance_item_client_type_individual);
                    }
                } else {
                    return getResources().getString(R.string.select_payment_options_qr);
                }
            } else {
                return getResources().getString(R.string.statistics_cash_text);
            }
        }

        return null;
    }

    /**
     * Main cost when there is no bonus. For cash split with cashless or card, only the cash part
     * plus commission is shown; otherwise the total plus commission. Example: total 500, cash 200,
     * card 300 and commission 15 give 215, while 500 paid fully by card with commission 15 gives
     * 515. Null options give an empty string.
     */
    private String getTotalOrderCost() {

        PaymentOptions paymentOptions = getPaymentOptions();

        if (paymentOptions != null) {

            double totalSum = paymentOptions.getTotalSum();
            double cardSum = paymentOptions.getCardSum();
            double cashSum = paymentOptions.getCashSum();
            double cashlessSum = paymentOptions.getCashlessSum();
            double cardCommission = paymentOptions.getCardCommission();

            if (cashSum > 0 && (cashlessSum > 0 || cardSum > 0)) {
                double cost = cashSum;
                cost += cardCommission;
                return formatMoney(cost);
            } else {
                double cost = totalSum;
                cost += cardCommission;
                return formatMoney(cost);
            }
        } else {
            return "";
        }
    }

    /**
     * Full price: total sum plus card commission, or an empty string when there are no options.
     * Example: total 500 and commission 15 format 515.
     */
    private String getTripCost() {

        PaymentOptions paymentOptions = getPaymentOptions();

        if (paymentOptions != null) {
            double cost = paymentOptions.getTotalSum();
            cost += paymentOptions.getCardCommission();
            return formatMoney(cost);
        } else {
            return "";
        }
    }

    /**
     * Amount left after the bonus: the first positive of cash, cashless and card, plus commission.
     * Example: bonus 100, cash 0, cashless 0, card 400 and commission 10 give 410. With no bonus
     * or no positive part it formats 0 instead of returning an empty string.
     */
    private String getWithBonusCost() {

        PaymentOptions paymentOptions = getPaymentOptions();

        if (paymentOptions != null && paymentOptions.getBonusSum() > 0) {

            double cashSum = paymentOptions.getCashSum();
            double cashlessSum = paymentOptions.getCashlessSum();
            double cardSum = paymentOptions.getCardSum();
            double cardCommission = paymentOptions.getCardCommission();

            if (cashSum > 0) {
                double cost = cashSum;
                cost += cardCommission;
                return formatMoney(cost);
            } else if (cashlessSum > 0) {
                double cost = cashlessSum;
                cost += cardCommission;
                return formatMoney(cost);
            } else if (cardSum > 0) {
                double cost = cardSum;
                cost += cardCommission;
                return formatMoney(cost);
            }
        }

        return formatMoney(0);
    }

    /**
     * Captures detailContainer's height and the draggable container's top on the first global
     * layout after registration, then unregisters, so later layout passes do not overwrite them.
     */
    private void observeDraggableLayout() {
        getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                getViewTreeObserver().removeOnGlobalLayoutListener(this);

                maxSize = AnimationHelper.getViewHeight(detailContainer);

                draggableTop = draggableContainer.getTop();
            }
        });
    }

    /**
     * Unlike getTitle, it has no super-user or QR case. A null client gives an empty string, which
     * updateSecondPaymentLine still shows, because it hides only a null name with a zero amount.
     */
    private String getPaymentTypeTitle(ClientInfo clientInfo) {
        if (clientInfo != null) {
            if (clientInfo.isEntityClientType()) {
                return getResources().getString(R.string.activity_balance_item_client_type_entity);
            } else if (clientInfo.isFamilyAccountForSimpleUser()) {
                return getResources().getString(R.string.nav_item_favorites_family_msg);
            } else {
                return getResources().getString(R.string.activity_balance_item_client_type_individual);
            }
        }

        return "";
    }

    /**
     * An id of 0 returns null without any lookup. A missing resource is reported to ErrorReporter
     * and also yields null, so callers can receive null and the image view then shows nothing.
     */
    private Drawable getDrawableById(int drawableId) {

        if (drawableId == 0) {
            return null;
        }

        Drawable drawable;

        try {
            drawable = ResourcesCompat.getDrawable(getContext().getResources(), drawableId, null);
        } catch (Resources.NotFoundException e) {
            ErrorReporter.getInstance().report(e);
            drawable = null;
        }

        return drawable;
    }

    /**
     * Views must be bound before applyHiddenState and the fill methods touch them. The layout
     * listener is registered before the detail height is zeroed, and the click listener is set
     * last.
     */
    private void initViews() {

        // attachToRoot is true, so the layout's views become children of this view and the
        // findViewById calls in bindViews resolve against them.
        LayoutInflater.from(getContext()).inflate(R.layout.layout_order_new_statistics, this, true);

        bindViews();

        applyHiddenState();

        observeDraggableLayout();

        initDetailState();

        setupInfoClickListener();
    }

    /**
     * Matches ids case-insensitively against the coordinator's saved cards. A null or empty id, or
     * an empty list, returns null. Each listed card's id must be non-null, because
     * equalsIgnoreCase is called on it.
     */
    private CardForStorage findCardById(String cardId) {

        if (cardId != null && !cardId.isEmpty()) {

            List<CardForStorage> cards = PaymentCoordinator.getInstance().getSavedCards();

            if (cards != null && !cards.isEmpty()) {
                for (CardForStorage card : cards) {
                    if (card != null && card.getCardId().equalsIgnoreCase(cardId)) {
                        return card;
                    }
                }
            }
        }

        return null;
    }

    /**
     * Same case-insensitive match, limited to the cards the coordinator lists for the owner's
     * payment gate owner id; a null owner or empty id returns null.
     */
    private CardForStorage findCardByIdForOwner(String id, ClientInfo owner) {

        if (id != null && !id.isEmpty() && owner != null) {
            List<CardForStorage> cards = PaymentCoordinator.getInstance().getCardsByOwner(owner.getPaymentGateOwnerId());

            if (cards != null && !cards.isEmpty()) {
                for (CardForStorage card : cards) {
                    if (card != null && card.getCardId().equalsIgnoreCase(id)) {
                        return card;
                    }
                }
            }
        }

        return null;
    }

    /**
     * Uses the coordinator's formatMoney when OrderController reports the timer enabled, and
     * formatSum otherwise. Every money string here passes through this method except the bonus and
     * commission rows, which apply getSumFormat directly.
     */
    private String formatMoney(double cost) {

        if (OrderController.getInstance().isTimerEnabled()) {
            return PaymentCoordinator.getInstance().formatMoney(cost);
        }

        return PaymentCoordinator.getInstance().formatSum(cost);
    }

    /**
     * Looks up each child by id after inflation. The second payment line and the name label start
     * GONE and appear only when a row updater shows them.
     */
    private void bindViews() {
        statisticsRoot = findViewById(R.id.statistics_root);

        titleView = findViewById(R.id.statistics_title);

        infoButton = findViewById(R.id.statistics_info);

        iconView = findViewById(R.id.statistics_icon);
        secondIconView = findViewById(R.id.statistics_icon_2);

        costView = findViewById(R.id.statistics_cost);
        fullCostView = findViewById(R.id.statistics_full_cost);
        // The full price is shown crossed out
        fullCostView.setPaintFlags(fullCostView.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);

        detailContainer = findViewById(R.id.statistics_detail_container);

        totalCostLabel = findViewById(R.id.statistics_total_cost_lable);
        totalCostValue = findViewById(R.id.statistics_total_cost_value);

        bonusCostLabel = findViewById(R.id.statistics_bonus_cost_lable);
        bonusCostValue = findViewById(R.id.statistics_bonus_cost_value);

        paymentTypeLabel = findViewById(R.id.statistics_payment_type_lable);
        paymentTypeValue = findViewById(R.id.statistics_payment_type_value);
        paymentType2LineLabel = findViewById(R.id.statistics_payment_type_2_line_lable);
        paymentType2LineLabel.setVisibility(GONE);
        paymentType2LineValue = findViewById(R.id.statistics_payment_type_2_line_value);
        paymentType2LineValue.setVisibility(GONE);
        paymentTypeNameLabel = findViewById(R.id.statistics_payment_type_name_lable);
        paymentTypeNameLabel.setVisibility(GONE);

        timeLabel = findViewById(R.id.statistics_time_lable);
        timeValue = findViewById(R.id.statistics_time_value);

        distLabel = findViewById(R.id.statistics_dist_lable);
        distValue = findViewById(R.id.statistics_dist_value);

        draggableContainer = findViewById(R.id.statistics_draggable_container);

        paymentCommLabel = findViewById(R.id.statistics_payment_comm_lable);
        commValue = findViewById(R.id.statistics_comm_value);
    }

    /**
     * Same test that updateBonusRow uses, so the header's struck-through price and the bonus row
     * follow the same bonus sum.
     */
    private boolean hasBonus() {
        PaymentOptions paymentOptions = getPaymentOptions();

        return paymentOptions != null && paymentOptions.getBonusSum() > 0;
    }


    /**
     * Decided by the coordinator's isCardPaid for the active order's id rather than by the
     * PaymentOptions flags; false when there is no active order.
     */
    private boolean isGooglePay() {

        CreatedOrder createdOrder = OrderController.getInstance().getActiveOrder();

        return createdOrder != null && PaymentCoordinator.getInstance().isCardPaid(createdOrder.getOrderId());
    }

    /**
     * Like isSberPay and isSbpPayment below, it needs a positive card sum besides the system flag,
     * so a flagged system with only cash or cashless reads as false.
     */
    private boolean isQrPayment() {

        PaymentOptions paymentOptions = getPaymentOptions();

        return paymentOptions != null
                && paymentOptions.isQrPaymentSystem()
                && paymentOptions.getCardSum() > 0;
    }

    private boolean isSberPay() {

        PaymentOptions paymentOptions = getPaymentOptions();

        return paymentOptions != null
                && paymentOptions.isSberPaymentSystem()
                && paymentOptions.getCardSum() > 0;
    }

    private boolean isSbpPayment() {

        PaymentOptions paymentOptions = getPaymentOptions();

        return paymentOptions != null
                && paymentOptions.isSbpPaymentSystem()
                && paymentOptions.getCardSum() > 0;
    }

    /**
     * Disables the button first to block repeated taps. With a listener and a current item, it
     * saves the item to HistoryProvider, starts the history activity and re-enables the button
     * after 1000 ms. With a listener but no item, it calls the listener, and the button stays
     * disabled until setHistoryButtonEnabled(true) is called. With no listener the button also
     * stays disabled.
     */
    private void onHistoryButtonClick(View view) {

        setHistoryButtonEnabled(false);

        if (listener != null) {

            if (currentHistoryItem != null) {

                HistoryProvider.getInstance().saveItem(currentHistoryItem);

                boolean tariffListEnabled = currentHistoryItem != null;

                OrdersHistoryActivity.start(getContext(), tariffListEnabled, null);

                // The no-argument Handler binds to the current thread's looper, here the UI
                // thread, since this runs inside a click callback.
                new Handler().postDelayed(this::enableHistoryButton, 1000);
            } else {
                listener.onHistoryRequested();
            }
        }
    }

    private void enableHistoryButton() {
        setHistoryButtonEnabled(true);
    }

    /**
     * Fills the first payment line: heading, the name beneath it and the amount. An empty heading
     * leaves the label INVISIBLE so it keeps its space, while an empty name becomes GONE, which
     * gives the time row its other margin in updateTime. In the hidden state only the name is
     * cleared, and label and value keep the GONE set by applyHiddenState.
     */
    private void updatePaymentRow(String paymentName, String personName, double payment) {
        if (hidden) {
            paymentTypeNameLabel.setText(null);
            paymentTypeNameLabel.setVisibility(View.GONE);
        } else {
            if (!TextUtils.isEmpty(paymentName)) {
                paymentTypeLabel.setText(paymentName);
                paymentTypeLabel.setVisibility(View.VISIBLE);
            } else {
                paymentTypeLabel.setText(null);
                paymentTypeLabel.setVisibility(View.INVISIBLE);
            }

            if (!TextUtils.isEmpty(personName)) {
                paymentTypeNameLabel.setText(personName);
                paymentTypeNameLabel.setVisibility(View.VISIBLE);
            } else {
                paymentTypeNameLabel.setText(null);
                paymentTypeNameLabel.setVisibility(View.GONE);
            }

            paymentTypeValue.setText(formatMoney(payment));
            paymentTypeValue.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Hides the first line when the view is hidden, or when called with a null name and a zero
     * amount, the pair updatePaymentRows passes to clear it. Otherwise it shows both views, and a
     * null name with a nonzero amount leaves the label empty.
     */
    private void updateFirstPaymentLine(String paymentName, double payment) {

        if (hidden || (paymentName == null && payment == 0)) {
            paymentTypeLabel.setVisibility(GONE);
            paymentTypeValue.setVisibility(GONE);
        } else {
            paymentTypeLabel.setText(paymentName);
            paymentTypeValue.setText(formatMoney(payment));

            paymentTypeLabel.setVisibility(VISIBLE);
            paymentTypeValue.setVisibility(VISIBLE);
        }
    }

    /**
     * Same rule for the second line; updatePaymentRows calls it with a null name and 0 at the
     * start of every pass to reset it.
     */
    private void updateSecondPaymentLine(String paymentName, double payment) {

        if (hidden || (paymentName == null && payment == 0)) {
            paymentType2LineLabel.setVisibility(GONE);
            paymentType2LineValue.setVisibility(GONE);
        } else {
            paymentType2LineLabel.setText(paymentName);
            paymentType2LineValue.setText(formatMoney(payment));

            paymentType2LineLabel.setVisibility(VISIBLE);
            paymentType2LineValue.setVisibility(VISIBLE);
        }
    }

    /**
     * Redraws the header and rows from current data. It neither measures maxSize or draggableTop
     * again nor applies the hidden state again.
     */
    public void refresh() {
        updateHeaderAndCost();
        updateAllRows();
    }

    /**
     * Returns the detail container that initDetailState sets to height 0.
     */
    public View getDetailView() {
        return detailContainer;
    }

    /**
     * 0 until the first global layout has run.
     */
    public int getDraggableTop() {
        return draggableTop;
    }

    public View getDraggableView() {
        return draggableContainer;
    }

    /**
     * Measured detail height, which stays 0 until the first global layout.
     */
    public int getMaxSize() {
        return maxSize;
    }

    /**
     * Collapsed height, matching the 0 that initDetailState sets.
     */
    public int getMinSize() {
        return 0;
    }

    public boolean isCollapsed() {
        return collapsed;
    }

    /**
     * Only records the flag; no view changes.
     */
    public void setCollapsed(boolean collapsed) {
        this.collapsed = collapsed;
    }

    /**
     * A non-null item makes the info button open history directly; null sends taps to the
     * listener.
     */
    public void setCurrentHistoryItem(OrdersHistoryItem historyItem) {
        this.currentHistoryItem = historyItem;
    }

    /**
     * Sets clickable, focusable and enabled together. The argument must not be null, because it is
     * unboxed for each call.
     */
    public void setHistoryButtonEnabled(Boolean enabled) {
        infoButton.setClickable(enabled);
        infoButton.setFocusable(enabled);
        infoButton.setEnabled(enabled);
    }

    /**
     * Takes effect on the next refresh; nothing is redrawn here.
     */
    public void setLastLoadedPaymentOptions(PaymentOptions paymentOptions) {
        this.lastLoadedPaymentOptions = paymentOptions;
    }

    public void setListener(HistoryListener listener) {
        this.listener = listener;
    }

    /**
     * Called from the info button when a listener is registered but no current history item is
     * set.
     */
    public interface HistoryListener {
        void onHistoryRequested();
    }
}
