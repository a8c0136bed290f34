package com.zenrenix.taxophone.view.view.base;

import android.content.Context;
import android.util.Log;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.LinearSmoothScroller;
import androidx.recyclerview.widget.RecyclerView;

/**
 * Vertical layout manager for lists whose items change while they are laid out (the chat): a
 * layout pass over a list that changed under it is skipped instead of crashing, and smooth
 * scrolls stop with the target item fully shown.
 */
public class CustomLinearLayoutManager extends LinearLayoutManager {

    private static final String TAG = "CustomLinearLayout";

    public CustomLinearLayoutManager(Context context) {
        super(context, RecyclerView.VERTICAL, false);
    }

    @Override
    public void onLayoutChildren(RecyclerView.Recycler recycler, RecyclerView.State state) {
        try {
            super.onLayoutChildren(recycler, state);
        } catch (IndexOutOfBoundsException e) {
            // The adapter changed without a matching notify; the next layout pass catches up
            Log.w(TAG, "Layout skipped: " + e.getMessage());
        }
    }

    @Override
    public boolean supportsPredictiveItemAnimations() {
        return false;
    }

    @Override
    public void smoothScrollToPosition(RecyclerView recyclerView, RecyclerView.State state,
                                       int position) {
        LinearSmoothScroller scroller = new LinearSmoothScroller(recyclerView.getContext()) {
            @Override
            protected int getVerticalSnapPreference() {
                return SNAP_TO_END;
            }
        };
        scroller.setTargetPosition(position);
        startSmoothScroll(scroller);
    }
}
