/*
 * Asks the client to retry a failed request or cancel, reporting the choice to the listener set
 * with setListener.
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
 * A request failed: the client tries again or gives up.
 */
public class RetryDialog extends BaseDialogFragment {

    public interface Listener {
        void onRetry();

        void onCancel();
    }

    /**
     * Held only in this instance, so a recreated dialog needs setListener again.
     */
    private Listener listener;

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(@Nullable Bundle savedInstanceState) {
        // Back presses and outside touches are blocked, so one of the two buttons must be chosen;
        // with no listener set, either one just closes the dialog.
        setCancelable(false);
        return new AlertDialog.Builder(requireContext())
                .setTitle(R.string.dialog_alert_title)
                .setMessage(R.string.retry_dialog_msg)
                .setPositiveButton(R.string.chat_msg_send_error_repeat, (d, w) -> {
                    if (listener != null) listener.onRetry();
                })
                .setNegativeButton(R.string.app_cancel, (d, w) -> {
                    if (listener != null) listener.onCancel();
                })
                .create();
    }
}
