/*
 * Shows the server's message about an order attribute in an alert and passes the client's choice
 * to a Callback. The alert always has a close button, and has a retry button only when retrying is
 * allowed. The message, flag and callback live in plain fields set by newInstance. A dialog the
 * framework rebuilds from saved state therefore has no message and takes the error path.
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
 * The server found an order attribute wrong: shows its message and lets the client leave or,
 * when allowed, try again. A dialog with no message to show tells the callback an error instead.
 */
public class AttributeErrorDialog extends BaseDialogFragment {

    public interface Callback {
        void onClose();

        void onRetry();

        void onError(int messageResId);
    }

    private String message;
    private boolean canRetry;
    private Callback callback;

    public static AttributeErrorDialog newInstance(String message, boolean canRetry, Callback callback) {
        AttributeErrorDialog dialog = new AttributeErrorDialog();
        dialog.message = message;
        dialog.canRetry = canRetry;
        dialog.callback = callback;
        return dialog;
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(@Nullable Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(requireContext()).setTitle(R.string.dialog_alert_title);
        // A null or empty message cannot be shown. The callback gets an error with the
        // cancel-order title resource, the fragment stops showing a dialog and removes itself. A
        // dialog is still returned because this method must not return null.
        if (message == null || message.isEmpty()) {
            if (callback != null) callback.onError(R.string.dialog_about_unable_to_cancel_order_title);
            setShowsDialog(false);
            dismissAllowingStateLoss();
            return builder.create();
        }
        builder.setMessage(message);
        builder.setNegativeButton(R.string.app_error_dialog_btn, (d, w) -> {
            if (callback != null) callback.onClose();
        });
        if (canRetry) {
            builder.setPositiveButton(R.string.sp_transport_attr_error_pos_btn, (d, w) -> {
                if (callback != null) callback.onRetry();
            });
        }
        return builder.create();
    }
}
