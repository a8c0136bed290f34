/*
 * Drives the main screen's order form under Robolectric against a stub taxi backend that is
 * started before each test and stopped after it. Each test opens the main screen inside
 * try-with-resources, so its activity controller is closed even when an assertion fails. Addresses
 * are entered in three ways: by typing a query and picking a suggestion, by choosing a saved
 * favourite, or by dragging a map point under the pin's tip. The tests advance the main looper
 * with idleStep, or poll with waitUntil until asynchronous results appear. They then read the
 * route back from two sides: the model, through orderAddresses and OrderController's uncreated
 * order, and the view, through routeTitles and the route RecyclerView.
 */
package com.zenrenix.taxophone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Rect;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.zenrenix.taxophone.provider.order_provider.models.address_models.AddressBeforeCreating;
import com.zenrenix.taxophone.provider.saved_addresses_provider.SavedAddressesProvider;
import com.zenrenix.taxophone.ui.favorite.FavoriteActivity;
import com.zenrenix.taxophone.view.activities.MainActivity;
import com.zenrenix.taxophone.view.activities.SelectCrewActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.osmdroid.api.IGeoPoint;
import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.MapView;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BiConsumer;

import app.order.OrderController;
import crewtypes.CrewTypeManager;
import backend.TaxiBackendStub;

/**
 * The order form's addresses on the main screen: search with suggestions from the backend's
 * street table, swap, stops and the pickup details.
 */
@RunWith(RobolectricTestRunner.class)
public class OrderFormAddressesTest {
    /**
     * A new stub is assigned for every test, so orders, sign-ins and saved places from one test
     * are not seen by the next.
     */
    private TaxiBackendStub backend;

    @Before
    public void setUp() throws Exception {
        backend = TestSupport.startBackend();
    }

    @After
    public void tearDown() {
        // Runs after every test, including failed ones, so a stub is never left running into the
        // next test.
        backend.stop();
    }

    @Test
    public void typedQueriesGiveDepartureAndDestinationWhichSwap() {
        try (ActivityController<MainActivity> controller = TestSupport.openMainScreen()) {
            MainActivity activity = controller.get();
            View menu = TestSupport.openSearch(activity);
            ((EditText) menu.findViewById(R.id.address_edit_input)).setText("Zebra");
            // No assertion follows: the loop returns only once the "nothing found" view is shown,
            // so this wait is itself the check that a query with no match yields that view.
            TestSupport.waitUntil(() -> {
                TestSupport.idleStep();
                return menu.findViewById(R.id.suggested_nothing_found).isShown();
            });

            TestSupport.search(menu, "Oak");
            TestSupport.pick(menu, "Oak Avenue, 7");
            // Picking a suggestion closes the search, which is why the search is opened again
            // before the destination is entered.
            assertFalse(menu.isShown());
            // The returned view is dropped and the old menu reference is used below, so this step
            // relies on the search showing the same view each time it opens.
            TestSupport.openSearch(activity);
            // The destination field stands under the departure being edited: a tap edits it.
            ((ViewGroup) menu.findViewById(R.id.arrival_address_container)).getChildAt(0).performClick();
            TestSupport.search(menu, "Main 15");
            TestSupport.pick(menu, "Main Street, 15");
            // Model order is departure first, then destination.
            assertEquals(List.of("Oak Avenue, 7", "Main Street, 15"), orderAddresses());

            TestSupport.openSearch(activity);
            // Swapping changes the model at once; idleStep lets the posted UI work run before the
            // order is read.
            menu.findViewById(R.id.addresses_swap_icon).performClick();
            TestSupport.idleStep();
            assertEquals(List.of("Main Street, 15", "Oak Avenue, 7"), orderAddresses());
            // Back closes the search without a pick, and the form's own route list must also show
            // the swapped order, not only the model.
            activity.onBackPressed();
            TestSupport.idleStep();
            assertFalse(menu.isShown());
            assertEquals(List.of("Main Street, 15", "Oak Avenue, 7"), routeTitles(activity));
        }
    }

