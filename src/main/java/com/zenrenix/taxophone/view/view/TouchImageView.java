/*
 * Scales an image with two-finger pinches. The ScaleGestureDetector feeds onScale, which clamps
 * the running zoom to between 1 and maxZoom and scales zoomMatrix about the gesture focus by the
 * step that clamp allows; applyMatrix then lays zoomMatrix over a fit-to-centre base. resetZoom
 * drops the matrix and returns to FIT_CENTER.
 */
package com.zenrenix.taxophone.view.view;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;

import androidx.appcompat.widget.AppCompatImageView;

/**
 * An image view the user can pinch to zoom, between 1x and the maximum zoom.
 */
public class TouchImageView extends AppCompatImageView {

    private float maxZoom = 3f;
    private float zoom = 1f;
    private final Matrix zoomMatrix = new Matrix();
    private final ScaleGestureDetector scaleDetector;

    public TouchImageView(Context context) {
        this(context, null);
    }

    public TouchImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        scaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                // Clamped before the step is taken: zoom 2.5 with scale factor 1.6 gives 4,
                // clamped to 3, so the applied factor is 3 / 2.5 = 1.2.
                float target = Math.max(1f, Math.min(maxZoom, zoom * detector.getScaleFactor()));
                float factor = target / zoom;
                zoom = target;
                // Scaling about the focus keeps the point between the fingers in place on screen.
                zoomMatrix.postScale(factor, factor, detector.getFocusX(), detector.getFocusY());
                applyMatrix();
                return true;
            }
        });
    }

    public void setMaxZoom(float maxZoom) {
        this.maxZoom = Math.max(1f, maxZoom);
        // A zoom above the new limit is not scaled down to it; it goes straight back to 1x.
        if (zoom > this.maxZoom) {
            resetZoom();
        }
    }

    public float getCurrentZoom() {
        return zoom;
    }

    /**
     * Back to 1x with no pan.
     */
    public void resetZoom() {
        zoom = 1f;
        zoomMatrix.reset();
        setScaleType(ScaleType.FIT_CENTER);
    }

    private void applyMatrix() {
        // The base fit is rebuilt each time from the current size, so the zoom stays relative to
        // the fitted image.
        Matrix combined = new Matrix();
        Drawable d = getDrawable();
        // With no drawable or no intrinsic size the base stays the identity and only the zoom
        // applies.
        if (d != null && d.getIntrinsicWidth() > 0 && d.getIntrinsicHeight() > 0) {
            combined.setRectToRect(new RectF(0, 0, d.getIntrinsicWidth(), d.getIntrinsicHeight()),
                    new RectF(0, 0, getWidth() - getPaddingLeft() - getPaddingRight(),
                            getHeight() - getPaddingTop() - getPaddingBottom()),
                    Matrix.ScaleToFit.CENTER);
        }
        combined.postConcat(zoomMatrix);
        setScaleType(ScaleType.MATRIX);
        setImageMatrix(combined);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        scaleDetector.onTouchEvent(event);
        // Consuming every event keeps the later moves of a gesture coming to the detector; only
        // scaling is read from them.
        return true;
    }
}
