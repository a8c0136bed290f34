/*
 * Follows an order after it is sent. Each test signs a phone in on a backend started for that
 * test, makes an order from the main screen and opens the order screen. It then moves the
 * backend's clock with advanceClock and loops waitUntil with idleStep until the sheet, the map's
 * overlays, a dialog or the backend's stored order reach the expected state. The tests cover state
 * texts and buttons, analytics logs, the crew's marker and route, a cost that rose after the
 * estimate, hurrying, the detail sheet and dialogs restored after recreate. They also cover going
 * back to the main screen, the current-orders list and a failing cost request.
 */
package com.zenrenix.taxophone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.zenrenix.taxophone.ui.current_orders.CurrentOrdersActivity;
import com.zenrenix.taxophone.view.activities.MainActivity;
import com.zenrenix.taxophone.view.activities.SelectCrewActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.Marker;
import org.osmdroid.views.overlay.Polyline;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import app.order.OrderController;
import backend.TaxiBackendStub;

/**
 * An order made on the main screen is sent from the order screen and followed there as the
 * backend moves it on.
 */
@RunWith(RobolectricTestRunner.class)
public class OrderTrackingTest {
    /**
     * Each test gets the instance that startBackend returns; tearDown stops it.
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
    public void orderSentFromTheOrderScreenIsFollowedThroughItsStates() throws Exception {
        // Sending an order needs a signed-in client.
        TestSupport.signIn(backend, "+15550001234");
        try (ActivityController<MainActivity> controller = TestSupport.openMainScreen();
             ActivityController<SelectCrewActivity> screen =
                     TestSupport.sendOrder(TestSupport.orderFromMainScreen(controller.get()))) {
            SelectCrewActivity activity = screen.get();
            // The car chosen, Alex's (the nearest Economy crew), shows at once; the stand-in
            // assigns it ten seconds after the order.
            View sheet = activity.findViewById(R.id.select_crew_activity_main_container);
            TestSupport.waitForTexts(sheet, "The car is assigned", "Toyota Camry, A123BC", "Alex");
            // Fifteen seconds passes the ten after which the crew is assigned, and waitForState
            // confirms that the order reached crew_assigned.
            backend.advanceClock(15);
            TestSupport.waitForState("crew_assigned");
            // Thirty more seconds bring the car to the door.
            backend.advanceClock(30);
            TestSupport.waitForTexts(sheet, "The car is waiting for you", "Toyota Camry, A123BC", "Alex");
            // The client may call the driver, chat with them, cancel, and say they are coming, which
            // is said once: the button goes.
            assertTrue(activity.findViewById(R.id.driver_call_button).isShown() && activity.findViewById(R.id.chat_button).isShown()
                    && activity.findViewById(R.id.order_cancel_button).isShown());
            View coming = activity.findViewById(R.id.client_coming_button);
            assertTrue(coming.isShown());
            // The button's clickable layer takes the tap.
            coming.findViewById(R.id.order_button_clickable_back).performClick();
            TestSupport.waitUntil(() -> {
                TestSupport.idleStep();
                // The button is expected to go away once the backend has been told, so it cannot
                // be pressed twice.
                return !coming.isShown();
            });
            backend.advanceClock(30);
            TestSupport.waitForTexts(sheet, "On the way", "Toyota Camry, A123BC", "Alex");
            // An order on the way must carry its assigned crew in the controller.
            assertNotNull(OrderController.getInstance().getActiveOrder().getAssignedCrew());
            // Each state reached is logged once, the group's analytics events (order_status) too.
            List<String> events = ShadowLog.getLogsForTag("Analytics").stream().map(item -> item.msg).collect(Collectors.toList());
            // Every poll sees crew_assigned, yet the event must be logged exactly once.
            assertEquals(1, Collections.frequency(events, "on_status_crew_assigned"));
            assertTrue(events.toString(), events.contains("order_status {status=crew_at_place}"));
        }
    }

    @Test
    public void assignedCrewsMarkerDrivesAlongItsWayAndTheTripShowsTheRoute() throws Exception {
        TestSupport.signIn(backend, "+15550001234");
        try (ActivityController<MainActivity> controller = TestSupport.openMainScreen();
             ActivityController<SelectCrewActivity> screen =
                     TestSupport.sendOrder(TestSupport.orderFromMainScreen(controller.get()))) {
            SelectCrewActivity activity = screen.get();
            View sheet = activity.findViewById(R.id.select_crew_activity_main_container);
            // Fifteen seconds passes the assignment. The marker's first position is read only once
            // the assigned state shows.
            backend.advanceClock(15);
            TestSupport.waitForState("crew_assigned");
            TestSupport.waitForTexts(sheet, "The car is assigned", "Toyota Camry, A123BC", "Alex");
            // Alex drives from his place to the departure, Oak Avenue 7: as the stand-in's clock
            // moves on, the next poll's key points take his marker further along that way.
            MapView map = activity.findViewById(R.id.osm_map_view);
            GeoPoint place = new GeoPoint(39.784, -89.648);
            GeoPoint departure = new GeoPoint(39.79, -89.64);
            // osmdroid distances are in metres.
            double before = crewMarker(map).distanceToAsDouble(departure);
            backend.advanceClock(10);
            TestSupport.waitUntil(() -> {
                TestSupport.idleStep();
                // The marker must come more than a metre closer to the departure.
                return crewMarker(map).distanceToAsDouble(departure) < before - 1;
            });
            GeoPoint at = crewMarker(map);
            // The marker lies on the straight line from Alex's place to the departure when the two
            // legs add up to the whole, within 1 m. With a 1000 m line and the marker 400 m along,
            // 400 + 600 = 1000.
            assertEquals(place.distanceToAsDouble(departure), place.distanceToAsDouble(at) + at.distanceToAsDouble(departure), 1);
            // On the trip the map draws the rest of the order's route, to Main Street 15.
            backend.advanceClock(50);
            TestSupport.waitForTexts(sheet, "On the way", "Toyota Camry, A123BC", "Alex");
            TestSupport.waitUntil(() -> {
                TestSupport.idleStep();
                // The route counts as drawn when a polyline of at least two points ends within 1 m
                // of the given point, which the comment above names as Main Street 15.
                return map.getOverlays().stream().anyMatch(overlay -> overlay instanceof Polyline
                        && ((Polyline) overlay).getActualPoints().size() > 1
                        && ((Polyline) overlay).getActualPoints().get(((Polyline) overlay).getActualPoints().size() - 1)
                        .distanceToAsDouble(new GeoPoint(39.783, -89.6501)) < 1);
            });
        }
    }

    @Test
    public void afterALostConnectionTheCrewsMarkerFollowsTheCarToTheDoor() throws Exception {
        TestSupport.signIn(backend, "+15550001234");
        try (ActivityController<MainActivity> controller = TestSupport.openMainScreen();
             ActivityController<SelectCrewActivity> screen =
                     TestSupport.sendOrder(TestSupport.orderFromMainScreen(controller.get()))) {
            SelectCrewActivity activity = screen.get();
            // Waits until Alex is assigned and his marker is on the map, so the position read next
            // is where he starts.
            TestSupport.waitForAlexAssigned(backend, activity);
            MapView map = activity.findViewById(R.id.osm_map_view);
            GeoPoint before = crewMarker(map);
            // Alex drives to the departure, Oak Avenue 7, while the network is lost as a phone loses
            // it, every call failing for 12 s; then back.
            backend.advanceClock(25);
            TestSupport.networkLostFor12Seconds(backend, activity);
            // The first poll after the return moves his marker on; as he waits at the door, the next takes it there.
            TestSupport.waitUntil(() -> {
                TestSupport.idleStep();
                // A move of more than a metre shows that polling started again after the outage.
                return crewMarker(map).distanceToAsDouble(before) > 1;
            });
            // Ten more seconds put the car at the door.
            backend.advanceClock(10);
            TestSupport.waitUntil(() -> {
                TestSupport.idleStep();
                // The marker must end within 1 m of the departure, at the same point as in the
                // route test.
                return crewMarker(map).distanceToAsDouble(new GeoPoint(39.79, -89.64)) < 1;
            });
        }
    }

    /** Where the map shows the assigned crew's (Alex's) marker. */
    private static GeoPoint crewMarker(MapView map) {
        // The first Marker overlay whose id is "501". If there is none, Optional.get throws
        // NoSuchElementException.
        return ((Marker) map.getOverlays().stream()
                .filter(overlay -> overlay instanceof Marker && "501".equals(((Marker) overlay).getId())).findFirst().get()).getPosition();
    }

