package com.zenrenix.taxophone.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;

import com.zenrenix.taxophone.TaxophoneApplication;

/**
 * Hears the system's "location providers changed" broadcast and tells the listener whether GPS is
 * on now. isEnabled keeps the state from before the change until the listener has been told, so
 * the listener can compare the two.
 */
public class GpsStateChangeReceiver extends BroadcastReceiver {

    public interface GpsStateListener {
        void onStateChanged(boolean newState);
    }

    private GpsStateListener listener;
    private boolean enabled;

    public GpsStateChangeReceiver() {
        enabled = isGpsEnabled();
    }

    public void setListener(GpsStateListener listener) {
        this.listener = listener;
    }

    /**
     * The GPS state as last seen by this receiver.
     */
    public boolean isEnabled() {
        return enabled;
    }

    /**
     * Asks the system now whether the GPS provider is on.
     */
    public boolean isGpsEnabled() {
        Context context = TaxophoneApplication.instance();
        LocationManager locationManager = context != null
                ? (LocationManager) context.getSystemService(Context.LOCATION_SERVICE) : null;
        return locationManager != null && locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent == null || !LocationManager.PROVIDERS_CHANGED_ACTION.equals(intent.getAction())) {
            return;
        }
        boolean newState = isGpsEnabled();
        if (listener != null) {
            listener.onStateChanged(newState);
        }
        enabled = newState;
    }
}
