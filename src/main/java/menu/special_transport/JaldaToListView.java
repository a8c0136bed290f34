/*
 * Lists the special transport picked for the uncreated order, reloads its availability once the
 * departure timezone is loaded, and reports to a JaldaToListener whether the order can proceed.
 * refreshContent and refresh both go through reloadBundle, whose result reaches onBundleLoaded or
 * onBundleError; these hide the progress bar, fill the adapter and, for an unsuccessful bundle,
 * show the nearest available time. Tapping that time writes it into the order as the departure
 * time and reloads. The order, the bundle and the work type live in the OrderController and
 * JaldaToController singletons, which this view reads and writes. Every Rx subscription is held in
 * one CompositeDisposable that is cleared on detach.
 */
package menu.special_transport;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.Group;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.transition.AutoTransition;
import androidx.transition.Transition;
import androidx.transition.TransitionManager;

import app.order.OrderController;
import app.jaldato.JaldaToController;

import adapters.TransportListAdapter;

import com.zenrenix.taxophone.R;
import com.zenrenix.taxophone.provider.special_transport_provider.models.CarsForOrderBundle;
import com.zenrenix.taxophone.provider.special_transport_provider.models.TransportItem;
import com.zenrenix.taxophone.provider.special_transport_provider.models.WorkType;
import com.zenrenix.taxophone.provider.time_provider.models.TaxophoneTimeZone;
import com.zenrenix.taxophone.view.view.main_menu.MenuSelectPreOrderView;

import utils.DateFormatUtils;

import time.TimeProvider;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import reporting.ErrorReporter;

import alerts.AlertDialogs;

import menu.BaseMenuView;

import yf.SelectionStep;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

public class JaldaToListView extends BaseMenuView implements TransportListAdapter.TechListener {

    /**
     * Callbacks to the host: an item chosen for time editing, a change of selection step, and the
     * ready flag this view derives from the bundle.
     */
    public interface JaldaToListener {
        void onTransportItemSelected(TransportItem transportItem);
        void setStep(SelectionStep step);
        void onStateChanged(boolean ready);
    }

    private TextView titleView;
    private TextView workTimeView;
    private ConstraintLayout rootView;
    private Button techAvailabilityButton;
    private Group availableStatusGroup;
    private ProgressBar progressBar;
    private RecyclerView techListRecycler;

    private TransportListAdapter adapter;
    /**
     * Holds every subscription of this view; clear() on detach disposes them but leaves the
     * container usable, so the view can subscribe again if it is reattached.
     */
    private final CompositeDisposable disposables = new CompositeDisposable();
    /**
     * Kept so that loadCarsForOrder can remove, and so dispose, the previous cache subscription
     * before making a new one, instead of stacking handlers.
     */
    private Disposable cacheSubscription;

    private JaldaToListener listener;

    public JaldaToListView(Context context) {
        super(context);
        // Fields stay null until initViews has inflated the layout and bound the views.
        initViews();
    }

    private void logError(Throwable throwable) {
        ErrorReporter.getInstance().report(throwable);
    }

    private void showProgress() {
        progressBar.setVisibility(VISIBLE);
    }

    /**
     * First a state is reported at once; reloadBundle later reports again through notifyState. If
     * the controller isn't ready, hasTransportItems gives true even for an empty list, so a
     * successful bundle with zero items reports false here.
     */
    @Override
    public void refreshContent() {

        loadCarsForOrder();

        showProgress();

        reloadBundle();
        updateDateTimeText();

        if (listener != null) {
            if (!hasTransportItems()) {
                listener.onStateChanged(true);
                return;
            }

            CarsForOrderBundle bundle = JaldaToController.getInstance().getCars();
            if (bundle != null) {
                List<TransportItem> transportItems = bundle.getTransportItems();
                listener.onStateChanged(bundle.isSuccess() && !transportItems.isEmpty());
            } else {
                listener.onStateChanged(false);
            }
        }
    }

    /**
     * Puts the shared bundle back into an empty, successful state with no nearest time. It expects
     * getCars to return a bundle.
     */
    private void resetBundle() {
        CarsForOrderBundle bundle = JaldaToController.getInstance().getCars();
        bundle.setSuccess(true);
        bundle.setTransportItems(new ArrayList<>());
        bundle.clearNearestAvailableTime();
    }

    private void updateDateTimeText() {
        workTimeView.setText(DateFormatUtils.toDisplayText(getDateTimeString()));
    }

