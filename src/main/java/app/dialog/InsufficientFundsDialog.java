/*
 * Shows an alert about an insufficient or negative balance on the order-cost layout, with a close
 * button and, only when canRefill is set, an add-funds button. The caller sets the amount, the
 * flags and the listener before the view is created, because setupViews reads them once. The
 * message depends on forEdit first, then negativeBalance, then canRefill. Either button reports to
 * the listener, dismisses the dialog and calls dismissByTag with the same tag. onResume sizes the
 * window to 90% of the screen width.
 */
package app.dialog;

import android.app.Dialog;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;

import com.zenrenix.taxophone.R;
import com.zenrenix.taxophone.TaxophoneApplication;

import utils.ScreenUtils;

import fragments.BaseDialogFragment;

public class InsufficientFundsDialog extends BaseDialogFragment {

    /**
     * Inserted through String.format into the insufficient-funds messages and the no-refill edit
     * message; the negative-balance messages and the refill edit message do not use it.
     */
    private String amount;
    private boolean canRefill;
    private boolean negativeBalance;
    private boolean forEdit;

    @Nullable
    private FundsDialogListener listener;

    public void setAmount(String amount) {
        this.amount = amount;
    }

    public void setCanRefill(boolean canRefill) {
        this.canRefill = canRefill;
    }

    public void setListener(@Nullable FundsDialogListener listener) {
        this.listener = listener;
    }

    public void setNegativeBalance(boolean negativeBalance) {
        this.negativeBalance = negativeBalance;
    }

    public void setForEdit(boolean forEdit) {
        this.forEdit = forEdit;
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View master_view = LayoutInflater.from(getContext()).inflate(R.layout.dialog_order_cost, container, true);
        final Dialog dialog = getDialog();
        if (dialog != null) {
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        }

        setupViews(master_view);

        return master_view;
    }

    @Override
    public void onResume() {
        super.onResume();
        if (getDialog() == null || getDialog().getWindow() == null) {
            return;
        }
        WindowManager.LayoutParams params = getDialog().getWindow().getAttributes();
        params.width = (int) (ScreenUtils.getScreenWidth() * 0.9D);
        params.height = WindowManager.LayoutParams.WRAP_CONTENT;
        getDialog().getWindow().setAttributes(params);
        getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
    }

    private void setupViews(@NonNull View master_view) {
        TaxophoneApplication application = TaxophoneApplication.instance();
        TextView titleView = master_view.findViewById(R.id.order_aborted_title);
        TextView msgView = master_view.findViewById(R.id.order_aborted_msg);
        TextView negative = master_view.findViewById(R.id.order_negative_btn);

        titleView.setText(R.string.dialog_alert_title);

        // forEdit takes precedence over negativeBalance. For example, forEdit true,
        // negativeBalance true and canRefill false gives the no-refill edit message with the
        // amount.
        String msg = forEdit ? getEditFundsMessage() : getInsufficientFundsMessage();
        msgView.setText(msg);

        // The close button sits in the negative slot and is colored with the accent color resolved
        // from the application context.
        negative.setTextColor(ContextCompat.getColor(application, R.color.accent));
        negative.setText(R.string.app_error_dialog_btn);
        negative.setOnClickListener(this::onCloseClicked);

        TextView positive = master_view.findViewById(R.id.order_positive_btn);
        // GONE removes the add-funds button from the layout entirely, and its text is cleared,
        // when refilling is not possible.
        if (canRefill) {
            positive.setVisibility(View.VISIBLE);
            positive.setText(R.string.add_funds_bnt_title);
            positive.setOnClickListener(this::onAddFundsClicked);
        } else {
            positive.setVisibility(View.GONE);
            positive.setText(null);
        }
    }

    private String getInsufficientFundsMessage() {
        // For a negative balance, only canRefill chooses between two fixed texts; otherwise the
        // chosen format string gets the amount.
        if (negativeBalance) {
            return canRefill ? getString(R.string.negative_balance_dialog_refil) : getString(R.string.negative_balance_dialog_no_refil);
        } else {
            return canRefill ? String.format(getString(R.string.insufficient_funds_dialog_refil), amount) : String.format(getString(R.string.insufficient_funds_dialog_no_refil), amount);
        }
    }

    private String getEditFundsMessage() {
        // With refill available, the edit message is shown without the amount.
        return canRefill ? getString(R.string.insufficient_funds_dialog_refil_for_edit) : String.format(getString(R.string.insufficient_funds_dialog_no_refil_for_edit), amount);
    }

    private void onCloseClicked(View view) {
        // A local copy of the listener is null-checked and then called, so one read decides both.
        FundsDialogListener listener = this.listener;
        if (listener != null) {
            listener.onDismissed();
        }
        if (getDialog() != null) {
            getDialog().dismiss();
        }
        dismissByTag("INSUFFICIENT_FUNDS_DIALOG_TAG");
    }

    private void onAddFundsClicked(View view) {
        FundsDialogListener listener = this.listener;
        // onAddFunds is the only callback reachable when canRefill is true and the positive button
        // is shown.
        if (listener != null) {
            listener.onAddFunds();
        }
        if (getDialog() != null) {
            getDialog().dismiss();
        }
        dismissByTag("INSUFFICIENT_FUNDS_DIALOG_TAG");
    }

    /**
     * onDismissed comes from the close button and onAddFunds from the add-funds button.
     */
    public interface FundsDialogListener {
        void onDismissed();
        void onAddFunds();
    }
}
