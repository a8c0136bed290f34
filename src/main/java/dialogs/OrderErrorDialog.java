/*
 * Shows why the server refused an order and offers the next step, reporting the choice to a
 * Listener. The message and both flags travel in the fragment's arguments, so they survive
 * recreation. The listener is a plain field that must be set again with setListener; until then
 * the buttons only close the dialog. The positive button is either retry or OK, and a
 * create-anyway negative button is added only when allowed.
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
 * The server refused the order: its message, with a retry when the order may be sent again and a
 * "create anyway" when it may be created as it is.
 */
public class OrderErrorDialog extends BaseDialogFragment {

    /**
     * The dialog's actions: ACTION_CLOSE when it was just closed.
     */
    public static final int ACTION_CLOSE = 0;

    private static final String ARG_MESSAGE = "message";
    private static final String ARG_CAN_RETRY = "can_retry";
    private static final String ARG_CAN_CREATE = "can_create";

    public interface Listener {
        void onRetry();

        void onCreateAnyway();

        void onAction(int action);
    }

    private Listener listener;

    public static OrderErrorDialog newInstance(String message, boolean canRetry, boolean canCreateAnyway) {
        OrderErrorDialog dialog = new OrderErrorDialog();
        Bundle arguments = new Bundle();
        arguments.putString(ARG_MESSAGE, message);
        arguments.putBoolean(ARG_CAN_RETRY, canRetry);
        arguments.putBoolean(ARG_CAN_CREATE, canCreateAnyway);
        dialog.setArguments(arguments);
        return dialog;
    }

    public void setListener(@Nullable Listener listener) {
        this.listener = listener;
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(@Nullable Bundle savedInstanceState) {
        // Missing arguments read as an empty bundle: no message, and both flags false.
        Bundle arguments = getArguments() != null ? getArguments() : new Bundle();
        String message = arguments.getString(ARG_MESSAGE);
        // A null message falls back to the generic create-order error text.
        AlertDialog.Builder builder = new AlertDialog.Builder(requireContext())
                .setTitle(R.string.dialog_alert_title)
                .setMessage(message != null ? message : getString(R.string.available_crews_status_create_order_error_message));
        if (arguments.getBoolean(ARG_CAN_RETRY)) {
            builder.setPositiveButton(R.string.order_error_retry, (dialog, which) -> {
                if (listener != null) listener.onRetry();
            });
        } else {
            // OK reports ACTION_CLOSE through onAction, the only action value defined.
            builder.setPositiveButton(R.string.dialog_button_ok, (dialog, which) -> {
                if (listener != null) listener.onAction(ACTION_CLOSE);
            });
        }
        // With canCreateAnyway false the dialog has no negative button.
        if (arguments.getBoolean(ARG_CAN_CREATE)) {
            builder.setNegativeButton(R.string.order_error_create_anyway, (dialog, which) -> {
                if (listener != null) listener.onCreateAnyway();
            });
        }
        return builder.create();
    }
}
