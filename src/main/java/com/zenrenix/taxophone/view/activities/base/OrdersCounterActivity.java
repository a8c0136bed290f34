package com.zenrenix.taxophone.view.activities.base;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkRequest;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;


import com.google.android.material.snackbar.Snackbar;
import com.zenrenix.taxophone.R;
import com.zenrenix.taxophone.view.dialogs.PhoneCallBackWaitDialog;

import app.jaldato.JaldaToController;
import app.order.OrderController;
import app.vtm.VtmGroupManager;

/**
 * Base of the order screens (crew screen, special transport status): the orders counter, the
 * connection watch, snackbars, the call-back wait dialog and helpers that swap views in the
 * screen's containers.
 */
public abstract class OrdersCounterActivity extends MenuActivity {

    private static final String CALL_BACK_DIALOG_TAG = "phone_call_back_wait_dialog";

    /**
     * Runs once before the next back press is handled; set by a screen that must clean up first.
     */
    protected Runnable backPressedAction;

    private boolean ordersCounterRegistered;
    private Snackbar noConnectionSnackbar;
    private ConnectivityManager.NetworkCallback networkCallback;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    @Override
    public void onBackPressed() {
        Runnable action = backPressedAction;
        backPressedAction = null;
        if (action != null) {
            action.run();
        }
        super.onBackPressed();
    }

    /**
     * Special transport (JaldaTo) is offered by the current service.
     */
    protected boolean isJaldaToAvailable() {
        return JaldaToController.getInstance().isJaldaToAvailable();
    }

    // region Orders counter

    /**
     * Starts showing the client's orders count; the count is shown at once.
     */
    protected void registerOrdersCounter() {
        ordersCounterRegistered = true;
        refreshOrdersCounter();
    }

    protected void unregisterOrdersCounter() {
        ordersCounterRegistered = false;
    }

    /**
     * Reads the orders count again and hands it to updateBadgeVisibility while registered.
     */
    public void refreshOrdersCounter() {
        if (ordersCounterRegistered) {
            updateBadgeVisibility(OrderController.getInstance().getOrdersCount());
        }
    }

    /**
     * Shows the orders count; a screen with an orders badge overrides this. The base shows none.
     */
    protected void updateBadgeVisibility(int count) {
    }

    /**
     * Writes the count into the badge, hiding the badge for 0 or less.
     */
    protected void showOrdersCount(int count, TextView badge) {
        if (badge == null) {
            return;
        }
        if (count > 0) {
            badge.setText(String.valueOf(count));
            badge.setVisibility(View.VISIBLE);
        } else {
            badge.setText(null);
            badge.setVisibility(View.GONE);
        }
    }
    // endregion

    // region Containers

    /**
     * Makes the view the container's only child (taking it from its old parent) and shows it.
     */
    protected void showInContainer(ViewGroup container, View view) {
        if (container == null || view == null) {
            return;
        }
        if (view.getParent() == container && container.getChildCount() == 1) {
            view.setVisibility(View.VISIBLE);
            container.setVisibility(View.VISIBLE);
            return;
        }
        detach(view);
        container.removeAllViews();
        container.addView(view);
        view.setVisibility(View.VISIBLE);
        container.setVisibility(View.VISIBLE);
    }

    /**
     * Shows the view alone in the container with that id.
     */
    protected void showInContainer(int containerId, View view) {
        replaceContainerView(containerId, view);
    }

    /**
     * Adds the view on top of the container's children, taking it from its old parent.
     */
    protected void addToContainer(ViewGroup container, View view) {
        if (container == null || view == null || view.getParent() == container) {
            return;
        }
        detach(view);
        container.addView(view);
    }

    protected void clearContainer(ViewGroup container) {
        if (container != null) {
            container.removeAllViews();
        }
    }

    /**
     * Shows the view alone in the container with that id.
     */
    protected void replaceContainerView(int containerId, View view) {
        View container = findViewById(containerId);
        if (container instanceof ViewGroup) {
            showInContainer((ViewGroup) container, view);
        }
    }

    /**
     * Puts the fragment into the container with that id, replacing what is there.
     */
    protected void replaceFragment(int containerId, Fragment fragment) {
        if (fragment == null || getSupportFragmentManager().isStateSaved()) {
            return;
        }
        getSupportFragmentManager().beginTransaction().replace(containerId, fragment).commit();
    }

