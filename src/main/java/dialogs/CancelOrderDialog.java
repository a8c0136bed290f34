/*
 * Tells the client an order could not be cancelled, in an alert whose only button, OK, runs the
 * confirm action.
 */
package dialogs;

import android.app.Dialog;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;

import com.zenrenix.taxophone.R;

import fragments.BaseDialogFragment;

/**
 * The order could not be cancelled; confirming closes the cancel flow.
 */
public class CancelOrderDialog extends BaseDialogFragment {

    /**
     * Set through setOnConfirmListener rather than arguments, so it is null on a dialog the
     * framework recreates, and OK then only closes the dialog.
     */
    private Runnable onConfirm;

    public void setOnConfirmListener(Runnable onConfirm) {
        this.onConfirm = onConfirm;
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(@Nullable Bundle savedInstanceState) {
        return new AlertDialog.Builder(requireContext())
                .setTitle(R.string.dialog_about_unable_to_cancel_order_title)
                .setMessage(R.string.dialog_about_unable_to_cancel_order_msg)
                .setPositiveButton(R.string.app_ok, (d, w) -> {
                    if (onConfirm != null) onConfirm.run();
                })
                .create();
    }
}
