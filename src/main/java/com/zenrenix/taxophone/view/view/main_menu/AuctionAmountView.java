/*
 * Shows an editable trip-price field for an auction order, with step buttons, a hint listing the
 * crew type's minimum and maximum, and an info line that turns red when the price is out of
 * bounds. updateView copies the cost from PaymentCoordinator, or from the payment options in
 * SELECT_CREW mode, into the field, falls back to a default amount, and then validates. Each text
 * change re-parses the field, recolours it and reports the error state to the AuctionListener. The
 * display mode must be set before updateView, because the crew type, the default amount and the
 * cost source all branch on it. auctionValue keeps the last parsed amount and is the base for each
 * step click, while ignoreTextChanges decides whether a text change may update it.
 */
package com.zenrenix.taxophone.view.view.main_menu;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Paint;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.zenrenix.taxophone.R;
import com.zenrenix.taxophone.provider.crew_types_provider.models.CrewType;
import com.zenrenix.taxophone.provider.order_provider.models.order_models.CreatedOrder;
import com.zenrenix.taxophone.provider.order_provider.models.preliminary_cost_calculating_models.OrderPreliminaryInfo;
import com.zenrenix.taxophone.provider.payment_provider.models.PaymentOptions;
import com.zenrenix.taxophone.utils.BitmapUtils;

import formatting.NumberFormats;
import df.MathUtils;
import formatting.AmountFormatter;
import util.MessageFormatter;

import java.text.DecimalFormat;
import java.text.ParseException;

import menu.BaseMenuView;

import crewtypes.CrewTypeManager;

import reporting.ErrorReporter;

import payment.checkout.PaymentCoordinator;

import app.order.OrderController;

/**
 * Класс вью для ввода стоимости поездки.
 * Использование:
 * <p>
 * 1) создать вью и добавить в необходимую вью
 * 2) обязатьельно указать {@link #setDisplayMode(DisplayMode)}
 * 3) при необходимости слушатель {@link #setListener(AuctionListener)}
 * <p> Для получения значения в {@link #getValue()}
 */
public class AuctionAmountView extends BaseMenuView {

    private TextView titleView;
    private EditText amountEdit;
    private TextView hintView;
    private View minusButton;
    private View plusButton;
    private TextView infoView;
    /**
     * Visible only in SELECT_CREW mode; the host gets it through getDraggableView.
     */
    private FrameLayout draggableContainer;
    /**
     * Shown only on the main screen while OrderController reports the auction as disabled.
     */
    private TextView backToTariffView;

    /**
     * Дефолтное состояние вью;
     */
    private DisplayMode displayMode = DisplayMode.UNKNOWN;

    /**
     * Если false, то не обновляет текущую автоцену
     */
    private boolean ignoreTextChanges = true;

    /**
     * Receives ready, error-state and cost-change callbacks; release sets it back to null.
     */
    private AuctionListener listener;

    /**
     * Shared by every AmountFormatter built in applyDefaultAmount, applyPreliminaryCost and set.
     */
    public static final DecimalFormat decimalFormat = NumberFormats.getAmountFormat();

    /**
     * Результирующее значение стоимости.
     */
    private Double auctionValue;

    /**
     * Наличие/отсутствие ошибки по валидности цены
     */
    private boolean validState = true;

    /**
     * Until setDisplayMode is called the mode is UNKNOWN, so getCurrentCrewType returns null and
     * validation, hints and step buttons do nothing.
     */
    public AuctionAmountView(Context context) {
        super(context);
        initLayout();
    }

    public boolean canClose() {
        // для любой ситуации всегда true
        return true;
    }

