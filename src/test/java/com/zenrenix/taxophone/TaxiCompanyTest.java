/*
 * Checks the company screen opened from the main screen's drawer. The first test clicks the item,
 * checks that the started intent targets TaxiCompanyActivity, builds that activity, and waits
 * until the phone field is filled before reading the name and phone. The second test signs in and
 * enables call-backs, then marks the network online and stops the backend. It taps the phone,
 * restarts the backend, taps again and expects the backend to count exactly one call-back request.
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

import androidx.recyclerview.widget.RecyclerView;

import com.zenrenix.taxophone.view.activities.MainActivity;
import com.zenrenix.taxophone.view.activities.SelectCityActivity;
import com.zenrenix.taxophone.view.activities.TaxiCompanyActivity;
import com.zenrenix.taxophone.view.activities.load.InitialActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;

import api.ApiClient;
import backend.TaxiBackendStub;
import preferences.PreferenceStorage;

/**
 * The "about the company" screen, opened from the main screen's menu once Springfield is chosen:
 * it shows the current service's name and the phone the backend gives for it.
 */
@RunWith(RobolectricTestRunner.class)
public class TaxiCompanyTest {

    private TaxiBackendStub backend;

    @Before
    public void setUp() throws Exception {
        // Clears the app singletons and sets the base URL to this backend before any screen
        // starts.
        backend = TestSupport.startBackend();
    }

    @After
    public void tearDown() {
        backend.stop();
    }

    @Test
    public void menuItemOpensTheCompanyWithItsNameAndPhone() {
        Intent companyScreen;
        try (ActivityController<MainActivity> main = TestSupport.openMainScreen()) {
            // Matched by the string resource, so the test follows the app's own title for the
            // item.
            View item = findMenuItem(main.get(), main.get().getString(R.string.nav_item_about_company));
            item.performClick();
            shadowOf(Looper.getMainLooper()).idle();
            companyScreen = shadowOf(main.get()).getNextStartedActivity();
        }
        assertNotNull(companyScreen);
        // Confirms the click targets the company screen before the test builds that screen from
        // the intent.
        assertEquals(TaxiCompanyActivity.class.getName(), companyScreen.getComponent().getClassName());
        try (ActivityController<TaxiCompanyActivity> controller =
                     Robolectric.buildActivity(TaxiCompanyActivity.class, companyScreen).setup()) {
            TextView name = controller.get().findViewById(R.id.taxi_company_name);
            TextView phone = controller.get().findViewById(R.id.taxi_company_phone);
            // The phone arrives from the backend off the main thread, so the test polls until the
            // field is no longer empty.
            TestSupport.waitUntil(() -> {
                TestSupport.idleStep();
                return phone.getText().length() > 0;
            });
            assertEquals("City Taxi", name.getText().toString());
            // This number comes from the backend's answer, not from the layout.
            assertEquals("+1555000100", phone.getText().toString());
            assertEquals(View.VISIBLE, phone.getVisibility());
        }
    }

    @Test
    public void aCallBackThatCouldNotBeAskedForCanBeAskedForAgain() throws Exception {
        // Signed in first, because the backend counts call-back requests by this phone.
        TestSupport.signIn(backend, "+15550001234");
        backend.setCallBackEnabled("city-taxi", true);
        Intent companyScreen;
        try (ActivityController<MainActivity> main = TestSupport.openMainScreen()) {
            findMenuItem(main.get(), main.get().getString(R.string.nav_item_about_company)).performClick();
            shadowOf(Looper.getMainLooper()).idle();
            companyScreen = shadowOf(main.get()).getNextStartedActivity();
        }
        try (ActivityController<TaxiCompanyActivity> controller =
                     Robolectric.buildActivity(TaxiCompanyActivity.class, companyScreen).setup()) {
            TextView phone = controller.get().findViewById(R.id.taxi_company_phone);
            TestSupport.waitUntil(() -> {
                TestSupport.idleStep();
                return phone.getText().length() > 0;
            });
            // Gives the active network the internet capability before the phone is tapped.
            TestSupport.goOnline(controller.get());
            // The service can't be reached as the phone is tapped; then it can, and the phone is tapped again.
            backend.stop();
            TestSupport.tap(phone);
            // Ten steps move the looper and Rx clocks on 2 s, so the first tap's request can fail
            // while the backend is down.
            for (int i = 0; i < 10; i++) {
                TestSupport.idleStep();
            }
            // Restarted backend: the setting is written again with the address start returns, so
            // the app reaches it.
            PreferenceStorage.putString(ApiClient.BASE_URL_SETTING, backend.start());
            TestSupport.tap(phone);
            TestSupport.waitUntil(() -> {
                TestSupport.idleStep();
                // Exactly one: the failed tap must not have been counted, and the second tap must
                // get through.
                return backend.callBacksAskedBy("+15550001234") == 1;
            });
        }
    }

    /** The drawer's item with this title. */
    private static View findMenuItem(MainActivity activity, String title) {
        LinearLayout items = activity.findViewById(R.id.menu_drawer_items);
        for (int i = 0; i < items.getChildCount(); i++) {
            View child = items.getChildAt(i);
            // Non-text children are skipped, and contentEquals compares the text without building
            // a string.
            if (child instanceof TextView && title.contentEquals(((TextView) child).getText())) {
                return child;
            }
        }
        // Fails the test and names the missing title.
        throw new AssertionError("no menu item " + title);
    }
}
