/*
 * Builds a row of text tabs from an array of titles. setTabTitles keeps a copy and resets a
 * selection that falls outside the new titles, but nothing is drawn until onUpdate rebuilds the
 * row. A tap stores the tapped index, rebuilds every tab so only that one is selected and
 * accent-coloured, then tells the listener.
 */
package com.zenrenix.taxophone.view.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.zenrenix.taxophone.R;

/**
 * Tabs side by side, the first selected at the start; a tap selects a tab and tells the listener
 * its index.
 */
public class CustomTabLayout extends LinearLayout {

    public interface Listener {
        void onTabSelected(int index);
    }

    private String[] titles = new String[0];
    /**
     * Index of the selected tab; starts at 0.
     */
    private int selected;
    private Listener listener;

    public CustomTabLayout(Context context) {
        this(context, null);
    }

    public CustomTabLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
    }

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    public void setTabTitles(String[] titles) {
        this.titles = titles.clone();
        // With tab 3 selected and two new titles, the selection falls back to the first tab.
        if (selected >= titles.length) {
            selected = 0;
        }
    }

    /**
     * Shows the tabs of the last titles.
     */
    public void onUpdate() {
        removeAllViews();
        for (int i = 0; i < titles.length; i++) {
            // A per-iteration copy, so each click lambda captures its own tab's index.
            int index = i;
            TextView tab = new TextView(getContext());
            tab.setText(titles[i]);
            tab.setGravity(Gravity.CENTER);
            int padding = getResources().getDimensionPixelSize(R.dimen.small_margin);
            tab.setPadding(padding, padding, padding, padding);
            tab.setSelected(i == selected);
            tab.setTextColor(ContextCompat.getColor(getContext(), i == selected ? R.color.accent : R.color.secondary_text_color));
            tab.setOnClickListener(v -> {
                selected = index;
                onUpdate();
                if (listener != null) {
                    listener.onTabSelected(index);
                }
            });
            // Zero width with weight 1 gives every tab an equal share of the row.
            addView(tab, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f));
        }
    }
}
