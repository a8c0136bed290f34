/*
 * Shows the visible cities and lets one be chosen by a tap or from the device location. The static
 * isInitialFlow, set by the three static openers, decides what a choice does. In the initial flow
 * the city is activated and the app moves to InitialActivity. Otherwise the city's centre, or the
 * pinned map position, is reverse-geocoded into an address that applyAddress receives as JSON. A
 * chosen city first passes through selectCity, which may hand off to VTM selection or ask for
 * confirmation when active orders exist, then through applyCity, resolveCoordinates and
 * sendAddressForOrder. Geocoding and launcher-shortcut loads run on the IO scheduler, report back
 * on the main thread, and are held in one CompositeDisposable that onDestroy disposes.
 */
package com.zenrenix.taxophone.view.activities;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ShortcutInfo;
import android.content.pm.ShortcutManager;
import android.content.res.Configuration;
import android.graphics.drawable.Icon;
import android.location.Location;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatDelegate;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.jaldato.JaldaToController;

import com.google.gson.Gson;
import com.zenrenix.taxophone.R;
import com.zenrenix.taxophone.TaxophoneApplication;
import com.zenrenix.taxophone.provider.application_provider.models.DarkMode;
import com.zenrenix.taxophone.provider.geocoding_provider.models.GeoPosition;
import com.zenrenix.taxophone.provider.geocoding_provider.models.SuggestedAddress;
import com.zenrenix.taxophone.provider.order_provider.models.address_models.AddressBeforeCreating;
import com.zenrenix.taxophone.provider.saved_addresses_provider.SavedAddressesProvider;
import com.zenrenix.taxophone.provider.saved_addresses_provider.models.HistoryAddress;
import com.zenrenix.taxophone.provider.vtm_group_provider.models.CityInfo;
import com.zenrenix.taxophone.view.activities.base.BaseActivity;
import com.zenrenix.taxophone.view.activities.load.InitialActivity;
import com.zenrenix.taxophone.view.view.main_menu.TopBarView;
import com.zenrenix.taxophone.view.view.models.MapGeoPosition;

import app.vtm.VtmGroupManager;

import adapters.CityListAdapter;

import app.map.MapSettings;

import app.map.presets.ThemeUtils;

import app.order.OrderController;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import settings.AppSettings;

import reporting.ErrorReporter;

import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.disposables.Disposable;

import topbar.BackgroundType;

import mainthread.MainScheduler;

import schedulers.IoScheduler;

import geocoding.GeocodingService;

import geo.GeoUtils;

import location.LocationManager;

import analytics.AnalyticsTracker;

import screens.ScreenNames;

public class SelectCityActivity extends BaseActivity {
    /** The request code under which openFresh's caller gets the address of the city chosen. */
    public static final int REQUEST_CITY = 423;
    /**
     * Static, so the opener can set it before the activity exists; it also survives recreate()
     * after a configuration change. open and openWithoutVtm set it to true, openFresh to false.
     */
    private static boolean isInitialFlow;
    /**
     * Always holds the same list the adapter shows, because reloadCities sets both, so a clicked
     * position indexes the right city.
     */
    private List cities;
    private CityListAdapter cityAdapter;
    private TextView manualHintView;
    private RecyclerView cityRecycler;
    private View progressBackground;
    private ProgressBar progressBar;
    private TopBarView topBar;
    /**
     * Disposed and set to null in onDestroy; subscriptions made later would have nowhere to go.
     */
    private CompositeDisposable disposables = new CompositeDisposable();
    private final boolean selectionPending = false;

    /**
     * Scans the visible cities for one whose polygon or circle holds the location. The first
     * containing city is saved and the scan stops, whether or not it is already marked selected.
     * If no city contains the point, nothing changes.
     */
    private void onLocationReceived(Location location) {
        CityInfo nearestCity = null;
        for (CityInfo city : (List<CityInfo>) VtmGroupManager.getInstance().getVisibleCities(false)) {
            if (GeoUtils.containsPoint(location.getLatitude(), location.getLongitude(), city.getPolygon(), city.getCityCircle())) {
                if (city.isSelected()) {
                    saveCity(city);
                    return;
                }
                nearestCity = city;
            }
            if (nearestCity != null) {
                saveCity(city);
                return;
            }
        }
    }