    /**
     * The service raises Economy's base price (100) by 30 after the client saw the estimate, and
     * the client presses Order: the cost-changed notice, once shown.
     */
    private Fragment orderAfterThePriceRose(SelectCrewActivity activity) {
        // The base price is raised on the backend before Order is pressed, so the price checked
        // when ordering differs from the estimate the screen already holds.
        backend.setBasePrice(1, 130);
        TestSupport.viewWithText(activity.findViewById(R.id.select_crew_activity_bottom_container),
                activity.getString(R.string.create_order_btn_text)).performClick();
        // The notice is found by its fragment tag, and callers read its views.
        return TestSupport.shownFragment(activity, "ORDER_COST_CHANGED_DIALOG_TAG");
    }

    @Test
    public void aCostChangedSinceTheEstimateIsOfferedAndTheOrderMadeAtTheNewCost() throws Exception {
        TestSupport.signIn(backend, "+15550001234");
        try (ActivityController<MainActivity> controller = TestSupport.openMainScreen();
             ActivityController<SelectCrewActivity> screen = Robolectric.buildActivity(SelectCrewActivity.class,
                     TestSupport.orderFromMainScreen(controller.get())).setup()) {
            SelectCrewActivity activity = screen.get();
            TestSupport.idleStep();
            // The cost the client saw in the estimate, before the rise.
            double seen = OrderController.getInstance().getSelectedCrewTypeCost();
            Fragment dialog = orderAfterThePriceRose(activity);
            // While the notice shows, no order exists on the backend for this phone.
            assertEquals(0, backend.orderCount("+15550001234"));
            String message = ((TextView) dialog.getView().findViewById(R.id.order_aborted_msg)).getText().toString();
            // The notice must show the new whole-number cost: a seen cost of 100 must appear as
            // "130".
            assertTrue(message, message.contains(String.valueOf((long) seen + 30)));
            // The client reads the notice a moment: meanwhile the screen's first look for the
            // order, made before there was one, ends, and the order made next is looked for anew.
            for (int i = 0; i < 10; i++) {
                TestSupport.idleStep();
            }
            // Accepting the notice makes the order at the new cost.
            dialog.getView().findViewById(R.id.order_positive_btn).performClick();
            TestSupport.waitUntil(() -> {
                TestSupport.idleStep();
                return OrderController.getInstance().getActiveOrder() != null;
            });
            // The backend must bill the new cost, not the estimate.
            assertEquals(seen + 30, backend.stateOf(OrderController.getInstance().getActiveOrder().getOrderId())
                    .get("bill").getAsDouble(), 0.001);
            // The order screen stays and follows the order made: its search shows.
            assertFalse(activity.isFinishing());
            TestSupport.waitForTexts(activity.findViewById(R.id.select_crew_activity_main_container),
                    activity.getString(R.string.suggested_crew_msg));
        }
    }

