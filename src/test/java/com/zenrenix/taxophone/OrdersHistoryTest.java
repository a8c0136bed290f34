/*
 * Exercises the orders-history and current-orders screens under Robolectric against a local taxi
 * backend that each test starts in setUp and stops in tearDown. Tests sign in, create orders
 * either through the main screen's order flow or directly through ApiClient, then advance the
 * backend's clock so the orders finish before the history screen is opened from the main menu. The
 * main and order-screen controllers are kept in fields so tearDown can close them, and openHistory
 * reads the main field, so every history test opens the main screen first. Assertions check the UI
 * as well as OrderController, HistoryProvider and the backend's own records.
 */
package com.zenrenix.taxophone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.JsonObject;
import com.zenrenix.taxophone.provider.order_provider.models.address_models.AddressBeforeCreating;
import com.zenrenix.taxophone.provider.order_provider.models.order_models.ChatMessage;
import com.zenrenix.taxophone.provider.order_provider.models.order_models.UncreatedOrder;
import com.zenrenix.taxophone.ui.current_orders.CurrentOrdersActivity;
import com.zenrenix.taxophone.ui.orders_history.OrdersHistoryActivity;
import com.zenrenix.taxophone.view.activities.MainActivity;
import com.zenrenix.taxophone.view.activities.SelectCrewActivity;
import com.zenrenix.taxophone.view.view.models.MapGeoPosition;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.List;

import api.ApiClient;
import app.orderhistory.OrderHistoryOptionsDialog;
import app.order.OrderController;
import backend.TaxiBackendStub;
import history.HistoryProvider;
import payment.checkout.PaymentCoordinator;
import settings.AppSettings;

/**
 * The orders history: the client's past orders from the stand-in, one order's detail with its
 * track, cost and chat, rating it, putting it into the order form again (as it was or reversed,
 * with its stops), deleting it.
 */
@RunWith(RobolectricTestRunner.class)
public class OrdersHistoryTest {
    private TaxiBackendStub backend;
    /**
     * Fields rather than locals so tearDown can close whichever screens a test opened; a field
     * stays null when a test never opens that screen.
     */
    private ActivityController<MainActivity> main;
    private ActivityController<SelectCrewActivity> orderScreen;
    /** The order made on the main screen (Oak Avenue 7 to Main Street 15) and its bill. */
    private long firstOrder;
    /**
     * Read only after the order reaches the finished state, so the history detail can be compared
     * against the same bill.
     */
    private double firstBill;

    @Before
    public void setUp() throws Exception {
        // A new backend for every test, stopped again in tearDown.
        backend = TestSupport.startBackend();
    }

    @After
    public void tearDown() {
        // The order screen is closed before the main screen it was started from, and the null
        // checks cover tests that never open one of them.
        if (orderScreen != null) {
            orderScreen.close();
        }
        if (main != null) {
            main.close();
        }
        // Stopped last, after every activity that could still talk to it has been closed.
        backend.stop();
    }

    /**
     * One order made on the main screen and sent from the order screen, a second one sent with
     * the app's API client (Lincoln Road 42 to Main Street 1), both finished by the stand-in's
     * clock.
     */
    private void twoFinishedOrders() throws Exception {
        TestSupport.signIn(backend, "+15550001234");
        main = TestSupport.openMainScreen();
        // Once sendOrder returns, the active order is the one just sent, and its id is kept for
        // the feedback check.
        orderScreen = TestSupport.sendOrder(TestSupport.orderFromMainScreen(main.get()));
        firstOrder = OrderController.getInstance().getActiveOrder().getOrderId();
        UncreatedOrder second = new UncreatedOrder();
        second.setDepartureAddress(address("Lincoln Road, 42", 39.7700, -89.6650));
        second.setDestinationAddress(address("Main Street, 1", 39.7817, -89.6501));
        // The second order skips the UI and goes straight through the API client with the stored
        // token; a code of 0 means the backend accepted it.
        JsonObject answer = ApiClient.getInstance().createOrder(AppSettings.getInstance().getToken(), second).body();
        assertEquals(0, answer.get("code").getAsInt());
        // Advancing the backend's clock is what finishes the orders, and the wait below polls
        // until the app has seen the active order's state change to finished.
        backend.advanceClock(140);
        TestSupport.waitUntil(() -> {
            TestSupport.idleStep();
            return "finished".equals(OrderController.getInstance().getActiveOrder().getState());
        });
        firstBill = OrderController.getInstance().getActiveOrder().getBill();
    }

