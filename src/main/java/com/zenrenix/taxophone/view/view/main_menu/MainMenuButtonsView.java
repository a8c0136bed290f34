package com.zenrenix.taxophone.view.view.main_menu;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

import com.zenrenix.taxophone.R;

/**
 * The tabs and the order button at the top of the main menu. Below the tabs sits the additional
 * group (bonuses and invite buttons) that moves with the crew types when the menu animates.
 */
public class MainMenuButtonsView extends LinearLayout {

    private final LinearLayout tabsGroup;
    private final LinearLayout additionalGroup;
    private final Button orderButton;

    public MainMenuButtonsView(Context context) {
        this(context, null);
    }

    public MainMenuButtonsView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        tabsGroup = new LinearLayout(context);
        tabsGroup.setOrientation(HORIZONTAL);
        orderButton = new Button(context);
        orderButton.setText(R.string.main_menu_order_button);
        tabsGroup.addView(orderButton, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f));
        additionalGroup = new LinearLayout(context);
        additionalGroup.setOrientation(HORIZONTAL);
        addView(tabsGroup, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        addView(additionalGroup, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
    }

    /**
     * The group of extra buttons under the tabs; it is empty while the client has none.
     */
    public View getAdditionalGroup() {
        return additionalGroup;
    }

    public Button getOrderButton() {
        return orderButton;
    }


    /**
     * The height the additional group had when last laid out with its buttons; 0 while it has
     * not been shown yet.
     */
    private int buttonsViewHeight;

    /**
     * The strip under the additional group that rounds the menu's bottom edge; its height is
     * animated between the corner radius and 0 as the group opens and closes.
     */
    private View bottomSeparator;

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        if (additionalGroup.getVisibility() == VISIBLE && additionalGroup.getHeight() > 0) {
            buttonsViewHeight = additionalGroup.getHeight();
        }
    }

    /**
     * The height of the additional group as last shown; 0 when not known yet (the caller then
     * measures the group).
     */
    public int getButtonsViewHeight() {
        return buttonsViewHeight;
    }

    /**
     * The strip at the bottom of the menu, added below the additional group on first use with the
     * corner radius as its height.
     */
    public View getBottomSeparator() {
        if (bottomSeparator == null) {
            bottomSeparator = new View(getContext());
            int height = (int) getResources().getDimension(R.dimen.screen_default_corner_radius);
            addView(bottomSeparator, new LayoutParams(LayoutParams.MATCH_PARENT, height));
        }
        return bottomSeparator;
    }
}
