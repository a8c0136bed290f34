/*
 * Robolectric tests of the main screen, each run against a backend started before it and stopped
 * after it, with the screen opened through TestSupport and closed by try-with-resources. Most
 * tests act on the screen with clicks, touches or backend changes, then poll with
 * TestSupport.waitUntil, stepping the looper with idleStep on each round, until the osmdroid map's
 * overlays, the departure line or a dialog reach the expected state. Private helpers read the
 * map's overlays: crew marker ids, markers near given points, and polylines ending at a point.
 * moveMapAndReadAddress turns a map move into the address the screen then shows.
 */
package com.zenrenix.taxophone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.zenrenix.taxophone.view.activities.MainActivity;
import com.zenrenix.taxophone.view.activities.SelectCityActivity;
import com.zenrenix.taxophone.view.activities.load.InitialActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.osmdroid.api.IGeoPoint;
import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.Marker;
import org.osmdroid.views.overlay.Overlay;
import org.osmdroid.views.overlay.Polygon;
import org.osmdroid.views.overlay.Polyline;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import app.vtm.VtmGroupManager;
import backend.TaxiBackendStub;

/**
 * The main screen, reached from the launcher once Springfield is chosen: the pin's address comes
 * from the backend's geocoder, nearby crews are drawn, a stopped service shows its notice, and a
 * city chosen from its menu becomes the screen's.
 */
