package com.zenrenix.taxophone.view.activities.base;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.os.Bundle;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import com.zenrenix.taxophone.R;
import com.zenrenix.taxophone.view.activities.load.InitialActivity;

import location.LocationManager;

/**
 * The screens' common base: results, shortcuts, location requests, confirmations and errors.
 */
public abstract class BaseActivity extends AppCompatActivity {
    public static final String EXTRA_ADDRESS = "address";
    public static final String EXTRA_SHORTCUT_ADDRESS_ID = "shortcut_address_id";

    public interface LocationCallback {
        void onLocation(Location location);
    }

    /**
     * Hands the chosen address, as JSON, back to the screen that opened this one and closes.
     */
    protected void applyAddress(String addressJson) {
        setResult(RESULT_OK, new Intent().putExtra(EXTRA_ADDRESS, addressJson));
        finish();
    }

    /**
     * The intent a home-screen shortcut to a saved address starts: the app, with the address id.
     */
    protected Intent createShortcutIntent(int addressId) {
        return new Intent(this, InitialActivity.class)
                .setAction(Intent.ACTION_VIEW)
                .putExtra(EXTRA_SHORTCUT_ADDRESS_ID, addressId);
    }

    /**
     * Asks the device for its position. With useLastKnown a last known fix is delivered at once;
     * the callback then gets each new fix until LocationManager.stopUpdates. Without the location
     * permission nothing happens.
     */
    protected void requestCurrentLocation(LocationCallback callback, boolean useLastKnown) {
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            return;
        }
        android.location.LocationManager system =
                (android.location.LocationManager) getSystemService(Context.LOCATION_SERVICE);
        String provider = system.isProviderEnabled(android.location.LocationManager.GPS_PROVIDER)
                ? android.location.LocationManager.GPS_PROVIDER
                : android.location.LocationManager.NETWORK_PROVIDER;
        if (useLastKnown) {
            Location last = system.getLastKnownLocation(provider);
            if (last != null) {
                LocationManager.getInstance().setLastLocation(last);
                callback.onLocation(last);
            }
        }
        LocationListener listener = location -> {
            LocationManager.getInstance().setLastLocation(location);
            callback.onLocation(location);
        };
        LocationManager.getInstance().startUpdates(listener);
        system.requestLocationUpdates(provider, 0L, 0f, listener, getMainLooper());
    }

    /**
     * The action runs only when the user confirms.
     */
    protected void runAfterConfirmation(Runnable action) {
        new AlertDialog.Builder(this)
                .setMessage(R.string.dialog_confirm_vtm_change_message)
                .setPositiveButton(R.string.dialog_button_yes, (dialog, which) -> action.run())
                .setNegativeButton(R.string.dialog_button_no, null)
                .show();
    }

    protected void showError(int messageId) {
        new AlertDialog.Builder(this)
                .setMessage(messageId)
                .setPositiveButton(R.string.dialog_button_ok, null)
                .show();
    }

    /**
     * A deferred action handed between screens and views, run once its moment comes.
     */
    public interface BaseActivityCallback {
        void run();
    }
}
