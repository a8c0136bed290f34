package config;

import com.zenrenix.taxophone.TaxophoneApplication;

import preferences.PreferenceStorage;

/**
 * The build's switches: each is a bool resource of the same name; an unknown one is off. A value
 * stored with setBoolean (kept in the preferences) overrides the resource.
 */
public class ConfigManager {
    private static final String OVERRIDE_PREFIX = "config_override_";

    private static ConfigManager instance;

    public static ConfigManager getInstance() {
        if (instance == null) {
            instance = new ConfigManager();
        }
        return instance;
    }

    public boolean getBoolean(String name) {
        String stored = PreferenceStorage.getString(OVERRIDE_PREFIX + name);
        if (!stored.isEmpty()) {
            return Boolean.parseBoolean(stored);
        }
        TaxophoneApplication app = TaxophoneApplication.instance();
        int id = app.getResources().getIdentifier(name, "bool", app.getPackageName());
        return id != 0 && app.getResources().getBoolean(id);
    }

    /** Overrides the switch of that name (kept in the preferences). */
    public void setBoolean(String name, boolean value) {
        PreferenceStorage.putString(OVERRIDE_PREFIX + name, String.valueOf(value));
    }
}
