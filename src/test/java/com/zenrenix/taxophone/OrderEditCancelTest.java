package com.zenrenix.taxophone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import androidx.recyclerview.widget.RecyclerView;

import com.zenrenix.taxophone.provider.order_provider.models.address_models.AddressAfterCreating;
import com.zenrenix.taxophone.ui.current_orders.CurrentOrdersActivity;
import com.zenrenix.taxophone.view.activities.MainActivity;
import com.zenrenix.taxophone.view.activities.SelectCrewActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.MapView;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.util.List;

import app.order.OrderController;
import backend.TaxiBackendStub;

/**
 * A created order changed, cancelled with a reason, and aborted by the service, from the order
 * screen.
 */
@RunWith(RobolectricTestRunner.class)
public class OrderEditCancelTest {
    private TaxiBackendStub backend;

    @Before
    public void setUp() throws Exception {
        backend = TestSupport.startBackend();
        TestSupport.signIn(backend, "+15550001234");
    }

    @After
    public void tearDown() {
        backend.stop();
    }

    @Test
    @Config(qualifiers = "h1100dp") // tall enough for every line of the details with the route's addresses open
    public void destinationCommentCardAndOptionChangedInARowAreTheOrdersOnTheBackend() throws Exception {
        TestSupport.linkCard("4242424242424242");
        // Online, so no "No internet connection" bar lies over the Done button.
        TestSupport.goOnline(RuntimeEnvironment.getApplication());
        try (ActivityController<MainActivity> controller = TestSupport.openMainScreen();
             ActivityController<SelectCrewActivity> screen =
                     TestSupport.sendOrder(TestSupport.orderFromMainScreen(controller.get()))) {
            SelectCrewActivity activity = screen.get();
            long orderId = OrderController.getInstance().getActiveOrder().getOrderId();
            View details = openDetailsOnceAssigned(activity, "Toyota Camry, A123BC", "Alex");
            // The route's destination, second, is searched for again.
            View search = searchTheDestinationAgain(activity, details);
            TestSupport.search(search, "Lincoln 42");
            TestSupport.pick(search, "Lincoln Road, 42");
            View done = activity.findViewById(R.id.universal_action_button);
            TestSupport.tap(done);
            // At once the comment. The screen fetches the changed order as the change is done (well
            // before its next poll), so the comment's edit starts from it and the destination stays.
            TestSupport.waitUntil(() -> {
                TestSupport.idleStep();
                return backend.addressesOf(orderId).equals(List.of("Oak Avenue, 7", "Lincoln Road, 42"));
            });
            for (int step = 0; step < 5 && !"Lincoln Road, 42".equals(destination()); step++) {
                TestSupport.idleStep();
            }
            TestSupport.tap(TestSupport.viewWithText(details, activity.getString(R.string.order_detail_comment)));
            ((EditText) activity.findViewById(R.id.menu_comment_text)).setText("Gate 3");
            TestSupport.tap(done);
            TestSupport.waitUntil(() -> {
                TestSupport.idleStep();
                return "Gate 3".equals(backend.commentOf(orderId));
            });
            assertEquals(List.of("Oak Avenue, 7", "Lincoln Road, 42"), backend.addressesOf(orderId));
            TestSupport.viewWithText(details, "To\nLincoln Road, 42");
            // The linked card pays the order from then on.
            String payment = activity.getString(R.string.order_detail_payment) + "\n";
            TestSupport.tap(TestSupport.viewWithText(details, payment + activity.getString(R.string.order_detail_payment_cash)));
            View payments = activity.findViewById(R.id.payments_view);
            TestSupport.waitUntilShown(payments, "**** 4242");
            TestSupport.tap(TestSupport.viewWithText(payments, "**** 4242"));
            TestSupport.tap(done);
            TestSupport.waitUntilShown(details, payment + activity.getString(R.string.order_detail_payment_card));
            assertEquals("card", backend.paymentOf(orderId));
            // A pet ticked among the options goes with its own Done (the list hands the tick on
            // 250 ms later, which the test's clock reaches a step late: one step is given to it).
            TestSupport.tap(TestSupport.viewWithText(details, activity.getString(R.string.order_detail_options)));
            View options = activity.findViewById(R.id.requirements_view);
            TestSupport.waitUntilShown(options, "Pet");
            TestSupport.tap(((View) TestSupport.viewWithText(options, "Pet").getParent()).findViewById(R.id.image_view));
            TestSupport.idleStep();
            TestSupport.tap(done);
            TestSupport.waitUntil(() -> {
                TestSupport.idleStep();
                return backend.stateOf(orderId).has("requirements");
            });
            assertEquals("[{\"id\":11,\"bool_value\":true}]", backend.stateOf(orderId).get("requirements").toString());
            assertEquals("card", backend.paymentOf(orderId));
        }
    }

