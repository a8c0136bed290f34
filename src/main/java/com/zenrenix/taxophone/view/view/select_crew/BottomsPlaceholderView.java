/*
 * Splits the view's width into equal cells, one per placeholder button, and in each draws a circle
 * at 40% of the height with a short rounded bar below it, all in the placeholder colour.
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
 * Stand-in for the row of order buttons while the order's state is not known yet: round grey
 * button shapes with a bar under each.
 */
public class BottomsPlaceholderView extends View {

    private static final int BUTTONS = 3;

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF bar = new RectF();

    public BottomsPlaceholderView(Context context) {
        this(context, null);
    }

    public BottomsPlaceholderView(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setColor(ContextCompat.getColor(context, R.color.placeholder_color));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // A width of 900 px gives three cells of 300 px.
        float cell = getWidth() / (float) BUTTONS;
        // A quarter of the smaller of cell and height keeps each circle inside its cell: cell 300,
        // height 200 gives radius 50.
        float radius = Math.min(cell, getHeight()) * 0.25f;
        float density = getResources().getDisplayMetrics().density;
        for (int i = 0; i < BUTTONS; i++) {
            float centerX = cell * i + cell / 2f;
            float centerY = getHeight() * 0.4f;
            canvas.drawCircle(centerX, centerY, radius, paint);
            // The bar is as wide as the circle and runs from 6 dp to 12 dp below its bottom edge.
            bar.set(centerX - radius, centerY + radius + 6 * density, centerX + radius, centerY + radius + 12 * density);
            canvas.drawRoundRect(bar, 3 * density, 3 * density, paint);
        }
    }
}
