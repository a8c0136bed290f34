package com.zenrenix.taxophone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.zenrenix.taxophone.view.activities.MainActivity;
import com.zenrenix.taxophone.view.activities.SelectCityActivity;
import com.zenrenix.taxophone.view.activities.SelectCrewActivity;
import com.zenrenix.taxophone.view.activities.load.InitialActivity;
import com.zenrenix.taxophone.view.view.main_menu.MainMenuView;
import com.zenrenix.taxophone.provider.order_provider.models.order_models.CreatedOrder;
import com.zenrenix.taxophone.provider.vtm_group_provider.models.CachedVtmGroupPreferences;

import com.google.gson.JsonObject;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkCapabilities;

import api.ApiClient;
import app.order.OrderController;
import backend.TaxiBackendStub;
import preferences.PreferenceStorage;
import settings.AppSettings;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import io.reactivex.plugins.RxJavaPlugins;
import io.reactivex.schedulers.TestScheduler;

/**
 * Helpers of the tests: singletons reset between tests, bounded waits for io threads, list rows.
 */
final class TestSupport {
    private static final long WAIT_MILLIS = 15000;

    private TestSupport() {
    }

    /** The app keeps its state in singletons; each test starts from none. */
    static void resetSingletons() throws ReflectiveOperationException {
        for (Class<?> type : new Class<?>[]{app.vtm.VtmGroupManager.class, location.LocationManager.class,
                app.order.OrderController.class, crewtypes.CrewTypeManager.class, requirements.RequirementsManager.class,
                payment.checkout.PaymentCoordinator.class, geocoding.GeocodingService.class, client.ClientInfoManager.class,
                com.zenrenix.taxophone.provider.order_provider.models.order_models.CreatedOrders.class,
                routes.RouteManager.class, routes.RouteTransportProvider.class}) {
            Field field = type.getDeclaredField("instance");
            field.setAccessible(true);
            field.set(null, null);
        }
        // The last saved city and service are cached beside the preferences, which each test starts without.
        Field cache = com.zenrenix.taxophone.provider.vtm_group_provider.internal.VtmGroupStorage.class.getDeclaredField("cachedPreferences");
        cache.setAccessible(true);
        CachedVtmGroupPreferences cached = (CachedVtmGroupPreferences) cache.get(null);
        cached.setSelectedCityName(null);
        cached.setSelectedVtmKey(null);
        // RxJava's timed work (debounces, delays, polls) runs on the test's clock, which idleStep
        // moves on with the main looper's. The error handler the application set as it started stays.
        computationClock = new TestScheduler();
        io.reactivex.functions.Consumer<? super Throwable> errorHandler = RxJavaPlugins.getErrorHandler();
        RxJavaPlugins.reset();
        RxJavaPlugins.setErrorHandler(errorHandler);
        RxJavaPlugins.setComputationSchedulerHandler(scheduler -> computationClock);
    }

    private static TestScheduler computationClock = new TestScheduler();

    /** A fresh app state and a running backend stand-in, which the app's base URL setting points at. */
    static TaxiBackendStub startBackend() throws Exception {
        resetSingletons();
        TaxiBackendStub backend = new TaxiBackendStub();
        PreferenceStorage.putString(ApiClient.BASE_URL_SETTING, backend.start());
        return backend;
    }

