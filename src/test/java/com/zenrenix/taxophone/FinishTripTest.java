package com.zenrenix.taxophone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.DialogInterface;
import android.app.Activity;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Rect;
import android.net.Uri;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.RatingBar;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.JsonObject;
import com.zenrenix.taxophone.provider.order_provider.models.order_models.CreatedOrder;
import com.zenrenix.taxophone.view.activities.FinishOrderActivity;
import com.zenrenix.taxophone.view.activities.MainActivity;
import com.zenrenix.taxophone.view.activities.SelectCrewActivity;
import com.zenrenix.taxophone.view.view.main_menu.LinkToOtherOptionView;
import com.zenrenix.taxophone.view.view.order_finish.AwardView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import app.order.OrderController;
import backend.TaxiBackendStub;
import io.reactivex.plugins.RxJavaPlugins;
import io.reactivex.schedulers.TestScheduler;
import payment.checkout.PaymentCoordinator;

/**
 * A trip the stand-in finishes opens the finish screen, which shows the trip's figures and sends
 * the client's feedback.
 */
@RunWith(RobolectricTestRunner.class)
public class FinishTripTest {
    private TaxiBackendStub backend;
    private ActivityController<MainActivity> main;
    private ActivityController<SelectCrewActivity> orderScreen;

    @Before
    public void setUp() throws Exception {
        backend = TestSupport.startBackend();
    }

    @After
    public void tearDown() {
        if (orderScreen != null) {
            orderScreen.close();
        }
        if (main != null) {
            main.close();
        }
        backend.stop();
    }

    /** Orders a trip, lets the stand-in finish it and opens the finish screen the order screen starts. */
    private ActivityController<FinishOrderActivity> finishedTrip() throws Exception {
        TestSupport.signIn(backend, "+15550001234");
        main = TestSupport.openMainScreen();
        return finishedTripFromTheMainScreen();
    }

    /** The trip ordered from the main screen already open, finished by the stand-in: its finish screen. */
    private ActivityController<FinishOrderActivity> finishedTripFromTheMainScreen() {
        orderScreen = TestSupport.sendOrder(TestSupport.orderFromMainScreen(main.get()));
        return finishScreen();
    }

    /** Lets the stand-in finish the order screen's trip and opens the finish screen the order screen starts. */
    private ActivityController<FinishOrderActivity> finishScreen() {
        SelectCrewActivity activity = orderScreen.get();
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
        assertEquals("finished", OrderController.getInstance().getActiveOrder().getState());
        ActivityController<FinishOrderActivity> screen = Robolectric.buildActivity(FinishOrderActivity.class, finish[0]).setup();
        TestSupport.idleStep();
        return screen;
    }

    /** Presses the finish view's footer button, then waits until the screen is done. */
    private static void submitAndWaitForTheEnd(FinishOrderActivity screen) {
        screen.findViewById(R.id.finish_order_comment_and_button).performClick();
        TestSupport.waitUntil(() -> {
            TestSupport.idleStep();
            return screen.isFinishing();
        });
    }

    /**
     * A signed-in client's Lakeside trip, Shore Lane 9 -> Pine Street 21, with Omar (its class's
     * nearest crew) assigned, finished: the main screen the finish screen opens.
     */
    private MainActivity mainScreenAfterALakesideTrip() throws Exception {
        TestSupport.signIn(backend, "+15550001234");
        main = TestSupport.openMainScreen(2);
        TestSupport.fillRoute(main.get(), "Shore", "Shore Lane, 9", "Pine 21", "Pine Street, 21");
        TestSupport.waitForCost(main.get());
        TestSupport.pressOrder(main.get());
        orderScreen = TestSupport.sendOrder(TestSupport.orderScreenStarted(main.get()));
        backend.advanceClock(15);
        TestSupport.waitForTexts(orderScreen.get().findViewById(R.id.select_crew_activity_main_container),
                "The car is assigned", "Hyundai Solaris, E321FG", "Omar");
        Intent mainAgain;
        try (ActivityController<FinishOrderActivity> finishScreen = finishScreen()) {
            submitAndWaitForTheEnd(finishScreen.get());
            mainAgain = shadowOf(finishScreen.get()).getNextStartedActivity();
        }
        orderScreen.close();
        main.close();
        main = TestSupport.mainScreen(mainAgain);
        return main.get();
    }