    @Override
    public void updateView() {
        // The back-to-tariff link is hidden when the auction is enabled in OrderController or the
        // view is not on the main screen.
        boolean hideBackButton = OrderController.getInstance().isAuctionEnabled()
                || displayMode != DisplayMode.MAIN_SCREEN;
        backToTariffView.setVisibility(hideBackButton ? View.GONE : View.VISIBLE);
        draggableContainer.setVisibility(displayMode == DisplayMode.SELECT_CREW ? View.VISIBLE : View.GONE);
        titleView.setText(getHeader());
        hintView.setText(getHint());
        double value = getValue();
        double cost = getAuctionCost();
        // Only a positive coordinator cost overrides the field; for example, field 200 and cost
        // 250 rewrites the field and auctionValue to 250, while a cost of 0 leaves the typed text
        // alone.
        if (value != cost && cost > 0) {
            // синхронизировать внутреннее значение со значением в контроллере
            set(cost);
        }
        boolean isEmpty = isAmountEmpty();
        boolean isApplied = isAuctionEnabled();
        // Runs after the sync above, so when the field is empty or PaymentCoordinator reports no
        // auction, the default amount replaces whatever set wrote.
        if (isEmpty || !isApplied) {
            // сетим дефолтную сумму для заказа
            applyDefaultAmount();
        }
        // The payment-system string from PaymentCoordinator is used as the format pattern for the
        // amount in both branches below.
        String currency = PaymentCoordinator.getInstance().getPaymentSystem();
        // A field holding exactly "0" is replaced by the crew-type minimum; any other text is
        // re-parsed through getValue and formatted again.
        if (amountEdit.getText() != null && amountEdit.getText().toString().equals("0")) {
            amountEdit.setText(String.format(currency, getMinValue()));
        } else {
            amountEdit.setText(String.format(currency, getValue()));
        }
        // The step buttons appear only when the current crew type has a positive auction step.
        if (hasAuctionStep()) {
            minusButton.setVisibility(VISIBLE);
            plusButton.setVisibility(VISIBLE);
        } else {
            minusButton.setVisibility(GONE);
            plusButton.setVisibility(GONE);
        }
        // Validation runs last so it checks the final text written above.
        updateValidation();
    }

    /**
     * Возвращает контейнер для перетаскивания.
     *
     * @return View для скрола.
     */
    public View getDraggableView() {
        return draggableContainer;
    }

    /**
     * Возвращает view редактирования стоимости.
     *
     * @return view с полем ввода суммы для аукциона.
     */
    public View getEditView() {
        return amountEdit;
    }

    /**
     * Возвращает минимальную сумму по запросу
     */
    public double getMinValue() {
        // Takes the selected crew type's cost from OrderController and clamps anything
        // non-positive to 0; for example, -5 gives 0.
        double amount = OrderController.getInstance().getSelectedCrewTypeCost();
        if (amount > 0) {
            return amount;
        } else {
            return 0;
        }
    }

    /**
     * Возвращает актуальную стоимость поездки.
     *
     * @return актуальная стоимость.
     */
    public double getValue() {
        // Parses the text with MathUtils' grouping and decimal separators; null, empty,
        // non-positive or unparsable text all yield 0, and a parse failure is reported without
        // being rethrown.
        if (amountEdit.getText() != null) {
            String sum = amountEdit.getText().toString();
            if (!sum.isEmpty()) {
                char g = MathUtils.getGroupingSeparator().charAt(0);
                char d = MathUtils.getDecimalSeparator().charAt(0);
                try {
                    Number amount = MathUtils.parseNumber(sum, d, g);
                    if (amount != null && amount.doubleValue() > 0) {
                        return amount.doubleValue();
                    }
                } catch (ParseException exception) {
                    ErrorReporter.getInstance().report(exception);
                }
            }
        }
        return 0;
    }

    /**
     * Очищает поля ввода вью.
     */
    public void clearAmount() {
        // While the flag is false the watcher's onTextChanged skips updating auctionValue, so the
        // previous amount survives the clear; afterTextChanged still revalidates.
        ignoreTextChanges = false;
        amountEdit.setText(null);
        ignoreTextChanges = true;
    }

    /**
     * Установка режима работы вью.
     */
    public void setDisplayMode(DisplayMode displayMode) {
        // Must be called before updateView; see the modes in DisplayMode.
        this.displayMode = displayMode;
    }

    /**
     * Установка слушателя вью.
     *
     * @param listener слушатель.
     */
    public void setListener(AuctionListener listener) {
        this.listener = listener;
    }

    /**
     * Стоимость аукциона из вариантов оплаты или из контроллера оплаты.
     *
     * @return стоимость аукциона.
     */
    private double getAuctionCost() {
        // In SELECT_CREW mode the payment options' total wins when present; every other case uses
        // the coordinator's auction cost.
        if (displayMode == DisplayMode.SELECT_CREW) {
            PaymentOptions paymentOptions = PaymentCoordinator.getInstance().getPaymentOptions();
            if (paymentOptions != null) {
                return paymentOptions.getTotalSum();
            }
        }
        return PaymentCoordinator.getInstance().getAuctionCost();
    }