    /**
     * Only the title and the coordinates are set; every other field of the address keeps its
     * default.
     */
    private static AddressBeforeCreating address(String title, double latitude, double longitude) {
        AddressBeforeCreating address = new AddressBeforeCreating(title);
        address.setLatitude(latitude);
        address.setLongitude(longitude);
        return address;
    }

    /** The history from the main screen's menu, with its list of finished orders loaded. */
    private ActivityController<OrdersHistoryActivity> openHistory(int rows) {
        // The menu item is found by its visible text, so the lookup depends on the string
        // resource.
        TestSupport.viewWithText(main.get().getWindow().getDecorView(),
                main.get().getString(R.string.menu_item_orders_history)).performClick();
        // The menu tap may not be the only start recorded, so queued intents are drained until the
        // history one appears. If the queue runs out, getNextStartedActivity returns null and the
        // loop fails with a NullPointerException.
        Intent history = shadowOf(main.get()).getNextStartedActivity();
        while (!OrdersHistoryActivity.class.getName().equals(history.getComponent().getClassName())) {
            history = shadowOf(main.get()).getNextStartedActivity();
        }
        // setup drives the activity through create, start and resume, so it begins loading its
        // list at once.
        ActivityController<OrdersHistoryActivity> screen = Robolectric.buildActivity(OrdersHistoryActivity.class, history).setup();
        RecyclerView list = screen.get().findViewById(R.id.history_recycler);
        // The loop waits for exactly the expected number of rows and for the last row to be bound
        // to a view holder, so text lookups in the rows can find every row.
        TestSupport.waitUntil(() -> {
            TestSupport.idleStep();
            return list.getAdapter() != null && list.getAdapter().getItemCount() == rows
                    && list.findViewHolderForAdapterPosition(rows - 1) != null;
        });
        return screen;
    }

    /** Taps the list's row with the route and waits until the order's details are on show. */
    private static void openOrder(OrdersHistoryActivity history, String route) {
        ((View) TestSupport.viewWithText(history.findViewById(R.id.history_recycler), route).getParent()).performClick();
        TestSupport.waitUntil(() -> {
            TestSupport.idleStep();
            // The cost view may not exist until the detail layout is in place, hence the null
            // check before asking whether it is shown.
            TextView cost = history.findViewById(R.id.orders_history_detail_cost);
            return cost != null && cost.isShown();
        });
    }

    @Test
    public void pastOrdersAreListedAndOneShowsItsTrackAndCostAndTakesARating() throws Exception {
        twoFinishedOrders();
        try (ActivityController<OrdersHistoryActivity> screen = openHistory(2)) {
            OrdersHistoryActivity history = screen.get();
            // The row text joins departure and destination with an arrow, here for the order made
            // on the main screen.
            openOrder(history, "Oak Avenue, 7 → Main Street, 15");
            // The expected text uses the same PaymentCoordinator formatting, so the check does not
            // depend on the currency format.
            assertEquals(history.getString(R.string.orders_history_cost, PaymentCoordinator.getInstance().formatSum(firstBill)),
                    ((TextView) history.findViewById(R.id.orders_history_detail_cost)).getText().toString());
            // The track runs from where the crew stood through the departure to the destination.
            history.findViewById(R.id.orders_history_detail_track).performClick();
            TestSupport.idleStep();
            assertTrue(history.findViewById(R.id.map_view_container).isShown());
            // HistoryProvider holds the track loaded for the order on show. Only its last point is
            // checked, within 1e-6 degrees.
            List<MapGeoPosition> track = HistoryProvider.getInstance().getTrack();
            MapGeoPosition end = track.get(track.size() - 1);
            assertEquals(39.7830, end.getLatitude(), 1e-6);
            assertEquals(-89.6501, end.getLongitude(), 1e-6);
            // Back leaves the map and returns to the detail, which still holds the rate button.
            history.onBackPressed();
            TestSupport.idleStep();

            history.findViewById(R.id.orders_history_detail_rate).performClick();
            TestSupport.idleStep();
            // The star is picked by its label "5" inside the stars container.
            TestSupport.viewWithText(history.findViewById(R.id.orders_history_feedback_stars), "5").performClick();
            history.findViewById(R.id.orders_history_feedback_send).performClick();
            TestSupport.waitUntil(() -> {
                TestSupport.idleStep();
                View shown = history.findViewById(R.id.orders_history_detail_rating);
                return shown != null && shown.isShown();
            });
            TextView rating = history.findViewById(R.id.orders_history_detail_rating);
            // The backend's own record shows that the rating was actually sent, not just drawn on
            // screen.
            assertEquals(5, backend.feedbackOf(firstOrder).get("rating").getAsInt());
            assertEquals(history.getString(R.string.orders_history_rating, 5), rating.getText().toString());
            // A rated order can't be rated again.
            assertEquals(View.GONE, history.findViewById(R.id.orders_history_detail_rate).getVisibility());
        }
    }