    private void showParamsChangedDialog() {
        // Only an AppCompatActivity context gets the dialog; any other context shows nothing. OK
        // runs onParamsConfirmed, while cancelling leaves the order as it was.
        if (getContext() instanceof AppCompatActivity) {
            new AlertDialogs.AlertDialogBuilder((AppCompatActivity) getContext())
                    .setTitle(R.string.dialog_alert_title)
                    .setMessage(R.string.special_transport_params_changed_msg)
                    .setPositiveButton(R.string.app_ok, this::onParamsConfirmed)
                    .setCancelable(true)
                    .show(AlertDialogs.AlertDialogBuilder.defaultParams());
        }
    }

    /**
     * Copies the bundle's start time and duration into the order and work type, then redraws the
     * time text from them.
     */
    public void onParamsConfirmed() {
        applyBundleToOrder();
        refreshDateTime();
    }

    private void loadCarsForOrder() {
        if (cacheSubscription != null) {
            disposables.remove(cacheSubscription);
        }
        // Each emission of the controller's cache is handled on the main thread by asking the user
        // to confirm changed parameters. The values are only applied on confirmation, and then
        // they are read from the controller's bundle.
        Disposable subscription = JaldaToController.getInstance()
                .getCache()
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(
                        b -> onBundleNeedsParams((CarsForOrderBundle) b),
                        ErrorReporter.getInstance()::report
                );

        cacheSubscription = subscription;
        disposables.add(subscription);
    }

    /**
     * Only an unsuccessful bundle that has a nearest time shows the group. A null or successful
     * bundle hides it. An unsuccessful bundle without a time leaves the visibility as it was, and
     * reloadBundle has already hidden the group before loading.
     */
    private void updateNearestAvailability(CarsForOrderBundle bundle) {
        if (bundle == null || bundle.isSuccess()) {
            availableStatusGroup.setVisibility(GONE);
            return;
        }

        if (!TextUtils.isEmpty(bundle.getNearestAvailableTime())) {
            availableStatusGroup.setVisibility(VISIBLE);
            showTechAvailabilityMessage();
            showNearestAvailable(bundle);
        }
    }

    private void applyBundleToOrder() {
        JaldaToController stc = JaldaToController.getInstance();
        OrderController orderController = OrderController.getInstance();
        CarsForOrderBundle bundle = stc.getCars();
        if (bundle == null) return;

        // A missing start time leaves the order's departure untouched.
        Calendar startTime = bundle.getStartTimeFromTM() != null
                ? DateFormatUtils.parseCalendar(bundle.getStartTimeFromTM())
                : null;
        // A duration of 0 counts as absent. For example, a bundle duration of 0 keeps a work type
        // duration of 120, while 90 replaces it.
        Integer duration = bundle.getDuration() != 0 ? bundle.getDuration() : null;

        if (startTime != null) {
            orderController.getUncreatedOrder().setDepartureTime(startTime.getTime());
        }

        if (duration != null && stc.getWorkType() != null) {
            stc.getWorkType().setDuration(duration);
        }
    }

    private void refreshDateTime() {
        updateDateTimeText();
    }

    private String formatNearestAvailableTime(CarsForOrderBundle bundle) {
        if (bundle == null) return "";
        // An IllegalArgumentException raised while shifting or formatting is reported, and the
        // button gets empty text instead of crashing.
        try {
            Calendar nearestAvailableCalendar = adjustToDepartureZone(bundle);
            WorkType workType = JaldaToController.getInstance().getWorkType();
            if (workType == null) return "";
            int duration = workType.getDuration();
            return DateFormatUtils.formatWithDuration(nearestAvailableCalendar.getTime(), duration, false);
        } catch (IllegalArgumentException e) {
            ErrorReporter.getInstance().report(e);
            return "";
        }
    }

    /**
     * Shifts the nearest time by the difference of the two offsets in minutes, e.g. departure
     * offset 180 and nearest offset 120 add 60 minutes. Until the departure's zone is found
     * (reloadBundle), the device's zone stands for it, as TimeProvider.getTimeZone gives.
     */
    private Calendar adjustToDepartureZone(CarsForOrderBundle bundle) {
        Calendar nearestAvailableCalendar = bundle.getNearestAvailableCalendar();
        TaxophoneTimeZone nearestTimezone = bundle.getTaxophoneTimeZone();
        TaxophoneTimeZone departureTimezone = TimeProvider.getInstance().getTimeZone();

        if (!departureTimezone.equals(nearestTimezone)) {
            int timezoneOffset = departureTimezone.getOffset() - nearestTimezone.getOffset();
            // Calendar.add normalises the fields, so adding 60 minutes to 23:30 gives 00:30 on the
            // next day.
            nearestAvailableCalendar.add(Calendar.MINUTE, timezoneOffset);
        }
        return nearestAvailableCalendar;
    }