    /**
     * Получение описания вью c условиями.
     *
     * @return описание.
     */
    private String getHeader() {
        String msg = getResources().getString(R.string.auction_your_price_msg);
        return MessageFormatter.format(msg);
    }

    /**
     * Получение подсказки с указанием минимальной/максимальной суммы поездки.
     *
     * @return подсказка.
     */
    private String getHint() {
        // Each part is added only when its bound is positive, and null is returned when there is
        // no crew type or neither bound is positive.
        String hint = null;
        CrewType crewType = getCurrentCrewType();
        if (crewType != null) {
            double minAuctionCost = crewType.getMinAuctionCost();
            double maxAuctionCost = crewType.getMaxAuctionCost();
            String payment = PaymentCoordinator.getInstance().getPaymentSystem();
            String minHint = "";
            if (minAuctionCost > 0) {
                String message = getResources().getString(R.string.auction_min_hint);
                String minValue = String.format(payment, minAuctionCost);
                minHint = String.format(message, minValue);
            }
            String maxHint = "";
            if (maxAuctionCost > 0) {
                String message = getResources().getString(R.string.auction_max_hint);
                String maxValue = String.format(payment, maxAuctionCost);
                maxHint = String.format(message, maxValue);
            }
            // trim removes the gap when only one part exists; for example, min 0 and max 500
            // leaves just the maximum text.
            String common = String.format("%s %s", minHint, maxHint).trim();
            if (!common.isEmpty()) {
                hint = common;
            }
        }
        return hint;
    }

    /**
     * Сеттит дефолтную сумму для заказа
     */
    private void applyDefaultAmount() {
        // A negative default leaves the field untouched. setText here is not wrapped by
        // ignoreTextChanges, so with a listener present the watcher also updates auctionValue.
        double defValue = getDefaultRequestAmount();
        if (defValue >= 0) {
            AmountFormatter numberFormatter = new AmountFormatter(decimalFormat,
                    PaymentCoordinator.getInstance().getSequenceNumber());
            final String defaultValueStr = String.valueOf(defValue);
            numberFormatter.format(defaultValueStr, defValue);
            amountEdit.setText(numberFormatter.format(defaultValueStr, defValue));
        }
    }

    /**
     * @return текущий тип экипажа.
     */
    private CrewType getCurrentCrewType() {
        // MAIN_SCREEN uses the globally selected crew type; SELECT_CREW looks up the crew group of
        // the active order and returns null when there is no active order.
        if (displayMode == DisplayMode.MAIN_SCREEN) {
            return CrewTypeManager.getInstance().getSelectedCrewType();
        } else if (displayMode == DisplayMode.SELECT_CREW) {
            CreatedOrder order = OrderController.getInstance().getActiveOrder();
            if (order != null) {
                return CrewTypeManager.getInstance().getCrewType(order.getCrewGroupId());
            }
        }
        return null;
    }

    /**
     * Возвращает значение для автоподстановки в поле ввода.
     * На главном экране — аукционная стоимость, если задана, иначе минимальная;
     * в остальных режимах — итоговая сумма из вариантов оплаты.
     */
    private double getDefaultRequestAmount() {
        if (displayMode == DisplayMode.MAIN_SCREEN) {
            double auctionPrice = PaymentCoordinator.getInstance().getAuctionCost();
            // For example, auction cost 0 and selected crew cost 300 gives 300.
            if (auctionPrice > 0) {
                return auctionPrice;
            }
            return getMinValue();
        }
        return PaymentCoordinator.getInstance().getPaymentOptions().getTotalSum();
    }

    /**
     * Уведомляет слушателя о готовности суммы.
     */
    private void notifyListenerReady() {
        if (listener != null) {
            listener.onAmountReady();
        }
    }

    /**
     * Подсвечивает поле ввода при ошибке и уведомляет слушателя.
     *
     * @param state признак ошибки.
     */
    private void setErrorState(boolean state) {
        // Tints the field with the error or accent colour and records validState, which
        // isAmountAcceptable reads.
        if (state) {
            ColorStateList stateList = ColorStateList
                    .valueOf(ContextCompat.getColor(getContext(), R.color.error_mark_color));
            amountEdit.setBackgroundTintList(stateList);
            amountEdit.setTextColor(ContextCompat.getColor(getContext(), R.color.error_mark_color));
            validState = false;
        } else {
            ColorStateList stateList = ColorStateList
                    .valueOf(ContextCompat.getColor(getContext(), R.color.accent));
            amountEdit.setBackgroundTintList(stateList);
            amountEdit.setTextColor(ContextCompat.getColor(getContext(), R.color.vtm_info_text_color));
            validState = true;
        }
        if (listener != null) {
            // The listener gets true only when the state is an error and the field is not empty,
            // so a cleared field never reports an error.
            boolean error = !state || isAmountEmpty() ? false : true;
            listener.onErrorStateChanged(error);
        }
    }

