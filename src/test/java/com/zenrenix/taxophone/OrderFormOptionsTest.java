/*
 * Drives the main screen's order form under Robolectric against a backend that each test starts
 * and stops. The tests check that car-class estimates, requirements, pre-order times, auction
 * prices and promo codes reach the order controller, the payment coordinator, the map config or
 * the order the backend stored. Each test opens the main screen through TestSupport and usually
 * fills a route first. It then taps views and loops waitUntil with idleStep until the backend's
 * asynchronous answers show on screen. Shared helpers find list rows by their title text, wait for
 * a price to change, drag a finger over the form and pass activity results back the way Android
 * does.
 */
package com.zenrenix.taxophone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Rect;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.github.florent37.singledateandtimepicker.SingleDateAndTimePicker;
import com.zenrenix.taxophone.provider.order_provider.models.order_models.UncreatedOrder;
import com.zenrenix.taxophone.view.activities.MainActivity;
import com.zenrenix.taxophone.view.activities.PaymentOptionsActivity;
import com.zenrenix.taxophone.view.activities.SelectCityActivity;
import com.zenrenix.taxophone.view.activities.SelectCrewActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import client.ClientInfoManager;
import config.MapConfig;
import app.order.OrderController;
import backend.TaxiBackendStub;
import com.google.gson.JsonObject;
import crewtypes.CrewTypeManager;
import payment.checkout.PaymentCoordinator;

/**
 * The order form's options on the main screen: car classes priced by the backend, requirements,
 * pre-order time, auction price and promo codes.
 */
@RunWith(RobolectricTestRunner.class)
public class OrderFormOptionsTest {
    /**
     * Each test gets the instance that startBackend returns, so settings made on it, such as
     * sign-ins or auction permission, belong to that test alone.
     */
    private TaxiBackendStub backend;

    @Before
    public void setUp() throws Exception {
        backend = TestSupport.startBackend();
    }

    @After
    public void tearDown() {
        // JUnit runs @After even when the test fails, so the backend is stopped either way.
        backend.stop();
    }

    /**
     * The 800dp-high screen gives the class list room to lay out its rows in full; assertShown
     * below fails on any row the window clips.
     */
    @Test
    @Config(qualifiers = "h800dp")
    public void carClassesShowTheirOwnEstimatesAndTheChosenOneIsCosted() {
        try (ActivityController<MainActivity> controller = TestSupport.openMainScreen()) {
            MainActivity activity = controller.get();
            TestSupport.fillRoute(activity);
            RecyclerView classes = activity.findViewById(R.id.main_menu_crew_types).findViewById(R.id.recycler);
            // An other value of 0 makes waitForPrice accept the first positive price each row
            // shows.
            double economy = waitForPrice(classes, "Economy", 0);
            double comfort = waitForPrice(classes, "Comfort", 0);
            // The two estimates must differ, or the cost check at the end could pass while the
            // wrong class was costed.
            assertNotEquals(economy, comfort, 0.001);
            // The class's name and price are read off the laid-out list, whole.
            assertShown(row(classes, "Economy").findViewById(R.id.type_name));
            assertShown(row(classes, "Economy").findViewById(R.id.min_price));

            // The tap lands on the price view rather than the row's root, so a tap anywhere on the
            // row must select the class.
            TestSupport.tap(row(classes, "Comfort").findViewById(R.id.min_price));
            assertEquals("Comfort", CrewTypeManager.getInstance().getSelectedCrewType().getName());
            TextView cost = activity.findViewById(R.id.main_menu_cost);
            // Only the whole-number part has to appear: a Comfort estimate of 250.7 passes if the
            // cost text contains "250". On failure the message is the shown text.
            assertTrue(cost.getText().toString(), cost.getText().toString().contains(String.valueOf((long) comfort)));
        }
    }