    @Test
    @Config(qualifiers = "h1100dp") // tall enough for the order's details
    public void bonusesChosenBeforeOrderingAndInTheOrdersEditPayPartOfItsBill() throws Exception {
        TestSupport.goOnline(RuntimeEnvironment.getApplication());
        try (ActivityController<MainActivity> controller = TestSupport.openMainScreen(2)) {
            // Lake Cabs takes bonuses: 100 of the client's 150, chosen on the form for a trip of 117.
            MainActivity main = controller.get();
            TestSupport.fillRoute(main, "Shore", "Shore Lane, 9", "Pine 21", "Pine Street, 21");
            TestSupport.waitForCost(main);
            chooseBonusesOnTheForm(main, "100");
            // The checks ask about the bonuses chosen, at most the trip's cost; yes.
            TestSupport.pressOrderPayingWithBonuses(main, "100.0");
            try (ActivityController<SelectCrewActivity> screen = TestSupport.sendOrder(TestSupport.orderScreenStarted(main))) {
                long orderId = OrderController.getInstance().getActiveOrder().getOrderId();
                assertEquals(117.0, backend.stateOf(orderId).get("bill").getAsDouble(), 0.001);
                assertEquals(100.0, backend.bonusOf(orderId), 0.001);
                assertEquals("cash", backend.paymentOf(orderId));
                // In the order's edit the bonuses on it go down to 40.
                SelectCrewActivity activity = screen.get();
                View details = openDetailsOnceAssigned(activity, "Hyundai Solaris, E321FG", "Omar");
                TestSupport.tap(TestSupport.viewWithText(details, activity.getString(R.string.order_detail_payment) + "\n"
                        + activity.getString(R.string.order_detail_payment_cash)));
                View orderPayments = activity.findViewById(R.id.payments_view);
                TestSupport.waitUntilShown(orderPayments, "Bonuses");
                TestSupport.tap(TestSupport.viewWithText(orderPayments, "Bonuses"));
                spendBonuses(activity, "40");
                View done = activity.findViewById(R.id.universal_action_button);
                TestSupport.tap(done);
                TestSupport.tap(done);
                TestSupport.waitUntil(() -> {
                    TestSupport.idleStep();
                    return backend.bonusOf(orderId) == 40.0;
                });
                assertEquals("cash", backend.paymentOf(orderId));
            }
        }
    }

    @Test
    @Config(qualifiers = "h1100dp") // tall enough for the car classes under the bonuses chosen
    public void bonusesChosenAboveOneClasssPriceStayChosenForADearerClass() throws Exception {
        try (ActivityController<MainActivity> controller = TestSupport.openMainScreen(2)) {
            // Lake Cabs: 140 of the client's 150 chosen on Economy, a trip of 117; Comfort costs 176.
            MainActivity main = controller.get();
            TestSupport.fillRoute(main, "Shore", "Shore Lane, 9", "Pine 21", "Pine Street, 21");
            TestSupport.waitForCost(main);
            chooseBonusesOnTheForm(main, "140");
            RecyclerView classes = main.findViewById(R.id.main_menu_crew_types).findViewById(R.id.recycler);
            TestSupport.tap(TestSupport.viewWithText(classes, "Comfort"));
            // Comfort's row and its order (a pre-order: no Comfort car is free nearby) take all the 140 off its price.
            TestSupport.waitUntilShown(classes, "~36.00");
            TestSupport.preOrderAtTheLatestTime(main);
            TestSupport.pressOrderPayingWithBonuses(main, "140.0");
            // The bonus question answered, the checks ask whether the order is meant by Lakeside's clock: yes.
            TestSupport.waitUntil(() -> {
                TestSupport.idleStep();
                return ShadowDialog.getLatestDialog().isShowing();
            });
            TestSupport.tap(TestSupport.viewWithText(ShadowDialog.getLatestDialog().getWindow().getDecorView(), main.getString(R.string.app_yes)));
            try (ActivityController<SelectCrewActivity> screen =
                         Robolectric.buildActivity(SelectCrewActivity.class, TestSupport.orderScreenStarted(main)).setup()) {
                TestSupport.waitUntil(() -> {
                    TestSupport.idleStep();
                    return OrderController.getInstance().getActiveOrder() != null;
                });
                long orderId = OrderController.getInstance().getActiveOrder().getOrderId();
                assertEquals(176.0, backend.stateOf(orderId).get("bill").getAsDouble(), 0.001);
                assertEquals(140.0, backend.bonusOf(orderId), 0.001);
            }
        }
    }