    /**
     * Swaps the info line between the error message and the plain description; the first call also
     * reveals it, since bindViews hides it.
     */
    private void setInfo(boolean isError) {
        if (isError) {
            infoView.setText(R.string.auction_cost_error_msg);
            infoView.setTextColor(ContextCompat.getColor(getContext(), R.color.error_mark_color));
        } else {
            infoView.setText(R.string.auction_view_desc);
            infoView.setTextColor(ContextCompat.getColor(getContext(), R.color.order_history_text_color));
        }
        infoView.setVisibility(VISIBLE);
    }

    /**
     * Инициализирует стандартную вью.
     */
    private void initLayout() {
        // The inflation must come before binding, and binding before the watcher and button setup,
        // because those steps use the bound fields.
        LayoutInflater inflater = LayoutInflater.from(getContext());
        inflater.inflate(R.layout.layout_select_crew_amnt_view, this, true);
        bindViews();
        setupTextWatcher();
        setupStepButtons();
        setupBackButton();
    }

    /**
     * Привязывает вьюшки.
     */
    private void bindViews() {
        titleView = findViewById(R.id.view_title);
        amountEdit = findViewById(R.id.request_view_amnt);
        hintView = findViewById(R.id.request_view_hint);
        hintView.setGravity(Gravity.CENTER_HORIZONTAL);
        minusButton = findViewById(R.id.auction_amount_minus);
        plusButton = findViewById(R.id.auction_amount_plus);
        infoView = findViewById(R.id.auction_info);
        infoView.setVisibility(GONE);
        draggableContainer = findViewById(R.id.draggable_container);
        backToTariffView = findViewById(R.id.back_to_tariff);
        backToTariffView.setText(R.string.auction_back_to_tariff);
        backToTariffView.setPaintFlags(backToTariffView.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
    }

    /**
     * Включен ли аукцион.
     *
     * @return признак включеного аукциона.
     */
    private boolean isAuctionEnabled() {
        return PaymentCoordinator.getInstance().isAuction();
    }

    /**
     * Пуста ли введённая сумма.
     *
     * @return true - если ввод не начат.
     */
    private boolean isAmountEmpty() {
        // Null text counts as not empty here, so only an existing empty string is treated as
        // empty.
        return amountEdit.getText() != null && amountEdit.getText().toString().isEmpty();
    }

    /**
     * {@link TextView.OnEditorActionListener}
     */
    private boolean onEditorAction(TextView textView, int actionId, KeyEvent event) {
        // Done clears focus and hides the keyboard; returning true consumes every action id, not
        // just Done.
        switch (actionId) {
            case EditorInfo.IME_ACTION_DONE:
                amountEdit.clearFocus();
                hideKeyboard(textView);
                break;
        }
        return true;
    }

    /**
     * Слушатель событий при изменении текста в edittext.
     */
    private void setupTextWatcher() {
        amountEdit.addTextChangedListener(new TextWatcher() {

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // The header is refreshed on every change, even when the value update below is
                // skipped.
                titleView.setText(getHeader());
                // auctionValue changes only while ignoreTextChanges is true and a listener is set;
                // set and clearAmount turn the flag off so that their own writes are not parsed
                // here.
                if (!ignoreTextChanges || listener == null) {
                    return;
                }
                auctionValue = getValue();
            }

            @Override
            public void afterTextChanged(Editable s) {
                String value = s.toString();
                int textSize = (int) getResources().getDimension(R.dimen.auction_amount_text_size);
                // Text longer than 16 characters uses the extra-small size and text of 11 to 16
                // characters the small size; for example, a 13-character amount gets the small
                // size.
                if (value.length() > 16) {
                    textSize = (int) getResources()
                            .getDimension(R.dimen.auction_amount_text_size_extra_small);
                } else if (value.length() > 10) {
                    textSize = (int) getResources()
                            .getDimension(R.dimen.auction_amount_text_size_small);
                }
                amountEdit.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
                CrewType current = getCurrentCrewType();
                if (current != null) {
                    double min = current.getMinAuctionCost();
                    double max = current.getMaxAuctionCost();
                    double cost = getValue();
                    // The minus button is disabled while the parsed value is 0 or less.
                    setViewEnabled(minusButton, cost <= 0);
                    // A bound is enforced only when positive; for example, with min 100 and max 0,
                    // a cost of 50 is an error and 5000 is not.
                    boolean isError = ((cost > max) && (max > 0)) || ((cost < min) && (min > 0));
                    setErrorState(isError);
                    setInfo(isError);
                }
            }
        });
        amountEdit.setOnEditorActionListener(this::onEditorAction);
    }

