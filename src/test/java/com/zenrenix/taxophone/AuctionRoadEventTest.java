package com.zenrenix.taxophone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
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

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.yandex.mapkit.ScreenPoint;
import com.yandex.mapkit.geometry.Point;
import com.yandex.mapkit.map.MapObject;
import com.yandex.mapkit.map.MapObjectCollection;
import com.yandex.mapkit.map.MapWindow;
import com.yandex.mapkit.map.PlacemarkMapObject;
import com.yandex.mapkit.mapview.MapView;
import com.zenrenix.taxophone.provider.order_provider.models.order_models.CreatedOrder;
import com.zenrenix.taxophone.view.activities.MainActivity;
import com.zenrenix.taxophone.view.activities.SelectCrewActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;

import app.dialog.RoadEventCreateDialog;
import app.map.MapSettings;
import app.order.OrderController;
import debug.DebugSettings;
import mapdata.MapPreferences;
import payment.checkout.PaymentCoordinator;
import backend.TaxiBackendStub;

/**
 * The order under way: an auction order's drivers' offers, road events on the order screen's map,
 * the black list notice.
 */
@RunWith(RobolectricTestRunner.class)
public class AuctionRoadEventTest {
    private static final String PHONE = "+15550001234";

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
    public void theDriverWhoseOfferIsAcceptedBecomesTheOrdersCrewAndTheSheetStillDragsOpen() throws Exception {
        backend.setAuctionAllowed(PHONE, true);
        TestSupport.signIn(backend, PHONE);
        try (ActivityController<MainActivity> controller = TestSupport.openMainScreen();
             ActivityController<SelectCrewActivity> screen = Robolectric.buildActivity(SelectCrewActivity.class,
                     TestSupport.orderFromMainScreen(controller.get())).setup()) {
            // An auction order is sent as the order screen opens; a few seconds later the Economy
            // drivers near the departure offer prices, the nearest (Alex) the order's price.
            TestSupport.waitUntil(() -> {
                TestSupport.idleStep();
                CreatedOrder order = OrderController.getInstance().getActiveOrder();
                return order != null && "new".equals(order.getState());
            });
            backend.advanceClock(6);
            View sheet = screen.get().findViewById(R.id.select_crew_activity_main_container);
            View[] maria = new View[1];
            TestSupport.waitUntil(() -> {
                TestSupport.idleStep();
                maria[0] = offerRow(sheet, "Maria");
                return maria[0] != null && offerRow(sheet, "Alex") != null;
            });
            String agreed = PaymentCoordinator.getInstance().formatSum(
                    backend.orderCost(OrderController.getInstance().getActiveOrder().getOrderId()) + 10);
            TestSupport.viewWithText(maria[0], "Offers " + agreed);
            TestSupport.tap(maria[0].findViewById(R.id.auction_crew_accepted));

            // Maria, not the nearest driver, is the order's crew, and the sheet shows her car and
            // the price agreed with her.
            TestSupport.waitForTexts(sheet, "The car is assigned", "Kia Rio, B456CD", "Maria", "~" + agreed);
            assertEquals(502, OrderController.getInstance().getActiveOrder().getAssignedCrew().getId());

            // A finger drags the sheet up to the order's details, as before the offer.
            TestSupport.dragUp(sheet, 400);
            View details = screen.get().findViewById(R.id.order_detail_view);
            TestSupport.waitUntil(() -> {
                TestSupport.idleStep();
                return details.isShown();
            });
        }
    }

    @Test
    public void changePriceWhileTheDriversAreSearchedForOffersThemTheNewPrice() throws Exception {
        backend.setAuctionAllowed(PHONE, true);
        TestSupport.signIn(backend, PHONE);
        try (ActivityController<MainActivity> controller = TestSupport.openMainScreen();
             ActivityController<SelectCrewActivity> screen = Robolectric.buildActivity(SelectCrewActivity.class,
                     TestSupport.orderFromMainScreen(controller.get())).setup()) {
            SelectCrewActivity activity = screen.get();
            TestSupport.waitUntil(() -> {
                TestSupport.idleStep();
                return OrderController.getInstance().getActiveOrder() != null;
            });
            long orderId = OrderController.getInstance().getActiveOrder().getOrderId();
            double price = backend.orderCost(orderId);
            // The drivers offer prices five seconds after the order on the stand-in's clock: set a
            // minute back, so the search's status view stays while it is read on a slow machine.
            backend.advanceClock(-60);
            // Under the search, the status view offers to change the order's price, which it shows.
            View status = activity.findViewById(R.id.select_crew_activity_bottom_container);
            String change = activity.getString(R.string.aucion_change_bnt_msg);
            TestSupport.waitForTexts(status, activity.getString(R.string.available_crews_status_cancel_order_dialog_title),
                    String.format(change, PaymentCoordinator.getInstance().formatSum(price)));
            status.findViewById(R.id.acceleration_button).findViewById(R.id.order_button_clickable_back).performClick();
            TestSupport.idleStep();

            // The price panel starts at the order's price; one step up, and Done offers it.
            View panel = activity.findViewById(R.id.select_crew_activity_main_container);
            TestSupport.viewWithText(panel, PaymentCoordinator.getInstance().formatSum(price));
            panel.findViewById(R.id.auction_amount_plus).performClick();
            activity.findViewById(R.id.universal_action_button).performClick();
            TestSupport.waitUntil(() -> {
                TestSupport.idleStep();
                return backend.orderCost(orderId) == price + 10;
            });
            // The drivers answer the new price five seconds on: set a minute back again.
            backend.advanceClock(-60);
            TestSupport.waitForTexts(status, activity.getString(R.string.available_crews_status_cancel_order_dialog_title),
                    String.format(change, PaymentCoordinator.getInstance().formatSum(price + 10)));
        }
    }

