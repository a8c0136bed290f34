/*
 * Keeps the order form's state as two values: the displaying type, which picks the one panel shown
 * under the title (address search, pickup details, requirements, auction, special transport,
 * payment list or bonus section), and the selection step, which setSelectionStep turns into a
 * displaying type. setDisplayingType records the change, prepares the panel that comes in and
 * tells the listener. The drawing is left to refreshView, which expand, collapse and
 * applyDisplayingType call and which works out every child's visibility from the flags. Child
 * views report back through the listener interfaces this class implements. The order, crew types
 * and payments are read from and written to shared singletons.
 */
package com.zenrenix.taxophone.view.view.main_menu;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.zenrenix.taxophone.R;
import com.zenrenix.taxophone.ui.favorite.FavoriteActivity;
import com.zenrenix.taxophone.provider.client_info_provider.models.ClientInfo;
import com.zenrenix.taxophone.provider.crew_types_provider.models.CrewType;
import com.zenrenix.taxophone.provider.crew_types_provider.models.ListCrewTypes;
import com.zenrenix.taxophone.provider.order_provider.models.address_models.AddressBeforeCreating;
import com.zenrenix.taxophone.provider.order_provider.models.address_models.AddressIndex;
import com.zenrenix.taxophone.provider.order_provider.models.preliminary_cost_calculating_models.OrderPreliminaryInfo;
import com.zenrenix.taxophone.utils.animation_utils.ViewAnimator;
import com.zenrenix.taxophone.provider.vtm_group_provider.models.CityInfo;

import java.util.List;
import java.util.Locale;

import app.jaldato.JaldaToController;
import app.markers.AddressType;
import app.order.OrderController;
import payment.checkout.PaymentCoordinator;
import requirements.RequirementsManager;
import client.ClientInfoManager;
import crewtypes.CrewTypeManager;
import io.reactivex.Observable;
import io.reactivex.subjects.BehaviorSubject;
import tf.MenuActionListener;
import types.DisplayingType;
import yf.MarkersDisplayingType;
import yf.SelectionStep;

/**
 * The bottom menu of the main screen: what the order form shows now (the displaying type), the
 * step of the form opened on its own, the cost line and the order button. It keeps the form's
 * state and tells its listener (the main screen) about every change the screen must follow.
 */
