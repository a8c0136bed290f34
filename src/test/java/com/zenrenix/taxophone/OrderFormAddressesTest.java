package com.zenrenix.taxophone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.zenrenix.taxophone.provider.order_provider.models.address_models.AddressBeforeCreating;
import com.zenrenix.taxophone.ui.favorite.FavoriteActivity;
import com.zenrenix.taxophone.view.activities.MainActivity;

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

    @Test
    public void anAddressSavedAsAFavouriteIsPickedFromTheSearch() {
        try (ActivityController<MainActivity> controller = TestSupport.openMainScreen()) {
            MainActivity activity = controller.get();
            TestSupport.openSearch(activity).findViewById(R.id.add_favorite_address_btn).performClick();
            Intent favorites = shadowOf(activity).getNextStartedActivity();
            assertEquals(FavoriteActivity.class.getName(), favorites.getComponent().getClassName());
            try (ActivityController<FavoriteActivity> screen = Robolectric.buildActivity(FavoriteActivity.class, favorites).setup()) {
                FavoriteActivity favorite = screen.get();
                favorite.findViewById(R.id.favorite_add).performClick();
                TestSupport.waitUntil(() -> {
                    TestSupport.idleStep();
                    MapView map = favorite.findViewById(R.id.osm_map_view);
                    return map != null && map.getHeight() > 0;
                });
                // Oak Avenue 7 is brought under the pin's tip.
                MapView map = favorite.findViewById(R.id.osm_map_view);
                map.getController().setCenter(new GeoPoint(39.7900, -89.6400));
                int tipY = favorite.getResources().getDimensionPixelSize(R.dimen.pre_screen_position_pin_top_margin)
                        + favorite.getResources().getDimensionPixelSize(R.dimen.pin_approximate_height);
                IGeoPoint tip = map.getProjection().fromPixels(map.getWidth() / 2, tipY);
                map.getController().setCenter(new GeoPoint(2 * 39.7900 - tip.getLatitude(), -89.6400));
                TextView address = favorite.findViewById(R.id.favorite_address);
                TestSupport.waitUntil(() -> {
                    TestSupport.idleStep();
                    return "Oak Avenue, 7".equals(address.getText().toString());
                });
                ((EditText) favorite.findViewById(R.id.favorite_name)).setText("Home");
                favorite.findViewById(R.id.favorite_save).performClick();
                ListView list = favorite.findViewById(R.id.favorite_list);
                TestSupport.waitUntil(() -> {
                    TestSupport.idleStep();
                    return list.isShown() && list.getCount() == 1 && "Home\nOak Avenue, 7".equals(list.getItemAtPosition(0));
                });
            }
            // The search, opened again, lists the favourite by its name.
            activity.onBackPressed();
            View menu = TestSupport.openSearch(activity);
            TestSupport.waitUntil(() -> {
                TestSupport.idleStep();
                return TestSupport.suggestionTitles(menu.findViewById(R.id.address_recycler)).contains("Home");
            });
            TestSupport.pick(menu, "Home");
            assertEquals(List.of("Oak Avenue, 7"), orderAddresses());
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