    @Test
    public void pastOrderIsDeletedAndAnotherRepeatedIntoTheOrderForm() throws Exception {
        twoFinishedOrders();
        try (ActivityController<OrdersHistoryActivity> screen = openHistory(2)) {
            OrdersHistoryActivity history = screen.get();
            openOrder(history, "Oak Avenue, 7 → Main Street, 15");
            // Deleting goes through the options dialog. The wait then lasts until the list is
            // visible again with one row left.
            options(history).getDialog().findViewById(R.id.order_history_delete_order).performClick();
            TestSupport.waitUntil(() -> {
                TestSupport.idleStep();
                RecyclerView list = history.findViewById(R.id.history_recycler);
                return list != null && list.isShown() && list.getAdapter().getItemCount() == 1;
            });
            // The stand-in's history leaves the deleted order out from now on.
            JsonObject left = ApiClient.getInstance().getOrdersHistory(AppSettings.getInstance().getToken(), "finished").body();
            assertEquals(1, left.getAsJsonObject("data").getAsJsonArray("orders").size());

            // The idle step lets the shrunken list rebind its rows before the remaining row is
            // tapped by text.
            TestSupport.idleStep();
            openOrder(history, "Lincoln Road, 42 → Main Street, 1");
            history.findViewById(R.id.orders_history_detail_repeat).performClick();
            TestSupport.idleStep();
            // Repeating closes the history and starts the main screen, with the order form filled
            // from the repeated order.
            assertTrue(history.isFinishing());
            Intent mainScreen = shadowOf(history).getNextStartedActivity();
            assertEquals(MainActivity.class.getName(), mainScreen.getComponent().getClassName());
            assertEquals("Lincoln Road, 42", OrderController.getInstance().getDepartureAddress().getTitle());
            assertEquals("Main Street, 1", OrderController.getInstance().getDestinationAddress().getTitle());
        }
    }

    @Test
    public void pastOrdersChatShowsTheMessagesOfTheTrip() throws Exception {
        TestSupport.signIn(backend, "+15550001234");
        main = TestSupport.openMainScreen();
        orderScreen = TestSupport.sendOrder(TestSupport.orderFromMainScreen(main.get()));
        long orderId = OrderController.getInstance().getActiveOrder().getOrderId();
        // The message is sent partway through the trip, before the clock moves on far enough to
        // finish the order.
        backend.advanceClock(15);
        ApiClient.getInstance().sendChatMessage(AppSettings.getInstance().getToken(), "", orderId, new ChatMessage("Where are you?"));
        backend.advanceClock(140);
        TestSupport.waitUntil(() -> {
            TestSupport.idleStep();
            return "finished".equals(OrderController.getInstance().getActiveOrder().getState());
        });
        try (ActivityController<OrdersHistoryActivity> screen = openHistory(1)) {
            OrdersHistoryActivity history = screen.get();
            openOrder(history, "Oak Avenue, 7 → Main Street, 15");
            options(history).getDialog().findViewById(R.id.order_history_view_chat).performClick();
            // viewWithText throws an AssertionError while a text is missing, and the catch turns
            // that into "not yet" so polling goes on until both the sent message and the backend's
            // reply appear.
            TestSupport.waitUntil(() -> {
                TestSupport.idleStep();
                View chat = history.findViewById(R.id.messages_recycler);
                try {
                    TestSupport.viewWithText(chat, "Where are you?");
                    TestSupport.viewWithText(chat, "Got your message: Where are you?");
                    return chat.isShown();
                } catch (AssertionError notYet) {
                    return false;
                }
            });
        }
    }