public class MainMenuView extends LinearLayout implements MenuComboAddressesView.AddressesListener,
        MenuTrackListView.Listener, AddressDetailsView.EntranceListener, MenuSelectCrewTypeView.Listener,
        MainMenuContainer.Listener {

    /**
     * What the main screen does for the menu.
     */
    public interface MainMenuListener extends MenuActionListener {

        void refreshCrewList();

        void updateMenuButtonVisibility(boolean needToShowMenuButton);

        void onOrderStateChanged();

        void updateCrewActionVisibility();

        /**
         * Called after each real change of the displaying type, once the incoming panel is
         * prepared but before applyDisplayingType or refreshView draws it.
         */
        void onDisplayingTypeChanged(DisplayingType displayingType);

        /**
         * Asked for after most changes that can move the price: requirement or option changes, a
         * confirmed step, a picked car class, a return from the address search and a tap on the
         * order button.
         */
        void onOrderCostUpdate();

        void onCrewListReset();

        void onMenuRefresh();

        void animateAdditionalGroup(MainMenuButtonsView mainMenuButtonsView);

        void showCrewMarkers();

        void simulateTouch(MotionEvent motionEvent);

        void onOrderReset();

        void onCrewsButtonClicked();

        void onDeparturePinShown();

        void onSavedAddressTypeSelected();

        void onAddressReset();

        void onDeferredUpdate();

        void setMarkersType(MarkersDisplayingType type);

        void onDepartureClicked();

        void refreshMap();

        /**
         * Called after a confirmed address or a return from the search, before the cost is asked
         * for again.
         */
        void refreshMainScreen();

        void refreshOnResume();

        void onCancelAddressSelection();

        /**
         * Called by the order button on the start screen, and by openMap when the departure is to
         * be picked on the map.
         */
        void onDepartureSelection();

        void onRefreshRequested();

        void hidePinProgress();

        void onTripStarted();

        /**
         * Called by refreshOrderState after the form is drawn again.
         */
        void onOrdersChanged();

        void animateCrewTypeSwitch(MainMenuButtonsView crewTypeButtonsView);

        void onOrderConfirmed();

        /**
         * Sent with ARRIVAL and the route's last address when the search closes, and with
         * DEPARTURE when a departure picked on the map is confirmed; the title is null when there
         * is no such address.
         */
        void onAddressTypeChanged(AddressType type, String address);

        void onCancelOrder();

        void onLocationChanged();

        void hideOrderButton();

        void onAddressCleared();

        /**
         * Called by applyDisplayingType once the menu has been drawn for the new type, since the
         * menu's height may have changed.
         */
        void onBottomPaddingChanged();

        /**
         * Started by loadRouteData only while no route load is already running.
         */
        void loadRouteTransport();

        void onScreenReturned();

        /**
         * Called by onDataReloaded after the crew types and the form are drawn again.
         */
        void onDataChanged();

        /**
         * False when a payment cannot go on; the screen has told the user why.
         */
        boolean checkPaymentAvailable();

        void setDeparturePanelVisible(boolean needVisible);

        /**
         * Called by onInvoiceRequest with true and false, and only after checkPaymentAvailable
         * returned true.
         */
        void onPaymentOptionSelected(boolean isInvoiceType, boolean authorizationRequired);

        void onOrderCreated();

        void subscribeOrderPreliminary();

        /**
         * Sent by the order button outside the start screen, right after onOrderCostUpdate.
         */
        void onStartCheck();

        /**
         * Forwarded unchanged from the address search.
         */
        void setStopEditedFlag(boolean stopEdited);

        void updateBottomPanel();

        void onInvoiceValueEntered(double value);

        void moveToCurrentLocation();

        /**
         * Forwarded from the address search when its city changes.
         */
        void onCitySelected(CityInfo cityInfo);

        void onOrderTypeChanged(boolean isFirst);

        void animateToCrewTypes(View menuTabsLayout, View menuOrderButton, View menuView, View[] additionalViews,
                                View bonuses, View invite, int viewCount, int duration,
                                ViewAnimator.AnimationEndListener endListener);

        void onRouteTransportEnabled();

        /**
         * Called by openMap when the destination or a stop is to be picked on the map.
         */
        void onDestinationSelecting();

        void onLoadingStarted();

        void onLoadingFinished();

        void animateHidePanels(View menuTabsLayout, View menuOrderButton, View menuView, View[] additionalViews,
                               View bonuses, View invite, int viewCount,
                               ViewAnimator.AnimationEndListener endListener);
    }

    private final TextView titleView;
    private final TextView addressView;
    private final TextView costView;
    private final ProgressBar costProgress;
    private final ProgressBar progressBar;
    private final View messagesIndicator;
    private final MainMenuButtonsView tabsAndButtonView;
    private final MenuSelectCrewTypeView crewTypeView;
    private final Button confirmButton;
    /** The order's route, the address search and the pickup details, one shown at a time. */
    private final MenuTrackListView trackListView;
    private final MenuComboAddressesView addressesMenu;
    private final AddressDetailsView addressDetailsView;
    private final TextView addressDetailsButton;
    /** The order's options opened as steps: requirements with the pre-order time, and the auction price. */
    private final RequirementsMenuView requirementsMenu;
    private final AuctionAmountView auctionView;
    /** The special transport options: work types and vehicles. */
    private final SpecialTransportMenuView specialTransportMenu;
    /** The payment list opened as the payment step, as the payment screen shows it. */
    private final MainMenuContainer paymentsMenu;
    /** The list's bonus or promo section (BONUS_SELECT), opened in its place as on the payment screen. */
    private final FrameLayout bonusSection;
    /**
     * A one-shot flag: onPromoClick sets it, and the next switch to BONUS_SELECT reads it to put
     * the promo view in the section, then clears it.
     */
    private boolean promoSection;
    private final LinearLayout optionsRow;
    /**
     * Set by the auction view's error callback; while it is true and the auction panel is shown,
     * refreshView keeps the confirm button disabled.
     */
    private boolean auctionPriceInvalid;
    /**
     * Carries the menu's height. A BehaviorSubject hands its last value to a late subscriber.
     * onSizeChanged pushes a height while needToMeasureView is set, and pauseUpdates pushes one
     * each time. releaseViews completes the subject, after which no height is sent.
     */
    private final BehaviorSubject<Integer> heightMeasureSubject = BehaviorSubject.create();

    private MainMenuListener listener;
    /**
     * The panel the menu shows now; it starts at NOTHING_SELECTED, and only setDisplayingType
     * changes it.
     */
    private DisplayingType displayingType = DisplayingType.NOTHING_SELECTED;
    /**
     * The type that was shown before the last real change; it stays null until the first change.
     * The bonus view's back line returns to it.
     */
    private DisplayingType previousDisplayingType;
    /**
     * The form's step, kept apart from the displaying type. Some methods write it without going
     * through setSelectionStep, so no panel opens or closes when they do.
     */
    private SelectionStep selectionStep = SelectionStep.NOTHING_SELECTED;
    private View findLocationButton;
    private View backToPreScreenButton;

    /**
     * When set, onSizeChanged pushes each new height into heightMeasureSubject.
     */
    private boolean needToMeasureView;
    /**
     * Used once: notifyResumed clears it and reloads the crew types.
     */
    private boolean needToUpdateList;
    /**
     * Set before applyDisplayingType, which clears it again along with openedFromMainScreenButton;
     * isAnimating reports true while it is set.
     */
    private boolean needToUseAnimation;
    private boolean openedFromMainScreenButton;
    /**
     * Whether loadRouteData may start a route load; loadRouteData does not clear it.
     */
    private boolean needToLoadRouteTransport;
    /**
     * Guards against two route loads at once; updateRouteTransportView or
     * setRouteTransportLoading(false) clears it.
     */
    private boolean routeTransportLoading;
    /**
     * The routes have arrived (updateRouteTransportView).
     */
    private boolean routeAvailable;
    /**
     * Route transport was asked for by loadRouteData; clearRouteTransport drops it together with
     * routeAvailable.
     */
    private boolean routeTransportShown;
    /**
     * Together with menuEnabled and !loading, it decides whether the confirm and order buttons are
     * enabled.
     */
    private boolean controlsEnabled = true;
    private boolean menuEnabled = true;
    /**
     * Gates openAddressSearch and isPinLocked. Setting it does not redraw the menu.
     */
    private boolean addressEnabled = true;
    /**
     * Read only by isCrewGroupSelectable.
     */
    private boolean crewSelectionEnabled = true;
    private boolean loading;
    /**
     * Either this flag or indeterminateCost replaces the cost with the pending text.
     */
    private boolean costLoading;
    private boolean indeterminateCost;
    private boolean costHintShown;
    private boolean createOrderError;
    /**
     * Keeps the crew types shown while the menu is collapsed; when expanded, refreshView shows
     * them anyway.
     */
    private boolean crewPanelVisible;
    private boolean locationAvailable;
    private boolean pinDragging;
    private boolean switchClicked;
    /**
     * Set by expand and collapse, and worked out again from the displaying type by
     * applyDisplayingType, which overrides them.
     */
    private boolean expanded;
    /**
     * While it is set, selectCrewType stores the type as pending instead of selecting it, and
     * isWaitingForStart is false.
     */
    private boolean paused;
    /**
     * True when prepareMenu found the menu hidden; showContent and resetSearchState clear it.
     */
    private boolean contentPending;
    /**
     * Tied to the progress bar by setProgressVisible. While it is set, the order button is
     * disabled and ignores taps, and the pin is locked.
     */
    private boolean orderCreationInProgress;
    /**
     * The pickup details panel is shown. It also switches the departure title to the entrance
     * title.
     */
    private boolean entranceInputShown;
    private boolean phoneInputShown;
    private int screenHeight;
    /**
     * Never below 0 (setBonusCurrent), and updateBonus caps it at the client's bonus limit.
     */
    private double bonusCurrent;
    private double invoiceRequestValue;
    /**
     * The part of the departure asked for by showAddressIndex; null once the details panel is
     * closed.
     */
    private AddressIndex addressIndex;

    public MainMenuView(Context context) {
        this(context, null);
    }

    public MainMenuView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        // The children are built first and added in one block further down; that block's order is
        // the top-to-bottom order of the vertical menu.
        tabsAndButtonView = new MainMenuButtonsView(context);
        titleView = new TextView(context);
        addressView = new TextView(context);
        addressView.setId(R.id.main_menu_departure_address);
        LinearLayout costLine = new LinearLayout(context);
        costLine.setOrientation(HORIZONTAL);
        costView = new TextView(context);
        costView.setId(R.id.main_menu_cost);
        costProgress = new ProgressBar(context);
        costProgress.setVisibility(GONE);
        costLine.addView(costView, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f));
        costLine.addView(costProgress, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
        messagesIndicator = new View(context);
        messagesIndicator.setVisibility(GONE);
        crewTypeView = new MenuSelectCrewTypeView(context);
        crewTypeView.setId(R.id.main_menu_crew_types);
        // Car class picks come back to this view through refreshAfterSelection and
        // onCrewTypeChanged.
        crewTypeView.setSelectable(true);
        crewTypeView.setListener(this);
        progressBar = new ProgressBar(context);
        progressBar.setVisibility(GONE);
        confirmButton = new Button(context);
        confirmButton.setText(R.string.main_menu_confirm_button);
        confirmButton.setId(R.id.main_menu_confirm);
        confirmButton.setOnClickListener(view -> confirm());
        tabsAndButtonView.getOrderButton().setOnClickListener(view -> onOrderButtonClick());
        // Tapping the departure line opens the address search for the departure.
        addressView.setOnClickListener(view -> openAddressSearch(MenuComboAddressesView.DisplayType.DEPARTURE));
        trackListView = new MenuTrackListView(context);
        trackListView.setId(R.id.main_menu_route);
        // The route list shows the order still being put together, not a created one.
        trackListView.setDisplayType(MenuTrackListView.DisplayType.UNCREATED_ORDER);
        trackListView.setListener(this);
        addressesMenu = new MenuComboAddressesView(context);
        addressesMenu.setId(R.id.main_menu_addresses);
        addressesMenu.setWorkMode(MenuComboAddressesView.WorkMode.USUAL);
        addressesMenu.setListener(this);
        addressesMenu.setVisibility(GONE);
        addressDetailsView = new AddressDetailsView(context);
        addressDetailsView.setListener(this);
        addressDetailsView.setVisibility(GONE);
        addressDetailsButton = new TextView(context);
        addressDetailsButton.setId(R.id.main_menu_address_details);
        addressDetailsButton.setText(R.string.main_menu_address_details);
        // Opens the pickup details for the departure with the entrance field in focus.
        addressDetailsButton.setOnClickListener(view -> showAddressIndex(AddressIndex.DEPARTURE));
        requirementsMenu = new RequirementsMenuView(context);
        requirementsMenu.setId(R.id.main_menu_requirements);
        requirementsMenu.setListener(new RequirementsMenuView.RequirementsMenuListener() {
            @Override
            public void onSelectionUpdated() {
                // Each change in the chosen requirements asks the screen for a new cost.
                if (listener != null) {
                    listener.onOrderCostUpdate();
                }
            }

            @Override
            public void setMainContainerDraggingState(boolean isDragging) {
            }

            @Override
            public void onContentChanged() {
                // The panel's content changed its size or state, so the buttons and the title are
                // drawn again.
                refreshView();
            }

            @Override
            public void onResetRequested() {
                // The panel asked to be rebuilt; the rebuild is done here on its behalf.
                requirementsMenu.reset();
            }

            @Override
            public void onOptionsChanged(boolean responseNeeded, boolean calculationOptions) {
                // Only options marked as affecting the calculation ask for a new cost; other
                // option changes are ignored here.
                if (calculationOptions && listener != null) {
                    listener.onOrderCostUpdate();
                }
            }
        });
        auctionView = new AuctionAmountView(context);
        auctionView.setId(R.id.main_menu_auction);
        auctionView.setDisplayMode(AuctionAmountView.DisplayMode.MAIN_SCREEN);
        auctionView.setListener(new AuctionAmountView.AuctionListener() {
            @Override
            public void onAmountReady() {
                // The client finished typing the amount. confirm still checks it against the
                // class's range before taking it.
                confirm();
            }

            @Override
            public void onErrorStateChanged(boolean isInvalid) {
                auctionPriceInvalid = isInvalid;
                refreshView();
            }

            @Override
            public void onCostChanged(double newCost) {
                // Each typed cost is handed to PaymentCoordinator as it changes, before it is
                // confirmed.
                PaymentCoordinator.getInstance().updateAuctionCost(newCost);
            }
        });
        specialTransportMenu = new SpecialTransportMenuView(context);
        specialTransportMenu.setListener(new SpecialTransportMenuView.Listener() {
            @Override
            public void onSelectionStepChanged(SelectionStep step) {
                // Steps chosen inside the special transport panel go through setSelectionStep, so
                // payment and requirement steps open from there as they do from the options row.
                setSelectionStep(step);
            }

            @Override
            public void onStateChanged(boolean ready) {
                refreshView();
            }
        });
        // The payment list is not added here. setDisplayingType puts it in the stack the first
        // time the payment step opens.
        paymentsMenu = new MainMenuContainer(context);
        paymentsMenu.setListener(this);
        // Stays empty until BONUS_SELECT is set; setDisplayingType fills it each time.
        bonusSection = new FrameLayout(context);
        optionsRow = new LinearLayout(context);
        optionsRow.setOrientation(HORIZONTAL);
        // Both this option and the next open the requirements panel; setSelectionStep picks the
        // first tab for one and the pre-order tab for the other.
        addOption(R.id.main_menu_open_requirements, R.string.requirements_views_list_title,
                view -> openStep(SelectionStep.SELECTING_REQUIREMENTS));
        addOption(R.id.main_menu_open_pre_order, R.string.requirements_views_pre_order_time,
                view -> openStep(SelectionStep.SELECTING_PRE_ORDER_TIME));
        // This option is hidden by refreshView unless the auction is on and the selected car class
        // allows it.
        addOption(R.id.main_menu_open_auction, R.string.main_menu_auction_price, view -> openAuction());
        // The main screen sets the payment row's click (MainActivity.showPaymentOptions).
        addOption(R.id.main_menu_open_payment, R.string.main_menu_title_payment, null);
        // Stacked in this order from the top. getChildViewsHeight sums these children, and the
        // payment list is later inserted just above the options row.
        addView(tabsAndButtonView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        addView(messagesIndicator, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
        addView(titleView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        addView(addressView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        addView(trackListView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        addView(addressDetailsButton, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        addView(addressesMenu, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        addView(addressDetailsView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        addView(requirementsMenu, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        addView(auctionView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        addView(specialTransportMenu, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        addView(bonusSection, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        addView(optionsRow, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        addView(costLine, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        addView(crewTypeView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        addView(progressBar, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
        addView(confirmButton, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        // The first draw, with NOTHING_SELECTED and collapsed, shows the route and the options
        // row. The crew types stay hidden unless crewPanelVisible is set.
        refreshView();
    }

    public void setListener(MainMenuListener listener) {
        this.listener = listener;
    }

    // region Displaying type and steps

    public DisplayingType getDisplayingType() {
        return displayingType;
    }

    public DisplayingType getPreviousDisplayingType() {
        return previousDisplayingType;
    }

    /**
     * A change is told to the listener; setting the same type again changes nothing.
     */
    public void setDisplayingType(DisplayingType type) {
        // Returning early keeps previousDisplayingType at the type before the last real change,
        // and sends no repeated call to the listener.
        if (type == displayingType) {
            return;
        }
        previousDisplayingType = displayingType;
        displayingType = type;
        updateTitle();
        if (type == DisplayingType.SELECTING_SPECIAL_TRANSPORT_OPTIONS) {
            // The special transport panel is opened again on each entry into its type.
            specialTransportMenu.open();
        }
        // The payment list is the shown page while the payment step is open, as on the pager.
        if (type == DisplayingType.SELECTING_PAYMENT_OPTIONS) {
            // The list loads the client's cards and balance once attached: it comes in on first use.
            if (paymentsMenu.getParent() == null) {
                // Inserted just above the options row, so the list sits between the bonus section
                // and the options in the stack.
                addView(paymentsMenu, indexOfChild(optionsRow),
                        new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
            }
            // Made active and rebuilt before refreshBalance starts its account load.
            paymentsMenu.onLayoutReset();
            paymentsMenu.refreshBalance();
        } else if (previousDisplayingType == DisplayingType.SELECTING_PAYMENT_OPTIONS) {
            // Leaving the payment step drops its running loads and deactivates the list, but keeps
            // this view as its host.
            paymentsMenu.pause();
        }
        // The bonus section: the promo view when the list's promo row asked for it, else the bonus view.
        if (type == DisplayingType.BONUS_SELECT) {
            // A new view on each entry, so the bonus or promo section shows the current values
            // rather than an old instance.
            bonusSection.removeAllViews();
            bonusSection.addView(promoSection ? new PromoView(getContext()) : createBonusView());
            promoSection = false;
        }
        if (listener != null) {
            // The listener hears the new type before it is drawn; callers draw it with
            // applyDisplayingType, expand or refreshView.
            listener.onDisplayingTypeChanged(type);
        }
    }

    /**
     * Draws the menu for the type set, with the animation flags set before; the flags are used
     * once.
     */
    public void applyDisplayingType() {
        // Overrides earlier expand or collapse calls. For example, AUCTION or
        // SELECTING_REQUIREMENTS gives expanded, while PRE_SCREEN or NOTHING_SELECTED gives
        // collapsed.
        expanded = displayingType != DisplayingType.NOTHING_SELECTED && displayingType != DisplayingType.PRE_SCREEN;
        refreshView();
        // Both flags are cleared after the draw, so the next apply runs without animation unless a
        // caller sets them again.
        needToUseAnimation = false;
        openedFromMainScreenButton = false;
        if (listener != null) {
            listener.onBottomPaddingChanged();
        }
    }

    public void setNeedToUseAnimation(boolean needToUseAnimation) {
        this.needToUseAnimation = needToUseAnimation;
    }

    public void setOpenedFromMainScreenButton(boolean openedFromMainScreenButton) {
        this.openedFromMainScreenButton = openedFromMainScreenButton;
    }

    public SelectionStep getSelectionStep() {
        return selectionStep;
    }

    /**
     * Moves the form to the step: the payment and requirement steps show their lists, the others
     * keep what is shown.
     */
    public void setSelectionStep(SelectionStep step) {
        // A null step counts as NOTHING_SELECTED.
        selectionStep = step != null ? step : SelectionStep.NOTHING_SELECTED;
        switch (selectionStep) {
            case SELECTING_PAYMENT_OPTIONS:
                setDisplayingType(DisplayingType.SELECTING_PAYMENT_OPTIONS);
                break;
            case SELECTING_REQUIREMENTS:
            case SELECTING_PRE_ORDER_TIME:
                // The panel is built again for the car class chosen now.
                setDisplayingType(DisplayingType.SELECTING_REQUIREMENTS);
                // Rebuilt before a tab is picked, so the tab is chosen in the panel for the
                // current car class.
                requirementsMenu.reset();
                if (selectionStep == SelectionStep.SELECTING_PRE_ORDER_TIME) {
                    requirementsMenu.selectPreOrderTab();
                } else {
                    requirementsMenu.selectFirstTab();
                }
                requirementsMenu.setActive(true);
                break;
            case NOTHING_SELECTED:
                // Going back to no step closes only the panels that belong to steps; an address
                // search, the auction or special transport stays open.
                if (displayingType == DisplayingType.SELECTING_PAYMENT_OPTIONS
                        || displayingType == DisplayingType.SELECTING_REQUIREMENTS) {
                    setDisplayingType(DisplayingType.NOTHING_SELECTED);
                }
                break;
            // Other steps, such as ADDING_PHONE, only record the step, and the title is drawn for
            // the current type.
            default:
                break;
        }
        // Drawn again even when the type did not change; setDisplayingType skips the title when
        // the type is the same.
        updateTitle();
    }

    /**
     * Chooses the step as the form restores it, without opening the menu.
     */
    public void selectStep(SelectionStep step) {
        setSelectionStep(step);
    }

    /**
     * Chooses the step and opens the menu on it.
     */
    public void showSelectionStep(SelectionStep step) {
        setSelectionStep(step);
        expand();
    }

    /**
     * Opens the step with an animation, as a tap on the menu does.
     */
    public void openStep(SelectionStep step) {
        // The order matters: the flag is set first, showSelectionStep sets the step and expands,
        // and applyDisplayingType then recomputes expanded from the type, draws and clears the
        // flag.
        needToUseAnimation = true;
        showSelectionStep(step);
        applyDisplayingType();
    }

    public void closePaymentOptions() {
        // The step is cleared directly, so the switch in setSelectionStep does not run.
        selectionStep = SelectionStep.NOTHING_SELECTED;
        setDisplayingType(DisplayingType.NOTHING_SELECTED);
        collapse();
    }

    public void clearPaymentOptions() {
        // Only the sum and the step are cleared; a payment list still on show stays as it is.
        invoiceRequestValue = 0;
        if (selectionStep == SelectionStep.SELECTING_PAYMENT_OPTIONS) {
            selectionStep = SelectionStep.NOTHING_SELECTED;
        }
    }

    public void showStopSelection() {
        // A stop is picked with the same map type as the destination.
        setDisplayingType(DisplayingType.SELECTING_ARRIVAL_ADDRESS);
        expand();
    }

    public void showDepartureSelection() {
        setDisplayingType(DisplayingType.SELECTING_DEPARTURE_ADDRESS);
        expand();
    }

    public void showArrivalSelection() {
        setDisplayingType(DisplayingType.SELECTING_ARRIVAL_ADDRESS);
        expand();
    }

    public void showPreScreen() {
        setDisplayingType(DisplayingType.PRE_SCREEN);
        collapse();
    }

    /**
     * The departure needs an entrance (or another part): the menu asks for it.
     */
    public void showAddressIndex(AddressIndex index) {
        // The details view shows the departure's current values before it appears. A null index
        // opens the departure on the map without the entrance field.
        addressDetailsView.refreshViews();
        addressIndex = index;
        entranceInputShown = index != null;
        setDisplayingType(DisplayingType.SELECTING_DEPARTURE_ADDRESS);
        expand();
        if (entranceInputShown) {
            addressDetailsView.postFocusEntrance();
        }
    }

    public AddressIndex getAddressIndex() {
        return addressIndex;
    }

    public void hideEntranceInput() {
        // The title falls back to the departure title, and the details panel closes on the redraw.
        entranceInputShown = false;
        addressIndex = null;
        refreshView();
    }

    public void hidePhoneInput() {
        phoneInputShown = false;
        // The step is cleared only when it is the phone step; any other step is left as it is.
        if (selectionStep == SelectionStep.ADDING_PHONE) {
            selectionStep = SelectionStep.NOTHING_SELECTED;
        }
    }

    public void resetSearchState() {
        contentPending = false;
        updateTitle();
    }

    public void resetMenu() {
        // The step is cleared directly; the type reset tells the listener only if the type
        // changes, and collapse draws the menu.
        selectionStep = SelectionStep.NOTHING_SELECTED;
        setDisplayingType(DisplayingType.NOTHING_SELECTED);
        collapse();
        refreshView();
    }

    public void resetMainMenu() {
        // Also unlocks the order button and takes back an earlier creation error.
        resetMenu();
        orderCreationInProgress = false;
        createOrderError = false;
        setMenuEnabled(true);
    }

    public void clearOrderForm() {
        resetMainMenu();
        // The bonus and invoice sums start again from 0, and the entrance and phone inputs close;
        // hideEntranceInput draws the menu once more.
        bonusCurrent = 0;
        invoiceRequestValue = 0;
        hideEntranceInput();
        hidePhoneInput();
    }

    // endregion

    // region Visibility and state

    public void expand() {
        // Draws at once. A later applyDisplayingType may set expanded differently from the type.
        expanded = true;
        refreshView();
    }

    public void collapse() {
        expanded = false;
        refreshView();
    }

    public boolean isExpanded() {
        return expanded;
    }

    public void hideMenu() {
        setVisibility(GONE);
    }

    public void setMenuVisible(boolean visible) {
        setVisibility(visible ? VISIBLE : GONE);
    }

    public boolean isPanelShown() {
        return getVisibility() == VISIBLE;
    }

    public void setMenuEnabled(boolean enabled) {
        menuEnabled = enabled;
        refreshView();
    }

    public void setControlsEnabled(boolean enabled) {
        controlsEnabled = enabled;
        refreshView();
    }

    public void setAddressEnabled(boolean enabled) {
        // No redraw here: the flag takes effect on the next openAddressSearch call and in
        // isPinLocked.
        addressEnabled = enabled;
    }

    public boolean isAddressEnabled() {
        return addressEnabled;
    }

    public void setCrewSelectionEnabled(boolean enabled) {
        crewSelectionEnabled = enabled;
    }

    /**
     * Crew groups can be chosen while crew selection is on and the menu shows the crew types.
     */
    public boolean isCrewGroupSelectable() {
        // For example, the crew type screen with selection on gives true, and the same screen with
        // selection turned off gives false.
        return crewSelectionEnabled && displayingType == DisplayingType.SELECTING_CREW_TYPE;
    }

    public void setLoadingState(boolean loading) {
        this.loading = loading;
        refreshView();
    }

    public void setProgressVisible(boolean visible) {
        // The progress bar and the creation flag change together. The order button's enabled state
        // follows on the next refreshView.
        progressBar.setVisibility(visible ? VISIBLE : GONE);
        orderCreationInProgress = visible;
    }

    public boolean isOrderCreationInProgress() {
        return orderCreationInProgress;
    }

    public void setCreateOrderError(boolean error) {
        createOrderError = error;
        // An error also stops the creation in progress, which lets the order button be tapped
        // again.
        if (error) {
            setProgressVisible(false);
        }
    }

    public void setCrewPanelVisible(boolean visible) {
        crewPanelVisible = visible;
        // Visibility is set at once, and refreshView keeps the crew types shown while this is set.
        crewTypeView.setVisibility(visible ? VISIBLE : GONE);
    }

    public void setLocationAvailable(boolean available) {
        locationAvailable = available;
    }

    public void setMessagesIndicatorVisible(boolean visible) {
        messagesIndicator.setVisibility(visible ? VISIBLE : GONE);
    }

    public void setPinDragging(boolean dragging) {
        pinDragging = dragging;
    }

    /**
     * The pin may not be moved while the order is being created or the form is locked.
     */
    public boolean isPinLocked() {
        // For example, when the address is turned off with setAddressEnabled(false), the pin stays
        // locked even while the menu is enabled.
        return orderCreationInProgress || !controlsEnabled || !addressEnabled;
    }

    public boolean isPreScreenShown() {
        return displayingType == DisplayingType.PRE_SCREEN;
    }

    /**
     * An address is being picked on the map.
     */
    public boolean isSelectionPending() {
        return displayingType == DisplayingType.SELECTING_DEPARTURE_ADDRESS
                || displayingType == DisplayingType.SELECTING_ARRIVAL_ADDRESS;
    }

    /**
     * The order screen is shown: the menu is not on the start screen or picking an address.
     */
    public boolean isOrderDisplayed() {
        // The search lists count as the order screen, because only the two map-picking types are
        // treated as pending selection.
        return displayingType != DisplayingType.PRE_SCREEN && !isSelectionPending();
    }

    public boolean isWaitingForStart() {
        return displayingType == DisplayingType.PRE_SCREEN && !paused;
    }

    public boolean isAnimating() {
        // True as soon as the flag is set, before any animation runs, and while a view animation
        // has not ended.
        return needToUseAnimation || (getAnimation() != null && !getAnimation().hasEnded());
    }

    public void setScreenHeight(int height) {
        screenHeight = height;
        // The address search takes the screen height for its own sizing.
        addressesMenu.setScreenHeight(height);
    }

    public void setNeedToMeasureView(boolean needToMeasureView) {
        // The layout request lets a new size reach onSizeChanged. A layout that keeps the same
        // size sends no height.
        this.needToMeasureView = needToMeasureView;
        if (needToMeasureView) {
            requestLayout();
        }
    }

    public void setNeedToUpdateList(boolean needToUpdateList) {
        this.needToUpdateList = needToUpdateList;
    }

    public void setSwitchClicked(boolean switchClicked) {
        this.switchClicked = switchClicked;
    }

    public void setFindLocationButton(View button) {
        findLocationButton = button;
    }

    public void setBackToPreScreenButton(View button) {
        backToPreScreenButton = button;
        if (button != null) {
            // The back-to-start button is hidden on the start screen itself; refreshView keeps
            // this rule after each draw.
            button.setVisibility(isPreScreenShown() ? GONE : VISIBLE);
        }
    }

    public boolean isContentPending() {
        return contentPending;
    }

    public void showContent() {
        contentPending = false;
        setVisibility(VISIBLE);
        refreshView();
    }

    /**
     * Back closes an opened step or an address being picked; false when there is nothing to close.
     */
    public boolean handleBack() {
        // Back is handled in a fixed order: the address search, then the pickup details, then an
        // open panel, then an expanded menu. The first match consumes the press.
        if (isAddressSearchShown()) {
            // What was typed is kept as the search view's rules say; the search then closes.
            if (!addressesMenu.commitAddressChanges()) {
                // When the search view commits the change itself, the menu is left as it is.
                returnToForm();
            }
            return true;
        }
        if (entranceInputShown) {
            addressDetailsView.handleBackPressed();
            return true;
        }
        // The bus screen is not closed by back here, so the press falls through to collapsing or
        // to the caller.
        if (displayingType != DisplayingType.NOTHING_SELECTED && displayingType != DisplayingType.PRE_SCREEN
                && displayingType != DisplayingType.BUS_SELECTED) {
            resetMenu();
            return true;
        }
        if (expanded) {
            collapse();
            return true;
        }
        return false;
    }

    // endregion

    // region Lifecycle

    public void notifyResumed() {
        // A list reload deferred while the menu was paused runs once here.
        paused = false;
        if (needToUpdateList) {
            needToUpdateList = false;
            reloadItems();
        }
    }

    public void pauseMenu() {
        paused = true;
    }

    public void pauseUpdates() {
        paused = true;
        // Unlike onSizeChanged, this pushes the current height whether or not needToMeasureView is
        // set.
        heightMeasureSubject.onNext(getHeight());
    }

    public void prepareMenu() {
        // The content counts as pending when the menu is hidden at this point; showContent clears
        // it.
        contentPending = getVisibility() != VISIBLE;
        updateTitle();
    }

    /**
     * Puts the order's crew type and step back on show after a resume.
     */
    public void applySelection() {
        CrewTypeManager crewTypeManager = CrewTypeManager.getInstance();
        // notifyResumed must run first. While the menu is still paused, selectCrewType would store
        // the type as pending again.
        CrewType pending = crewTypeManager.getPendingType();
        if (pending != null) {
            crewTypeManager.setPendingType(null);
            selectCrewType(pending);
        }
        // Applies the current step again, so an open payment list or requirements panel is rebuilt
        // after the resume.
        setSelectionStep(selectionStep);
    }

    public void releaseViews() {
        // Loads are stopped and the screen's views and listener are dropped. The height stream is
        // completed, so nothing is sent after this.
        paymentsMenu.release();
        listener = null;
        findLocationButton = null;
        backToPreScreenButton = null;
        heightMeasureSubject.onComplete();
    }

    // endregion

    // region Content

    public void refresh() {
        refreshView();
    }

    public void refreshMenu() {
        refreshView();
    }

    /**
     * Draws the title, the cost line and the buttons for the current state.
     */
    public void refreshView() {
        updateTitle();
        updateCostView();
        // One switch for the confirm and order buttons: menu enabled, controls enabled and no
        // loading.
        boolean enabled = menuEnabled && controlsEnabled && !loading;
        confirmButton.setEnabled(enabled);
        // Confirm shows for map picking only; the option panels override this a few lines below.
        confirmButton.setVisibility(isSelectionPending() ? VISIBLE : GONE);
        tabsAndButtonView.getOrderButton().setEnabled(enabled && !orderCreationInProgress);
        crewTypeView.setVisibility(expanded || crewPanelVisible ? VISIBLE : GONE);
        boolean searching = isAddressSearchShown();
        addressesMenu.setVisibility(searching ? VISIBLE : GONE);
        // The pickup details stay hidden during an address search even when the entrance input is
        // set.
        addressDetailsView.setVisibility(entranceInputShown && !searching ? VISIBLE : GONE);
        boolean optionShown = displayingType == DisplayingType.SELECTING_REQUIREMENTS || displayingType == DisplayingType.AUCTION;
        requirementsMenu.setVisibility(displayingType == DisplayingType.SELECTING_REQUIREMENTS ? VISIBLE : GONE);
        auctionView.setVisibility(displayingType == DisplayingType.AUCTION ? VISIBLE : GONE);
        specialTransportMenu.setVisibility(displayingType == DisplayingType.SELECTING_SPECIAL_TRANSPORT_OPTIONS ? VISIBLE : GONE);
        paymentsMenu.setVisibility(displayingType == DisplayingType.SELECTING_PAYMENT_OPTIONS ? VISIBLE : GONE);
        bonusSection.setVisibility(displayingType == DisplayingType.BONUS_SELECT ? VISIBLE : GONE);
        // For example, the auction with a price out of range shows confirm but keeps it disabled,
        // while the requirements panel only needs the enable switch.
        if (optionShown) {
            confirmButton.setVisibility(VISIBLE);
            confirmButton.setEnabled(enabled && !(displayingType == DisplayingType.AUCTION && auctionPriceInvalid));
        }
        // For example, NOTHING_SELECTED or the payment step with no entrance input shows the route
        // and the options row. A search, the entrance input, the start screen or an option panel
        // hides them.
        boolean formShown = !searching && !entranceInputShown && !isPreScreenShown() && !optionShown;
        optionsRow.setVisibility(formShown ? VISIBLE : GONE);
        // getSelectedCrewType is read twice; a null class hides the auction option.
        optionsRow.findViewById(R.id.main_menu_open_auction).setVisibility(OrderController.getInstance().isAuctionEnabled()
                && CrewTypeManager.getInstance().getSelectedCrewType() != null
                && CrewTypeManager.getInstance().getSelectedCrewType().canUseAuctionOrders() ? VISIBLE : GONE);
        trackListView.setVisibility(formShown ? VISIBLE : GONE);
        // Pickup details are offered only when there is a departure and the order takes an
        // entrance or an apartment.
        addressDetailsButton.setVisibility(formShown && OrderController.getInstance().getDepartureAddress() != null
                && (OrderController.getInstance().isEntranceEnabled() || OrderController.getInstance().isApartmentEnabled())
                ? VISIBLE : GONE);
        if (formShown) {
            // The route rows are rebuilt only while they are on screen.
            trackListView.refreshViews();
        }
        if (backToPreScreenButton != null) {
            backToPreScreenButton.setVisibility(isPreScreenShown() ? GONE : VISIBLE);
        }
    }

    public void refreshContent() {
        refreshView();
    }

    public void updateContent() {
        refreshView();
    }

    public void updateState() {
        refreshView();
    }

    public void updateChildViews() {
        crewTypeView.refreshOnResume();
        refreshView();
    }

    public void refreshAddresses() {
        updateTitle();
    }

    public void refreshTime() {
        updateTitle();
    }

    public void refreshOrder() {
        refreshView();
    }

    /**
     * The order may have been created or changed elsewhere (a payment screen): the form is read
     * again and the screen is told.
     */
    public void refreshOrderState() {
        refreshView();
        // A card bound from the shown payment list: the list loads the cards again.
        if (displayingType == DisplayingType.SELECTING_PAYMENT_OPTIONS) {
            // A card bound elsewhere while the payment list is shown makes the list load the cards
            // again.
            paymentsMenu.reloadCards();
        }
        if (listener != null) {
            listener.onOrdersChanged();
        }
    }

    public void reloadItems() {
        crewTypeView.refreshOnResume();
        refreshView();
    }

    public void reloadData() {
        reloadItems();
    }

    public void onDataReloaded() {
        reloadItems();
        if (listener != null) {
            listener.onDataChanged();
        }
    }

    public void reloadCrewTypes() {
        crewTypeView.refreshOnResume();
    }

    public void resetCrewTypes() {
        // The switch-click flag is dropped before the crew types reload.
        switchClicked = false;
        crewTypeView.refreshOnResume();
    }

    public void resetCrewTypeView() {
        crewTypeView.refreshOnResume();
        // Reloads the crew types and hides them until a draw or setCrewPanelVisible shows them
        // again.
        crewTypeView.setVisibility(GONE);
    }

    public void clearCrewSelection() {
        // Hides the crew types; refreshView still shows them while the menu is expanded.
        crewPanelVisible = false;
        crewTypeView.setVisibility(GONE);
    }

    /**
     * Selects the crew type; while the menu is paused it waits as the pending type until the
     * menu applies its selection again.
     */
    public void selectCrewType(CrewType crewType) {
        // A null type is ignored, so it never clears the selection.
        if (crewType == null) {
            return;
        }
        if (paused) {
            CrewTypeManager.getInstance().setPendingType(crewType);
        } else {
            CrewTypeManager.getInstance().setSelectedCrewType(crewType);
            updateTitle();
        }
    }

    /**
     * The crew type chosen for the client: selected, and the form is drawn for it.
     */
    public void applyCrewType(CrewType crewType) {
        selectCrewType(crewType);
        refreshView();
    }

    /**
     * The single crew type of the city when it is a hidden one; null otherwise.
     */
    public CrewType getSingleHiddenCrewType() {
        ListCrewTypes types = CrewTypeManager.getInstance().getCrewTypes();
        List<CrewType> list = types != null ? types.getCrewTypes() : null;
        // For example, a city with one hidden type returns that type; two types, or one shown
        // type, return null.
        if (list != null && list.size() == 1 && list.get(0) != null && list.get(0).isHidden()) {
            return list.get(0);
        }
        return null;
    }

    public void resetJaldaTo() {
        // Leaves special transport only while its panel is shown; any other type stays.
        if (displayingType == DisplayingType.SELECTING_SPECIAL_TRANSPORT_OPTIONS) {
            setDisplayingType(DisplayingType.NOTHING_SELECTED);
        }
    }

    public void resetAuctionView() {
        if (displayingType == DisplayingType.AUCTION) {
            setDisplayingType(DisplayingType.NOTHING_SELECTED);
        }
    }

    public void onChangeConfirmed() {
        refreshOrderState();
    }

    public void onOrderCreated() {
        // The progress ends and the menu is reset and collapsed; createOrderError is left as it
        // was.
        orderCreationInProgress = false;
        progressBar.setVisibility(GONE);
        resetMenu();
    }

    // endregion

    // region Cost and bonuses

    public void setIndeterminateCostState(boolean indeterminate) {
        // No redraw here; the pending text appears on the next updateCostView.
        indeterminateCost = indeterminate;
    }

    public void setCostLoading(boolean loading) {
        costLoading = loading;
        // The spinner follows the flag at once; the cost text catches up on the next
        // updateCostView.
        costProgress.setVisibility(loading ? VISIBLE : GONE);
    }

    public void showCostHint(boolean show) {
        costHintShown = show;
        updateCostView();
    }

    public void refreshCost() {
        updateCostView();
    }

    /**
     * The cost of the selected crew type from the order's preliminary info, "…" while it is being
     * worked out, and nothing before the order has addresses.
     */
    public void updateCostView() {
        // Pending text takes priority over any known cost.
        if (costLoading || indeterminateCost) {
            costView.setText(R.string.main_menu_cost_pending);
            return;
        }
        OrderPreliminaryInfo info = OrderController.getInstance().getPreliminaryInfo();
        CrewType crewType = CrewTypeManager.getInstance().getSelectedCrewType();
        // The cost is taken for the selected class's group in the preliminary info; a missing info
        // or class gives no cost.
        OrderPreliminaryInfo.CrewGroupCost cost = info != null && crewType != null ? info.getCostForCrewGroup(crewType) : null;
        if (cost != null) {
            // The cost is rounded to a whole number in the user's locale, half up: 349.5 gives
            // "350" and 349.4 gives "349".
            costView.setText(getContext().getString(R.string.main_menu_cost, String.format(Locale.getDefault(), "%.0f", cost.getCost())));
        } else {
            // Without a cost, the hint text shows when showCostHint turned it on; otherwise the
            // line is empty.
            costView.setText(costHintShown ? getContext().getString(R.string.main_menu_cost_hint) : "");
        }
    }

    public void setBonusCurrent(double bonus) {
        // A negative bonus is stored as 0.
        bonusCurrent = Math.max(0, bonus);
    }

    public double getBonusCurrent() {
        return bonusCurrent;
    }

    /**
     * The most bonus the client may spend on this order: the client's bonus limit.
     */
    public double getComputedBonusMaxValue() {
        ClientInfo clientInfo = ClientInfoManager.getInstance().getClientInfo();
        // Without client info, or with a negative limit, the limit is 0.
        return clientInfo != null ? Math.max(0, clientInfo.getBonusMaxValue()) : 0;
    }

    public void updateBonus() {
        // For example, a current bonus of 500 with a limit of 300 becomes 300, and with no client
        // info it becomes 0.
        bonusCurrent = Math.min(bonusCurrent, getComputedBonusMaxValue());
    }

    public void onMaxBonusApplied() {
        updateCostView();
    }

    public double getInvoiceRequestValue() {
        return invoiceRequestValue;
    }

    public void setInvoiceRequestValue(double value) {
        invoiceRequestValue = value;
    }

    // endregion

    // region Route transport

    public void setNeedToLoadRouteTransport(boolean need) {
        needToLoadRouteTransport = need;
    }

    public void setRouteTransportLoading(boolean loading) {
        routeTransportLoading = loading;
    }

    public void setRouteAvailable(boolean available) {
        routeAvailable = available;
    }

    /**
     * Route transport is shown in the menu and routes are there to show.
     */
    public boolean hasRouteTransport() {
        return routeTransportShown && routeAvailable;
    }

    public void clearRouteTransport() {
        routeTransportShown = false;
        routeAvailable = false;
    }

    /**
     * Shows route transport for the crew type; the routes load when they are wanted.
     */
    public void loadRouteData(Integer crewTypeId) {
        routeTransportShown = true;
        // A load starts only when one is wanted, a listener is set and none is running. The flag
        // is raised before the call, so a second call made in between starts nothing.
        if (needToLoadRouteTransport && listener != null && !routeTransportLoading) {
            routeTransportLoading = true;
            listener.loadRouteTransport();
        }
    }

    public void updateRouteTransportView() {
        // The routes arrived: the loading guard is cleared and the routes count as available.
        routeTransportLoading = false;
        routeAvailable = true;
        refreshView();
    }

    // endregion

    // region Measuring

    public MainMenuButtonsView getTabsAndButtonView() {
        return tabsAndButtonView;
    }

    /**
     * The tabs with the order button, as the panels' animations move them.
     */
    public View getMenuTabsAndButtonView() {
        return tabsAndButtonView;
    }

    public int getCrewTypeViewHeight() {
        // A hidden crew type list counts as 0, whatever height it had before.
        return crewTypeView.getVisibility() == VISIBLE ? crewTypeView.getHeight() : 0;
    }

    /**
     * The height of the shown children: what the map must keep free at the bottom.
     */
    public int getChildViewsHeight() {
        // Uses the heights from the last layout and skips only GONE children, so INVISIBLE ones
        // still count. For example, children of 120, 0 (GONE) and 80 pixels give 200.
        int height = 0;
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (child.getVisibility() != GONE) {
                height += child.getHeight();
            }
        }
        return height;
    }

    /**
     * The menu's height after each layout measured on request (setNeedToMeasureView).
     */
    public Observable<Integer> getHeightMeasureSubject() {
        return heightMeasureSubject;
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // Sends the new height only while measuring is on; pauseUpdates sends one in any case.
        if (needToMeasureView) {
            heightMeasureSubject.onNext(h);
        }
    }

    // endregion

    // region Options

    private void addOption(int id, int title, OnClickListener onClick) {
        TextView option = new TextView(getContext());
        option.setId(id);
        option.setText(title);
        option.setOnClickListener(onClick);
        // Each option takes an equal share of the row's width (weight 1, width 0).
        optionsRow.addView(option, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f));
    }

    /**
     * The client names the price of the trip, within the car class's auction range.
     */
    public void openAuction() {
        setDisplayingType(DisplayingType.AUCTION);
        expand();
        // The auction view is brought up to date after its panel is made the shown type.
        auctionView.updateView();
    }

    // endregion

    // region Addresses

    private boolean isAddressSearchShown() {
        return displayingType == DisplayingType.SELECTING_DEPARTURE_FROM_SUGGESTED
                || displayingType == DisplayingType.SELECTING_ARRIVAL_FROM_SUGGESTED;
    }

    /**
     * Opens the address search for the departure, the destination or a stop (the stop's index is
     * the order's selected position), with the saved and history addresses listed first.
     */
    public void openAddressSearch(MenuComboAddressesView.DisplayType type) {
        // Ignored while the address or the whole menu is locked.
        if (!addressEnabled || !menuEnabled) {
            return;
        }
        // The entrance input is hidden so the search does not stack on the pickup details.
        entranceInputShown = false;
        addressesMenu.setDisplayType(type);
        // Both the destination and a stop use the arrival search type; the addresses view tells
        // them apart by its own display type.
        setDisplayingType(type == MenuComboAddressesView.DisplayType.DEPARTURE
                ? DisplayingType.SELECTING_DEPARTURE_FROM_SUGGESTED : DisplayingType.SELECTING_ARRIVAL_FROM_SUGGESTED);
        expand();
        addressesMenu.refreshViews();
        addressesMenu.reloadAddresses(true);
        addressesMenu.focusAddressView();
    }

    /**
     * Back from the search, the pickup details or the map to the order's route.
     */
    private void returnToForm() {
        // The search goes back to the departure, and position -1 clears the selected stop before
        // the form is shown.
        addressesMenu.setDisplayType(MenuComboAddressesView.DisplayType.DEPARTURE);
        OrderController.getInstance().setSelectedPosition(-1);
        hideEntranceInput();
        setDisplayingType(DisplayingType.NOTHING_SELECTED);
        refreshView();
        if (listener != null) {
            // The last address counts as the destination only when there are at least two: [A]
            // gives null, and [A, B, C] gives C.
            List<AddressBeforeCreating> addresses = OrderController.getInstance().getUncreatedOrder().getAddresses();
            AddressBeforeCreating arrival = addresses.size() > 1 ? addresses.get(addresses.size() - 1) : null;
            listener.onAddressTypeChanged(AddressType.ARRIVAL, arrival != null ? arrival.getTitle() : null);
            listener.refreshMainScreen();
            listener.onOrderCostUpdate();
        }
    }

    @Override
    public void onDisplayTypeToggled() {
        // Swaps between the departure and arrival search; any other type is treated as not the
        // departure search and becomes the departure search.
        setDisplayingType(displayingType == DisplayingType.SELECTING_DEPARTURE_FROM_SUGGESTED
                ? DisplayingType.SELECTING_ARRIVAL_FROM_SUGGESTED : DisplayingType.SELECTING_DEPARTURE_FROM_SUGGESTED);
    }

    @Override
    public void closeAddressesMenu() {
        returnToForm();
    }

    @Override
    public void onAddressSelected() {
        // Inside the search only the title changes; from the pickup details the departure search
        // opens again.
        if (isAddressSearchShown()) {
            updateTitle();
        } else {
            // The address line of the pickup details: the departure is searched again.
            openAddressSearch(MenuComboAddressesView.DisplayType.DEPARTURE);
        }
    }

    @Override
    public void onReturnToTrack() {
        returnToForm();
    }

    /**
     * The address is picked by moving the map under the pin instead.
     */
    @Override
    public void openMap() {
        // Any type other than the departure search opens the arrival pick on the map.
        boolean departure = displayingType == DisplayingType.SELECTING_DEPARTURE_FROM_SUGGESTED;
        setDisplayingType(departure ? DisplayingType.SELECTING_DEPARTURE_ADDRESS : DisplayingType.SELECTING_ARRIVAL_ADDRESS);
        refreshView();
        if (listener != null) {
            if (departure) {
                listener.onDepartureSelection();
            } else {
                listener.onDestinationSelecting();
            }
        }
    }

    @Override
    public void addFavoriteAddress() {
        // Saving a favourite goes to its own screen, started from this view's context.
        FavoriteActivity.start(getContext());
    }

    @Override
    public void onSearchQueryChanged(AddressType addressType, String name) {
    }

    @Override
    public void onCityInfoChanged(CityInfo cityInfo) {
        if (listener != null) {
            listener.onCitySelected(cityInfo);
        }
    }

    @Override
    public void onScrollAvailabilityChanged(boolean canScrollDown, boolean canScrollUp) {
    }

    @Override
    public void setStopEditedFlag(boolean isEditing) {
        if (listener != null) {
            listener.setStopEditedFlag(isEditing);
        }
    }

    @Override
    public void onPrepareSelection() {
        // The pickup details close before a route row starts its own selection.
        hideEntranceInput();
    }

    @Override
    public void onEndSelected() {
        openAddressSearch(MenuComboAddressesView.DisplayType.ARRIVAL);
    }

    @Override
    public void onIntermediateSelected() {
        openAddressSearch(MenuComboAddressesView.DisplayType.STOP);
    }

    @Override
    public void onTrackCleared() {
        // A cleared route starts again with the departure search.
        openAddressSearch(MenuComboAddressesView.DisplayType.DEPARTURE);
    }

    /**
     * The add button of the route's last row: a new stop after the destinations.
     */
    @Override
    public void onRefresh() {
        // The selected position is set to the number of destinations, for example 2 when two are
        // set, and the stop search opens on it.
        OrderController.getInstance().setSelectedPosition(OrderController.getInstance().getDestinationAddressesCount());
        openAddressSearch(MenuComboAddressesView.DisplayType.STOP);
    }

    @Override
    public void onMenuClosed() {
        returnToForm();
    }

    @Override
    public void onBackPressed() {
        // The press is handled as the menu's own back; the result is not passed on.
        handleBack();
    }

    /**
     * The pickup details were saved on the departure.
     */
    @Override
    public void onFinish() {
        // Back to the form, which tells the screen the route and cost may have changed.
        returnToForm();
    }

    @Override
    public void onFieldPrepared() {
    }

    @Override
    public boolean isDialogAllowed() {
        // Dialogs are allowed only when the context is an AppCompatActivity.
        return getContext() instanceof AppCompatActivity;
    }

    @Override
    public void onListReady() {
    }

    @Override
    public void setLoading(boolean loading) {
        // The car class list's loading drives the cost spinner.
        setCostLoading(loading);
    }

    /**
     * A car class was picked: the order's cost is asked again for it.
     */
    @Override
    public void refreshAfterSelection() {
        // The title and cost are drawn first, then the screen is asked to work out the cost for
        // the new class.
        updateTitle();
        updateCostView();
        if (listener != null) {
            listener.onOrderCostUpdate();
        }
    }

    /**
     * The picked car class was tapped again: it is the one ordered.
     */
    @Override
    public void onCrewTypeChanged(CrewType crewType) {
        // applyCrewType draws the form, and the screen is then asked for the cost.
        applyCrewType(crewType);
        if (listener != null) {
            listener.onOrderCostUpdate();
        }
    }

    // endregion

    // region Payment list

    @Override
    public void onPaymentsLoaded() {
    }

    @Override
    public void onPaymentsRefresh() {
    }

    @Override
    public void onCardsChanged(boolean isUpdate) {
    }

    @Override
    public void onCardsLoaded() {
    }

    @Override
    public void onStateChanged(boolean isLoading, boolean afterError) {
    }

    /** The list's bonus and promo rows open their sections in its place, as on the payment screen. */
    @Override
    public void onBonusClick() {
        // Setting the type fills the section; applyDisplayingType then expands and draws it.
        setDisplayingType(DisplayingType.BONUS_SELECT);
        applyDisplayingType();
    }

    @Override
    public void onPromoClick() {
        // The flag must be set before the switch; setDisplayingType reads it and clears it.
        promoSection = true;
        onBonusClick();
    }

    /** The bonus view with its own back and done lines, which return to what was shown before. */
    private MenuBonusView createBonusView() {
        // Set up for the order still being put together, with its bonus values read when it is
        // made.
        MenuBonusView bonusView = new MenuBonusView(getContext());
        bonusView.setDisplayMode(MenuBonusView.DisplayMode.UNCREATED_ORDER);
        bonusView.refreshBonusView();
        bonusView.setListener(new MenuBonusView.Listener() {
            @Override
            public void onCardsLoaded() {
            }

            @Override
            public void onBonusBack() {
                // previousDisplayingType is the type open before BONUS_SELECT, such as the payment
                // step, since entering BONUS_SELECT recorded it.
                setDisplayingType(previousDisplayingType);
                applyDisplayingType();
            }

            @Override
            public void onBonusDone() {
                // The car classes' prices show the bonuses chosen at once.
                crewTypeView.setNeedToUpdateList(true);
                // The list reload is flagged and run at once, before the menu goes back.
                crewTypeView.refreshOnResume();
                onBonusBack();
            }
        });
        return bonusView;
    }

    @Override
    public void onFamilyOpen() {
        if (listener != null) {
            // Family editing is handled by the screen's MenuActionListener.
            listener.openFamily();
        }
    }

    @Override
    public void onFundsFillingOpen() {
        if (listener != null) {
            // Both a top-up by card and a non-company top-up end up on the screen's funds filling.
            listener.openFundsFilling();
        }
    }

    /**
     * The menu's invoice: the screen checks the client may ask and asks for the menu's sum.
     */
    @Override
    public void onInvoiceRequest() {
        // The invoice is asked for only when the screen confirms payment can go on.
        if (listener != null && listener.checkPaymentAvailable()) {
            listener.onPaymentOptionSelected(true, false);
        }
    }

    @Override
    public void openAddCard(String url) {
        if (listener != null) {
            // The card binding url from the payment list goes to the screen's add-card page.
            listener.openAddCardScreen(url);
        }
    }

    @Override
    public void onSectionReset() {
    }

    /** What was loaded for the signed-in client is dropped, as on the payment screen. */
    @Override
    public void onSessionEnd() {
        // The crew types and both requirement lists are dropped. The next load reads them again
        // for whoever uses the app now.
        CrewTypeManager.getInstance().setCrewTypes(null);
        RequirementsManager.getInstance().setRequirements(null);
        RequirementsManager.getInstance().setSelectedRequirements(null);
    }

    // endregion

    // region Actions

    /**
     * The address under the pin is confirmed: the form goes back to the order.
     */
    public void confirm() {
        // Ignored while the menu or its controls are locked.
        if (!menuEnabled || !controlsEnabled) {
            return;
        }
        if (displayingType == DisplayingType.SELECTING_REQUIREMENTS || displayingType == DisplayingType.AUCTION) {
            // A price out of the class's range is not taken: the view shows why.
            if (displayingType == DisplayingType.AUCTION) {
                if (!auctionView.isAmountAcceptable()) {
                    return;
                }
                // An accepted amount is handed to PaymentCoordinator before the panel closes.
                PaymentCoordinator.getInstance().updateAuctionCost(auctionView.getValue());
            }
            // The auction input is dismissed for the requirements panel too.
            auctionView.dismissInput();
            selectionStep = SelectionStep.NOTHING_SELECTED;
            // Special transport's form comes back with its work types and vehicles.
            setDisplayingType(JaldaToController.getInstance().isDestinationsEnabled()
                    ? DisplayingType.SELECTING_SPECIAL_TRANSPORT_OPTIONS : DisplayingType.NOTHING_SELECTED);
            // Drawn here because setDisplayingType does not draw on its own.
            refreshView();
            if (listener != null) {
                listener.onOrderCostUpdate();
            }
            return;
        }
        // Kept before the reset, because setDisplayingType overwrites the type and the departure
        // check below needs the one that was confirmed.
        DisplayingType confirmed = displayingType;
        setDisplayingType(DisplayingType.NOTHING_SELECTED);
        refreshView();
        if (listener != null) {
            if (confirmed == DisplayingType.SELECTING_DEPARTURE_ADDRESS) {
                AddressBeforeCreating departure = OrderController.getInstance().getDepartureAddress();
                listener.onAddressTypeChanged(AddressType.DEPARTURE, departure != null ? departure.getTitle() : null);
            }
            listener.refreshMainScreen();
            listener.onOrderCostUpdate();
        }
    }

    private void onOrderButtonClick() {
        // Taps are ignored without a listener, while the menu is disabled, or while an order is
        // being created.
        if (listener == null || !menuEnabled || orderCreationInProgress) {
            return;
        }
        // On the start screen the button starts the departure pick; elsewhere it asks for the cost
        // and then for the order check.
        if (isPreScreenShown()) {
            listener.onDepartureSelection();
        } else {
            listener.onOrderCostUpdate();
            listener.onStartCheck();
        }
    }

    private void updateTitle() {
        int title;
        // A null type gets the order title, like NOTHING_SELECTED.
        switch (displayingType != null ? displayingType : DisplayingType.NOTHING_SELECTED) {
            case PRE_SCREEN:
                title = R.string.main_menu_title_pre_screen;
                break;
            case SELECTING_DEPARTURE_ADDRESS:
            case SELECTING_DEPARTURE_FROM_SUGGESTED:
                // While the entrance input is open, the departure types show the entrance title.
                title = entranceInputShown ? R.string.main_menu_title_entrance : R.string.main_menu_title_departure;
                break;
            case SELECTING_ARRIVAL_ADDRESS:
            case SELECTING_ARRIVAL_FROM_SUGGESTED:
                title = R.string.main_menu_title_arrival;
                break;
            case SELECTING_PAYMENT_OPTIONS:
                title = R.string.main_menu_title_payment;
                break;
            case SELECTING_REQUIREMENTS:
                title = R.string.main_menu_title_requirements;
                break;
            case SELECTING_CREW_TYPE:
                title = R.string.main_menu_title_crew_type;
                break;
            default:
                title = R.string.main_menu_title_order;
                break;
        }
        titleView.setText(title);
        // The departure line is drawn with every title change, and is empty until a departure is
        // set.
        AddressBeforeCreating departure = OrderController.getInstance().getDepartureAddress();
        addressView.setText(departure != null ? departure.getTitle() : "");
    }

    // endregion
}