    /** The form's payment section, its Bonuses, the sum spent and Done. */
    static void chooseBonusesOnTheForm(MainActivity main, String sum) {
        TestSupport.tap(main.findViewById(R.id.main_menu_open_payment));
        View payments = main.findViewById(R.id.payment_options_list_layout);
        TestSupport.waitUntilShown(payments, "Bonuses");
        TestSupport.tap(TestSupport.viewWithText(payments, "Bonuses"));
        View bonuses = spendBonuses(main, sum);
        TestSupport.tap(TestSupport.viewWithText(bonuses, main.getString(R.string.fragment_referral_code_checked_button)));
    }

    /** The shown bonus section: its switch on, the sum typed; returns the section. */
    static View spendBonuses(android.app.Activity activity, String sum) {
        TestSupport.waitUntilShown(activity.getWindow().getDecorView(), activity.getString(R.string.bonus_view_use));
        android.widget.CompoundButton use = (android.widget.CompoundButton) TestSupport.viewWithText(
                activity.getWindow().getDecorView(), activity.getString(R.string.bonus_view_use));
        if (!use.isChecked()) {
            TestSupport.tap(use);
        }
        ViewGroup section = (ViewGroup) use.getParent();
        ((EditText) section.getChildAt(section.indexOfChild(use) + 1)).setText(sum);
        return section;
    }

    @Test
    @Config(qualifiers = "h1100dp") // the details' Comment line on the screen
    public void aCommentLeftHalfTypedOverTwoPollsKeepsItsText() throws Exception {
        // Online, so no "No internet connection" bar lies over the Done button.
        TestSupport.goOnline(RuntimeEnvironment.getApplication());
        try (ActivityController<MainActivity> controller = TestSupport.openMainScreen();
             ActivityController<SelectCrewActivity> screen =
                     TestSupport.sendOrder(TestSupport.orderFromMainScreen(controller.get()))) {
            SelectCrewActivity activity = screen.get();
            long orderId = OrderController.getInstance().getActiveOrder().getOrderId();
            View details = openDetailsOnceAssigned(activity, "Toyota Camry, A123BC", "Alex");
            TestSupport.tap(TestSupport.viewWithText(details, activity.getString(R.string.order_detail_comment)));
            EditText comment = activity.findViewById(R.id.menu_comment_text);
            comment.setText("Gate 3");
            // Twenty seconds: the order's state is polled twice, the car still on its way.
            for (int step = 0; step < 100; step++) {
                TestSupport.idleStep();
            }
            assertTrue(comment.isShown());
            assertEquals("Gate 3", comment.getText().toString());
            TestSupport.tap(activity.findViewById(R.id.universal_action_button));
            TestSupport.waitUntil(() -> {
                TestSupport.idleStep();
                return "Gate 3".equals(backend.commentOf(orderId));
            });
            assertEquals("crew_assigned", OrderController.getInstance().getActiveOrder().getState());
        }
    }

