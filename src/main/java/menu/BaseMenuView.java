package menu;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.FrameLayout;

/**
 * Base of the menu and panel views: a frame that subclasses inflate their layout into.
 */
public class BaseMenuView extends FrameLayout {

    public BaseMenuView(Context context) {
        super(context);
    }

    public BaseMenuView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Refreshes the view from the current state. Subclasses fill in what they show; the base view
     * shows nothing of its own.
     */
    public void updateView() {
    }

    /**
     * Hides the soft keyboard opened for the given view and takes the focus away from it.
     */
    protected void hideKeyboard(View view) {
        if (view == null) {
            return;
        }
        InputMethodManager manager =
                (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        if (manager != null) {
            manager.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
        view.clearFocus();
    }
}
