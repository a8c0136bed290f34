/*
 * Walks the first launch through the launcher, the city list and the service list against a
 * backend stub started for each test, building each screen from the intent the one before it
 * started. The chosen service's key must be stored in preferences, and the launcher must then open
 * the main screen with that service and city. Other tests cover a restart before any choice, which
 * must ask again, and the mode where a company page comes between the choice and the restart.
 */
package com.zenrenix.taxophone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.zenrenix.taxophone.provider.vtm_group_provider.internal.VtmGroupStorage;
import com.zenrenix.taxophone.view.activities.MainActivity;
import com.zenrenix.taxophone.view.activities.SelectCityActivity;
import com.zenrenix.taxophone.view.activities.SelectVtmActivity;
import com.zenrenix.taxophone.view.activities.TaxiCompanyActivity;
import com.zenrenix.taxophone.view.activities.load.InitialActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.List;

import app.vtm.VtmGroupManager;
import backend.TaxiBackendStub;
import config.ConfigManager;
import preferences.PreferenceStorage;

/**
 * Choosing a taxi service: a city served by two services leads from the city list to the list of
 * its services, and the chosen one is stored before the launcher opens the main screen.
 */
@RunWith(RobolectricTestRunner.class)
public class SelectVtmTest {
    private TaxiBackendStub backend;

    @Before
    public void setUp() throws Exception {
        backend = TestSupport.startBackend();
    }

    @After
    public void tearDown() {
        backend.stop();
        // The storage keeps the last stored key in a static cache, which outlives this test.
        VtmGroupStorage.saveSelectedVtm(null);
    }

    @Test
    public void cityServedByTwoServicesAsksForTheServiceAndStoresTheChosenOne() {
        // With nothing stored, the first launch goes on to the city list, and its intent builds
        // that screen.
        Intent cityScreen = TestSupport.launchAndWaitForNext(InitialActivity.class);
        Intent vtmScreen;
        try (ActivityController<SelectCityActivity> controller =
                     Robolectric.buildActivity(SelectCityActivity.class, cityScreen).setup()) {
            RecyclerView list = controller.get().findViewById(R.id.select_city_recycler);
            // Position 4 is expected to be Shelbyville, and every test here taps that same
            // position.
            assertEquals("Shelbyville", TestSupport.rowTitle(list, 4).getText().toString());
            TestSupport.rowTitle(list, 4).performClick();
            // Idling the main looper runs the click, so the service screen's intent is recorded
            // before it is read.
            shadowOf(Looper.getMainLooper()).idle();
            vtmScreen = shadowOf(controller.get()).getNextStartedActivity();
        }
        assertEquals(SelectVtmActivity.class.getName(), vtmScreen.getComponent().getClassName());

        try (ActivityController<SelectVtmActivity> controller =
                     Robolectric.buildActivity(SelectVtmActivity.class, vtmScreen).setup()) {
            RecyclerView list = controller.get().findViewById(R.id.select_vtm_recycler);
            List<String> names = new ArrayList<>();
            // Names are read for every adapter position, so the list's order is asserted, not only
            // its contents.
            for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
                names.add(vtmName(list, i).getText().toString());
            }
            assertEquals(List.of("City Taxi", "Lake Cabs"), names);

            // The tap goes by the index of "Lake Cabs", 1 in the order just asserted.
            list.findViewHolderForAdapterPosition(names.indexOf("Lake Cabs")).itemView
                    .findViewById(R.id.item_vtm_view).performClick();
            shadowOf(Looper.getMainLooper()).idle();

            // The choice is stored under LastProgramKey as "lake-cabs", and the service screen
            // starts the launcher again and finishes.
            assertEquals("lake-cabs", PreferenceStorage.getString("LastProgramKey"));
            Intent restart = shadowOf(controller.get()).getNextStartedActivity();
            assertEquals(InitialActivity.class.getName(), restart.getComponent().getClassName());
            assertTrue(controller.get().isFinishing());
        }

