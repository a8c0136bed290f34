/*
 * Shows an order's requirements as an editable RecyclerView list and writes each edit back through
 * RequirementsManager. It works either on the order still being composed, using the selected crew
 * type, or on an existing order held in updatedOrder, using its used crew type and saved
 * requirement states. refreshViews rebuilds the adapter, loads saved or default requirements,
 * holds back the order controller's free requirement ids on the first load when the order has no
 * stops, and saves the shown list back. Item clicks open an attribute list or a date picker by
 * value type, and adapter value actions open an auth code dialog. Every confirmed change ends in
 * onRequirementSelected, which persists it and notifies the RequirementsListener; connection
 * changes reload the uncreated-mode list, and attach and detach switch the window's soft input
 * mode and clear subscriptions.
 */
package com.zenrenix.taxophone.view.view.main_menu;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Looper;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.WindowManager;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.zenrenix.taxophone.R;
import com.zenrenix.taxophone.provider.crew_types_provider.models.CrewType;
import com.zenrenix.taxophone.provider.order_provider.models.order_models.UncreatedOrder;
import com.zenrenix.taxophone.provider.order_provider.models.order_models.UpdatedOrder;
import com.zenrenix.taxophone.provider.order_provider.models.order_models.get_order_state_request.RequirementState;
import com.zenrenix.taxophone.provider.requirements_provider.models.Requirement;
import com.zenrenix.taxophone.provider.vtm_group_provider.models.VtmInfo;
import com.zenrenix.taxophone.view.activities.base.DialogsActivity;

import app.vtm.VtmGroupManager;

import adapters.RequirementAdapter;
import adapters.RequirementsAdapter;

import decorations.DividerDecoration;

import app.dialog.DateTimePickerDialog;
import app.dialog.AttributeListDialog;
import app.dialog.AuthCodeDialog;

import app.order.OrderController;

import time.TimeProvider;
import reporting.ErrorReporter;
import io.reactivex.schedulers.Schedulers;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.disposables.Disposable;
import crewtypes.CrewTypeManager;
import requirements.RequirementsManager;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.List;

public class MenuSelectRequirementsListView extends MainMenuBaseView implements AttributeListDialog.AttributeListListener, RequirementsAdapter.RequirementActionListener {

    /**
     * Chooses where requirements come from and where edits go: UNCREATED_ORDER uses the selected
     * crew type, while CREATED_ORDER uses updatedOrder's crew type and also records temporary
     * attribute changes on it.
     */
    public enum WorkMode {
        UNCREATED_ORDER,
        CREATED_ORDER
    }

    /**
     * Holds the connection state subscription and is handed to each new adapter; clear() rather
     * than dispose() is used on it, so it stays reusable after detach.
     */
    private final CompositeDisposable disposables = new CompositeDisposable();

    private RecyclerView recyclerView;
    private RequirementsAdapter adapter;
    private TextView titleView;
    private RequirementsListener listener;
    /**
     * Kept apart from disposables, so only cancelLoading or release stops it; it is created only
     * from initView.
     */
    private Disposable vtmInfoSubscription;
    private Disposable connectionStateSubscription;

    /**
     * Set from outside and forced false on detach; scroll callbacks report to the listener only
     * while it is true.
     */
    private boolean active;
    /**
     * Only read in CREATED_ORDER mode; while it is null that mode shows nothing and ignores edits.
     */
    private UpdatedOrder updatedOrder;
    private WorkMode workMode = WorkMode.UNCREATED_ORDER;
    /**
     * True until the next filtering pass; only the pass that sees it true moves free requirements
     * into deferredRequirements, and connection or VTM events set it back to true.
     */
    private boolean firstLoad = true;
    /**
     * Free requirements held back by filterRequirements; they are saved separately while the order
     * has no stops and put back into the list once stops exist. Only onVtmInfoReceived empties it.
     */
    private final List deferredRequirements = new ArrayList();

    public MenuSelectRequirementsListView(Context context) {
        super(context);

        initView();
    }

    public MenuSelectRequirementsListView(Context context, AttributeSet attrs) {
        super(context, attrs);

        initView();
    }

    /**
     * Rebuilds everything from scratch: a new adapter each time, then the data, then the title,
     * then a layout pass.
     */
    @Override
    public void refreshViews() {
        setupAdapter();
        loadRequirementsForWorkMode();
        updateTitleVisibility();

        MenuSelectRequirementsListView view = this;
        // Posted to the main looper so the relayout runs after the current message, once the new
        // adapter and data are in place; refreshLayout then skips it if the view is not shown.
        new Handler(Looper.getMainLooper()).post(() -> view.refreshLayout());
    }