    @Test
    public void stopIsAddedFromTheSearchAndRemovedFromTheRoute() {
        try (ActivityController<MainActivity> controller = TestSupport.openMainScreen()) {
            MainActivity activity = controller.get();
            // The expected lists below show that fillRoute leaves Oak Avenue 7 as departure and
            // Main Street 15 as destination.
            TestSupport.fillRoute(activity);
            View menu = TestSupport.openSearch(activity);
            // The add icon makes the next pick a new stop appended at the end rather than a
            // replacement of the edited address.
            menu.findViewById(R.id.addresses_add_icon).performClick();
            TestSupport.search(menu, "Lincoln");
            TestSupport.pick(menu, "Lincoln Road, 42");
            assertEquals(List.of("Oak Avenue, 7", "Main Street, 15", "Lincoln Road, 42"), routeTitles(activity));

            RecyclerView route = activity.findViewById(R.id.main_menu_route).findViewById(R.id.recycler);
            // Child index 1 is the second laid-out row, Main Street 15; its action button removes
            // that stop, leaving two addresses in the model.
            route.getChildAt(1).findViewById(R.id.action_button).performClick();
            TestSupport.idleStep();
            assertEquals(List.of("Oak Avenue, 7", "Lincoln Road, 42"), orderAddresses());
        }
    }

    @Test
    public void entranceAndCommentAreStoredOnTheDeparture() {
        try (ActivityController<MainActivity> controller = TestSupport.openMainScreen()) {
            MainActivity activity = controller.get();
            View menu = TestSupport.openSearch(activity);
            TestSupport.search(menu, "Oak");
            TestSupport.pick(menu, "Oak Avenue, 7");

            // The details panel opens from the form; idleStep runs before the visibility check so
            // that the show has taken effect.
            activity.findViewById(R.id.main_menu_address_details).performClick();
            View details = activity.findViewById(R.id.entrance_view);
            TestSupport.idleStep();
            assertTrue(details.isShown());
            ((EditText) details.findViewById(R.id.numeric_input)).setText("3");
            EditText comment = activity.findViewById(R.id.order_comment);
            comment.setText("Ring twice");
            // The IME "done" action on the comment both closes the panel and stores the entrance
            // and the comment on the departure, the first address of the uncreated order.
            comment.onEditorAction(EditorInfo.IME_ACTION_DONE);
            TestSupport.idleStep();

            assertFalse(details.isShown());
            AddressBeforeCreating departure = OrderController.getInstance().getUncreatedOrder().getAddresses().get(0);
            assertEquals("Oak Avenue, 7", departure.getTitle());
            assertEquals("3", departure.getEntranceNumber());
            assertEquals("Ring twice", departure.getComment());
        }
    }

    @Test
    public void anAddressSavedAsAFavouriteIsPickedFromTheSearch() {
        try (ActivityController<MainActivity> controller = TestSupport.openMainScreen()) {
            MainActivity activity = controller.get();
            TestSupport.openSearch(activity).findViewById(R.id.add_favorite_address_btn).performClick();
            // Robolectric records the intent without launching the activity, so the test builds
            // FavoriteActivity itself from that same intent.
            Intent favorites = shadowOf(activity).getNextStartedActivity();
            assertEquals(FavoriteActivity.class.getName(), favorites.getComponent().getClassName());
            try (ActivityController<FavoriteActivity> screen = Robolectric.buildActivity(FavoriteActivity.class, favorites).setup()) {
                FavoriteActivity favorite = screen.get();
                favorite.findViewById(R.id.favorite_add).performClick();
                // The map opens where the main screen's map stands, and that place is geocoded.
                TextView address = favorite.findViewById(R.id.favorite_address);
                TestSupport.waitUntil(() -> {
                    TestSupport.idleStep();
                    // Only the prefix is checked, since the test sets no exact number for the main
                    // screen's starting point.
                    return address.getText().toString().startsWith("Main Street");
                });
                // Oak Avenue 7 is dragged under the pin's tip by hand: that place is geocoded too.
                int tipY = favorite.findViewById(R.id.favorite_pin).getBottom();
                TestSupport.dragUnderTheTip(favorite, favorite.findViewById(R.id.osm_map_view), new GeoPoint(39.7900, -89.6400), tipY);
                TestSupport.waitUntil(() -> {
                    TestSupport.idleStep();
                    return "Oak Avenue, 7".equals(address.getText().toString());
                });
                ((EditText) favorite.findViewById(R.id.favorite_name)).setText("Home");
                favorite.findViewById(R.id.favorite_save).performClick();
                ListView list = favorite.findViewById(R.id.favorite_list);
                TestSupport.waitUntil(() -> {
                    TestSupport.idleStep();
                    // Each list item joins the favourite's name and address with a newline; the
                    // wait ends when exactly one such item is listed.
                    return list.isShown() && list.getCount() == 1 && "Home\nOak Avenue, 7".equals(list.getItemAtPosition(0));
                });
            }
            // The search, opened again, lists the favourite by its name.
            activity.onBackPressed();
            View menu = TestSupport.openSearch(activity);
            TestSupport.waitUntil(() -> {
                TestSupport.idleStep();
                // The favourite is listed under its name, but picking it below puts its address
                // title, not the name, on the order.
                return TestSupport.suggestionTitles(menu.findViewById(R.id.address_recycler)).contains("Home");
            });
            TestSupport.pick(menu, "Home");
            assertEquals(List.of("Oak Avenue, 7"), orderAddresses());
        }
    }