    /**
     * Returns an empty string when there is no departure time or no work type; the time is shown
     * in the departure timezone, on whose clock the departure time is kept.
     */
    private String getDateTimeString() {
        Date time = OrderController.getInstance().getUncreatedOrder().getDepartureTimeInDateFormat();
        if (time == null) return "";
        WorkType workType = JaldaToController.getInstance().getWorkType();
        if (workType == null) return "";
        int duration = workType.getDuration();
        return DateFormatUtils.formatWithDuration(time, duration, true);
    }

    private void initViews() {
        // Inflation must come first because bindViews looks up ids inside the inflated layout. The
        // adapter must exist before setupRecycler attaches it.
        LayoutInflater.from(getContext()).inflate(R.layout.layout_menu_special_transport_list_view, this, true);

        bindViews();
        setHeaderTitle();
        initAdapter();
        setupRecycler();
    }

    private void initAdapter() {
        adapter = new TransportListAdapter(getContext());
        adapter.setListener(this);
    }

    private void animateTransition() {
        // Only runs while the view is shown. beginDelayedTransition animates the layout changes
        // made right after it, over the platform's short animation time.
        if (isShown()) {
            Transition transition = new AutoTransition();
            transition.setDuration(getContext().getResources().getInteger(android.R.integer.config_shortAnimTime));
            transition.setInterpolator(new AccelerateDecelerateInterpolator());
            TransitionManager.beginDelayedTransition(rootView, transition);
        }
    }

    private void showTechAvailabilityMessage() {
        ((TextView) findViewById(R.id.tech_availability_msg)).setText(R.string.special_transport_create_order_tech_availability_msg);
        ((TextView) findViewById(R.id.tech_availability_comment)).setText(R.string.special_transport_create_order_tech_availability_comment);
    }

    private void showNearestAvailable(CarsForOrderBundle bundle) {
        // The click handler captures this bundle. Each reload that calls showNearestAvailable
        // again replaces it.
        techAvailabilityButton.setText(formatNearestAvailableTime(bundle));
        techAvailabilityButton.setOnClickListener(v -> onNearestTimeClicked(bundle, v));
    }

    private void setupRecycler() {
        techListRecycler.setLayoutManager(new LinearLayoutManager(getContext()));
        techListRecycler.setAdapter(adapter);
    }

    private void setHeaderTitle() {
        titleView.setText(R.string.special_transport_create_order_header_title);
    }

    private void setTransportItems(List<TransportItem> transportItems) {
        adapter.setItems(transportItems);
        // Redraws the whole list, since the adapter gets no details about which rows changed.
        adapter.notifyDataSetChanged();
    }

    private void applyLoadedBundle(CarsForOrderBundle bundle) {
        // The transition must start before the list and status changes so that they are animated.
        animateTransition();
        setTransportItems(bundle.getTransportItems());
        updateNearestAvailability(bundle);
    }

    private void bindViews() {
        titleView = findViewById(R.id.view_title);
        workTimeView = findViewById(R.id.work_time);
        rootView = findViewById(R.id.root_view);
        techAvailabilityButton = findViewById(R.id.tech_availability_time);
        progressBar = findViewById(R.id.load_progressbar);
        techListRecycler = findViewById(R.id.tech_list_recycler);
        availableStatusGroup = findViewById(R.id.available_status_view_group);
        // Hidden until a loaded bundle calls for it.
        availableStatusGroup.setVisibility(GONE);
    }

    private void onNearestTimeClicked(CarsForOrderBundle bundle, View v) {
        try {
            Calendar nearestAvailableCalendar = adjustToDepartureZone(bundle);
            Calendar minDate = MenuSelectPreOrderView.PickerDates.getMinDate();
            Calendar maxDate = MenuSelectPreOrderView.PickerDates.getMaxDate(false);
            // Applies only if the shifted time lies within the pre-order picker's range, both ends
            // included. Otherwise the tap does nothing.
            if (nearestAvailableCalendar != null &&
                    nearestAvailableCalendar.compareTo(minDate) >= 0 &&
                    nearestAvailableCalendar.compareTo(maxDate) <= 0) {
                OrderController.getInstance().getUncreatedOrder().setDepartureTime(nearestAvailableCalendar.getTime());
                OrderController.getInstance().getUncreatedOrder().setDepartureTimeNow(false);
                updateDateTimeText();
                // Per-item times are cleared before the reload, which then requests the cars for
                // the new departure.
                JaldaToController.getInstance().clearTransportItemTimes();
                reloadBundle();
            }
        } catch (IllegalArgumentException e) {
            ErrorReporter.getInstance().report(e);
        }
    }

