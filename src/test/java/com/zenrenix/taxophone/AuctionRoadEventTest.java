package com.zenrenix.taxophone;

import static org.junit.Assert.assertEquals;

import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.zenrenix.taxophone.provider.order_provider.models.order_models.CreatedOrder;
import com.zenrenix.taxophone.view.activities.MainActivity;
import com.zenrenix.taxophone.view.activities.SelectCrewActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import app.order.OrderController;
import payment.checkout.PaymentCoordinator;
import backend.TaxiBackendStub;

/**
 * The order under way: an auction order's drivers' offers, road events on the order screen's map.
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
    public void theDriverWhoseOfferIsAcceptedBecomesTheOrdersCrew() throws Exception {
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
            TestSupport.viewWithText(maria[0], "Offers " + PaymentCoordinator.getInstance().formatSum(
                    backend.orderCost(OrderController.getInstance().getActiveOrder().getOrderId()) + 10));
            maria[0].findViewById(R.id.auction_crew_accepted).performClick();

            // Maria, not the nearest driver, is the order's crew, and the sheet shows her car.
            TestSupport.waitForTexts(sheet, "The car is assigned", "Kia Rio, B456CD", "Maria");
            assertEquals(502, OrderController.getInstance().getActiveOrder().getAssignedCrew().getId());
        }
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
