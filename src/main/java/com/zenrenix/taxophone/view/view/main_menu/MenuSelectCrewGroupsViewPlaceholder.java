package com.zenrenix.taxophone.view.view.main_menu;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import androidx.core.content.ContextCompat;

import com.zenrenix.taxophone.R;

/**
 * Stands in the car class row while the classes or their prices load: grey tiles the size of
 * the row's items that pulse while the placeholder is shown.
 */
public class MenuSelectCrewGroupsViewPlaceholder extends View {

    /** Width of one tile, as the row's items, in dp. */
    private static final float TILE_WIDTH_DP = 152.5F;
    private static final float GAP_DP = 8F;
    private static final float CORNER_DP = 8F;
    private static final long PULSE_MS = 800L;

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF tile = new RectF();
    private final float density;
    private ValueAnimator pulse;

    public MenuSelectCrewGroupsViewPlaceholder(Context context) {
        this(context, null);
    }

    public MenuSelectCrewGroupsViewPlaceholder(Context context, AttributeSet attrs) {
        super(context, attrs);
        density = context.getResources().getDisplayMetrics().density;
        paint.setColor(ContextCompat.getColor(context, R.color.placeholder_color));
    }

    /**
     * The placeholder became visible: the tiles start pulsing.
     */
    public void onShown() {
        stopPulse();
        pulse = ValueAnimator.ofFloat(1F, 0.4F);
        pulse.setDuration(PULSE_MS);
        pulse.setRepeatMode(ValueAnimator.REVERSE);
        pulse.setRepeatCount(ValueAnimator.INFINITE);
        pulse.addUpdateListener(animation -> setAlpha((float) animation.getAnimatedValue()));
        pulse.start();
    }

    /**
     * The placeholder was hidden: the pulse stops and the tiles are opaque again.
     */
    public void onHidden() {
        stopPulse();
        setAlpha(1F);
    }

    private void stopPulse() {
        if (pulse != null) {
            pulse.cancel();
            pulse = null;
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        stopPulse();
        super.onDetachedFromWindow();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float tileWidth = TILE_WIDTH_DP * density;
        float gap = GAP_DP * density;
        float corner = CORNER_DP * density;
        float top = getPaddingTop();
        float bottom = getHeight() - getPaddingBottom();
        // Tiles from the left edge, as many as start inside the view.
        for (float left = getPaddingLeft(); left < getWidth() - getPaddingRight(); left += tileWidth + gap) {
            tile.set(left, top, left + tileWidth, bottom);
            canvas.drawRoundRect(tile, corner, corner, paint);
        }
    }
}