    @Test
    @Config(qualifiers = "h1100dp") // the details' Comment line on the screen
    public void anOrderReopenedFromTheCurrentOrdersShowsAndEditsItsOwnRoute() throws Exception {
        TestSupport.goOnline(RuntimeEnvironment.getApplication());
        try (ActivityController<MainActivity> main = TestSupport.openMainScreen()) {
            // A first order, Lincoln Road 42 to Oak Avenue 7; the menu gives the form back.
            TestSupport.fillRoute(main.get(), "Lincoln 42", "Lincoln Road, 42", "Oak 7", "Oak Avenue, 7");
            TestSupport.waitForCost(main.get());
            TestSupport.pressOrder(main.get());
            long first;
            try (ActivityController<SelectCrewActivity> screen = TestSupport.sendOrder(TestSupport.orderScreenStarted(main.get()))) {
                first = OrderController.getInstance().getActiveOrder().getOrderId();
                main.newIntent(openFromMenu(screen.get(), R.string.menu_item_main));
            }
            // A second order, its comment's edit opened, then the first from the menu's current orders.
            Intent reopened;
            try (ActivityController<SelectCrewActivity> screen = TestSupport.sendOrder(TestSupport.orderFromMainScreen(main.get()))) {
                SelectCrewActivity activity = screen.get();
                TestSupport.tap(TestSupport.viewWithText(openDetailsOnceAssigned(activity, "Toyota Camry, A123BC", "Alex"),
                        activity.getString(R.string.order_detail_comment)));
                try (ActivityController<CurrentOrdersActivity> list = Robolectric.buildActivity(CurrentOrdersActivity.class,
                        openFromMenu(activity, R.string.menu_item_current_orders)).setup()) {
                    TestSupport.idleStep();
                    TestSupport.tap(TestSupport.viewWithText(list.get().findViewById(R.id.current_orders_items),
                            activity.getString(R.string.current_orders_order_title, first) + " \u00b7 Economy\nLincoln Road, 42"));
                    reopened = shadowOf(list.get()).getNextStartedActivity();
                }
            }
            // The first order's own cost, route and, once a comment is sent, route and bill on the stand-in.
            try (ActivityController<SelectCrewActivity> screen = Robolectric.buildActivity(SelectCrewActivity.class, reopened).setup()) {
                SelectCrewActivity activity = screen.get();
                View sheet = activity.findViewById(R.id.select_crew_activity_main_container);
                TestSupport.waitForTexts(sheet, "The car is assigned", "Kia Rio, B456CD", "Maria", "~162.00");
                TestSupport.dragUp(sheet, 400);
                View details = activity.findViewById(R.id.order_detail_view);
                TestSupport.waitUntilShown(details, "Route\nLincoln Road, 42 \u2192 Oak Avenue, 7");
                TestSupport.tap(TestSupport.viewWithText(details, activity.getString(R.string.order_detail_comment)));
                ((EditText) activity.findViewById(R.id.menu_comment_text)).setText("Gate 3");
                TestSupport.tap(activity.findViewById(R.id.universal_action_button));
                TestSupport.waitUntil(() -> {
                    TestSupport.idleStep();
                    return "Gate 3".equals(backend.commentOf(first));
                });
                assertEquals(List.of("Lincoln Road, 42", "Oak Avenue, 7"), backend.addressesOf(first));
                assertEquals(162.0, backend.stateOf(first).get("bill").getAsDouble(), 0.001);
            }
        }
    }

    /** The details' route opened and its destination (Main Street 15, second) searched for again. */
    private static View searchTheDestinationAgain(SelectCrewActivity activity, View details) {
        TestSupport.tap(TestSupport.viewWithText(details, "Route\nOak Avenue, 7 \u2192 Main Street, 15"));
        RecyclerView track = activity.findViewById(R.id.menu_track_list_view).findViewById(R.id.recycler);
        TestSupport.tap(track.getChildAt(1).findViewById(R.id.root));
        return activity.findViewById(R.id.suggested_addresses_view);
    }

    /** The item tapped in the menu that the menu button opens; returns the screen it starts. */
    private static Intent openFromMenu(SelectCrewActivity activity, int item) {
        TestSupport.tap(activity.findViewById(R.id.menu_button));
        for (int step = 0; step < 3; step++) {
            TestSupport.idleStep();
        }
        TestSupport.tap(TestSupport.viewWithText(activity.findViewById(R.id.menu_drawer_items), activity.getString(item)));
        return shadowOf(activity).getNextStartedActivity();
    }

