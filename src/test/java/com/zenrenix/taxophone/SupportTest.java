/*
 * Checks the support screen opened from the main screen's drawer. setUp gives each test a fresh
 * backend and app state, and tearDown stops the backend. openSupport goes from the launcher
 * through the city list to the main screen, clicks the "Support" item and builds the support
 * activity from the intent that click started. tap clicks one item and returns the intent it
 * started. The second test turns on call-backs and signs in before opening the screen, then waits
 * for the backend to count the call item's request.
 */
package com.zenrenix.taxophone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zenrenix.taxophone.ui.feedbacks.FeedbacksActivity;
import com.zenrenix.taxophone.view.activities.MainActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import backend.TaxiBackendStub;

/**
 * Support from the app menu: the service's phone, mail and messengers open their apps; where the
 * service calls clients back, the phone item asks the dispatcher for a call instead.
 */
@RunWith(RobolectricTestRunner.class)
public class SupportTest {

    /**
     * The signed-in client's number, used to look up call-back requests at the backend.
     */
    private static final String PHONE = "+15550001234";

    private TaxiBackendStub backend;

    @Before
    public void setUp() throws Exception {
        // Also clears the app's singletons and points the base URL setting at this backend.
        backend = TestSupport.startBackend();
    }

    @After
    public void tearDown() {
        backend.stop();
    }

    @Test
    public void supportOpensTheDialerMailAndMessenger() {
        try (ActivityController<FeedbacksActivity> support = openSupport()) {
            FeedbacksActivity activity = support.get();
            // The part of the call intent's URI after its scheme is the service's phone.
            assertEquals("+1555000100", tap(activity, R.id.feedback_view_call_item).getData().getSchemeSpecificPart());
            Intent mail = tap(activity, R.id.feedback_view_mail_item);
            assertEquals(Intent.ACTION_SENDTO, mail.getAction());
            assertEquals("mailto:info@city-taxi.example", mail.getData().toString());
            Intent whatsapp = tap(activity, R.id.feedback_view_whatsapp_item);
            assertEquals("https://wa.me/1555000100", whatsapp.getData().toString());
            // For this service the Viber item stays hidden.
            assertEquals(View.GONE, activity.findViewById(R.id.feedback_view_viber_item).getVisibility());
        }
    }

    @Test
    public void whereTheServiceCallsBackThePhoneItemAsksForACall() throws Exception {
        // Set before sign-in and before the screen opens, so it is in place when the support
        // screen loads.
        backend.setCallBackEnabled("city-taxi", true);
        TestSupport.signIn(backend, PHONE);
        try (ActivityController<FeedbacksActivity> support = openSupport()) {
            View call = support.get().findViewById(R.id.feedback_view_call_item);
            call.performClick();
            // The request runs off the main thread, so each poll moves the clocks on until the
            // backend counts exactly one request, or fails after 15 s.
            TestSupport.waitUntil(() -> {
                TestSupport.idleStep();
                return backend.callBacksAskedBy(PHONE) == 1;
            });
            // One more step lets the screen handle the answer before the item's state is read.
            TestSupport.idleStep();
            assertEquals(false, call.isEnabled());
        }
    }

    /** The main screen's menu item "Support", and the screen it starts. */
    private static ActivityController<FeedbacksActivity> openSupport() {
        Intent next;
        // The main screen is closed once its started intent is read, and the support screen is
        // built from that intent afterwards.
        try (ActivityController<MainActivity> main = TestSupport.openMainScreen()) {
            LinearLayout items = main.get().findViewById(R.id.menu_drawer_items);
            for (int i = 0; i < items.getChildCount(); i++) {
                // Casts every drawer child to TextView and matches the literal English title.
                if (((TextView) items.getChildAt(i)).getText().toString().equals("Support")) {
                    items.getChildAt(i).performClick();
                }
            }
            // Runs the posted click work so that the start is recorded before it is read.
            shadowOf(Looper.getMainLooper()).idle();
            next = shadowOf(main.get()).getNextStartedActivity();
        }
        assertNotNull(next);
        ActivityController<FeedbacksActivity> support = Robolectric.buildActivity(FeedbacksActivity.class, next).setup();
        TestSupport.waitUntil(() -> {
            TestSupport.idleStep();
            return support.get().findViewById(R.id.feedback_view_call_item).getVisibility() == View.VISIBLE;
        });
        // Returned open: the caller closes it.
        return support;
    }

    /** Taps the item and answers the intent it started. */
    private static Intent tap(FeedbacksActivity activity, int itemId) {
        activity.findViewById(itemId).performClick();
        // The item's click may post its work, so the looper runs before the started intent is
        // read.
        shadowOf(Looper.getMainLooper()).idle();
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertNotNull(started);
        return started;
    }
}
