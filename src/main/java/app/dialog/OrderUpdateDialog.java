package app.dialog;

import android.app.Dialog;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;

import com.zenrenix.taxophone.R;

import fragments.BaseDialogFragment;

/**
 * Tells that an order update needs the client's word: the server's message and a confirm button,
 * or a list of choices when the update offers some.
 */
public class OrderUpdateDialog extends BaseDialogFragment {

    public interface Listener {
        /**
         * The client accepted the update.
         */
        void onOrderUpdated();

        /**
         * Asked before the update is accepted, to check the order once more.
         */
        void onValidate();

        /**
         * The client picked the choice at the position.
         */
        void onResult(int position);
    }

    private String message;
    private String[] options;
    private Listener listener;

    public static OrderUpdateDialog newInstance(String message, Listener listener) {
        return newInstance(message, null, listener);
    }

    public static OrderUpdateDialog newInstance(String message, String[] options, Listener listener) {
        OrderUpdateDialog dialog = new OrderUpdateDialog();
        dialog.message = message;
        dialog.options = options;
        dialog.listener = listener;
        return dialog;
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(@Nullable Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(requireContext()).setTitle(R.string.dialog_alert_title);
        if (options != null && options.length > 0) {
            builder.setItems(options, (d, which) -> {
                if (listener != null) listener.onResult(which);
            });
        } else {
            builder.setMessage(message);
            builder.setPositiveButton(R.string.app_ok, (d, which) -> {
                if (listener != null) {
                    listener.onValidate();
                    listener.onOrderUpdated();
                }
            });
        }
        builder.setNegativeButton(R.string.app_cancel, null);
        return builder.create();
    }
}
