package ma;

import preferences.PreferenceStorage;

/**
 * Whether the order's cost is shown on the main screen before the order is made. While it is
 * shown, the map pin cannot be moved and the cost hint is displayed.
 */
public class OrderCostSettings {

    private static final String KEY_COST_VISIBLE = "order_cost_visible";

    private static OrderCostSettings instance;

    public static synchronized OrderCostSettings getInstance() {
        if (instance == null) {
            instance = new OrderCostSettings();
        }
        return instance;
    }

    public boolean isOrderCostVisible() {
        return PreferenceStorage.getBoolean(KEY_COST_VISIBLE, false);
    }

    public void setOrderCostVisible(boolean visible) {
        PreferenceStorage.putBoolean(KEY_COST_VISIBLE, visible);
    }
}
