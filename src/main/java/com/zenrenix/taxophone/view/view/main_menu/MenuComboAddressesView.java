/*
 * Runs the address-entry part of a taxi order menu, where one editable address view and one
 * read-only summary view are placed in the departure and arrival containers according to the
 * current display type and work mode. Typed text goes through debounced RxJava pipelines into
 * GeocodingService searches, and the results fill a RecyclerView that otherwise shows saved and
 * history addresses. Tapping a row, submitting text or clearing the field writes into the
 * uncreated order held by OrderController, or into the injected UpdatedOrder in edit mode.
 * commitAddressChanges then tells the listener to close the menu or return to tracking.
 * Subscriptions are created in onAttachedToWindow and cleared on detach, and refreshViews does
 * nothing until the menu is active and shown.
 */
package com.zenrenix.taxophone.view.view.main_menu;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Rect;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.Keep;
import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.jaldato.JaldaToController;

import geocoding.GeocodingService;

import geocoder.AddressTextUtils;
import geocoder.GeocoderProvider;

import com.zenrenix.taxophone.R;
import com.zenrenix.taxophone.provider.geocoding_provider.models.AddressForOnlyHousesSearch;
import com.zenrenix.taxophone.provider.geocoding_provider.models.SuggestedAddress;
import com.zenrenix.taxophone.provider.order_provider.models.address_models.AddressAfterCreating;
import com.zenrenix.taxophone.provider.order_provider.models.address_models.AddressBeforeCreating;
import com.zenrenix.taxophone.provider.order_provider.models.order_models.UncreatedOrder;
import com.zenrenix.taxophone.provider.order_provider.models.order_models.UpdatedOrder;
import com.zenrenix.taxophone.provider.saved_addresses_provider.SavedAddressesProvider;
import com.zenrenix.taxophone.provider.saved_addresses_provider.models.HistoryAddress;
import com.zenrenix.taxophone.provider.vtm_group_provider.models.CityInfo;
import com.zenrenix.taxophone.utils.BitmapUtils;
import com.zenrenix.taxophone.utils.animation_utils.SwapAnimationHelper;

import app.vtm.VtmGroupManager;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.TimeUnit;

import location.LocationManager;

import adapters.SuggestedAddressAdapter;

import reporting.ErrorReporter;

import schedulers.IoScheduler;

import io.reactivex.Single;

import io.reactivex.subjects.PublishSubject;

import mainthread.MainScheduler;

import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.disposables.Disposable;

import menu.BaseMenuView;

import app.markers.AddressType;
import addressmodels.FavoriteAddress;
import address.AddressItem;

import app.order.OrderController;

import analytics.AnalyticsTracker;

import features.FeatureFlags;

/**
 * Keeps the address views in step with displayType and workMode. Reads and writes go to
 * OrderController singletons, or to updatedOrder when one is set, and user-facing outcomes are
 * reported through AddressesListener.
 */
public class MenuComboAddressesView extends BaseMenuView {

    /**
     * Each container holds at most one child after updateAddressContainers, and the
     * setDeparture/setArrival helpers read that child at index 0.
     */
    private FrameLayout departureAddressContainer;
    private FrameLayout arrivalAddressContainer;
    
    private ImageButton addressesSwapIcon;
    private ImageButton addressesAddIcon;
    private ImageView addFavoriteAddressButton;
    private FrameLayout openMapButtonContainer;
    private TextView openMapButton;
    
    private RecyclerView addressRecycler;
    private TextView nothingFoundText;

    /**
     * Read-only view showing the address that is not being edited; a click on it toggles between
     * DEPARTURE and ARRIVAL.
     */
    private AddressPresentationView compoundAddressView;
    /**
     * Created as an AddressEditView in findViews; several handlers cast it to AddressEditView
     * without checking, so it must stay that type.
     */
    private AddressPresentationView addressView;

    private SwapAnimationHelper animationHelper;

    private SuggestedAddressAdapter addressAdapter;
    private AddressesListener listener;
    /**
     * When non-null, setDepartureAddress and setArrivalAddress read from this order instead of the
     * uncreated one, and ORDER_EDIT selections are written into it.
     */
    private UpdatedOrder updatedOrder;
    /**
     * Place id picked by a list tap while the service's place filter is on. A non-empty value is
     * passed to every search and makes the next non-street tap re-run the search instead of
     * saving. It is reset when search results arrive, on failure, on clear and on detach.
     */
    private String placeIdFilter;

    // Типы состояния экрана
    @Keep
    public enum DisplayType {
        /**
         * DEPARTURE edits the origin, ARRIVAL the final destination, and STOP the destination at
         * OrderController's selected position.
         */
        DEPARTURE, STOP, ARRIVAL
    }

    @Keep
    public enum WorkMode {
        /**
         * USUAL writes into OrderController's uncreated order and shows the swap and add controls;
         * ORDER_EDIT writes into updatedOrder and hides them.
         */
        USUAL, ORDER_EDIT
    }

    /**
     * Changed by setDisplayType, toggleDisplayType and swapAddresses; refreshViews must run
     * afterwards for the containers to follow.
     */
    private DisplayType displayType = DisplayType.DEPARTURE;
    private WorkMode workMode = WorkMode.USUAL;

    /**
     * Holds every stream subscription of this view; onDetachedFromWindow clears it instead of
     * disposing it, so the same container accepts new subscriptions on the next attach.
     */
    private final CompositeDisposable disposables = new CompositeDisposable();

    /**
     * False while a search is in flight and true once results, a failure or the saved list have
     * been shown; commitAddressChanges only hides the keyboard and resets state while it is false.
     */
    private boolean addressesLoaded;

    /**
     * Created once in initView, but only registered with the view tree between attach and detach.
     */
    private ViewTreeObserver.OnGlobalLayoutListener layoutListener;
    private int screenHeight;
    /**
     * Starts at -1 so that the first layout pass applies the margin even when the computed inset
     * is 0.
     */
    private int lastBottomInset = -1;
    /**
     * Created on attach and set to null on detach; selectAddressFromList pushes the current title
     * into it to re-run a search with the place filter applied.
     */
    private PublishSubject<String> searchInputSubject;
    /**
     * Street row chosen for a house search; the result handlers reset it to null after each result
     * list is shown.
     */
    private SuggestedAddress selectedSuggestion;
    /**
     * Latest search results, in the same order as the adapter rows. Null means the rows came from
     * saved and history addresses, and selectAddressFromList then rebuilds this list from the
     * adapter items.
     */
    private ArrayList suggestedAddresses;
    private List historyAddresses;
    private List savedAddresses;
    /**
     * Set when a street from a supported geocoder is tapped; searchAddresses leaves this mode once
     * the query no longer contains the street name.
     */
    private boolean isHouseSearchMode;
    /**
     * Last house-search request; its street name is the test searchAddresses uses to decide
     * whether the user is still typing inside that street.
     */
    private AddressForOnlyHousesSearch housesSearchRequest;
    /**
     * Read by commitAddressChanges: in tracking mode with USUAL work mode, true makes a departure
     * commit return to tracking instead of closing the menu.
     */
    private boolean returnToTrack;
    private boolean canSendFinishViewEvent = true; //отправлять ли слушателю событие завершения
    /**
     * Time in milliseconds of the last submit accepted by isClickAllowed.
     */
    private long lastClickTime;

    /**
     * Set to false after a list selection or a swap and back to true on each attach;
     * commitAddressChanges auto-saves typed departure text only while it is true.
     */
    private boolean allowAddressUpdate = true; //разрешает автосохранение введённого адреса

    public MenuComboAddressesView(Context context) {
        super(context);
        initView();
    }

