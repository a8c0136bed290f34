package alerts;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.widget.Button;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import fragments.BaseDialogFragment;

/**
 * The app's message dialog: a title, a message and up to three buttons, built with
 * AlertDialogBuilder. Each button runs its action (which may be null) and closes the dialog.
 */
public class AlertDialogs extends BaseDialogFragment {

    private static final String DEFAULT_TAG = "alert_dialog";

    private AlertDialogBuilder config;

    /**
     * The dialog fragment rebuilt by the system after a configuration change has no builder and
     * closes itself at once.
     */
    public AlertDialogs() {
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(@Nullable Bundle savedInstanceState) {
        if (config == null) {
            setShowsDialog(false);
            dismissAllowingStateLoss();
            return super.onCreateDialog(savedInstanceState);
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(requireContext());
        if (config.titleRes != 0) builder.setTitle(config.titleRes);
        if (config.messageText != null) {
            builder.setMessage(config.messageText);
        } else if (config.messageRes != 0) {
            builder.setMessage(config.messageRes);
        }
        if (config.positiveRes != 0) builder.setPositiveButton(config.positiveRes, (d, w) -> run(config.positiveAction));
        if (config.negativeRes != 0) builder.setNegativeButton(config.negativeRes, (d, w) -> run(config.negativeAction));
        if (config.neutralRes != 0) builder.setNeutralButton(config.neutralRes, (d, w) -> run(config.neutralAction));
        setCancelable(config.cancelable);
        AlertDialog dialog = builder.create();
        dialog.setOnShowListener(d -> {
            colorButton(dialog, DialogInterface.BUTTON_POSITIVE, config.positiveColorRes);
            colorButton(dialog, DialogInterface.BUTTON_NEGATIVE, config.negativeColorRes);
            colorButton(dialog, DialogInterface.BUTTON_NEUTRAL, config.neutralColorRes);
        });
        return dialog;
    }

    private void colorButton(AlertDialog dialog, int which, int colorRes) {
        Button button = dialog.getButton(which);
        if (button != null && colorRes != 0) {
            button.setTextColor(ContextCompat.getColor(requireContext(), colorRes));
        }
    }

    @Override
    public void onDismiss(@NonNull DialogInterface dialog) {
        super.onDismiss(dialog);
        if (config != null) {
            run(config.dismissAction);
        }
    }

    private static void run(Runnable action) {
        if (action != null) {
            action.run();
        }
    }

    /**
     * Collects the dialog's texts and actions, then builds it or shows it over the activity.
     */
    public static class AlertDialogBuilder {
        private final AppCompatActivity activity;
        private int titleRes;
        private int messageRes;
        private CharSequence messageText;
        private int positiveRes;
        private int negativeRes;
        private int neutralRes;
        private Runnable positiveAction;
        private Runnable negativeAction;
        private Runnable neutralAction;
        private Runnable dismissAction;
        private boolean cancelable = true;
        private int positiveColorRes;
        private int negativeColorRes;
        private int neutralColorRes;

        public AlertDialogBuilder(AppCompatActivity activity) {
            this.activity = activity;
        }

        /**
         * The tag dialogs are shown under when the caller has none of its own.
         */
        public static String defaultStyle() {
            return DEFAULT_TAG;
        }

        /**
         * Same as defaultStyle(): the default tag.
         */
        public static String defaultParams() {
            return DEFAULT_TAG;
        }

        public AlertDialogBuilder setTitle(int titleRes) {
            this.titleRes = titleRes;
            return this;
        }

        public AlertDialogBuilder setMessage(int messageRes) {
            this.messageRes = messageRes;
            this.messageText = null;
            return this;
        }

        public AlertDialogBuilder setMessage(CharSequence message) {
            this.messageText = message;
            return this;
        }

        public AlertDialogBuilder setMessageResource(int messageRes) {
            return setMessage(messageRes);
        }

        public AlertDialogBuilder setMessageText(CharSequence message) {
            return setMessage(message);
        }

        /**
         * Button text colours, as colour resources; 0 keeps the theme's colour.
         */
        public AlertDialogBuilder setPositiveButtonTextColor(int colorRes) {
            this.positiveColorRes = colorRes;
            return this;
        }

        public AlertDialogBuilder setNegativeButtonTextColor(int colorRes) {
            this.negativeColorRes = colorRes;
            return this;
        }

        public AlertDialogBuilder setNeutralButtonTextColor(int colorRes) {
            this.neutralColorRes = colorRes;
            return this;
        }

        public AlertDialogBuilder setPositiveButton(int textRes, Runnable action) {
            this.positiveRes = textRes;
            this.positiveAction = action;
            return this;
        }

        public AlertDialogBuilder setNegativeButton(int textRes, Runnable action) {
            this.negativeRes = textRes;
            this.negativeAction = action;
            return this;
        }

        public AlertDialogBuilder setNeutralButton(int textRes, Runnable action) {
            this.neutralRes = textRes;
            this.neutralAction = action;
            return this;
        }

        /**
         * Runs after any close: a button, back, or a tap outside a cancelable dialog.
         */
        public AlertDialogBuilder setOnDismiss(Runnable action) {
            this.dismissAction = action;
            return this;
        }

        public AlertDialogBuilder setCancelable(boolean cancelable) {
            this.cancelable = cancelable;
            return this;
        }

        /**
         * The dialog fragment, not yet shown; the tag is the one it is meant to be shown under.
         */
        public AlertDialogs build(String tag) {
            AlertDialogs dialog = new AlertDialogs();
            dialog.config = this;
            return dialog;
        }

        /**
         * Shows the dialog over the activity under the tag (the default tag when null) and
         * returns it. Nothing is shown once the activity has saved its state or is finishing.
         */
        public AlertDialogs show(String tag) {
            String dialogTag = tag != null ? tag : DEFAULT_TAG;
            AlertDialogs dialog = build(dialogTag);
            dialog.showDialog(activity.getSupportFragmentManager(), dialogTag, activity);
            return dialog;
        }
    }
}
