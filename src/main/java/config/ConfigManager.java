package config;

import com.zenrenix.taxophone.TaxophoneApplication;

/**
 * The build's switches: each is a bool resource of the same name; an unknown one is off.
 */
public class ConfigManager {
    private static ConfigManager instance;

    public static ConfigManager getInstance() {
        if (instance == null) {
            instance = new ConfigManager();
        }
        return instance;
    }

    public boolean getBoolean(String name) {
        TaxophoneApplication app = TaxophoneApplication.instance();
        int id = app.getResources().getIdentifier(name, "bool", app.getPackageName());
        return id != 0 && app.getResources().getBoolean(id);
    }
}
