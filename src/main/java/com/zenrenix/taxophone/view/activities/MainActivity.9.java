/*
 * Gives the main screen a factory for an orders-history finish callback whose only action is
 * refreshing this activity's map state.
 */
package com.zenrenix.taxophone.view.activities;

import com.zenrenix.taxophone.ui.orders_history.OrdersHistoryActivity;
public class MainActivity extends OrderChecksActivity implements MainMenuView.MainMenuListener, MapFragment.MapListener, MapViewTouchableLayer.TouchListener, RoadEventCreateDialog.RoadEventDialogListener, BlackListDialog.BlackListDialogListener, BaseMenuView, SelectCrewDialog.SelectCrewListener, PositionListener.ResultDialogListener, GpsStateChangeReceiver.GpsStateListener, CrewTypesSwitch.CrewTypesSwitchListener {

    protected OrdersHistoryActivity.FinishCallback createBackCallback() {
        // Each call returns a new lambda bound to this activity, so refreshMapState runs on the
        // instance that created it.
        return () -> refreshMapState();
    }
}
