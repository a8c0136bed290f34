package com.zenrenix.taxophone.ui.family.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.zenrenix.taxophone.R;

import java.util.ArrayList;
import java.util.List;

/**
 * A row of chips of which one is selected; a tap selects a chip and tells the listener.
 */
public class CustomChips extends HorizontalScrollView {

    /**
     * One chip: its title, its id and whether it is the selected one.
     */
    public static class Chip {
        private final String title;
        private final int id;
        private final boolean selected;

        public Chip(String title, int id, boolean selected) {
            this.title = title;
            this.id = id;
            this.selected = selected;
        }
    }

    public interface ChipsListener {
        void onScrolled();

        /**
         * The chip with the id was tapped; groupId is its place in the row.
         */
        void onChipClicked(int id, int groupId);
    }

    private final LinearLayout row;
    private List<Chip> chips = new ArrayList<>();
    private int selectedChip = -1;
    private ChipsListener listener;

    public CustomChips(Context context) {
        this(context, null);
    }

    public CustomChips(Context context, AttributeSet attrs) {
        super(context, attrs);
        row = new LinearLayout(context);
        row.setOrientation(LinearLayout.HORIZONTAL);
        addView(row);
    }

    public void setList(List<Chip> chips) {
        this.chips = new ArrayList<>(chips);
        selectedChip = -1;
        for (Chip chip : chips) {
            if (chip.selected) {
                selectedChip = chip.id;
            }
        }
    }

    /**
     * The id of the selected chip; -1 when none is.
     */
    public int getSelectedChip() {
        return selectedChip;
    }

    public void setListener(ChipsListener listener) {
        this.listener = listener;
    }

    /**
     * Shows the chips of the last list.
     */
    public void onUpdate() {
        row.removeAllViews();
        for (int i = 0; i < chips.size(); i++) {
            Chip chip = chips.get(i);
            int place = i;
            TextView view = new TextView(getContext());
            view.setText(chip.title);
            view.setGravity(Gravity.CENTER);
            int padding = getResources().getDimensionPixelSize(R.dimen.small_margin);
            view.setPadding(padding * 2, padding, padding * 2, padding);
            view.setSelected(chip.id == selectedChip);
            view.setTextColor(ContextCompat.getColor(getContext(), chip.id == selectedChip ? R.color.accent : R.color.secondary_text_color));
            view.setOnClickListener(v -> {
                selectedChip = chip.id;
                onUpdate();
                if (listener != null) {
                    listener.onChipClicked(chip.id, place);
                }
            });
            row.addView(view);
        }
    }

    @Override
    protected void onScrollChanged(int left, int top, int oldLeft, int oldTop) {
        super.onScrollChanged(left, top, oldLeft, oldTop);
        if (listener != null) {
            listener.onScrolled();
        }
    }
}