@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {
    /**
     * Tag under which the stopped-service dialog fragment is looked up in the support fragment
     * manager; the tests only check whether a fragment with this tag exists.
     */
    private static final String SERVICE_UNAVAILABLE_DIALOG_TAG = "SERVICE_UNAVAILABLE_DIALOG_TAG";

    /**
     * Started anew for each test in setUp and stopped in tearDown; tests change its state before
     * opening the screen or while it runs.
     */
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
    public void movingTheMapUnderThePinShowsTheGeocodedAddress() {
        // Try-with-resources closes the controller when the test body ends, including when an
        // assertion fails.
        try (ActivityController<MainActivity> controller = TestSupport.openMainScreen()) {
            MainActivity activity = controller.get();
            // Two moves in a row: the second must change the line again, because
            // moveMapAndReadAddress waits for the text to differ from what it read before that
            // move.
            String oakAvenue = moveMapAndReadAddress(activity, 39.7900, -89.6400);
            String mainStreet = moveMapAndReadAddress(activity, 39.7817, -89.6501);

            assertEquals("Oak Avenue, 7", oakAvenue);
            // Only the street's start is checked for the second point; the inequality below shows
            // that the line followed the second move rather than keeping the first answer.
            assertTrue(mainStreet, mainStreet.startsWith("Main Street"));
            assertNotEquals(oakAvenue, mainStreet);
        }
    }

    @Test
    @Config(qualifiers = "h800dp") // a phone's height: the pin's tip stands far from the layout's top
    public void thePointUnderThePinsTipIsGeocoded() {
        try (ActivityController<MainActivity> controller = TestSupport.openMainScreen()) {
            MainActivity activity = controller.get();
            MapView map = activity.findViewById(R.id.osm_map_view);
            View pin = activity.findViewById(R.id.pre_screen_position_pin);
            // The centre that brings Lincoln Road 42 under the tip, the pin's bottom edge.
            map.getController().setCenter(new GeoPoint(39.7700, -89.6650));
            // Projects the pixel at the map's horizontal middle and the pin's bottom edge back to
            // a coordinate, giving the tip's latitude offset from the centre.
            IGeoPoint tip = map.getProjection().fromPixels(map.getWidth() / 2, pin.getBottom());
            // Reflects the tip's latitude about 39.7700 so the next centre carries the tip onto
            // that latitude: a tip read at 39.7690 gives a centre of 39.7710, which shifts the tip
            // by the same 0.0010 onto 39.7700. Longitude stays, since the tip lies at the map's
            // horizontal middle.
            assertEquals("Lincoln Road, 42", moveMapAndReadAddress(activity, 2 * 39.7700 - tip.getLatitude(), -89.6650));
        }
    }

    @Test
    public void nearbyCrewsFromTheBackendAreDrawnOnTheMap() {
        try (ActivityController<MainActivity> controller = TestSupport.openMainScreen()) {
            MapView map = controller.get().findViewById(R.id.osm_map_view);
            // Refilled on each poll, so after the wait it holds the ids from the final round.
            List<String> crewIds = new ArrayList<>();
            TestSupport.waitUntil(() -> {
                TestSupport.idleStep();
                crewIds.clear();
                crewIds.addAll(crewMarkerIds(map));
                // The wait ends on exactly three crew markers; crewMarkerIds has already sorted
                // the ids.
                return crewIds.size() == 3;
            });
            // Crew 601 works in Lakeside, far from Springfield.
            assertFalse(crewIds.contains("601"));
        }
    }

    @Test
    public void crewsLoadedAgainAreDrawnAgain() {
        try (ActivityController<MainActivity> controller = TestSupport.openMainScreen()) {
            MapView map = controller.get().findViewById(R.id.osm_map_view);
            TestSupport.waitUntil(() -> {
                TestSupport.idleStep();
                return crewMarkerIds(map).size() == 3;
            });
            // Removed only after the first three are drawn, so the next load must redraw the set
            // without this crew.
            backend.removeCrew(501);
            // The location button loads the crews again.
            controller.get().findViewById(R.id.current_location_button_clickable).performClick();
            TestSupport.waitUntil(() -> {
                TestSupport.idleStep();
                // List equality needs crew 501's marker gone and not just the others present,
                // since a leftover marker would make the list longer.
                return crewMarkerIds(map).equals(List.of("502", "503"));
            });
        }
    }

    @Test
    public void busesShowTheirRoutesAndStopsOnTheMap() throws Exception {
        // Route transport allowed for this phone and the phone signed in before the screen opens;
        // the bus entry is asserted visible below.
        backend.setRouteTransportAllowed("+15550001234", true);
        TestSupport.signIn(backend, "+15550001234");
        try (ActivityController<MainActivity> controller = TestSupport.openMainScreen()) {
            MainActivity activity = controller.get();
            // A taxi route first: the map draws it.
            MapView map = activity.findViewById(R.id.osm_map_view);
            // Departure Oak Avenue, 7 and destination Lincoln Road, 42; the wait below looks for a
            // line ending at the latter's coordinates.
            TestSupport.fillRoute(activity, "Oak", "Oak Avenue, 7", "Lincoln 42", "Lincoln Road, 42");
            TestSupport.waitUntil(() -> {
                TestSupport.idleStep();
                return hasPolylineTo(map, 39.7700, -89.6650);
            });
            // Finds the bus entry inside the crew types switch by the text it shows.
            View bus = TestSupport.viewWithText(activity.findViewById(R.id.crew_types_switch),
                    activity.getString(R.string.crew_types_switch_bus));
            assertTrue(bus.isShown());
            bus.performClick();
            // The route nearest to the pin comes first: its stops and its way are drawn.
            TestSupport.waitUntil(() -> {
                TestSupport.idleStep();
                // Three stop markers and a line ending at the last of them mark the first bus
                // route as drawn.
                return hasMarkersAt(map, 39.7817, -89.6501, 39.7900, -89.6400, 39.7990, -89.6300) && hasPolylineTo(map, 39.7990, -89.6300);
            });
            ((ViewPager) activity.findViewById(R.id.route_stops_pager)).setCurrentItem(1);
            TestSupport.waitUntil(() -> {
                TestSupport.idleStep();
                return hasMarkersAt(map, 39.7700, -89.6650, 39.7760, -89.6580, 39.7830, -89.6560) && hasPolylineTo(map, 39.7830, -89.6560);
            });
            // The first route's last stop is gone, so its stops were removed rather than kept
            // beside the new ones.
            assertFalse(hasMarkersAt(map, 39.7990, -89.6300));

            // Back to Taxi: the route to the destination picked next is drawn on a map no longer
            // dimmed for the buses, in the place of the first.
            TestSupport.viewWithText(activity.findViewById(R.id.crew_types_switch),
                    activity.getString(R.string.crew_types_switch_usual)).performClick();
            // The wait below expects markers at Oak Avenue, 7 and at 39.7830, -89.6501, with the
            // line ending at the latter.
            TestSupport.routeWithItsCost(activity);
            TestSupport.waitUntil(() -> {
                TestSupport.idleStep();
                return hasMarkersAt(map, 39.7900, -89.6400, 39.7830, -89.6501) && hasPolylineTo(map, 39.7830, -89.6501);
            });
            // The first taxi route's line is gone rather than left beside the new one.
            assertFalse(hasPolylineTo(map, 39.7700, -89.6650));
            // The dimming is checked as the absence of any Polygon overlay.
            assertFalse(map.getOverlays().stream().anyMatch(overlay -> overlay instanceof Polygon));
        }
    }

    @Test
    public void stoppedServiceShowsTheUnavailableNotice() {
        // Set before the screen opens, so the screen meets the stopped service from its start.
        backend.setServiceStopped("city-taxi", true);
        try (ActivityController<MainActivity> controller = TestSupport.openMainScreen()) {
            TestSupport.waitUntil(() -> {
                TestSupport.idleStep();
                return controller.get().getSupportFragmentManager()
                        .findFragmentByTag(SERVICE_UNAVAILABLE_DIALOG_TAG) != null;
            });
        }
    }

    @Test
    public void unavailableNoticeKeepsItsMessageAndButtonWhenThePhoneIsTurned() {
        backend.setServiceStopped("city-taxi", true);
        try (ActivityController<MainActivity> controller = TestSupport.openMainScreen()) {
            TestSupport.waitUntil(() -> {
                TestSupport.idleStep();
                // Both checks are needed: the latest dialog may exist yet not be showing.
                return ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing();
            });
            // Read before recreation, to compare with the message of the dialog shown afterwards.
            String message = ((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString();
            // Turning the phone makes the screen anew; the system brings the notice back, not
            // cancelable, so its button is the only way out.
            controller.recreate();
            TestSupport.idleStep();
            // Fetched again after recreate instead of reusing any earlier reference.
            Dialog notice = ShadowDialog.getLatestDialog();
            assertTrue(notice.isShowing());
            assertEquals(message, ((TextView) notice.findViewById(android.R.id.message)).getText().toString());
            // android.R.id.button1 is an AlertDialog's positive button.
            TestSupport.tap(notice.findViewById(android.R.id.button1));
            TestSupport.idleStep();
            assertFalse(notice.isShowing());
        }
    }

    @Test
    public void runningServiceWithoutAReferralProgrammeShowsNoNotice() {
        backend.setReferralProgramme("city-taxi", false);
        try (ActivityController<MainActivity> controller = TestSupport.openMainScreen()) {
            // A fixed run of twenty steps, since a notice that never comes leaves nothing to wait
            // for; the check below holds only for this span.
            for (int i = 0; i < 20; i++) {
                TestSupport.idleStep();
            }
            assertNull(controller.get().getSupportFragmentManager().findFragmentByTag(SERVICE_UNAVAILABLE_DIALOG_TAG));
        }
    }

    @Test
    public void cityChosenFromTheMenuMovesTheMainScreenToIt() {
        try (ActivityController<MainActivity> controller = TestSupport.openMainScreen()) {
            MainActivity main = controller.get();
            // The menu entry is found by its text anywhere in the window's view tree.
            TestSupport.viewWithText(main.getWindow().getDecorView(), main.getString(R.string.menu_item_select_city)).performClick();
            // Robolectric records the activity started for a result instead of launching it; the
            // test builds SelectCityActivity itself from that intent.
            ShadowActivity.IntentForResult cityScreen = shadowOf(main).getNextStartedActivityForResult();
            assertEquals(SelectCityActivity.class.getName(), cityScreen.intent.getComponent().getClassName());
            try (ActivityController<SelectCityActivity> cities =
                         Robolectric.buildActivity(SelectCityActivity.class, cityScreen.intent).setup()) {
                RecyclerView list = cities.get().findViewById(R.id.select_city_recycler);
                // Clicks the row whose title is Riverton, found by its index among the list's row
                // titles.
                TestSupport.rowTitle(list, TestSupport.rowTitles(list).indexOf("Riverton")).performClick();
                // The city's centre is looked up on the backend's geocoder, then handed back.
                TestSupport.waitUntil(() -> {
                    TestSupport.idleStep();
                    // isFinishing turning true shows that the city screen closed itself after the
                    // choice.
                    return cities.get().isFinishing();
                });
                // Hands the city screen's result code and data to the main activity, as the system
                // would when the screen started for a result closes.
                shadowOf(main).receiveResult(cityScreen.intent, shadowOf(cities.get()).getResultCode(),
                        shadowOf(cities.get()).getResultIntent());
            }
            TextView departure = main.findViewById(R.id.main_menu_departure_address);
            MapView map = main.findViewById(R.id.osm_map_view);
            TestSupport.waitUntil(() -> {
                TestSupport.idleStep();
                // Both the departure line and the map's centre must reach Riverton; the 0.01
                // degree tolerance on latitude is about a kilometre.
                return "River Drive, 3".equals(departure.getText().toString())
                        && Math.abs(map.getMapCenter().getLatitude() - 43.0250) < 0.01;
            });
            // The chosen city is also kept in VtmGroupManager's singleton.
            assertEquals("Riverton", VtmGroupManager.getInstance().findSelectedCity().getName());
        }
    }

    /** The ids of the crews the map shows (markers with a crew's id), sorted. */
    private static List<String> crewMarkerIds(MapView map) {
        List<String> ids = new ArrayList<>();
        for (Overlay overlay : map.getOverlays()) {
            // Only markers whose id parses to a positive number count as crews; a marker whose id
            // is not a number makes parseLong throw.
            if (overlay instanceof Marker && Long.parseLong(((Marker) overlay).getId()) > 0) {
                ids.add(((Marker) overlay).getId());
            }
        }
        // Natural string order, so comparisons with List.of("502", "503") do not depend on overlay
        // order; ids of different lengths sort by character, e.g. "1000" before "502".
        ids.sort(null);
        return ids;
    }

    /** Whether the map has a marker at each of the points (latitude, longitude pairs). */
    private static boolean hasMarkersAt(MapView map, double... points) {
        // Points come as flat latitude, longitude pairs: (39.79, -89.64, 39.80, -89.63) checks two
        // points, and each must be matched.
        for (int i = 0; i < points.length; i += 2) {
            boolean found = false;
            for (Overlay overlay : map.getOverlays()) {
                // distanceToAsDouble gives metres, so a marker within one metre of the point
                // matches; the inner loop goes on over all overlays after a match.
                found |= overlay instanceof Marker && ((Marker) overlay).getPosition().distanceToAsDouble(new GeoPoint(points[i], points[i + 1])) < 1;
            }
            if (!found) {
                return false;
            }
        }
        return true;
    }

    /** Whether the map draws a line ending at the point. */
    private static boolean hasPolylineTo(MapView map, double latitude, double longitude) {
        for (Overlay overlay : map.getOverlays()) {
            // Empty polylines are skipped so that reading the last point below has an element.
            if (overlay instanceof Polyline && !((Polyline) overlay).getActualPoints().isEmpty()) {
                List<GeoPoint> points = ((Polyline) overlay).getActualPoints();
                // Only the last point is compared, within one metre, so this finds a line ending
                // at the point rather than passing through it.
                if (points.get(points.size() - 1).distanceToAsDouble(new GeoPoint(latitude, longitude)) < 1) {
                    return true;
                }
            }
        }
        return false;
    }

    /** Presses the map, moves it, lets go, and waits for the departure line to change. */
    private static String moveMapAndReadAddress(MainActivity activity, double latitude, double longitude) {
        // The touches go to the touchable layer rather than the map, so the screen sees a press
        // and a release around the camera move.
        View layer = activity.findViewById(R.id.main_activity_map_touchable_layer);
        MapView map = activity.findViewById(R.id.osm_map_view);
        TextView address = activity.findViewById(R.id.main_menu_departure_address);
        // Text before the move, compared on each poll below.
        String before = address.getText().toString();
        // Press and release happen at the same spot in the layer's middle, so the touch itself
        // drags nothing and the move comes from setCenter.
        float x = layer.getWidth() / 2f;
        float y = layer.getHeight() / 2f;
        long time = SystemClock.uptimeMillis();
        layer.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, x, y, 0));
        // Centre set while the finger is down, between the two events.
        map.getController().setCenter(new GeoPoint(latitude, longitude));
        // Released 100 ms after the press, on the same down time.
        layer.dispatchTouchEvent(MotionEvent.obtain(time, time + 100, MotionEvent.ACTION_UP, x, y, 0));
        TestSupport.waitUntil(() -> {
            TestSupport.idleStep();
            // Ends on any change of text, so a move that yields the same address as before would
            // not end the wait.
            return !address.getText().toString().equals(before);
        });
        assertNotNull(address.getText());
        return address.getText().toString();
    }
}
