package com.zenrenix.taxophone;

import android.app.Application;

import com.zenrenix.taxophone.di.AppComponent;
import com.zenrenix.taxophone.di.DaggerAppComponent;

/**
 * The application: keeps its one instance for the code that has no Context at hand.
 */
public class TaxophoneApplication extends Application {
    private static TaxophoneApplication instance;
    private AppComponent appComponent;

    public static TaxophoneApplication instance() {
        return instance;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
    }

    /** The Dagger graph the presenters inject from, built on first use. */
    public synchronized AppComponent appComponent() {
        if (appComponent == null) {
            appComponent = DaggerAppComponent.create();
        }
        return appComponent;
    }
}