    @Test
    public void aCostChangedNoticeKeepsTheNewCostWhenThePhoneIsTurned() throws Exception {
        TestSupport.signIn(backend, "+15550001234");
        try (ActivityController<MainActivity> controller = TestSupport.openMainScreen();
             ActivityController<SelectCrewActivity> screen = Robolectric.buildActivity(SelectCrewActivity.class,
                     TestSupport.orderFromMainScreen(controller.get())).setup()) {
            SelectCrewActivity activity = screen.get();
            TestSupport.idleStep();
            double seen = OrderController.getInstance().getSelectedCrewTypeCost();
            orderAfterThePriceRose(activity);
            // Turning the phone makes the screen anew; the system brings the notice back.
            screen.recreate();
            TestSupport.idleStep();
            // The restored fragment is looked up on the new activity, since screen.get() now
            // returns that one.
            Fragment dialog = screen.get().getSupportFragmentManager().findFragmentByTag("ORDER_COST_CHANGED_DIALOG_TAG");
            String message = ((TextView) dialog.getView().findViewById(R.id.order_aborted_msg)).getText().toString();
            // The restored notice must still show the raised cost, not a blank or stale message.
            assertTrue(message, message.contains(String.valueOf((long) seen + 30)));
        }
    }

    @Test
    public void sheetDraggedUpShowsTheOrdersDetailsWhoseLinesTakeTaps() throws Exception {
        TestSupport.signIn(backend, "+15550001234");
        try (ActivityController<MainActivity> controller = TestSupport.openMainScreen();
             ActivityController<SelectCrewActivity> screen =
                     TestSupport.sendOrder(TestSupport.orderFromMainScreen(controller.get()))) {
            SelectCrewActivity activity = screen.get();
            // Fifteen seconds take the order to its assigned state, which the sheet shows before
            // the drag.
            backend.advanceClock(15);
            View sheet = activity.findViewById(R.id.select_crew_activity_main_container);
            TestSupport.waitForTexts(sheet, "The car is assigned", "Toyota Camry, A123BC", "Alex");
            // A finger on the sheet's top moves 200 px up.
            TestSupport.dragUp(sheet, 200);
            View details = activity.findViewById(R.id.order_detail_view);
            TestSupport.waitUntil(() -> {
                TestSupport.idleStep();
                return details != null && details.isShown();
            });
            // A tap on the route's line opens the route's addresses.
            TestSupport.tap(TestSupport.viewWithText(details, "Route\nOak Avenue, 7 \u2192 Main Street, 15"));
            // The tap opens the list of the route's addresses.
            assertTrue(activity.findViewById(R.id.menu_track_list_view).isShown());
        }
    }

