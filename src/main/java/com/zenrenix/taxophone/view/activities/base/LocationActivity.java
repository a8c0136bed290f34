package com.zenrenix.taxophone.view.activities.base;

/**
 * A screen that asks the device for its position.
 */
public abstract class LocationActivity extends BaseActivity {

    /**
     * Gets each position found; the same callback BaseActivity.requestCurrentLocation takes.
     */
    public interface LocationListener extends BaseActivity.LocationCallback {
    }
}
