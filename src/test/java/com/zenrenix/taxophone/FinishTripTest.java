package com.zenrenix.taxophone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.TextView;

import com.zenrenix.taxophone.provider.order_provider.models.order_models.CreatedOrder;
import com.zenrenix.taxophone.view.activities.FinishOrderActivity;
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
import backend.TaxiBackendStub;
import payment.checkout.PaymentCoordinator;

/**
 * A trip the stand-in finishes opens the finish screen, which shows the trip's figures.
 */
@RunWith(RobolectricTestRunner.class)
public class FinishTripTest {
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
    public void finishedTripOpensTheFinishScreenWithItsStatistics() throws Exception {
        TestSupport.signIn(backend, "+15550001234");
        try (ActivityController<MainActivity> controller = TestSupport.openMainScreen();
             ActivityController<SelectCrewActivity> screen =
                     TestSupport.sendOrder(TestSupport.orderFromMainScreen(controller.get()))) {
            SelectCrewActivity activity = screen.get();
            backend.advanceClock(140);
            Intent[] finish = new Intent[1];
            TestSupport.waitUntil(() -> {
                TestSupport.idleStep();
                Intent next = shadowOf(activity).getNextStartedActivity();
                if (next != null && FinishOrderActivity.class.getName().equals(next.getComponent().getClassName())) {
                    finish[0] = next;
                }
                return finish[0] != null;
            });
            CreatedOrder order = OrderController.getInstance().getActiveOrder();
            assertEquals("finished", order.getState());
            assertTrue(order.getBill() > 0);
            try (ActivityController<FinishOrderActivity> finishScreen =
                         Robolectric.buildActivity(FinishOrderActivity.class, finish[0]).setup()) {
                FinishOrderActivity finished = finishScreen.get();
                TestSupport.idleStep();
                // The trip took the stand-in's minute from the client getting in to the finish.
                assertEquals(finished.getString(R.string.time_minutes_abbr, 1L),
                        ((TextView) finished.findViewById(R.id.statistics_time_value)).getText().toString());
                String distance = ((TextView) finished.findViewById(R.id.statistics_dist_value)).getText().toString();
                assertTrue(distance, distance.endsWith("km"));
                assertNotEquals(finished.getString(R.string.order_distance_km, "0.0"), distance);
                assertEquals(PaymentCoordinator.getInstance().formatSum(order.getBill()),
                        ((TextView) finished.findViewById(R.id.statistics_cost)).getText().toString());
            }
        }
    }
}