    private void setupAdapter() {
        adapter = new RequirementsAdapter(getContext());
        adapter.setDisposables(disposables);
        // A null work mode is treated as UNCREATED_ORDER for the adapter only; the field itself
        // stays null, so loadRequirementsForWorkMode loads nothing in that case.
        adapter.setWorkMode(workMode == null ? WorkMode.UNCREATED_ORDER : workMode);
        adapter.setDisplayMode(RequirementAdapter.Mode.PARAMS);
        adapter.setActionListener(this);
        // Positions are routed to onItemClicked, which also handles the negative action item
        // codes.
        adapter.setOnItemClickListener(position -> onItemClicked(position));

        recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
        recyclerView.setAdapter(adapter);
    }

    /**
     * Picks the crew type for the mode; in CREATED_ORDER with no updatedOrder the adapter stays
     * empty because showRequirements is never called.
     */
    private void loadRequirementsForWorkMode() {
        if (workMode == WorkMode.UNCREATED_ORDER) {
            CrewType crewType = CrewTypeManager.getInstance().getSelectedCrewType();

            showRequirements(crewType);

        } else if (workMode == WorkMode.CREATED_ORDER) {

            if (updatedOrder != null) {
                showRequirements(CrewTypeManager.getInstance().getCrewType(updatedOrder.getUsedCrewType()));
            }
        }
    }

    /**
     * Pipeline for one crew type: load a fresh list, filter out free requirements when there are
     * no stops, then either save the deferred ones or merge them back, show the result and save
     * it. A null crew type leaves the adapter as setupAdapter left it.
     */
    private void showRequirements(CrewType crewType) {

        if (crewType == null) return;
        List requirements = loadRequirements(crewType);
        requirements = filterRequirements(requirements);
        boolean isGroupSelected = OrderController.getInstance().isGroupSelected();
        List freeRequirementsIds = OrderController.getInstance().getFreeRequirementsIds();
        // Deferred requirements are handled only while a group is selected and the controller
        // lists free requirement ids.
        if (isGroupSelected && freeRequirementsIds != null && !freeRequirementsIds.isEmpty()) {

            if (deferredRequirements != null && !deferredRequirements.isEmpty()) {
                // With no stops the held-back requirements are stored under the crew type; once
                // stops exist they return to the visible list instead.
                if (isWithoutStops()) {
                    RequirementsManager.getInstance().saveDeferredRequirements(crewType, deferredRequirements);
                } else {
                    // Each deferred requirement is reset to its default and appended unless an
                    // equal one is already listed, so a requirement that came back through loading
                    // is not doubled.
                    for (Requirement requirement : (List<Requirement>) deferredRequirements) {
                        if (requirement != null && !requirements.contains(requirement)) {
                            requirement.restoreDefault();
                            requirements.add(requirement);
                        }
                    }
                    // Appending breaks the list order, so it is sorted again with the manager's
                    // comparator.
                    Collections.sort(requirements, RequirementsManager.getInstance().getRequirementsComparator());
                }
            }
        }
        adapter.setRequirements(requirements);
        adapter.notifyDataSetChanged();
        // A new ArrayList is saved so later add or remove on the adapter's list does not change
        // the saved list object itself.
        RequirementsManager.getInstance().saveRequirements(crewType, new ArrayList<>(requirements));
    }

    /**
     * Prefers the requirements saved for the crew type; only when none are saved does it take the
     * type's requirement definitions, copy them and apply updatedOrder's states. The result is
     * always a new list without null entries, empty when nothing was found.
     */
    private List loadRequirements(CrewType crewType) {
        List requirements = RequirementsManager.getInstance().getSavedRequirements(crewType, false, true);
        if (requirements == null || requirements.isEmpty()) {
            requirements = RequirementsManager.getInstance().getRequirementsForType(crewType, false, true);
            requirements = copyRequirements(requirements);
            restoreRequirementStates(requirements);
        }
        // Each entry is wrapped again with the Requirement copy constructor, so the adapter gets
        // its own objects rather than the ones the manager handed back.
        List cloneRequirements = new ArrayList();
        if (requirements != null && !requirements.isEmpty()) {
            for (Requirement requirement : (List<Requirement>) requirements) {
                if (requirement != null) {
                    cloneRequirements.add(new Requirement(requirement));
                }
            }
        }
        return cloneRequirements;
    }

