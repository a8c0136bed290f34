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
}