    public MenuComboAddressesView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView();
    }

    // ==================== Инициализация и UI ====================

    private void initView() {
        // Views are looked up before the listeners and the recycler are set up, because both of
        // those read the fields filled by findViews.
        LayoutInflater.from(getContext()).inflate(R.layout.layout_menu_combo_addresses_view, this, true);
        findViews();
        setupClickListeners();
        animationHelper = new SwapAnimationHelper();
        setupRecyclerView();
        layoutListener = getLayoutListener();
        setupScrollListener();
        setupSwapClick();
    }

    /**
     * Reports scroll availability after every scroll. A list that cannot move either way is
     * reported as scrollable down, so the listener receives (true, false) rather than (false,
     * false).
     */
    private void setupScrollListener() { //сообщаем слушателю о возможности скролла списка
        addressRecycler.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(@NonNull RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                boolean allowedDown = recyclerView.canScrollVertically(1);
                boolean allowedUp = recyclerView.canScrollVertically(-1);
                if (listener != null) {
                    if (!allowedDown && !allowedUp) {
                        allowedDown = true;
                    }
                    listener.onScrollAvailabilityChanged(allowedDown, allowedUp);
                }
            }
        });
    }

    /**
     * Builds the adapter and connects row taps to selectAddressFromList; the controller and
     * service singletons are captured once, here.
     */
    private void setupRecyclerView() { //RecyclerView для отображения списка адресов
        final OrderController orderController = OrderController.getInstance();
        final GeocodingService geocodingService = GeocodingService.getInstance();

        addressRecycler.setLayoutManager(new LinearLayoutManager(getContext()));
        addressAdapter = new SuggestedAddressAdapter();
        addressRecycler.setAdapter(addressAdapter);

        // Build.VERSION_CODES.R is API 30, so overscroll glow is enabled only on API 31 and above
        // and disabled on older systems.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.R) {
            addressRecycler.setOverScrollMode(View.OVER_SCROLL_ALWAYS);
        } else {
            addressRecycler.setOverScrollMode(View.OVER_SCROLL_NEVER);
        }

        addressAdapter.setOnItemClickListener((position) -> selectAddressFromList(geocodingService, orderController, position));
    }

    /**
     * A street row refines the input for a house search and saves nothing. With a place id
     * selected, the search is re-run inside that place. Any other row becomes an
     * AddressBeforeCreating, is written to the slot chosen by displayType and workMode, and then
     * committed. Every path that passes the bounds check ends with finishEditing and disables
     * auto-save, so a later commit does not overwrite the chosen address with typed text.
     */
    private void selectAddressFromList(GeocodingService geocodingService, OrderController orderController, int position) { //выбор адреса из списка сохраненных/найденных
        // Clears the service's search lock before this selection can trigger another search.
        geocodingService.setSearchLocked(false);

        // In USUAL mode the listener hears of the selection at once; in ORDER_EDIT mode it is told
        // only after the address is written into updatedOrder below.
        if (listener != null && workMode != WorkMode.ORDER_EDIT) {
            listener.onAddressSelected();
        }

        // When the rows come from saved and history addresses, no search list exists. The adapter
        // items are converted, in order, so that position indexes the same row that was tapped.
        if (suggestedAddresses == null || suggestedAddresses.isEmpty()) {
            suggestedAddresses = new ArrayList<>();
            suggestedAddresses.addAll(toSuggestedAddresses(addressAdapter.getItems()));
        }

        // Set before any write so that commitAddressChanges skips auto-saving the typed text;
        // every exit of commitAddressChanges resets it.
        addressSelectionInProgress = true;

        // A position past the end returns here without finishing editing, and the selection flag
        // stays set until the next commit.
        if (position >= suggestedAddresses.size()) {
            return;
        }

        SuggestedAddress selectedAddress = (SuggestedAddress) suggestedAddresses.get(position);

        // Each tap with the filter enabled toggles it. For example, a first tap on row A stores
        // A's place id, so hasSelectedPlaceId is true and the search is re-run for A's place. The
        // next tap clears the id and falls through to saving the address.
        if (geocodingService.isPlaceFilterEnabled()) {
            if (placeIdFilter == null) {
                placeIdFilter = selectedAddress.getPlaceId();
            } else {
                placeIdFilter = null;
            }
        }

        // Streets are never stored as an order address; only the field contents and the search
        // mode change.
        if (selectedAddress.isStreet()) {
            // Only these four geocoder types get a house-by-street search; for others the street
            // is shown but the next search stays a plain text search.
            if(selectedAddress.getGeocodingType() == GeocoderProvider.Type.TAXI_MASTER ||
                    selectedAddress.getGeocodingType() == GeocoderProvider.Type.LOCAL || selectedAddress.getGeocodingType() == GeocoderProvider.Type.GOOGLE ||
                    selectedAddress.getGeocodingType() == GeocoderProvider.Type.DOUBLE_GIS) //для этих сервисов включаем поиск домов по улице
            {
                this.selectedSuggestion = selectedAddress;
                this.isHouseSearchMode = true;
            } else {
                this.selectedSuggestion = null;
                this.isHouseSearchMode = false;
            }

            // The street stays in the field and the service's city is set to the street's city, so
            // the following queries are scoped to it.
            selectedAddress.setNeedToSearchHouses(true);
            geocodingService.setCityName(selectedAddress.getCity());
            addressView.setSelectedAddress(selectedAddress);
            addressView.refreshViews();

            setAddButtonEnabled(true);
        } else {
            // With a place id chosen, the current title is pushed again into searchInputSubject.
            // That stream has no distinctUntilChanged, so an unchanged title still triggers a new
            // search.
            if (hasSelectedPlaceId()) {
                geocodingService.setCityName(selectedAddress.getCity());
                setAddButtonEnabled(true);

                if (searchInputSubject != null) {
                    searchInputSubject.onNext(addressView.getAddressTitle());
                }

            } else {
                // Every list pick is tagged with the source "search", the same tag used for typed
                // submissions.
                AddressBeforeCreating addressBeforeCreating = new AddressBeforeCreating(selectedAddress, "search");
                switch (displayType) {
                    case DEPARTURE:
                        // In ORDER_EDIT mode nothing is written when updatedOrder is null, but the
                        // view and add button below are still updated.
                        if (workMode == WorkMode.ORDER_EDIT) {
                            if (updatedOrder != null) {
                                updatedOrder.setDepartureAddress(addressBeforeCreating);
                                if (listener != null) {
                                    listener.onAddressSelected();
                                }
                            }
                        } else {
                            // The order is modified in place and then handed back to the
                            // controller with setUncreatedOrder.
                            UncreatedOrder order = orderController.getUncreatedOrder();
                            if (order != null) {
                                // The current departure is passed to copyAddressDetails together
                                // with the new address before the new address replaces it in the
                                // order.
                                AddressBeforeCreating currentDepAddr = orderController.getDepartureAddress();
                                orderController.copyAddressDetails(addressBeforeCreating, currentDepAddr);
                                order.setDepartureAddress(addressBeforeCreating);
                                orderController.setUncreatedOrder(order);
                            }
                        }
                        addressView.setSelectedAddress(selectedAddress);
                        addressView.refreshViews();
                        setAddButtonEnabled(true);
                        
                        if (listener != null) {
                            // The city is looked up from the newly picked address, and the
                            // listener hears of it only when a match exists.
                            CityInfo cityInfo = LocationManager.getInstance().findCityInfo(addressBeforeCreating, true);
                            if (cityInfo != null) {
                                listener.onCityInfoChanged(cityInfo);
                            }
                        }
                        break;
                    case ARRIVAL:
                    case STOP:
                        // ARRIVAL and STOP share saveArrivalAddress, which chooses the destination
                        // index from the selected position or from updatedOrder.
                        saveArrivalAddress(addressBeforeCreating);
                        addressView.setSelectedAddress(selectedAddress);
                        addressView.refreshViews();
                        if (listener != null && workMode == WorkMode.ORDER_EDIT) {
                            listener.onAddressSelected();
                        }
                        setAddButtonEnabled(true);
                        break;
                }

                // A favourite pick is counted once by the tracker and then logged again below
                // under a name-based event.
                if (addressBeforeCreating.isFavorite()) {
                    AnalyticsTracker.getInstance().onFavoriteAddressSelected();
                }

                //Trace log that address was clicked from suggested list
                if (addressBeforeCreating.getName() != null && !addressBeforeCreating.getName().isEmpty()) {
                    AnalyticsTracker.getInstance().logEvent("on_favorite_address_select", new Bundle());
                } else {
                    AnalyticsTracker.getInstance().logEvent("on_suggested_address_select", new Bundle());
                }

                // Because addressSelectionInProgress is set, the commit only closes the menu or
                // returns to tracking and does not auto-save the text.
                commitAddressChanges();
                addressBeforeCreating.setCity(selectedAddress.getSubtitle());
            }
        }

        // Runs for street, place-filter and saved picks alike, so the field always leaves edit
        // mode after a valid tap.
        addressView.finishEditing();
        allowAddressUpdate = false;
    }

    /**
     * Each button maps to one private handler; the summary view's click is wired separately in
     * setupSwapClick.
     */
    private void setupClickListeners() { //обработчики кликов на кнопки
        openMapButtonContainer.setOnClickListener(this::onOpenMapClick);
        addressesSwapIcon.setOnClickListener(this::onSwapButtonClick);
        addFavoriteAddressButton.setOnClickListener(this::onFavoriteClick);
        addressesAddIcon.setOnClickListener(this::onAddStopClick);
    }

    private void setupSwapClick() {
        compoundAddressView.setOnClickListener(this::onToggleDisplayClick);
    }

    /**
     * Time-based gate for address submits: a submit passes only when more than 1000 ms have passed
     * since the last accepted one, and the address argument is not consulted. For example, submits
     * at 0 ms, 800 ms and 1200 ms give accept, reject, accept, because the rejected one does not
     * move lastClickTime.
     */
    private boolean isClickAllowed(SuggestedAddress suggestedAddress) { //защита от двойных кликов
        long now = new Date().getTime();
        if(now - lastClickTime > 1000) {
            lastClickTime = now;
            return true;
        }
        return false;
    }

    /**
     * Inflated views are looked up by id; the two address views are created in code and only
     * placed into containers later by updateAddressContainers.
     */
    private void findViews() { //инициализация View элементов
        departureAddressContainer = findViewById(R.id.departure_address_container);
        arrivalAddressContainer = findViewById(R.id.arrival_address_container);
        
        addressesSwapIcon = findViewById(R.id.addresses_swap_icon);
        addressesSwapIcon.setImageDrawable(BitmapUtils.getDrawableWithTwoColors(getContext(), R.drawable.ic_address_swap,
                R.color.order_history_text_color,
                R.color.settings_text_color));
        
        addFavoriteAddressButton = findViewById(R.id.add_favorite_address_btn);
        
        addressesAddIcon = findViewById(R.id.addresses_add_icon);
        addressesAddIcon.setImageDrawable(BitmapUtils.getDrawableWithTwoColors(getContext(), R.drawable.icon_add,
                R.color.accent,
                R.color.accent_darken));
        
        openMapButtonContainer = findViewById(R.id.open_map_button_container);
        openMapButton = findViewById(R.id.open_map_button);
        openMapButton.setCompoundDrawablesWithIntrinsicBounds(
                BitmapUtils.getDrawable(getContext(), R.drawable.ic_address_from_map),
                null, null, null);

        // The summary view is built with the COMBO_ADDR display mode and, like the edit view,
        // starts non-interactable.
        CompoundSimpleTextView compoundView = new CompoundSimpleTextView(getContext());
        compoundAddressView = compoundView;
        compoundView.setDisplayMode(CompoundSimpleTextView.DisplayMode.COMBO_ADDR);
        compoundAddressView.setInteractable(false);
        
        addressView = new AddressEditView(getContext());
        addressView.setInteractable(false);
        
        addressRecycler = findViewById(R.id.address_recycler);
        
        nothingFoundText = findViewById(R.id.suggested_nothing_found);
        // The "nothing found" message starts hidden and is shown only by the result handlers when
        // a search returns no rows.
        nothingFoundText.setText(R.string.suggested_nothing_found_msg);
        nothingFoundText.setVisibility(GONE);
        
        addFavoriteAddressButton.setImageDrawable(BitmapUtils.getDrawableWithColor(getContext(),
                R.drawable.ic_favorite_white, R.color.white));
    }

    // ==================== Работа с адресами ====================

    private void updateAddressContainers() { //обновление контейнеров с адресами в зависимости от типа отображения и режима работы
        // Both containers are emptied first because each address view can have only one parent,
        // and Android's addView throws for a child that is still attached elsewhere.
        departureAddressContainer.removeAllViews();
        arrivalAddressContainer.removeAllViews();

        switch (displayType) {
            case DEPARTURE:
                // In USUAL mode outside tracking, the edit view sits on top and the summary below
                // when arrival is enabled. The add icon is INVISIBLE rather than GONE when stops
                // are not allowed, so its space is kept.
                if (workMode == WorkMode.USUAL) {
                    if (!OrderController.getInstance().isOrderTrackingMode()) {
                        departureAddressContainer.addView(addressView);
                        if (OrderController.getInstance().isArrivalEnabled()) {
                            arrivalAddressContainer.addView(compoundAddressView);
                        }
                        departureAddressContainer.setVisibility(VISIBLE);
                        addressesSwapIcon.setVisibility(VISIBLE);
                        if (OrderController.getInstance().isArrivalEnabled()) {
                            arrivalAddressContainer.setVisibility(VISIBLE);
                            if (OrderController.getInstance().canAddStops()) {
                                addressesAddIcon.setVisibility(VISIBLE);
                            } else {
                                addressesAddIcon.setVisibility(INVISIBLE);
                            }
                        } else {
                            arrivalAddressContainer.setVisibility(GONE);
                            addressesSwapIcon.setVisibility(GONE);
                            addressesAddIcon.setVisibility(GONE);
                        }
                    } else {
                        departureAddressContainer.addView(addressView);
                        departureAddressContainer.setVisibility(VISIBLE);
                        addressesSwapIcon.setVisibility(GONE);
                        arrivalAddressContainer.setVisibility(GONE);
                        addressesAddIcon.setVisibility(GONE);
                    }
                } else if (workMode == WorkMode.ORDER_EDIT) {
                    departureAddressContainer.addView(addressView);
                    departureAddressContainer.setVisibility(VISIBLE);
                    addressesSwapIcon.setVisibility(GONE);
                    arrivalAddressContainer.setVisibility(GONE);
                    addressesAddIcon.setVisibility(GONE);
                }
                // Tells the saved-addresses provider which address kind is being edited.
                SavedAddressesProvider.getInstance().setActiveAddressType(AddressType.DEPARTURE);
                break;

            // The layout mirrors DEPARTURE: the summary of the departure goes on top and the edit
            // view into the arrival slot.
            case ARRIVAL:
                if (OrderController.getInstance().isArrivalEnabled()) {
                    if (workMode == WorkMode.USUAL) {
                        if (!OrderController.getInstance().isOrderTrackingMode()) {
                            departureAddressContainer.addView(compoundAddressView);
                            arrivalAddressContainer.addView(addressView);
                            departureAddressContainer.setVisibility(VISIBLE);
                            addressesSwapIcon.setVisibility(VISIBLE);
                            arrivalAddressContainer.setVisibility(VISIBLE);
                            if (OrderController.getInstance().canAddStops()) {
                                addressesAddIcon.setVisibility(VISIBLE);
                            } else {
                                addressesAddIcon.setVisibility(INVISIBLE);
                            }
                        } else {
                            arrivalAddressContainer.addView(addressView);
                            arrivalAddressContainer.setVisibility(VISIBLE);
                            departureAddressContainer.setVisibility(GONE);
                            addressesSwapIcon.setVisibility(GONE);
                            addressesAddIcon.setVisibility(GONE);
                        }
                    } else if (workMode == WorkMode.ORDER_EDIT) {
                        arrivalAddressContainer.addView(addressView);
                        departureAddressContainer.setVisibility(GONE);
                        addressesSwapIcon.setVisibility(GONE);
                        arrivalAddressContainer.setVisibility(VISIBLE);
                    }
                    SavedAddressesProvider.getInstance().setActiveAddressType(AddressType.ARRIVAL);
                } else {
                    arrivalAddressContainer.setVisibility(VISIBLE);
                    departureAddressContainer.setVisibility(GONE);
                    addressesSwapIcon.setVisibility(GONE);
                    addressesAddIcon.setVisibility(GONE);
                }
                break;

            // The edit view is labelled with OrderController's selected position and always goes
            // into the arrival container.
            case STOP:
                if (OrderController.getInstance().isArrivalEnabled()) {
                    addressView.setStopIndex(OrderController.getInstance().getSelectedPosition());
                    departureAddressContainer.setVisibility(GONE);
                    addressesSwapIcon.setVisibility(GONE);
                    arrivalAddressContainer.setVisibility(VISIBLE);
                    arrivalAddressContainer.addView(addressView);
                } else {
                    arrivalAddressContainer.addView(addressView);
                    departureAddressContainer.setVisibility(GONE);
                    addressesSwapIcon.setVisibility(GONE);
                }
                SavedAddressesProvider.getInstance().setActiveAddressType(AddressType.ARRIVAL);
                break;
        }
    }

    /**
     * Writes unless strict address mode is on, empty addresses are not allowed by the feature
     * flag, and the address is empty. In USUAL mode the target is the selected stop or the last
     * destination. In ORDER_EDIT mode it is updatedOrder's selected arrival index.
     */
    private void saveArrivalAddress(AddressBeforeCreating addressBeforeCreating) {
        if ((!OrderController.getInstance().isStrictAddressMode()) || FeatureFlags.isEmptyAddressAllowed() || !addressBeforeCreating.isEmptyAddress()) {
            if (workMode == WorkMode.USUAL) {
                // A selected index of -1 means no stop is selected and is written to the final destination.
                int index = OrderController.getInstance().getSelectedPosition();
                // For example, with no selection and 3 destinations the index becomes 2; with no
                // destinations max(0, -1) gives 0, the first slot.
                if (index < 0) {
                    index = Math.max(0, OrderController.getInstance().getDestinationAddressesCount() - 1);
                }
                OrderController.getInstance().getUncreatedOrder().setDestinationAddressAtIndex(addressBeforeCreating, index);
            } else if(workMode == WorkMode.ORDER_EDIT) {
                if (updatedOrder != null) {
                    // The ORDER_EDIT index is taken as updatedOrder reports it, with no range
                    // adjustment.
                    int index = updatedOrder.getSelectedArrivalIndex();
                    updatedOrder.setDestinationAddressAtIndex(addressBeforeCreating, index);
                }
            }
        }
    }

    /**
     * True between a list pick and the next commit; it makes commitAddressChanges skip auto-saving
     * and the empty-field removal of a destination.
     */
    private boolean addressSelectionInProgress;
    /**
     * Returns true only when the menu is active, a listener is set and addresses are loaded. In
     * that case it finalises the field for the current display type, hides the keyboard and sends
     * either closeAddressesMenu or onReturnToTrack. Early false returns store typed text into an
     * empty slot without closing, or close without removing a destination when clearing is not
     * allowed. Every exit resets suggestedAddresses and addressSelectionInProgress.
     */
    public boolean commitAddressChanges() {
        if (isMenuActive() && listener != null && addressesLoaded) {
            // The listener gets the departure's city on every active commit, whatever is being
            // edited.
            AddressBeforeCreating addrBefCreating = OrderController.getInstance().getDepartureAddress();
            CityInfo cityInfo = LocationManager.getInstance().findCityInfo(addrBefCreating, true);
            if (cityInfo != null) {
                listener.onCityInfoChanged(cityInfo);
            }

            OrderController orderController = OrderController.getInstance();
            switch (displayType) {
                case DEPARTURE:
                    final AddressBeforeCreating originAddressBeforeCreating = orderController.getDepartureAddress();
                    // When manual departure is not allowed and the departure is still empty, typed
                    // text is stored as the departure only if the last search returned an empty
                    // list. A null list, which means the saved rows are shown, does not count as
                    // empty.
                    if(!orderController.isManualDepartureAllowed() && !TextUtils.isEmpty(addressView.getAddressTitle()) &&
                            (originAddressBeforeCreating == null || TextUtils.isEmpty(originAddressBeforeCreating.getTitle()))) {
                        if(suggestedAddresses != null && suggestedAddresses.isEmpty()) { //список предложений пуст и в текущем меню ручного ввода адреса появился текст
                            this.saveSuggestedAddress(new SuggestedAddress(addressView.getAddressTitle()));
                            this.suggestedAddresses = null;
                            this.addressSelectionInProgress = false;
                            return false;
                        }
                    }

                    // An empty field is passed on as an empty address; saveSuggestedAddress then
                    // drops the first order address when there are several, or skips it when empty
                    // addresses are not allowed.
                    if (TextUtils.isEmpty(addressView.getAddressTitle())) {
                        this.saveSuggestedAddress(new SuggestedAddress(""));
                    } else {
                        // Auto-saves only when a departure title is already stored and differs
                        // from the text. For example, stored "Main St 5" and typed "Main St 7"
                        // calls autoSaveTypedAddress; no stored title saves nothing.
                        if(!addressSelectionInProgress && allowAddressUpdate) {
                            if(originAddressBeforeCreating != null && originAddressBeforeCreating.getTitle() != null &&
                                    !originAddressBeforeCreating.getTitle().equals(addressView.getAddressTitle())) {
                                autoSaveTypedAddress();
                            }
                        }
                    }
                    break;

                case ARRIVAL:
                case STOP:
                    // Takes the selected index, or the last address position when nothing is
                    // selected. For example, selected -1 with 3 addresses gives 2, and selected 4
                    // with 3 addresses gives 4. With no addresses and no selection the result is
                    // -1, so the lookup below receives -1 and the block after the check is skipped.
                    int selectedIndex = orderController.getSelectedPosition() >= 0
                            ? orderController.getSelectedPosition()
                            : orderController.getDestinationAddressesCount() - 1;
                    // The lookup runs before the index check, so it receives -1 when there are no
                    // addresses and no selection.
                    final AddressBeforeCreating destAddressBeforeCreating = orderController.getUncreatedOrder().getDestinationAddressAtIndex(selectedIndex);
                    if (selectedIndex >= 0) {
                        // Strict arrival mode uses the manual-departure rule for typed text and
                        // also guards against clearing a stored destination.
                        if (orderController.isArrivalEnabled() && orderController.isStrictAddressMode()) {
                            if(!orderController.isManualDepartureAllowed() && !TextUtils.isEmpty(addressView.getAddressTitle()) &&
                                    (destAddressBeforeCreating == null || TextUtils.isEmpty(destAddressBeforeCreating.getTitle()))) {

                                if(suggestedAddresses != null && suggestedAddresses.isEmpty()) { //список предложений пуст и в текущем меню ручного ввода адреса появился текст
                                    this.saveArrivalAddress(new AddressBeforeCreating(addressView.getAddressTitle()));
                                    this.suggestedAddresses = null;
                                    this.addressSelectionInProgress = false;
                                    return false;
                                }
                            }

                            // Clearing is not allowed, the field is empty and the slot holds a
                            // title: the view closes or returns to tracking and leaves the stored
                            // destination untouched, yet the method reports false.
                            if(!orderController.isAddressClearAllowed() && TextUtils.isEmpty(addressView.getAddressTitle()) && destAddressBeforeCreating != null &&
                                     !TextUtils.isEmpty(destAddressBeforeCreating.getTitle())) { //поле адреса стало пустым, а сохраненный тут адрес имеет значение
                                 hideKeyboard(addressView);
                                 if (listener != null && canSendFinishViewEvent) {
                                     if (OrderController.getInstance().isOrderTrackingMode()) {
                                         listener.onReturnToTrack();
                                     } else {
                                         listener.closeAddressesMenu();
                                     }
                                 }
                                 this.suggestedAddresses = null;
                                 this.addressSelectionInProgress = false;
                                 return false;
                            }
                        } else {
                            // Outside strict mode, typed text is stored into an empty slot only
                            // when manual arrival input is not allowed and the last search
                            // returned an empty list.
                            if(!orderController.isManualArrivalAllowed() && !TextUtils.isEmpty(addressView.getAddressTitle()) &&
                                    (destAddressBeforeCreating == null || TextUtils.isEmpty(destAddressBeforeCreating.getTitle()))) {
                                if(suggestedAddresses != null && suggestedAddresses.isEmpty()) { //список предложений пуст и в текущем меню ручного ввода адреса появился текст
                                    this.saveArrivalAddress(new AddressBeforeCreating(addressView.getAddressTitle()));
                                    this.suggestedAddresses = null;
                                    this.addressSelectionInProgress = false;
                                    return false;
                                }
                            }
                        }

                        if (!addressSelectionInProgress) {
                            // An empty field removes the destination at the selected index, and
                            // the listener receives an empty query for the arrival type.
                            if (TextUtils.isEmpty(addressView.getAddressTitle())) {
                                orderController.getUncreatedOrder().removeDestinationAddressAtIndex(selectedIndex);
                                if (listener != null) {
                                    listener.onSearchQueryChanged(getAddressType(), "");
                                }
                            } else {
                                // Strict mode gates this auto-save on isManualDepartureAllowed and
                                // non-strict mode on isManualArrivalAllowed; both need a stored
                                // title that differs from the text.
                                if (orderController.isStrictAddressMode()) {
                                    if (orderController.isManualDepartureAllowed() && destAddressBeforeCreating != null && destAddressBeforeCreating.getTitle() != null &&
                                            !destAddressBeforeCreating.getTitle().equals(addressView.getAddressTitle())) {
                                        autoSaveTypedAddress();
                                    }
                                } else {
                                    if (orderController.isManualArrivalAllowed() && destAddressBeforeCreating != null && destAddressBeforeCreating.getTitle() != null &&
                                            !destAddressBeforeCreating.getTitle().equals(addressView.getAddressTitle())) {
                                        autoSaveTypedAddress();
                                    }
                                }
                            }
                        }
                    }
                    break;
            }

            // Exactly one finish event is sent when allowed. For example, in tracking mode with
            // USUAL work mode, editing ARRIVAL returns to tracking, while editing DEPARTURE with
            // returnToTrack false closes the menu.
            hideKeyboard(addressView);
            if (listener != null && canSendFinishViewEvent) {
                if(OrderController.getInstance().isOrderTrackingMode() && (returnToTrack || displayType != DisplayType.DEPARTURE) && workMode == WorkMode.USUAL) {
                    listener.onReturnToTrack();
                } else {
                    listener.closeAddressesMenu();
                }
            }
            this.suggestedAddresses = null;
            this.addressSelectionInProgress = false;
            return true;
        } else {
            // An inactive menu, a missing listener or a search still in flight ends here without
            // any write.
            this.suggestedAddresses = null;
            this.addressSelectionInProgress = false;
            hideKeyboard(addressView);
            return false;
        }
    }

    /**
     * Stores the typed text as an address with only a title. Departure needs the manual-input
     * flag. Arrival needs the manual-input flag in strict mode and the manual-arrival flag
     * otherwise. The STOP display type writes nothing here.
     */
    private void autoSaveTypedAddress() {
        if (displayType == DisplayType.DEPARTURE) {
            if (!TextUtils.isEmpty(addressView.getAddressTitle()) && FeatureFlags.isManualInputEnabled()) {
                saveSuggestedAddress(new SuggestedAddress(addressView.getAddressTitle()));
            }
        } else if (displayType == DisplayType.ARRIVAL) {
            if (OrderController.getInstance().isStrictAddressMode() && FeatureFlags.isManualInputEnabled()) {
                if (!TextUtils.isEmpty(addressView.getAddressTitle())) {
                    // The bare address goes through saveArrivalAddress, so the selected-stop index
                    // and the empty-address rule still apply.
                    AddressBeforeCreating addressBeforeCreating = new AddressBeforeCreating();
                    addressBeforeCreating.setObtainedFrom("search");
                    addressBeforeCreating.setTitle(addressView.getAddressTitle());
                    saveArrivalAddress(addressBeforeCreating);
                }
            } else if (!OrderController.getInstance().isStrictAddressMode() && FeatureFlags.isManualArrivalInputEnabled()) {
                if (!TextUtils.isEmpty(addressView.getAddressTitle())) {
                    AddressBeforeCreating addressBeforeCreating = new AddressBeforeCreating();
                    addressBeforeCreating.setObtainedFrom("search");
                    addressBeforeCreating.setTitle(addressView.getAddressTitle());
                    saveArrivalAddress(addressBeforeCreating);
                }
            }
        }
    }

    /**
     * updatedOrder being non-null is the only switch between edit-order data and uncreated-order
     * data for the departure slot.
     */
    private void setDepartureAddress(boolean updateAddressViews) {
        if (updatedOrder != null) {
            setDepartureAddressForUpdatedOrder(updateAddressViews);
        } else {
            setDepartureAddressForUncreatedOrder(updateAddressViews);
        }
    }

    /**
     * Fills whichever view sits in the departure container, edit or summary, from updatedOrder. An
     * empty departure shows as no address, and the selected list row is always cleared. The flag
     * decides whether the view redraws now, and the view becomes focusable only while departure is
     * being edited.
     */
    private void setDepartureAddressForUpdatedOrder(boolean updateAddressViews) {
        if (departureAddressContainer.getChildCount() > 0) {
            View childView = departureAddressContainer.getChildAt(0);

            if (childView instanceof AddressPresentationView) {
                final AddressPresentationView addressCompoundSimpleTextView = (AddressPresentationView) childView;
                addressCompoundSimpleTextView.setAddressType(AddressPresentationView.AddressType.DEPARTURE);

                if (updatedOrder != null) {
                    AddressBeforeCreating departureAddress = updatedOrder.getDepartureAddress();
                    if (departureAddress != null && !departureAddress.isEmptyAddress()) {
                        addressCompoundSimpleTextView.setAddress(new FavoriteAddress(departureAddress));
                        addressCompoundSimpleTextView.setSelectedAddress(null);
                    } else {
                        addressCompoundSimpleTextView.setAddress(null);
                        addressCompoundSimpleTextView.setSelectedAddress(null);
                    }

                    if (updateAddressViews) {
                        addressCompoundSimpleTextView.refreshViews();
                    }
                }

                if (displayType == DisplayType.DEPARTURE) {
                    childView.setFocusable(true);
                }
            }
        }
    }

    /**
     * Same as the updated-order variant, but the data comes from OrderController's uncreated
     * order; with no order, the view's contents are left unchanged.
     */
    private void setDepartureAddressForUncreatedOrder(boolean updateAddressViews) {
        if (departureAddressContainer.getChildCount() > 0) {
            View childView = departureAddressContainer.getChildAt(0);

            if (childView instanceof AddressPresentationView) {
                final AddressPresentationView addressCompoundSimpleTextView = (AddressPresentationView) childView;
                addressCompoundSimpleTextView.setAddressType(AddressPresentationView.AddressType.DEPARTURE);

                UncreatedOrder order = OrderController.getInstance().getUncreatedOrder();
                if (order != null) {
                    AddressBeforeCreating addressBeforeCreating = order.getDepartureAddress();
                    if (addressBeforeCreating != null && !addressBeforeCreating.isEmptyAddress()) {
                        addressCompoundSimpleTextView.setAddress(new FavoriteAddress(addressBeforeCreating));
                        addressCompoundSimpleTextView.setSelectedAddress(null);
                    } else {
                        addressCompoundSimpleTextView.setAddress(null);
                        addressCompoundSimpleTextView.setSelectedAddress(null);
                    }

                    if (updateAddressViews) {
                        addressCompoundSimpleTextView.refreshViews();
                    }
                }
                if (displayType == DisplayType.DEPARTURE) {
                    childView.setFocusable(true);
                }
            }
        }
    }

    /**
     * Picks the data source for the arrival slot the same way as setDepartureAddress.
     */
    private void setArrivalAddress(boolean updateAddressViews) {
        if (updatedOrder != null) {
            setArrivalAddressForUpdatedOrder(updateAddressViews);
        } else {
            setArrivalAddressForUncreatedOrder(updateAddressViews);
        }
    }

    /**
     * Labels the arrival-container view by display type, with NONE while departure is edited. It
     * shows updatedOrder's selected destination, or the final one for index -1. The focusable flag
     * is set even when the child is not an AddressPresentationView.
     */
    private void setArrivalAddressForUpdatedOrder(boolean updateAddressViews) {
        if (arrivalAddressContainer.getChildCount() > 0) {
            View childView = arrivalAddressContainer.getChildAt(0);

            if (childView instanceof AddressPresentationView) {
                final AddressPresentationView addressCompoundSimpleTextView = (AddressPresentationView) childView;
                if (displayType == DisplayType.ARRIVAL) {
                    addressCompoundSimpleTextView.setAddressType(AddressPresentationView.AddressType.ARRIVAL);
                } else if (displayType == DisplayType.STOP) {
                    addressCompoundSimpleTextView.setAddressType(AddressPresentationView.AddressType.STOP);
                } else {
                    addressCompoundSimpleTextView.setAddressType(AddressPresentationView.AddressType.NONE);
                }

                if (updatedOrder != null) {
                    int stopIndex = updatedOrder.getSelectedArrivalIndex();

                    AddressBeforeCreating addressBeforeCreating;
                    if (stopIndex == -1) {
                        addressBeforeCreating = updatedOrder.getDestinationAddress();
                    } else {
                        addressBeforeCreating = updatedOrder.getDestinationAddressAtIndex(stopIndex);
                    }

                    if (addressBeforeCreating != null && !addressBeforeCreating.isEmptyAddress()) {
                        addressCompoundSimpleTextView.setAddress(new FavoriteAddress(addressBeforeCreating));
                        addressCompoundSimpleTextView.setSelectedAddress(null);
                    } else {
                        addressCompoundSimpleTextView.setAddress(null);
                        addressCompoundSimpleTextView.setSelectedAddress(null);
                    }

                    if (updateAddressViews) {
                        addressCompoundSimpleTextView.refreshViews();
                    }
                }
            }
            if (displayType == DisplayType.ARRIVAL || displayType == DisplayType.STOP) {
                childView.setFocusable(true);
            }
        }
    }

    /**
     * Like the updated-order variant, but while departure is edited the summary is labelled
     * ARRIVAL. A selected stop is labelled one-based, so position 0 shows as stop 1, and position
     * -1 shows the final destination.
     */
    private void setArrivalAddressForUncreatedOrder(boolean updateAddressViews) {
        if (arrivalAddressContainer.getChildCount() > 0) {
            View childView = arrivalAddressContainer.getChildAt(0);

            if (childView instanceof AddressPresentationView) {
                final AddressPresentationView addressCompoundSimpleTextView = (AddressPresentationView) childView;
                if (displayType == DisplayType.ARRIVAL) {
                    addressCompoundSimpleTextView.setAddressType(AddressPresentationView.AddressType.ARRIVAL);
                } else if (displayType == DisplayType.STOP) {
                    addressCompoundSimpleTextView.setAddressType(AddressPresentationView.AddressType.STOP);
                } else if (displayType == DisplayType.DEPARTURE) {
                    addressCompoundSimpleTextView.setAddressType(AddressPresentationView.AddressType.ARRIVAL);
                }

                UncreatedOrder order = OrderController.getInstance().getUncreatedOrder();
                if (order != null) {
                    int stopIndex = OrderController.getInstance().getSelectedPosition();

                    AddressBeforeCreating addressBeforeCreating;
                    if (stopIndex == -1) { // Будем использовать конечный адрес
                        addressBeforeCreating = order.getDestinationAddress();
                    } else {
                        addressBeforeCreating = order.getDestinationAddressAtIndex(stopIndex);
                        addressCompoundSimpleTextView.setStopIndex(stopIndex + 1);
                    }

                    if (addressBeforeCreating != null && !addressBeforeCreating.isEmptyAddress()) {
                        addressCompoundSimpleTextView.setAddress(new FavoriteAddress(addressBeforeCreating));
                        addressCompoundSimpleTextView.setSelectedAddress(null);
                    } else {
                        addressCompoundSimpleTextView.setAddress(null);
                        addressCompoundSimpleTextView.setSelectedAddress(null);
                    }

                    if (updateAddressViews) {
                        addressCompoundSimpleTextView.refreshViews();
                    }
                }
            }
            if (displayType == DisplayType.ARRIVAL || displayType == DisplayType.STOP) {
                childView.setFocusable(true);
            }
        }
    }

    /**
     * STOP counts as ARRIVAL for searches, saved-address kind and listener events.
     */
    private AddressType getAddressType() {
        return displayType == DisplayType.DEPARTURE ? AddressType.DEPARTURE : AddressType.ARRIVAL;
    }

    // ==================== Обработчики событий поиска ====================

    private void subscribeContentChanges() { //подписка на изменения текста в поле ввода с задержкой
        if (addressView instanceof AddressEditView) {
            final Disposable d = ((AddressEditView) addressView).getContentChangeObservable()
                    .hide()
                    .map(String::trim)
                    .doOnNext(this::onSearchTextChanged)
                    .debounce(500, TimeUnit.MILLISECONDS)
                    .distinctUntilChanged()
                    .filter(MenuComboAddressesView::isSearchLengthValid)
                    .observeOn(MainScheduler.get())
                    .doOnNext(this::onSearchTextEntered)
                    .doOnNext(this::showSearchLoading)
                    .switchMapSingle(this::searchAddresses)
                    .onErrorReturn(MenuComboAddressesView::emptyOnSubscribeError)
                    .doOnNext(this::filterSuggestions)
                    .doOnNext(this::hideLoadingAfterSave)
                    .subscribe(this::showSuggestionsFromList, this::onAddressLoadError);
            disposables.add(d);
        }
    }

    /**
     * Same flow as subscribeContentChanges but without distinctUntilChanged, so re-sending an
     * unchanged title from selectAddressFromList still searches. The subject must exist before
     * this is called, which onAttachedToWindow ensures.
     */
    private void subscribeSearchInput() { //альтернативный способ ввода с searchInputSubject
        final Disposable d = searchInputSubject.hide()
                .map(String::trim)
                .doOnNext(this::onSearchTextChanged)
                .debounce(500, TimeUnit.MILLISECONDS)
                .filter(MenuComboAddressesView::isQueryLongEnough)
                .observeOn(MainScheduler.get())
                .doOnNext(this::onSearchTextEntered)
                .doOnNext(this::showLoadingForSearch)
                .switchMapSingle(this::searchAddresses)
                .onErrorReturn(MenuComboAddressesView::emptySuggestionsOnError)
                .doOnNext(this::filterSuggestions)
                .doOnNext(this::hideLoading)
                .subscribe(this::showSuggestions, this::onSearchFailed);
        disposables.add(d);
    }

    /**
     * Rapid repeat submits are dropped by isClickAllowed, and an address with an empty name is
     * replaced by a fresh empty SuggestedAddress before handling.
     */
    private void subscribeAddressSubmit() { //подписка на события подтверждения адреса
        if (addressView instanceof AddressEditView) {
            final Disposable d = ((AddressEditView) addressView).getAddressSubmitObservable()
                    .filter(this::isClickAllowed)
                    .map(MenuComboAddressesView::nonEmptyAddress)
                    .subscribe(this::onAddressSubmitted, MenuComboAddressesView::reportError);
            disposables.add(d);
        }
    }

    /**
     * Clear events are observed on the main thread, because onAddressCleared updates views and
     * order state.
     */
    private void subscribeAddressClear() { //подписка на события очистки адреса
        if (addressView instanceof AddressEditView) {
            final Disposable d = ((AddressEditView) addressView).getAddressClearObservable()
                    .subscribeOn(IoScheduler.get())
                    .observeOn(MainScheduler.get())
                    .subscribe(this::onAddressCleared, ErrorReporter.getInstance()::report);
            disposables.add(d);
        }
    }

    /**
     * Runs on every keystroke before debounce. An empty query clears the service's suggestions and
     * stops the spinner here, because the length filter drops empty text whenever the minimum
     * length is above zero.
     */
    private void onSearchTextChanged(String query) { //обработчик изменения текста в поле поиска, проверка адреса для типа отображения
        GeocodingService geocodingService = GeocodingService.getInstance();
        if (TextUtils.isEmpty(query)) {
            geocodingService.setQueryEmpty(true);
            geocodingService.clearSuggestions();
            final AddressEditView addressEdit = (AddressEditView) addressView;
            addressEdit.setLoading(false);
        } else {
            geocodingService.setQueryEmpty(false);
        }
        // The service can mute query events, in which case the listener is not told of text
        // changes.
        if (listener != null && !geocodingService.isQueryEventsMuted()) {
            listener.onSearchQueryChanged(getAddressType(), query);
        }
    }

    /**
     * For example, with a minimum length of 3, "ab" is dropped and "abc" is searched.
     */
    private static boolean isSearchLengthValid(String query) {
        return query.length() >= GeocodingService.getInstance().getMinQueryLength();
    }

    /**
     * Same length rule as isSearchLengthValid, used by the searchInputSubject stream.
     */
    private static boolean isQueryLongEnough(String query) {
        return query.length() >= GeocodingService.getInstance().getMinQueryLength();
    }

    private void showLoadingForSearch(String query) {
        final AddressEditView addressEdit = (AddressEditView) addressView;
        addressEdit.setLoading(true);
    }

    private void showSearchLoading(String query) {
        final AddressEditView addressEdit = (AddressEditView) addressView;
        addressEdit.setLoading(true);
    }

    private void hideLoading(ArrayList addresses) {
        final AddressEditView addressEdit = (AddressEditView) addressView;
        addressEdit.setLoading(false);
    }

    private void hideLoadingAfterSave(ArrayList suggestedAddresses) {
        final AddressEditView addressEdit = (AddressEditView) addressView;
        addressEdit.setLoading(false);
    }

    /**
     * Runs on the main thread inside switchMapSingle, reading and updating the house-search fields
     * before choosing between a house search and a plain text search. Both searches run on the IO
     * scheduler, deliver on the main thread and turn errors into an empty list.
     */
    private Single<ArrayList> searchAddresses(String query) { //поиск адреса
        String normalizedQuery = AddressTextUtils.normalize(query);
        
        // Typing outside the chosen street, so that the normalized text no longer contains its
        // name, ends house mode and drops the request.
        if (housesSearchRequest != null && !normalizedQuery.contains(housesSearchRequest.getOriginalStreetName())) {
            isHouseSearchMode = false;
            housesSearchRequest = null;
        }
        // The result handlers clear selectedSuggestion, so only the first search after a street
        // tap takes this path; later queries fall through to the text search.
        if (selectedSuggestion != null && isHouseSearchMode) {
            String cityName = selectedSuggestion.getCity();
            // When the suggestion has no city, the city is taken from its subtitle text.
            if (TextUtils.isEmpty(cityName)) {
                cityName = AddressTextUtils.extractCity(selectedSuggestion.getSubtitle());
            }
            housesSearchRequest = new AddressForOnlyHousesSearch();
            housesSearchRequest.setCityName(cityName);
            housesSearchRequest.setOriginalStreetName(selectedSuggestion.getName());

            // A house number found in the query narrows the search; without one, the request
            // covers the whole street.
            String houseName = AddressTextUtils.extractHouse(normalizedQuery);
            if (houseName != null && !houseName.isEmpty()) {
                housesSearchRequest.setHouseNameIfHas(houseName);
            }
            
            if (!TextUtils.isEmpty(selectedSuggestion.getSubtitle())) {
                addressView.setSubtitle(selectedSuggestion.getSubtitle());
            } else {
                addressView.setSubtitle(cityName);
            }
            
            // The house request replaces the text query, which is passed as null.
            return GeocodingService.getInstance().searchAddresses(null, housesSearchRequest, getAddressType(), getPlaceId())
                    .subscribeOn(IoScheduler.get())
                    .observeOn(MainScheduler.get())
                    .onErrorReturn(MenuComboAddressesView::emptyOnSearchError);
        }
        
        return GeocodingService.getInstance().searchAddresses(normalizedQuery, null, getAddressType(), getPlaceId())
                .subscribeOn(IoScheduler.get())
                .observeOn(MainScheduler.get())
                .onErrorReturn(MenuComboAddressesView::emptyOnLoadError);
    }

    private static ArrayList emptyOnSearchError(Throwable t) {
        return new ArrayList<>();
    }

    private static ArrayList emptyOnLoadError(Throwable t) {
        return new ArrayList<>();
    }

    private static ArrayList emptyOnSubscribeError(Throwable t) {
        return new ArrayList<>();
    }

    /**
     * Acts only when every result is a house hit while house mode is on: a non-null type that is
     * HOUSE or whose name equals the chosen street. In that case one row named like the chosen
     * street is removed. For example, [X St, X St 1 (house), X St 2 (house)] becomes the two house
     * rows. Any other result leaves the list as it was.
     */
    private void filterSuggestions(ArrayList addresses) { //убираем выбранную улицу из списка, если в нем только результаты поиска домов по ней
        if (addresses == null || GeocodingService.getInstance().isSuggestionFilterDisabled()) {
            return;
        }

        for (Object s : addresses) {
            SuggestedAddress sugAddress = (SuggestedAddress) s;
            boolean isHouseResult = sugAddress.getAddressType() != null && isHouseSearchMode
                    && (sugAddress.getAddressType().equals(AddressItem.AddressKind.HOUSE)
                    || selectedSuggestion == null || sugAddress.getName().equals(selectedSuggestion.getName()));
            if (!isHouseResult) {
                return;
            }
        }
        SuggestedAddress addressForRemove = null;
        // When several rows share the street's name, the last one found is the one removed.
        for (Object s : addresses) {
            SuggestedAddress sugAddress = (SuggestedAddress) s;
            if (selectedSuggestion != null && sugAddress.getName().equals(selectedSuggestion.getName())) {
                addressForRemove = sugAddress;
            }
        }
        if (addressForRemove != null) {
            addresses.remove(addressForRemove);
        }
    }

    /**
     * Result handler of the searchInputSubject stream. It stores the list as the tap target, shows
     * it as FavoriteAddress rows or shows the empty message, then clears selectedSuggestion and
     * placeIdFilter, so a place filter applies to one search only.
     */
    @SuppressLint("NotifyDataSetChanged")
    private void showSuggestions(ArrayList suggestedAddresses) {
        addressesLoaded = true;
        if (suggestedAddresses == null) {
            return;
        }
        this.suggestedAddresses = suggestedAddresses;

        //Convert suggestedAddresses into favoriteAddresses and update in RecyclerView
        ArrayList list = new ArrayList<>();
        for (SuggestedAddress suggested : (ArrayList<SuggestedAddress>) this.suggestedAddresses) {
            list.add(new FavoriteAddress(suggested));
        }
        addressAdapter.setItems(list);
        addressAdapter.notifyDataSetChanged();

        if (list.isEmpty()) {
            nothingFoundText.setVisibility(View.VISIBLE);
            addressRecycler.setVisibility(View.GONE);
        } else {
            addressRecycler.setVisibility(View.VISIBLE);
            nothingFoundText.setVisibility(View.GONE);
        }
        this.selectedSuggestion = null;
        this.placeIdFilter = null;
    }

    /**
     * Receives only errors raised after the onErrorReturn step, for example in filterSuggestions;
     * it stops the spinner, reports the error and clears the selection and filter.
     */
    private void onSearchFailed(Throwable t) {
        addressesLoaded = true;
        final AddressEditView addressEdit = (AddressEditView) addressView;
        addressEdit.setLoading(false);
        ErrorReporter.getInstance().report(t);
        this.selectedSuggestion = null;
        this.placeIdFilter = null;
    }

    private static ArrayList emptySuggestionsOnError(Throwable t) {
        return new ArrayList();
    }

    /**
     * Runs after debounce and before the search. Marking addresses as not loaded stops
     * commitAddressChanges from acting on stale rows until results arrive.
     */
    private void onSearchTextEntered(String text) {
        nothingFoundText.setVisibility(View.GONE);
        setAddButtonEnabled(false);
        addressesLoaded = false;
        GeocodingService.getInstance().setSearchLocked(false);
    }

    private static void reportError(Throwable t) {
        ErrorReporter.getInstance().report(t);
    }

    /**
     * Any address whose name is empty is replaced by a new SuggestedAddress(""), so none of its
     * other fields travel further.
     */
    private static SuggestedAddress nonEmptyAddress(SuggestedAddress suggestedAddress) {
        if (suggestedAddress.getName().isEmpty()) {
            return new SuggestedAddress("");
        } else {
            return suggestedAddress;
        }
    }

    /**
     * DEPARTURE and ARRIVAL store the submitted text; STOP stores nothing here. The commit then
     * runs in every case.
     */
    private void onAddressSubmitted(SuggestedAddress suggestedAddress) {
        switch (displayType) {
            case DEPARTURE:
                saveSuggestedAddress(suggestedAddress);
                break;
            case ARRIVAL:
                saveArrivalAddress(new AddressBeforeCreating(suggestedAddress, "search"));
                break;
        }

        commitAddressChanges();
    }

    /**
     * An empty address in an order with more than one address drops the first one and returns. For
     * example, [A, B, C] becomes [B, C]. Otherwise empty addresses are ignored unless the feature
     * flag allows them, and a departure equal to the current one is not set again.
     */
    private void saveSuggestedAddress(SuggestedAddress suggestedAddress) { //сохранение предложенного адреса в контроллере заказа
        AddressBeforeCreating addressBeforeCreating = new AddressBeforeCreating(suggestedAddress, "search");

        List<AddressBeforeCreating> addressesBeforeCreating;
        UncreatedOrder order = OrderController.getInstance().getUncreatedOrder();
        if (order != null) {
            addressesBeforeCreating = order.getAddresses();
        } else {
            addressesBeforeCreating = new ArrayList<>();
        }

        if (addressesBeforeCreating != null) {
            if (addressesBeforeCreating.size() > 1 && addressBeforeCreating.isEmptyAddress()) {
                addressesBeforeCreating = addressesBeforeCreating.subList(1, addressesBeforeCreating.size());
                if (order != null) {
                    order.setAddresses(addressesBeforeCreating);
                }
                return;
            }
        }

        if (!FeatureFlags.isEmptyAddressAllowed() && addressBeforeCreating.isEmptyAddress()) {
            return;
        }

        final AddressBeforeCreating previousDepAddrBeforeCreat = OrderController.getInstance().getDepartureAddress();
        if (previousDepAddrBeforeCreat == null || !previousDepAddrBeforeCreat.equals(addressBeforeCreating)) {
            OrderController.getInstance().setDepartureAddressKeepingDetails(addressBeforeCreating);
        }
    }

    /**
     * Posted 1500 ms after each attach to end the geocoder's initial mode.
     */
    private static void finishInitialSearch() {
        GeocodingService.getInstance().setInitialMode(false);
    }

    // ==================== Дополнительные функции ====================

    private void onOpenMapClick(View view) { //обработчик события нажатия на кнопку открытия карты
        // The listener learns whether a stop is being edited before the map opens, so a map pick
        // can go to the right slot.
        if (listener != null) {
            listener.setStopEditedFlag(displayType == DisplayType.STOP);
            listener.openMap();
        }
    }

    /**
     * The keyboard is hidden only when a listener exists, but the click is logged either way.
     */
    private void onFavoriteClick(View view) { //обработчик события нажатия на кнопку добавления в избранное
        if (listener != null) {
            hideKeyboard(addressView);
            listener.addFavoriteAddress();
        }
        logFavoriteClick();
    }

    /**
     * The container layout is redrawn before the selected position moves. The position is then set
     * to the destination count, one past the last destination; for example, 2 destinations give
     * position 2, a new slot.
     */
    private void onAddStopClick(View view) {
        setDisplayType(DisplayType.STOP);
        refreshViews();
        updateDestinationCount();
        addressView.prepareForInput();
        addressView.refreshViews();
    }

    private void updateDestinationCount() {
        UncreatedOrder order = OrderController.getInstance().getUncreatedOrder();
        if (order != null) {
            int count = order.getDestinationAddressesCount();
            OrderController.getInstance().setSelectedPosition(count);
        }
    }

    private void onToggleDisplayClick(View view) {
        toggleDisplayType();
    }

    private void onSwapButtonClick(View view) {
        reverseAddresses();
    }

    /**
     * STOP is left unchanged, but the listener is still notified and the view refreshed and
     * refocused.
     */
    private void toggleDisplayType() { //переключение между DEPARTURE и ARRIVAL
        if (displayType == DisplayType.DEPARTURE) {
            displayType = DisplayType.ARRIVAL;
        } else if (displayType == DisplayType.ARRIVAL) {
            displayType = DisplayType.DEPARTURE;
        }
        if (listener != null) {
            listener.onDisplayTypeToggled();
        }
        refreshViews();
        ((AddressEditView) addressView).getFocus();
    }

    /**
     * When the order has addresses, it is rebuilt as [last, first], so intermediate stops are not
     * kept. For example, [A, S, B] becomes [B, A] and [A] becomes [empty, A]. The swap animation
     * runs even when the order is unchanged, and swapAddresses then runs as its end callback.
     */
    private void reverseAddresses() { //поменять местами адреса отправления и прибытия
        UncreatedOrder order = OrderController.getInstance().getUncreatedOrder();
        if (order != null) {
            List<AddressBeforeCreating> addresses = order.getAddresses();
            if (addresses != null && !addresses.isEmpty()) { //свапаем только адреса находящиеся в заказе
                AddressBeforeCreating departureAddress = addresses.get(0);
                AddressBeforeCreating destinationAddress = (addresses.size() > 1) ? addresses.get(addresses.size() - 1) : new AddressBeforeCreating();

                ArrayList<AddressBeforeCreating> reversedAddresses = new ArrayList<>();
                reversedAddresses.add(destinationAddress);
                reversedAddresses.add(departureAddress);
                order.setAddresses(reversedAddresses);

                OrderController.getInstance().setUncreatedOrder(order);
                logSwapEvent();
                OrderController.getInstance().onAddressesSwapped();
                this.allowAddressUpdate = false;
            }
        }
        animationHelper.animateSwap(departureAddressContainer, arrivalAddressContainer, this::swapAddresses);
    }

    /**
     * Cancels editing in both views and reloads their contents without redrawing, then redraws
     * each once. It then flips DEPARTURE and ARRIVAL, leaving STOP as it is, and rebuilds the
     * containers through refreshViews.
     */
    private void swapAddresses() {
        if (compoundAddressView != null) {
            compoundAddressView.cancelEditing();
        }
        if (addressView != null) {
            addressView.cancelEditing();
        }
        this.setDepartureAddress(false);
        this.setArrivalAddress(false);
        if (compoundAddressView != null) {
            compoundAddressView.refreshViews();
        }
        if (addressView != null) {
            addressView.refreshViews();
            addressView.finishEditing();
        }
        switch (displayType) {
            case ARRIVAL:
                this.displayType = DisplayType.DEPARTURE;
                SavedAddressesProvider.getInstance().setActiveAddressType(AddressType.DEPARTURE);
                break;

            case DEPARTURE:
                this.displayType = DisplayType.ARRIVAL;
                SavedAddressesProvider.getInstance().setActiveAddressType(AddressType.ARRIVAL);
                break;
        }
        refreshViews();
    }

    /**
     * A disabled button loses clicks and focus and is drawn at 45% opacity.
     */
    private void setButtonEnabled(ImageButton button, boolean enabled) {
        if (button != null) {
            button.setEnabled(enabled);
            button.setClickable(enabled);
            button.setFocusable(enabled);
            button.setAlpha(enabled ? 1.0f : 0.45f);
        }
    }

    /**
     * Skipped when the menu is inactive, or when the view is hidden outside ORDER_EDIT. Containers
     * are rebuilt first because the address setters read the containers' children.
     */
    @Override
    public void refreshViews() {
        if (!isMenuActive() || (!isShown() && workMode != WorkMode.ORDER_EDIT)) {
            return;
        }

        openMapButton.setText(R.string.open_map_button_text);

        if (nothingFoundText != null) {
            nothingFoundText.setVisibility(GONE);
        }

        updateAddressContainers();
        setDepartureAddress(true);
        setArrivalAddress(true);
        updateAddButtonState();
        updateSwapButtonState();
        updateSuggestionList();
        hideButtonsIfNeeded();
    }

    /**
     * Posted so that it runs after the current pass and overrides the visibility just set by
     * updateAddressContainers.
     */
    private void hideButtonsIfNeeded() {
        if (JaldaToController.getInstance().isDestinationsEnabled()) {
            arrivalAddressContainer.post(this::hideActionButtons);
        }
    }

    /**
     * Adding a stop is enabled only when the uncreated order has a final destination.
     */
    private void updateAddButtonState() {
        final UncreatedOrder order = OrderController.getInstance().getUncreatedOrder();
        if (order != null && order.getDestinationAddress() != null) {
            setAddButtonEnabled(true);
        } else {
            setAddButtonEnabled(false);
        }
    }

    private void setAddButtonEnabled(boolean enabled) {
        setButtonEnabled(addressesAddIcon, enabled);
    }

    /**
     * Swap needs at least two addresses; with no uncreated order the button keeps its current
     * state.
     */
    private void updateSwapButtonState() {
        final UncreatedOrder order = OrderController.getInstance().getUncreatedOrder();
        if (order != null) {
            final List<AddressBeforeCreating> addresses = order.getAddresses();
            final boolean hasDestinationAddress = (addresses != null) && (addresses.size() > 1);
            setSwapButtonEnabled(hasDestinationAddress);
        }
    }

    private void setSwapButtonEnabled(boolean enabled) {
        setButtonEnabled(addressesSwapIcon, enabled);
    }

    @SuppressLint("NotifyDataSetChanged")
    private void updateSuggestionList() {
        // Saved addresses are listed before history, and selectAddressFromList relies on this
        // order.
        // The rows are no search answer any more: a tap resolves them from the adapter's items.
        suggestedAddresses = null;
        // With neither saved nor history addresses, the adapter gets an empty list and the
        // recycler is hidden, but addresses still count as loaded.
        if ((historyAddresses == null || historyAddresses.isEmpty())
                && (savedAddresses == null || savedAddresses.isEmpty())) {
            addressAdapter.setItems(new ArrayList<>());
            addressRecycler.setVisibility(GONE);
            addressesLoaded = true;
            scheduleScrollUpdate();
            return;
        }

        final ArrayList combinedAddresses = new ArrayList<>();

        if (savedAddresses != null && !savedAddresses.isEmpty()) {
            combinedAddresses.addAll(savedAddresses);
        }
        if (historyAddresses != null && !historyAddresses.isEmpty()) {
            combinedAddresses.addAll(historyAddresses);
        }

        addressAdapter.setItems(combinedAddresses);
        addressRecycler.setVisibility(VISIBLE);

        addressAdapter.notifyDataSetChanged();
        addFavoriteAddressButton.setVisibility(VISIBLE);
        addressesLoaded = true;

        scheduleScrollUpdate();
    }

    /**
     * The 500 ms delay lets the RecyclerView lay out the new rows before scrollability is
     * measured; the Handler uses the looper of the calling thread.
     */
    private void scheduleScrollUpdate() {
        final Handler handler = new Handler();
        handler.postDelayed(() -> updateScrollButtons(), 500);
    }

    /**
     * Unlike the scroll listener, this reports the raw values, so a list that fits is sent as
     * (false, false).
     */
    private void updateScrollButtons() {
        if (!isAttachedToWindow() || !isShown() || listener == null) {
            return;
        }

        boolean canScrollDown = addressRecycler.canScrollVertically(1);
        boolean canScrollUp = addressRecycler.canScrollVertically(-1);
        listener.onScrollAvailabilityChanged(canScrollDown, canScrollUp);
    }

    private void loadAddresses(boolean insideLocationBorderOnly) { //загрузка избранных и истории адресов
        final SavedAddressesProvider provider = SavedAddressesProvider.getInstance();

        // Waits for both history and favorites. The two lists are handed to the main thread, where
        // the history and saved fields are filled. The returned list is always empty and is not used.
        final Disposable d = Single.zip(
                        provider.getHistoryAddresses(),
                        provider.getFavoriteAddresses(),
                        (historyList, favoriteList) -> new Object[]{historyList, favoriteList})
                .subscribeOn(IoScheduler.get())
                .observeOn(MainScheduler.get())
                .map(lists -> loadSavedAddresses(provider, (List) lists[0], (List) lists[1]))
                .subscribe(suggested -> onNeedsRefresh(insideLocationBorderOnly, (ArrayList) suggested), ErrorReporter.getInstance()::report);
        disposables.add(d);
    }

    /**
     * Favourites are filtered by the provider against the group info and then wrapped by the same
     * helper as history, which casts each element to HistoryAddress.
     */
    private ArrayList loadSavedAddresses(SavedAddressesProvider provider, List historyList, List favoriteList) {
        final ArrayList suggestedAddresses = new ArrayList();
        historyAddresses = wrapHistoryAddresses(historyList);
        savedAddresses = wrapHistoryAddresses(provider.filterAddresses(favoriteList, VtmGroupManager.getInstance().getGroupInfo()));
        return suggestedAddresses;
    }

    /**
     * The freshly loaded lists are shown only when insideLocationBorderOnly is true; otherwise
     * they wait for the next refreshViews.
     */
    private void onNeedsRefresh(boolean insideLocationBorderOnly, ArrayList suggested) {
        if (insideLocationBorderOnly) {
            refreshViews();
        }
    }

    /**
     * Null or empty input gives a new empty list; null entries are skipped and the order is kept.
     */
    private List wrapHistoryAddresses(List addresses) {
        final List historyAddresses1 = new ArrayList();
        if (addresses == null || addresses.isEmpty()) {
            return historyAddresses1;
        }

        for (Object c : addresses) {
            HistoryAddress address = (HistoryAddress) c;
            if (address != null) {
                //Convert every history address into list item
                historyAddresses1.add(new FavoriteAddress(address));
            }
        }
        return historyAddresses1;
    }

    /**
     * Reverses the FavoriteAddress wrapping for selectAddressFromList, keeping order and skipping
     * null entries.
     */
    private List toSuggestedAddresses(List favoriteAddresses) {
        final List suggestedAddresses1 = new ArrayList();
        if (favoriteAddresses == null || favoriteAddresses.isEmpty()) {
            return suggestedAddresses1;
        }

        for (Object favorite : favoriteAddresses) {
            FavoriteAddress fav = (FavoriteAddress) favorite;
            if (fav != null) {
                suggestedAddresses1.add(new SuggestedAddress(fav));
            }
        }
        return suggestedAddresses1;
    }

    @Override
    protected void onAttachedToWindow() { //метод, вызываемый при присоединении представления к окну
        super.onAttachedToWindow();

        this.searchInputSubject = PublishSubject.create();

        addLayoutListener();
        subscribeContentChanges();
        subscribeAddressSubmit();
        subscribeAddressClear();
        subscribeSearchInput();
        this.allowAddressUpdate = true;

        new Handler().postDelayed(MenuComboAddressesView::finishInitialSearch, 1500);
    }

    @Override
    protected void onDetachedFromWindow() {
        if (!disposables.isDisposed()) {
            disposables.clear();
        }

        removeLayoutListener();

        if (listener != null) {
            listener.onScrollAvailabilityChanged(true, true);
        }
        GeocodingService.getInstance().setCityName(null);
        placeIdFilter = null;
        searchInputSubject = null;
        super.onDetachedFromWindow();
    }

    private void addLayoutListener() {
        if (layoutListener != null) {
            getViewTreeObserver().addOnGlobalLayoutListener(layoutListener);
        }
    }

    private void removeLayoutListener() {
        if (layoutListener != null) {
            getViewTreeObserver().removeOnGlobalLayoutListener(layoutListener);
        }
    }

    /**
     * The same listener instance is needed for both add and remove, which is why it is created
     * once and kept in a field.
     */
    private ViewTreeObserver.OnGlobalLayoutListener getLayoutListener() {
        return MenuComboAddressesView.this::adjustButtonMargin;
    }

    /**
     * Lifts the map button above the area covered at the bottom of the window. For example, with
     * screenHeight 2000 and a visible frame from 0 to 1200, the inset is 800 px. The context must
     * be an AppCompatActivity, and screenHeight comes from setScreenHeight.
     */
    private void adjustButtonMargin() {
        if (isShown()) {
            Rect r = new Rect();
            ((AppCompatActivity) getContext()).getWindow().getDecorView().getWindowVisibleDisplayFrame(r);
            int inset = screenHeight - (r.bottom - r.top);

            if (inset != lastBottomInset) {
                ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) openMapButtonContainer.getLayoutParams();
                if (params != null) {
                    params.bottomMargin = inset;
                    openMapButtonContainer.setLayoutParams(params);
                    openMapButtonContainer.requestLayout();
                }
            }

            lastBottomInset = inset;
        }
    }

    /**
     * Acts only outside strict mode or when clearing is allowed. In USUAL mode the city resets,
     * and an arrival clear also removes the destination and disables swap and add. In ORDER_EDIT
     * mode the departure or the selected destination in updatedOrder is set to null. The saved and
     * history list then replaces the search results.
     */
    private void onAddressCleared(SuggestedAddress suggestedAddress) {
        placeIdFilter = null;
        nothingFoundText.setVisibility(GONE);
        boolean dspallowed = OrderController.getInstance().isAddressClearAllowed();
        if (!OrderController.getInstance().isStrictAddressMode() || dspallowed) {
            if (workMode == WorkMode.USUAL) {
                GeocodingService.getInstance().setCityName(null);
                if (displayType == DisplayType.ARRIVAL) {
                    UncreatedOrder order = OrderController.getInstance().getUncreatedOrder();
                    if (order != null) {
                        order.setDestinationAddress(null);
                        OrderController.getInstance().onDestinationCleared();
                        setSwapButtonEnabled(false);
                        setAddButtonEnabled(false);
                    }
                }
            } else if (workMode == WorkMode.ORDER_EDIT) {
                if (updatedOrder != null) {
                    if (displayType == DisplayType.DEPARTURE) {
                        updatedOrder.setDepartureAddress(null);
                    } else if (displayType == DisplayType.ARRIVAL || displayType == DisplayType.STOP) {
                        int selectedIndex = updatedOrder.getSelectedArrivalIndex();
                        if (selectedIndex >= 0) {
                            updatedOrder.setDestinationAddressAtIndex(null, selectedIndex);
                        }
                    }
                }
            }
            if (suggestedAddresses != null) {
                suggestedAddresses.clear();
            }
            updateSuggestionList();
        }
    }

    /**
     * Does not redraw; callers run refreshViews or let a swap do it.
     */
    public void setDisplayType(DisplayType type) {
        this.displayType = type;
        if (listener != null) {
            listener.setStopEditedFlag(type == DisplayType.STOP);
        }
    }

    public void setListener(AddressesListener listener) {
        this.listener = listener;
    }

    /**
     * Same as onSearchFailed for the content-change stream, except that the place filter is kept.
     */
    private void onAddressLoadError(Throwable t) {
        addressesLoaded = true;
        final AddressEditView addressEdit = (AddressEditView) addressView;
        addressEdit.setLoading(false);
        ErrorReporter.getInstance().report(t);
        this.selectedSuggestion = null;
    }

    @SuppressLint("NotifyDataSetChanged")
    private void showSuggestionsFromList(ArrayList suggestedAddresses) {
        addressesLoaded = true;
        if (suggestedAddresses == null) {
            return;
        }
        this.suggestedAddresses = suggestedAddresses;

        //Convert suggestedAddresses into favoriteAddresses and update in RecyclerView
        final ArrayList list = new ArrayList<>();
        for (SuggestedAddress suggested : (ArrayList<SuggestedAddress>) this.suggestedAddresses) {
            list.add(new FavoriteAddress(suggested));
        }
        addressAdapter.setItems(list);
        addressAdapter.notifyDataSetChanged();
        scheduleScrollUpdate();

        if (list.isEmpty()) {
            nothingFoundText.setVisibility(View.VISIBLE);
            addressRecycler.setVisibility(View.GONE);
        } else {
            addressRecycler.setVisibility(View.VISIBLE);
            nothingFoundText.setVisibility(View.GONE);
        }
        this.selectedSuggestion = null;
    }

    private void logSwapEvent() {
        AnalyticsTracker.getInstance().logEvent("on_addresses_swap", new Bundle());
    }

    private void logFavoriteClick() {
        AnalyticsTracker.getInstance().logEvent("on_favorite_btn_click", new Bundle());
    }

    /**
     * Reloads saved and history addresses; true also redraws the view once they arrive.
     */
    public void reloadAddresses(boolean insideLocationBorderOnly) { // метод для перезагрузки списка адреса
        loadAddresses(insideLocationBorderOnly);
    }

    /**
     * closeAddressesMenu and onReturnToTrack are alternatives: a commit sends one of them, and
     * only while canSendFinishViewEvent is true.
     */
    public interface AddressesListener { // слушатель событий меню адресов
        // Переключен тип отображаемого адреса.
        void onDisplayTypeToggled();
        // Ввод адреса завершен, меню можно закрыть.
        void closeAddressesMenu();
        // Выбран адрес из списка.
        void onAddressSelected();
        // Ввод адреса завершен, возврат к отслеживанию заказа.
        void onReturnToTrack();
        // Событие Открыть карту.
        void openMap();
        // Событие Добавить избранное.
        void addFavoriteAddress();
        // Событие изменения текста поиска адреса.
        void onSearchQueryChanged(AddressType addressType, String name);
        // Событие изменения городской информации.
        void onCityInfoChanged(CityInfo cityInfo);
        // Событие возможности скроллинга.
        void onScrollAvailabilityChanged(boolean canScrollDown, boolean canScrollUp);
        // Событие: был ли изменен адрес остановки.
        void setStopEditedFlag(boolean isEditing);
    }

    // ==================== Вспомогательные методы ====================

    public void focusAddressView() {
        // Only makes the edit view focusable; it does not request focus.
        addressView.setFocusable(true);
    }

    public void setReturnToTrack(boolean returnToTrack) {
        this.returnToTrack = returnToTrack;
    }

    public void setScreenHeight(int screenHeight) {
        this.screenHeight = screenHeight;
    }

    /**
     * Forwards focusability to the edit view and does not call super, so this container's own
     * focusable state never changes through this method.
     */
    @Override
    public void setFocusable(boolean focusable) {
        if (addressView != null) {
            addressView.setFocusable(focusable);
        }
    }

    private boolean hasSelectedPlaceId() {
        return placeIdFilter != null && !placeIdFilter.isEmpty();
    }

    /**
     * An empty id is returned as null, so searches are never scoped by an empty place id.
     */
    private String getPlaceId() {
        if (placeIdFilter != null && !placeIdFilter.isEmpty()) {
            return placeIdFilter;
        }
        return null;
    }

    /**
     * False suppresses the close and return-to-track events of commitAddressChanges, while the
     * order writes still happen.
     */
    public void setCanSendFinishViewEvent(boolean canSendFinishViewEvent) {
        this.canSendFinishViewEvent = canSendFinishViewEvent;
    }

    /**
     * Passed on to both address views; the containers change only on the next refreshViews.
     */
    public void setWorkMode(WorkMode workMode) {
        this.workMode = workMode;
        if (compoundAddressView != null) {
            compoundAddressView.setWorkMode(workMode);
        }
        if (addressView != null) {
            addressView.setWorkMode(workMode);
        }
    }

    /**
     * Used when destinations are enabled in JaldaToController, hiding the arrival slot and its
     * controls after each refresh.
     */
    private void hideActionButtons() {
        addressesSwapIcon.setVisibility(GONE);
        arrivalAddressContainer.setVisibility(GONE);
        addressesAddIcon.setVisibility(GONE);
    }

    public void setUpdatedOrder(UpdatedOrder updatedOrder) {
        this.updatedOrder = updatedOrder;
    }
    /**
     * Each call converts updatedOrder's AddressAfterCreating list through OrderController and
     * writes the result back into the same order object before returning it.
     */
    public UpdatedOrder getUpdatedOrder() {
        if (updatedOrder != null) {
            List<AddressAfterCreating> addressesAfterCreating = updatedOrder.getAddresses();
            if (addressesAfterCreating != null && !addressesAfterCreating.isEmpty()) {
                List addressesBeforeCreating = OrderController.getInstance().toAddressesBeforeCreating(addressesAfterCreating);
                updatedOrder.setAddresses(addressesBeforeCreating);
            }
        }

        return updatedOrder;
    }
}
