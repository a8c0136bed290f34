/*
 * Covers the launcher's start with and without the backend. With the backend up, InitialActivity
 * leads to SelectCityActivity, and choosing a city stores it, finishes the screen and restarts the
 * launcher, which then leads to MainActivity. Two tests stop the backend: after one good launch
 * the saved group still produces the city list, and with nothing saved the launcher shows its
 * retry view. The last test places a GPS fix in the location manager before the city screen is
 * built and expects the matching city to be selected.
 */
package com.zenrenix.taxophone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.location.Location;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.zenrenix.taxophone.view.activities.MainActivity;
import com.zenrenix.taxophone.view.activities.SelectCityActivity;
import com.zenrenix.taxophone.view.activities.load.InitialActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.List;

import app.vtm.VtmGroupManager;
import backend.TaxiBackendStub;
import preferences.PreferenceStorage;

/**
 * The start: the launcher loads the taxi-service group from the backend stand-in, the city list
 * shows its cities, and a chosen city is stored and restarts the app.
 */
@RunWith(RobolectricTestRunner.class)
public class StartFlowTest {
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
    public void launcherListsTheGroupsCitiesAndStoresTheChosenOne() {
        // The launcher's first started activity must be the city list, since no city is chosen
        // yet.
        Intent cityScreen = TestSupport.launchAndWaitForNext(InitialActivity.class);
        assertEquals(SelectCityActivity.class.getName(), cityScreen.getComponent().getClassName());

        try (ActivityController<SelectCityActivity> controller =
                     Robolectric.buildActivity(SelectCityActivity.class, cityScreen).setup()) {
            RecyclerView list = controller.get().findViewById(R.id.select_city_recycler);
            // Exact titles in exact order; the click below depends on this order.
            assertEquals(List.of("Springfield", "Riverton", "Lakeside", "Hill Valley", "Shelbyville"), TestSupport.rowTitles(list));

            // Index 2 is the third title, "Lakeside".
            TestSupport.rowTitle(list, 2).performClick();
            // Idling lets the click's handlers run before the stored values are checked.
            shadowOf(Looper.getMainLooper()).idle();

            assertEquals("Lakeside", PreferenceStorage.getString("selectedCity"));
            assertEquals("lake-cabs", PreferenceStorage.getString("LastProgramKey"));
            // The city screen must restart the launcher and finish itself.
            Intent restart = shadowOf(controller.get()).getNextStartedActivity();
            assertEquals(InitialActivity.class.getName(), restart.getComponent().getClassName());
            assertTrue(controller.get().isFinishing());
        }

        // The second launch, now with a stored city, goes straight to MainActivity under the
        // stored group key.
        Intent main = TestSupport.launchAndWaitForNext(InitialActivity.class);
        assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
        assertEquals("lake-cabs", VtmGroupManager.getInstance().getCurrentVtmKey());
    }

    @Test
    public void savedGroupIsUsedWhenTheBackendIsDown() throws Exception {
        // One launch with the backend up, so the group is saved first.
        TestSupport.launchAndWaitForNext(InitialActivity.class);
        backend.stop();
        // Clears the in-memory singletons, so the next launch can rely only on what was stored.
        TestSupport.resetSingletons();

        Intent cityScreen = TestSupport.launchAndWaitForNext(InitialActivity.class);

        assertEquals(SelectCityActivity.class.getName(), cityScreen.getComponent().getClassName());
        // The five cities listed in the first test must come from the saved group.
        assertEquals(5, VtmGroupManager.getInstance().getVisibleCities(true).size());
    }

    @Test
    public void withNoBackendAndNoSavedGroupTheLauncherOffersRetry() {
        // Stopped before any launch in this test, so no group is fetched or saved here.
        backend.stop();
        try (ActivityController<InitialActivity> controller = Robolectric.buildActivity(InitialActivity.class).setup()) {
            View retry = controller.get().findViewById(R.id.initial_retry);
            // Polls until the retry view becomes visible; no screen may have been started by then.
            TestSupport.waitUntil(() -> {
                shadowOf(Looper.getMainLooper()).idle();
                return retry.getVisibility() == View.VISIBLE;
            });
            assertNull(shadowOf(controller.get()).getNextStartedActivity());
            TextView status = controller.get().findViewById(R.id.initial_status);
            assertEquals(controller.get().getString(R.string.initial_load_failed), status.getText().toString());
        }
    }

    @Test
    public void gpsFixInsideACityDetectsIt() {
        Intent cityScreen = TestSupport.launchAndWaitForNext(InitialActivity.class);
        // Permissions and the last known fix are set before SelectCityActivity is built, so it can
        // read them during setup.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        Location fix = new Location(android.location.LocationManager.GPS_PROVIDER);
        fix.setLatitude(43.0260);
        fix.setLongitude(-108.3810);
        android.location.LocationManager system = (android.location.LocationManager)
                RuntimeEnvironment.getApplication().getSystemService(android.content.Context.LOCATION_SERVICE);
        shadowOf(system).setLastKnownLocation(android.location.LocationManager.GPS_PROVIDER, fix);

        try (ActivityController<SelectCityActivity> controller =
                     Robolectric.buildActivity(SelectCityActivity.class, cityScreen).setup()) {
            // The city is already selected right after setup; no click is involved.
            assertNotNull(VtmGroupManager.getInstance().getSelectedCity());
            assertEquals("Riverton", VtmGroupManager.getInstance().getSelectedCity().getName());
        }
    }
}
