package com.zenrenix.taxophone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.zenrenix.taxophone.view.activities.MainActivity;
import com.zenrenix.taxophone.view.activities.SelectCrewActivity;
import com.zenrenix.taxophone.view.view.main_menu.MainMenuView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;

import app.order.OrderController;
import backend.TaxiBackendStub;

/**
 * An order made on the main screen is sent from the order screen and followed there as the
 * backend moves it on.
 */
@RunWith(RobolectricTestRunner.class)
public class OrderTrackingTest {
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
        TestSupport.signIn(backend, "+15550001234");
        try (ActivityController<MainActivity> controller = TestSupport.openMainScreen()) {
            MainActivity main = controller.get();
            routeWithItsCost(main);
            pressOrder(main);
            Intent[] orderScreen = new Intent[1];
            TestSupport.waitUntil(() -> {
                TestSupport.idleStep();
                Intent next = shadowOf(main).getNextStartedActivity();
                if (next != null && SelectCrewActivity.class.getName().equals(next.getComponent().getClassName())) {
                    orderScreen[0] = next;
                }
                return orderScreen[0] != null;
            });

            try (ActivityController<SelectCrewActivity> screen =
                         Robolectric.buildActivity(SelectCrewActivity.class, orderScreen[0]).setup()) {
                SelectCrewActivity activity = screen.get();
                TestSupport.idleStep();
                TestSupport.viewWithText(activity.findViewById(R.id.select_crew_activity_bottom_container),
                        activity.getString(R.string.create_order_btn_text)).performClick();
                TestSupport.waitUntil(() -> {
                    TestSupport.idleStep();
                    return OrderController.getInstance().getActiveOrder() != null
                            && OrderController.getInstance().getActiveOrder().getState() != null;
                });
                assertEquals("new", OrderController.getInstance().getActiveOrder().getState());

                // The order waits for a crew, then the stand-in assigns its nearest Economy crew ten
                // seconds after the order.
                View sheet = activity.findViewById(R.id.select_crew_activity_main_container);
                waitForTexts(sheet, activity.getString(R.string.suggested_crew_msg));
                backend.advanceClock(15);
                waitForTexts(sheet, "The car is assigned", "Toyota Camry, A123BC", "Alex");
                backend.advanceClock(30);
                waitForTexts(sheet, "The car is waiting for you", "Toyota Camry, A123BC", "Alex");
                backend.advanceClock(30);
                waitForTexts(sheet, "On the way", "Toyota Camry, A123BC", "Alex");
                assertNotNull(OrderController.getInstance().getActiveOrder().getAssignedCrew());
            }
        }
    }

    @Test
    public void costErrorOffersToAskAgainAndOpensNoOrderScreen() throws Exception {
        TestSupport.signIn(backend, "+15550001234");
        try (ActivityController<MainActivity> controller = TestSupport.openMainScreen()) {
            MainActivity main = controller.get();
            routeWithItsCost(main);
            backend.setCostFailing(true);
            pressOrder(main);
            TestSupport.waitUntil(() -> {
                TestSupport.idleStep();
                return main.getSupportFragmentManager().findFragmentByTag("ORDER_COST_ERROR_DIALOG_TAG") != null;
            });
            for (int i = 0; i < 10; i++) {
                TestSupport.idleStep();
            }
            Intent next;
            while ((next = shadowOf(main).getNextStartedActivity()) != null) {
                assertNotEquals(SelectCrewActivity.class.getName(), next.getComponent().getClassName());
            }
            assertNull(OrderController.getInstance().getActiveOrder());
        }
    }

    /** The route from the search, and its cost on the form. */
    private static void routeWithItsCost(MainActivity main) {
        TestSupport.fillRoute(main);
        TextView cost = main.findViewById(R.id.main_menu_cost);
        TestSupport.waitUntil(() -> {
            TestSupport.idleStep();
            return cost.getText().toString().matches(".*\\d.*");
        });
    }

    /** The order button, then the checks before the order: they ask whether to pay with bonuses. */
    private static void pressOrder(MainActivity main) {
        ((MainMenuView) main.findViewById(R.id.main_menu_route).getParent()).getTabsAndButtonView()
                .getOrderButton().performClick();
        TestSupport.waitUntil(() -> {
            TestSupport.idleStep();
            Dialog check = ShadowDialog.getLatestDialog();
            return check != null && check.isShowing();
        });
        TextView decline = ShadowDialog.getLatestDialog().findViewById(android.R.id.button3);
        assertEquals(main.getString(R.string.app_no), decline.getText().toString());
        decline.performClick();
    }

    private static void waitForTexts(View sheet, String... expected) {
        List<String> shown = new ArrayList<>();
        try {
            TestSupport.waitUntil(() -> {
                TestSupport.idleStep();
                shown.clear();
                collectTexts(sheet, shown);
                return shown.equals(List.of(expected));
            });
        } catch (AssertionError e) {
            assertEquals(List.of(expected), shown);
        }
    }

    private static void collectTexts(View view, List<String> texts) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            texts.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collectTexts(((ViewGroup) view).getChildAt(i), texts);
            }
        }
    }
}