        // With a key stored, the next launch goes to the main screen, and VtmGroupManager reports
        // the chosen service and the selected city's geo object id.
        Intent main = TestSupport.launchAndWaitForNext(InitialActivity.class);
        assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
        assertEquals("lake-cabs", VtmGroupManager.getInstance().getCurrentVtmKey());
        assertEquals(203, VtmGroupManager.getInstance().findSelectedCity().getGeoObjectId());
    }

    @Test
    public void theServiceIsStillAskedForWhenTheAppStartsAgainBeforeAChoice() throws Exception {
        // Reaching the city list stores no service, so after resetSingletons the launch still goes
        // to the city list and the city still leads to the service list.
        TestSupport.launchAndWaitForNext(InitialActivity.class);
        // The app is closed on its city list and started again.
        TestSupport.resetSingletons();
        Intent cityScreen = TestSupport.launchAndWaitForNext(InitialActivity.class);
        try (ActivityController<SelectCityActivity> controller =
                     Robolectric.buildActivity(SelectCityActivity.class, cityScreen).setup()) {
            RecyclerView list = controller.get().findViewById(R.id.select_city_recycler);
            TestSupport.tap(TestSupport.rowTitle(list, 4));
            Intent next = shadowOf(controller.get()).getNextStartedActivity();
            assertEquals(SelectVtmActivity.class.getName(), next.getComponent().getClassName());
        }
    }

    @Test
    public void limitedModeShowsTheCompanyWhoseSelectButtonReturnsToTheStart() {
        // The flag is set before navigating, so choosing a service opens TaxiCompanyActivity
        // instead of restarting the launcher.
        ConfigManager.getInstance().setBoolean("company_choosing_is_required", true);
        Intent vtmScreen = openServiceChoiceForShelbyville();
        Intent companyScreen;
        try (ActivityController<SelectVtmActivity> controller =
                     Robolectric.buildActivity(SelectVtmActivity.class, vtmScreen).setup()) {
            RecyclerView list = controller.get().findViewById(R.id.select_vtm_recycler);
            // Position 1 is Lake Cabs, as the list order in the first test shows.
            list.findViewHolderForAdapterPosition(1).itemView.findViewById(R.id.item_vtm_view).performClick();
            shadowOf(Looper.getMainLooper()).idle();
            companyScreen = shadowOf(controller.get()).getNextStartedActivity();
        }
        assertEquals(TaxiCompanyActivity.class.getName(), companyScreen.getComponent().getClassName());

        try (ActivityController<TaxiCompanyActivity> controller =
                     Robolectric.buildActivity(TaxiCompanyActivity.class, companyScreen).setup()) {
            TextView name = controller.get().findViewById(R.id.taxi_company_name);
            // The company's data comes from the backend on an io thread.
            TestSupport.waitUntil(() -> {
                TestSupport.idleStep();
                return name.getText().length() > 0;
            });
            assertEquals("Lake Cabs", name.getText().toString());
            // The select button stores the same key and starts the launcher again.
            controller.get().findViewById(R.id.taxi_company_select_button).performClick();
            shadowOf(Looper.getMainLooper()).idle();

            Intent restart = shadowOf(controller.get()).getNextStartedActivity();
            assertEquals(InitialActivity.class.getName(), restart.getComponent().getClassName());
            assertEquals("lake-cabs", PreferenceStorage.getString("LastProgramKey"));
        }
    }

    /**
     * Launches, taps the city at position 4 and returns the intent of the service list it starts.
     */
    private Intent openServiceChoiceForShelbyville() {
        Intent cityScreen = TestSupport.launchAndWaitForNext(InitialActivity.class);
        try (ActivityController<SelectCityActivity> controller =
                     Robolectric.buildActivity(SelectCityActivity.class, cityScreen).setup()) {
            RecyclerView list = controller.get().findViewById(R.id.select_city_recycler);
            TestSupport.rowTitle(list, 4).performClick();
            shadowOf(Looper.getMainLooper()).idle();
            return shadowOf(controller.get()).getNextStartedActivity();
        }
    }

    private static TextView vtmName(RecyclerView list, int position) {
        return list.findViewHolderForAdapterPosition(position).itemView.findViewById(R.id.item_vtm_name);
    }
}