    /**
     * Returns the same null or empty list it was given; otherwise builds a list of
     * copy-constructed requirements.
     */
    private List copyRequirements(List requirements) {
        if (requirements != null && !requirements.isEmpty()) {
            List copiedRequirements = new ArrayList();
            for (Requirement requirement : (List<Requirement>) requirements) {
                Requirement requirementCopy = new Requirement(requirement);
                copiedRequirements.add(requirementCopy);
            }

            return copiedRequirements;
        }

        return requirements;
    }

    /**
     * Removes the controller's free requirement ids from the list when the order has no stops and
     * a group is selected; in every other case the list is returned as is. Each path sets
     * firstLoad to false, so deferring happens once per reset.
     */
    private List filterRequirements(List requirements) {
        if (!isWithoutStops() || requirements == null || requirements.isEmpty()) {
            firstLoad = false;
            return requirements;
        }

        List filteredRequirements = new ArrayList();
        boolean isGroupSelected = OrderController.getInstance().isGroupSelected();
        List freeRequirementsIds = OrderController.getInstance().getFreeRequirementsIds();
        if (!isGroupSelected || freeRequirementsIds == null || freeRequirementsIds.isEmpty()) {
            firstLoad = false;
            return requirements;
        }

        // listed requirements are held back on the first load instead of being shown
        for (Requirement requirement : (List<Requirement>) requirements) {
            // Example: free ids [7], requirements with ids 3, 7 and 9. With firstLoad true, 3 and
            // 9 are returned and 7 goes to deferredRequirements; on a later pass 7 is dropped
            // again but not deferred a second time.
            if (!freeRequirementsIds.contains(requirement.getRequirementId())) {
                filteredRequirements.add(requirement);
            } else if (firstLoad) {
                deferredRequirements.add(requirement);
            }

        }

        firstLoad = false;
        return filteredRequirements;
    }

    /**
     * The title shows when the order controller asks for it, and always in CREATED_ORDER mode;
     * when hidden its text is also cleared.
     */
    private void updateTitleVisibility() {
        if (OrderController.getInstance().isRequirementsTitleShown() || workMode == WorkMode.CREATED_ORDER) {
            titleView.setText(R.string.requirements_views_list_title);
            titleView.setVisibility(VISIBLE);
        } else {
            titleView.setText(null);
            titleView.setVisibility(GONE);
        }
    }

    /**
     * Works only when the context is an AppCompatActivity; otherwise the click does nothing. The
     * picker type follows the requirement's value type, it cannot be cleared, and it closes on
     * selection.
     */
    private void showDateTimePicker(Requirement requirement, int requirementPosition) {
        if (getContext() instanceof AppCompatActivity) {

            AppCompatActivity activity = (AppCompatActivity) getContext();

            DateTimePickerDialog timePickerDialog = new DateTimePickerDialog();
            DateTimePickerDialog.DateTimePickerType dateTimePickerType = getPickerMode(requirement);
            timePickerDialog.setType(dateTimePickerType);
            timePickerDialog.setClearable(false);
            timePickerDialog.setShowClearButton(false);
            timePickerDialog.setDismissOnSelect(true);
            // Opens on the stored timestamp, or on the current time when there is none.
            Calendar calendar = getCalendarFor(requirement);
            timePickerDialog.setCalendar(calendar);
            // The dialog is told whether this view is currently shown.
            timePickerDialog.setVisibleOnScreen(isShown());

            DateTimePickerDialog.DateTimePickerListener timePickerListener = createPickerListener(requirement, requirementPosition);
            timePickerDialog.setListener(timePickerListener);

            timePickerDialog.show(activity.getSupportFragmentManager(), "DATE_TIME_PICKER_DIALOG_TAG");
        }
    }

    /**
     * A stored value of 0 or below, which onDateCleared writes, opens the picker at the current
     * time; a requirement or value that is null also leaves the calendar at the time of the call.
     */
    private Calendar getCalendarFor(Requirement requirement) {
        Calendar calendar = Calendar.getInstance();
        if (requirement != null) {
            Requirement.Value requirementValue = requirement.getValue();
            if (requirementValue != null) {
                long valueDate = requirementValue.getNumberValue();
                if (valueDate > 0) {
                    Date date = new Date();
                    date.setTime(valueDate);
                    calendar.setTime(date);
                } else {
                    calendar.setTime(new Date());
                }
            }
        }
        return calendar;
    }