    @Test
    @Config(qualifiers = "h1000dp") // the order's details fit; the shrunken sheet would reach over the pin's tip
    public void theMapOfTheAddressEditShowsEachPointDraggedToAndDoneSendsTheLast() throws Exception {
        TestSupport.goOnline(RuntimeEnvironment.getApplication());
        try (ActivityController<MainActivity> controller = TestSupport.openMainScreen();
             ActivityController<SelectCrewActivity> screen =
                     TestSupport.sendOrder(TestSupport.orderFromMainScreen(controller.get()))) {
            SelectCrewActivity activity = screen.get();
            long orderId = OrderController.getInstance().getActiveOrder().getOrderId();
            View details = openDetailsOnceAssigned(activity, "Toyota Camry, A123BC", "Alex");
            // The destination's search, then "Point on the map": the sheet leaves the pin's tip in view.
            TestSupport.tap(searchTheDestinationAgain(activity, details).findViewById(R.id.open_map_button_container));
            View pin = activity.findViewById(R.id.map_position_pin);
            View sheet = activity.findViewById(R.id.draggable_container);
            int[] sheetAt = new int[2];
            TestSupport.waitUntil(() -> {
                TestSupport.idleStep();
                sheet.getLocationInWindow(sheetAt);
                return pin.isShown() && sheetAt[1] > pin.getBottom();
            });
            // Each point dragged under the tip is shown on the pin and not sent; Done sends the last.
            MapView map = activity.findViewById(R.id.osm_map_view);
            TestSupport.dragUnderTheTip(activity, map, new GeoPoint(39.7817, -89.6501), pin.getBottom());
            TestSupport.waitUntilShown(pin, "Main Street, 1");
            TestSupport.dragUnderTheTip(activity, map, new GeoPoint(39.7700, -89.6650), pin.getBottom());
            TestSupport.waitUntilShown(pin, "Lincoln Road, 42");
            assertEquals(List.of("Oak Avenue, 7", "Main Street, 15"), backend.addressesOf(orderId));
            TestSupport.tap(activity.findViewById(R.id.universal_action_button));
            TestSupport.waitUntil(() -> {
                TestSupport.idleStep();
                return backend.addressesOf(orderId).equals(List.of("Oak Avenue, 7", "Lincoln Road, 42"));
            });
            TestSupport.waitUntilShown(details, "To\nLincoln Road, 42");
        }
    }

    @Test
    @Config(qualifiers = "w320dp-h470dp") // a small phone: the sheet's tab band stood over the pin's tip
    public void theCarAtTheDoorLeavesTheAddressEditsMapWithItsPinAndDone() throws Exception {
        TestSupport.goOnline(RuntimeEnvironment.getApplication());
        try (ActivityController<MainActivity> controller = TestSupport.openMainScreen();
             ActivityController<SelectCrewActivity> screen =
                     TestSupport.sendOrder(TestSupport.orderFromMainScreen(controller.get()))) {
            SelectCrewActivity activity = screen.get();
            long orderId = OrderController.getInstance().getActiveOrder().getOrderId();
            View details = openDetailsOnceAssigned(activity, "Toyota Camry, A123BC", "Alex");
            // The destination's row (its foot under the status buttons) touched where it shows, then "Point on the map".
            TestSupport.tap(TestSupport.viewWithText(details, "Route\nOak Avenue, 7 \u2192 Main Street, 15"));
            View row = ((ViewGroup) activity.findViewById(R.id.menu_track_list_view).findViewById(R.id.recycler)).getChildAt(1);
            int[] at = new int[2];
            row.getLocationInWindow(at);
            TestSupport.touch(row, MotionEvent.ACTION_DOWN, at[0] + row.getWidth() / 2f, at[1] + 10);
            TestSupport.touch(row, MotionEvent.ACTION_UP, at[0] + row.getWidth() / 2f, at[1] + 10);
            TestSupport.tap(activity.findViewById(R.id.suggested_addresses_view).findViewById(R.id.open_map_button_container));
            View pin = activity.findViewById(R.id.map_position_pin);
            View done = activity.findViewById(R.id.universal_action_button);
            TestSupport.waitUntil(() -> {
                TestSupport.idleStep();
                return pin.isShown() && done.isShown();
            });
            // The car comes to the door ("I'm coming" offered): the map keeps its pin and Done.
            backend.advanceClock(30);
            TestSupport.waitUntilShown(activity.findViewById(R.id.select_crew_activity_bottom_container), "I'm coming");
            TestSupport.dragUnderTheTip(activity, activity.findViewById(R.id.osm_map_view), new GeoPoint(39.7700, -89.6650), pin.getBottom());
            TestSupport.waitUntilShown(pin, "Lincoln Road, 42");
            // The sheet's tab band lies over no part of the pin's tip; Done sends the point.
            View band = activity.findViewById(R.id.indicator);
            band.getLocationInWindow(at);
            assertTrue(done.isShown() && (!band.isShown() || at[1] >= pin.getBottom()));
            TestSupport.tap(done);
            TestSupport.waitUntil(() -> {
                TestSupport.idleStep();
                return backend.addressesOf(orderId).equals(List.of("Oak Avenue, 7", "Lincoln Road, 42"));
            });
        }
    }