    private void onCityClicked(VtmGroupManager vtmGroupManager, int position) {
        // The position is valid for cities because cities and the adapter items are replaced
        // together.
        selectCity(vtmGroupManager.restoreCityGeoId((CityInfo) cities.get(position)));
    }

    /**
     * Picks the first geocoder result. A null or empty result becomes a placeholder address, named
     * by the coordinates-only string, at the source coordinates. A result at exactly 0.0/0.0 is
     * treated as having no position: for a source of 55.75/37.61 it leaves with 55.75/37.61.
     */
    private void onAddressesResolved(GeoPosition sourceCoordinates, CityInfo city, List addresses) {
        SuggestedAddress targetAddress;
        hideProgress();

        if (addresses != null && !addresses.isEmpty()) {
            targetAddress = (SuggestedAddress) addresses.get(0);
        } else {
            targetAddress = null;
        }

        if (targetAddress == null) {
            targetAddress = new SuggestedAddress(TaxophoneApplication.instance().getString(R.string.address_view_only_coordinates));
            targetAddress.setLatitude(sourceCoordinates.getLatitude());
            targetAddress.setLongitude(sourceCoordinates.getLongitude());
        } else if (targetAddress.getLatitude() == 0.0d && targetAddress.getLongitude() == 0.0d) {
            targetAddress.setLatitude(sourceCoordinates.getLatitude());
            targetAddress.setLongitude(sourceCoordinates.getLongitude());
        }

        sendAddressForOrder(targetAddress, city);
    }

    /**
     * Builds the same placeholder as an empty result, so a failed lookup still delivers an
     * address; the error is reported afterwards.
     */
    private void onGeocodingFailed(GeoPosition sourceCoordinates, CityInfo city, Throwable error) {
        SuggestedAddress targetAddress = new SuggestedAddress(TaxophoneApplication.instance().getString(R.string.address_view_only_coordinates));
        targetAddress.setLatitude(sourceCoordinates.getLatitude());
        targetAddress.setLongitude(sourceCoordinates.getLongitude());
        sendAddressForOrder(targetAddress, city);

        hideProgress();
        ErrorReporter.getInstance().report(error);
    }

    /**
     * Filters the saved address ids by the current group, sorts them with
     * HistoryAddressComparator, and turns at most the first five named ones into dynamic
     * shortcuts. Unnamed addresses are skipped and do not count toward the five. Each shortcut id
     * is the address id as text. With null or no ids, all dynamic shortcuts are removed.
     */
    private void fillShortcuts(SavedAddressesProvider savedAddressesProvider, List shortcutList, ShortcutManager shortcutManager, List savedAddressIds) {
        if (savedAddressIds != null && !savedAddressIds.isEmpty()) {
            List sortedAddresses = savedAddressesProvider.filterAddresses(savedAddressIds, VtmGroupManager.getInstance().getGroupInfo());
            Collections.sort(sortedAddresses, new HistoryAddress.HistoryAddressComparator());

            for (HistoryAddress address : (List<HistoryAddress>) sortedAddresses) {
                String addressName = address.getName();
                if (addressName != null && !addressName.isEmpty() && shortcutList.size() < 5) {
                    shortcutList.add(new ShortcutInfo.Builder(this, "" + address.getId())
                            .setShortLabel(addressName)
                            .setIcon(Icon.createWithResource(this, R.drawable.ic_bookmark))
                            .setIntent(createShortcutIntent(address.getId().intValue()))
                            .build());
                }
            }

            shortcutManager.removeAllDynamicShortcuts();
            shortcutManager.setDynamicShortcuts(shortcutList);
        } else {
            shortcutManager.removeAllDynamicShortcuts();
        }
    }

    /**
     * Runs only after the user confirms a VTM change while orders are active; from then on it is
     * the same as an unconfirmed applyCity.
     */
    private void onVtmChangeConfirmed(CityInfo targetCity) {
        applyCity(targetCity);
    }

