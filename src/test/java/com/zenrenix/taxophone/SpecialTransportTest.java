/*
 * Exercises special transport ordering from MainActivity. openSpecialTransport fills the route and
 * switches to the special crew type, and clicking a work type row lists its vehicles. Pressing
 * order then leads bundleStatusStarted to capture the BundlesStatusActivity intent, which a test
 * builds to follow or cancel the bundle. setUp starts the backend, clears the JaldaToController
 * singleton, allows PHONE for the feature and signs in; tearDown stops the backend and clears the
 * singleton again, so nothing carries into the next test. Tests check both the views and what the
 * backend recorded for PHONE, such as vehicle ids, start times and order states. Five of the six
 * tests set a tall screen qualifier so the vehicle list has room to lay out its rows.
 */
package com.zenrenix.taxophone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.github.florent37.singledateandtimepicker.SingleDateAndTimePicker;
import com.zenrenix.taxophone.provider.special_transport_provider.models.JaldaToOrder;
import com.zenrenix.taxophone.view.activities.BundlesStatusActivity;
import com.zenrenix.taxophone.view.activities.MainActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Field;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import api.ApiClient;
import app.jaldato.JaldaToController;
import app.vtm.VtmGroupManager;
import backend.TaxiBackendStub;
import settings.AppSettings;

/**
 * Special transport on the main screen: a work type, the vehicles offered for it with their
 * times, the bundle ordered, and its orders followed, or the bundle canceled, on the bundle status
 * screen.
 */
@RunWith(RobolectricTestRunner.class)
public class SpecialTransportTest {
    /**
     * Backend lookups such as bundleVehiclesOf and bundleStartsOf are keyed by this phone.
     */
    private static final String PHONE = "+15550007777";
    private TaxiBackendStub backend;

    @Before
    public void setUp() throws Exception {
        backend = TestSupport.startBackend();
        // Cleared before the phone is allowed and signed in, so a controller left over from an
        // earlier test in the same process is not reused.
        resetJaldaTo();
        backend.setJaldaToAllowed(PHONE, true);
        TestSupport.signIn(backend, PHONE);
    }

    @After
    public void tearDown() throws ReflectiveOperationException {
        backend.stop();
        // Cleared after the backend stops, so bundle data from this test is not seen by the next
        // one.
        resetJaldaTo();
    }

    /** The special transport controller keeps its bundles and mode in a singleton of its own. */
    private static void resetJaldaTo() throws ReflectiveOperationException {
        // The field name must match the controller's declaration, or getDeclaredField throws
        // NoSuchFieldException and setUp fails.
        Field instance = JaldaToController.class.getDeclaredField("instance");
        instance.setAccessible(true);
        // A null target is accepted because the field is static.
        instance.set(null, null);
    }

    @Test
    @Config(qualifiers = "h800dp") // a phone's height, so the menu has room for the vehicles
    public void bundleOfTwoVehiclesIsOrderedAndItsOrdersFollowed() {
        try (ActivityController<MainActivity> controller = TestSupport.openMainScreen()) {
            MainActivity main = controller.get();
            RecyclerView workTypes = openSpecialTransport(main);
            // The first work type is clicked; the wait below expects its three vehicles in exactly
            // this order.
            workTypes.getChildAt(0).performClick();
            RecyclerView vehicles = main.findViewById(R.id.tech_list_recycler);
            TestSupport.waitUntil(() -> {
                TestSupport.idleStep();
                return vehicleNames(vehicles).equals(List.of("Excavator", "Crane truck", "Dump truck"));
            });
            // Each vehicle shows the time it is booked for.
            String time = ((TextView) vehicles.getChildAt(0).findViewById(R.id.time_status)).getText().toString();
            // The actual text is passed as the failure message so a mismatch shows what was
            // displayed.
            assertTrue(time, time.startsWith(main.getString(R.string.sp_trans_time_group_start_time)));
            Intent next = orderWithoutTheCraneTruck(main, vehicles);
            // Exactly one bundle must be recorded, holding vehicle ids 701 and 703 in that order,
            // with the removed row's vehicle not among them.
            assertEquals(List.of(List.of(701L, 703L)), backend.bundleVehiclesOf(PHONE));

            // Nested try-with-resources closes the status screen before the main screen's
            // controller.
            try (ActivityController<BundlesStatusActivity> status =
                         Robolectric.buildActivity(BundlesStatusActivity.class, next).setup()) {
                View screen = status.get().getWindow().getDecorView();
                waitForOrders(screen, "Looking for a crew");
                // Each clock advance on the backend must move both orders to the next state;
                // waitForOrders requires the two rows to agree.
                backend.advanceClock(15);
                waitForOrders(screen, "A crew is on the way");
                backend.advanceClock(30);
                waitForOrders(screen, "The crew is waiting for you");
            }
        }
    }