    /**
     * The listener finds the requirement by equals in the adapter's current list instead of
     * writing to the captured object, so it updates the entry actually shown even if the list was
     * rebuilt while the dialog was open.
     */
    private DateTimePickerDialog.DateTimePickerListener createPickerListener(final Requirement requirement, final int requirementPosition) {
        return new DateTimePickerDialog.DateTimePickerListener() {
            @Override
            public void onDateSelected(Date date) {
                // Only DATE and DATE_TIME values are written, and only the first matching entry;
                // the item refresh and listener call happen even when no entry matched.
                List requirements = adapter.getRequirements();
                if (requirements != null && !requirements.isEmpty() && date != null) {
                    int numRequirements = requirements.size();
                    Date adjustedDate;
                    for (int r = 0; r < numRequirements; r++) {
                        Requirement currentRequirement = (Requirement) requirements.get(r);
                        if (currentRequirement != null && currentRequirement.equals(requirement)) {
                            Requirement.Value requirementValue = currentRequirement.getValue();
                            if (requirementValue != null) {
                                Requirement.ValueType requirementType = requirementValue.getValueType();
                                // The picked date is trimmed by adjustDateToPicker before being
                                // stored as epoch milliseconds.
                                if (requirementType == Requirement.ValueType.DATE || requirementType == Requirement.ValueType.DATE_TIME) {
                                    adjustedDate = adjustDateToPicker(date, requirement);
                                    requirementValue.setCurrentValue(adjustedDate.getTime());
                                }
                            }
                            break;
                        }
                    }
                }
                // The false payload refreshes only the picked row rather than the whole list.
                adapter.notifyItemChanged(requirementPosition, false);
                // The requirement the picker was opened for goes through the shared persistence
                // path.
                onRequirementSelected(requirement);
            }

            @Override
            public void onDateCleared() {
                List requirements = adapter.getRequirements();
                if (requirements != null && !requirements.isEmpty()) {
                    int numRequirements = requirements.size();
                    for (int r = 0; r < numRequirements; r++) {
                        Requirement currentRequirement = (Requirement) requirements.get(r);
                        if (currentRequirement != null && currentRequirement.equals(requirement)) {
                            Requirement.Value requirementValue = currentRequirement.getValue();
                            if (requirementValue != null) {
                                // 0 marks the date as unset; getCalendarFor later opens the picker
                                // at the current time for it.
                                requirementValue.setCurrentValue(0);
                            }
                            break;
                        }
                    }
                }
                adapter.notifyItemChanged(requirementPosition, false);
                onRequirementSelected(requirement);
            }
        };
    }

    /**
     * DATE maps to a date-only picker; DATE_TIME and anything else, including null input, get the
     * date and time picker.
     */
    private DateTimePickerDialog.DateTimePickerType getPickerMode(Requirement requirement) {
        if (requirement != null) {
            Requirement.Value requirementValue = requirement.getValue();
            if (requirementValue != null) {
                Requirement.ValueType valueType = requirementValue.getValueType();
                if (valueType == Requirement.ValueType.DATE) {
                    return DateTimePickerDialog.DateTimePickerType.DATE;
                } else if (valueType == Requirement.ValueType.DATE_TIME) {
                    return DateTimePickerDialog.DateTimePickerType.DATE_TIME;
                }
            }
        }
        // Fallback for a null requirement or value and for types that are not dates.
        return DateTimePickerDialog.DateTimePickerType.DATE_TIME;
    }

    /**
     * Opens the value list for NUM_LIST or ENUM requirements; a choice comes back through
     * onValueSelected. Nothing happens outside an AppCompatActivity.
     */
    private void showAttributeDialog(Requirement requirement) {
        if (getContext() instanceof AppCompatActivity) {

            AppCompatActivity activity = (AppCompatActivity) getContext();

            AttributeListDialog attributeListDialog = new AttributeListDialog();
            attributeListDialog.setRequirement(requirement);
            attributeListDialog.setListener(this);

            attributeListDialog.show(activity.getSupportFragmentManager(), "ATTRIBUTE_LIST_DIALOG_TAG");
        }
    }