    /**
     * Outside the initial flow, the coordinates come from the city circle's centre if there is
     * one, else from the pinned map position if it has coordinates. In either case the city is
     * activated, saved and reported to AppSettings before geocoding starts. With neither, an error
     * is shown and nothing is saved. In the initial flow the city is saved, LocationManager gets
     * its centre, InitialActivity starts and this screen finishes.
     */
    private void applyCity(CityInfo targetCity) {
        if (!isInitialFlow) {
            MapGeoPosition pinnedLocation = MapSettings.getInstance().getPosition();
            if (targetCity != null) {
                CityInfo.CityCircle cityCircle = targetCity.getCityCircle();
                if (cityCircle != null && cityCircle.centerExists()) {
                    GeoPosition coordinates = new GeoPosition();
                    coordinates.setLatitude(cityCircle.getLatitude());
                    coordinates.setLongitude(cityCircle.getLongitude());

                    VtmGroupManager.getInstance().setActiveCity(targetCity);
                    VtmGroupManager.getInstance().saveSelection();
                    AppSettings.getInstance().onCityChanged();
                    resolveCoordinates(coordinates, targetCity);
                } else if (pinnedLocation != null && pinnedLocation.withCoordinates()) {
                    GeoPosition coordinates = new GeoPosition();
                    coordinates.setLatitude(pinnedLocation.getLatitude());
                    coordinates.setLongitude(pinnedLocation.getLongitude());

                    VtmGroupManager.getInstance().setActiveCity(targetCity);
                    VtmGroupManager.getInstance().saveSelection();
                    AppSettings.getInstance().onCityChanged();
                    resolveCoordinates(coordinates, targetCity);
                } else {
                    showError(R.string.dialog_about_unable_to_cancel_order_title);
                }
                // Runs after all three branches, so the city is active even when the error was
                // shown and no selection was saved.
                VtmGroupManager.getInstance().setActiveCity(targetCity);
            }
        } else {
            VtmGroupManager.getInstance().setActiveCity(targetCity);
            VtmGroupManager.getInstance().saveSelection();
            AppSettings.getInstance().onCityChanged();
            moveMapToCity(targetCity);
            InitialActivity.start(this);
            finish();
        }
    }

    /**
     * Null coordinates, or coordinates without a position, do nothing and show no progress.
     * Otherwise the progress shown here is hidden again by whichever of the two callbacks runs.
     * The lookup runs on IO and the callbacks on the main thread because they touch views.
     */
    private void resolveCoordinates(GeoPosition coordinates, CityInfo city) {
        if (coordinates != null && coordinates.withCoordinates()) {
            showProgress();
            Disposable subscription = GeocodingService.getInstance().findAddresses(coordinates)
                    .subscribeOn(IoScheduler.get())
                    .observeOn(MainScheduler.get())
                    .subscribe(addresses -> onAddressesResolved(coordinates, city, (List) addresses),
                            error -> onGeocodingFailed(coordinates, city, (Throwable) error));
            disposables.add(subscription);
        }
    }

    /**
     * LocationManager's city centre changes only when the circle has a centre; otherwise the
     * previous centre stays.
     */
    private void moveMapToCity(CityInfo city) {
        if (city != null) {
            CityInfo.CityCircle cityCircle = city.getCityCircle();
            Location tmpCityCircle = new Location("");
            if (cityCircle != null && cityCircle.centerExists()) {
                tmpCityCircle.setLatitude(cityCircle.getLatitude());
                tmpCityCircle.setLongitude(cityCircle.getLongitude());
                LocationManager.getInstance().setCityCenter(tmpCityCircle);
            }
        }
    }

    /**
     * Only the initial flow stores the city as selected, marked and detected. In both flows the
     * list is reloaded so the adapter reflects the current state. A null city is ignored.
     */
    private void saveCity(CityInfo city) {
        if (city != null) {
            if (isInitialFlow) {
                VtmGroupManager.getInstance().setSelectedCity(city);
                VtmGroupManager.getInstance().markSelectedCity(city);
                VtmGroupManager.getInstance().setDetectedCity(city);
            }
            reloadCities();
        }
    }

