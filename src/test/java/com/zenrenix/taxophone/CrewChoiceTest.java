/*
 * These tests drive the main screen and the order screen under Robolectric against a
 * TaxiBackendStub that is started fresh for each test. They check which crew an order goes to, and
 * that a chosen, refused or abandoned crew does not carry over to the next order. Each test signs
 * the same phone in, opens the main screen, and builds a SelectCrewActivity from an intent the
 * main screen produced. It then acts through views and waits with TestSupport.waitUntil, whose
 * condition steps the looper on each poll. The backend's clock is moved by hand, so a car is
 * assigned only when the test advances it. The private helpers find the crews' ViewPager in the
 * view tree, swipe it to the page that names a driver, and read or tap the page on screen.
 */
package com.zenrenix.taxophone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Point;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import com.zenrenix.taxophone.provider.order_provider.models.order_models.CreatedOrder;
import com.zenrenix.taxophone.view.activities.MainActivity;
import com.zenrenix.taxophone.view.activities.SelectCrewActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.Marker;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import app.order.OrderController;
import backend.TaxiBackendStub;


/**
 * On the order screen the client swipes through the crews near the departure and chooses one
 * for the order: a tap on its page picks it for the order button, the choose line sends the order
 * to it at once.
 */
@RunWith(RobolectricTestRunner.class)
public class CrewChoiceTest {
    /**
     * Replaced in every setUp, so crew removals, black listing, price changes and clock moves made
     * by one test do not reach the next.
     */
    private TaxiBackendStub backend;

    @Before
    public void setUp() throws Exception {
        backend = TestSupport.startBackend();
    }

    @After
    public void tearDown() {
        // Runs after every test, including one that failed, because JUnit always calls @After
        // methods.
        backend.stop();
    }

    @Test
    public void crewChosenOnTheOrderScreenIsTheOneAssigned() throws Exception {
        TestSupport.signIn(backend, "+15550001234");
        // setup() takes the order screen through create, start and resume. Try-with-resources
        // closes the order screen's controller before the main screen's, the reverse of the order
        // they were opened in.
        try (ActivityController<MainActivity> controller = TestSupport.openMainScreen();
             ActivityController<SelectCrewActivity> screen = Robolectric.buildActivity(SelectCrewActivity.class,
                     TestSupport.orderFromMainScreen(controller.get())).setup()) {
            SelectCrewActivity activity = screen.get();
            View sheet = activity.findViewById(R.id.select_crew_activity_main_container);
            // The nearest Economy crew is Alex's, whom the stand-in gives an order that names none.
            ViewPager pager = swipeTo(sheet, "Maria");
            tap(pager);
            View panel = activity.findViewById(R.id.select_crew_activity_bottom_container);
            TestSupport.viewWithText(panel, "Maria");
            // The button is found by its resource text rather than a literal, so the lookup holds
            // whatever the string resource says.
            TestSupport.viewWithText(panel, activity.getString(R.string.create_order_btn_text)).performClick();
            // Waits until the backend holds the order in state "new", so the clock is advanced
            // only once the order exists.
            TestSupport.waitUntil(() -> {
                TestSupport.idleStep();
                CreatedOrder order = OrderController.getInstance().getActiveOrder();
                return order != null && "new".equals(order.getState());
            });
            // Fifteen seconds on the backend's clock is the step each test here gives before it
            // expects a car to be assigned.
            backend.advanceClock(15);
            TestSupport.waitForTexts(sheet, "The car is assigned", "Kia Rio, B456CD", "Maria");
        }
    }

    @Test
    public void nearestCrewsAreTheOnesNearestTheMapsPosition() throws Exception {
        TestSupport.signIn(backend, "+15550001234");
        try (ActivityController<MainActivity> controller = TestSupport.openMainScreen()) {
            MainActivity main = controller.get();
            // The route picked from the search moves the map to Lincoln Road 42, nearer Maria's
            // crew than Alex's; Alex's is the nearer one to the start's pin.
            TestSupport.fillRoute(main, "Lincoln", "Lincoln Road, 42", "Oak", "Oak Avenue, 7");
            TestSupport.waitForCost(main);
            TestSupport.pressOrder(main);
            try (ActivityController<SelectCrewActivity> screen = Robolectric.buildActivity(SelectCrewActivity.class,
                    TestSupport.orderScreenStarted(main)).setup()) {
                // crewsPager searches the swipe stack's tree depth first and returns the first
                // ViewPager it meets.
                ViewPager pager = crewsPager(screen.get().findViewById(R.id.horizontal_swipe_stack_view));
                TestSupport.waitUntil(() -> {
                    TestSupport.idleStep();
                    // Page 0 must name the crew nearer the map's position, and this is polled
                    // because the crews arrive asynchronously.
                    return shows(pageOnScreen(pager), "Maria");
                });
                // With smoothScroll false the pager jumps straight to page 1, so one idle step is
                // enough before its page is read.
                pager.setCurrentItem(1, false);
                TestSupport.idleStep();
                assertTrue(shows(pageOnScreen(pager), "Alex"));
            }
        }
    }

