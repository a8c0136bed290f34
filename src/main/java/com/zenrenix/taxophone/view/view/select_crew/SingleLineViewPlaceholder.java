/*
 * Paints one rounded loading bar in the placeholder colour. Every size is worked out on each draw
 * from the view's current size and the screen density, so the bar fits whatever height and width
 * the layout gives it.
 */
package com.zenrenix.taxophone.view.view.select_crew;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import androidx.core.content.ContextCompat;

import com.zenrenix.taxophone.R;

/**
 * Grey stand-in drawn while the content is loading: a one-line message, one bar.
 */
public class SingleLineViewPlaceholder extends View {

    /**
     * The usable height (the view height minus one margin) is shared equally among ROWS rows, so
     * with one row the bar gets all of it.
     */
    private static final int ROWS = 1;
    private static final boolean WITH_PHOTO = false;

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF bar = new RectF();

    public SingleLineViewPlaceholder(Context context) {
        this(context, null);
    }

    public SingleLineViewPlaceholder(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setColor(ContextCompat.getColor(context, R.color.placeholder_color));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Sizes are in dp. At density 2 the margin is 32 px and the bar is 20 px tall.
        float density = getResources().getDisplayMetrics().density;
        float margin = 16 * density;
        float barHeight = 10 * density;
        // Example: a height of 100 px at density 2 gives rowHeight (100 - 32) / 1 = 68, and the
        // first row starts at top 16.
        float rowHeight = (getHeight() - margin) / ROWS;
        for (int row = 0; row < ROWS; row++) {
            float top = margin / 2 + rowHeight * row;
            float left = margin;
            if (WITH_PHOTO) {
                float radius = Math.min(rowHeight * 0.35f, 24 * density);
                canvas.drawCircle(margin + radius, top + rowHeight / 2, radius, paint);
                left = margin * 2 + radius * 2;
                bar.set(left, top + rowHeight / 2 - barHeight * 1.5f, getWidth() - margin, top + rowHeight / 2 - barHeight * 0.5f);
                canvas.drawRoundRect(bar, barHeight / 2, barHeight / 2, paint);
                bar.set(left, top + rowHeight / 2 + barHeight * 0.5f, left + (getWidth() - margin - left) * 0.6f, top + rowHeight / 2 + barHeight * 1.5f);
            } else {
                // Only the last of several rows is cut to 60% width, so a single row gets a
                // full-width bar.
                float width = row == ROWS - 1 && ROWS > 1 ? 0.6f : 1f;
                // Centres the bar in its row. With the numbers above it runs from y 40 to 60, and
                // from x 32 to width - 32.
                bar.set(left, top + (rowHeight - barHeight) / 2, left + (getWidth() - 2 * margin) * width, top + (rowHeight + barHeight) / 2);
            }
            // A corner radius of half the bar height makes both ends semicircular.
            canvas.drawRoundRect(bar, barHeight / 2, barHeight / 2, paint);
        }
    }
}
