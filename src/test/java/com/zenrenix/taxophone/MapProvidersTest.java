/*
 * Robolectric tests of the main screen's map when MapSettings names Yandex or Google as the
 * provider, each run against a backend started before the test and stopped after it. setProvider
 * writes the provider's ordinal into MapPreferences' shared preferences before the screen opens
 * and checks that MapSettings reads the same provider back. The Yandex tests then read the MapKit
 * map's camera, placemarks and polylines, walking nested MapObjectCollections with
 * collectPlacemarks and hasLine and matching points with hasPlacemarkAt. The Google test only
 * checks which view and fragment the screen set up.
 */
package com.zenrenix.taxophone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.android.gms.maps.SupportMapFragment;
import com.yandex.mapkit.ScreenPoint;
import com.yandex.mapkit.geometry.Point;
import com.yandex.mapkit.map.CameraPosition;
import com.yandex.mapkit.map.MapObject;
import com.yandex.mapkit.map.MapObjectCollection;
import com.yandex.mapkit.map.PlacemarkMapObject;
import com.yandex.mapkit.map.PolylineMapObject;
import com.yandex.mapkit.mapview.MapView;
import com.zenrenix.taxophone.provider.order_provider.models.address_models.AddressBeforeCreating;
import com.zenrenix.taxophone.view.activities.MainActivity;
import com.zenrenix.taxophone.view.activities.SelectCityActivity;
import com.zenrenix.taxophone.view.activities.load.InitialActivity;
import com.zenrenix.taxophone.view.view.map.maps.GoogleMapView;
import com.zenrenix.taxophone.view.view.map.maps.YandexMapView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import app.map.MapSettings;
import app.order.OrderController;
import backend.TaxiBackendStub;
import mapdata.MapPreferences;

/**
 * The main screen's map for each provider MapSettings offers besides OSM: Yandex (the MapKit
 * stand-in keeps the camera and placemarks) and Google (the real view, which loads no map here).
 */
@RunWith(RobolectricTestRunner.class)
public class MapProvidersTest {
    /**
     * The camera target the Yandex map is expected to start at, compared within 0.01 degrees.
     */
    private static final double CENTRE_LATITUDE = 39.7817;
    private static final double CENTRE_LONGITUDE = -89.6501;

    private TaxiBackendStub backend;

    @Before
    public void setUp() throws Exception {
        backend = TestSupport.startBackend();
    }

    @After
    public void tearDown() {
        backend.stop();
    }

    @Test
    public void yandexMapHoldsThePinPositionAndNearbyCrews() {
        // Set before the screen opens, so the screen is built with this provider.
        setProvider(MapSettings.MapProvider.YANDEX);
        try (ActivityController<MainActivity> controller = TestSupport.openMainScreen()) {
            // The container's first child is the provider's map view; its string form goes into
            // the failure message.
            View mapView = mapContainer(controller.get()).getChildAt(0);
            assertTrue(String.valueOf(mapView), mapView instanceof YandexMapView);
            MapView yandexView = controller.get().findViewById(R.id.yandex_map_view);
            // The screen's start started the map view.
            assertTrue(yandexView.isStarted());
            com.yandex.mapkit.map.Map map = yandexView.getMapWindow().getMap();

            Point target = map.getCameraPosition().getTarget();
            assertEquals(CENTRE_LATITUDE, target.getLatitude(), 0.01);
            assertEquals(CENTRE_LONGITUDE, target.getLongitude(), 0.01);

            // Crews 501-503 are within 5 km of the centre; 601 works in Lakeside.
            List<Point> placemarks = new ArrayList<>();
            // Placemarks are refilled from the whole object tree on each round, and the wait ends
            // once all three crew positions appear.
            TestSupport.waitUntil(() -> {
                TestSupport.idleStep();
                placemarks.clear();
                collectPlacemarks(map.getMapObjects(), placemarks);
                return hasPlacemarkAt(placemarks, 39.7840, -89.6480)
                        && hasPlacemarkAt(placemarks, 39.7790, -89.6530)
                        && hasPlacemarkAt(placemarks, 39.7950, -89.6350);
            });
            // Checked against the last round's placemarks: nothing stands at the far-off point.
            assertFalse(hasPlacemarkAt(placemarks, 32.8580, -116.9200));
        }
    }

