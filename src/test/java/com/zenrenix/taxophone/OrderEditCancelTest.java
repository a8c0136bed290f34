package com.zenrenix.taxophone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.EditText;

import androidx.recyclerview.widget.RecyclerView;

import com.zenrenix.taxophone.view.activities.MainActivity;
import com.zenrenix.taxophone.view.activities.SelectCrewActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.android.controller.ActivityController;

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
    @Config(qualifiers = "h800dp") // a phone's height, so the address search has room for its list
    public void destinationThenCommentChangedInTheOrderDetailsAreTheOrdersOnTheBackend() throws Exception {
        try (ActivityController<MainActivity> controller = TestSupport.openMainScreen();
             ActivityController<SelectCrewActivity> screen =
                     TestSupport.sendOrder(TestSupport.orderFromMainScreen(controller.get()))) {
            SelectCrewActivity activity = screen.get();
            long orderId = OrderController.getInstance().getActiveOrder().getOrderId();
            // Once a crew is assigned, the sheet pulled up shows the order's details (the drag's
            // callbacks, as SheetAnimator calls them).
            backend.advanceClock(15);
            View sheet = activity.findViewById(R.id.select_crew_activity_main_container);
            TestSupport.waitForTexts(sheet, "The car is assigned", "Toyota Camry, A123BC", "Alex");
            activity.startContainerExpanding();
            activity.onContainerExpanded();
            TestSupport.idleStep();
            View details = activity.findViewById(R.id.order_detail_view);
            TestSupport.viewWithText(details, "Route\nOak Avenue, 7 \u2192 Main Street, 15").performClick();
            TestSupport.idleStep();
            // The route's addresses: the destination, second, is searched for again.
            RecyclerView track = activity.findViewById(R.id.menu_track_list_view).findViewById(R.id.recycler);
            View destination = track.getChildAt(1);
            TestSupport.viewWithText(destination, "Main Street, 15");
            destination.findViewById(R.id.root).performClick();
            TestSupport.idleStep();
            View search = activity.findViewById(R.id.suggested_addresses_view);
            TestSupport.search(search, "Lincoln 42");
            TestSupport.pick(search, "Lincoln Road, 42");
            activity.findViewById(R.id.universal_action_button).performClick();
            TestSupport.waitUntil(() -> {
                TestSupport.idleStep();
                return backend.addressesOf(orderId).equals(List.of("Oak Avenue, 7", "Lincoln Road, 42"));
            });
            TestSupport.waitUntil(() -> {
                TestSupport.idleStep();
                try {
                    return TestSupport.viewWithText(details, "To\nLincoln Road, 42").isShown();
                } catch (AssertionError notYet) {
                    return false;
                }
            });
            // A second change, the comment, goes to the backend too.
            TestSupport.viewWithText(details, activity.getString(R.string.order_detail_comment)).performClick();
            TestSupport.idleStep();
            ((EditText) activity.findViewById(R.id.menu_comment_text)).setText("Gate 3");
            activity.findViewById(R.id.universal_action_button).performClick();
            TestSupport.waitUntil(() -> {
                TestSupport.idleStep();
                return "Gate 3".equals(backend.commentOf(orderId));
            });
        }
    }

    @Test
    public void orderWithItsCarAssignedCancelledWithAReasonLeavesTheApp() throws Exception {
        try (ActivityController<MainActivity> controller = TestSupport.openMainScreen();
             ActivityController<SelectCrewActivity> screen =
                     TestSupport.sendOrder(TestSupport.orderFromMainScreen(controller.get()))) {
            SelectCrewActivity activity = screen.get();
            long orderId = OrderController.getInstance().getActiveOrder().getOrderId();
            backend.advanceClock(15);
            TestSupport.waitForTexts(activity.findViewById(R.id.select_crew_activity_main_container),
                    "The car is assigned", "Toyota Camry, A123BC", "Alex");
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
    public void backFromTheCancelPanelKeepsTheOrder() throws Exception {
        try (ActivityController<MainActivity> controller = TestSupport.openMainScreen();
             ActivityController<SelectCrewActivity> screen =
                     TestSupport.sendOrder(TestSupport.orderFromMainScreen(controller.get()))) {
            SelectCrewActivity activity = screen.get();
            View panel = openCancelPanel(activity);
            TestSupport.viewWithText(panel, activity.getString(R.string.cancel_order_panel_close)).performClick();
            // The order's search is back in the sheet, with the status buttons under it.
            TestSupport.waitForTexts(panel, activity.getString(R.string.suggested_crew_msg));
            View cancel = activity.findViewById(R.id.order_cancel_button);
            assertTrue(cancel.isShown() && cancel.findViewById(R.id.order_button_clickable_back).isEnabled());
            assertEquals("new", OrderController.getInstance().getActiveOrder().getState());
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
            TestSupport.waitUntil(() -> {
                TestSupport.idleStep();
                return activity.getSupportFragmentManager().findFragmentByTag("ORDER_ABORTED_DIALOG_TAG") != null;
            });
            View dialog = activity.getSupportFragmentManager().findFragmentByTag("ORDER_ABORTED_DIALOG_TAG").getView();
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