    @Test
    @Config(qualifiers = "h800dp") // a phone's height: the map's centre stands far below its top
    public void theFavouritesMapOpensWithItsPinsTipOnTheMainScreensPoint() {
        try (ActivityController<MainActivity> controller = TestSupport.openMainScreen()) {
            MainActivity activity = controller.get();
            // The departure picked from the search: the map brings Oak Avenue 7 under the pin's tip.
            View menu = TestSupport.openSearch(activity);
            TestSupport.search(menu, "Oak");
            TestSupport.pick(menu, "Oak Avenue, 7");
            TestSupport.openSearch(activity);
            TestSupport.tap(menu.findViewById(R.id.add_favorite_address_btn));
            Intent favorites = shadowOf(activity).getNextStartedActivity();
            try (ActivityController<FavoriteActivity> screen = Robolectric.buildActivity(FavoriteActivity.class, favorites).setup()) {
                FavoriteActivity favorite = screen.get();
                TestSupport.tap(favorite.findViewById(R.id.favorite_add));
                TextView address = favorite.findViewById(R.id.favorite_address);
                TestSupport.waitUntil(() -> {
                    TestSupport.idleStep();
                    return address.getText().length() > 0;
                });
                // The pin's tip stands on Oak Avenue 7, and the favourite would be saved there.
                MapView map = favorite.findViewById(R.id.osm_map_view);
                // The point under the tip is read from the map's projection at the horizontal
                // centre and the pin's bottom edge, with a tolerance of 1e-4 degrees.
                IGeoPoint tip = map.getProjection().fromPixels(map.getWidth() / 2, favorite.findViewById(R.id.favorite_pin).getBottom());
                assertEquals(39.7900, tip.getLatitude(), 1e-4);
                assertEquals(-89.6400, tip.getLongitude(), 1e-4);
                // The provider's selected address holds the same latitude, so saving now would
                // store the picked place rather than the map's centre.
                AddressBeforeCreating picked = SavedAddressesProvider.getInstance().getSelectedAddress();
                assertEquals("Oak Avenue, 7", address.getText().toString());
                assertEquals(39.7900, picked.getLatitude(), 1e-4);
            }
        }
    }

