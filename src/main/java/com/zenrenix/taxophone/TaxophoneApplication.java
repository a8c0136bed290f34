package com.zenrenix.taxophone;

import android.app.Application;

import com.zenrenix.taxophone.di.AppComponent;
import com.zenrenix.taxophone.di.DaggerAppComponent;

import io.reactivex.exceptions.UndeliverableException;
import io.reactivex.plugins.RxJavaPlugins;
import reporting.ErrorReporter;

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
        // A request cut off by its screen (disposed while its io thread waited on the server)
        // fails with no one left to hear it: that error is only logged. A fault of the app's own
        // goes on to the thread's uncaught-exception handler, as with no handler set.
        RxJavaPlugins.setErrorHandler(error -> {
            if (error instanceof UndeliverableException) {
                ErrorReporter.getInstance().logException(error);
            } else {
                Thread thread = Thread.currentThread();
                thread.getUncaughtExceptionHandler().uncaughtException(thread, error);
            }
        });
    }

    /** The Dagger graph the presenters inject from, built on first use. */
    public synchronized AppComponent appComponent() {
        if (appComponent == null) {
            appComponent = DaggerAppComponent.create();
        }
        return appComponent;
    }
}
