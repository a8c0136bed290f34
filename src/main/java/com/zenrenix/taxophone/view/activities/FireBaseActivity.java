package com.zenrenix.taxophone.view.activities;

import android.content.Context;
import android.location.LocationManager;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.google.android.material.snackbar.Snackbar;
import com.zenrenix.taxophone.provider.crew_types_provider.models.CrewType;
import com.zenrenix.taxophone.provider.order_provider.models.preliminary_cost_calculating_models.OrderPreliminaryInfo;
import com.zenrenix.taxophone.view.activities.base.MenuActivity;

import app.order.OrderController;
import crewtypes.CrewTypeManager;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import reporting.ErrorReporter;


/**
 * The order screens' base: whether the screen is on show, messages (snackbar and toast), views
 * put in containers, the GPS state, and a watch on the order's cost that notes when it changes.
 */
public abstract class FireBaseActivity extends MenuActivity {

    public interface GpsStateCallback {
        void onGpsState(boolean enabled);
    }

    /**
     * The screen's root; the subclass assigns it once its layout is in.
     */
    protected ConstraintLayout rootLayout;
    /**
     * The watch on the order's cost, running while the screen is resumed. Disposing it stops the
     * changes from being noted until the next resume.
     */
    protected Disposable pendingDisposable;

    private Snackbar snackbar;
    /**
     * The cost of the selected crew type as last seen; below zero before the first value.
     */
    private double seenOrderCost = -1;
    /**
     * The new cost after a change; 0 while the cost has not changed.
     */
    private double changedOrderCost;

    @Override
    protected void onResume() {
        super.onResume();
        watchOrderCost();
    }

    @Override
    protected void onPause() {
        if (pendingDisposable != null) {
            pendingDisposable.dispose();
            pendingDisposable = null;
        }
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        if (pendingDisposable != null) {
            pendingDisposable.dispose();
            pendingDisposable = null;
        }
        super.onDestroy();
    }

    /**
     * The new cost of the selected crew type when it has changed since the watch began, else 0.
     */
    protected double getChangedOrderCost() {
        return changedOrderCost;
    }

    private void watchOrderCost() {
        if (pendingDisposable != null && !pendingDisposable.isDisposed()) {
            return;
        }
        seenOrderCost = -1;
        changedOrderCost = 0;
        pendingDisposable = OrderController.getInstance().getCostSubject()
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(this::onOrderCostInfo, ErrorReporter.getInstance()::report);
    }

    private void onOrderCostInfo(OrderPreliminaryInfo info) {
        CrewType crewType = CrewTypeManager.getInstance().getSelectedCrewType();
        if (info == null || crewType == null || info.getCostForCrewGroup(crewType) == null) {
            return;
        }
        double cost = info.getCostForCrewGroup(crewType).getCost();
        if (seenOrderCost >= 0 && cost != seenOrderCost) {
            changedOrderCost = cost;
        }
        seenOrderCost = cost;
    }

    /**
     * Runs the action once, when the dialog fragment is gone.
     */
    protected void addDialogCloseAction(Fragment dialog, Runnable action) {
        FragmentManager fragmentManager = getSupportFragmentManager();
        fragmentManager.registerFragmentLifecycleCallbacks(new FragmentManager.FragmentLifecycleCallbacks() {
            @Override
            public void onFragmentDestroyed(@NonNull FragmentManager fm, @NonNull Fragment fragment) {
                if (fragment == dialog) {
                    fm.unregisterFragmentLifecycleCallbacks(this);
                    action.run();
                }
            }
        }, false);
    }

    /**
     * Shows the message at the bottom of the view; longDuration keeps it a few seconds longer.
     */
    protected void showSnackbar(View view, int messageId, boolean longDuration) {
        if (view == null) {
            return;
        }
        snackbar = Snackbar.make(view, messageId, longDuration ? Snackbar.LENGTH_LONG : Snackbar.LENGTH_SHORT);
        snackbar.show();
    }

    /**
     * Hides the message showSnackbar put up, if it still shows.
     */
    protected void hideMessage(View view) {
        if (snackbar != null) {
            snackbar.dismiss();
            snackbar = null;
        }
    }

    /**
     * Puts the view alone into the container.
     */
    protected void replaceFragment(int containerId, View view) {
        ViewGroup container = findViewById(containerId);
        if (container == null || view == null) {
            return;
        }
        if (view.getParent() instanceof ViewGroup) {
            ((ViewGroup) view.getParent()).removeView(view);
        }
        container.removeAllViews();
        container.addView(view, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
    }

    /**
     * Tells the callback whether the device's GPS is on.
     */
    protected void requestGpsState(GpsStateCallback callback) {
        LocationManager locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        boolean enabled = locationManager != null && locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
        callback.onGpsState(enabled);
    }

    /**
     * Closes the screen, telling the one that opened it that it is done.
     */
    protected void closeWithResult() {
        setResult(RESULT_OK);
        finish();
    }
}