    /** Once a crew is assigned, a finger drags the sheet up to the order's details. */
    private View openDetailsOnceAssigned(SelectCrewActivity activity, String car, String driver) throws Exception {
        backend.advanceClock(15);
        View sheet = activity.findViewById(R.id.select_crew_activity_main_container);
        TestSupport.waitForTexts(sheet, "The car is assigned", car, driver);
        TestSupport.dragUp(sheet, 400);
        View details = activity.findViewById(R.id.order_detail_view);
        TestSupport.waitUntil(() -> {
            TestSupport.idleStep();
            return details.isShown();
        });
        return details;
    }

    /** The last address of the order the app has. */
    private static String destination() {
        List<AddressAfterCreating> addresses = OrderController.getInstance().getActiveOrder().getAddresses();
        return addresses.get(addresses.size() - 1).getTitle();
    }

    @Test
    public void orderWithItsCarAssignedCancelledWithAReasonLeavesTheApp() throws Exception {
        try (ActivityController<MainActivity> controller = TestSupport.openMainScreen();
             ActivityController<SelectCrewActivity> screen =
                     TestSupport.sendOrder(TestSupport.orderFromMainScreen(controller.get()))) {
            SelectCrewActivity activity = screen.get();
            long orderId = OrderController.getInstance().getActiveOrder().getOrderId();
            TestSupport.waitForAlexAssigned(backend, activity);
            View panel = openCancelPanel(activity);
            // The panel lists the backend's reasons; one is chosen and the cancel confirmed.
            TestSupport.waitUntil(() -> {
                TestSupport.idleStep();
                try {
                    ((View) TestSupport.viewWithText(panel, "I changed my plans").getParent()).performClick();
                    return true;
                } catch (AssertionError notYet) {
                    return false;
                }
            });
            TestSupport.viewWithText(panel, activity.getString(R.string.cancel_order_panel_confirm)).performClick();
            TestSupport.waitUntil(() -> {
                TestSupport.idleStep();
                return OrderController.getInstance().getActiveOrder() == null && activity.isFinishing();
            });
            assertEquals("I changed my plans", backend.cancelReasonOf(orderId));
        }
    }

    @Test
    public void theCanceledOrdersScreenClosedHearsNoNetworkAndTheNextOrderShowsItsOwnPrice() throws Exception {
        TestSupport.goOnline(RuntimeEnvironment.getApplication());
        try (ActivityController<MainActivity> main = TestSupport.openMainScreen()) {
            // An order of 123 canceled, its screen closed, the main screen back.
            Intent orderScreen = TestSupport.orderFromMainScreen(main.get());
            main.pause();
            ActivityController<SelectCrewActivity> screen = TestSupport.sendOrder(orderScreen);
            main.stop();
            SelectCrewActivity activity = screen.get();
            View panel = openCancelPanel(activity);
            TestSupport.waitUntilShown(panel, "I changed my plans");
            TestSupport.tap(TestSupport.viewWithText(panel, "I changed my plans"));
            TestSupport.tap(TestSupport.viewWithText(panel, activity.getString(R.string.cancel_order_panel_confirm)));
            TestSupport.waitUntil(() -> {
                TestSupport.idleStep();
                return activity.isFinishing();
            });
            screen.pause();
            main.restart().resume();
            screen.stop().destroy();
            // The network lost and back: the closed screen hears nothing of it.
            TestSupport.networkLost(main.get());
            TestSupport.networkBack(main.get());
            TestSupport.aMomentsLook();
            // The next order, Lincoln Road 42 to Oak Avenue 7 (its screen given Android's first
            // onAvailable, as a phone gives it), shows its own price once its car is assigned.
            TestSupport.fillRoute(main.get(), "Lincoln 42", "Lincoln Road, 42", "Oak 7", "Oak Avenue, 7");
            TestSupport.waitForCost(main.get());
            TestSupport.pressOrder(main.get());
            try (ActivityController<SelectCrewActivity> next =
                         TestSupport.sendOrderAfterTheFirstOnAvailable(TestSupport.orderScreenStarted(main.get()))) {
                backend.advanceClock(15);
                TestSupport.waitUntilShown(next.get().findViewById(R.id.select_crew_activity_main_container), "~162.00");
            }
        }
    }

