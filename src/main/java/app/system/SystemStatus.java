/*
 * Answers two questions about the device. Network state is read live from the connectivity service
 * on each call. The location flag is only stored here: it is false until setLocationEnabled is
 * called.
 */
package app.system;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.zenrenix.taxophone.TaxophoneApplication;

/**
 * What the device offers now: network, and whether the app may use location.
 */
public class SystemStatus {
    private static SystemStatus instance;
    private boolean locationEnabled;

    public static SystemStatus getInstance() {
        if (instance == null) {
            instance = new SystemStatus();
        }
        return instance;
    }

    public boolean isNetworkAvailable() {
        ConnectivityManager manager = (ConnectivityManager) TaxophoneApplication.instance()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        // A missing connectivity service and no active network both end as false.
        NetworkInfo info = manager != null ? manager.getActiveNetworkInfo() : null;
        return info != null && info.isConnected();
    }

    public boolean isLocationEnabled() {
        return locationEnabled;
    }

    public void setLocationEnabled(boolean locationEnabled) {
        this.locationEnabled = locationEnabled;
    }
}