    private void reloadCities() {
        // Uses getVisibleCities(true), the same call selectCity checks membership against.
        List loadedCities = VtmGroupManager.getInstance().getVisibleCities(true);
        cities = loadedCities;
        cityAdapter.setItems(loadedCities);
        cityAdapter.notifyDataSetChanged();
    }

    private void trackScreen() {
        AnalyticsTracker.getInstance().trackScreen(this, ScreenNames.SELECT_CITY, getClass(), new Bundle());
    }

    // ---------------------------
    //   INTERACTION / ACTIONS
    // ---------------------------

    private void selectCity(CityInfo city) {
        // If the last known location already lies inside the chosen city and that city has a
        // centre, location updates are stopped, because the fix is no longer needed to pick a
        // city.
        Location previousLocation = LocationManager.getInstance().getLastLocation();

        if (previousLocation != null && city != null) {
            CityInfo.CityCircle currentCityCircle = city.getCityCircle();
            if (currentCityCircle != null && currentCityCircle.centerExists()) {
                if (GeoUtils.isInCity(previousLocation, city, false)) {
                    LocationManager.getInstance().stopUpdates();
                }
            }
        }

        List savedCities = VtmGroupManager.getInstance().getVisibleCities(true);
        // A city not in the visible list is ignored, with no shortcut update either; a null list
        // accepts any city.
        if (savedCities == null || savedCities.contains(city)) {
            VtmGroupManager.getInstance().setSelectedCity(city);
            LocationManager.getInstance().setCitySelected(true);
            moveMapToCity(city);

            // When a VTM must still be chosen, control passes to SelectVtmActivity and this screen
            // finishes. Outside the initial flow the city is made active first.
            if (VtmGroupManager.getInstance().needsVtmSelection()) {
                if (!isInitialFlow) {
                    VtmGroupManager.getInstance().setActiveCity(city);
                    SelectVtmActivity.start(this);
                } else {
                    SelectVtmActivity.startInitial(this);
                }
                finish();
            } else {
                // Confirmation is asked only when the city's VTM differs from the current one and
                // at least one order is active. For example, a changed VTM with 0 active orders
                // applies at once, and with 2 it waits for confirmation.
                if (city != null && city.getVtmInfo() != null && VtmGroupManager.getInstance().findCurrentVtm() != null) {
                    boolean vtmChanged = !city.getVtmInfo().equals(VtmGroupManager.getInstance().findCurrentVtm());
                    boolean hasActiveOrder = vtmChanged && OrderController.getInstance().getActiveOrdersCount() > 0;
                    if (vtmChanged && hasActiveOrder) {
                        runAfterConfirmation(() -> onVtmChangeConfirmed(city));
                    } else {
                        applyCity(city);
                    }
                } else {
                    applyCity(city);
                }
            }

            // Runs for every accepted city, even after finish() or while confirmation is pending.
            updateShortcuts();
        }
    }

    private void onBackClick(View view) {
        onBackPressed();
    }

    private void showProgress() {
        progressBackground.setVisibility(View.VISIBLE);
        progressBar.setVisibility(View.VISIBLE);
    }

    private void hideProgress() {
        progressBackground.setVisibility(View.GONE);
        progressBar.setVisibility(View.GONE);
    }

    /**
     * Returns true when either the fine or the coarse permission is missing, so a location is only
     * requested when both are granted.
     */
    private boolean lacksLocationPermission() {
        int fineAccessResult =
                ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
                ? 1
                : 0;

        int coarseAccesResult = ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED
                ? 1
                : 0;

        return fineAccessResult == 0 || coarseAccesResult == 0;
    }

    private void requestLocation() {
        // The fix received is handled by onLocationReceived, which can save the detected city.
        requestCurrentLocation(location -> onLocationReceived(location), true);
    }

