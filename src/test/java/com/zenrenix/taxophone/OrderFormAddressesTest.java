package com.zenrenix.taxophone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.zenrenix.taxophone.provider.order_provider.models.address_models.AddressBeforeCreating;
import com.zenrenix.taxophone.view.activities.MainActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.List;

import app.order.OrderController;
import backend.TaxiBackendStub;

/**
 * The order form's addresses on the main screen: search with suggestions from the backend's
 * street table, swap, stops and the pickup details.
 */
@RunWith(RobolectricTestRunner.class)
public class OrderFormAddressesTest {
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
    public void typedQueriesGiveDepartureAndDestinationWhichSwap() {
        try (ActivityController<MainActivity> controller = TestSupport.openMainScreen()) {
            MainActivity activity = controller.get();
            View menu = TestSupport.openSearch(activity);
            ((EditText) menu.findViewById(R.id.address_edit_input)).setText("Zebra");
            TestSupport.waitUntil(() -> {
                TestSupport.idleStep();
                return menu.findViewById(R.id.suggested_nothing_found).isShown();
            });

            TestSupport.search(menu, "Oak");
            TestSupport.pick(menu, "Oak Avenue, 7");
            assertFalse(menu.isShown());
            TestSupport.openSearch(activity);
            // The destination field stands under the departure being edited: a tap edits it.
            ((ViewGroup) menu.findViewById(R.id.arrival_address_container)).getChildAt(0).performClick();
            TestSupport.search(menu, "Main 15");
            TestSupport.pick(menu, "Main Street, 15");
            assertEquals(List.of("Oak Avenue, 7", "Main Street, 15"), orderAddresses());

            TestSupport.openSearch(activity);
            menu.findViewById(R.id.addresses_swap_icon).performClick();
            TestSupport.idleStep();
            assertEquals(List.of("Main Street, 15", "Oak Avenue, 7"), orderAddresses());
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
            TestSupport.fillRoute(activity);
            View menu = TestSupport.openSearch(activity);
            menu.findViewById(R.id.addresses_add_icon).performClick();
            TestSupport.search(menu, "Lincoln");
            TestSupport.pick(menu, "Lincoln Road, 42");
            assertEquals(List.of("Oak Avenue, 7", "Main Street, 15", "Lincoln Road, 42"), routeTitles(activity));

            RecyclerView route = activity.findViewById(R.id.main_menu_route).findViewById(R.id.recycler);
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

            activity.findViewById(R.id.main_menu_address_details).performClick();
            View details = activity.findViewById(R.id.entrance_view);
            TestSupport.idleStep();
            assertTrue(details.isShown());
            ((EditText) details.findViewById(R.id.numeric_input)).setText("3");
            EditText comment = activity.findViewById(R.id.order_comment);
            comment.setText("Ring twice");
            comment.onEditorAction(EditorInfo.IME_ACTION_DONE);
            TestSupport.idleStep();

            assertFalse(details.isShown());
            AddressBeforeCreating departure = OrderController.getInstance().getUncreatedOrder().getAddresses().get(0);
            assertEquals("Oak Avenue, 7", departure.getTitle());
            assertEquals("3", departure.getEntranceNumber());
            assertEquals("Ring twice", departure.getComment());
        }
    }

    private static List<String> orderAddresses() {
        List<String> titles = new ArrayList<>();
        for (AddressBeforeCreating address : OrderController.getInstance().getUncreatedOrder().getAddresses()) {
            titles.add(address.getTitle());
        }
        return titles;
    }

    /** The route list the form shows. */
    private static List<String> routeTitles(MainActivity activity) {
        RecyclerView route = activity.findViewById(R.id.main_menu_route).findViewById(R.id.recycler);
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < route.getChildCount(); i++) {
            titles.add(((TextView) route.getChildAt(i).findViewById(R.id.compound_address_title)).getText().toString());
        }
        return titles;
    }
}