    @Test
    public void aRoadEventReportedByALongPressShowsOnTheMap() throws Exception {
        RuntimeEnvironment.getApplication().getSharedPreferences(MapPreferences.PREFERENCES_NAME, Context.MODE_PRIVATE)
                .edit().putInt(MapPreferences.KEY_PROVIDER_INDEX, MapSettings.MapProvider.YANDEX.ordinal()).commit();
        // The road events switch of the app's debug settings.
        DebugSettings.getInstance().setRoadEventsEnabled(true);
        TestSupport.signIn(backend, PHONE);
        try (ActivityController<MainActivity> controller = TestSupport.openMainScreen();
             ActivityController<SelectCrewActivity> screen =
                     TestSupport.sendOrder(TestSupport.orderFromMainScreen(controller.get()))) {
            SelectCrewActivity activity = screen.get();
            MapWindow window = ((MapView) activity.findViewById(R.id.yandex_map_view)).getMapWindow();
            // A long press beside the departure: the event goes where the finger's tip (the road
            // event offset above the touch) points.
            ScreenPoint departure = window.worldToScreen(window.getMap().getCameraPosition().getTarget());
            float x = departure.getX() + 200;
            float y = departure.getY();
            Point eventPoint = window.screenToWorld(new ScreenPoint(x, y));
            y += (int) activity.getResources().getDimension(R.dimen.map_road_event_offset);
            View layer = activity.findViewById(R.id.select_crew_activity_map_touchable_layer);
            long time = SystemClock.uptimeMillis();
            layer.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, x, y, 0));
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            layer.dispatchTouchEvent(MotionEvent.obtain(time, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, x, y, 0));
            TestSupport.idleStep();

            RoadEventCreateDialog dialog = (RoadEventCreateDialog) activity.getSupportFragmentManager()
                    .findFragmentByTag("ROAD_EVENT_CREATION_DIALOG_TAG");
            RecyclerView types = dialog.getView().findViewById(R.id.recycler);
            ((View) TestSupport.viewWithText(types, "Police").getParent()).performClick();
            dialog.getView().findViewById(R.id.ok_button).performClick();

            // The dialog closes, and the event the stand-in now keeps shows on the map there.
            TestSupport.waitUntil(() -> {
                TestSupport.idleStep();
                return placemarksAt(window.getMap().getMapObjects(), eventPoint) == 1;
            });
            assertNull(activity.getSupportFragmentManager().findFragmentByTag("ROAD_EVENT_CREATION_DIALOG_TAG"));
        }
    }

    @Test
    public void aBlackListedClientIsRefusedAndOfferedToWriteToTheService() throws Exception {
        backend.setBlackListed(PHONE, true);
        TestSupport.signIn(backend, PHONE);
        try (ActivityController<MainActivity> controller = TestSupport.openMainScreen();
             ActivityController<SelectCrewActivity> screen = Robolectric.buildActivity(SelectCrewActivity.class,
                     TestSupport.orderFromMainScreen(controller.get())).setup()) {
            SelectCrewActivity activity = screen.get();
            TestSupport.idleStep();
            TestSupport.viewWithText(activity.findViewById(R.id.select_crew_activity_bottom_container),
                    activity.getString(R.string.create_order_btn_text)).performClick();

            // The service refuses the order; the notice offers to write to its black list address.
            Fragment notice = TestSupport.shownFragment(activity, "BLACK_LIST_DIALOG_TAG");
            TextView write = notice.getView().findViewById(R.id.order_negative_btn);
            assertEquals(activity.getString(R.string.black_list_email_button_text), write.getText().toString());
            write.performClick();

            Intent mail = shadowOf(activity).getNextStartedActivity();
            assertEquals(Intent.ACTION_SENDTO, mail.getAction());
            assertEquals("mailto:support@city-taxi.example", mail.getDataString());
            assertTrue(activity.isFinishing());
            assertEquals(0, backend.orderCount(PHONE));
        }
    }

    /** The Yandex map's placemarks at the point. */
    private static int placemarksAt(MapObjectCollection collection, Point point) {
        int count = 0;
        for (MapObject child : collection.getChildren()) {
            if (child instanceof MapObjectCollection) {
                count += placemarksAt((MapObjectCollection) child, point);
            } else if (child instanceof PlacemarkMapObject && child.isValid()) {
                Point at = ((PlacemarkMapObject) child).getGeometry();
                if (Math.abs(at.getLatitude() - point.getLatitude()) < 1e-5
                        && Math.abs(at.getLongitude() - point.getLongitude()) < 1e-5) {
                    count++;
                }
            }
        }
        return count;
    }

    /** The row of the driver's offer in the offers list under the view, null when not listed. */
    private static View offerRow(View parent, String driver) {
        if (parent instanceof RecyclerView) {
            RecyclerView list = (RecyclerView) parent;
            for (int i = 0; i < list.getChildCount(); i++) {
                try {
                    TestSupport.viewWithText(list.getChildAt(i), driver);
                    return list.getChildAt(i);
                } catch (AssertionError notThisRow) {
                    // The next row.
                }
            }
        }
        if (parent instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) parent).getChildCount(); i++) {
                View row = offerRow(((ViewGroup) parent).getChildAt(i), driver);
                if (row != null) {
                    return row;
                }
            }
        }
        return null;
    }
}
