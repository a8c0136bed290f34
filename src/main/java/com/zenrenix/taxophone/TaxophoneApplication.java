package com.zenrenix.taxophone;

import android.app.Application;

/**
 * The application: keeps its one instance for the code that has no Context at hand.
 */
public class TaxophoneApplication extends Application {
    private static TaxophoneApplication instance;

    public static TaxophoneApplication instance() {
        return instance;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
    }
}