    private void showManualHint() {
        if (manualHintView != null) {
            manualHintView.setText(R.string.select_city_manual_hint);
        }
    }

    private void setupTitle() {
        if (topBar != null) {
            topBar.setTitle(getString(R.string.activity_select_city_title));
            // Overrides the START gravity that setupTopBar set just before calling this, so the
            // title ends up centred.
            topBar.setTitleGravity(Gravity.CENTER_HORIZONTAL);

            topBar.applyChanges();
        }
    }

    private void setupCityList() {
        cityAdapter = new CityListAdapter(this);
        final VtmGroupManager vtmGroupManager = VtmGroupManager.getInstance();
        // The listener captures the manager instance once, at setup time.
        cityAdapter.setOnItemClickListener(position -> {
            onCityClicked(vtmGroupManager, position);
        });

        cityRecycler.setLayoutManager(new LinearLayoutManager(this));
        cityRecycler.setAdapter(cityAdapter);
    }

    /**
     * The city name is taken from the geocoded address when it has one. Otherwise the given city's
     * name is used, then the selected city's name, and blank if there is no selected city. The
     * result is serialised with Gson and handed to applyAddress.
     */
    private void sendAddressForOrder(SuggestedAddress targetAddress, CityInfo city) {
        if (targetAddress.getCity() == null || targetAddress.getCity().isEmpty()) {
            if (city != null && city.getName() != null && !city.getName().isEmpty()) {
                AddressBeforeCreating addressBeforeCreating = new AddressBeforeCreating(targetAddress);
                addressBeforeCreating.setCity(city.getName());

                applyAddress(new Gson().toJson(addressBeforeCreating));
            } else {
                CityInfo selectedCity = VtmGroupManager.getInstance().findSelectedCity();
                AddressBeforeCreating addressBeforeCreating = new AddressBeforeCreating(targetAddress);
                addressBeforeCreating.setCity(selectedCity != null ? selectedCity.getName() : "");

                applyAddress(new Gson().toJson(addressBeforeCreating));
            }
        } else {
            AddressBeforeCreating addressBeforeCreating = new AddressBeforeCreating(targetAddress);
            applyAddress(new Gson().toJson(addressBeforeCreating));
        }
    }

    private void updateShortcuts() {
        // Shortcuts are refreshed only when the order controller enables them and JaldaTo
        // destinations are off; errors while loading go to ErrorReporter.
        if (OrderController.getInstance().isShortcutsEnabled() && !JaldaToController.getInstance().isDestinationsEnabled()) {
            ShortcutManager shortcutManager = getSystemService(ShortcutManager.class);
            List shortcutList = new ArrayList();

            SavedAddressesProvider savedAddressesProvider = SavedAddressesProvider.getInstance();
            Disposable subscription = savedAddressesProvider.loadAddresses()
                    .subscribeOn(IoScheduler.get())
                    .observeOn(MainScheduler.get())
                    .subscribe(
                            savedAddressIds -> fillShortcuts(savedAddressesProvider, shortcutList, shortcutManager, (List) savedAddressIds),
                            ErrorReporter.getInstance()::report
                    );

            disposables.add(subscription);
        }
    }

    // ---------------------------
    //   LIFECYCLE / CALLBACKS
    // ---------------------------

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must be set before findViews. setupCityList must run before reloadCities,
        // because reloadCities uses cityAdapter.
        setContentView(R.layout.activity_select_city);

        findViews();
        showManualHint();
        setupTopBar();
        setupCityList();
        reloadCities();