    static void waitUntil(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + WAIT_MILLIS;
        while (!condition.getAsBoolean()) {
            assertTrue("condition not met in time", System.currentTimeMillis() < end);
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return;
            }
        }
    }

    /** Starts the activity and waits until it starts the next screen; returns that screen's intent. */
    static <T extends Activity> Intent launchAndWaitForNext(Class<T> type) {
        try (ActivityController<T> controller = Robolectric.buildActivity(type).setup()) {
            Intent[] next = new Intent[1];
            waitUntil(() -> {
                shadowOf(Looper.getMainLooper()).idle();
                next[0] = shadowOf(controller.get()).getNextStartedActivity();
                return next[0] != null;
            });
            assertNotNull(next[0]);
            return next[0];
        }
    }

    static TextView rowTitle(RecyclerView list, int position) {
        RecyclerView.ViewHolder holder = list.findViewHolderForAdapterPosition(position);
        assertNotNull("row " + position + " not laid out", holder);
        return holder.itemView.findViewById(R.id.item_city_title);
    }

    static List<String> rowTitles(RecyclerView list) {
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
            titles.add(rowTitle(list, i).getText().toString());
        }
        return titles;
    }

    /** One step of the main looper's clock, with a moment for io threads. */
    static void idleStep() {
        computationClock.advanceTimeBy(200, TimeUnit.MILLISECONDS);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        try {
            Thread.sleep(50);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    /** A user's look at the screen before the next touch: 1.6 s of the clock. */
    static void aMomentsLook() {
        for (int i = 0; i < 8; i++) {
            idleStep();
        }
    }

    /** The launcher's first run: its city list, where Springfield (the first city) is chosen. */
    static void chooseSpringfield() {
        chooseCity(0);
    }

    /** The launcher's first run: its city list, where the city of the row is chosen. */
    static void chooseCity(int row) {
        Intent cityScreen = launchAndWaitForNext(InitialActivity.class);
        try (ActivityController<SelectCityActivity> cities =
                     Robolectric.buildActivity(SelectCityActivity.class, cityScreen).setup()) {
            RecyclerView list = cities.get().findViewById(R.id.select_city_recycler);
            rowTitle(list, row).performClick();
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /** Launcher, Springfield, the launcher again, then the main screen it opens. */
    static ActivityController<MainActivity> openMainScreen() {
        return openMainScreen(0);
    }

    /** Launcher, the city of the row, the launcher again, then the main screen it opens. */
    static ActivityController<MainActivity> openMainScreen(int cityRow) {
        chooseCity(cityRow);
        Intent[] main = new Intent[1];
        try (ActivityController<InitialActivity> launcher = Robolectric.buildActivity(InitialActivity.class).setup()) {
            // The city screen also restarts the launcher, in its own time: that start is passed over.
            waitUntil(() -> {
                shadowOf(Looper.getMainLooper()).idle();
                Intent next = shadowOf(launcher.get()).getNextStartedActivity();
                if (next != null && MainActivity.class.getName().equals(next.getComponent().getClassName())) {
                    main[0] = next;
                }
                return main[0] != null;
            });
        }
        return mainScreen(main[0]);
    }

    /** The main screen the intent opens, once it has set up its map and loaded its startup data. */
    static ActivityController<MainActivity> mainScreen(Intent intent) {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
        // The map sets itself up half a second after start; the startup data loads on io threads.
        for (int i = 0; i < 10; i++) {
            idleStep();
        }
        // Starts left over from the way here are dropped: a test reads only what its steps start.
        while (shadowOf(controller.get()).getNextStartedActivity() != null) {
            idleStep();
        }
        return controller;
    }

    /** Opens the order form's address search from the departure line. */
    static View openSearch(MainActivity activity) {
        activity.findViewById(R.id.main_menu_departure_address).performClick();
        TestSupport.idleStep();
        View menu = activity.findViewById(R.id.main_menu_addresses);
        assertTrue(menu.isShown());
        return menu;
    }

    /** A finger's tap at the middle of the view, where the screen lays it out. */
    static void tap(View view) {
        int[] at = new int[2];
        view.getLocationInWindow(at);
        float x = at[0] + view.getWidth() / 2f;
        float y = at[1] + view.getHeight() / 2f;
        long now = SystemClock.uptimeMillis();
        view.getRootView().dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        view.getRootView().dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
        idleStep();
    }

    /** The Back key pressed and let go on the activity's window. */
    static void pressBack(Activity activity) {
        View window = activity.getWindow().getDecorView();
        window.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        window.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
    }

    /** Types the text and waits until the backend's suggestions for it are listed. */
    static void search(View menu, String text) {
        ((EditText) menu.findViewById(R.id.address_edit_input)).setText(text);
        RecyclerView list = menu.findViewById(R.id.address_recycler);
        String firstWord = text.split(" ")[0];
        TestSupport.waitUntil(() -> {
            TestSupport.idleStep();
            return list.isShown() && suggestionTitles(list).stream().anyMatch(title -> title.startsWith(firstWord));
        });
    }

    static void pick(View menu, String title) {
        RecyclerView list = menu.findViewById(R.id.address_recycler);
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            if (title.equals(((TextView) row.findViewById(R.id.address_title)).getText().toString())) {
                row.performClick();
                TestSupport.idleStep();
                return;
            }
        }
        throw new AssertionError(title + " not among " + suggestionTitles(list));
    }

    static List<String> suggestionTitles(RecyclerView list) {
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            titles.add(((TextView) list.getChildAt(i).findViewById(R.id.address_title)).getText().toString());
        }
        return titles;
    }
    /** Departure Oak Avenue 7 and destination Main Street 15, picked from the search. */
    static void fillRoute(MainActivity activity) {
        fillRoute(activity, "Oak", "Oak Avenue, 7", "Main 15", "Main Street, 15");
    }

    /** The departure and the destination picked from the search, each by its query and title. */
    static void fillRoute(MainActivity activity, String departureQuery, String departure,
                          String destinationQuery, String destination) {
        View menu = openSearch(activity);
        search(menu, departureQuery);
        pick(menu, departure);
        openSearch(activity);
        // The destination field stands under the departure being edited: a tap edits it.
        ((ViewGroup) menu.findViewById(R.id.arrival_address_container)).getChildAt(0).performClick();
        search(menu, destinationQuery);
        pick(menu, destination);
    }

    /** The phone gets on the internet. */
    static void goOnline(Context context) {
        ConnectivityManager connectivity = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkCapabilities internet = ShadowNetworkCapabilities.newInstance();
        shadowOf(internet).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
        shadowOf(connectivity).setNetworkCapabilities(connectivity.getActiveNetwork(), internet);
    }

    /** The network lost as a phone loses it: the phone off the internet, and Android tells the app so (onLost). */
    static void networkLost(Context context) {
        ConnectivityManager connectivity = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(connectivity).setNetworkCapabilities(connectivity.getActiveNetwork(), ShadowNetworkCapabilities.newInstance());
        for (ConnectivityManager.NetworkCallback callback : shadowOf(connectivity).getNetworkCallbacks()) {
            callback.onLost(connectivity.getActiveNetwork());
        }
    }

    /** The network lost, every call failing (the stand-in stopped) for 12 s, then back. */
    static void networkLostFor12Seconds(TaxiBackendStub backend, Context context) throws java.io.IOException {
        networkLost(context);
        backend.stop();
        for (int i = 0; i < 60; i++) {
            idleStep();
        }
        PreferenceStorage.putString(ApiClient.BASE_URL_SETTING, backend.start());
        networkBack(context);
    }

    /** The network comes back: the phone is online and Android tells the app so (onAvailable). */
    static void networkBack(Context context) {
        goOnline(context);
        ConnectivityManager connectivity = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        for (ConnectivityManager.NetworkCallback callback : shadowOf(connectivity).getNetworkCallbacks()) {
            callback.onAvailable(connectivity.getActiveNetwork());
        }
    }

    /** A finger on the view's top moves up by the pixels, 20 at a time, the screen laid out after each move. */
    static void dragUp(View view, int pixels) {
        int[] at = new int[2];
        view.getLocationInWindow(at);
        float x = at[0] + view.getWidth() / 2f;
        float y = at[1] + 20;
        touch(view, MotionEvent.ACTION_DOWN, x, y);
        for (int moved = 20; moved <= pixels; moved += 20) {
            touch(view, MotionEvent.ACTION_MOVE, x, y - moved);
        }
        touch(view, MotionEvent.ACTION_UP, x, y - pixels);
    }

    /** One touch event on the view's window, at window coordinates, then the main looper. */
    static void touch(View view, int action, float x, float y) {
        long now = SystemClock.uptimeMillis();
        view.getRootView().dispatchTouchEvent(MotionEvent.obtain(now, now, action, x, y, 0));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * A finger drags the map, a stroke at a time, until the point stands under the pin's tip
     * (tipY down the map) and lets go still, so the map does not fling on.
     */
    static void dragUnderTheTip(Activity activity, org.osmdroid.views.MapView map, org.osmdroid.util.GeoPoint point, int tipY) {
        int[] origin = new int[2];
        map.getLocationInWindow(origin);
        // Above the pin, the buttons over the map's middle and the form, with room for the strokes.
        float x = origin[0] + map.getWidth() / 2f;
        float y = origin[1] + map.getHeight() / 4f - 50;
        for (int stroke = 0; stroke < 20; stroke++) {
            android.graphics.Point at = map.getProjection().toPixels(point, null);
            float dx = Math.max(-100, Math.min(100, map.getWidth() / 2 - at.x));
            float dy = Math.max(-100, Math.min(100, tipY - at.y));
            if (Math.abs(dx) <= 1 && Math.abs(dy) <= 1) {
                return;
            }
            long time = SystemClock.uptimeMillis();
            activity.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, x, y, 0));
            // Out past the touch slop first, so that a last stroke of a few pixels moves the map too.
            activity.dispatchTouchEvent(MotionEvent.obtain(time, time + 50, MotionEvent.ACTION_MOVE, x + dx / 2, y + dy / 2 + 50, 0));
            activity.dispatchTouchEvent(MotionEvent.obtain(time, time + 100, MotionEvent.ACTION_MOVE, x + dx, y + dy, 0));
            activity.dispatchTouchEvent(MotionEvent.obtain(time, time + 300, MotionEvent.ACTION_MOVE, x + dx, y + dy, 0));
            activity.dispatchTouchEvent(MotionEvent.obtain(time, time + 350, MotionEvent.ACTION_UP, x + dx, y + dy, 0));
        }
        throw new AssertionError("the map did not follow the finger");
    }

    /** Waits until a text view under the parent shows the text on the screen. */
    static void waitUntilShown(View parent, String text) {
        waitUntil(() -> {
            idleStep();
            try {
                return viewWithText(parent, text).isShown();
            } catch (AssertionError notYet) {
                return false;
            }
        });
    }

    /** Waits until the activity holds the fragment under the tag, its view made, and gives it. */
    static Fragment shownFragment(FragmentActivity activity, String tag) {
        Fragment[] shown = new Fragment[1];
        waitUntil(() -> {
            idleStep();
            shown[0] = activity.getSupportFragmentManager().findFragmentByTag(tag);
            return shown[0] != null && shown[0].getView() != null;
        });
        return shown[0];
    }

    /** The text view under the parent that shows the text; fails when there is none. */
    static TextView viewWithText(View parent, String text) {
        if (parent instanceof TextView && text.equals(((TextView) parent).getText().toString())) {
            return (TextView) parent;
        }
        if (parent instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) parent).getChildCount(); i++) {
                try {
                    return viewWithText(((ViewGroup) parent).getChildAt(i), text);
                } catch (AssertionError notHere) {
                    // Look on in the next child.
                }
            }
        }
        throw new AssertionError("no view shows " + text);
    }

    /** A client who signed in before: the session the stand-in gave for the SMS code. */
    static void signIn(TaxiBackendStub backend, String phone) throws java.io.IOException {
        ApiClient.getInstance().sendAuthCode(phone);
        JsonObject data = ApiClient.getInstance().checkAuthCode(phone, backend.lastCodeFor(phone)).body().getAsJsonObject("data");
        AppSettings.getInstance().setSession(data.get("token").getAsString(),
                data.getAsJsonObject("client").get("id").getAsString());
    }

    /**
     * The route on the main screen, with its cost on the form, then the order button and the
     * checks before the order (where bonuses are taken, they ask whether to pay with them: declined). Returns the intent
     * of the order screen that opens.
     */
    static Intent orderFromMainScreen(MainActivity main) {
        routeWithItsCost(main);
        pressOrder(main);
        return orderScreenStarted(main);
    }

    /** Waits until the main screen starts the order screen; returns its intent. */
    static Intent orderScreenStarted(MainActivity main) {
        Intent[] orderScreen = new Intent[1];
        waitUntil(() -> {
            idleStep();
            Intent next = shadowOf(main).getNextStartedActivity();
            if (next != null && SelectCrewActivity.class.getName().equals(next.getComponent().getClassName())) {
                orderScreen[0] = next;
            }
            return orderScreen[0] != null;
        });
        return orderScreen[0];
    }

    /** The route from the search, and its cost on the form. */
    static void routeWithItsCost(MainActivity main) {
        fillRoute(main);
        waitForCost(main);
    }

    /** The form's pre-order switched on at the latest time its wheel shows, and confirmed; returns that time. */
    static java.util.Date preOrderAtTheLatestTime(MainActivity activity) {
        activity.findViewById(R.id.main_menu_open_pre_order).performClick();
        idleStep();
        ((android.widget.CompoundButton) activity.findViewById(R.id.requirements_switch)).setChecked(true);
        idleStep();
        com.github.florent37.singledateandtimepicker.SingleDateAndTimePicker picker = activity.findViewById(R.id.requirements_datetime);
        picker.getChildAt(picker.getChildCount() - 1).performClick();
        java.util.Date picked = picker.getDate();
        activity.findViewById(R.id.main_menu_confirm).performClick();
        return picked;
    }

    /** Waits until the form shows the route's cost. */
    static void waitForCost(MainActivity main) {
        TextView cost = main.findViewById(R.id.main_menu_cost);
        waitUntil(() -> {
            idleStep();
            return cost.getText().toString().matches(".*\\d.*");
        });
    }

    /** The order button on the main screen, then the bonus question of the checks (a service taking bonuses asks it), declined. */
    static void pressOrder(MainActivity main) {
        orderButton(main).performClick();
        if (!payment.checkout.PaymentCoordinator.getInstance().canUseBonus()) {
            return;
        }
        waitUntil(() -> {
            idleStep();
            Dialog check = ShadowDialog.getLatestDialog();
            return check != null && check.isShowing();
        });
        TextView decline = ShadowDialog.getLatestDialog().findViewById(android.R.id.button3);
        assertEquals(main.getString(R.string.app_no), decline.getText().toString());
        decline.performClick();
    }

    /** The order button on the main screen, then the checks' bonus question, naming the bonuses, answered yes. */
    static void pressOrderPayingWithBonuses(MainActivity main, String named) {
        tap(orderButton(main));
        waitUntil(() -> {
            idleStep();
            return ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing();
        });
        View question = ShadowDialog.getLatestDialog().getWindow().getDecorView();
        viewWithText(question, "You have " + named + " bonuses. Use them to pay for this order?");
        tap(viewWithText(question, main.getString(R.string.app_yes)));
    }

    /** The main screen's order button. */
    private static View orderButton(MainActivity main) {
        return ((MainMenuView) main.findViewById(R.id.main_menu_route).getParent()).getTabsAndButtonView().getOrderButton();
    }

    /** After the order button (and the bonus question, where it is asked), the checks' question on a pre-order's time zone, answered yes. */
    static void confirmTimeZone(Activity activity) {
        Dialog bonus = payment.checkout.PaymentCoordinator.getInstance().canUseBonus() ? ShadowDialog.getLatestDialog() : null;
        waitUntil(() -> {
            idleStep();
            return ShadowDialog.getLatestDialog() != bonus && ShadowDialog.getLatestDialog().isShowing();
        });
        viewWithText(ShadowDialog.getLatestDialog().getWindow().getDecorView(), activity.getString(R.string.app_yes)).performClick();
    }

    /**
     * The order screen the intent opens, with a "now" order sent from it as a user sends one: a
     * tap on "Choose this car" under the car the crews' pages show (the nearest of the order's
     * class, or the one chosen on the main screen's map). Returns once the backend has it as "new"
     * (no crew yet).
     */
    static ActivityController<SelectCrewActivity> sendOrder(Intent orderScreen) {
        return sendOrder(Robolectric.buildActivity(SelectCrewActivity.class, orderScreen).setup());
    }

    /**
     * The order sent as sendOrder sends it, its screen given Android's first onAvailable before, as a
     * phone gives it to a callback registered while its network is up.
     */
    static ActivityController<SelectCrewActivity> sendOrderAfterTheFirstOnAvailable(Intent orderScreen) {
        ActivityController<SelectCrewActivity> screen = Robolectric.buildActivity(SelectCrewActivity.class, orderScreen).setup();
        networkBack(screen.get());
        return sendOrder(screen);
    }

    private static ActivityController<SelectCrewActivity> sendOrder(ActivityController<SelectCrewActivity> screen) {
        SelectCrewActivity activity = screen.get();
        View sheet = activity.findViewById(R.id.select_crew_activity_main_container);
        waitUntilShown(sheet, activity.getString(R.string.swipe_pager_choose_crew));
        tap(viewWithText(sheet, activity.getString(R.string.swipe_pager_choose_crew)));
        waitForState("new");
        return screen;
    }

    /** Waits until the order screen has the active order in the state the backend gave it. */
    static void waitForState(String state) {
        waitUntil(() -> {
            idleStep();
            CreatedOrder order = OrderController.getInstance().getActiveOrder();
            return order != null && state.equals(order.getState());
        });
    }

    /** The stand-in's clock 15 s on: Alex's Toyota, the car nearest to the departure, is assigned on the order screen. */
    static void waitForAlexAssigned(TaxiBackendStub backend, Activity activity) {
        backend.advanceClock(15);
        waitForTexts(activity.findViewById(R.id.select_crew_activity_main_container),
                "The car is assigned", "Toyota Camry, A123BC", "Alex");
    }

    /** Waits until the visible texts under the view are the expected ones, in order. */
    static void waitForTexts(View view, String... expected) {
        List<String> shown = new ArrayList<>();
        try {
            waitUntil(() -> {
                idleStep();
                shown.clear();
                collectTexts(view, shown);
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

    /** The client types the card's number on the gateway's page and sends the form, as a browser does. */
    static void completeCardPage(String page, String number) throws Exception {
        String binding = page.substring(page.indexOf("binding=") + "binding=".length());
        postForm(page, "binding=" + java.net.URLEncoder.encode(binding, java.nio.charset.StandardCharsets.UTF_8) + "&number=" + number);
    }

    /** Sends a page's form as the browser would (URL-encoded); the page must take it. */
    static void postForm(String url, String form) throws java.io.IOException {
        java.net.HttpURLConnection connection = (java.net.HttpURLConnection) new java.net.URL(url).openConnection();
        connection.setRequestMethod("POST");
        connection.setDoOutput(true);
        connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
        try (java.io.OutputStream out = connection.getOutputStream()) {
            out.write(form.getBytes(java.nio.charset.StandardCharsets.UTF_8));
        }
        assertEquals(200, connection.getResponseCode());
    }

    /** A card the client linked before: the binding begun with the app's call, completed on the gateway's page. */
    static void linkCard(String number) throws Exception {
        com.zenrenix.taxophone.provider.payment_provider.models.CardForGate gate = ApiClient.getInstance().registerCard(
                AppSettings.getInstance().getToken(), new com.zenrenix.taxophone.provider.payment_provider.models.CardForGate("", "", "", ""), false, false, "").body();
        completeCardPage(gate.getAuthorizationPath(), number);
    }
}
