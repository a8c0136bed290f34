/*
 * Gives each row of a vertical list a thin divider line underneath it. getItemOffsets reserves
 * room under each row, and onDraw paints the drawable into that room for each child on screen.
 * Both use the same last-row test and the same getDividerHeight, so the reserved gap and the
 * painted line always match in size.
 */
package decorations;

import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

/**
 * Draws the drawable as a horizontal line under every row of a vertical list except the last one.
 * The line is as tall as the drawable's intrinsic height (1 px when it has none).
 */
public class DividerDecoration extends RecyclerView.ItemDecoration {

    private final Drawable divider;

    public DividerDecoration(Drawable divider) {
        this.divider = divider;
    }

    /**
     * Drawables with no intrinsic size report -1, which the max lifts to 1 px.
     */
    private int getDividerHeight() {
        return Math.max(1, divider.getIntrinsicHeight());
    }

    @Override
    public void getItemOffsets(@NonNull Rect outRect, @NonNull View view, @NonNull RecyclerView parent,
                               @NonNull RecyclerView.State state) {
        int position = parent.getChildAdapterPosition(view);
        int count = state.getItemCount();
        // With 5 items, positions 0 to 3 get a gap and 4 does not. A view without an adapter
        // position gets no gap either, and with 0 items count - 1 is -1, so every row counts as
        // last.
        boolean last = position == RecyclerView.NO_POSITION || position >= count - 1;
        outRect.set(0, 0, 0, last ? 0 : getDividerHeight());
    }

    @Override
    public void onDraw(@NonNull Canvas canvas, @NonNull RecyclerView parent, @NonNull RecyclerView.State state) {
        // The line spans the list's width inside its left and right padding.
        int left = parent.getPaddingLeft();
        int right = parent.getWidth() - parent.getPaddingRight();
        int count = state.getItemCount();
        for (int i = 0; i < parent.getChildCount(); i++) {
            View child = parent.getChildAt(i);
            int position = parent.getChildAdapterPosition(child);
            if (position == RecyclerView.NO_POSITION || position >= count - 1) {
                continue;
            }
            RecyclerView.LayoutParams params = (RecyclerView.LayoutParams) child.getLayoutParams();
            // The row's bottom margin and its current translation are added, so the line follows
            // the row while it moves.
            int top = child.getBottom() + params.bottomMargin + Math.round(child.getTranslationY());
            // The one drawable is given new bounds before each row is drawn.
            divider.setBounds(left, top, right, top + getDividerHeight());
            divider.draw(canvas);
        }
    }
}