    @Test
    @Config(qualifiers = "h800dp") // a phone's height: the pin's tip stands below the camera's target
    public void yandexGeocodesThePointUnderThePinsTip() {
        setProvider(MapSettings.MapProvider.YANDEX);
        try (ActivityController<MainActivity> controller = TestSupport.openMainScreen()) {
            MainActivity activity = controller.get();
            MapView yandexView = activity.findViewById(R.id.yandex_map_view);
            com.yandex.mapkit.map.Map map = yandexView.getMapWindow().getMap();
            float x = yandexView.getWidth() / 2f;
            // The pin's bottom edge serves as the tip's screen y; the press goes halfway up, at
            // tipY / 2.
            int tipY = activity.findViewById(R.id.pre_screen_position_pin).getBottom();
            // A finger on the map drags Oak Avenue 7 under the pin's tip (the stand-in draws no
            // map to drag: the camera is moved to where the drag would bring it).
            long time = SystemClock.uptimeMillis();
            // Dispatched on the activity, so the touch passes through the screen's own routing of
            // touches.
            activity.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, x, tipY / 2f, 0));
            // Zoom kept so that the two moves change only the target.
            float zoom = map.getCameraPosition().getZoom();
            // Puts Oak Avenue 7 at the camera target, so the tip's coordinate read next shows its
            // offset from that target.
            map.move(new CameraPosition(new Point(39.7900, -89.6400), zoom, 0, 0));
            Point tip = yandexView.getMapWindow().screenToWorld(new ScreenPoint(x, tipY));
            // Reflects the tip's latitude about 39.7900: a tip read at 39.7880 gives a target of
            // 39.7920, which carries the tip to about 39.7900.
            map.move(new CameraPosition(new Point(2 * 39.7900 - tip.getLatitude(), -89.6400), zoom, 0, 0));
            // Released after the camera is set, at the spot of the press.
            activity.dispatchTouchEvent(MotionEvent.obtain(time, time + 100, MotionEvent.ACTION_UP, x, tipY / 2f, 0));
            // Read again after the final move: this is the point the departure must hold, to
            // within 1e-5 degrees.
            tip = yandexView.getMapWindow().screenToWorld(new ScreenPoint(x, tipY));