    @Test
    public void theScreenLeftJustAfterTheNetworkIsBackLeavesTheOrderAndTheAppRunning() throws Exception {
        try (ActivityController<MainActivity> main = TestSupport.openMainScreen();
             ActivityController<SelectCrewActivity> screen =
                     TestSupport.sendOrder(TestSupport.orderFromMainScreen(main.get()))) {
            SelectCrewActivity activity = screen.get();
            TestSupport.waitForAlexAssigned(backend, activity);
            // The network comes back, and Back closes the screen before its 2 s are up.
            TestSupport.networkBack(activity);
            TestSupport.idleStep();
            TestSupport.pressBack(activity);
            screen.pause().stop().destroy();
            TestSupport.aMomentsLook();
            TestSupport.aMomentsLook();
            assertNull(OrderController.getInstance().getActiveOrder());
        }
    }

    @Test
    public void backFromTheCancelPanelKeepsTheOrder() throws Exception {
        try (ActivityController<MainActivity> controller = TestSupport.openMainScreen();
             ActivityController<SelectCrewActivity> screen =
                     TestSupport.sendOrder(TestSupport.orderFromMainScreen(controller.get()))) {
            SelectCrewActivity activity = screen.get();
            View panel = openCancelPanel(activity);
            TestSupport.viewWithText(panel, activity.getString(R.string.cancel_order_panel_close)).performClick();
            // The order's sheet is back, with the car chosen for it, and the status buttons under it.
            TestSupport.waitUntilShown(panel, "Alex");
            View cancel = activity.findViewById(R.id.order_cancel_button);
            assertTrue(cancel.isShown() && cancel.findViewById(R.id.order_button_clickable_back).isEnabled());
            assertNotEquals("canceled", backend.stateOf(OrderController.getInstance().getActiveOrder().getOrderId())
                    .get("state").getAsString());
        }
    }

    /**
     * The status view's cancel button, once the screen has the order's state; returns the sheet
     * with the panel, whose title shows on the screen.
     */
    private static View openCancelPanel(SelectCrewActivity activity) {
        TestSupport.waitUntil(() -> {
            TestSupport.idleStep();
            return OrderController.getInstance().canCancelOrderFlag();
        });
        activity.findViewById(R.id.order_cancel_button).findViewById(R.id.order_button_clickable_back).performClick();
        TestSupport.idleStep();
        View panel = activity.findViewById(R.id.select_crew_activity_main_container);
        View title = TestSupport.viewWithText(panel, activity.getString(R.string.cancel_order_panel_title));
        int[] place = new int[2];
        title.getLocationOnScreen(place);
        assertTrue(title.isShown() && place[1] >= 0);
        return panel;
    }

    @Test
    public void orderAbortedByTheServiceIsTold() throws Exception {
        try (ActivityController<MainActivity> controller = TestSupport.openMainScreen();
             ActivityController<SelectCrewActivity> screen =
                     TestSupport.sendOrder(TestSupport.orderFromMainScreen(controller.get()))) {
            SelectCrewActivity activity = screen.get();
            backend.abortOrder(OrderController.getInstance().getActiveOrder().getOrderId());
            View dialog = TestSupport.shownFragment(activity, "ORDER_ABORTED_DIALOG_TAG").getView();
            assertTrue(dialog.findViewById(R.id.order_aborted_msg).isShown());
            // OK closes the order screen and drops the order.
            dialog.findViewById(R.id.order_aborted_btn).performClick();
            TestSupport.waitUntil(() -> {
                TestSupport.idleStep();
                return OrderController.getInstance().getActiveOrder() == null && activity.isFinishing();
            });
        }
    }
}
