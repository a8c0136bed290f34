/*
 * Shows a dialog with a title, a message and up to two buttons, held in a fragment. The Builder
 * creates the fragment at once and writes each setting straight into its fields. show then hands
 * the fragment to BaseDialogFragment.showDialog with the activity's fragment manager. When the
 * system rebuilds the fragment, onCreateDialog reads the texts back from the Bundle that
 * onSaveInstanceState filled. A Bundle cannot hold the two Runnables, so they stay null after a
 * rebuild.
 */
package alerts;

import android.app.Dialog;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.FragmentActivity;

import fragments.BaseDialogFragment;

/**
 * A plain question or message dialog kept as a fragment, built with its Builder. The buttons'
 * actions run on tap; the dialog closes itself.
 */
public class AlertDialogFragment extends BaseDialogFragment {

    /**
     * Bundle keys; onSaveInstanceState and onCreateDialog must use the same ones.
     */
    private static final String DEFAULT_TAG = "ALERT_DIALOG_FRAGMENT_TAG";
    private static final String KEY_TITLE_RES = "titleRes";
    private static final String KEY_MESSAGE = "message";
    private static final String KEY_POSITIVE_TEXT_RES = "positiveTextRes";
    private static final String KEY_NEGATIVE_TEXT_RES = "negativeTextRes";

    /**
     * A resource id of 0 means the part is left out: no title, or no such button.
     */
    private int titleRes;
    private String message;
    private int positiveTextRes;
    /**
     * Tapping a shown button closes the dialog whether or not its action is set.
     */
    private Runnable positiveAction;
    private int negativeTextRes;
    private Runnable negativeAction;

    public static class Builder {

        private final FragmentActivity activity;
        /**
         * Created with the Builder; every setter writes into this instance, and show returns it.
         */
        private final AlertDialogFragment dialog = new AlertDialogFragment();

        public Builder(FragmentActivity activity) {
            this.activity = activity;
        }

        public static String defaultTag() {
            return DEFAULT_TAG;
        }

        public Builder setTitle(int titleRes) {
            dialog.titleRes = titleRes;
            return this;
        }

        public Builder setMessage(String message) {
            dialog.message = message;
            return this;
        }

        public Builder setPositiveButton(int textRes, Runnable action) {
            dialog.positiveTextRes = textRes;
            dialog.positiveAction = action;
            return this;
        }

        public Builder setNegativeButton(int textRes, Runnable action) {
            dialog.negativeTextRes = textRes;
            dialog.negativeAction = action;
            return this;
        }

        public Builder setCancelable(boolean cancelable) {
            // Set on the fragment, which applies it to the dialog it creates.
            dialog.setCancelable(cancelable);
            return this;
        }

        /**
         * Shows the dialog under the tag, unless the activity is finishing or one with the tag
         * already shows.
         */
        public AlertDialogFragment show(String tag) {
            dialog.showDialog(activity.getSupportFragmentManager(), tag, activity);
            return dialog;
        }
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(@Nullable Bundle savedInstanceState) {
        // Non-null only when the fragment is recreated. A missing key reads back as 0 or null, the
        // same as unset.
        if (savedInstanceState != null) {
            titleRes = savedInstanceState.getInt(KEY_TITLE_RES);
            message = savedInstanceState.getString(KEY_MESSAGE);
            positiveTextRes = savedInstanceState.getInt(KEY_POSITIVE_TEXT_RES);
            negativeTextRes = savedInstanceState.getInt(KEY_NEGATIVE_TEXT_RES);
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(requireContext());
        // For example, titleRes 0 leaves the dialog with no title, since a real resource id is
        // never 0.
        if (titleRes != 0) {
            builder.setTitle(titleRes);
        }
        builder.setMessage(message);
        if (positiveTextRes != 0) {
            // The field is read when the button is tapped, not when the dialog is built.
            builder.setPositiveButton(positiveTextRes, (d, which) -> {
                if (positiveAction != null) positiveAction.run();
            });
        }
        if (negativeTextRes != 0) {
            builder.setNegativeButton(negativeTextRes, (d, which) -> {
                if (negativeAction != null) negativeAction.run();
            });
        }
        return builder.create();
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        // The super call keeps the fragment's own saved state alongside these keys.
        super.onSaveInstanceState(outState);
        outState.putInt(KEY_TITLE_RES, titleRes);
        outState.putString(KEY_MESSAGE, message);
        outState.putInt(KEY_POSITIVE_TEXT_RES, positiveTextRes);
        outState.putInt(KEY_NEGATIVE_TEXT_RES, negativeTextRes);
    }
}
