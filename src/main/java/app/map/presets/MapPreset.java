/*
 * Base of the map presets: createMap builds a map view for the provider chosen in MapSettings,
 * lets the subclass configure it through configureMap, then calls initMapView on it and returns
 * it. The view lives in the package-visible mapView field that subclasses read in configureMap. It
 * may be null, in which case subclasses skip their setup and createMap returns null. configureMap
 * runs before initMapView, so the listener and initial position are already set when the view is
 * initialised.
 */
package app.map.presets;

import android.content.Context;
import android.content.res.AssetManager;

import app.map.MapSettings;
import reporting.ErrorReporter;

import com.zenrenix.taxophone.TaxophoneApplication;
import com.zenrenix.taxophone.view.view.map.maps.AbstractOrderMapView;
import com.zenrenix.taxophone.view.view.map.maps.CustomFallbackMapView;
import com.zenrenix.taxophone.view.view.map.maps.CustomMapView;
import com.zenrenix.taxophone.view.view.map.maps.DoubleGisFallbackMapView;
import com.zenrenix.taxophone.view.view.map.maps.DoubleGisMapView;
import com.zenrenix.taxophone.view.view.map.maps.DoubleGisVectorMapView;
import com.zenrenix.taxophone.view.view.map.maps.GoogleMapView;
import com.zenrenix.taxophone.view.view.map.maps.OsmFallbackMapView;
import com.zenrenix.taxophone.view.view.map.maps.OsmMapView;
import com.zenrenix.taxophone.view.view.map.maps.YandexMapView;

import java.util.Arrays;
import java.util.List;

public abstract class MapPreset {

    /**
     * Overwritten on each createMap call; null when the provider is NONE or createMapView rejects
     * the provider.
     */
    AbstractOrderMapView mapView = null;

    /**
     * True only if the root asset folder lists a file named dgissdk.key; any exception while
     * listing is reported to ErrorReporter and the method returns false.
     */
    private boolean hasDoubleGisKey() {
        AssetManager assets = TaxophoneApplication.instance().getResources().getAssets();
        if (assets != null) {
            try {
                String[] fileNames = assets.list("");
                if (fileNames != null && fileNames.length > 0) {
                    final List<String> fileList = Arrays.asList(fileNames);
                    if (fileList.contains("dgissdk.key")) {
                        return true;
                    }
                }
            } catch (Throwable e) {
                ErrorReporter.getInstance().report(e);
            }
        }
        return false;
    }

    /**
     * Calls initMapView on the configured view; when no view exists, nothing happens.
     */
    private void stopMapView() {
        if (mapView != null) {
            mapView.initMapView();
        }
    }

    private void createMapView(Context context) {
        MapSettings.MapProvider mapProvider = MapSettings.getInstance().getMapProvider();

        // The vector 2GIS map cannot work without the SDK key file in the assets
        if (mapProvider == MapSettings.MapProvider.DOUBLE_GIS_VECTOR && !hasDoubleGisKey()) {
            mapView = null;
            return;
        }

        // Decides between the full view class and its fallback variant for OSM, custom and 2GIS
        // providers.
        boolean isCustomProviderAllowed = MapSettings.getInstance().isCustomProviderAllowed();

        // The custom provider yields no view while MapSettings reports the map as visible.
        if (mapProvider == MapSettings.MapProvider.CUSTOM && MapSettings.getInstance().isVisible()) {
            mapView = null;
            return;
        }

        switch (mapProvider) {
            case NONE:
                mapView = null;
                break;
            case YANDEX:
            case YANDEX_PUBLIC:
            case YANDEX_SATELLITE:
                mapView = new YandexMapView(context);
                break;
            case OSM:
                mapView = isCustomProviderAllowed ?
                        new OsmMapView(context) : new OsmFallbackMapView(context);
                break;
            case CUSTOM:
                mapView = isCustomProviderAllowed ?
                        new CustomMapView(context) : new CustomFallbackMapView(context);
                break;
            case DOUBLE_GIS:
                mapView = isCustomProviderAllowed ?
                        new DoubleGisMapView(context) : new DoubleGisFallbackMapView(context);
                break;
            case GOOGLE:
            case GOOGLE_SATELLITE:
                mapView = new GoogleMapView(context);
                break;
            case DOUBLE_GIS_VECTOR:
                mapView = new DoubleGisVectorMapView(context);
                break;
            // A provider not listed above keeps whatever view mapView already held.
            default:
                break;
        }

        if (mapView != null) {
            // Several providers share one view class, e.g. YANDEX, YANDEX_PUBLIC and
            // YANDEX_SATELLITE all create YandexMapView, so the exact provider is passed on to the
            // view.
            mapView.setMapType(mapProvider);
        }
    }

    /**
     * configureMap is called even when no view was made, so every subclass must handle a null
     * mapView; the returned view is then null too.
     */
    public AbstractOrderMapView createMap(Context context, AbstractOrderMapView.MapListener listener) {
        createMapView(context);
        configureMap(listener);
        stopMapView();
        return mapView;
    }

    /**
     * Subclasses set the listener, display type and initial position on mapView here, before
     * initMapView runs.
     */
    protected abstract void configureMap(AbstractOrderMapView.MapListener listener);
}