    /**
     * Trims the picked date to the precision of the value type. Example with 14:37:52.345 picked:
     * DATE gives 00:00:00.000 of that day, DATE_TIME without seconds gives 14:37:00.000, and
     * DATE_TIME with seconds gives 14:37:52.000.
     */
    private Date adjustDateToPicker(Date date, Requirement requirement) {
        if (requirement != null && date != null) {
            Requirement.Value requirementValue = requirement.getValue();
            if (requirementValue != null) {
                Requirement.ValueType requirementType = requirementValue.getValueType();
                Calendar calendar = Calendar.getInstance();
                calendar.setTime(date);
                // The calendar already holds the picked date at this point, so the date and time
                // results are built from that; only the final fallback return uses this
                // TimeProvider-corrected value.
                date = TimeProvider.getInstance().correctTime(date);
                if (requirementType == Requirement.ValueType.DATE) {
                    calendar.set(Calendar.HOUR_OF_DAY, 0);
                    calendar.set(Calendar.MINUTE, 0);
                    calendar.set(Calendar.SECOND, 0);
                    calendar.set(Calendar.MILLISECOND, 0);
                    return calendar.getTime();
                } else if (requirementType == Requirement.ValueType.DATE_TIME) {
                    // Milliseconds are always cleared; seconds are kept only when the value asks
                    // for them.
                    if (requirementValue.isUseSecondsForDateTime()) {
                        calendar.set(Calendar.MILLISECOND, 0);
                    } else {
                        calendar.set(Calendar.SECOND, 0);
                        calendar.set(Calendar.MILLISECOND, 0);
                    }
                    return calendar.getTime();
                }
            }
        }

        // Returns the input date for a null requirement, date or value, and the corrected date for
        // value types other than DATE or DATE_TIME.
        return date;
    }

    /**
     * The layout must be inflated before the views are looked up; decoration, subscriptions and
     * the scroll listener then need the RecyclerView to exist.
     */
    private void initView() {
        LayoutInflater.from(getContext()).inflate(R.layout.layout_requirements_list, this, true);

        recyclerView = findViewById(R.id.requirements_recycler);
        titleView = findViewById(R.id.view_title);

        setupDivider();
        subscribeToVtmInfo();
        subscribeToConnectionState();
        setupScrollListener();
        attachRecyclerView(recyclerView);
    }

    private void setupDivider() {
        Drawable dividerDrawable = ContextCompat.getDrawable(getContext(), R.drawable.light_attrs_divider);
        if (dividerDrawable != null) {
            DividerDecoration dividerDecoration = new DividerDecoration(dividerDrawable);
            recyclerView.addItemDecoration(dividerDecoration);
        }
    }

    /**
     * Also called from onAttachedToWindow; the guard keeps one live subscription, and after detach
     * clears disposables the next attach subscribes again.
     */
    private void subscribeToConnectionState() {
        if (connectionStateSubscription != null && !connectionStateSubscription.isDisposed()) {
            return;
        }
        // Updates are moved to the main thread because the handler may call refreshViews; errors
        // go to the error reporter instead of ending the app.
        connectionStateSubscription = OrderController.getInstance().getConnectionStateObservable().observeOn(AndroidSchedulers.mainThread()).subscribe(this::onConnectionStateChanged, ErrorReporter.getInstance()::report);
        disposables.add(connectionStateSubscription);
    }

    private void subscribeToVtmInfo() {
        // Subscribed once; the repository work runs on the io scheduler and results arrive on the
        // main thread. Only VtmInfo items pass the ofType filter.
        if (vtmInfoSubscription == null) {
            vtmInfoSubscription = VtmGroupManager.getInstance().getRepository().observe().ofType(VtmInfo.class).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe(this::onVtmInfoReceived, ErrorReporter.getInstance()::report);
        }
    }

    /**
     * Stops only the VTM info subscription and nulls the field; since initView alone subscribes,
     * VTM updates stay off for the life of this view.
     */
    @Override
    public void cancelLoading() {
        if (vtmInfoSubscription != null && !vtmInfoSubscription.isDisposed()) {
            vtmInfoSubscription.dispose();
            vtmInfoSubscription = null;
        }
    }

    /**
     * Stops all of the view's subscriptions: the VTM info one and those of its list and connection
     * state. A later refresh subscribes the list again.
     */
    public void release() {
        cancelLoading();
        disposables.clear();
    }

    /**
     * Reports after every scroll whether the list can move down and up, so the host can show
     * scroll hints.
     */
    private void setupScrollListener() {
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);