    /**
     * Устанавливает слушатель нажатий для изменения цены поездки.
     */
    private void setupStepButtons() {
        minusButton.setBackground(BitmapUtils
                .getDrawableWithTwoColors(getContext(), R.drawable.ic_sub_value,
                        R.color.accent, R.color.accent_darken));
        minusButton.setOnClickListener(this::onSubtractClick);
        plusButton.setBackground(BitmapUtils.getDrawableWithTwoColors(
                getContext(), R.drawable.ic_add_value,
                R.color.accent, R.color.accent_darken));
        plusButton.setOnClickListener(this::onAddClick);
    }

    /**
     * Устанавливает слушатель нажатия на кнопку "Вернуть тариф".
     */
    private void setupBackButton() {
        backToTariffView.setOnClickListener(this::onBackToTariffClick);
    }

    /**
     * The second argument means disabled: the view is dimmed to 45% alpha and stops being enabled,
     * focusable and clickable.
     */
    private void setViewEnabled(View v, boolean isDisabled) {
        if (v == null) {
            return;
        }
        if (isDisabled) {
            v.setAlpha(0.45f);
            v.setEnabled(false);
            v.setFocusable(false);
            v.setClickable(false);
        } else {
            v.setAlpha(1f);
            v.setEnabled(true);
            v.setFocusable(true);
            v.setClickable(true);
        }
    }

    /**
     * Слушатель нажатия кнопки для уменьшения цены на шаг.
     */
    private void onSubtractClick(View v) {
        // The keyboard is closed and focus dropped before stepping, so the programmatic text is
        // not mixed with an open edit.
        dismissInput();
        amountEdit.clearFocus();
        applyStep(AuctionStep.SUBTRACTION);
    }

    /**
     * Слушатель нажатия кнопки для увеличения цены на шаг.
     */
    private void onAddClick(View v) {
        dismissInput();
        amountEdit.clearFocus();
        applyStep(AuctionStep.ADDITION);
    }

    /**
     * Слушатель нажатия на кнопку "Вернуть тариф".
     */
    private void onBackToTariffClick(View v) {
        // Acts only when OrderController reports the auction as disabled. The listener first gets
        // the preliminary sum from applyPreliminaryCost, then a cost of 0, then onAmountReady.
        if (!OrderController.getInstance().isAuctionEnabled()) {
            applyPreliminaryCost();
            if (listener != null) {
                listener.onCostChanged(0);
            }
            notifyListenerReady();
        }
    }

    /**
     * @return true, если тип экипажа может использовать шаги
     */
    private boolean hasAuctionStep() {
        CrewType current = getCurrentCrewType();
        // The step buttons are shown only when this is true.
        return current != null && current.getAuctionCostStep() > 0;
    }

    /**
     * Устанавливает сумму предварительного расчета цены поездки.
     */
    private void applyPreliminaryCost() {
        double sum;
        // The preliminary cost for the selected crew type is used when both the preliminary info
        // and the crew type exist; otherwise the mode's default request amount is used.
        OrderPreliminaryInfo preliminaryInfo = OrderController.getInstance().getPreliminaryInfo();
        CrewType crewType = CrewTypeManager.getInstance().getSelectedCrewType();
        if (preliminaryInfo == null || crewType == null) {
            sum = getDefaultRequestAmount();
        } else {
            sum = preliminaryInfo.getCostForCrewGroup(crewType).getCost();
        }
        // A negative sum leaves the field as it is, but the listener below is still told that sum.
        if (sum >= 0) {
            AmountFormatter numberFormatter = new AmountFormatter(decimalFormat,
                    PaymentCoordinator.getInstance().getSequenceNumber());
            final String defValue = String.valueOf(sum);
            numberFormatter.format(defValue, sum);
            amountEdit.setText(numberFormatter.format(defValue, sum));
        }
        if (listener != null) {
            listener.onCostChanged(sum);
        }
    }

