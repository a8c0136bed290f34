package com.zenrenix.taxophone.view.view.map.maps;

import android.content.Context;

import com.zenrenix.taxophone.provider.crews_provider.models.CrewInfo;

import app.order.OrderController;

/**
 * The common base of the provider map views (OSM, Google and Yandex).
 * MapFragment holds what the map shows on each screen; this class adds what the provider
 * views share. Screens, presets and factories hold a map view as this type, and its listener is
 * AbstractOrderMapView.MapListener (MapFragment.MapListener).
 */
public abstract class AbstractOrderMapView extends MapFragment {

    public AbstractOrderMapView(Context context) {
        super(context);
    }

    /**
     * Stops the periodic crew updates while the screen is stopped or its order is reset. The next
     * onVisibilityUpdated starts them again where the screen shows crews moving.
     */
    @Override
    public void resetMap() {
        cancelPositionWatcher();
    }

    /**
     * The screen's lifecycle: started with the screen, resumed with it and stopped with it. The
     * providers whose map runs by itself do nothing here.
     */
    public void startMap() {
    }

    public void onResumeMap() {
    }

    public void stopMap() {
    }

    /**
     * Whether the crew is the one the client chose for the order. Null and non-crew ids (zero and
     * below) give false.
     */
    protected boolean isSelectedCrewId(Integer crewId) {
        if (crewId == null || crewId <= 0) {
            return false;
        }
        CrewInfo selectedCrew = OrderController.getInstance().getSelectedCrew();
        return selectedCrew != null && selectedCrew.getId() == crewId;
    }
}