            TextView departure = activity.findViewById(R.id.main_menu_departure_address);
            TestSupport.waitUntil(() -> {
                TestSupport.idleStep();
                return "Oak Avenue, 7".equals(departure.getText().toString());
            });
            // The point geocoded is the tip's, as the departure keeps it.
            AddressBeforeCreating geocoded = OrderController.getInstance().getDepartureAddress();
            assertEquals(tip.getLatitude(), geocoded.getLatitude(), 1e-5);
            assertEquals(tip.getLongitude(), geocoded.getLongitude(), 1e-5);
        }
    }

    @Test
    public void googleProviderOpensTheMainScreenWithAGoogleMapView() {
        setProvider(MapSettings.MapProvider.GOOGLE);
        try (ActivityController<MainActivity> controller = TestSupport.openMainScreen()) {
            View mapView = mapContainer(controller.get()).getChildAt(0);
            assertTrue(String.valueOf(mapView), mapView instanceof GoogleMapView);
            // Its SupportMapFragment is set up; with no Play services here, no map is delivered.
            assertTrue(controller.get().getSupportFragmentManager()
                    .findFragmentById(R.id.google_map_container) instanceof SupportMapFragment);
            // The activity is not finishing, so the screen survives the map never arriving.
            assertFalse(controller.get().isFinishing());
        }
    }

    @Test
    public void yandexDrawsTheFormsRouteAndTheChangedRouteInItsPlace() {
        setProvider(MapSettings.MapProvider.YANDEX);
        try (ActivityController<MainActivity> controller = TestSupport.openMainScreen()) {
            MainActivity activity = controller.get();
            MapView yandexView = activity.findViewById(R.id.yandex_map_view);
            MapObjectCollection objects = yandexView.getMapWindow().getMap().getMapObjects();
            // {latitude, longitude} pairs, the shape hasLine expects.
            double[] lincolnRoad = {39.7700, -89.6650};
            double[] oakAvenue = {39.7900, -89.6400};
            TestSupport.fillRoute(activity, "Lincoln 42", "Lincoln Road, 42", "Oak", "Oak Avenue, 7");
            TestSupport.waitUntil(() -> {
                TestSupport.idleStep();
                // The line must start at Lincoln Road 42 and end at Oak Avenue 7.
                return hasLine(objects, lincolnRoad, oakAvenue);
            });
            // Another destination: its route is drawn in the place of the first.
            TestSupport.fillRoute(activity, "Lincoln 42", "Lincoln Road, 42", "Main 15", "Main Street, 15");
            TestSupport.waitUntil(() -> {
                TestSupport.idleStep();
                return hasLine(objects, lincolnRoad, new double[] {39.7830, -89.6501});
            });
            // The old line is gone, not merely joined by the new one.
            assertFalse(hasLine(objects, lincolnRoad, oakAvenue));
        }
    }

    /** The provider as the app stores it: its ordinal under MapPreferences' key. */
    private static void setProvider(MapSettings.MapProvider provider) {
        // Written with commit, which returns once the write is done, before the screen reads it.
        RuntimeEnvironment.getApplication()
                .getSharedPreferences(MapPreferences.PREFERENCES_NAME, Context.MODE_PRIVATE)
                .edit().putInt(MapPreferences.KEY_PROVIDER_INDEX, provider.ordinal()).commit();
        // The ordinal must map back to the same provider, so the enum's order is part of what is
        // stored.
        assertEquals(provider, MapSettings.getInstance().getMapProvider());
    }

    private static ViewGroup mapContainer(MainActivity activity) {
        return activity.findViewById(R.id.main_activity_map_view_container);
    }

    /**
     * Depth-first over nested collections; only placemarks still valid are gathered, so objects no
     * longer valid do not count.
     */
    private static void collectPlacemarks(MapObjectCollection collection, List<Point> points) {
        for (MapObject child : collection.getChildren()) {
            if (child instanceof MapObjectCollection) {
                collectPlacemarks((MapObjectCollection) child, points);
            } else if (child instanceof PlacemarkMapObject && child.isValid()) {
                points.add(((PlacemarkMapObject) child).getGeometry());
            }
        }
    }

    /** Whether a line on the map runs from the one point to the other. */
    private static boolean hasLine(MapObjectCollection collection, double[] from, double[] to) {
        for (MapObject child : collection.getChildren()) {
            // A nested collection ends the search only when a line inside it matches; otherwise
            // the loop goes on to the next child.
            if (child instanceof MapObjectCollection && hasLine((MapObjectCollection) child, from, to)) {
                return true;
            } else if (child instanceof PolylineMapObject && child.isValid()) {
                List<Point> points = ((PolylineMapObject) child).getGeometry().getPoints();
                // Reuses the point matcher on one-element sublists: the first point against from
                // and the last against to, each within 1e-4 degrees.
                if (hasPlacemarkAt(points.subList(0, 1), from[0], from[1])
                        && hasPlacemarkAt(points.subList(points.size() - 1, points.size()), to[0], to[1])) {
                    return true;
                }
            }
        }
        return false;
    }

    private static boolean hasPlacemarkAt(List<Point> points, double latitude, double longitude) {
        for (Point point : points) {
            // Null points are skipped; both coordinates must lie within 1e-4 degrees, about 11
            // metres of latitude.
            if (point != null && Math.abs(point.getLatitude() - latitude) < 1e-4
                    && Math.abs(point.getLongitude() - longitude) < 1e-4) {
                return true;
            }
        }
        return false;
    }
}