    @Test
    public void hurryRaisesTheCostOfTheOrderSearchedFor() throws Exception {
        TestSupport.signIn(backend, "+15550001234");
        try (ActivityController<MainActivity> controller = TestSupport.openMainScreen();
             ActivityController<SelectCrewActivity> screen =
                     TestSupport.sendOrder(TestSupport.orderFromMainScreen(controller.get()))) {
            SelectCrewActivity activity = screen.get();
            long orderId = OrderController.getInstance().getActiveOrder().getOrderId();
            // The cost the backend stored before the raise.
            double cost = backend.orderCost(orderId);
            // The status view offers to hurry the order searched for: the panel for the raise opens
            // with the order's cost.
            View hurry = activity.findViewById(R.id.acceleration_button);
            TestSupport.waitUntil(() -> {
                TestSupport.idleStep();
                return hurry.isShown();
            });
            hurry.findViewById(R.id.order_button_clickable_back).performClick();
            View panel = activity.findViewById(R.id.select_crew_activity_bottom_container);
            TestSupport.waitUntil(() -> {
                TestSupport.idleStep();
                try {
                    // viewWithText throws AssertionError while the panel's confirm line is not yet
                    // laid out, and the catch turns that into "not yet".
                    return TestSupport.viewWithText(panel, activity.getString(R.string.acceleration_panel_confirm)).isShown();
                } catch (AssertionError notYet) {
                    return false;
                }
            });
            // A single press of "+" before confirming.
            TestSupport.viewWithText(panel, "+").performClick();
            TestSupport.viewWithText(panel, activity.getString(R.string.acceleration_panel_confirm)).performClick();
            TestSupport.waitUntil(() -> {
                TestSupport.idleStep();
                // The test expects one press to add exactly 50 to the cost the backend stored.
                return backend.orderCost(orderId) == cost + 50;
            });
            // The crew assigned, the search's message goes from the sheet.
            backend.advanceClock(15);
            View sheet = activity.findViewById(R.id.select_crew_activity_main_container);
            TestSupport.waitUntilShown(sheet, "The car is assigned");
            // The search message's view is still in the sheet, so viewWithText finds it, but it
            // must no longer be shown.
            assertFalse(TestSupport.viewWithText(sheet, activity.getString(R.string.suggested_crew_msg)).isShown());
        }
    }