    @Test
    public void pastOrderIsRepeatedAndReversedWithItsStop() throws Exception {
        TestSupport.signIn(backend, "+15550001234");
        main = TestSupport.openMainScreen();
        // Three addresses: departure, one stop, destination. The history row names only the first
        // and the last.
        UncreatedOrder order = new UncreatedOrder();
        order.setAddresses(List.of(address("Oak Avenue, 7", 39.7900, -89.6400),
                address("Lincoln Road, 42", 39.7700, -89.6650), address("Main Street, 1", 39.7817, -89.6501)));
        assertEquals(0, ApiClient.getInstance().createOrder(AppSettings.getInstance().getToken(), order).body().get("code").getAsInt());
        // The order exists only on the backend, so there is no active-order state to wait for;
        // openHistory waits for the row instead.
        backend.advanceClock(140);
        // Each history screen is closed by try-with-resources before the form is read, so the form
        // reflects only what repeating left behind.
        try (ActivityController<OrdersHistoryActivity> screen = openHistory(1)) {
            openOrder(screen.get(), "Oak Avenue, 7 → Main Street, 1");
            screen.get().findViewById(R.id.orders_history_detail_repeat).performClick();
            TestSupport.idleStep();
        }
        // A plain repeat keeps the stop and the original order of the addresses.
        assertEquals(List.of("Oak Avenue, 7", "Lincoln Road, 42", "Main Street, 1"), formAddresses());

        try (ActivityController<OrdersHistoryActivity> screen = openHistory(1)) {
            openOrder(screen.get(), "Oak Avenue, 7 → Main Street, 1");
            options(screen.get()).getDialog().findViewById(R.id.order_history_repeat_reverse).performClick();
            TestSupport.idleStep();
        }
        // Reversing swaps the ends and also runs the stop list backwards. With a single stop,
        // Lincoln Road stays in the middle.
        assertEquals(List.of("Main Street, 1", "Lincoln Road, 42", "Oak Avenue, 7"), formAddresses());
    }

    /** The options of the order on show, opened from its details. */
    private static OrderHistoryOptionsDialog options(OrdersHistoryActivity history) {
        // The idle step lets the dialog fragment be committed before it is looked up by tag. A
        // missing fragment yields null, and the caller then fails on getDialog.
        history.findViewById(R.id.orders_history_detail_options).performClick();
        TestSupport.idleStep();
        return (OrderHistoryOptionsDialog) history.getSupportFragmentManager()
                .findFragmentByTag("ORDER_HISTORY_OPTIONS_DIALOG_TAG");
    }

    /** The titles of the addresses in the order form, departure first. */
    private static List<String> formAddresses() {
        List<String> titles = new ArrayList<>();
        // Reads the uncreated order held by OrderController, which is the form that repeat and
        // reverse fill.
        for (AddressBeforeCreating address : OrderController.getInstance().getUncreatedOrder().getAddresses()) {
            titles.add(address.getTitle());
        }
        return titles;
    }

    @Test
    public void currentOrdersListTheActiveOrderAndOpenIt() throws Exception {
        TestSupport.signIn(backend, "+15550001234");
        main = TestSupport.openMainScreen();
        orderScreen = TestSupport.sendOrder(TestSupport.orderFromMainScreen(main.get()));
        long orderId = OrderController.getInstance().getActiveOrder().getOrderId();
        // This button starts CurrentOrdersActivity directly, which is checked as the very next
        // started intent.
        main.get().findViewById(R.id.orders_clickable).performClick();
        Intent current = shadowOf(main.get()).getNextStartedActivity();
        assertEquals(CurrentOrdersActivity.class.getName(), current.getComponent().getClassName());
        try (ActivityController<CurrentOrdersActivity> screen = Robolectric.buildActivity(CurrentOrdersActivity.class, current).setup()) {
            CurrentOrdersActivity orders = screen.get();
            TestSupport.idleStep();
            // The row text joins the title formatted with the order id, the tariff "Economy" and,
            // on a new line, the departure.
            View row = TestSupport.viewWithText(orders.findViewById(R.id.current_orders_items),
                    orders.getString(R.string.current_orders_order_title, orderId) + " · Economy\nOak Avenue, 7");
            row.performClick();
            // Opening the row keeps the same order active and moves on to the crew selection
            // screen.
            assertEquals(orderId, OrderController.getInstance().getActiveOrder().getOrderId());
            Intent next = shadowOf(orders).getNextStartedActivity();
            assertEquals(SelectCrewActivity.class.getName(), next.getComponent().getClassName());
        }
    }
}