    @Test
    public void crewChosenFromItsMarkerOnTheMainScreenIsTheOneAssigned() throws Exception {
        TestSupport.signIn(backend, "+15550001234");
        try (ActivityController<MainActivity> controller = TestSupport.openMainScreen()) {
            MainActivity main = controller.get();
            TestSupport.routeWithItsCost(main);
            // Zoomed out, the map draws Maria's marker in sight, and a tap on it is the map's.
            MapView map = main.findViewById(R.id.osm_map_view);
            map.getController().setZoom(13.0);
            TestSupport.idleStep();
            // A draw onto an off-screen bitmap of the map's own size runs one drawing pass with
            // its overlays before the marker's position is turned into pixels.
            map.draw(new Canvas(Bitmap.createBitmap(map.getWidth(), map.getHeight(), Bitmap.Config.ARGB_8888)));
            // Marker ids are compared as the string "502", the crew id that other tests check with
            // getId(). If no marker has that id, get() throws and the test fails here.
            Marker maria = (Marker) map.getOverlays().stream()
                    .filter(overlay -> overlay instanceof Marker && "502".equals(((Marker) overlay).getId())).findFirst().get();
            Point at = map.getProjection().toPixels(maria.getPosition(), null);
            long now = SystemClock.uptimeMillis();
            // The tap goes straight to the marker's onSingleTapConfirmed at the marker's own pixel
            // position, not through the map's gesture handling.
            maria.onSingleTapConfirmed(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, at.x, at.y, 0), map);
            TestSupport.idleStep();
            ((DialogFragment) main.getSupportFragmentManager().findFragmentByTag("SELECT_CREW_DIALOG_TAG"))
                    .getView().findViewById(R.id.create_order).performClick();
            // getNextStartedActivity takes the intent off the shadow's queue, so the one found is
            // kept in a one-element array. A lambda can capture only effectively final locals,
            // which is why an array is used.
            Intent[] orderScreen = new Intent[1];
            TestSupport.waitUntil(() -> {
                TestSupport.idleStep();
                orderScreen[0] = shadowOf(main).getNextStartedActivity();
                return orderScreen[0] != null;
            });
            // sendOrder is given the captured intent itself, the one the selection dialog's
            // create_order started.
            try (ActivityController<SelectCrewActivity> screen = TestSupport.sendOrder(orderScreen[0])) {
                backend.advanceClock(15);
                TestSupport.waitForTexts(screen.get().findViewById(R.id.select_crew_activity_main_container),
                        "The car is assigned", "Kia Rio, B456CD", "Maria");
            }
        }
    }

    @Test
    public void crewGoneFromTheLineRefusesTheOrder() throws Exception {
        TestSupport.signIn(backend, "+15550001234");
        try (ActivityController<MainActivity> controller = TestSupport.openMainScreen();
             ActivityController<SelectCrewActivity> screen = Robolectric.buildActivity(SelectCrewActivity.class,
                     TestSupport.orderFromMainScreen(controller.get())).setup()) {
            SelectCrewActivity activity = screen.get();
            View sheet = activity.findViewById(R.id.select_crew_activity_main_container);
            swipeTo(sheet, "Maria");
            // Maria leaves the city while the screen still shows her.
            backend.removeCrew(502);
            choose(sheet);
            TestSupport.waitUntil(() -> {
                TestSupport.idleStep();
                // getLatestDialog returns the most recently created dialog, so the wait ends only
                // once that dialog is showing the create-order error title.
                Dialog dialog = ShadowDialog.getLatestDialog();
                return dialog != null && dialog.isShowing() && shows(dialog.getWindow().getDecorView(),
                        activity.getString(R.string.available_crews_status_create_order_error_title));
            });
            // A refused order leaves no active order behind.
            assertNull(OrderController.getInstance().getActiveOrder());
        }
    }

    @Test
    public void theCarOfARefusedOrderGoesWithNoOtherAndBackGivesTheMainScreenBack() throws Exception {
        // The black listing makes the backend refuse the first order, and it is lifted before the
        // second order.
        backend.setBlackListed("+15550001234", true);
        TestSupport.signIn(backend, "+15550001234");
        try (ActivityController<MainActivity> controller = TestSupport.openMainScreen()) {
            MainActivity main = controller.get();
            // Maria's car is chosen for an order the service refuses; the notice is read.
            try (ActivityController<SelectCrewActivity> screen = Robolectric.buildActivity(SelectCrewActivity.class,
                    TestSupport.orderFromMainScreen(main)).setup()) {
                SelectCrewActivity activity = screen.get();
                View sheet = activity.findViewById(R.id.select_crew_activity_main_container);
                swipeTo(sheet, "Maria");
                TestSupport.tap(TestSupport.viewWithText(sheet, activity.getString(R.string.swipe_pager_choose_crew)));
                Fragment notice = TestSupport.shownFragment(activity, "BLACK_LIST_DIALOG_TAG");
                // The positive button of the black list notice ends the order screen, which the
                // next assertion checks.
                TestSupport.tap(notice.getView().findViewById(R.id.order_positive_btn));
                assertTrue(activity.isFinishing());
            }
            // The next order, a pre-order sent as its screen opens, names no car: the nearest, Alex's, takes it.
            backend.setBlackListed("+15550001234", false);
            TestSupport.preOrderAtTheLatestTime(main);
            TestSupport.pressOrder(main);
            TestSupport.confirmTimeZone(main);
            try (ActivityController<SelectCrewActivity> screen = Robolectric.buildActivity(SelectCrewActivity.class,
                    TestSupport.orderScreenStarted(main)).setup()) {
                TestSupport.waitUntil(() -> {
                    TestSupport.idleStep();
                    return OrderController.getInstance().getActiveOrder() != null;
                });
                // Kept so the backend's own state for this order can be read after the clock
                // moves.
                long orderId = OrderController.getInstance().getActiveOrder().getOrderId();
                backend.advanceClock(15);
                TestSupport.waitUntil(() -> {
                    TestSupport.idleStep();
                    // Assignment is read from the backend's crew_info field rather than from the
                    // screen, and this is polled until that field appears.
                    return backend.stateOf(orderId).has("crew_info");
                });
                // 501 is the nearest Economy crew, so the crew 502 chosen for the refused order
                // was not passed on.
                assertEquals(501, backend.stateOf(orderId).getAsJsonObject("crew_info").get("crew_id").getAsInt());

                // One Back, while the order runs, gives the main screen back: its departure line opens the search.
                TestSupport.pressBack(screen.get());
                assertTrue(screen.get().isFinishing());
            }
            TestSupport.openSearch(main);
        }
    }

    @Test
    public void backAsTheCarIsAssignedAfterAndroidsFirstOnAvailableLeavesAFreshFormForTheNextOrder() throws Exception {
        TestSupport.signIn(backend, "+15550001234");
        // goOnline is called before the main screen opens.
        TestSupport.goOnline(RuntimeEnvironment.getApplication());
        try (ActivityController<MainActivity> main = TestSupport.openMainScreen()) {
            Intent orderScreen = TestSupport.orderFromMainScreen(main.get());
            // The main screen is paused before the order screen starts and stopped after it,
            // matching the order Android uses when one activity starts another.
            main.pause();
            ActivityController<SelectCrewActivity> screen = TestSupport.sendOrderAfterTheFirstOnAvailable(orderScreen);
            main.stop();
            SelectCrewActivity activity = screen.get();
            // Kept so the second order can be shown to be a new one.
            long first = OrderController.getInstance().getActiveOrder().getOrderId();
            backend.advanceClock(15);
            TestSupport.waitUntilShown(activity.findViewById(R.id.select_crew_activity_main_container), "The car is assigned");
            // Back at once; the screens move a moment apart, as Android moves them.
            TestSupport.pressBack(activity);
            TestSupport.idleStep();
            screen.pause();
            main.restart().resume();
            TestSupport.idleStep();
            screen.stop().destroy();
            TestSupport.aMomentsLook();
            // The order is left, and a second one goes out from the fresh form.
            assertNull(OrderController.getInstance().getActiveOrder());
            try (ActivityController<SelectCrewActivity> second = TestSupport.sendOrder(TestSupport.orderFromMainScreen(main.get()))) {
                // A different id shows that a new order was created rather than the first one
                // being resumed.
                assertNotEquals(first, OrderController.getInstance().getActiveOrder().getOrderId());
            }
        }
    }

    @Test
    public void theCarOfATryWhoseNewCostIsCancelledIsNotChosenOnTheNextTry() throws Exception {
        TestSupport.signIn(backend, "+15550001234");
        try (ActivityController<MainActivity> controller = TestSupport.openMainScreen()) {
            MainActivity main = controller.get();
            // Maria's car is chosen after the cost rose since the estimate; the new cost is cancelled.
            try (ActivityController<SelectCrewActivity> screen = Robolectric.buildActivity(SelectCrewActivity.class,
                    TestSupport.orderFromMainScreen(main)).setup()) {
                SelectCrewActivity activity = screen.get();
                View sheet = activity.findViewById(R.id.select_crew_activity_main_container);
                swipeTo(sheet, "Maria");
                // Raising a base price on the backend after the crew's page is shown makes the
                // cost at choosing differ from the estimate, which brings up the cost-changed
                // dialog.
                backend.setBasePrice(1, 130);
                TestSupport.tap(TestSupport.viewWithText(sheet, activity.getString(R.string.swipe_pager_choose_crew)));
                Fragment dialog = TestSupport.shownFragment(activity, "ORDER_COST_CHANGED_DIALOG_TAG");
                // The negative button declines the new cost, and the order screen finishes without
                // an order.
                TestSupport.tap(dialog.getView().findViewById(R.id.order_negative_btn));
                assertTrue(activity.isFinishing());
            }
            // The next try's screen shows no car chosen: its Order waits for one.
            TestSupport.pressOrder(main);
            try (ActivityController<SelectCrewActivity> screen = Robolectric.buildActivity(SelectCrewActivity.class,
                    TestSupport.orderScreenStarted(main)).setup()) {
                SelectCrewActivity activity = screen.get();
                TestSupport.waitUntilShown(activity.findViewById(R.id.select_crew_activity_main_container), "Maria");
                View panel = activity.findViewById(R.id.select_crew_activity_bottom_container);
                // The panel shows no driver and its Order button is disabled, so the crew chosen
                // on the cancelled try was cleared.
                assertFalse(shows(panel, "Maria"));
                assertFalse(TestSupport.viewWithText(panel, activity.getString(R.string.create_order_btn_text)).isEnabled());
            }
        }
    }

    @Test
    @Config(qualifiers = "h800dp") // the form's class rows on the screen
    public void aCarChosenOnAScreenLeftByBackGoesWithNoOtherOrderAndTheFormKeepsItsClasses() throws Exception {
        TestSupport.signIn(backend, "+15550001234");
        try (ActivityController<MainActivity> controller = TestSupport.openMainScreen()) {
            MainActivity main = controller.get();
            // On the Economy order screen Maria's car is chosen from the crews' list; then Back.
            try (ActivityController<SelectCrewActivity> screen = Robolectric.buildActivity(SelectCrewActivity.class,
                    TestSupport.orderFromMainScreen(main)).setup()) {
                SelectCrewActivity activity = screen.get();
                View sheet = activity.findViewById(R.id.select_crew_activity_main_container);
                TestSupport.waitUntilShown(sheet, "Maria");
                // Dragging the sheet up 400 pixels opens it far enough to show the crews' list,
                // where the driver's row is tapped.
                TestSupport.dragUp(sheet, 400);
                TestSupport.tap(TestSupport.viewWithText(activity.findViewById(R.id.available_crews_pager_view), "Maria"));
                // The tap alone records the selection in OrderController, before any order is
                // sent.
                assertEquals(502, OrderController.getInstance().getSelectedCrew().getId());
                TestSupport.pressBack(activity);
                assertTrue(activity.isFinishing());
            }
            // The form shows its classes again; a Comfort order is made.
            View classes = main.findViewById(R.id.main_menu_crew_types);
            // The class rows must be back on the form before Comfort can be tapped; the h800dp
            // qualifier gives them room on screen.
            TestSupport.waitUntilShown(classes, "Comfort");
            TestSupport.tap(TestSupport.viewWithText(classes, "Comfort"));
            TestSupport.pressOrder(main);
            try (ActivityController<SelectCrewActivity> screen = Robolectric.buildActivity(SelectCrewActivity.class,
                    TestSupport.orderScreenStarted(main)).setup()) {
                SelectCrewActivity activity = screen.get();
                View sheet = activity.findViewById(R.id.select_crew_activity_main_container);
                TestSupport.waitUntilShown(sheet, "Ivan");
                // No car is chosen for it yet: its Order waits for one, and Ivan's car is chosen.
                assertFalse(TestSupport.viewWithText(activity.findViewById(R.id.select_crew_activity_bottom_container),
                        activity.getString(R.string.create_order_btn_text)).isEnabled());
                TestSupport.tap(TestSupport.viewWithText(sheet, activity.getString(R.string.swipe_pager_choose_crew)));
                // As in the other tests, the order must reach "new" before the clock is moved for
                // assignment.
                TestSupport.waitForState("new");
                backend.advanceClock(15);
                TestSupport.waitForTexts(sheet, "The car is assigned", "Skoda Octavia, C789DE", "Ivan");
            }
        }
    }

    /** Swipes the crews' pager on to the driver's page, once the crews are listed. */
    private static ViewPager swipeTo(View sheet, String driver) {
        // The same pager is returned even when it was found after several polls, since waitUntil
        // only repeats the lambda.
        ViewPager pager = crewsPager(sheet.findViewById(R.id.horizontal_swipe_stack_view));
        TestSupport.waitUntil(() -> {
            TestSupport.idleStep();
            // Each poll makes at most one pass of getCount() pages. While the adapter is still
            // null the pass returns false, and waitUntil polls again.
            for (int i = 0; pager.getAdapter() != null && i < pager.getAdapter().getCount(); i++) {
                if (shows(pageOnScreen(pager), driver)) {
                    return true;
                }
                // A swipe to the next page.
                pager.setCurrentItem((pager.getCurrentItem() + 1) % pager.getAdapter().getCount(), false);
                TestSupport.idleStep();
            }
            return false;
        });
        return pager;
    }

    /** A tap on the page the pager shows. */
    private static void tap(ViewPager pager) {
        // DOWN and UP come at the pager's centre 50 ms apart with no move in between, so the pager
        // takes them as a tap rather than a swipe.
        long now = SystemClock.uptimeMillis();
        float x = pager.getWidth() / 2f;
        float y = pager.getHeight() / 2f;
        pager.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        pager.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
        TestSupport.idleStep();
    }

    /** The choose line under the crews' pager. */
    private static void choose(View sheet) {
        // performClick fires the choose line's click handler directly, without touch events.
        TestSupport.viewWithText(sheet, sheet.getContext().getString(R.string.swipe_pager_choose_crew)).performClick();
    }

    /**
     * Returns the first ViewPager found depth first, or null if there is none. For a view that is
     * not a ViewGroup the loop does not run.
     */
    private static ViewPager crewsPager(View view) {
        if (view instanceof ViewPager) {
            return (ViewPager) view;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            ViewPager pager = crewsPager(((ViewGroup) view).getChildAt(i));
            if (pager != null) {
                return pager;
            }
        }
        return null;
    }

    /** The page the pager shows now: the one scrolled to. */
    private static View pageOnScreen(ViewPager pager) {
        for (int i = 0; i < pager.getChildCount(); i++) {
            // The page on screen is the one whose left edge equals the pager's scroll offset. For
            // example, with a width of 1080 and no page margin, page 2 has left 2160 when scrollX
            // is 2160. In the middle of a scroll no page matches, and the result is null.
            if (pager.getChildAt(i).getLeft() == pager.getScrollX()) {
                return pager.getChildAt(i);
            }
        }
        return null;
    }

    /**
     * A null view gives false, and the AssertionError that viewWithText throws when the text is
     * absent is turned into false.
     */
    private static boolean shows(View view, String text) {
        try {
            return view != null && TestSupport.viewWithText(view, text) != null;
        } catch (AssertionError notShown) {
            return false;
        }
    }
}
