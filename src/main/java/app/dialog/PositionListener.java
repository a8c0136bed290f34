/*
 * Shows one of three fixed title and message pairs, chosen by the result type. The constructor
 * stores that type in the fragment arguments by enum name, and getResultType reads it back from
 * there. The only button closes the dialog, and onDismiss then tells the listener.
 */
package app.dialog;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;

import com.zenrenix.taxophone.R;

import fragments.BaseDialogFragment;

/**
 * The result of an invoice request, shown to the user: the invoice was sent, the request failed,
 * or there is no e-mail address to send it to. The listener is told when the dialog is closed.
 */
public class PositionListener extends BaseDialogFragment {

    private static final String ARG_RESULT_TYPE = "result_type";

    public enum ResultType {
        REQUEST_SUCCESS,
        REQUEST_ERROR,
        NO_MAIL_ERROR
    }

    public interface ResultDialogListener {
        /**
         * The result dialog was closed.
         */
        void onInvoiceDismissed();
    }

    private ResultDialogListener listener;

    /**
     * An instance made here has no arguments unless they are set later, and then reads as
     * REQUEST_ERROR.
     */
    public PositionListener() {
    }

    public PositionListener(ResultType resultType) {
        Bundle arguments = new Bundle();
        arguments.putString(ARG_RESULT_TYPE, resultType.name());
        setArguments(arguments);
    }

    /**
     * The listener is a plain field, so a recreated dialog reports nothing until it is set again.
     */
    public void setListener(@Nullable ResultDialogListener listener) {
        this.listener = listener;
    }

    public ResultType getResultType() {
        Bundle arguments = getArguments();
        String name = arguments != null ? arguments.getString(ARG_RESULT_TYPE) : null;
        // A stored name that is not a constant of ResultType makes valueOf throw
        // IllegalArgumentException.
        return name != null ? ResultType.valueOf(name) : ResultType.REQUEST_ERROR;
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(@Nullable Bundle savedInstanceState) {
        int title;
        int message;
        switch (getResultType()) {
            case REQUEST_SUCCESS:
                title = R.string.invoice_result_success_title;
                message = R.string.invoice_result_success_msg;
                break;
            case NO_MAIL_ERROR:
                title = R.string.dialog_alert_title;
                message = R.string.invoice_result_no_mail_msg;
                break;
            // REQUEST_ERROR lands here, and so does the fallback type, so both show the generic
            // error message.
            default:
                title = R.string.dialog_alert_title;
                message = R.string.invoice_result_error_msg;
                break;
        }
        return new AlertDialog.Builder(requireContext())
                .setTitle(title)
                .setMessage(message)
                .setPositiveButton(R.string.dialog_button_ok, (dialog, which) -> dismiss())
                .create();
    }

    @Override
    public void onDismiss(@NonNull DialogInterface dialog) {
        super.onDismiss(dialog);
        // Runs whenever the dialog closes, by OK or otherwise, so the listener hears of each
        // closing.
        if (listener != null) {
            listener.onInvoiceDismissed();
        }
    }
}
