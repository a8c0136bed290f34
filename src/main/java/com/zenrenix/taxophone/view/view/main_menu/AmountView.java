package com.zenrenix.taxophone.view.view.main_menu;

import android.content.Context;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zenrenix.taxophone.R;

import df.MathUtils;
import settings.AppSettings;

/**
 * The amount form of an invoice request (a company topping up its account by bank transfer):
 * the sum, a button that requests the invoice (or asks to sign in), reset and close.
 */
public class AmountView extends LinearLayout {
    private final TextView titleView;
    private final EditText amountInput;
    private final Button actionButton;
    private DisplayMode displayMode = DisplayMode.PAYMENT_SCREEN;
    private Listener listener;

    /**
     * Where the form is shown.
     */
    public enum DisplayMode {
        /** On the payment methods and balance screen. */
        PAYMENT_SCREEN
    }

    /**
     * What the form asks of its host.
     */
    public interface Listener {
        /** The keyboard's done key: request the invoice for the typed sum. */
        void onInvoiceConfirm();

        void onInvoiceReset();

        /** The form was closed and its input dropped. */
        void onInvoiceClosed();

        /**
         * The action button: isAuthNeeded when the user must sign in first, showAuth when the
         * signed-in user asks for the invoice; neither closes the form.
         */
        void onInvoiceAction(boolean showAuth, boolean isAuthNeeded);

        /** The close button. */
        void onInvoiceDismissed();

        void onAmountChanged(double amount);
    }

    public AmountView(Context context) {
        super(context);
        LayoutInflater.from(context).inflate(R.layout.view_amount, this, true);
        setOrientation(VERTICAL);
        titleView = findViewById(R.id.amount_view_title);
        amountInput = findViewById(R.id.amount_view_input);
        actionButton = findViewById(R.id.amount_view_action);
        findViewById(R.id.amount_view_reset).setOnClickListener(v -> {
            if (listener != null) {
                listener.onInvoiceReset();
            }
        });
        findViewById(R.id.amount_view_close).setOnClickListener(v -> {
            if (listener != null) {
                listener.onInvoiceDismissed();
            }
        });
    }

    public void setDisplayMode(DisplayMode displayMode) {
        this.displayMode = displayMode;
    }

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    /**
     * Prepares the form for the display mode: title, decimal input and the action button.
     */
    public void setup() {
        if (displayMode == DisplayMode.PAYMENT_SCREEN) {
            titleView.setText(R.string.amount_view_invoice_title);
        }
        amountInput.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
        amountInput.setImeOptions(EditorInfo.IME_ACTION_DONE);
        amountInput.setOnEditorActionListener((view, actionId, event) -> {
            if (actionId == EditorInfo.IME_ACTION_DONE && listener != null) {
                listener.onInvoiceConfirm();
                return true;
            }
            return false;
        });
        amountInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                updateActionButton();
                if (listener != null) {
                    listener.onAmountChanged(getValue());
                }
            }
        });
        actionButton.setOnClickListener(v -> onActionClick());
        updateActionButton();
    }

    /**
     * The typed sum; 0 when nothing or no number is typed.
     */
    public double getValue() {
        return MathUtils.parseDoubleOrZero(amountInput.getText().toString().replace(',', '.'));
    }

    public void clearInput() {
        amountInput.setText("");
    }

    /**
     * Back to the state of a new form: empty input, button as set up.
     */
    public void resetState() {
        clearInput();
        updateActionButton();
        if (listener != null) {
            listener.onInvoiceClosed();
        }
    }

    private void onActionClick() {
        if (listener == null) {
            return;
        }
        boolean authorized = AppSettings.getInstance().isAuthorized();
        listener.onInvoiceAction(authorized && getValue() > 0.0, !authorized);
    }

    /**
     * A guest is asked to sign in; a signed-in user requests the invoice once a sum is typed,
     * and closes the form without one.
     */
    private void updateActionButton() {
        if (!AppSettings.getInstance().isAuthorized()) {
            actionButton.setText(R.string.amount_view_sign_in);
        } else if (getValue() > 0.0) {
            actionButton.setText(R.string.amount_view_request_invoice);
        } else {
            actionButton.setText(R.string.amount_view_close);
        }
    }
}
