package config;

/**
 * The build's own modes: a restricted build hides the order controls of the main screen, and a
 * build with confirmation asks before an order is sent. Both are bool resources read through
 * ConfigManager.
 */
public class AppConfig {

    public static final String RESTRICTED_MODE = "restricted_mode";
    public static final String ORDER_CONFIRMATION = "order_confirmation_enabled";

    private static AppConfig instance;

    public static synchronized AppConfig getInstance() {
        if (instance == null) {
            instance = new AppConfig();
        }
        return instance;
    }

    public boolean isRestrictedMode() {
        return ConfigManager.getInstance().getBoolean(RESTRICTED_MODE);
    }

    public boolean isConfirmationEnabled() {
        return ConfigManager.getInstance().getBoolean(ORDER_CONFIRMATION);
    }
}
