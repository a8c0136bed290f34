package com.zenrenix.taxophone.view.view;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import java.util.ArrayList;
import java.util.List;

/**
 * The look of one map marker, laid out off screen so a map view can draw it into a bitmap: the
 * marker's root layout with its icon views stacked in it.
 */
public class MarkerView extends FrameLayout {
    private int rootLayoutResource;
    private final List<View> iconViews = new ArrayList<>();

    public MarkerView(Context context) {
        super(context);
    }

    /**
     * The layout the icons go into; 0 stacks them in this view directly.
     */
    public void setRootViewLayoutResource(int rootLayoutResource) {
        this.rootLayoutResource = rootLayoutResource;
    }

    /**
     * The icon views, bottom first. Null entries are skipped.
     */
    public void setImageViewDrawable(List icons) {
        iconViews.clear();
        if (icons != null) {
            for (Object icon : icons) {
                if (icon instanceof View) {
                    iconViews.add((View) icon);
                }
            }
        }
    }

    /**
     * Inflates the root layout, moves the icons into it (out of any marker view they were in
     * before) and lays everything out at its own size.
     */
    public void buildLayout() {
        removeAllViews();
        ViewGroup root = this;
        if (rootLayoutResource != 0) {
            View inflated = LayoutInflater.from(getContext()).inflate(rootLayoutResource, this, false);
            addView(inflated);
            if (inflated instanceof ViewGroup) {
                root = (ViewGroup) inflated;
            }
        }
        for (View icon : iconViews) {
            if (icon.getParent() instanceof ViewGroup) {
                ((ViewGroup) icon.getParent()).removeView(icon);
            }
            root.addView(icon);
        }
        measureAndLayout();
    }

    /**
     * Lays the view out again after an icon changed, so the next bitmap shows it.
     */
    public void refresh() {
        measureAndLayout();
        invalidate();
    }

    private void measureAndLayout() {
        int unspecified = MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
        measure(unspecified, unspecified);
        layout(0, 0, getMeasuredWidth(), getMeasuredHeight());
    }
}