    /**
     * Steps from auctionValue (0 while it is null) and floors the result at 0; for example, last
     * 150, step 50, min 100: one subtraction gives 100 with no error, a second gives 50 and an
     * error.
     */
    private void applyStep(AuctionStep newAuctionStep) {
        CrewType current = getCurrentCrewType();
        if (current != null) {
            double min = current.getMinAuctionCost();
            double max = current.getMaxAuctionCost();
            double step = current.getAuctionCostStep();
            double last = auctionValue != null ? auctionValue : 0;
            double result = newAuctionStep == AuctionStep.ADDITION ? last + step : last - step;
            result = Math.max(0, result);
            // A zero result clears the error and disables the minus button, since it cannot go
            // lower.
            if (result <= 0) {
                setErrorState(false);
                setInfo(false);
                setViewEnabled(minusButton, true);
            } else if (result < min) {
                setErrorState(true);
                setInfo(true);
                setViewEnabled(minusButton, false);
            } else if (result > max) {
                setErrorState(true);
                setInfo(true);
                setViewEnabled(minusButton, false);
            } else {
                setErrorState(false);
                setInfo(false);
                setViewEnabled(minusButton, false);
            }
            String currency = PaymentCoordinator.getInstance().getPaymentSystem();
            // This setText goes through the text watcher, which re-parses the field, revalidates
            // it and, with a listener set, stores it in auctionValue.
            amountEdit.setText(String.format(currency, result));
        }
    }

    /**
     * Проверяет валидность цены.
     */
    private void updateValidation() {
        // Uses the same positive-bounds rule as afterTextChanged; updateView calls it last.
        CrewType current = getCurrentCrewType();
        if (current != null) {
            double min = current.getMinAuctionCost();
            double max = current.getMaxAuctionCost();
            double cost = getValue();
            setViewEnabled(minusButton, cost <= 0);
            boolean isError = ((cost > max) && (max > 0)) || ((cost < min) && (min > 0));
            setErrorState(isError);
            setInfo(isError);
        }
    }

    /**
     * Сеттит сумму.
     *
     * @param newValue цена.
     */
    private void set(double newValue) {
        // The flag is off during setText so the watcher skips its own parse; auctionValue is then
        // assigned directly from newValue.
        ignoreTextChanges = false;
        int code = PaymentCoordinator.getInstance().getSequenceNumber();
        AmountFormatter numberFormatter = new AmountFormatter(decimalFormat, code);
        final String defValue = String.valueOf(newValue);
        numberFormatter.format(defValue, newValue);
        amountEdit.setText(numberFormatter.format(defValue, newValue));
        auctionValue = newValue;
        ignoreTextChanges = true;
    }

    /**
     * Сбрасывает фокус ввода текста.
     */
    public void dismissInput() {
        hideKeyboard(amountEdit);
        amountEdit.clearFocus();
    }

    /**
     * Подходящая ли цена для заказа.
     *
     * @return true - цена валидна или пустая.
     */
    public boolean isAmountAcceptable() {
        // An empty field is accepted even when the last validation set validState to false.
        return validState || isAmountEmpty();
    }

    /**
     * Lets go of the host: the keyboard is closed and the listener dropped.
     */
    public void release() {
        // Call when the host is torn down, so no callbacks reach it afterwards.
        dismissInput();
        listener = null;
    }

    /**
     * Direction passed to applyStep by the minus and plus buttons.
     */
    private enum AuctionStep {
        ADDITION, SUBTRACTION
    }

    /**
     * UNKNOWN is the initial mode, in which no crew type is resolved.
     */
    public enum DisplayMode {
        MAIN_SCREEN, SELECT_CREW, UNKNOWN
    }

    /**
     * Слушатель событий вью ввода стоимости.
     */
    public interface AuctionListener {

        /**
         * Вызывается после возврата к тарифной стоимости.
         */
        void onAmountReady();

        /**
         * Receives true only for an out-of-bounds amount in a non-empty field.
         */
        void onErrorStateChanged(boolean isInvalid);

        /**
         * Срабатывает при возврате к тарифной стоимости.
         *
         * @param newCost - новая стоимость.
         */
        void onCostChanged(double newCost);
    }
}