    private void onBundleLoaded(CarsForOrderBundle bundle) {
        // notifyState runs first, so the progress bar is hidden before the list is filled.
        notifyState(bundle);
        applyLoadedBundle(bundle);
    }

    private void onBundleError(Throwable throwable) {
        // With a null bundle, notifyState skips the listener and only hides the progress bar, so
        // the host keeps the last state it received.
        notifyState(null);
        logError(throwable);
    }

    private void onBundleNeedsParams(CarsForOrderBundle bundle) {
        showParamsChangedDialog();
    }

    private void reloadBundle() {
        // With nothing to load, the list, progress and status are cleared, the shared bundle is
        // reset and ready is reported, without any request.
        if (!hasTransportItems()) {
            availableStatusGroup.setVisibility(GONE);
            progressBar.setVisibility(View.GONE);
            setTransportItems(null);
            resetBundle();
            if (listener != null) {
                listener.onStateChanged(true);
            }
            return;
        } else {
            availableStatusGroup.setVisibility(GONE);
        }

        // The departure's zone is found first, as for the taxi form's estimate.
        Disposable disposable = TimeProvider.getInstance().loadUncreatedTimezone()
                .flatMap(zone -> JaldaToController.getInstance().loadCarsForOrder())
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(
                        carsForOrderBundle -> onBundleLoaded(carsForOrderBundle),
                        error -> onBundleError(error)
                );

        disposables.add(disposable);
    }

    /**
     * Returns true unless the controller is ready and holds a bundle with an empty list. A missing
     * bundle or an unready controller therefore still triggers a load.
     */
    private boolean hasTransportItems() {
        JaldaToController controller = JaldaToController.getInstance();
        CarsForOrderBundle bundle = controller.getCars();
        if (bundle != null && controller.isReady()) {
            return !bundle.getTransportItems().isEmpty();
        }

        return true;
    }

    private void notifyState(CarsForOrderBundle bundle) {
        // The listener hears only a bundle's success flag. The progress bar is hidden in every
        // case.
        if (listener != null && bundle != null) {
            listener.onStateChanged(bundle.isSuccess());
        }

        progressBar.setVisibility(View.GONE);
    }

    /**
     * Does the same as refreshContent, but without the cache subscription or the immediate state
     * report.
     */
    public void refresh() {
        showProgress();
        reloadBundle();
        updateDateTimeText();
    }

    /**
     * Hands the item to the host and moves it to the work-time step. Nothing happens without a
     * listener.
     */
    @Override
    public void onTechTimeEdit(TransportItem transportItem) {
        if (listener != null) {
            listener.onTransportItemSelected(transportItem);
            listener.setStep(SelectionStep.SELECTING_WORK_TIME);
        }
    }

    @Override
    public void onTechRemoved(TransportItem transportItem) {
        JaldaToController controller = JaldaToController.getInstance();
        // The controller is marked ready first, so that hasTransportItems then reflects the real
        // list. After the last item is removed, reloadBundle takes its empty branch and reports
        // ready.
        controller.setReady(true);

        CarsForOrderBundle bundle = controller.getCars();
        if (bundle == null) return;

        // Nothing is removed or reloaded when the list is already empty or the item is null.
        if (!bundle.getTransportItems().isEmpty() && transportItem != null) {
            controller.removeTransportItem(transportItem);
            showProgress();
            reloadBundle();
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        // Subscriptions are cleared first, so that pending results can't reach views that are
        // being detached. Then the list is emptied, Glide's memory cache is freed and ready is
        // reported on the way out.
        disposables.clear();
        setTransportItems(new ArrayList<>());
        com.bumptech.glide.Glide.get(getContext()).clearMemory();

        if (listener != null) {
            listener.onStateChanged(true);
        }

        super.onDetachedFromWindow();
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // On regaining focus, the bundle's success flag is sent again, so the host matches the
        // current bundle.
        if (hasFocus) {
            CarsForOrderBundle bundle = JaldaToController.getInstance().getCars();
            if (bundle != null && listener != null) {
                List<TransportItem> transportItems = bundle.getTransportItems();
                listener.onStateChanged(bundle.isSuccess());
            }
        }
    }

    public void setListener(JaldaToListener listener) {
        this.listener = listener;
    }

    /**
     * Returns true, after sending the host back to the request step, only when a listener is set
     * and the menu is active. False lets the caller handle back itself.
     */
    public boolean handleBack() {
        if (listener != null && isMenuActive()) {
            listener.setStep(SelectionStep.SELECTING_SPECIAL_TRANSPORT_REQUEST);
            return true;
        }
        return false;
    }
}