    @Test
    @Config(qualifiers = "h800dp") // a phone's height: the search's foot far below its top
    public void aRouteChosenOnTheMapFromTheSearchsBarIsPricedAndOrdered() throws Exception {
        // Signed in before the screen opens, because the test later places an order with the
        // backend.
        TestSupport.signIn(backend, "+15550001234");
        try (ActivityController<MainActivity> controller = TestSupport.openMainScreen()) {
            MainActivity activity = controller.get();
            // A fresh start's search lists no rows: the favourites button and "Point on the map"
            // at its foot are each in reach of a finger.
            View menu = TestSupport.openSearch(activity);
            TestSupport.tap(menu.findViewById(R.id.add_favorite_address_btn));
            Intent favorites = shadowOf(activity).getNextStartedActivity();
            assertEquals(FavoriteActivity.class.getName(), favorites.getComponent().getClassName());
            // The controllers are stepped in the order Android uses when a launched screen
            // returns: main paused, favourites set up, main stopped, Back on favourites,
            // favourites paused, main restarted and resumed, and only then favourites stopped and
            // destroyed.
            controller.pause();
            try (ActivityController<FavoriteActivity> screen = Robolectric.buildActivity(FavoriteActivity.class, favorites).setup()) {
                controller.stop();
                TestSupport.pressBack(screen.get());
                screen.pause();
                controller.restart().resume();
                screen.stop().destroy();
            }
            // Oak Avenue 7, then Main Street 15, each dragged under the pin's tip, then Done.
            pointOnTheMap(activity, TestSupport.openSearch(activity), new GeoPoint(39.7900, -89.6400),
                    activity.findViewById(R.id.main_menu_departure_address), "Oak Avenue, 7");
            // Confirm commits the map point as the departure; only then does the route list show
            // it.
            TestSupport.tap(activity.findViewById(R.id.main_menu_confirm));
            assertEquals(List.of("Oak Avenue, 7"), routeTitles(activity));
            TestSupport.openSearch(activity);
            // The first child of the arrival container switches editing to the destination before
            // the second map point is chosen.
            TestSupport.tap(((ViewGroup) menu.findViewById(R.id.arrival_address_container)).getChildAt(0));
            // Here the wait watches the pin view itself until it shows the address, rather than a
            // line of the form.
            pointOnTheMap(activity, menu, new GeoPoint(39.7830, -89.6501),
                    activity.findViewById(R.id.pre_screen_position_pin), "Main Street, 15");
            TestSupport.tap(activity.findViewById(R.id.main_menu_confirm));
            // The form shows the route, its price and classes, as after a pick from the list.
            assertEquals(List.of("Oak Avenue, 7", "Main Street, 15"), routeTitles(activity));
            // The cost is read only after waitForCost, because the price arrives asynchronously
            // from the stub.
            TestSupport.waitForCost(activity);
            assertEquals("123", ((TextView) activity.findViewById(R.id.main_menu_cost)).getText().toString());
            assertTrue(activity.findViewById(R.id.main_menu_crew_types).isShown());
            TestSupport.pressOrder(activity);
            // The order's id comes from the active order after sending, and the stub is asked
            // which addresses and cost it received under that id.
            try (ActivityController<SelectCrewActivity> screen = TestSupport.sendOrder(TestSupport.orderScreenStarted(activity))) {
                long orderId = OrderController.getInstance().getActiveOrder().getOrderId();
                assertEquals(List.of("Oak Avenue, 7", "Main Street, 15"), backend.addressesOf(orderId));
                // The cost is compared as a floating-point value with a 0.001 tolerance.
                assertEquals(123, backend.orderCost(orderId), 0.001);
            }
        }
    }

    @Test
    @Config(qualifiers = "h800dp") // a phone's height: the search's foot far below its top
    public void theMapOffersTheCityOfAPointInAnotherAndKeepsTheClassInTheChosenOne() {
        try (ActivityController<MainActivity> controller = TestSupport.openMainScreen()) {
            MainActivity activity = controller.get();
            // Comfort chosen on a Springfield route.
            TestSupport.routeWithItsCost(activity);
            // The class list is a RecyclerView nested inside the crew types container, and Comfort
            // is found by its text.
            RecyclerView classes = activity.findViewById(R.id.main_menu_crew_types).findViewById(R.id.recycler);
            TestSupport.tap(TestSupport.viewWithText(classes, "Comfort"));
            // The departure pointed on the map at Lincoln Road 42, in Springfield: nothing asked, Comfort kept.
            View menu = TestSupport.openSearch(activity);
            View departure = activity.findViewById(R.id.main_menu_departure_address);
            pointOnTheMap(activity, menu, new GeoPoint(39.7700, -89.6650), departure, "Lincoln Road, 42");
            // A null latest dialog means no dialog has been shown at all since the test began, not
            // just after this step.
            assertNull(ShadowDialog.getLatestDialog());
            assertEquals("Comfort", CrewTypeManager.getInstance().getSelectedCrewType().getName());
            // The map pinched out twice and Morgan Street 18 dragged under the tip: Shelbyville is offered.
            MapView map = activity.findViewById(R.id.osm_map_view);
            // Two pinches zoom out by about five times each, so the distant point is within reach
            // of a single drag.
            pinchOut(activity, map);
            pinchOut(activity, map);
            TestSupport.dragUnderTheTip(activity, map, new GeoPoint(39.4110, -88.7850), activity.findViewById(R.id.pre_screen_position_pin).getBottom());
            TestSupport.waitUntilShown(departure, "Morgan Street, 18");
            // viewWithText is the check here: the city-change question must appear in the latest
            // dialog's window.
            TestSupport.viewWithText(ShadowDialog.getLatestDialog().getWindow().getDecorView(),
                    "You are in Shelbyville. Change the city from Springfield?");
        }
    }

