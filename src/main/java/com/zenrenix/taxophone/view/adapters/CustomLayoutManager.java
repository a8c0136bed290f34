package com.zenrenix.taxophone.view.adapters;

import android.content.Context;
import android.util.Log;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

/**
 * A linear layout manager for lists whose adapter is refreshed while they scroll (the car class
 * row): a layout pass that meets items the adapter already dropped is skipped instead of
 * crashing, and the next pass lays the list out from the adapter's new content.
 */
public class CustomLayoutManager extends LinearLayoutManager {

    private static final String TAG = "CustomLayoutManager";

    public CustomLayoutManager(Context context, int orientation, boolean reverseLayout) {
        super(context, orientation, reverseLayout);
    }

    @Override
    public void onLayoutChildren(RecyclerView.Recycler recycler, RecyclerView.State state) {
        try {
            super.onLayoutChildren(recycler, state);
        } catch (IndexOutOfBoundsException e) {
            // RecyclerView's "inconsistency detected": the adapter changed during the pass.
            Log.w(TAG, "layout skipped, the list changed during it", e);
        }
    }

    /**
     * Item animations would run against positions that a refresh may have dropped.
     */
    @Override
    public boolean supportsPredictiveItemAnimations() {
        return false;
    }
}
