package com.zenrenix.taxophone.view.view.main_menu;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;

import com.zenrenix.taxophone.utils.animation_utils.AnimationHelper;

/**
 * The panel of destination rows (the arrival address and the stops) shown over the map above the
 * main menu. MenuAnimations fades it in once the menu's address container has grown.
 */
public class ArrivalAddressViews extends LinearLayout {

    public ArrivalAddressViews(Context context) {
        this(context, null);
    }

    public ArrivalAddressViews(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
    }

    /**
     * Readies the panel for its fade-in: rows left moved or half-faded by an earlier animation are
     * stopped, put back in place and made opaque, and the panel is measured again for the rows it
     * holds now.
     */
    public void prepareForShow() {
        for (int i = 0; i < getChildCount(); i++) {
            View row = getChildAt(i);
            AnimationHelper.resetAnimation(row);
            row.setTranslationX(0f);
            row.setTranslationY(0f);
            row.setAlpha(1f);
        }
        requestLayout();
    }
}
