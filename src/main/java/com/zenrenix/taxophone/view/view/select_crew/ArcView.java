package com.zenrenix.taxophone.view.view.select_crew;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.Transformation;

import androidx.core.content.ContextCompat;

import com.zenrenix.taxophone.R;

/**
 * A ring drawn as an arc: from the start angle, the arc angle's share of the circle (degrees,
 * clockwise). An auction offer's row grows it to a full circle as the offer runs out.
 */
public class ArcView extends View {

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF bounds = new RectF();
    private float startAngle;
    private float arcAngle;

    public ArcView(Context context) {
        this(context, null);
    }

    public ArcView(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(4 * context.getResources().getDisplayMetrics().density);
        paint.setColor(ContextCompat.getColor(context, R.color.accent));
    }

    public void setStartAngle(float startAngle) {
        this.startAngle = startAngle;
        invalidate();
    }

    public float getArcAngle() {
        return arcAngle;
    }

    public void setArcAngle(float arcAngle) {
        this.arcAngle = arcAngle;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float inset = paint.getStrokeWidth() / 2;
        bounds.set(inset, inset, getWidth() - inset, getHeight() - inset);
        canvas.drawArc(bounds, startAngle, arcAngle, false, paint);
    }

    /**
     * Grows (or shrinks) the view's arc from the angle it has when the animation starts to the
     * given one.
     */
    public static class ArcAnimation extends Animation {
        private final ArcView arcView;
        private final float newAngle;
        private float oldAngle = Float.NaN;

        public ArcAnimation(ArcView arcView, float newAngle) {
            this.arcView = arcView;
            this.newAngle = newAngle;
        }

        @Override
        protected void applyTransformation(float interpolatedTime, Transformation transformation) {
            if (Float.isNaN(oldAngle)) {
                oldAngle = arcView.getArcAngle();
            }
            arcView.setArcAngle(oldAngle + (newAngle - oldAngle) * interpolatedTime);
        }
    }

    /**
     * An animation listener that hears only the end; subclasses override onAnimationEnd.
     */
    public static class AnimationEndListener implements Animation.AnimationListener {
        @Override
        public void onAnimationStart(Animation animation) {
        }

        @Override
        public void onAnimationEnd(Animation animation) {
        }

        @Override
        public void onAnimationRepeat(Animation animation) {
        }
    }
}
