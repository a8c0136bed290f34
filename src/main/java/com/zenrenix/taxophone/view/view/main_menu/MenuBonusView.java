package com.zenrenix.taxophone.view.view.main_menu;

import android.content.Context;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;

import com.zenrenix.taxophone.R;
import com.zenrenix.taxophone.provider.client_info_provider.models.ClientInfo;
import com.zenrenix.taxophone.provider.payment_provider.models.PaymentOptions;
import com.zenrenix.taxophone.provider.payment_provider.models.PaymentOptionsForEdit;
import com.zenrenix.taxophone.view.view.PaymentOptionsListView;

import java.util.Locale;

import client.ClientInfoManager;
import menu.BaseMenuView;
import payment.checkout.PaymentCoordinator;

/**
 * Paying part of an order with bonuses: the bonuses the client may spend, a switch to use them
 * and the sum to spend. The choice is kept in the payment options given to the view (editing an
 * order), else in those of the order being composed, and written into them by saveBonusState.
 */
public class MenuBonusView extends BaseMenuView {

    /**
     * Where the view is shown: in the edit of a created order (the host panel has the Done
     * button) or on the payment screen before ordering (the view has its own back and Done).
     */
    public enum DisplayMode {
        EDIT_ORDER,
        UNCREATED_ORDER
    }

    public interface Listener {
        /**
         * The client's payment data the view shows is ready.
         */
        void onCardsLoaded();

        default void onCardsRefreshed() {
        }

        default void onCardDetached() {
        }

        default void onBonusListItemsRequested() {
        }

        default void onBonusRequestDone() {
        }

        default void onPaymentTypeSelected(PaymentOptionsListView.PaymentType type) {
        }

        /**
         * The view's own back line was tapped (payment screen only).
         */
        default void onBonusBack() {
        }

        /**
         * The view's own Done line was tapped (payment screen only); the choice is saved first.
         */
        default void onBonusDone() {
        }
    }

    private final TextView balanceView;
    private final SwitchCompat useSwitch;
    private EditText sumInput;
    private final TextView backView;
    private final TextView doneView;

    private DisplayMode displayMode = DisplayMode.EDIT_ORDER;
    private Listener listener;
    private PaymentOptionsForEdit paymentOptions;

    public MenuBonusView(Context context) {
        this(context, null);
    }

    public MenuBonusView(Context context, AttributeSet attrs) {
        super(context, attrs);
        LinearLayout content = new LinearLayout(context);
        content.setOrientation(LinearLayout.VERTICAL);
        int padding = getResources().getDimensionPixelSize(R.dimen.dialog_padding);
        content.setPadding(padding, padding, padding, padding);

        backView = new TextView(context);
        backView.setText(R.string.bonus_view_back);
        backView.setOnClickListener(v -> {
            if (listener != null) {
                listener.onBonusBack();
            }
        });
        content.addView(backView);

        balanceView = new TextView(context);
        content.addView(balanceView);

        useSwitch = new SwitchCompat(context);
        useSwitch.setText(R.string.bonus_view_use);
        useSwitch.setOnCheckedChangeListener((button, checked) -> sumInput.setEnabled(checked));
        content.addView(useSwitch);

        sumInput = new EditText(context);
        sumInput.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
        sumInput.setHint(R.string.bonus_view_sum_hint);
        sumInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                double sum = parseSum(s.toString());
                if (sum > availableBonus()) {
                    sumInput.setError(getContext().getString(R.string.bonus_view_sum_too_big));
                }
            }
        });
        content.addView(sumInput);

        doneView = new TextView(context);
        doneView.setText(R.string.fragment_referral_code_checked_button);
        doneView.setOnClickListener(v -> {
            saveBonusState();
            if (listener != null) {
                listener.onBonusDone();
            }
        });
        content.addView(doneView);
        addView(content);
        applyDisplayMode();
    }

    public void setDisplayMode(DisplayMode displayMode) {
        this.displayMode = displayMode;
        applyDisplayMode();
    }

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    public void setPaymentOptions(PaymentOptionsForEdit paymentOptions) {
        this.paymentOptions = paymentOptions;
    }

    public PaymentOptionsForEdit getPaymentOptions() {
        return paymentOptions;
    }

    /**
     * Shows the options' bonus choice and tells the listener the data is there.
     */
    @Override
    public void refreshViews() {
        refreshBonusView();
        if (listener != null) {
            listener.onCardsLoaded();
        }
    }

    /**
     * Shows the bonuses the client may spend and the choice kept in the payment options.
     */
    public void refreshBonusView() {
        double available = availableBonus();
        balanceView.setText(getContext().getString(R.string.bonus_view_balance,
                PaymentCoordinator.getInstance().formatSum(available)));
        PaymentOptions options = options();
        boolean use = options != null && options.useBonus();
        useSwitch.setEnabled(available > 0);
        useSwitch.setChecked(use && available > 0);
        double sum = options != null ? options.getChosenBonusSum() : 0;
        sumInput.setText(sum > 0 ? String.format(Locale.US, "%.2f", sum).replaceAll("\\.?0+$", "") : "");
        sumInput.setEnabled(useSwitch.isChecked());
    }

    /**
     * Writes the switch and the sum (at most the bonuses available) into the payment options, with
     * the split of the order's total that follows.
     */
    public void saveBonusState() {
        PaymentOptions options = options();
        if (options == null) {
            return;
        }
        boolean use = useSwitch.isChecked();
        double sum = use ? Math.min(parseSum(sumInput.getText().toString()), availableBonus()) : 0;
        options.setUseBonus(use && sum > 0);
        options.setBonusSum(use ? sum : 0);
        // The bonus spent is at most the bonuses held and the order's total; the way of paying takes the rest.
        options.splitTotal();
    }

    private void applyDisplayMode() {
        int ownButtons = displayMode == DisplayMode.UNCREATED_ORDER ? VISIBLE : GONE;
        backView.setVisibility(ownButtons);
        doneView.setVisibility(ownButtons);
    }

    /** The options the choice is kept in: before ordering, those of the order being composed. */
    private PaymentOptions options() {
        return displayMode == DisplayMode.UNCREATED_ORDER ? PaymentCoordinator.getInstance().getPaymentOptions() : paymentOptions;
    }

    private static double availableBonus() {
        ClientInfo info = ClientInfoManager.getInstance().getClientInfo();
        return info != null ? Math.max(0, info.getBonusMaxValue()) : 0;
    }

    private static double parseSum(String text) {
        try {
            return Math.max(0, Double.parseDouble(text.trim().replace(',', '.')));
        } catch (NumberFormatException e) {
            return 0;
        }
    }
}