    @Test
    public void tickedRequirementRaisesTheEstimate() {
        try (ActivityController<MainActivity> controller = TestSupport.openMainScreen()) {
            MainActivity activity = controller.get();
            TestSupport.fillRoute(activity);
            RecyclerView classes = activity.findViewById(R.id.main_menu_crew_types).findViewById(R.id.recycler);
            // This baseline lets waitForPrice below wait until Economy's price moves off it.
            double before = waitForPrice(classes, "Economy", 0);

            activity.findViewById(R.id.main_menu_open_requirements).performClick();
            TestSupport.idleStep();
            RecyclerView requirements = activity.findViewById(R.id.requirements_recycler);
            // The lookup's result is unused, but row throws if the requirements list has not
            // rendered its other-phone link, so this checks that the list is laid out.
            row(requirements, activity.getString(R.string.menu_select_other_phone_desc), R.id.link_view);
            // The child seat is ticked through its image view, found by the row whose attr_name
            // reads "Child seat".
            row(requirements, "Child seat", R.id.attr_name).findViewById(R.id.image_view).performClick();
            // Confirm closes the requirements, and the estimate is then requested again with the
            // seat ticked.
            activity.findViewById(R.id.main_menu_confirm).performClick();

            // The stand-in's tariff adds 50 for a child seat.
            assertEquals(before + 50, waitForPrice(classes, "Economy", before), 0.001);
        }
    }

    @Test
    public void preOrderTimePickedIsTheOrdersDepartureTime() {
        try (ActivityController<MainActivity> controller = TestSupport.openMainScreen()) {
            MainActivity activity = controller.get();
            TestSupport.fillRoute(activity);
            // The helper returns the Date it picked on the wheel, read as a wall-clock time in the
            // JVM's default zone.
            Date picked = TestSupport.preOrderAtTheLatestTime(activity);
            TestSupport.idleStep();

            UncreatedOrder order = OrderController.getInstance().getUncreatedOrder();
            // A picked time must turn the order into a pre-order.
            assertFalse(order.isDepartureTimeNow());
            // The wheel shows the departure's wall clock: Springfield is six hours behind UTC.
            assertEquals(-6 * 60, order.getDepartureTimezone().getOffset());
            // This is the current moment as a wall-clock time in the departure's zone. Subtracting
            // the device's offset gives UTC, and adding the departure offset, in minutes times
            // 60000, shifts it. For example, on a UTC device at 12:00 this gives 06:00, and the
            // picked time must be later than that.
            long departureNow = System.currentTimeMillis() - TimeZone.getDefault().getOffset(System.currentTimeMillis())
                    + order.getDepartureTimezone().getOffset() * 60_000L;
            assertTrue(picked.getTime() > departureNow);
            // The exact Date is compared, so the order must keep the wheel's wall time without
            // shifting it by a zone.
            assertEquals(picked, order.getDepartureTimeInDateFormat());
        }
    }

    @Test
    public void onAScreenShorterThanTheFormAFingerScrollsItToTheWheelAndDone() {
        // The host's screen, 320x470: the wheel, the car classes and Done stand below the window's foot.
        try (ActivityController<MainActivity> controller = TestSupport.openMainScreen()) {
            MainActivity activity = controller.get();
            TestSupport.fillRoute(activity);
            // The cost must arrive before pre-order is opened, so the form has reached its full
            // height.
            TestSupport.waitForCost(activity);
            TestSupport.tap(activity.findViewById(R.id.main_menu_open_pre_order));
            // Turning the switch on shows the date-and-time wheel in the form.
            TestSupport.tap(activity.findViewById(R.id.requirements_switch));
            View form = activity.findViewById(R.id.main_activity_view_container);
            SingleDateAndTimePicker wheel = activity.findViewById(R.id.requirements_datetime);
            Date first = wheel.getDate();
            // The first drag brings the wheel up into the window so a tap can reach it.
            dragUpAndRest(form);
            // Tapping the picker's last child, below its centre line, must move the wheel to a
            // later time than it first showed.
            TestSupport.tap(wheel.getChildAt(wheel.getChildCount() - 1));
            assertTrue(wheel.getDate().after(first));
            View done = activity.findViewById(R.id.main_menu_confirm);
            // The second drag brings Done fully into view, which assertShown then requires.
            dragUpAndRest(form);
            assertShown(done);
            TestSupport.tap(done);
            // Done closes the pre-order part of the form along with the wheel.
            assertFalse(wheel.isShown());
            UncreatedOrder order = OrderController.getInstance().getUncreatedOrder();
            // The order's departure is whatever the wheel shows when Done is pressed.
            assertEquals(wheel.getDate(), order.getDepartureTimeInDateFormat());
            // The drags moved the form, not the map behind it: the pickup is the one picked.
            assertEquals("Oak Avenue, 7", order.getAddresses().get(0).getTitle());
        }
    }