    /** Two fingers on the map's upper half pinch in from 300 px apart to 60, 10 px closer a move: the map shows five times as far. */
    private static void pinchOut(Activity activity, MapView map) {
        // Window coordinates are needed because the events are dispatched to the activity, not to
        // the map view.
        int[] origin = new int[2];
        map.getLocationInWindow(origin);
        MotionEvent.PointerProperties[] fingers = {new MotionEvent.PointerProperties(), new MotionEvent.PointerProperties()};
        MotionEvent.PointerCoords[] at = {new MotionEvent.PointerCoords(), new MotionEvent.PointerCoords()};
        fingers[0].id = 0;
        fingers[1].id = 1;
        // Both fingers share one height, a quarter of the map's height below its top, which is the
        // middle of the upper half.
        at[0].y = at[1].y = origin[1] + map.getHeight() / 4f;
        at[0].pressure = at[1].pressure = 1;
        long start = SystemClock.uptimeMillis();
        // A one-element array lets the lambda advance the time: each event is stamped 30 ms after
        // the previous one, starting at start + 30.
        long[] time = {start};
        BiConsumer<Integer, Integer> send = (action, count) -> activity.dispatchTouchEvent(
                MotionEvent.obtain(start, time[0] += 30, action, count, fingers, at, 0, 0, 1, 1, 0, 0, 0, 0));
        // Pointer index 1 is shifted into the action bits, so the pointer-down and pointer-up
        // events refer to the second finger.
        int second = 1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT;
        // The half-distance runs from 150 to 30 in steps of 5, 25 positions in all; the fingers
        // start 300 px apart and end 60 px apart, a ratio of 5.
        for (int half = 150; half >= 30; half -= 5) {
            at[0].x = origin[0] + map.getWidth() / 2f - half;
            at[1].x = origin[0] + map.getWidth() / 2f + half;
            // Both down events are sent at the first, widest position, before its move; the
            // gesture then has 29 events, the last at start + 870 ms.
            if (half == 150) {
                send.accept(MotionEvent.ACTION_DOWN, 1);
                send.accept(MotionEvent.ACTION_POINTER_DOWN | second, 2);
            }
            send.accept(MotionEvent.ACTION_MOVE, 2);
        }
        // The second finger lifts while both are still counted, then the first lifts alone; with a
        // count of 1, only the first pointer's data is used.
        send.accept(MotionEvent.ACTION_POINTER_UP | second, 2);
        send.accept(MotionEvent.ACTION_UP, 1);
        // Lets the map apply the zoom before the caller drags it.
        TestSupport.idleStep();
    }

    /** "Point on the map" at the search's foot, and the point dragged under the pin's tip until the line shows its address. */
    private static void pointOnTheMap(MainActivity activity, View menu, GeoPoint point, View line, String address) {
        View bar = menu.findViewById(R.id.open_map_button_container);
        Rect shown = new Rect();
        // getGlobalVisibleRect returns false when no part of the bar is visible, so it must be at
        // least partly on screen.
        assertTrue(bar.getGlobalVisibleRect(shown));
        // The bar's visible bottom must lie within the window's height, meaning it can be reached
        // without scrolling.
        assertTrue(shown.bottom <= activity.getWindow().getDecorView().getHeight());
        TestSupport.tap(bar);
        TestSupport.aMomentsLook();
        View pin = activity.findViewById(R.id.pre_screen_position_pin);
        // The target point is dragged to the bottom edge of the pin, where its tip stands.
        TestSupport.dragUnderTheTip(activity, activity.findViewById(R.id.osm_map_view), point, pin.getBottom());
        // Returns only once the given line shows the geocoded address, so the callers can confirm
        // right away.
        TestSupport.waitUntilShown(line, address);
    }

    /**
     * Reads the titles from the model in route order, independently of what the form shows.
     */
    private static List<String> orderAddresses() {
        List<String> titles = new ArrayList<>();
        for (AddressBeforeCreating address : OrderController.getInstance().getUncreatedOrder().getAddresses()) {
            titles.add(address.getTitle());
        }
        return titles;
    }

    /** The route list the form shows. */
    private static List<String> routeTitles(MainActivity activity) {
        // Only laid-out child rows are read, in child order, so a route with more rows than fit on
        // screen would return fewer titles.
        RecyclerView route = activity.findViewById(R.id.main_menu_route).findViewById(R.id.recycler);
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < route.getChildCount(); i++) {
            titles.add(((TextView) route.getChildAt(i).findViewById(R.id.compound_address_title)).getText().toString());
        }
        return titles;
    }
}
