package fragments;

import android.app.Activity;

import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

/**
 * Base of the app's dialogs: shows them only when the fragment manager can still take a
 * transaction, and closes them by tag without failing after the state was saved.
 */
public class BaseDialogFragment extends DialogFragment {

    /**
     * Shows the dialog unless the manager's state is already saved or a fragment with the same
     * tag is already there, so a double tap opens one dialog only.
     */
    public void showSafely(@Nullable FragmentManager manager, @Nullable String tag) {
        if (manager == null || manager.isStateSaved() || manager.isDestroyed() || isAdded()) {
            return;
        }
        if (tag != null && manager.findFragmentByTag(tag) != null) {
            return;
        }
        show(manager, tag);
    }

    /**
     * Shows the dialog for the given activity; nothing happens when the activity is finishing
     * or already destroyed.
     */
    public void showDialog(@Nullable FragmentManager manager, @Nullable String tag, @Nullable Activity activity) {
        if (activity == null || activity.isFinishing() || activity.isDestroyed()) {
            return;
        }
        showSafely(manager, tag);
    }

    /**
     * Shows the dialog with no activity to check.
     */
    public void showDialog(@Nullable FragmentManager manager, @Nullable String tag) {
        showSafely(manager, tag);
    }

    /**
     * Closes the dialog fragment that the manager holds under the tag, if any; after the state
     * was saved the close is allowed to be lost.
     */
    public static void dismissByTag(@Nullable FragmentManager manager, @Nullable String tag) {
        if (manager == null || tag == null || manager.isDestroyed()) {
            return;
        }
        Fragment fragment = manager.findFragmentByTag(tag);
        if (fragment instanceof DialogFragment) {
            ((DialogFragment) fragment).dismissAllowingStateLoss();
        } else if (fragment != null) {
            manager.beginTransaction().remove(fragment).commitAllowingStateLoss();
        }
    }

    /**
     * Closes the fragment under the tag in the manager this dialog is added to.
     */
    public void dismissByTag(@Nullable String tag) {
        if (!isAdded()) {
            return;
        }
        dismissByTag(getParentFragmentManager(), tag);
    }
}