    @Test
    @Config(qualifiers = "h800dp")
    public void bundleCanceledOnItsStatusScreenIsLeftForTheMainScreen() throws Exception {
        try (ActivityController<MainActivity> controller = TestSupport.openMainScreen()) {
            MainActivity main = controller.get();
            // A bundle of two orders: the excavator and the dump truck.
            openSpecialTransport(main).getChildAt(0).performClick();
            RecyclerView vehicles = main.findViewById(R.id.tech_list_recycler);
            TestSupport.waitUntil(() -> {
                TestSupport.idleStep();
                return vehicleNames(vehicles).size() == 3;
            });
            Intent next = orderWithoutTheCraneTruck(main, vehicles);
            // The bundle id is read before the status screen opens, so its orders can still be
            // fetched after that screen has finished.
            long bundleId = JaldaToController.getInstance().getOrderBundleId();

            try (ActivityController<BundlesStatusActivity> status =
                         Robolectric.buildActivity(BundlesStatusActivity.class, next).setup()) {
                BundlesStatusActivity screen = status.get();
                // Both conditions are needed before clicking: the cancel view must be shown, and
                // the controller must already hold a current order.
                TestSupport.waitUntil(() -> {
                    TestSupport.idleStep();
                    View cancel = screen.findViewById(R.id.jalda_to_bottom_cancel);
                    return cancel != null && cancel.isShown() && JaldaToController.getInstance().getCurrentOrder() != null;
                });
                screen.findViewById(R.id.jalda_to_bottom_cancel).performClick();
                TestSupport.idleStep();
                // button1 is the dialog's positive button, used here to confirm the cancellation
                // question.
                ShadowDialog.getLatestDialog().findViewById(android.R.id.button1).performClick();
                TestSupport.waitUntil(() -> {
                    TestSupport.idleStep();
                    return screen.isFinishing();
                });
                assertEquals(MainActivity.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
                // The last dialog shown is the question: no error followed it.
                TestSupport.viewWithText(ShadowDialog.getLatestDialog().getWindow().getDecorView(),
                        screen.getString(R.string.special_transport_close_unable_to_cancel_bundle_warning_title));
            }
            // Queries the backend through the app's own ApiClient, with the stored token and
            // current group key; body() carries the bundle's orders.
            List<JaldaToOrder> orders = ApiClient.getInstance().getOrderBundleOrders(AppSettings.getInstance().getToken(),
                    bundleId, VtmGroupManager.getInstance().getCurrentVtmKey()).body();
            // Assumes exactly the two orders created above, at indices 0 and 1.
            assertEquals(List.of("aborted", "aborted"), List.of(orders.get(0).getState(), orders.get(1).getState()));
        }
    }

    @Test
    @Config(qualifiers = "h800dp")
    public void aBusyVehicleIsOrderedAtTheNearestTimeItIsFree() {
        try (ActivityController<MainActivity> controller = TestSupport.openMainScreen()) {
            MainActivity main = controller.get();
            // A first bundle takes the crane truck for lifting, two hours from now.
            craneTruckForLifting(main);
            // bundleStatusStarted consumes started intents up to the status screen, so the later
            // wait at the second order sees only intents started after this one.
            TestSupport.pressOrder(main);
            bundleStatusStarted(main);
            // Asked for again, the crane truck is busy: the nearest time it is free is offered.
            RecyclerView vehicles = craneTruckForLifting(main);
            View nearest = main.findViewById(R.id.tech_availability_time);
            TestSupport.waitUntil(() -> {
                TestSupport.idleStep();
                return nearest.isShown();
            });
            // Choosing the offered time must turn the first vehicle's status into the "available"
            // text before ordering continues.
            TestSupport.tap(nearest);
            TestSupport.waitUntil(() -> {
                TestSupport.idleStep();
                return main.getString(R.string.special_transport_create_order_tech_available).equals(
                        ((TextView) vehicles.getChildAt(0).findViewById(R.id.tech_status)).getText().toString());
            });
            // Read before ordering, then compared with the departure-clock text at the end.
            String workTime = ((TextView) main.findViewById(R.id.work_time)).getText().toString();
            TestSupport.pressOrder(main);
            // The checks then ask to confirm the pre-order's time zone.
            TestSupport.confirmTimeZone(main);
            // Taken after confirmTimeZone; the latest dialog is then the time-zone question whose
            // text is checked further down.
            View question = ShadowDialog.getLatestDialog().getWindow().getDecorView();
            bundleStatusStarted(main);
            List<Long> starts = backend.bundleStartsOf(PHONE);
            // The second bundle must start two hours after the first, compared in whole seconds.
            // For example, a first start of 1,000,500 ms plus 7,200,000 gives 8,200,500, which
            // truncates to 8200, matching a second start of 8,200,000 ms.
            assertEquals((starts.get(0) + 2 * 3600_000L) / 1000, starts.get(1) / 1000);
            // The question and the menu name that time on the clock of the departure's zone
            // (Springfield's, UTC-6 by the stand-in).
            SimpleDateFormat departureClock = new SimpleDateFormat("dd.MM.yyyy HH:mm", Locale.getDefault());
            // A fixed zone makes the expected text independent of the zone of the machine running
            // the test.
            departureClock.setTimeZone(TimeZone.getTimeZone("GMT-06:00"));
            String departure = departureClock.format(new Date(starts.get(1)));
            // The message resource is formatted with the departure time and the zone label, and
            // the question must show exactly that text.
            TestSupport.viewWithText(question, main.getString(R.string.timezone_dialog_warning_mgs, departure, "UTC-06:00 UTC-06:00"));
            assertTrue(workTime, workTime.startsWith(departure));
        }
    }

    @Test
    @Config(qualifiers = "h800dp")
    public void theBundlesStatusSheetFollowsTheFingerAndFinishesTheOrderTapped() throws Exception {
        try (ActivityController<MainActivity> controller = TestSupport.openMainScreen()) {
            MainActivity main = controller.get();
            craneTruckForLifting(main);
            TestSupport.pressOrder(main);
            Intent next = bundleStatusStarted(main);
            try (ActivityController<BundlesStatusActivity> status =
                         Robolectric.buildActivity(BundlesStatusActivity.class, next).setup()) {
                BundlesStatusActivity screen = status.get();
                View sheet = screen.findViewById(R.id.top_container);
                TestSupport.waitUntilShown(sheet, "Looking for a crew");
                // A finger on the sheet's top line, moved up by 100 px: the line goes up with it.
                TextView line = TestSupport.viewWithText(sheet, "Looking for a crew");
                // The first window position is the baseline for both the drag and the final offset
                // check.
                int[] at = new int[2];
                line.getLocationInWindow(at);
                // Sends six events 5 px inside the line: a DOWN at moved 0, then MOVEs at 20, 40,
                // 60, 80 and 100 px above it.
                for (int moved = 0; moved <= 100; moved += 20) {
                    TestSupport.touch(line, moved == 0 ? MotionEvent.ACTION_DOWN : MotionEvent.ACTION_MOVE, at[0] + 5, at[1] + 5 - moved);
                }
                TestSupport.idleStep();
                int[] lifted = new int[2];
                line.getLocationInWindow(lifted);
                // The line must have followed the finger by exactly 100 px.
                assertEquals(at[1] - 100, lifted[1]);
                // Lifts the finger at the last move's point (5 - 100 = -95).
                TestSupport.touch(line, MotionEvent.ACTION_UP, at[0] + 5, at[1] - 95);
                // With the client inside, "Finish the order" finishes it at the stand-in.
                backend.advanceClock(70);
                TestSupport.waitUntilShown(sheet, screen.getString(R.string.special_transport_finish_order));
                TestSupport.tap(TestSupport.viewWithText(sheet, screen.getString(R.string.special_transport_finish_order)));
                TestSupport.waitUntil(() -> {
                    TestSupport.idleStep();
                    // An IOException from the call is rethrown as an AssertionError, so a network
                    // failure ends the wait at once instead of being retried.
                    try {
                        return "finished".equals(ApiClient.getInstance().getOrderBundleOrders(AppSettings.getInstance().getToken(),
                                JaldaToController.getInstance().getOrderBundleId(), VtmGroupManager.getInstance().getCurrentVtmKey()).body().get(0).getState());
                    } catch (java.io.IOException e) {
                        throw new AssertionError(e);
                    }
                });
            }
        }
    }

    @Test
    @Config(qualifiers = "h1100dp") // the wheel's Done on the screen under the vehicles
    public void aPickUpTimeSetOnTheWheelAfterTheVehiclesIsTheBundlesStart() {
        try (ActivityController<MainActivity> controller = TestSupport.openMainScreen()) {
            MainActivity main = controller.get();
            RecyclerView vehicles = craneTruckForLifting(main);
            // The pick-up time on the form's wheel, later than the first it offers.
            TestSupport.tap(main.findViewById(R.id.main_menu_open_pre_order));
            TestSupport.tap(main.findViewById(R.id.requirements_switch));
            SingleDateAndTimePicker wheel = main.findViewById(R.id.requirements_datetime);
            // Taps the wheel's last child, which changes its date; the date read next is the one
            // the bundle must start at.
            TestSupport.tap(wheel.getChildAt(wheel.getChildCount() - 1));
            String picked = new SimpleDateFormat("dd.MM.yyyy HH:mm", Locale.getDefault()).format(wheel.getDate());
            TestSupport.tap(main.findViewById(R.id.main_menu_confirm));
            // The form is back with its work types and the crane truck, asked for at that time.
            String from = main.getString(R.string.sp_trans_time_group_start_time) + " " + picked;
            TestSupport.waitUntil(() -> {
                TestSupport.idleStep();
                return main.findViewById(R.id.main_menu_work_types).isShown() && vehicles.isShown()
                        && vehicleNames(vehicles).equals(List.of("Crane truck"))
                        && ((TextView) vehicles.getChildAt(0).findViewById(R.id.time_status)).getText().toString().startsWith(from);
            });
            String workTime = ((TextView) main.findViewById(R.id.work_time)).getText().toString();
            assertTrue(workTime, workTime.startsWith(picked));
            TestSupport.pressOrder(main);
            TestSupport.confirmTimeZone(main);
            bundleStatusStarted(main);
            // The bundle starts then, on the departure's clock (Springfield's, UTC-6 by the stand-in).
            SimpleDateFormat departureClock = new SimpleDateFormat("dd.MM.yyyy HH:mm", Locale.getDefault());
            departureClock.setTimeZone(TimeZone.getTimeZone("GMT-06:00"));
            // The backend's first start, shown on the GMT-06:00 clock, must read exactly as the
            // picked text.
            assertEquals(picked, departureClock.format(new Date(backend.bundleStartsOf(PHONE).get(0))));
        }
    }

    @Test
    public void bundleWithNoVehicleChosenIsRefused() {
        try (ActivityController<MainActivity> controller = TestSupport.openMainScreen()) {
            MainActivity main = controller.get();
            openSpecialTransport(main);
            // No work type picked: no vehicle is offered or chosen, and the order is refused.
            TestSupport.pressOrder(main);
            String refused = main.getString(R.string.available_crews_status_create_order_error_message);
            // viewWithText throws until the refusal text exists, so an AssertionError here only
            // means the text has not appeared yet.
            TestSupport.waitUntil(() -> {
                TestSupport.idleStep();
                try {
                    return TestSupport.viewWithText(main.getWindow().getDecorView(), refused).isShown();
                } catch (AssertionError notYet) {
                    return false;
                }
            });
            // An empty list means the backend recorded no bundle at all for PHONE.
            assertEquals(List.of(), backend.bundleVehiclesOf(PHONE));
            Intent next;
            // Drains every intent started so far; none of them may be the bundle status screen.
            while ((next = shadowOf(main).getNextStartedActivity()) != null) {
                assertNotEquals(BundlesStatusActivity.class.getName(), next.getComponent().getClassName());
            }
        }
    }

    /** The special crew type on the main screen's switch, then its work types listed. */
    private static RecyclerView openSpecialTransport(MainActivity main) {
        // The route is filled first; the special type is then chosen by its label text on the
        // switch.
        TestSupport.fillRoute(main);
        TestSupport.viewWithText(main.findViewById(R.id.crew_types_switch),
                main.getString(R.string.crew_types_switch_special)).performClick();
        RecyclerView workTypes = main.findViewById(R.id.main_menu_work_types);
        TestSupport.waitUntil(() -> {
            TestSupport.idleStep();
            // Exactly two work types are required, because callers click index 0 and index 1.
            return workTypes.isShown() && workTypes.getChildCount() == 2;
        });
        return workTypes;
    }

    /** Takes the crane truck off the vehicles listed and orders the rest; returns the bundle status screen it opens. */
    private static Intent orderWithoutTheCraneTruck(MainActivity main, RecyclerView vehicles) {
        // Index 1 assumes the Excavator, Crane truck, Dump truck order that the callers wait for.
        vehicles.getChildAt(1).findViewById(R.id.remove_tech).performClick();
        TestSupport.waitUntil(() -> {
            TestSupport.idleStep();
            return vehicleNames(vehicles).equals(List.of("Excavator", "Dump truck"));
        });
        TestSupport.pressOrder(main);
        return bundleStatusStarted(main);
    }

    /** Lifting picked on the special crew type: its one vehicle, the crane truck, listed. */
    private static RecyclerView craneTruckForLifting(MainActivity main) {
        // Index 1 is the second work type; the wait requires it to list the crane truck alone.
        openSpecialTransport(main).getChildAt(1).performClick();
        RecyclerView vehicles = main.findViewById(R.id.tech_list_recycler);
        TestSupport.waitUntil(() -> {
            TestSupport.idleStep();
            return vehicleNames(vehicles).equals(List.of("Crane truck"));
        });
        return vehicles;
    }

    /** Waits until the main screen opens the bundle status screen; returns its intent. */
    private static Intent bundleStatusStarted(MainActivity main) {
        // A one-element array lets the lambda hand the matched intent out.
        Intent[] next = new Intent[1];
        TestSupport.waitUntil(() -> {
            TestSupport.idleStep();
            next[0] = shadowOf(main).getNextStartedActivity();
            // Intents for other activities are consumed and dropped while polling.
            return next[0] != null && BundlesStatusActivity.class.getName().equals(next[0].getComponent().getClassName());
        });
        return next[0];
    }

    /**
     * Reads only the rows the RecyclerView has laid out as children, so rows off screen are
     * missing; this is why the tests use tall screens.
     */
    private static List<String> vehicleNames(RecyclerView vehicles) {
        List<String> names = new ArrayList<>();
        for (int i = 0; i < vehicles.getChildCount(); i++) {
            names.add(((TextView) vehicles.getChildAt(i).findViewById(R.id.tech_name)).getText().toString());
        }
        return names;
    }

    /**
     * Waits until the screen's list holds the bundle's two orders, both in the state (the list
     * shows the selected one, the other behind "More orders").
     */
    private static void waitForOrders(View screen, String state) {
        // One list is reused and cleared on each poll, so it holds only the rows of the latest
        // pass.
        List<String> rows = new ArrayList<>();
        TestSupport.waitUntil(() -> {
            TestSupport.idleStep();
            rows.clear();
            collectOrderRows(screen, rows);
            // Exactly two rows are required, each containing " · " followed by the state.
            return rows.size() == 2 && rows.stream().allMatch(row -> row.contains(" · " + state));
        });
    }

    /**
     * Walks the view tree depth-first and collects every TextView whose text starts with "Order
     * No.", shown or not.
     */
    private static void collectOrderRows(View view, List<String> rows) {
        if (view instanceof TextView && ((TextView) view).getText().toString().startsWith("Order No.")) {
            rows.add(((TextView) view).getText().toString());
        }
        if (view instanceof android.view.ViewGroup) {
            for (int i = 0; i < ((android.view.ViewGroup) view).getChildCount(); i++) {
                collectOrderRows(((android.view.ViewGroup) view).getChildAt(i), rows);
            }
        }
    }
}
