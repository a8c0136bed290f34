package com.zenrenix.taxophone.view.activities.base;

import android.content.Context;
import android.content.Intent;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;

import java.io.IOException;
import androidx.drawerlayout.widget.DrawerLayout;

import com.zenrenix.taxophone.R;
import com.zenrenix.taxophone.provider.client_info_provider.models.ClientInfo;
import com.zenrenix.taxophone.ui.current_orders.CurrentOrdersActivity;
import com.zenrenix.taxophone.ui.feedbacks.FeedbacksActivity;
import com.zenrenix.taxophone.ui.orders_history.OrdersHistoryActivity;
import com.zenrenix.taxophone.view.activities.BundlesStatusActivity;
import com.zenrenix.taxophone.view.activities.MainActivity;
import com.zenrenix.taxophone.view.activities.PaymentOptionsActivity;
import com.zenrenix.taxophone.view.activities.SelectCityActivity;
import com.zenrenix.taxophone.view.activities.TaxiCompanyActivity;

import client.ClientInfoManager;
import display.DisplayType;

/**
 * The app menu: a side drawer around the screen's own layout. Each item opens its screen; the
 * item of the screen on show only closes the drawer.
 */
public abstract class MenuActivity extends BaseActivity {

    /**
     * The screens the menu knows: those with a menu item and those that set up the menu.
     */
    public enum ScreenType {
        MAIN_ACTIVITY,
        SELECT_CREW_ACTIVITY,
        CURRENT_ORDERS,
        ORDERS_HISTORY,
        SPECIAL_TRANSPORT,
        PAYMENT_METHODS,
        SELECT_CITY,
        TAXI_COMPANY,
        FEEDBACKS
    }

    /**
     * Null until setupMenu runs.
     */
    protected DrawerLayout drawerLayout;
    private boolean screenActive;
    private ViewGroup menuContent;
    private ScreenType screenType;

    /**
     * Puts the drawer around the screen and fills its items. The screen's layout then goes in
     * through inflateLayout.
     */
    protected void setupMenu(ScreenType screenType) {
        this.screenType = screenType;
        setContentView(R.layout.activity_menu);
        drawerLayout = findViewById(R.id.menu_drawer_layout);
        menuContent = findViewById(R.id.menu_content_frame);
        refreshMenu();
    }

    /**
     * Fills the drawer's items. Some follow the client info, so the screen that loads it calls
     * this again once it is loaded.
     */
    protected void refreshMenu() {
        LinearLayout items = findViewById(R.id.menu_drawer_items);
        items.removeAllViews();
        addMenuItem(items, ScreenType.MAIN_ACTIVITY, R.string.menu_item_main);
        addMenuItem(items, ScreenType.CURRENT_ORDERS, R.string.menu_item_current_orders);
        addMenuItem(items, ScreenType.ORDERS_HISTORY, R.string.menu_item_orders_history);
        // Special transport is offered only to clients allowed to order it.
        ClientInfo clientInfo = ClientInfoManager.getInstance().getClientInfo();
        if (clientInfo != null && clientInfo.isCanUseJaldaTo()) {
            addMenuItem(items, ScreenType.SPECIAL_TRANSPORT, R.string.menu_item_special_transport);
        }
        addMenuItem(items, ScreenType.PAYMENT_METHODS, R.string.nav_item_payments_methods);
        addMenuItem(items, ScreenType.SELECT_CITY, R.string.menu_item_select_city);
        addMenuItem(items, ScreenType.TAXI_COMPANY, R.string.nav_item_about_company);
        addMenuItem(items, ScreenType.FEEDBACKS, R.string.nav_item_feedback);
    }

    /**
     * Inflates the screen's layout into the drawer's content frame. Without setupMenu the layout
     * becomes the whole screen.
     */
    protected void inflateLayout(int layoutId) {
        if (menuContent == null) {
            setContentView(layoutId);
            return;
        }
        menuContent.removeAllViews();
        LayoutInflater.from(this).inflate(layoutId, menuContent, true);
    }

    public void closeDrawer() {
        if (drawerLayout != null) {
            drawerLayout.closeDrawer(Gravity.START);
        }
    }

    /**
     * Keeps the drawer shut: it neither opens by a swipe nor from code.
     */
    protected void lockDrawerMenu() {
        if (drawerLayout != null) {
            drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
        }
    }

    protected void unlockDrawerMenu() {
        if (drawerLayout != null) {
            drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);
        }
    }

    private void addMenuItem(LinearLayout items, ScreenType target, int titleRes) {
        TextView item = (TextView) LayoutInflater.from(this).inflate(R.layout.list_item_menu, items, false);
        item.setText(titleRes);
        item.setTag(target);
        boolean current = target == screenType;
        item.setSelected(current);
        if (current) {
            item.setTextColor(ContextCompat.getColor(this, R.color.accent));
        }
        item.setOnClickListener(this::onMenuItemClick);
        items.addView(item);
    }

    private void onMenuItemClick(View item) {
        ScreenType target = (ScreenType) item.getTag();
        closeDrawer();
        if (target != screenType) {
            openScreen(this, target);
        }
    }

    /**
     * Starts the screen of a menu item. The main screen is brought back rather than started anew.
     */
    private static void openScreen(Context context, ScreenType target) {
        switch (target) {
            case MAIN_ACTIVITY:
                context.startActivity(new Intent(context, MainActivity.class)
                        .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP));
                break;
            case CURRENT_ORDERS:
                CurrentOrdersActivity.start(context, DisplayType.ORDERS);
                break;
            case ORDERS_HISTORY:
                OrdersHistoryActivity.start(context, false, null);
                break;
            case SPECIAL_TRANSPORT:
                BundlesStatusActivity.start(context);
                break;
            case PAYMENT_METHODS:
                PaymentOptionsActivity.start(context);
                break;
            case SELECT_CITY:
                SelectCityActivity.openFresh(context);
                break;
            case TAXI_COMPANY:
                TaxiCompanyActivity.start(context);
                break;
            case FEEDBACKS:
                FeedbacksActivity.start(context);
                break;
            default:
                break;
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        screenActive = true;
    }

    @Override
    protected void onPause() {
        screenActive = false;
        super.onPause();
    }

    /**
     * True from onResume to onPause, while the screen is not finishing: dialogs and snackbars may
     * be shown.
     */
    public boolean isScreenActive() {
        return screenActive && !isFinishing();
    }

    /**
     * A failed request is worth another try only for a network fault while the screen is open.
     */
    protected boolean shouldRetry(Throwable error) {
        return error instanceof IOException && !isFinishing();
    }

    protected void showToast(int messageId) {
        Toast.makeText(this, messageId, Toast.LENGTH_SHORT).show();
    }
}