    @Test
    public void theHurryHintKeepsItsMessageAndButtonsWhenThePhoneIsTurned() throws Exception {
        TestSupport.signIn(backend, "+15550001234");
        try (ActivityController<MainActivity> controller = TestSupport.openMainScreen();
             ActivityController<SelectCrewActivity> screen =
                     TestSupport.sendOrder(TestSupport.orderFromMainScreen(controller.get()))) {
            // The client looks away from the order searched for and back: the screen offers its
            // hint on hurrying the search.
            screen.pause().stop();
            screen.restart().resume();
            TestSupport.waitUntil(() -> {
                TestSupport.idleStep();
                return screen.get().getSupportFragmentManager().findFragmentByTag("ACCELERATION_HINT_DIALOG_TAG") != null;
            });
            // Turning the phone makes the screen anew; the system brings the hint back, whole.
            screen.recreate();
            TestSupport.idleStep();
            SelectCrewActivity turned = screen.get();
            // Looked up on the recreated activity, so this checks the fragment the system
            // restored.
            Fragment dialog = turned.getSupportFragmentManager().findFragmentByTag("ACCELERATION_HINT_DIALOG_TAG");
            assertEquals(turned.getString(R.string.acceleration_dialog_not_used_msg),
                    ((TextView) dialog.getView().findViewById(R.id.order_aborted_msg)).getText().toString());
            // The negative button dismisses the hint.
            TestSupport.tap(dialog.getView().findViewById(R.id.order_negative_btn));
            // Once dismissed, the fragment must be gone, or it would be restored again on the next
            // recreate.
            assertNull(turned.getSupportFragmentManager().findFragmentByTag("ACCELERATION_HINT_DIALOG_TAG"));
        }
    }

    @Test
    public void aCarAtTheDoorBeforeAnyPollSawItAssignedLeavesTheSearchOnTheSheet() throws Exception {
        TestSupport.signIn(backend, "+15550001234");
        try (ActivityController<MainActivity> controller = TestSupport.openMainScreen();
             ActivityController<SelectCrewActivity> screen =
                     TestSupport.sendOrder(TestSupport.orderFromMainScreen(controller.get()))) {
            SelectCrewActivity activity = screen.get();
            View sheet = activity.findViewById(R.id.select_crew_activity_main_container);
            // The search message must be on screen first, so the next poll starts from the search
            // state.
            TestSupport.waitUntilShown(sheet, activity.getString(R.string.suggested_crew_msg));
            // The car is assigned and at the door before the next poll: the sheet shows that state,
            // then the trip's.
            backend.advanceClock(45);
            TestSupport.waitForTexts(sheet, "The car is waiting for you", "Toyota Camry, A123BC", "Alex");
            // Thirty more seconds start the trip, whose state must replace the waiting one.
            backend.advanceClock(30);
            TestSupport.waitForTexts(sheet, "On the way", "Toyota Camry, A123BC", "Alex");
        }
    }