    @Test
    public void finishedTripOpensTheFinishScreenWithItsStatistics() throws Exception {
        try (ActivityController<FinishOrderActivity> finishScreen = finishedTrip()) {
            FinishOrderActivity finished = finishScreen.get();
            CreatedOrder order = OrderController.getInstance().getActiveOrder();
            assertTrue(order.getBill() > 0);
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

    @Test
    public void backOnTheDetailsAFingerOpenedClosesThemAndTheTripIsFollowedToItsFinish() throws Exception {
        TestSupport.signIn(backend, "+15550001234");
        main = TestSupport.openMainScreen();
        orderScreen = TestSupport.sendOrder(TestSupport.orderFromMainScreen(main.get()));
        SelectCrewActivity activity = orderScreen.get();
        View sheet = activity.findViewById(R.id.select_crew_activity_main_container);
        View details = activity.findViewById(R.id.order_detail_view);
        backend.advanceClock(15);
        // Each time a finger drags the details open, Back closes them to the status and the screen stays.
        for (String state : new String[]{"The car is assigned", "The car is waiting for you"}) {
            TestSupport.waitForTexts(sheet, state, "Toyota Camry, A123BC", "Alex");
            TestSupport.dragUp(sheet, 400);
            TestSupport.waitUntil(() -> {
                TestSupport.idleStep();
                return details.isShown();
            });
            TestSupport.pressBack(activity);
            TestSupport.waitForTexts(sheet, state, "Toyota Camry, A123BC", "Alex");
            assertFalse(details.isShown() || activity.isFinishing());
            // The polls go on: the car comes to the door.
            backend.advanceClock(30);
        }
        // The trip is followed to its finish screen.
        finishScreen().close();
    }

    @Test
    public void aPollAnsweredWithAnErrorLeavesTheTripFollowedToItsFinish() throws Exception {
        TestSupport.signIn(backend, "+15550001234");
        main = TestSupport.openMainScreen();
        orderScreen = TestSupport.sendOrder(TestSupport.orderFromMainScreen(main.get()));
        TestSupport.waitForAlexAssigned(backend, orderScreen.get());
        // The next poll is answered with the server's error: the polls go on to the trip's end.
        backend.failNextOrderState();
        finishScreen().close();
    }

    @Test
    public void theNetworkLostWithItsCallsFailingAndBackLeavesTheTripFollowedToItsFinish() throws Exception {
        TestSupport.signIn(backend, "+15550001234");
        TestSupport.goOnline(RuntimeEnvironment.getApplication());
        main = TestSupport.openMainScreen();
        orderScreen = TestSupport.sendOrder(TestSupport.orderFromMainScreen(main.get()));
        SelectCrewActivity activity = orderScreen.get();
        TestSupport.waitForAlexAssigned(backend, activity);
        // The network lost as a phone loses it, every call failing for 12 s (a poll among them), then back.
        TestSupport.networkLostFor12Seconds(backend, activity);
        // The trip is followed to its finish screen.
        finishScreen().close();
    }

    @Test
    @Config(qualifiers = "h800dp") // a phone's height, so the car classes' row has room for its names
    public void theOrderAfterATripGoesToNoCrewAndIsTimedByItsDeparturesClock() throws Exception {
        // A trip in Lakeside, eight hours behind UTC, with Omar's Economy car.
        // The main screen the finish screen opens: a Comfort pre-order for the latest time the wheel shows.
        MainActivity activity = mainScreenAfterALakesideTrip();
        // The search offers the last trip's addresses first, once read from the history: the route is picked from them.
        View menu = TestSupport.openSearch(activity);
        RecyclerView rows = menu.findViewById(R.id.address_recycler);
        TestSupport.waitUntilShown(rows, "Shore Lane, 9");
        TestSupport.pick(menu, "Shore Lane, 9");
        TestSupport.openSearch(activity);
        ((ViewGroup) menu.findViewById(R.id.arrival_address_container)).getChildAt(0).performClick();
        TestSupport.waitUntilShown(rows, "Pine Street, 21");
        TestSupport.pick(menu, "Pine Street, 21");
        TestSupport.waitForCost(activity);
        RecyclerView classes = activity.findViewById(R.id.main_menu_crew_types).findViewById(R.id.recycler);
        TestSupport.tap(TestSupport.viewWithText(classes, "Comfort"));
        Date picked = TestSupport.preOrderAtTheLatestTime(activity);
        TestSupport.pressOrder(activity);
        // The checks ask whether the order is meant by Lakeside's clock.
        TestSupport.confirmTimeZone(activity);
        orderScreen = Robolectric.buildActivity(SelectCrewActivity.class, TestSupport.orderScreenStarted(activity)).setup();
        // The screen tells the time by the departure's clock, as the wheel showed it.
        TextView message = orderScreen.get().findViewById(R.id.info_message);
        String expected = activity.getString(R.string.pre_order_accepted_message,
                new SimpleDateFormat("dd.MM.yyyy HH:mm", Locale.getDefault()).format(picked));
        TestSupport.waitUntil(() -> {
            TestSupport.idleStep();
            return expected.equals(message.getText().toString());
        });
        // No crew was named: the stand-in gives the order its class's crew, not the last trip's driver.
        long orderId = OrderController.getInstance().getActiveOrder().getOrderId();
        backend.advanceClock(15);
        TestSupport.waitUntil(() -> {
            TestSupport.idleStep();
            return backend.stateOf(orderId).has("crew_info");
        });
        assertEquals(503, backend.stateOf(orderId).getAsJsonObject("crew_info").get("crew_id").getAsInt());
    }

    @Test
    public void aLastTripsRowTappedBeforeTheSearchAnswersLeavesTheNextTapOnItsRow() throws Exception {
        MainActivity activity = mainScreenAfterALakesideTrip();
        // The last trip's rows listed, "Pine 21" typed, and its row tapped before the search answers.
        View menu = TestSupport.openSearch(activity);
        RecyclerView rows = menu.findViewById(R.id.address_recycler);
        TestSupport.waitUntilShown(rows, "Pine Street, 21");
        ((EditText) menu.findViewById(R.id.address_edit_input)).setText("Pine 21");
        TestSupport.tap(TestSupport.viewWithText(rows, "Pine Street, 21"));
        // A moment's look at the form: the search's answer comes meanwhile.
        TestSupport.aMomentsLook();
        TestSupport.openSearch(activity);
        TestSupport.tap(((ViewGroup) menu.findViewById(R.id.arrival_address_container)).getChildAt(0));
        TestSupport.waitUntilShown(rows, "Shore Lane, 9");
        TestSupport.tap(TestSupport.viewWithText(rows, "Shore Lane, 9"));
        List<String> route = new ArrayList<>();
        OrderController.getInstance().getUncreatedOrder().getAddresses().forEach(address -> route.add(address.getTitle()));
        assertEquals(List.of("Pine Street, 21", "Shore Lane, 9"), route);
    }

    @Test
    @Config(qualifiers = "h800dp") // a phone's height: the bonus section's Done on the screen
    public void bonusesPayAtMostATripsPriceAndTheNextTripWhatIsLeftOfThem() throws Exception {
        // Lake Cabs takes bonuses: 140 of the client's 150, chosen on the form for a trip of 117.
        TestSupport.signIn(backend, "+15550001234");
        main = TestSupport.openMainScreen(2);
        TestSupport.fillRoute(main.get(), "Shore", "Shore Lane, 9", "Pine 21", "Pine Street, 21");
        TestSupport.waitForCost(main.get());
        OrderEditCancelTest.chooseBonusesOnTheForm(main.get(), "140");
        Intent mainAgain = tripPaidWithBonuses("117.0", 117, 117);
        // The next trip, of 117, takes the 33 left and 84 in cash.
        orderScreen.close();
        main.close();
        main = TestSupport.mainScreen(mainAgain);
        TestSupport.fillRoute(main.get(), "Pine 21", "Pine Street, 21", "Shore", "Shore Lane, 9");
        TestSupport.waitForCost(main.get());
        tripPaidWithBonuses("33.0", 117, 33);
    }

    /**
     * The order button, the checks' bonus question naming the bonuses (yes), then the trip to its
     * end: its bill on the stand-in and on the finish screen; returns the main screen's intent
     * that the finish screen's button opens.
     */
    private Intent tripPaidWithBonuses(String named, double price, double bonus) {
        MainActivity activity = main.get();
        TestSupport.pressOrderPayingWithBonuses(activity, named);
        orderScreen = TestSupport.sendOrder(TestSupport.orderScreenStarted(activity));
        long orderId = OrderController.getInstance().getActiveOrder().getOrderId();
        try (ActivityController<FinishOrderActivity> finishScreen = finishScreen()) {
            FinishOrderActivity finished = finishScreen.get();
            assertEquals(price, backend.stateOf(orderId).get("bill").getAsDouble(), 0.001);
            assertEquals(bonus, backend.bonusOf(orderId), 0.001);
            PaymentCoordinator coordinator = PaymentCoordinator.getInstance();
            assertEquals(coordinator.formatSum(bonus), ((TextView) finished.findViewById(R.id.statistics_bonus_cost_value)).getText().toString());
            assertEquals(coordinator.formatSum(price - bonus), ((TextView) finished.findViewById(R.id.statistics_cost)).getText().toString());
            submitAndWaitForTheEnd(finished);
            return shadowOf(finished).getNextStartedActivity();
        }
    }

    @Test
    public void ratingWithACommentReachesTheBackend() throws Exception {
        try (ActivityController<FinishOrderActivity> finishScreen = finishedTrip()) {
            FinishOrderActivity finished = finishScreen.get();
            long orderId = OrderController.getInstance().getActiveOrder().getOrderId();
            ((RatingBar) finished.findViewById(R.id.finish_order_rating)).setRating(5f);
            finished.findViewById(R.id.finish_order_comment_link).performClick();
            ((EditText) finished.findViewById(R.id.order_comment)).setText("Great ride");
            // The first press keeps the comment, the second sends the feedback.
            finished.findViewById(R.id.finish_order_comment_and_button).performClick();
            submitAndWaitForTheEnd(finished);
            JsonObject feedback = backend.feedbackOf(orderId);
            assertEquals(5, feedback.get("rating").getAsInt());
            // The comment goes first, then a blank line and the chosen answers (none here).
            assertEquals("Great ride", feedback.get("comment").getAsString().trim());
            assertEquals(MainActivity.class.getName(),
                    shadowOf(finished).getNextStartedActivity().getComponent().getClassName());
        }
    }

    @Test
    public void withNoRatingNothingIsSent() throws Exception {
        try (ActivityController<FinishOrderActivity> finishScreen = finishedTrip()) {
            FinishOrderActivity finished = finishScreen.get();
            long orderId = OrderController.getInstance().getActiveOrder().getOrderId();
            submitAndWaitForTheEnd(finished);
            assertNull(backend.feedbackOf(orderId));
        }
    }

    @Test
    public void blackListingTheDriverOfAPoorTripReachesTheBackend() throws Exception {
        try (ActivityController<FinishOrderActivity> finishScreen = finishedTrip()) {
            FinishOrderActivity finished = finishScreen.get();
            CreatedOrder order = OrderController.getInstance().getActiveOrder();
            long crewId = order.getAssignedCrew().getId();
            assertFalse(backend.blackListedDriversOf("+15550001234").contains(crewId));
            ((RatingBar) finished.findViewById(R.id.finish_order_rating)).setRating(1f);
            finished.findViewById(R.id.universal_button).performClick();
            TestSupport.idleStep();
            ((androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog())
                    .getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            TestSupport.idleStep();
            submitAndWaitForTheEnd(finished);
            assertEquals("black", backend.feedbackOf(order.getOrderId())
                    .get("favorite_kind").getAsString());
            assertTrue(backend.blackListedDriversOf("+15550001234").contains(crewId));
        }
    }

    @Test
    @Config(qualifiers = "h800dp") // a phone's height: the screen's scroll can move
    public void aFingerDragsACardTripsStatisticsOpenAndATapOnTheDimClosesThem() throws Exception {
        TestSupport.signIn(backend, "+15550001234");
        TestSupport.linkCard("4111111111111111");
        TestSupport.linkCard("5500000000000004");
        main = TestSupport.openMainScreen();
        // The trip is paid with the second card, chosen on the form's payment list.
        main.get().findViewById(R.id.main_menu_open_payment).performClick();
        View payments = main.get().findViewById(R.id.payment_options_list_layout);
        TestSupport.waitUntil(() -> {
            TestSupport.idleStep();
            try {
                return TestSupport.viewWithText(payments, "**** 0004") != null;
            } catch (AssertionError notYet) {
                return false;
            }
        });
        TestSupport.tap(TestSupport.viewWithText(payments, "**** 0004"));
        try (ActivityController<FinishOrderActivity> finishScreen = finishedTripFromTheMainScreen()) {
            FinishOrderActivity finished = finishScreen.get();
            View details = finished.findViewById(R.id.statistics_detail_container);
            TextView paidBy = finished.findViewById(R.id.statistics_payment_type_name_lable);
            assertFalse(paidBy.getGlobalVisibleRect(new Rect()));
            // A finger on the statistics' foot moves 300 px up: the details open, the screen stays.
            dragUpFromTheFoot(finished.findViewById(R.id.finish_order_statistics), 5);
            TestSupport.waitUntil(() -> {
                TestSupport.idleStep();
                return paidBy.getGlobalVisibleRect(new Rect());
            });
            assertEquals(0, finished.findViewById(R.id.finish_order_scroll).getScrollY());
            assertEquals(finished.getString(R.string.order_statistics_card_new), paidBy.getText().toString());
            // A tap on the dimmed screen closes them, and the stars are in sight again.
            View dim = finished.findViewById(R.id.finish_order_statistics_background);
            TestSupport.tap(dim);
            TestSupport.idleStep();
            assertEquals(View.GONE, dim.getVisibility());
            assertEquals(0, details.getHeight());
            assertTrue(finished.findViewById(R.id.finish_order_rating).getGlobalVisibleRect(new Rect()));
        }
    }

    /** The finish screen's tip link tapped: waits until the tip view is in and its footer offers the tip. */
    private static void openTheTipView(FinishOrderActivity finished) {
        ((LinkToOtherOptionView) finished.findViewById(R.id.finish_order_award_link)).getClickable().performClick();
        TestSupport.waitUntil(() -> {
            TestSupport.idleStep();
            try {
                return TestSupport.viewWithText(finished.findViewById(R.id.finish_order_comment_and_button),
                        finished.getString(R.string.tips_bnt_title)) != null;
            } catch (AssertionError notYet) {
                return false;
            }
        });
    }

    /** A finger put down the given pixels above the view's foot moves 300 px up, 30 px a step. */
    private static void dragUpFromTheFoot(View view, int above) {
        int[] at = new int[2];
        view.getLocationInWindow(at);
        float x = at[0] + view.getWidth() / 2f;
        float y = at[1] + view.getHeight() - above;
        TestSupport.touch(view, MotionEvent.ACTION_DOWN, x, y);
        for (int i = 1; i <= 10; i++) {
            TestSupport.touch(view, MotionEvent.ACTION_MOVE, x, y - i * 30);
        }
        TestSupport.touch(view, MotionEvent.ACTION_UP, x, y - 300);
    }

    /** Picks a 4x4 picture for the feedback, as the photo picker returns it. */
    private static void pickPhoto(FinishOrderActivity finished) throws Exception {
        finished.findViewById(R.id.order_statistics_add_photo).performClick();
        java.io.File picture = java.io.File.createTempFile("trip", ".png");
        javax.imageio.ImageIO.write(new java.awt.image.BufferedImage(4, 4, java.awt.image.BufferedImage.TYPE_INT_RGB),
                "png", picture);
        shadowOf(finished).receiveResult(shadowOf(finished).getNextStartedActivityForResult().intent,
                Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picture)));
        TestSupport.idleStep();
    }

    @Test
    public void aPickedPhotoIsSentWithItsTripsFeedbackOnly() throws Exception {
        try (ActivityController<FinishOrderActivity> finishScreen = finishedTrip()) {
            FinishOrderActivity finished = finishScreen.get();
            long orderId = OrderController.getInstance().getActiveOrder().getOrderId();
            ((RatingBar) finished.findViewById(R.id.finish_order_rating)).setRating(2f);
            pickPhoto(finished);
            submitAndWaitForTheEnd(finished);
            assertEquals(2, backend.feedbackOf(orderId).get("rating").getAsInt());
            assertEquals(1, backend.feedbackPhotoCount(orderId));
        }
        orderScreen.close();
        main.close();
        try (ActivityController<FinishOrderActivity> finishScreen = finishedTrip()) {
            FinishOrderActivity finished = finishScreen.get();
            long orderId = OrderController.getInstance().getActiveOrder().getOrderId();
            // The statistics say how the trip was paid (in cash, as the stand-in reports it).
            assertEquals(View.VISIBLE, finished.findViewById(R.id.statistics_payment_type_value).getVisibility());
            ((RatingBar) finished.findViewById(R.id.finish_order_rating)).setRating(2f);
            submitAndWaitForTheEnd(finished);
            assertEquals(2, backend.feedbackOf(orderId).get("rating").getAsInt());
            assertEquals(0, backend.feedbackPhotoCount(orderId));
        }
    }

    @Test
    @Config(qualifiers = "h800dp") // a phone's height: the scrolled part shows the photos once moved up
    public void aTappedFeedbackPhotoGoesToThePictureViewerThroughTheAppsProvider() throws Exception {
        try (ActivityController<FinishOrderActivity> finishScreen = finishedTrip()) {
            FinishOrderActivity finished = finishScreen.get();
            // The phone has an app that shows pictures.
            ComponentName gallery = new ComponentName("com.example.gallery", "com.example.gallery.Viewer");
            shadowOf(finished.getPackageManager()).addActivityIfNotPresent(gallery);
            IntentFilter pictures = new IntentFilter(Intent.ACTION_VIEW);
            pictures.addCategory(Intent.CATEGORY_DEFAULT);
            pictures.addDataType("image/*");
            shadowOf(finished.getPackageManager()).addIntentFilterForActivity(gallery, pictures);
            ((RatingBar) finished.findViewById(R.id.finish_order_rating)).setRating(2f);
            pickPhoto(finished);
            RecyclerView photos = finished.findViewById(R.id.order_statistics_selected_photos);
            // A finger at the foot of the scrolled part moves it up until the photos are in sight.
            dragUpFromTheFoot(finished.findViewById(R.id.finish_order_scroll), 10);
            TestSupport.aMomentsLook();
            TestSupport.tap(((ViewGroup) photos.getChildAt(0)).getChildAt(0));
            Intent view;
            do {
                view = shadowOf(finished).getNextStartedActivity();
            } while (view != null && !Intent.ACTION_VIEW.equals(view.getAction()));
            assertNotNull(view);
            // Android 7 and later refuse a file:// address handed to another app: the photo goes as
            // the app's content:// address, which the viewer is allowed to read.
            assertEquals("content", view.getData().getScheme());
            assertTrue((view.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
            try (android.database.Cursor photo = finished.getContentResolver().query(view.getData(), null, null, null, null)) {
                assertTrue(photo.moveToFirst());
                assertTrue(photo.getLong(photo.getColumnIndex(android.provider.OpenableColumns.SIZE)) > 0);
            }
        }
    }

    @Test
    @Config(qualifiers = "h800dp") // a phone's height: the tip view's ways of paying are in sight
    public void theTipsSumsAndWaysOfPayingTakeNoTapWhileTheNewCardsBindingIsAwaited() throws Exception {
        TestSupport.signIn(backend, "+15550001234");
        TestSupport.linkCard("4111111111111111");
        try (ActivityController<FinishOrderActivity> finishScreen = finishedTrip()) {
            FinishOrderActivity finished = finishScreen.get();
            openTheTipView(finished);
            AwardView award = finished.findViewById(R.id.finish_order_award_view);
            // The bank's answer to the new card is held back: the tip view loads meanwhile.
            TestScheduler bank = new TestScheduler();
            RxJavaPlugins.setIoSchedulerHandler(scheduler -> bank);
            TestSupport.tap(TestSupport.viewWithText(award, finished.getString(R.string.award_new_card)));
            RxJavaPlugins.setIoSchedulerHandler(null);
            TestSupport.tap(TestSupport.viewWithText(award, PaymentCoordinator.getInstance().formatSum(100.0)));
            TestSupport.tap(TestSupport.viewWithText(award, "**** 1111"));
            assertEquals(0.0, award.getTipsValue(), 0.001);
            assertEquals(finished.getString(R.string.award_new_card), award.getSelectedPaymentItem().getTitle());
        }
    }

    @Test
    public void aTipPaidWithTheLinkedCardReachesTheBackend() throws Exception {
        TestSupport.signIn(backend, "+15550001234");
        TestSupport.linkCard("4111111111111111");
        try (ActivityController<FinishOrderActivity> finishScreen = finishedTrip()) {
            FinishOrderActivity finished = finishScreen.get();
            long orderId = OrderController.getInstance().getActiveOrder().getOrderId();
            // The tip view fades in, then the footer button pays the tip.
            openTheTipView(finished);
            View award = finished.findViewById(R.id.finish_order_award_view);
            // The linked card (loaded again by the finish screen) pays the tip.
            TestSupport.viewWithText(award, "**** 1111").performClick();
            TestSupport.viewWithText(award, PaymentCoordinator.getInstance().formatSum(100.0)).performClick();
            finished.findViewById(R.id.finish_order_comment_and_button).performClick();
            TestSupport.waitUntil(() -> {
                TestSupport.idleStep();
                return backend.tipOf(orderId) > 0;
            });
            assertEquals(100.0, backend.tipOf(orderId), 0.001);
        }
    }
}
