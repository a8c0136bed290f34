package menu;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.FrameLayout;
import android.animation.ObjectAnimator;
import androidx.core.widget.NestedScrollView;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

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

    /**
     * Rebuilds the view's content from the current order state. Subclasses showing order data
     * fill this in; the base view has nothing to rebuild.
     */
    public void refreshViews() {
    }

    /**
     * A menu is active while it is attached to a window: only then may it act on the order and
     * redraw.
     */
    public boolean isMenuActive() {
        return isAttachedToWindow();
    }

    /**
     * The menu is open when it is shown on the screen (it and all its parents visible).
     */
    public boolean isOpened() {
        return isAttachedToWindow() && isShown();
    }

    /**
     * Draws attention to a field the user has to fill: it blinks twice.
     */
    protected void highlightView(View view) {
        if (view == null) {
            return;
        }
        ObjectAnimator blink = ObjectAnimator.ofFloat(view, View.ALPHA, 1f, 0.3f, 1f);
        blink.setDuration(300L);
        blink.setRepeatCount(1);
        blink.start();
    }

    /**
     * Opens the soft keyboard for the view that has the focus inside this menu.
     */
    protected void showKeyboard() {
        View focused = findFocus();
        if (focused == null) {
            return;
        }
        InputMethodManager manager =
                (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        if (manager != null) {
            manager.showSoftInput(focused, InputMethodManager.SHOW_IMPLICIT);
        }
    }

    /**
     * Called when what the view shows may have become visible or hidden; views that draw only
     * while visible (the map) refresh here. The base view has nothing to refresh.
     */
    public void onVisibilityUpdated() {
    }

    /**
     * Whether the content inside the view (a map) is ready to be shown. The base view holds none.
     */
    protected boolean isMapVisibleInternal() {
        return false;
    }

    /**
     * The menu follows the list's height: each time a layout pass changes it (rows come, go or
     * load), the menu is laid out again.
     */
    protected void registerGlobalLayoutListener(RecyclerView list) {
        if (list == null) {
            return;
        }
        final int[] lastHeight = {list.getHeight()};
        list.getViewTreeObserver().addOnGlobalLayoutListener(() -> {
            int height = list.getHeight();
            if (height != lastHeight[0]) {
                lastHeight[0] = height;
                requestLayout();
            }
        });
    }

    /**
     * Whether the view is ready to act: on the screen, with its layout inflated.
     */
    protected boolean isViewReady() {
        return isAttachedToWindow() && getChildCount() > 0;
    }

    /**
     * Fills the view's content anew from the app's state. The base view has no content of its
     * own.
     */
    protected void refreshContent() {
    }

    /**
     * The scrolling part of the menu's content: it goes back to the top whenever the menu is
     * hidden, so the menu opens at its start.
     */
    protected void attachScrollView(NestedScrollView scrollView) {
        this.scrollView = scrollView;
    }

    private NestedScrollView scrollView;

    /**
     * The pager of the menu's content: its pages refresh (refreshFragments) whenever the menu is
     * shown again, so they show the state that changed while it was hidden.
     */
    protected void attachPager(ViewPager pager) {
        this.pager = pager;
    }

    private ViewPager pager;

    /**
     * Refreshes the pages of the attached pager from the current state. The base view has no
     * pages of its own.
     */
    public void refreshFragments() {
    }

    @Override
    protected void onVisibilityChanged(View changedView, int visibility) {
        super.onVisibilityChanged(changedView, visibility);
        if (scrollView != null && visibility != VISIBLE) {
            scrollView.scrollTo(0, 0);
        }
        // Pages exist only once the pager has its adapter.
        if (pager != null && pager.getAdapter() != null && visibility == VISIBLE) {
            refreshFragments();
        }
    }

    /**
     * Puts the child alone into the container with the id, filling it.
     */
    protected void addToContainer(int containerId, View child) {
        android.view.ViewGroup container = findViewById(containerId);
        if (child.getParent() instanceof android.view.ViewGroup) {
            ((android.view.ViewGroup) child.getParent()).removeView(child);
        }
        container.removeAllViews();
        container.addView(child, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }
}