    @Test
    public void leftByTheMenuWhileTheOrderRunsTheMainScreenTakesANewOrder() throws Exception {
        TestSupport.signIn(backend, "+15550001234");
        try (ActivityController<MainActivity> main = TestSupport.openMainScreen()) {
            Intent orderScreen = TestSupport.orderFromMainScreen(main.get());
            // The lifecycle follows Android's order: main pauses, the order screen starts, then
            // main stops.
            main.pause();
            ActivityController<SelectCrewActivity> screen = TestSupport.sendOrder(orderScreen);
            main.stop();
            SelectCrewActivity activity = screen.get();
            // Kept to show later that the order made afterwards is a different one.
            long first = OrderController.getInstance().getActiveOrder().getOrderId();
            // The menu's Main item starts an intent for MainActivity, which is captured next.
            TestSupport.viewWithText(activity.findViewById(R.id.menu_drawer_items), activity.getString(R.string.menu_item_main)).performClick();
            Intent back = shadowOf(activity).getNextStartedActivity();
            assertEquals(MainActivity.class.getName(), back.getComponent().getClassName());
            // The stopped main screen under the order screen takes the intent as Android brings it
            // back (CLEAR_TOP and SINGLE_TOP); the order screen goes.
            assertTrue((back.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
            // Replays how Android handles CLEAR_TOP: the order screen finishes and pauses, the
            // main screen restarts with the intent, and only then is the order screen stopped and
            // destroyed.
            activity.finish();
            screen.pause();
            main.restart().newIntent(back).resume();
            screen.stop().destroy();
            // Ten idle steps let the main screen finish handling the new intent.
            for (int i = 0; i < 10; i++) {
                TestSupport.idleStep();
            }
            // The form starts afresh, with no price before it has a route, and a second order goes out from it.
            assertTrue(OrderController.getInstance().getUncreatedOrder().getAddresses().isEmpty());
            assertEquals("", ((TextView) main.get().findViewById(R.id.main_menu_cost)).getText().toString());
            try (ActivityController<SelectCrewActivity> second = TestSupport.sendOrder(TestSupport.orderFromMainScreen(main.get()))) {
                assertNotEquals(first, OrderController.getInstance().getActiveOrder().getOrderId());
                // The backend must hold both of this phone's orders.
                assertEquals(2, backend.orderCount("+15550001234"));
            }
        }
    }

    @Test
    public void orderOpenedFromTheCurrentOrdersIsFollowed() throws Exception {
        TestSupport.signIn(backend, "+15550001234");
        try (ActivityController<MainActivity> controller = TestSupport.openMainScreen()) {
            MainActivity main = controller.get();
            // The order screen is closed at once; the order stays active in the controller.
            TestSupport.sendOrder(TestSupport.orderFromMainScreen(main)).close();
            long orderId = OrderController.getInstance().getActiveOrder().getOrderId();
            // Tapping the orders entry starts the current-orders screen, which is built from the
            // intent the main screen started.
            main.findViewById(R.id.orders_clickable).performClick();
            try (ActivityController<CurrentOrdersActivity> list = Robolectric.buildActivity(CurrentOrdersActivity.class,
                    shadowOf(main).getNextStartedActivity()).setup()) {
                TestSupport.idleStep();
                // A row's text is the formatted order title with its id, then " · Economy", a
                // newline and the pickup address.
                TestSupport.viewWithText(list.get().findViewById(R.id.current_orders_items),
                        main.getString(R.string.current_orders_order_title, orderId) + " \u00b7 Economy\nOak Avenue, 7").performClick();
                try (ActivityController<SelectCrewActivity> screen = Robolectric.buildActivity(SelectCrewActivity.class,
                        shadowOf(list.get()).getNextStartedActivity()).setup()) {
                    // Fifteen seconds take the order to its assigned state, which the opened
                    // screen must show.
                    backend.advanceClock(15);
                    TestSupport.waitUntilShown(screen.get().findViewById(R.id.select_crew_activity_main_container),
                            "The car is assigned");
                }
            }
        }
    }

    @Test
    public void costErrorOffersToAskAgainAndOpensNoOrderScreen() throws Exception {
        TestSupport.signIn(backend, "+15550001234");
        try (ActivityController<MainActivity> controller = TestSupport.openMainScreen()) {
            MainActivity main = controller.get();
            // The route and its cost are loaded while cost requests still work, so only the check
            // made on Order fails.
            TestSupport.routeWithItsCost(main);
            // Every cost request fails from here on.
            backend.setCostFailing(true);
            TestSupport.pressOrder(main);
            TestSupport.waitUntil(() -> {
                TestSupport.idleStep();
                // A failed cost check shows the cost-error dialog, found by its tag.
                return main.getSupportFragmentManager().findFragmentByTag("ORDER_COST_ERROR_DIALOG_TAG") != null;
            });
            // Ten more idle steps give any pending work time to start an activity before the check
            // below.
            for (int i = 0; i < 10; i++) {
                TestSupport.idleStep();
            }
            Intent next;
            // Every intent the main screen started is drained, and none may open the order screen.
            // If none was started, the loop does not run.
            while ((next = shadowOf(main).getNextStartedActivity()) != null) {
                assertNotEquals(SelectCrewActivity.class.getName(), next.getComponent().getClassName());
            }
        }
    }
}
