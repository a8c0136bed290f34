package com.zenrenix.taxophone.view.activities.base;

import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;

/**
 * The base of screens built from content views swapped in and out of containers of the layout:
 * the root layout, and adding, replacing, clearing and restoring a container's content.
 */
public abstract class ConnectivityActivity extends BaseActivity {
    /**
     * The layout's root; set by the screen once its content view is set.
     */
    protected ViewGroup rootLayout;

    private static void detach(View view) {
        ViewParent parent = view.getParent();
        if (parent instanceof ViewGroup) {
            ((ViewGroup) parent).removeView(view);
        }
    }

    /**
     * Puts the view on top of what the container holds; a view already there stays where it is.
     */
    protected void addToContainer(int containerId, View view) {
        ViewGroup container = findViewById(containerId);
        if (container == null || view == null || view.getParent() == container) {
            return;
        }
        detach(view);
        container.addView(view);
    }

    /**
     * Makes the view the only content of the container.
     */
    protected void replaceInContainer(int containerId, View view) {
        ViewGroup container = findViewById(containerId);
        if (container == null || view == null) {
            return;
        }
        detach(view);
        container.removeAllViews();
        container.addView(view);
    }

    protected void clearContainer(ViewGroup container) {
        if (container != null) {
            container.removeAllViews();
        }
    }

    /**
     * Shows the view again as its container's only content, fully visible.
     */
    protected void restoreView(View view) {
        if (view == null) {
            return;
        }
        ViewParent parent = view.getParent();
        if (parent instanceof ViewGroup) {
            ViewGroup container = (ViewGroup) parent;
            for (int i = container.getChildCount() - 1; i >= 0; i--) {
                if (container.getChildAt(i) != view) {
                    container.removeViewAt(i);
                }
            }
        }
        view.setAlpha(1f);
        view.setVisibility(View.VISIBLE);
    }
}