    private static void detach(View view) {
        if (view.getParent() instanceof ViewGroup) {
            ((ViewGroup) view.getParent()).removeView(view);
        }
    }
    // endregion

    // region Messages

    /**
     * A snackbar over the root view; indefinite ones stay until dismissed.
     */
    protected Snackbar showSnackbar(View root, int messageRes, boolean indefinite) {
        return showSnackbar(root, getString(messageRes), indefinite);
    }

    protected Snackbar showSnackbar(View root, String message, boolean indefinite) {
        View anchor = root != null ? root : findViewById(android.R.id.content);
        if (anchor == null) {
            return null;
        }
        Snackbar snackbar = Snackbar.make(anchor, message, indefinite ? Snackbar.LENGTH_INDEFINITE : Snackbar.LENGTH_LONG);
        snackbar.show();
        return snackbar;
    }
    // endregion

    // region Connection

    public boolean isNetworkAvailable() {
        ConnectivityManager manager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        if (manager == null) {
            return false;
        }
        Network network = manager.getActiveNetwork();
        NetworkCapabilities capabilities = network != null ? manager.getNetworkCapabilities(network) : null;
        return capabilities != null && capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
    }

    /**
     * Watches the connection: losing it shows the no-connection snackbar and calls
     * onInternetLost, getting it back hides it and calls onInternetRestored.
     */
    protected void startConnectionMonitoring() {
        ConnectivityManager manager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        if (manager == null || networkCallback != null) {
            return;
        }
        networkCallback = new ConnectivityManager.NetworkCallback() {
            @Override
            public void onAvailable(Network network) {
                mainHandler.post(() -> {
                    hideNoConnection();
                    onInternetRestored();
                });
            }

            @Override
            public void onLost(Network network) {
                mainHandler.post(() -> {
                    if (!isNetworkAvailable()) {
                        showNoConnection();
                        onInternetLost();
                    }
                });
            }
        };
        manager.registerNetworkCallback(new NetworkRequest.Builder().build(), networkCallback);
        if (!isNetworkAvailable()) {
            showNoConnection();
        }
    }

    protected void stopConnectionMonitoring() {
        ConnectivityManager manager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        if (manager != null && networkCallback != null) {
            manager.unregisterNetworkCallback(networkCallback);
        }
        networkCallback = null;
    }

    protected void onInternetLost() {
    }

    protected void onInternetRestored() {
    }

    protected void showNoConnection() {
        if (isNoConnectionShown()) {
            return;
        }
        noConnectionSnackbar = showSnackbar(findViewById(android.R.id.content), R.string.no_internet_connection_msg, true);
    }

    protected void hideNoConnection() {
        if (noConnectionSnackbar != null) {
            noConnectionSnackbar.dismiss();
            noConnectionSnackbar = null;
        }
    }

    protected boolean isNoConnectionShown() {
        return noConnectionSnackbar != null && noConnectionSnackbar.isShown();
    }
    // endregion

    // region Call-back wait

    /**
     * A call-back from the dispatcher can be asked for: none is awaited and the phone is online.
     */
    protected boolean isCallBackAvailable() {
        return !VtmGroupManager.getInstance().isDispatcherCallWaiting() && isNetworkAvailable();
    }

    /**
     * Seconds left of the minute-long wait for a call-back (the dispatcher's, else the driver's
     * call), or null when none is awaited.
     */
    protected Long getCallBackWaitSeconds() {
        Long elapsed = VtmGroupManager.getInstance().getStartElapsedSeconds();
        if (elapsed == null || elapsed < 0 || elapsed >= 60) {
            elapsed = VtmGroupManager.getInstance().getEndElapsedSeconds();
        }
        if (elapsed == null || elapsed < 0) {
            return null;
        }
        return Math.max(0L, 60L - elapsed);
    }

    /**
     * Shows the countdown dialog of a call-back; the listener hears when the wait ends.
     */
    protected void showCallBackWaitDialog(PhoneCallBackWaitDialog.Type type, PhoneCallBackWaitDialog.Listener listener) {
        new PhoneCallBackWaitDialog(type, listener).showDialog(getSupportFragmentManager(), CALL_BACK_DIALOG_TAG, this);
    }
    // endregion
}
