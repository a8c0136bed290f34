package dialogs;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.app.AppCompatDialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

/**
 * Alert dialog kept by the activity's fragment manager, made with {@link AlertDialogBuilder}.
 */
public class CustomDialog extends AppCompatDialogFragment {

    private static final String DEFAULT_TAG = "custom_dialog";
    private static final String ARG_TITLE = "title";
    private static final String ARG_MESSAGE = "message";
    private static final String ARG_POSITIVE = "positive";
    private static final String ARG_NEGATIVE = "negative";

    /**
     * What a dialog button does; the dialog closes after it.
     */
    public interface ButtonAction {
        void onClick();
    }

    // Actions live with this instance only: a dialog restored by the system closes on any button
    private ButtonAction positiveAction;
    private ButtonAction negativeAction;

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Bundle args = getArguments() != null ? getArguments() : new Bundle();
        AlertDialog.Builder builder = new AlertDialog.Builder(requireContext());

        int title = args.getInt(ARG_TITLE);
        if (title != 0) {
            builder.setTitle(title);
        }
        int message = args.getInt(ARG_MESSAGE);
        if (message != 0) {
            builder.setMessage(message);
        }
        int positive = args.getInt(ARG_POSITIVE);
        if (positive != 0) {
            builder.setPositiveButton(positive, (dialog, which) -> run(positiveAction));
        }
        int negative = args.getInt(ARG_NEGATIVE);
        if (negative != 0) {
            builder.setNegativeButton(negative, (dialog, which) -> run(negativeAction));
        }
        return builder.create();
    }

    private void run(ButtonAction action) {
        if (action != null) {
            action.onClick();
        }
    }

    @Override
    public void onCancel(@NonNull DialogInterface dialog) {
        super.onCancel(dialog);
        // Closing a cancelable dialog by back or outside touch counts as the negative button
        run(negativeAction);
    }

    public static class AlertDialogBuilder {
        private final AppCompatActivity activity;
        private final Bundle args = new Bundle();
        private ButtonAction positiveAction;
        private ButtonAction negativeAction;
        private boolean cancelable = true;

        public AlertDialogBuilder(AppCompatActivity activity) {
            this.activity = activity;
        }

        /**
         * Tag the dialog is shown under when no other is given.
         */
        public static String defaultOptions() {
            return DEFAULT_TAG;
        }

        public AlertDialogBuilder setTitle(int titleRes) {
            args.putInt(ARG_TITLE, titleRes);
            return this;
        }

        public AlertDialogBuilder setMessage(int messageRes) {
            args.putInt(ARG_MESSAGE, messageRes);
            return this;
        }

        public AlertDialogBuilder setPositiveButton(int textRes, ButtonAction action) {
            args.putInt(ARG_POSITIVE, textRes);
            positiveAction = action;
            return this;
        }

        public AlertDialogBuilder setNegativeButton(int textRes, ButtonAction action) {
            args.putInt(ARG_NEGATIVE, textRes);
            negativeAction = action;
            return this;
        }

        public AlertDialogBuilder setCancelable(boolean cancelable) {
            this.cancelable = cancelable;
            return this;
        }

        public CustomDialog build() {
            CustomDialog dialog = new CustomDialog();
            dialog.setArguments(new Bundle(args));
            dialog.positiveAction = positiveAction;
            dialog.negativeAction = negativeAction;
            dialog.setCancelable(cancelable);
            return dialog;
        }

        /**
         * Shows the dialog under the tag, in place of a dialog shown under the same tag. Nothing is
         * shown once the activity has saved its state. Returns the dialog, or null if not shown.
         */
        public CustomDialog show(String tag) {
            FragmentManager manager = activity.getSupportFragmentManager();
            if (manager.isStateSaved() || activity.isFinishing()) {
                return null;
            }
            String dialogTag = tag != null ? tag : DEFAULT_TAG;
            Fragment shown = manager.findFragmentByTag(dialogTag);
            if (shown instanceof CustomDialog) {
                ((CustomDialog) shown).dismissAllowingStateLoss();
            }
            CustomDialog dialog = build();
            dialog.show(manager, dialogTag);
            return dialog;
        }
    }
}