        // Without both location permissions the screen only offers manual choice from the list.
        if (!lacksLocationPermission()) {
            requestLocation();
        }
    }

    private void findViews() {
        cityRecycler = findViewById(R.id.select_city_recycler);
        manualHintView = findViewById(R.id.select_city_activity_manual_selection_title);
        topBar = findViewById(R.id.select_city_activity_top_bar);
        progressBackground = findViewById(R.id.work_in_progress_background);
        progressBar = findViewById(R.id.work_in_progress_progress);
    }

    private void setupTopBar() {
        topBar.setBackgroundType(BackgroundType.WHITE);
        topBar.setBackBackgroundType(BackgroundType.WHITE);

        topBar.applyBackground();
        topBar.setShouldShowTitle(true);
        topBar.setTitleGravity(Gravity.START);

        setupTitle();

        // The back button is shown and wired only while the selection is locked; otherwise the
        // user cannot leave by the top bar.
        if (VtmGroupManager.getInstance().isSelectionLocked()) {
            topBar.setBackButtonVisible(true, false);
            topBar.setClickListener(this::onBackClick);
        } else {
            topBar.setBackButtonVisible(false, false);
        }

        topBar.applyChanges();
    }

    public static void open(Context caller) {
        // Starts the initial flow without asking for a result.
        isInitialFlow = true;
        caller.startActivity(new Intent(caller, SelectCityActivity.class));
    }

    public static void openWithoutVtm(Context caller) {
        isInitialFlow = true;
        // Turns VTM selection off in the manager before the screen starts.
        VtmGroupManager.getInstance().setVtmSelectionEnabled(false);
        caller.startActivity(new Intent(caller, SelectCityActivity.class));
    }

    /**
     * Non-initial flow. Location state is reset and VTM selection is turned back on. The calling
     * activity gets the chosen city's address as its result (EXTRA_ADDRESS).
     */
    public static void openFresh(Context caller) {
        // The caller must be an Activity, since it is cast to start for a result.
        isInitialFlow = false;
        LocationManager.getInstance().reset();
        VtmGroupManager.getInstance().setVtmSelectionEnabled(true);
        ((Activity) caller).startActivityForResult(new Intent(caller, SelectCityActivity.class), REQUEST_CITY);
    }

    @Override
    protected void onResume() {
        // Tracked on every resume, not only on first show.
        trackScreen();
        super.onResume();
    }

    @Override
    public void onBackPressed() {
        // Stops any pending location request when the user leaves by back.
        LocationManager.getInstance().stopUpdates();
        super.onBackPressed();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfiguration) {
        // uiMode & 48 is UI_MODE_NIGHT_MASK, where 16 means night off and 32 means night on; night
        // mode 1 is MODE_NIGHT_NO and 2 is MODE_NIGHT_YES. SYSTEM follows both states, DARK reacts
        // only to night on, and WHITE only to night off.
        if (AppSettings.getInstance().getDarkMode() == DarkMode.SYSTEM) {
            int currentConfig = newConfiguration.uiMode & 48;
            switch (currentConfig) {
                case 16: {
                    AppSettings.getInstance().setDarkThemeEnabled(Boolean.FALSE);
                    AppCompatDelegate.setDefaultNightMode(1);
                    break;
                }
                case 32: {
                    AppSettings.getInstance().setDarkThemeEnabled(Boolean.TRUE);
                    AppCompatDelegate.setDefaultNightMode(2);
                    break;
                }
            }
        } else if (AppSettings.getInstance().getDarkMode() == DarkMode.DARK) {
            int currentConfig = newConfiguration.uiMode & 48;
            if (currentConfig == 32) {
                AppSettings.getInstance().setDarkThemeEnabled(Boolean.TRUE);
                AppCompatDelegate.setDefaultNightMode(2);
            }
        } else if (AppSettings.getInstance().getDarkMode() == DarkMode.WHITE) {
            int currentConfig = newConfiguration.uiMode & 48;
            if (currentConfig == 16) {
                AppSettings.getInstance().setDarkThemeEnabled(Boolean.FALSE);
                AppCompatDelegate.setDefaultNightMode(1);
            }
        }

        ThemeUtils.refresh();

        super.onConfigurationChanged(newConfiguration);
        // The activity is always rebuilt with the refreshed theme, even when none of the branches
        // above matched.
        recreate();
    }

    @Override
    protected void onDestroy() {
        // The null check guards against a second dispose. Disposing drops pending geocoding and
        // shortcut callbacks, so none of them touch views after destroy.
        if (disposables != null) {
            disposables.dispose();
            disposables = null;
        }
        super.onDestroy();
    }
}