    @Test
    public void aSecondOrderOfTheSessionIsMadeWithTheFormsClassRequirementAndTime() throws Exception {
        // Cancelling and ordering from the order screen need a signed-in client.
        TestSupport.signIn(backend, "+15550001234");
        try (ActivityController<MainActivity> controller = TestSupport.openMainScreen()) {
            MainActivity activity = controller.get();
            // The first order is cancelled, and its order screen closes.
            long first;
            // The inner try closes this first order screen before the second order is made.
            try (ActivityController<SelectCrewActivity> screen = TestSupport.sendOrder(TestSupport.orderFromMainScreen(activity))) {
                SelectCrewActivity order = screen.get();
                // Kept so that the wait for the second order can tell it apart from this one.
                first = OrderController.getInstance().getActiveOrder().getOrderId();
                // The cancel button is only pressed once the controller allows cancelling, since
                // an earlier tap would not start the cancel.
                TestSupport.waitUntil(() -> {
                    TestSupport.idleStep();
                    return OrderController.getInstance().isCancelOrderAllowed();
                });
                // The button's clickable layer, not its root, takes the tap.
                order.findViewById(R.id.order_cancel_button).findViewById(R.id.order_button_clickable_back).performClick();
                TestSupport.idleStep();
                // The confirm line in the cancel panel is found by its text and tapped to finish
                // the cancel.
                TestSupport.viewWithText(order.findViewById(R.id.select_crew_activity_main_container),
                        order.getString(R.string.cancel_order_panel_confirm)).performClick();
                TestSupport.waitUntil(() -> {
                    TestSupport.idleStep();
                    // Both conditions are needed: the order is cleared and the screen is closing,
                    // so the main screen is on top again.
                    return OrderController.getInstance().getActiveOrder() == null && order.isFinishing();
                });
            }

            // The second: Comfort with a child seat, for the latest time the wheel shows.
            TestSupport.routeWithItsCost(activity);
            RecyclerView classes = activity.findViewById(R.id.main_menu_crew_types).findViewById(R.id.recycler);
            // Comfort is chosen through the row's clickable layer.
            row(classes, "Comfort").findViewById(R.id.clickable).performClick();
            TestSupport.idleStep();
            activity.findViewById(R.id.main_menu_open_requirements).performClick();
            TestSupport.idleStep();
            row(activity.findViewById(R.id.requirements_recycler), "Child seat", R.id.attr_name).findViewById(R.id.image_view).performClick();
            activity.findViewById(R.id.main_menu_confirm).performClick();
            Date picked = TestSupport.preOrderAtTheLatestTime(activity);
            TestSupport.pressOrder(activity);
            // The checks then ask whether the order is meant by Springfield's clock, not the device's.
            TestSupport.confirmTimeZone(activity);
            // A pre-order is sent as its order screen opens.
            try (ActivityController<SelectCrewActivity> screen = Robolectric.buildActivity(SelectCrewActivity.class,
                    TestSupport.orderScreenStarted(activity)).setup()) {
                TestSupport.waitUntil(() -> {
                    TestSupport.idleStep();
                    // The active order must be a new one, not the cancelled first order.
                    return OrderController.getInstance().getActiveOrder() != null
                            && OrderController.getInstance().getActiveOrder().getOrderId() != first;
                });
                // The order is read as the backend stored it, so this checks what was sent rather
                // than the app's own state.
                JsonObject order = backend.stateOf(OrderController.getInstance().getActiveOrder().getOrderId());
                // Only ids are stored, so the chosen class and the first requirement are checked
                // by the values the test expects for Comfort and the child seat.
                assertEquals(2, order.get("crew_group_id").getAsInt());
                assertEquals(10, order.getAsJsonArray("requirements").get(0).getAsJsonObject().get("id").getAsInt());
                // Springfield's wall clock, six hours behind UTC.
                assertEquals(new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.US).format(picked) + "-06:00",
                        order.get("source_time_iso8601").getAsString());
            }
        }
    }

    @Test
    @Config(qualifiers = "h800dp")
    public void aServiceChosenFromTheMenusCityListGivesTheFormItsBonusesAndItsClasses() throws Exception {
        TestSupport.signIn(backend, "+15550001234");
        // Going online is needed before the menu's city list can load.
        TestSupport.goOnline(RuntimeEnvironment.getApplication());
        try (ActivityController<MainActivity> controller = TestSupport.openMainScreen()) {
            MainActivity activity = controller.get();
            // Springfield is City Taxi's; the menu's City list gives Lakeside, Lake Cabs', which takes bonuses.
            chooseCityFromTheMenu(controller, "Lakeside");
            // Each address is typed as a search text and then picked by its full title.
            TestSupport.fillRoute(activity, "Shore", "Shore Lane, 9", "Pine 21", "Pine Street, 21");
            TestSupport.waitForCost(activity);
            TestSupport.tap(activity.findViewById(R.id.main_menu_open_payment));
            View payments = activity.findViewById(R.id.payment_options_list_layout);
            // The bonuses option shows only once the chosen service's payment options have loaded.
            TestSupport.waitUntilShown(payments, "Bonuses");
            assertTrue(TestSupport.viewWithText(payments, "Use bonuses to pay").isShown());
            // Back closes the payment list before the order is pressed.
            TestSupport.pressBack(activity);
            TestSupport.pressOrderPayingWithBonuses(activity, "117.0");
            // The classes are Lake Cabs', asked for by its key.
            assertEquals(List.of("city-taxi", "lake-cabs"), backend.crewGroupsAsked());
        }
    }

    @Test
    public void auctionPriceOutsideTheClassRangeIsRefusedAndOneInsideIsKept() throws Exception {
        // Auction permission is tied to this phone on the backend and is set before sign-in, so
        // the client info that comes back already allows it.
        backend.setAuctionAllowed("+15550001234", true);
        TestSupport.signIn(backend, "+15550001234");
        try (ActivityController<MainActivity> controller = TestSupport.openMainScreen()) {
            MainActivity activity = controller.get();
            TestSupport.fillRoute(activity);
            View open = activity.findViewById(R.id.main_menu_open_auction);
            // The auction button is waited for rather than clicked at once, because it only turns
            // visible after the screen has loaded its data.
            TestSupport.waitUntil(() -> {
                TestSupport.idleStep();
                return open.getVisibility() == View.VISIBLE;
            });
            open.performClick();
            EditText amount = activity.findViewById(R.id.request_view_amnt);
            View auction = activity.findViewById(R.id.main_menu_auction);

            // Economy's range in the stand-in is 100 to 1000.
            assertEquals("from 100.00 up to 1000.00",
                    ((TextView) activity.findViewById(R.id.request_view_hint)).getText().toString());
            // 5000 is above the hinted upper bound of 1000, so confirming must leave the panel
            // open with the error text.
            amount.setText("5000");
            activity.findViewById(R.id.main_menu_confirm).performClick();
            assertTrue(auction.isShown());
            assertEquals(activity.getString(R.string.auction_cost_error_msg),
                    ((TextView) activity.findViewById(R.id.auction_info)).getText().toString());

            // 300 lies inside the range, so the panel closes and the coordinator keeps 300 as the
            // auction cost.
            amount.setText("300");
            activity.findViewById(R.id.main_menu_confirm).performClick();
            assertFalse(auction.isShown());
            assertEquals(300, PaymentCoordinator.getInstance().getAuctionCost(), 0.001);
        }
    }

    @Test
    public void promoCodeCheckedByTheBackendIsAppliedOrRefused() throws Exception {
        TestSupport.signIn(backend, "+15550001234");
        // The main screen is opened first so that client info is loaded. Resources close in
        // reverse order, so the payment screen closes before the main screen.
        try (ActivityController<MainActivity> controller = TestSupport.openMainScreen();
             ActivityController<PaymentOptionsActivity> payments = openPromo()) {
            PaymentOptionsActivity screen = payments.get();
            RecyclerView codes = screen.findViewById(R.id.promo_view_codes);
            TextView status = screen.findViewById(R.id.promo_view_status);

            // WINTER5 has expired in the stand-in.
            tapCode(codes, "WINTER5");
            TestSupport.waitUntil(() -> {
                TestSupport.idleStep();
                return status.getText().toString().equals("The promo code has expired");
            });
            // A refused code leaves no promo code in the config, and an empty string means none.
            assertEquals("", MapConfig.getInstance().getPromoCode());

            // The code in use is shown in a label of its own, apart from the status line.
            tapCode(codes, "SPRING10");
            TextView inUse = screen.findViewById(R.id.promo_view_code);
            TestSupport.waitUntil(() -> {
                TestSupport.idleStep();
                return inUse.getText().toString().equals("SPRING10");
            });
            // The order's estimate asks with the applied code.
            assertEquals("SPRING10", MapConfig.getInstance().getPromoCode());
        }
    }

    @Test
    public void typedPromoCodeIsCheckedAnUnknownOneAnsweredAKnownOneApplied() throws Exception {
        TestSupport.signIn(backend, "+15550001234");
        try (ActivityController<MainActivity> controller = TestSupport.openMainScreen();
             ActivityController<PaymentOptionsActivity> payments = openPromo()) {
            PaymentOptionsActivity screen = payments.get();
            EditText input = screen.findViewById(R.id.promo_view_input);
            TextView status = screen.findViewById(R.id.promo_view_status);

            input.setText("AUTUMN3");
            // This submits the typed code as the keyboard's Done key would.
            input.onEditorAction(EditorInfo.IME_ACTION_DONE);
            TestSupport.waitUntil(() -> {
                TestSupport.idleStep();
                return status.getText().toString().equals("Unknown promo code");
            });

            input.setText("SPRING10");
            input.onEditorAction(EditorInfo.IME_ACTION_DONE);
            TextView inUse = screen.findViewById(R.id.promo_view_code);
            TestSupport.waitUntil(() -> {
                TestSupport.idleStep();
                return inUse.getText().toString().equals("SPRING10");
            });
            // The typed code ends up in the same config as a tapped one.
            assertEquals("SPRING10", MapConfig.getInstance().getPromoCode());
        }
    }

    /** The menu's City list, where the city is tapped; the main screen gets its address back, as Android hands it. */
    private static void chooseCityFromTheMenu(ActivityController<MainActivity> controller, String city) {
        // Follows Android's order of lifecycle steps: the main screen pauses, the city screen
        // starts, and only then does the main screen stop. After the city screen finishes, it
        // pauses, its result is delivered and the main screen restarts.
        MainActivity activity = controller.get();
        TestSupport.tap(activity.findViewById(R.id.main_menu_button));
        TestSupport.tap(TestSupport.viewWithText(activity.findViewById(R.id.menu_drawer_items),
                activity.getString(R.string.menu_item_select_city)));
        // Captured before the city screen is built, because its intent carries the request that
        // the result must answer.
        ShadowActivity.IntentForResult cityScreen = shadowOf(activity).getNextStartedActivityForResult();
        controller.pause();
        try (ActivityController<SelectCityActivity> cities =
                     Robolectric.buildActivity(SelectCityActivity.class, cityScreen.intent).setup()) {
            controller.stop();
            RecyclerView list = cities.get().findViewById(R.id.select_city_recycler);
            // The tap lands on the row whose title equals the city, found by its index in the
            // list's titles.
            TestSupport.tap(TestSupport.rowTitle(list, TestSupport.rowTitles(list).indexOf(city)));
            TestSupport.waitUntil(() -> {
                TestSupport.idleStep();
                // The city screen finishes by itself once a city is chosen and has set its result.
                return cities.get().isFinishing();
            });
            cities.pause();
            // The city screen's own result code and intent are handed back to the main screen as
            // its onActivityResult would receive them.
            shadowOf(activity).receiveResult(cityScreen.intent, shadowOf(cities.get()).getResultCode(),
                    shadowOf(cities.get()).getResultIntent());
            controller.restart().start().resume();
        }
    }

    /**
     * The payment screen, once the main screen has the client's info, with its promo row tapped:
     * the promo section is open, its status and codes loaded.
     */
    private static ActivityController<PaymentOptionsActivity> openPromo() {
        // Client info must exist before the payment screen is built; the promo tap below depends
        // on it.
        TestSupport.waitUntil(() -> {
            TestSupport.idleStep();
            return ClientInfoManager.getInstance().getClientInfo() != null;
        });
        ActivityController<PaymentOptionsActivity> payments = Robolectric.buildActivity(PaymentOptionsActivity.class).setup();
        PaymentOptionsActivity screen = payments.get();
        TestSupport.idleStep();
        ((View) TestSupport.viewWithText(screen.findViewById(R.id.payment_options_list_layout),
                screen.getString(R.string.link_to_payment_option_promo_title)).getParent().getParent()).performClick();
        RecyclerView codes = screen.findViewById(R.id.promo_view_codes);
        // Waiting for at least one code row means tapCode and the status checks run against a
        // loaded list.
        TestSupport.waitUntil(() -> {
            TestSupport.idleStep();
            return codes.getChildCount() > 0;
        });
        return payments;
    }

    /** A finger low on the form moves up 300 px and rests before it lets go, so the form does not fling on. */
    private static void dragUpAndRest(View form) {
        // The form's top-left corner in window coordinates; touch positions are given relative to
        // it.
        int[] at = new int[2];
        form.getLocationInWindow(at);
        float x = at[0] + form.getWidth() / 2f;
        // Sixteen events: DOWN at 320 px below the form's top, then a MOVE every 20 px up to 20 px
        // below it. With the top at y=100 this runs from 420 to 120.
        for (int moved = 0; moved <= 300; moved += 20) {
            TestSupport.touch(form, moved == 0 ? MotionEvent.ACTION_DOWN : MotionEvent.ACTION_MOVE, x, at[1] + 320 - moved);
        }
        // Time passes here with the finger still. Together with the repeated MOVE at the same
        // point, this leaves the final velocity near zero, so releasing does not start a fling.
        TestSupport.idleStep();
        TestSupport.touch(form, MotionEvent.ACTION_MOVE, x, at[1] + 20);
        TestSupport.touch(form, MotionEvent.ACTION_UP, x, at[1] + 20);
    }

    private static void assertShown(View view) {
        Rect visible = new Rect();
        // getGlobalVisibleRect is true when any part is on screen. The height check below also
        // demands that no part is clipped vertically.
        assertTrue(view.getGlobalVisibleRect(visible));
        assertEquals(view.getHeight(), visible.height());
    }

    private static void tapCode(RecyclerView codes, String code) {
        row(codes, code, R.id.promo_code).performClick();
    }

    private static View row(RecyclerView list, String title) {
        return row(list, title, R.id.type_name);
    }

    /**
     * Only rows the RecyclerView has laid out are searched, so a row scrolled out of view counts
     * as not listed.
     */
    private static View row(RecyclerView list, String title, int titleId) {
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView name = list.getChildAt(i).findViewById(titleId);
            if (name != null && title.equals(name.getText().toString())) {
                return list.getChildAt(i);
            }
        }
        // AssertionError fails the test just as a failed assert would.
        throw new AssertionError(title + " not listed");
    }

    /** Waits until the car class shows a price other than the one given, and returns it. */
    private static double waitForPrice(RecyclerView classes, String name, double other) {
        // A one-element array, because the lambda cannot assign a local variable.
        double[] price = new double[1];
        TestSupport.waitUntil(() -> {
            TestSupport.idleStep();
            // Everything but digits and dots is stripped, so a text such as "from 250.00 $" parses
            // as 250.00.
            String text = ((TextView) row(classes, name).findViewById(R.id.min_price)).getText().toString().replaceAll("[^0-9.]", "");
            // An empty text, before any price arrives, counts as 0 and keeps the wait going.
            price[0] = text.isEmpty() ? 0 : Double.parseDouble(text);
            // Accepts only a positive price that differs from other. With other 150 and a shown
            // 200 it returns 200, and a shown 150 keeps it waiting.
            return price[0] > 0 && price[0] != other;
        });
        return price[0];
    }
}