                // Positive direction is down and negative is up in canScrollVertically.
                boolean canScrollDown = recyclerView.canScrollVertically(1);
                boolean canScrollUp = recyclerView.canScrollVertically(-1);
                if (listener != null && active) {
                    // a list that does not scroll at all counts as scrollable down
                    boolean showScrollDown = canScrollDown || canScrollUp ? canScrollDown : true;
                    listener.onScrollStateChanged(showScrollDown, canScrollUp);
                }
            }
        });
    }

    /**
     * New VTM data drops the held-back requirements and re-arms deferring for the next load; it
     * does not refresh the list itself.
     */
    private void onVtmInfoReceived(VtmInfo vtmInfo) {
        firstLoad = true;
        deferredRequirements.clear();
    }

    /**
     * Every change, connected or not, re-arms deferring; only the uncreated order is reloaded, and
     * deferredRequirements is not emptied here.
     */
    private void onConnectionStateChanged(Boolean connected) {
        firstLoad = true;
        if (workMode == WorkMode.UNCREATED_ORDER) {
            refreshViews();
        }
    }

    /**
     * Non-negative positions are list rows, opening a dialog by value type; BOOL, NUM and STR rows
     * do nothing here. -100 and -200 trigger the listener actions, and any other negative value is
     * ignored.
     */
    private void onItemClicked(int position) {
        List<Requirement> requirements = adapter.getRequirements();
        if (requirements == null) {
            return;
        }

        // Positions at or past the end of the list are ignored.
        if (position >= 0) {

            if (requirements.size() > position) {
                Requirement requirement = requirements.get(position);
                Requirement.Value value = requirement.getValue();
                if (value != null) {
                    if (value.getValueType() == Requirement.ValueType.NUM_LIST || value.getValueType() == Requirement.ValueType.ENUM) {
                        showAttributeDialog(requirement);
                    } else if (value.getValueType() == Requirement.ValueType.DATE || value.getValueType() == Requirement.ValueType.DATE_TIME) {
                        showDateTimePicker(requirement, position);
                    }
                }
            }

        } else if (position == -100) {
            // negative positions are the list's action items

            if (OrderController.getInstance().isCommentEnabled() && listener != null) {
                // Requested only when comments are enabled in the order controller.
                listener.onPrimaryActionRequested();
            }

        } else if (position == -200) {

            if (OrderController.getInstance().isFriendOrderEnabled() && listener != null) {
                // Requested only when friend orders are enabled in the order controller.
                listener.onSecondaryActionRequested();
            }
        }
    }

    /**
     * Applies a choice from the attribute dialog; valuePopupPosition indexes the value's number
     * list for NUM_LIST or its string list for ENUM. Only the first equal requirement with a
     * non-null value is updated, and the method returns after it.
     */
    @Override
    public void onValueSelected(Requirement selectedRequirement, int valuePopupPosition) {

        List<Requirement> requirements = adapter.getRequirements();
        if (requirements == null || requirements.isEmpty()) {
            return;
        }

        // Matched by equals because the dialog may hold a different object from the one in the
        // adapter.
        int numRequirements = requirements.size();
        for (int r = 0; r < numRequirements; r++) {
            Requirement requirement = requirements.get(r);
            if (requirement != null && requirement.equals(selectedRequirement)) {
                Requirement.Value requirementValue = requirement.getValue();
                if (requirementValue != null) {
                    Requirement.ValueType requirementType = requirementValue.getValueType();
                    if (requirementType == Requirement.ValueType.NUM_LIST) {
                        List<Double> listValues = requirementValue.getTypeNumListValues();
                        if (listValues != null && !listValues.isEmpty()) {
                            // Example: number list [1.0, 2.0, 4.0] and position 2 stores 4.0; the
                            // position is taken to lie within that list.
                            requirementValue.setCurrentValue(listValues.get(valuePopupPosition));
                        }

                    } else if (requirementType == Requirement.ValueType.ENUM) {
                        List<String> listValues = requirementValue.getTypeStrListValues();
                        if (listValues != null && !listValues.isEmpty()) {
                            requirementValue.setCurrentValue(listValues.get(valuePopupPosition));
                        }
                    }

                    // The row is refreshed and the change persisted even when the value type is
                    // neither list type, so nothing is stored in that case.
                    adapter.notifyItemChanged(r, false);
                    onRequirementSelected(requirement);
                    return;
                }
            }
        }
    }

    /**
     * Opens the auth code dialog for a row the adapter reports; invalid positions and a view not
     * attached to a window are ignored. The context must be a DialogsActivity for the dialog to
     * show.
     */
    @Override
    public void onRequirementValueChanged(final Requirement requirement, int position) {
        if (position < 0 || adapter.getRequirements() == null || position >= adapter.getRequirements().size() || !isAttachedToWindow()) {
            return;
        }

        AuthCodeDialog authCodeDialog = new AuthCodeDialog();
        // The dialog works on a copy, so the shown row changes only once the value is confirmed.
        authCodeDialog.setRequirement(new Requirement(requirement));
        // The row position is passed as the id and comes back as requirementId to choose which
        // entry is replaced.
        authCodeDialog.setRequirementId(position);
        authCodeDialog.setListener(new AuthCodeDialog.CodeDialogListener() {
            @Override
            public void onValueConfirmed(Requirement confirmedValue, final int requirementId) {
                // The layout manager state is saved before notifyDataSetChanged and restored after
                // it, keeping the scroll position while the list is rebound.
                Parcelable savedInstanceState = null;
                if (recyclerView.getLayoutManager() != null) {
                    savedInstanceState = recyclerView.getLayoutManager().onSaveInstanceState();
                }
                List requirements = adapter.getRequirements();
                // The confirmed copy replaces the row in place in the adapter's own list.
                requirements.set(requirementId, confirmedValue);
                adapter.setRequirements(requirements);
                adapter.notifyDataSetChanged();

                if (savedInstanceState != null) {
                    recyclerView.getLayoutManager().onRestoreInstanceState(savedInstanceState);
                }

                onRequirementSelected(confirmedValue);
            }

            @Override
            public void onDismiss() {

            }
        });

        final DialogsActivity dialogsActivity = (DialogsActivity) getContext();
        authCodeDialog.setCancelable(true);
        authCodeDialog.showDialog(dialogsActivity.getSupportFragmentManager(), "INPUT_ATTRIBUTE_DIALOG_TAG", dialogsActivity);
    }

    /**
     * Single persistence path for every edit. With no listener set it returns at once, so the
     * change is neither saved nor reported.
     */
    @Override
    public void onRequirementSelected(Requirement requirement) {
        if (listener == null) {
            return;
        }
        // UNCREATED_ORDER saves under the selected crew type; CREATED_ORDER saves under the
        // order's crew type and also updates its temporary attributes, and does nothing without
        // updatedOrder.
        if (workMode == WorkMode.UNCREATED_ORDER) {

            CrewType crewType = CrewTypeManager.getInstance().getSelectedCrewType();

            RequirementsManager.getInstance().updateRequirement(crewType, requirement);

        } else if (workMode == WorkMode.CREATED_ORDER) {

            if (updatedOrder != null) {
                int crewTypeId = updatedOrder.getUsedCrewType();
                CrewType crewType = CrewTypeManager.getInstance().getCrewType(crewTypeId);

                RequirementsManager.getInstance().updateRequirement(crewType, requirement);
                updateTempAttributes(requirement);
            }
        }

        // Called after saving in either mode, including a null work mode, in which nothing is
        // saved.
        listener.onRequirementsChanged();
    }

    /**
     * Records the edit on updatedOrder: a changed value is added to the added temporary
     * attributes; an unchanged one is recorded as removed and also taken out of the added ones, so
     * moving back to the original value cancels an earlier addition.
     */
    private void updateTempAttributes(final Requirement requirement) {
        if (requirement != null && updatedOrder != null) {
            RequirementState requirementState = new RequirementState(requirement);
            Requirement.Value requirementValue = requirement.getValue();
            if (requirementValue != null) {
                boolean valueChanged = requirementValue.isValueChanged();
                if (valueChanged) {
                    updatedOrder.addAddedTempAttr(requirementState);
                } else {
                    updatedOrder.addRemovedTempAttr(requirementState);
                    updatedOrder.removeAddedTempAttr(requirementState);
                }
            }
        }
    }

    /**
     * Only stores the flag; the scroll listener reads it on later scrolls.
     */
    @Override
    public void setActive(boolean active) {
        this.active = active;
    }

    /**
     * Takes effect on the next refreshViews, which builds a new adapter with this mode.
     */
    public void setWorkMode(WorkMode workMode) {
        this.workMode = workMode;
    }

    public UpdatedOrder getUpdatedOrder() {
        return updatedOrder;
    }

    /**
     * Forces a new measure and redraw of the list and title, only while the view and its parents
     * are visible.
     */
    private void refreshLayout() {
        if (isShown()) {
            recyclerView.requestLayout();
            recyclerView.invalidate();

            titleView.requestLayout();
            titleView.invalidate();
        }
    }

    /**
     * Resize mode lets the soft keyboard shrink the window so list rows stay reachable while it is
     * open; the context is cast to AppCompatActivity with no check.
     */
    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();

        Context context = getContext();
        android.view.Window window = ((AppCompatActivity) context).getWindow();
        if (window != null) {
            window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        }
        // Restores the connection subscription that a previous detach cleared.
        subscribeToConnectionState();
    }

    /**
     * Undoes the attach setup: pan mode, recycler detach, cleared subscriptions and an inactive
     * flag, before the superclass detaches.
     */
    @Override
    protected void onDetachedFromWindow() {
        Context context = getContext();
        android.view.Window window = ((AppCompatActivity) context).getWindow();
        if (window != null) {
            window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
        }

        // Detaching the RecyclerView comes first, then clearing disposables, which stops the
        // connection subscription and any the adapter added.
        detachRecyclerView(recyclerView);
        if (disposables != null && !disposables.isDisposed()) {
            disposables.clear();
        }

        // Keeps scroll events after detach from reaching the listener.
        setActive(false);
        super.onDetachedFromWindow();
    }

    public void setListener(RequirementsListener listener) {
        this.listener = listener;
    }

    public void setUpdatedOrder(UpdatedOrder updatedOrder) {
        this.updatedOrder = updatedOrder;
    }

    /**
     * Applies updatedOrder's saved requirement states to freshly copied definitions; it runs only
     * in CREATED_ORDER with a non-empty list and an order. Every state is compared against every
     * requirement, so all matching entries get its value.
     */
    private void restoreRequirementStates(List requirements) {
        if (workMode != WorkMode.CREATED_ORDER || requirements == null
                || requirements.isEmpty() || updatedOrder == null) {
            return;
        }

        //apply saved states of the order's requirements
        List<RequirementState> requirementStates = updatedOrder.getRequirementsStates();
        if (requirementStates != null && !requirementStates.isEmpty()) {
            for (RequirementState requirementState : requirementStates) {
                if (requirementState != null) {
                    for (Requirement requirement : (List<Requirement>) requirements) {
                        if (requirement != null
                                && requirementState.isTheSameRequirement(requirement)) {
                            Requirement.Value requirementValue = requirement.getValue();
                            if (requirementValue != null) {
                                Requirement.ValueType requirementType = requirementValue.getValueType();
                                switch (requirementType) {
                                    case BOOL:
                                        requirementValue.setCurrentValue(requirementState.getBooleanValue());
                                        break;
                                    case NUM:
                                    case NUM_LIST:
                                        requirementValue.setCurrentValue(requirementState.getNumberValue());
                                        break;
                                    case ENUM:
                                        List<Requirement.EnumValue> listValues = requirementValue.getTypeEnumValues();
                                        if (listValues != null && !listValues.isEmpty()) {
                                            // ENUM states store an index into the enum values, 0
                                            // when absent. Example: values [a, b, c] and state 2
                                            // store the name c; an index of 3 or more leaves the
                                            // value unchanged.
                                            int numPosition = requirementState.getNumberValue() != null ? requirementState.getNumberValue().intValue() : 0;
                                            if (numPosition < listValues.size()) {
                                                requirementValue.setCurrentValue(listValues.get(numPosition).getName());
                                            }
                                        }

                                        break;
                                    case STR:
                                        requirementValue.setCurrentValue(requirementState.getStringValue());
                                        break;
                                    case DATE:
                                    case DATE_TIME:
                                        if (requirementState.getNumberValue() != null) {
                                            long requirementTime = requirementState.getNumberValue().longValue();
                                            // The state holds seconds and the server offset
                                            // milliseconds; integer division turns the offset into
                                            // whole seconds before the result is scaled back to
                                            // milliseconds. Example: 1000 seconds with a 5500 ms
                                            // offset gives 1000 - 5 = 995, stored as 995000.
                                            requirementTime = requirementTime - TimeProvider.getInstance().getServerTimeOffset() / 1000L;
                                            requirementValue.setCurrentValue(requirementTime * 1000L);
                                        }
                                        break;
                                }
                            }
                        }
                    }
                }
            }
        }

    }

    /**
     * True only when the relevant order exists and reports no stops; with no order, or a null work
     * mode, the result is false, which turns off filtering and keeps deferred requirements in the
     * merge path.
     */
    private boolean isWithoutStops() {
        if (workMode == WorkMode.UNCREATED_ORDER) {

            UncreatedOrder uncreatedOrder = OrderController.getInstance().getUncreatedOrder();
            if (uncreatedOrder != null) {
                return !uncreatedOrder.isStopsExists();
            }

        } else if (workMode == WorkMode.CREATED_ORDER) {

            if (updatedOrder != null) {
                return !updatedOrder.isStopsExists();
            }
        }

        return false;
    }

    /**
     * Callbacks to the screen hosting this list: edits, the two action items and scroll hints.
     */
    public interface RequirementsListener {

        void onRequirementsChanged();

        void onPrimaryActionRequested();

        void onSecondaryActionRequested();

        /**
         * The first argument receives whether the list can scroll down, or true when it cannot
         * scroll at all; the second receives whether it can scroll up.
         */
        void onScrollStateChanged(boolean requirementsExists, boolean showScrollUp);
    }

}
