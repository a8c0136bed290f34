package com.zenrenix.taxophone.view.view.main_menu;

import android.content.Context;
import android.content.res.ColorStateList;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.Keep;
import androidx.core.content.ContextCompat;

import com.zenrenix.taxophone.R;

import menu.BaseMenuView;

/**
 * A row that leads to another panel: a title, an optional line under it and an arrow. In the
 * REQUIREMENT mode it stands among the order's requirements and shows its line (the comment or
 * the phone it links to); in the LINK mode it shows the title only.
 */
public class LinkToOtherViewView extends BaseMenuView {

    @Keep
    public enum DisplayMode {
        LINK, REQUIREMENT
    }

    private DisplayMode displayMode = DisplayMode.LINK;
    private TextView titleView;
    private TextView subtitleView;
    private ImageView arrowView;

    public LinkToOtherViewView(Context context) {
        super(context);
        init();
    }

    public LinkToOtherViewView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    private void init() {
        LayoutInflater.from(getContext()).inflate(R.layout.layout_link_to_other_view, this, true);
        titleView = findViewById(R.id.link_view);
        subtitleView = findViewById(R.id.sub_title);
        arrowView = findViewById(R.id.link_arrow);
        applyDisplayMode();
    }

    public void setDisplayMode(DisplayMode displayMode) {
        this.displayMode = displayMode;
        applyDisplayMode();
    }

    private void applyDisplayMode() {
        subtitleView.setVisibility(displayMode == DisplayMode.REQUIREMENT ? VISIBLE : GONE);
    }

    public void setTextResource(int textResource) {
        titleView.setText(textResource);
    }

    /**
     * Tints the arrow with the colour resource.
     */
    public void setArrowColor(int colorResource) {
        arrowView.setImageTintList(ColorStateList.valueOf(ContextCompat.getColor(getContext(), colorResource)));
    }
}
