package com.zenrenix.taxophone.view.view.select_crew;

import android.content.Context;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateInterpolator;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.Keep;
import androidx.appcompat.app.AppCompatActivity;
import androidx.viewpager.widget.ViewPager;

import com.zenrenix.taxophone.R;
import com.zenrenix.taxophone.TaxophoneApplication;
import com.zenrenix.taxophone.provider.crew_types_provider.models.CrewType;
import com.zenrenix.taxophone.provider.crews_provider.models.CrewInfo;
import com.zenrenix.taxophone.provider.order_provider.models.address_models.AddressBeforeCreating;
import com.zenrenix.taxophone.provider.order_provider.models.order_models.CreatedOrder;
import com.zenrenix.taxophone.provider.order_provider.models.order_models.UncreatedOrder;
import com.zenrenix.taxophone.provider.order_provider.models.order_models.UpdatedOrder;
import com.zenrenix.taxophone.provider.order_provider.models.preliminary_cost_calculating_models.OrderPreliminaryInfo;
import com.zenrenix.taxophone.provider.payment_provider.models.PaymentOptions;
import com.zenrenix.taxophone.provider.payment_provider.models.PaymentOptionsForEdit;
import com.zenrenix.taxophone.provider.vtm_group_provider.models.CityInfo;
import com.zenrenix.taxophone.ui.favorite.FavoriteActivity;
import com.zenrenix.taxophone.utils.animation_utils.AnimationHelper;
import com.zenrenix.taxophone.view.activities.SelectCrewActivity;
import com.zenrenix.taxophone.view.activities.base.BaseActivity;
import com.zenrenix.taxophone.view.view.PaymentOptionsListView;
import com.zenrenix.taxophone.view.view.main_menu.CrewGroupDetailInfoPagerView;
import com.zenrenix.taxophone.view.view.main_menu.MenuBonusView;
import com.zenrenix.taxophone.view.view.main_menu.MenuComboAddressesView;
import com.zenrenix.taxophone.view.view.main_menu.MenuCommentView;
import com.zenrenix.taxophone.view.view.main_menu.MenuSelectPreOrderView;
import com.zenrenix.taxophone.view.view.main_menu.MenuSelectRequirementsListView;
import com.zenrenix.taxophone.view.view.main_menu.MenuTrackListView;
import com.zenrenix.taxophone.view.view.main_menu.PhoneToDialView;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.TimeUnit;

import analytics.AnalyticsTracker;

import io.reactivex.functions.Consumer;

import utils.DateFormatUtils;

import alerts.AlertDialogs;

import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.disposables.Disposable;

import reporting.ErrorReporter;

import mapsearch.MapSearchState;

import menuviews.BaseCrewGroupView;
import menu.BaseMenuView;

import app.order.OrderController;

import crewtypes.CrewTypeManager;

import payment.checkout.PaymentCoordinator;

import profile.ProfileManager;

import requirements.RequirementsManager;

import mainthread.MainScheduler;
import schedulers.IoScheduler;

import settings.AppSettings;

import app.markers.AddressType;
import states.ContainerState;
import states.CrewListTab;
import states.CrewSelectionState;
import screens.PaymentScreenState;
import yf.SelectionStep;

import io.reactivex.Flowable;

import org.reactivestreams.Publisher;

/**
 * Implements the callbacks of every child view it hosts, so each child reports here and this class
 * routes the event to OrderController, to the edit cycle or to the host listener. Several of these
 * callbacks have empty bodies and do nothing here.
 */
public class OrderContentView extends BaseMenuView implements MenuTrackListView.Listener, MenuComboAddressesView.AddressesListener,
                                                       OrderDetailView.OrderDetailListener, BaseCrewGroupView.CrewGroupListener,
                                                       MenuSelectRequirementsListView.RequirementsListener, MenuCommentView.CommentListener,
                                                       PhoneToDialView.PhoneListener, MenuSelectPreOrderView.Listener, SelectCrewPagerView.SelectCrewListener, SelectCrewSwipePagerView.SwipeListener,
                                                       PaymentOptionsListView.PaymentOptionsListener, MenuBonusView.Listener, TransporterInfoView.TransporterListener {

    /**
     * Returns the inner root_view from the inflated layout, not this view itself. It is null until
     * initViews has run findViews.
     */
    @Override
    public ViewGroup getRootView() {
        return rootView;
    }

    /**
     * Tab positions as passed to onTabSelected. They are boxed Integers, so onTabSelected compares
     * them with equals rather than ==.
     */
    public static final Integer TAB_NEAREST = 0;
    public static final Integer TAB_MOST_RATED = 1;
    public static final Integer TAB_FAVOURITE = 2;

    /**
     * Selects which of the three placeholders showPlaceholder makes visible. ORDER_STATE shows
     * none of them.
     */
    @Keep
    public enum PlaceHoldersType {
        LIST_CHOICE, PRE_ORDER, AUTO_SEARCH, ORDER_STATE
    }

    /**
     * Which edit the panel is in. null means no edit cycle at all (isNoEdit). DETAIL means the
     * order detail view is shown with no field open. Every other value names the open edit view.
     * resetEditParam moves one level up: BONUS goes to PAYMENTS, SUGGESTED goes to ADDRESSES, and
     * the rest go to DETAIL.
     */
    @Keep
    private enum CurrentParamEdit {
        DETAIL,
        ADDRESSES,
        SUGGESTED,
        CREW_GROUP,
        PAYMENTS,
        BONUS,
        REQUIREMENTS,
        COMMENT,
        PHONE,
        ORDER_TIME,
        TRANSPORTER,
        FLIGHT_NUMBER
    }

    /**
     * Callbacks into the host screen. Every call into it in this class sits behind a null check on
     * listener, so before setListener runs these calls are skipped and the query methods here
     * return false.
     */
    public interface OrderContentListener {
        void showPaymentOptions(PaymentOptionsForEdit paymentOptions, String buttonText);

        boolean isAutoSearchShown();

        void onRequirementsChanged(UpdatedOrder updatedOrder);

        void onPaymentsEditShown();

        boolean isCrewInfoShown();

        void onSuggestedClosed();

        void setCrewGroupSelectionVisible(boolean visible);

        void setBackAction(Runnable action);

        void onSwipeCrewConfirmed();

        void setCrewGroupHeaderVisible(boolean visible);

        void onSuggestedShown();

        void setPanelState(boolean isOpen, boolean isLocked);

        void openAuthorization(String value);

        boolean isPanelLocked();

        void onCrewSelectionUpdated();

        void onCrewMoved(CrewInfo movedCrew);

        void onCrewGroupsShown();

        void onBackRequested();

        void setOrderListVisible(boolean visible);

        boolean isPaymentValid();

        /**
         * Called at each step of the edit cycle. The Runnable passed is onEditFinished while an
         * edit view is open, swapAddressesToDetail or swapPaymentsToDetail from finishEdit, or
         * null when the panel is reset.
         */
        void setEditState(boolean show, Runnable action, boolean doneResetsEdit, boolean isPaymentsEdit);

        void onCrewChosen();

        void openAddressEditor(AddressType type, UpdatedOrder updatedOrder, Runnable action);

        void showEditButtons();

        void setBackButtonVisible(boolean visible);

        void setMainContainerDraggingState(boolean isDragging);

        void onCrewGroupsEditShown();

        void onCrewTabChanged(CrewListTab tab);

        void setCityInfo(CityInfo info);
    }

    /**
     * One text line reused for several messages: no crews, open the list, suggested crew,
     * auto-search, and pre-order accepted. Each setter also sets its own minimum height and
     * typeface, so the line's height changes with the message.
     */
    private TextView infoMessage;
    private OrderContentListener listener;

    private ViewGroup rootView;

    /**
     * Crew list shown when the container is EXPANDED. crewSwipePager below is the one-card pager
     * used in SELECTION state, and refreshCrewList fills it.
     */
    private SelectCrewPagerView availableCrewsPager;
    /**
     * Card of the assigned or selected crew. It shares the disposables set, so releaseResources
     * clears its subscriptions too.
     */
    private ComboCrewInfoView crewInfoView;

    /**
     * Placeholders toggled by showPlaceholder and hidden together by hidePlaceholders.
     */
    private DoubleLineViewPlaceholder doubleLinePlaceholder;
    private SingleLineViewPlaceholder singleLinePlaceholder;
    private CrewsPagerPlaceholder crewsPagerPlaceholder;

    private SelectCrewSwipePagerView crewSwipePager;
    /**
     * Timer shown during auto search. showCombinedTimer can start it while it stays hidden.
     */
    private CombinedMessageTimerView combinedTimerView;
    /**
     * Pager of rotating auto-search messages fed by the ten-second timer in startAutoSearchTimer.
     */
    private MessagesPager messagesPager;

    private MenuTrackListView trackListView;
    private MenuComboAddressesView suggestedAddressesView;
    private CrewGroupDetailInfoPagerView crewGroupsPagerView;
    private PaymentOptionsListView paymentsView;
    private MenuBonusView bonusView;
    private MenuSelectRequirementsListView requirementsView;
    private MenuCommentView commentView;
    private PhoneToDialView phoneView;
    private MenuSelectPreOrderView preOrderView;
    private TransporterInfoView transporterView;
    private FlightNumberView flightNumberView;

    private ProgressBar loadProgress;
    private ProgressBar costLoadProgress;
    private ProgressBar orderUpdateProgress;
    private TextView preliminaryCostText;
    /**
     * Shown and hidden together with loadProgress in showLoadProgress.
     */
    private View whiteFlap;

    private OrderDetailView orderDetailView;

    /**
     * Picks which AppSettings crew list refreshCrewList and hasCrewsInCurrentTab read.
     * onTabSelected and setCurrentTabsState change it.
     */
    private CrewListTab crewTab = CrewListTab.NEAREST;

    /**
     * Edit view saved by rememberTransitionView. resetDetailView keeps this view visible instead
     * of the detail view. hideAllExceptPager, showSelectedCrewInfo, updateViewsForState and
     * resetDetailView(true) clear it.
     */
    private View transitionView;
    /**
     * Address kind handed to openAddressEditor from the suggested edit. onTrackCleared sets
     * DEPARTURE; onAddDestination, onEndSelectedFromTrack and onStopSelected set ARRIVAL.
     */
    private AddressType addressType;
    /**
     * Drives updateForCrewState and the branches of refreshViews. setOrderState only stores it, so
     * the change takes effect at the next refreshViews.
     */
    private CrewSelectionState orderState = CrewSelectionState.SELECTING_AVAILABLE_CREW;
    /**
     * Non-null while the message timer runs. The start paths check it so a second timer is never
     * subscribed.
     */
    private Disposable autoSearchDisposable;
    private boolean orderUpdating;
    /**
     * Ordinal of the next MessagesPager.MessageType that getAutoSearchMessage returns. It wraps to
     * 0 and stopMessagesAndTimer resets it.
     */
    private long autoSearchIndex;

    /**
     * Height cached by getItemHeight. 0 means not yet measured; resetItemHeight sets it back to 0
     * so the next call measures again.
     */
    private int itemHeight;
    /**
     * Crew list last handed to the swipe pager. refreshCrewList compares the next list with it to
     * decide whether the pager items and the selection must be replaced.
     */
    private List selectedCrews;
    /**
     * True once the client picks a crew from the list or pager. While true, refreshCrewList never
     * replaces or clears the selected crew. onTabSelected sets it back to false.
     */
    private boolean listItemSelected;

    /**
     * Set by the Done callbacks after they run onEditFinished, so the finishEdit that runs when
     * the fade ends still sees it. onEditFinished clears it at its end, and
     * setOrderUpdatedNow(false) clears it too.
     */
    private boolean doneButtonClicked;
    private boolean assignedCrewChanged;
    /**
     * Set by onCrewSelected and markFinishPending. updateAssignedCrewView clears it together with
     * currentEdit once a crew is in place.
     */
    private boolean pendingCrewUpdate;
    /**
     * Set by the Done callbacks and passed to setEditState in finishEdit.
     * setOrderUpdatedNow(false) clears it.
     */
    private boolean updatePending;
    /**
     * Set by requestFinishEdit. resetAutoSearchState then clears currentEdit even while an active
     * order exists.
     */
    private boolean finishPending;
    /**
     * Both flags are set while the external address editor is open. suggestedPending makes
     * onEditFinished go back to the addresses via returnToAddresses instead of closing the edit.
     */
    private boolean suggestedRequested;
    private boolean suggestedPending;
    /**
     * Gates the departure edit that onTrackCleared opens.
     */
    private boolean departureEnabled = true;

    /**
     * Set by markPendingEditReset. showSwipePager and setAddressesEditVisibility then clear
     * currentEdit even with an active order, and clear this flag.
     */
    private boolean pendingEditReset;

    /**
     * Handler and Runnable of the one delayed reset that setPreviousViewHandler allows at a time.
     */
    private Handler previousViewHandler;
    private Runnable previousViewRunnable;

    /**
     * Container state last set through setAnimatingContainerState. It picks which crew views
     * updateViewVisibility and getViewToAlphaAnimation use.
     */
    private ContainerState animatingState;
    private CurrentParamEdit currentEdit;

    /**
     * Read from the application's resources when the class loads, so
     * TaxophoneApplication.instance() must be ready before this class is first used. It is the
     * format for the debug line built in formatCrewLog.
     */
    private static final String tabContentInfoFormat = TaxophoneApplication.instance().getString(R.string.select_crew_list_view_tab_content_info);
    /**
     * Shared with crewInfoView and orderDetailView, and also holds the auto-search timer and the
     * card load. releaseResources clears it all at once.
     */
    private final CompositeDisposable disposables = new CompositeDisposable();

    public OrderContentView(Context context) {
        super(context);
    }

    private void sendCrewSelectEvent() {
        AnalyticsTracker.getInstance().logEvent("on_crew_select_from_list", new Bundle());
    }

    /**
     * Logged from onTabSelected each time a crew tab is chosen.
     */
    private void sendCrewSwipeEvent() {
        AnalyticsTracker.getInstance().logEvent("on_crew_swipe", new Bundle());
    }

    private static void runCallback(BaseActivity.BaseActivityCallback callback) {
        if (callback != null) {
            callback.run();
        }
    }

    /**
     * Restores alpha after a fade-out so that a later setVisibility(VISIBLE) shows the view opaque
     * instead of leaving it transparent.
     */
    private static void hideAndResetAlpha(View view) {
        view.setVisibility(View.GONE);
        view.setAlpha(1f);
    }

    /**
     * Cross-fades two views over 150 ms, with onFinish run when the fade-in ends. If either view
     * is null, nothing happens and onFinish never runs. For example, finishViewSwap with
     * currentEdit DETAIL gets a null view to hide, so finishEdit is not called.
     */
    private void animateViewSwap(final View viewToHide, final View viewToShow, final Runnable onFinish) {
        if (viewToHide != null && viewToShow != null) {
            viewToHide.animate()
                    .alpha(0)
                    .setInterpolator(new AccelerateInterpolator())
                    .setDuration(150)
                    .withEndAction(() -> OrderContentView.hideAndResetAlpha(viewToHide))
                    .start();
            // Alpha goes to 0 before the view is made visible, so it fades in from transparent
            // rather than flashing at full opacity first.
            viewToShow.setAlpha(0);
            viewToShow.setVisibility(View.VISIBLE);
            viewToShow.animate()
                    .alpha(1)
                    .setInterpolator(new AccelerateInterpolator())
                    .setDuration(150)
                    .withEndAction(onFinish)
                    .start();
        }
    }

    /**
     * Order matters. findViews binds the fields that every setup method uses, and
     * updateContainerState sets animatingState before anything reads it. setupRequirementsView
     * calls copyUpdatedOrder, which can make OrderController build its editable order now.
     */
    public void initViews() {
        LayoutInflater.from(getContext()).inflate(R.layout.layout_order_content_view, this, true);
        findViews();
        setupDetailView();
        updateContainerState();
        setupSwipePager();
        setupTrackView();
        setupSuggestedView();
        setupCrewGroupView();
        setupRequirementsView();
        setupCommentView();
        setupPhoneView();
        setupPreOrderView();
        findMessagesPager();
        findTimerView();
    }

    /**
     * Besides binding fields, sets the starting visibility. Both progress bars are gone, and the
     * cost text is INVISIBLE so it keeps its place in the layout.
     */
    private void findViews() {
        rootView = findViewById(R.id.root_view);
        crewsPagerPlaceholder = findViewById(R.id.crews_pager_placeholder);
        singleLinePlaceholder = findViewById(R.id.single_line_placeholder);
        doubleLinePlaceholder = findViewById(R.id.double_line_placeholder);
        crewSwipePager = findViewById(R.id.horizontal_swipe_stack_view);
        crewInfoView = findViewById(R.id.available_crews_info_view);
        // The card and the detail view add their subscriptions to this view's set, so
        // releaseResources disposes them along with its own.
        crewInfoView.setDisposable(disposables);
        infoMessage = findViewById(R.id.info_message);
        orderUpdateProgress = findViewById(R.id.order_update_progress);
        orderUpdateProgress.setVisibility(View.GONE);
        costLoadProgress = findViewById(R.id.cost_load_progress);
        costLoadProgress.setVisibility(View.GONE);
        preliminaryCostText = findViewById(R.id.preliminary_cost_value_text_view);
        preliminaryCostText.setVisibility(View.INVISIBLE);
        availableCrewsPager = findViewById(R.id.available_crews_pager_view);
        availableCrewsPager.setListener(this);
        orderDetailView = findViewById(R.id.order_detail_view);
        orderDetailView.setDisposable(disposables);
        trackListView = findViewById(R.id.menu_track_list_view);
        suggestedAddressesView = findViewById(R.id.suggested_addresses_view);
        crewGroupsPagerView = findViewById(R.id.crew_groups_pager_view);
        paymentsView = findViewById(R.id.payments_view);
        paymentsView.setListener(this);
        // Payment and bonus views work in order-edit mode here, not in their mode for a new order.
        paymentsView.setViewState(PaymentScreenState.ORDER_EDIT);
        bonusView = findViewById(R.id.bonus_view);
        bonusView.setDisplayMode(MenuBonusView.DisplayMode.EDIT_ORDER);
        bonusView.setListener(this);
        requirementsView = findViewById(R.id.requirements_view);
        commentView = findViewById(R.id.comment_view);
        phoneView = findViewById(R.id.phone_view);
        preOrderView = findViewById(R.id.pre_order_view);
        transporterView = findViewById(R.id.transporter_view);
        transporterView.setListener(this);
        flightNumberView = findViewById(R.id.flight_number_view);
        whiteFlap = findViewById(R.id.white_flap);
        loadProgress = findViewById(R.id.load_progress);
    }

    private void findMessagesPager() {
        messagesPager = findViewById(R.id.messages_pager);
    }

    private void findTimerView() {
        combinedTimerView = findViewById(R.id.combined_message_timer_view);
    }

    private void setupDetailView() {
        orderDetailView.setListener(this);
    }

    private void setupSwipePager() {
        crewSwipePager.setListener(this);
        // Tapping a card in the swipe pager selects that crew through selectCrewFromSwipe.
        crewSwipePager.setOnViewPagerClickListener(this::selectCrewFromSwipe);
    }

    private void setupTrackView() {
        trackListView.setListener(this);
        trackListView.setDisplayType(MenuTrackListView.DisplayType.CREATED_ORDER);

        trackListView.setVisibility(GONE);
    }

    private void setupSuggestedView() {
        suggestedAddressesView.setListener(this);
        suggestedAddressesView.setVisibility(GONE);
        suggestedAddressesView.setWorkMode(MenuComboAddressesView.WorkMode.ORDER_EDIT);
        suggestedAddressesView.setDisplayType(MenuComboAddressesView.DisplayType.DEPARTURE);
        // The suggested view starts hidden in departure mode with its addresses already loaded.
        // The address edits change its display type later.
        suggestedAddressesView.reloadAddresses(false);
    }

    private void setupRequirementsView() {
        if (requirementsView != null) {
            requirementsView.setListener(this);
            requirementsView.setWorkMode(MenuSelectRequirementsListView.WorkMode.CREATED_ORDER);
            // Starts from a copy of the editable order so the requirements list does not change
            // the shared order before finishEdit commits it.
            requirementsView.setUpdatedOrder(copyUpdatedOrder());
            requirementsView.refreshViews();
        }
    }

    private void setupCommentView() {
        if (commentView != null) {
            commentView.setListener(this);
            commentView.setWorkMode(MenuCommentView.WorkMode.CREATED_ORDER);
        }
    }

    private void setupPhoneView() {
        if (phoneView != null) {
            phoneView.setListener(this);
            phoneView.setWorkMode(MenuCommentView.WorkMode.CREATED_ORDER);
        }
    }

    private void setupPreOrderView() {
        if (preOrderView != null) {
            preOrderView.setListener(this);
            preOrderView.setWorkMode(MenuCommentView.WorkMode.CREATED_ORDER);
            preOrderView.setupViews();
        }
    }

    /**
     * The page indicator comes from the hosting activity only when that host is a
     * SelectCrewActivity; other hosts leave the pager without one.
     */
    private void setupCrewGroupView() {
        if (crewGroupsPagerView != null) {
            crewGroupsPagerView.setListener(this);
            crewGroupsPagerView.setWorkMode(CrewGroupDetailInfoPagerView.WorkMode.ORDER_EDIT);
            if (getContext() instanceof SelectCrewActivity) {
                SelectCrewActivity activity = (SelectCrewActivity) getContext();
                crewGroupsPagerView.setIndicator(activity.getPageIndicator());
            }
        }
    }

    /**
     * One-item stream that calls getAutoSearchMessage when it is subscribed, so each subscription
     * reads the next message.
     */
    private Publisher createAutoSearchObservable() {
        return Flowable.fromCallable(this::getAutoSearchMessage);
    }

    /**
     * Deferred so that a new auto-search stream is built, and a new message read, for every timer
     * tick passed to flatMap.
     */
    private Flowable createMessageTimer(long tick) {
        return Flowable.defer(this::createAutoSearchObservable);
    }

    /**
     * Clears currentEdit only with a listener and when there is no active order or a finish was
     * requested. Placeholders are hidden only with an active order, but both crew pagers are
     * hidden in every case.
     */
    private void resetAutoSearchState() {
        if (listener != null && (OrderController.getInstance().getActiveOrder() == null || finishPending)) {
            finishPending = false;
            currentEdit = null;
        }
        if (OrderController.getInstance().getActiveOrder() != null) {
            hidePlaceholders();
        }
        hideDefaultViews();
    }

    /**
     * Reads the current tab's crew list from AppSettings and decides which crew stays selected. It
     * notifies the host through onCrewMoved, updates the swipe pager, and stores the list as
     * selectedCrews for the next comparison. It ends by showing the order list and applying the
     * container state's visibility.
     */
    private void refreshCrewList() {
        OrderController orderController = OrderController.getInstance();
        AppSettings appSettings = AppSettings.getInstance();
        CrewInfo currentCrew = orderController.getSelectedCrew();
        List crews = null;
        // Shows the swipe pager when the uncreated order already has a crew. updateViewVisibility
        // at the end may hide it again for the current container state.
        if (hasSelectedCrew()) {
            if (crewSwipePager != null) {
                crewSwipePager.setVisibility(VISIBLE);
            }
        }
        if (crewInfoView != null) {
            crewInfoView.setVisibility(GONE);
        }
        // With crewTab null, crews stays null, and the swipe pager is emptied further down.
        if (crewTab != null) {
            if (crewTab.equals(CrewListTab.NEAREST)) {
                crews = appSettings.getNearestCrews();
            } else if (crewTab.equals(CrewListTab.MOST_RATED)) {
                crews = appSettings.getMostRatedCrews();
            } else if (crewTab.equals(CrewListTab.FAVOURITE)) {
                crews = appSettings.getFavouriteCrews();
            }
        }

        // && binds tighter than ||. The first crew of the tab is picked only when the user has not
        // chosen from the list, the tab has crews, and either the chosen crew is unavailable or
        // the driver refused. A refused crew is not set as selected, but currentCrew still holds
        // it for the checks below. Otherwise a crew the client picked himself stays selected.
        if (!listItemSelected && crews != null && !crews.isEmpty() && orderController.isCrewUnavailableError() ||
                (!listItemSelected && orderController.getOrderStateText() != null && orderController.getOrderStateText().equals("driver_refused") && crews != null && !crews.isEmpty())) {
            // Falls back to the first crew of the tab. A crew the controller marks as refused is
            // not selected, but currentCrew keeps it for the listener and pager checks below.
            currentCrew = (CrewInfo) crews.get(0);
            if (!orderController.isCrewRefused(currentCrew)) {
                orderController.setSelectedCrew(currentCrew);
            }
        } else if (!listItemSelected && !appSettings.isSelectedCrewFlag()) {
            orderController.setSelectedCrew(null);
        }

        // Debug line with the tab, the chosen crew and the crew list.
        ErrorReporter.getInstance().debug(OrderContentView.class, formatCrewLog(currentCrew, crews));
        // The chosen crew is missing from the previous list. The host gets that crew if the
        // previous list had entries, or null if it was empty. Example: the old list [A, B], the
        // chosen crew C, so onCrewMoved(C) is called.
        if (selectedCrews != null && currentCrew != null) {
            if (!appSettings.isCrewInList(selectedCrews, currentCrew)) {
                if (!selectedCrews.isEmpty()) {
                    if (listener != null) {
                        listener.onCrewMoved(currentCrew);
                    }

                } else {
                    if (listener != null) {
                        listener.onCrewMoved(null);
                    }
                }
            }
        }

        if (crewSwipePager != null) {
            if (crews != null) {
                // A changed list replaces the pager items and clears the selection again. A crew
                // picked above survives only when the list is unchanged.
                // A crew the client picked himself (on the main screen's map too) stays.
                if (!appSettings.isSameCrewList(selectedCrews, crews)) {
                    // Replaces the pager items. Without the selected-crew flag, the selection made
                    // above is dropped again.
                    crewSwipePager.setItems(crews);
                    if (!appSettings.isSelectedCrewFlag()) {
                        orderController.setSelectedCrew(null);
                    }
                }

            } else {
                // A null list empties the pager, forgets the old list and tells the host no crew
                // is shown.
                selectedCrews = null;
                crewSwipePager.setItems(null);
                if (listener != null) {
                    listener.onCrewMoved(null);
                }
            }

            // With no selection in the pager, the items are set again only when the chosen crew is
            // in the new list. Otherwise the pager selection is moved to the chosen crew by id,
            // and the host is told which crew is shown.
            if (currentCrew != null) {
                if (crewSwipePager.getSelectedItem() == null) {
                    if (appSettings.findCrew(crews, currentCrew) != null) {
                        crewSwipePager.setItems(crews);
                    }

                } else {
                    if (crewSwipePager.getSelectedItem().getId() != currentCrew.getId()) {
                        crewSwipePager.setSelectedItem(currentCrew);
                    }
                    if (listener != null) {
                        listener.onCrewMoved(currentCrew);
                    }
                }
            }
        }

        // Stored last, so the comparisons above always use the list from the previous call.
        selectedCrews = crews;
        setOrderListState(true);
        updateViewVisibility();
    }

    private String formatCrewLog(CrewInfo crew, List crews) {
        // Fills the resource format with the tab, the crew and ErrorReporter's text for the list.
        return String.format(tabContentInfoFormat, crewTab, crew, ErrorReporter.getInstance().formatCrews(crews));
    }

    /**
     * Cycles through the message types in order. If MessageType had three values, successive calls
     * would use 0, 1, 2, then wrap to 0 because the index reaches 3.
     */
    private String getAutoSearchMessage() {
        if (autoSearchIndex == MessagesPager.MessageType.values().length) {
            autoSearchIndex = 0;
        }
        String msg = messagesPager.getMessage(MessagesPager.MessageType.fromInt((int) autoSearchIndex));
        autoSearchIndex++;
        return msg;
    }

    private int getAutoSearchText() {
        return R.string.order_list_state_auto_search;
    }

    /**
     * Without crew info on the host, shows the no-crews line with a tall minimum height. Otherwise
     * it starts the auto-search text and timer if they are not running, and hides the crew card
     * while the order is new or refused by the driver.
     */
    public void updateInfoMessage() {
        if (infoMessage != null) {
            if (listener != null && !listener.isCrewInfoShown()) {
                setTypefaceRegular();
                infoMessage.setText(R.string.available_crews_no_available_crews);
                infoMessage.setVisibility(VISIBLE);
                infoMessage.setMinHeight((int) getResources().getDimension(R.dimen.long_map_padding));

            } else {
                if (autoSearchDisposable == null) {
                    infoMessage.setText(getAutoSearchText());
                    startAutoSearchTimer();
                }
                infoMessage.setMinHeight((int) getResources().getDimension(R.dimen.pre_screen_bottom_min_height));
                infoMessage.setVisibility(VISIBLE);
                CreatedOrder order = OrderController.getInstance().getActiveOrder();
                String orderState = null;
                if (order != null) {
                    orderState = order.getState();
                }
                if (orderState != null && (orderState.equals("new") || orderState.equals("driver_refused"))) {
                    crewInfoView.setVisibility(GONE);
                }
            }
        }
    }

    /**
     * interval(0, 10, SECONDS) emits at once and then every ten seconds. Each tick is observed on
     * the main thread and mapped through flatMap to one message. Errors go to ErrorReporter. The
     * subscription is kept in autoSearchDisposable, which blocks a second start, and in
     * disposables for releaseResources.
     */
    private void startAutoSearchTimer() {
        if (autoSearchDisposable == null) {
            Flowable messageFlow = Flowable.interval(0, 10, TimeUnit.SECONDS)
                    .observeOn(MainScheduler.get())
                    .distinctUntilChanged()
                    .flatMap(tick -> createMessageTimer((Long) tick));
            Consumer onMessage = message -> showAutoSearchMessage((String) message);
            ErrorReporter errorReporter = ErrorReporter.getInstance();
            autoSearchDisposable = messageFlow.subscribe(onMessage, throwable -> errorReporter.report((Throwable) throwable));
            disposables.add(autoSearchDisposable);
        }
    }

    /**
     * The messages are shown only when currentEdit is null. With DETAIL or SUGGESTED,
     * isDetailOrSuggestedEdit blocks them; with any other edit, isEditing does.
     */
    private void showAutoSearchMessage(String msg) {
        if (messagesPager != null && !isDetailOrSuggestedEdit() && !isEditing()) {
             messagesPager.setVisibility(VISIBLE);
             messagesPager.showMessage(msg);
        }
    }

    /**
     * Disposes the timer and resets the index, so the next run starts again with the first message
     * type.
     */
    private void stopMessagesAndTimer() {
        if (autoSearchDisposable != null) {
            autoSearchDisposable.dispose();
            autoSearchDisposable = null;
        }

        if (messagesPager != null) {
            messagesPager.stop();
            messagesPager.setVisibility(GONE);
        }

        autoSearchIndex = 0;
    }

    /**
     * Hides only the two crew pagers; the card and the message line keep their visibility.
     */
    private void hideDefaultViews() {
        if (availableCrewsPager != null) {
            availableCrewsPager.setVisibility(GONE);
        }

        if (crewSwipePager != null) {
            crewSwipePager.setVisibility(GONE);
        }
    }

    /**
     * The timer view is made visible only in COLLAPSED or STATUS state, but it is started in any
     * state, so it can run while hidden.
     */
    private void showCombinedTimer() {
        if (animatingState == ContainerState.COLLAPSED || animatingState == ContainerState.STATUS) {
            combinedTimerView.setVisibility(VISIBLE);
        }
        if (!combinedTimerView.isRunning()) {
            combinedTimerView.start();
        }
    }

    private void hideCombinedTimer() {
        if (combinedTimerView != null) {
            combinedTimerView.stop();
            combinedTimerView.setVisibility(GONE);
        }
    }

    private void hideInfoMessage() {
        infoMessage.setVisibility(GONE);
    }

    /**
     * Does nothing once a driver is assigned, and needs an active order or isOrderReady. A prior
     * order shows the pre-order accepted message with its time and stops the timers. Auto search
     * on the host shows a blank two-line area with the combined timer. Otherwise it shows the
     * suggested message when a route exists and the container is not expanded, or else the
     * one-line auto-search text with rotating messages.
     */
    private void setAutoSearchText(boolean isOrderReady) {
        if (!OrderController.getInstance().isDriverAssigned()) {
            if (infoMessage != null) {
                CreatedOrder order = OrderController.getInstance().getActiveOrder();
                UncreatedOrder uncreatedOrder = OrderController.getInstance().getUncreatedOrder();
                if (order != null || isOrderReady) {
                    if ((order != null && order.isPrior()) || (uncreatedOrder != null && uncreatedOrder.isPrior())) {
                        String message = getContext().getString(R.string.pre_order_accepted_message, DateFormatUtils.formatOrderTime(order, true));
                        infoMessage.setText(message);
                        infoMessage.setLines(2);
                        infoMessage.setMinHeight((int) getResources().getDimension(R.dimen.animated_pager_view_height));
                        infoMessage.setVisibility(VISIBLE);
                        stopMessagesAndTimer();
                        hideCombinedTimer();

                    } else if (isAutoSearchShown()) {
                        infoMessage.setText(null);
                        infoMessage.setLines(2);
                        infoMessage.setMinHeight((int) getResources().getDimension(R.dimen.animated_pager_view_height));
                        infoMessage.setVisibility(VISIBLE);
                        singleLinePlaceholder.setVisibility(GONE);
                        doubleLinePlaceholder.setVisibility(GONE);
                        stopMessagesAndTimer();
                        showCombinedTimer();

                    } else {
                        hideCombinedTimer();
                        if (OrderController.getInstance().isRouteAvailable()) {
                            if (animatingState != ContainerState.EXPANDED) {
                                showSuggestedMessage();
                            }
                        } else {
                            if (autoSearchDisposable == null) {
                                infoMessage.setText(getAutoSearchText());
                                startAutoSearchTimer();
                            }
                            infoMessage.setLines(1);
                            infoMessage.setMinHeight((int) getResources().getDimension(R.dimen.animated_pager_view_height));
                            infoMessage.setVisibility(VISIBLE);
                        }
                    }
                }
            }
        }
    }

    /**
     * The layout request is posted, so it runs after the new text and minimum height are set and
     * the current pass has finished.
     */
    public void showNoCrews() {
        if (infoMessage != null) {
            setTypefaceRegular();
            infoMessage.setText(R.string.available_crews_no_available_crews);
            infoMessage.setMinHeight((int) getResources().getDimension(R.dimen.long_map_padding));
            infoMessage.post(this::requestInfoLayout);
        }
    }

    /**
     * Does nothing unless all four crew views are bound. EXPANDED shows the list, COLLAPSED shows
     * the message line, SELECTION shows the swipe pager (or the message line when there are no
     * crew types), and STATUS shows the crew card.
     */
    private void updateViewVisibility() {
        if (availableCrewsPager != null && crewSwipePager != null && crewInfoView != null && infoMessage != null) {
            if (animatingState == ContainerState.EXPANDED) {
                availableCrewsPager.setVisibility(VISIBLE);
                crewSwipePager.setVisibility(GONE);
                crewInfoView.setVisibility(GONE);
                infoMessage.setVisibility(GONE);
                hidePlaceholders();

            } else if (animatingState == ContainerState.COLLAPSED) {
                availableCrewsPager.setVisibility(GONE);
                crewSwipePager.setVisibility(GONE);
                crewInfoView.setVisibility(GONE);
                infoMessage.setVisibility(VISIBLE);
                hidePlaceholders();

            } else if (animatingState == ContainerState.SELECTION) {
                if (OrderController.getInstance().hasCrewTypes()) {
                    availableCrewsPager.setVisibility(GONE);
                    crewSwipePager.setVisibility(VISIBLE);
                    infoMessage.setVisibility(GONE);
                    crewInfoView.setVisibility(GONE);
                    hidePlaceholders();

                } else {
                    crewInfoView.setVisibility(GONE);
                    availableCrewsPager.setVisibility(GONE);
                    crewSwipePager.setVisibility(GONE);
                    infoMessage.setVisibility(VISIBLE);
                }


            } else if (animatingState == ContainerState.STATUS) {
                availableCrewsPager.setVisibility(GONE);
                crewSwipePager.setVisibility(GONE);
                infoMessage.setVisibility(GONE);
                crewInfoView.setVisibility(VISIBLE);
            }
        }
    }

    /**
     * The default container state comes from the app setting: collapsed or expanded.
     */
    private void updateContainerState() {
        if (AppSettings.getInstance().isCollapsedByDefault()) {
            setAnimatingContainerState(ContainerState.COLLAPSED);
        } else {
            setAnimatingContainerState(ContainerState.EXPANDED);
        }
    }

    /**
     * Regular type is used for the no-crews and open-list texts; bold is used for the suggested,
     * auto-search and assigned-crew states.
     */
    private void setTypefaceRegular() {
        if (infoMessage != null) {
            infoMessage.setTypeface(Typeface.create("sans-serif", Typeface.NORMAL));
        }
    }

    private void setTypefaceBold() {
        if (infoMessage != null) {
            infoMessage.setTypeface(Typeface.create("sans-serif", Typeface.BOLD));
        }
    }

    private void hidePlaceholders() {
        if (crewsPagerPlaceholder != null) {
            crewsPagerPlaceholder.setVisibility(GONE);
        }

        if (singleLinePlaceholder != null) {
            singleLinePlaceholder.setVisibility(GONE);
        }

        if (doubleLinePlaceholder != null) {
            doubleLinePlaceholder.setVisibility(GONE);
        }
    }

    /**
     * SELECTING_AVAILABLE_CREW stops the timers and rebuilds the crew list. ORDER_AUTO_SEARCH
     * resets and shows the auto-search text. UPDATING_CREATED_ORDER_STATE hides the message line
     * and shows the assigned crew. A null state changes nothing.
     */
    private void updateForCrewState() {
        if (orderState != null) {
            switch (orderState) {
                case SELECTING_AVAILABLE_CREW:
                    stopMessagesAndTimer();
                    hideCombinedTimer();
                    refreshCrewList();
                    setTypefaceRegular();
                    break;
                case ORDER_AUTO_SEARCH:
                    resetAutoSearchState();
                    setAutoSearchText(true);
                    setTypefaceBold();
                    break;
                case UPDATING_CREATED_ORDER_STATE:
                    stopMessagesAndTimer();
                    hideCombinedTimer();
                    hideInfoMessage();
                    updateAssignedCrewView();
                    setTypefaceBold();
                    break;
            }
        }
    }

    /**
     * Makes the crew of the active order, or else the locally selected crew, the only item of the
     * swipe pager and the content of the crew card. It then hides both pagers. When details cannot
     * be opened and a crew exists, it also ends the edit cycle.
     */
    private void updateAssignedCrewView() {
        OrderController orderController = OrderController.getInstance();

        CreatedOrder order = orderController.getActiveOrder();
        CrewInfo orderAssignedCrew = null;
        if (order != null && order.getAssignedCrew() != null) {
            orderAssignedCrew = order.getAssignedCrew();
        }

        CrewInfo selectedCrewInfo = orderController.getSelectedCrew();

        // The order's assigned crew wins over the local selection and becomes the selected crew
        // too.
        if (orderAssignedCrew != null) {
            selectedCrews = new ArrayList<>();
            selectedCrews.add(orderAssignedCrew);
            orderController.setSelectedCrew(orderAssignedCrew);
            crewInfoView.setContent(order);
            crewsPagerPlaceholder.setVisibility(GONE);
            singleLinePlaceholder.setVisibility(GONE);
            doubleLinePlaceholder.setVisibility(GONE);
            crewInfoView.refreshViews();

            if (listener != null && !listener.isCrewInfoShown() && currentEdit == null) {
                if (crewInfoView != null) {
                    crewInfoView.setVisibility(VISIBLE);
                }
            }

            // The card is shown only outside an edit cycle. Alpha is restored because an earlier
            // fade may have left it at 0.
            if (currentEdit == null) {
                if (crewInfoView != null) {
                    crewInfoView.setVisibility(VISIBLE);
                    if (crewInfoView.getAlpha() != 1f) {
                        crewInfoView.setAlpha(1f);
                    }
                }
            }


        } else if (selectedCrewInfo != null) {
            // With no assigned crew, the selected crew is stored on the local order object, but
            // only when that order has no crew yet.
            selectedCrews = new ArrayList<>();
            selectedCrews.add(selectedCrewInfo);
            if (order != null) {
                if (order.getAssignedCrew() == null) {
                    order.setAssignedCrew(selectedCrewInfo);
                }
            }
            crewInfoView.setContent(order);
            crewInfoView.refreshViews();
            if (currentEdit == null) {
                crewInfoView.setVisibility(VISIBLE);
            }
        }

        if (selectedCrews != null && !selectedCrews.isEmpty()) {
            // Set before the pager is hidden below, so the pager already holds the crew when it is
            // shown again.
            crewSwipePager.setItems(selectedCrews);
        }

        if (OrderController.getInstance().canOpenOrderDetails()) {
            assignedCrewChanged = true;
        }
        setOrderListState(OrderController.getInstance().canOpenOrderDetails());
        crewSwipePager.setVisibility(GONE);
        // Without a listener, or when the host shows crew info, the single-line placeholder and
        // the message line stay visible.
        if (listener != null && !listener.isCrewInfoShown()) {
            infoMessage.setVisibility(GONE);
        } else {
            singleLinePlaceholder.setVisibility(VISIBLE);
            infoMessage.setVisibility(VISIBLE);
        }

        availableCrewsPager.setVisibility(GONE);
        hideDefaultViews();

        // Once a crew is in place and details cannot be opened, the pending crew flags and
        // currentEdit are cleared, which ends any edit cycle.
        if (!OrderController.getInstance().canOpenOrderDetails() && (orderAssignedCrew != null || selectedCrewInfo != null) && listener != null) {
            if (hasAssignedCrew() || pendingCrewUpdate) {
                assignedCrewChanged = false;
                pendingCrewUpdate = false;
                currentEdit = null;

            }
        }

    }


    private boolean hasAssignedCrew() {
        CreatedOrder order = OrderController.getInstance().getActiveOrder();
        return order != null && order.getAssignedCrew() != null;
    }

    /**
     * Shows the message line only when there is no listener or the host shows crew info. It hides
     * the card and both pagers in every case.
     */
    public void hideDefaultViewsForState() {
        if (infoMessage != null) {
            if (listener != null && !listener.isCrewInfoShown()) {
                infoMessage.setVisibility(GONE);
            } else {
                infoMessage.setVisibility(VISIBLE);
            }
        }

        if (crewInfoView != null) {
            crewInfoView.setVisibility(GONE);
        }

        if (availableCrewsPager != null) {
            availableCrewsPager.setVisibility(GONE);
        }

        if (crewSwipePager != null) {
            crewSwipePager.setVisibility(GONE);
        }
    }

    /**
     * INVISIBLE keeps the pagers' space in the layout, while the detail and edit views go fully
     * GONE.
     */
    public void hideCrewsForSelection() {
        hideDetailAndEditViews();
        crewSwipePager.setVisibility(INVISIBLE);
        availableCrewsPager.setVisibility(INVISIBLE);
    }

    public ContainerState getAnimatingState() {
        return animatingState;
    }

    public View getTextInfoView() {
        return crewInfoView.getStateView();
    }

    /**
     * During auto search the visible message pager is measured in place of the message line.
     */
    public int getInfoTextHeight() {
        if (orderState == CrewSelectionState.ORDER_AUTO_SEARCH && messagesPager.getVisibility() == VISIBLE) {
            return AnimationHelper.getViewHeight(messagesPager);
        } else {
            return AnimationHelper.getViewHeight(infoMessage);
        }
    }

    public int getCrewInfoHeight() {
        if (crewInfoView != null) {
            return AnimationHelper.getViewHeight(crewInfoView);
        }
        return 0;
    }

    /**
     * Prefers the crew list's item height and caches the first positive value. Otherwise it
     * measures the crew card. If both give 0, it returns 0 without caching, so the next call
     * measures again.
     */
    public int getItemHeight() {
        if (itemHeight == 0) {
            if (availableCrewsPager != null) {
                itemHeight = availableCrewsPager.getItemHeight();
                if (itemHeight > 0) {
                    return itemHeight;
                }
            }

            if (crewInfoView != null) {
                itemHeight = AnimationHelper.getViewHeight(crewInfoView);
            }
        }

        return itemHeight;
    }

    /**
     * Adds the photo size and two small margins when the card shows a driver photo. Example: a
     * measured height of 200, a photo of 64 and a margin of 8 give 200 + 64 + 8 + 8 = 280.
     */
    public int getItemHeightForAnimation() {
        int height = Math.max(AnimationHelper.getViewHeight(crewInfoView), crewInfoView.getInnerHeight());
        if (hasDriverPhoto()) {
            return height + (int) getResources().getDimension(R.dimen.driver_photo_size) + (int) getResources().getDimension(R.dimen.small_margin) + (int) getResources().getDimension(R.dimen.small_margin);
        }
        return height;
    }

    /**
     * For an order refused by the driver, a fresh CrewInfoView is measured once and stored as the
     * swipe pager's original height. That height is used when the tab has crews; otherwise the
     * message line's height is used and cached. In all other cases it is the card's height minus
     * its state view's height.
     */
    public int getItemHeightForSelection() {
        if (OrderController.getInstance().isOrderRefusedFlag()) {
            if (crewSwipePager.getOriginalHeight() == 0) {
                CrewInfoView infoView = new CrewInfoView(getContext());
                int height = AnimationHelper.getViewHeight(infoView);
                crewSwipePager.setOriginalHeight(height);
            }

            if (hasCrewsInCurrentTab()) {
                return crewSwipePager.getOriginalHeight();

            } else {
                itemHeight = AnimationHelper.getViewHeight(infoMessage);
                return itemHeight;
            }
        }

        return AnimationHelper.getViewHeight(crewInfoView) - AnimationHelper.getViewHeight(crewInfoView.getStateView());
    }

    public int getItemHeightForState() {
        return AnimationHelper.getViewHeight(crewInfoView);
    }

    /**
     * Text and minimum height are set first, and the posted layout request applies them after the
     * current pass.
     */
    public void showOpenListMessage() {
        if (infoMessage != null) {
            setTypefaceRegular();
            infoMessage.setText(R.string.select_crew_open_list);
            infoMessage.setMinHeight((int) getResources().getDimension(R.dimen.pre_screen_bottom_min_height));
            infoMessage.setVisibility(VISIBLE);
            infoMessage.post(this::requestInfoLayoutBack);
        }
    }

    /**
     * Uses the bold face and the suggested-addresses entrance size as its minimum height.
     */
    public void showSuggestedMessage() {
        if (infoMessage != null) {
            setTypefaceBold();
            infoMessage.setText(R.string.suggested_crew_msg);
            infoMessage.setMinHeight((int) getResources().getDimension(R.dimen.suggested_addresses_view_entrance_width));
            infoMessage.setVisibility(VISIBLE);
            infoMessage.post(this::requestInfoLayoutAfterScroll);
        }
    }

    private void requestInfoLayoutAfterScroll() {
        infoMessage.requestLayout();
    }

    private void requestInfoLayout() {
        infoMessage.requestLayout();
    }

    private void requestInfoLayoutBack() {
        infoMessage.requestLayout();
    }

    /**
     * For an order refused by the driver, the visible card or swipe pager is faded first.
     * Otherwise the choice follows animatingState. It returns null when nothing matches, for
     * example in STATUS state or in an expanded list with both pagers hidden.
     */
    public View getViewToAlphaAnimation() {
        CreatedOrder order = OrderController.getInstance().getActiveOrder();
        if (order != null && order.getState() != null && order.getState().equals("driver_refused")) {
            if (crewInfoView.getVisibility() == VISIBLE) {
                return crewInfoView;
            } else if (crewSwipePager.getVisibility() == VISIBLE) {
                return crewSwipePager;
            }
        }
        if (animatingState == ContainerState.EXPANDED) {
            if (orderState == CrewSelectionState.SELECTING_AVAILABLE_CREW){
                if (availableCrewsPager.getVisibility() == VISIBLE) {
                    return availableCrewsPager;

                } else if (crewSwipePager.getVisibility() == VISIBLE) {
                    return crewSwipePager;
                }

            } else {
                return getCurrentEditView();
            }

        } else if (animatingState == ContainerState.SELECTION) {
            return crewSwipePager;

        } else if (animatingState == ContainerState.COLLAPSED) {
            return infoMessage;
        }
        return null;
    }

    /**
     * Falls back to the detail view when no edit is open or when the order's details cannot be
     * opened.
     */
    private View getCurrentEditView() {
        if (currentEdit != null && OrderController.getInstance().canOpenOrderDetails()) {
            switch (currentEdit) {
                case ADDRESSES:
                    return trackListView;

                case CREW_GROUP:
                    return crewGroupsPagerView;

                case BONUS:
                    return bonusView;

                case PAYMENTS:
                    return paymentsView;

                case REQUIREMENTS:
                    return requirementsView;

                case COMMENT:
                    return commentView;

                case PHONE:
                    return phoneView;

                case ORDER_TIME:
                    return preOrderView;

                case SUGGESTED:
                    return suggestedAddressesView;

                case TRANSPORTER:
                    return transporterView;

                case FLIGHT_NUMBER:
                    return flightNumberView;

                // The default case shares DETAIL's branch, so any other value returns the detail
                // view.
                default:
                case DETAIL:
                    return orderDetailView;
            }
        }
        return orderDetailView;
    }

    /**
     * Ignored while an order update runs. It hides the card and pager but keeps their space, and
     * fades the track list into the suggested addresses. showSuggestedEdit fills that view when
     * the fade ends.
     */
    public void startSuggestedEdit() {
        if (orderUpdating) {
            return;
        }
        crewInfoView.setVisibility(INVISIBLE);
        crewSwipePager.setVisibility(INVISIBLE);
        currentEdit = CurrentParamEdit.SUGGESTED;
        paymentsView.setActive(false);
        animateViewSwap(trackListView, suggestedAddressesView, this::showSuggestedEdit);
    }

    /**
     * Hands the track list's working order, including an empty destination just added, to the
     * suggested view. The host gets onEditFinished as the action to close it, and a back button.
     */
    private void showSuggestedEdit() {
        orderDetailView.setVisibility(GONE);
        trackListView.setVisibility(GONE);
        trackListView.refreshViews();
        suggestedAddressesView.setUpdatedOrder(trackListView.getUpdatedOrder());
        suggestedAddressesView.refreshViews();
        suggestedAddressesView.setVisibility(VISIBLE);
        if (listener != null) {
            listener.setEditState(false, this::onEditFinished, doneButtonClicked, false);
            listener.setBackButtonVisible(true);
            listener.onSuggestedShown();
            String buttonText = getResources().getString(R.string.fragment_referral_code_checked_button);
            listener.showPaymentOptions(null, buttonText);
        }
    }

    /**
     * finishEdit is the end action of every fade that closes an edit.
     */
    private Runnable getFinishClickHandler() {
        return this::finishEdit;
    }

    /**
     * Runs when the closing fade ends, while currentEdit still names the edit being closed. It
     * commits that edit's order to OrderController, removes an unused empty destination, updates
     * the host's buttons, and only then moves currentEdit one level up.
     */
    private void finishEdit() {
        if (currentEdit != null) {
            // only the flight number and suggested addresses edits go on to store the flight number
            boolean storeFlightNumber = false;
            switch (currentEdit) {

                // The edit view's order is wrapped in a new UpdatedOrder before it is stored.
                // Order time below does the same.
                case CREW_GROUP:
                    if (crewGroupsPagerView.getUpdatedOrder() != null) {
                        OrderController.getInstance().setOrderUpdated(new UpdatedOrder(crewGroupsPagerView.getUpdatedOrder()));
                    }
                    break;

                // When the addresses changed, the active order is marked as changed and its stored
                // track is dropped.
                case ADDRESSES:
                    if (trackListView.getUpdatedOrder() != null) {
                        OrderController.getInstance().setOrderUpdated(new UpdatedOrder(trackListView.getUpdatedOrder()));
                        if (OrderController.getInstance().hasChanges(UpdatedOrder.ChangeType.ADDRESSES)) {
                            CreatedOrder order = OrderController.getInstance().getActiveOrder();
                            if (order != null) {
                                order.setAddressesChanged(true);
                                order.setTrack(null);
                            }
                        }
                    }
                    break;

                // Nothing is committed yet. The suggested result goes back into the track list,
                // and the addresses edit commits it when that edit closes.
                case SUGGESTED:
                    if (trackListView != null && suggestedAddressesView != null) {
                        trackListView.setUpdatedOrder(suggestedAddressesView.getUpdatedOrder());
                        trackListView.setOrderState(OrderController.getInstance().getOrderStateText());
                        trackListView.refreshViews();
                    }
                    storeFlightNumber = true;
                    break;

                // Stores the view's own object rather than a copy, and passes the chosen crew type
                // to RequirementsManager.
                case REQUIREMENTS:
                    if (requirementsView.getUpdatedOrder() != null) {
                        UpdatedOrder order = requirementsView.getUpdatedOrder();
                        OrderController.getInstance().setOrderUpdated(order);
                        CrewType crewType = CrewTypeManager.getInstance().getCrewType(order.getUsedCrewType());
                        RequirementsManager.getInstance().setCrewType(crewType);
                    }
                    break;

                // The text the user typed is written into the view's order before it is committed.
                // The phone case does the same.
                case COMMENT:
                    if (commentView.getUpdatedOrder() != null) {
                        UpdatedOrder order = commentView.getUpdatedOrder();
                        order.setComment(commentView.getOrderComment());
                        OrderController.getInstance().setOrderUpdated(order);
                    }
                    break;

                case PHONE:
                    if (phoneView.getUpdatedOrder() != null) {
                        UpdatedOrder order = phoneView.getUpdatedOrder();
                        order.setPhoneToDial(phoneView.getPhoneNumber());
                        OrderController.getInstance().setOrderUpdated(order);
                    }
                    break;

                case ORDER_TIME:
                    if (preOrderView.getUpdatedOrder() != null) {
                        OrderController.getInstance().setOrderUpdated(new UpdatedOrder(preOrderView.getUpdatedOrder()));
                    }
                    break;

                case FLIGHT_NUMBER:
                    storeFlightNumber = true;
                    break;
            }

            // The flight number goes into a new copy of the current editable order, taken after
            // the commits above, so it is added to them.
            if (storeFlightNumber && flightNumberView.getUpdatedOrder() != null) {
                UpdatedOrder order = copyUpdatedOrder();
                if (order != null) {
                    order.setFlightNumber(flightNumberView.getNewFlightNumber());
                    OrderController.getInstance().setOrderUpdated(order);
                }
            }
        }

        // Must run before resetEditParam, because it acts only while currentEdit is still
        // SUGGESTED.
        removeEmptyDestination();

        if (listener != null) {

            // Closing the bonus edit copies its options into the payments view. The host gets
            // swapPaymentsToDetail as the next action, which fades the payments view out to the
            // detail view.
            if (currentEdit == CurrentParamEdit.BONUS) {
                String buttonText = getResources().getString(R.string.fragment_referral_code_checked_button);
                PaymentOptionsForEdit options = bonusView.getPaymentOptions();
                if (options != null) {
                    paymentsView.setPaymentOptions(options);
                    paymentsView.refreshViews();
                }

                listener.setEditState(true, () -> swapPaymentsToDetail(buttonText), false, currentEdit == CurrentParamEdit.PAYMENTS);
                listener.showPaymentOptions(paymentsView.getPaymentOptions(), buttonText);

            } else {

                // Payments are saved only when the options changed and the host says they are
                // valid. Both views' options are set to null afterward, so the next payments or
                // bonus edit starts from the coordinator's defaults.
                boolean isPaymentEdit = false;
                if (currentEdit == CurrentParamEdit.PAYMENTS) {
                    PaymentOptionsForEdit options = paymentsView.getPaymentOptions();
                    isPaymentEdit = PaymentCoordinator.getInstance().isPaymentOptionChanged(options);
                    if (isPaymentEdit && isPaymentOptionsValid()) {
                        if (options != null) {
                            options.validateOptions();
                        }
                        PaymentCoordinator.getInstance().updateFromEditState(options);
                    }
                    bonusView.setPaymentOptions(null);
                    paymentsView.setPaymentOptions(null);
                }
                Runnable finishAction = null;
                // Only DETAIL and SUGGESTED pass a next action. For a closed suggested edit it is
                // swapAddressesToDetail, which later commits the addresses.
                if (isDetailOrSuggestedEdit()) {
                    finishAction = this::swapAddressesToDetail;
                }
                listener.setEditState(isDetailOrSuggestedEdit(), finishAction, doneButtonClicked || updatePending, isPaymentEdit && currentEdit == CurrentParamEdit.PAYMENTS);
            }
            // The back button stays for the suggested and bonus edits, the two that return to
            // another edit view instead of to the detail view.
            listener.setBackButtonVisible(currentEdit == CurrentParamEdit.SUGGESTED || currentEdit == CurrentParamEdit.BONUS);
            resetEditParam();
        }
    }

    /**
     * Second stage after a suggested edit: fades the track list to the detail view and commits the
     * addresses when the fade ends.
     */
    private void swapAddressesToDetail() {
        animateViewSwap(trackListView, orderDetailView, this::finishAddressesEdit);
    }

    /**
     * Example: a closed suggested edit leaves currentEdit at ADDRESSES, so the track list's order
     * is committed here. The back button is hidden only in that case.
     */
    private void finishAddressesEdit() {
        if (listener != null) {
            if (currentEdit == CurrentParamEdit.ADDRESSES) {
                if (trackListView != null && trackListView.getUpdatedOrder() != null) {
                    OrderController.getInstance().setOrderUpdated(trackListView.getUpdatedOrder());
                }
            }
            listener.setEditState(false, null, doneButtonClicked, false);
            listener.setBackButtonVisible(currentEdit != CurrentParamEdit.ADDRESSES);
        }
    }

    /**
     * Second stage after a bonus edit: fades the payments view to the detail view, then updates
     * the host's payment panel.
     */
    private void swapPaymentsToDetail(String buttonText) {
        animateViewSwap(paymentsView, orderDetailView, () -> updateBonusPanel(buttonText));
    }

    /**
     * A null edit goes to DETAIL, so after any finishEdit currentEdit is never null.
     */
    private void resetEditParam() {
        if (currentEdit != null) {
            switch (currentEdit) {
                case DETAIL:
                    break;

                case ADDRESSES:
                case CREW_GROUP:
                case REQUIREMENTS:
                case COMMENT:
                case PHONE:
                case ORDER_TIME:
                case PAYMENTS:
                case TRANSPORTER:
                case FLIGHT_NUMBER:
                    currentEdit = CurrentParamEdit.DETAIL;
                    break;

                case BONUS:
                    currentEdit = CurrentParamEdit.PAYMENTS;
                    break;

                case SUGGESTED:
                    currentEdit = CurrentParamEdit.ADDRESSES;
                    break;
            }
            
        } else {
            currentEdit = CurrentParamEdit.DETAIL;
        }
    }

    /**
     * Runs after the bonus → payments → detail fades, when currentEdit is PAYMENTS. Changed and
     * valid options are saved. The host then leaves the edit state and gets the current options.
     */
    private void updateBonusPanel(String buttonText) {
        if (listener != null) {
            if (currentEdit == CurrentParamEdit.PAYMENTS) {
                PaymentOptionsForEdit options = paymentsView.getPaymentOptions();
                if (PaymentCoordinator.getInstance().isPaymentOptionChanged(options) && isPaymentOptionsValid()) {
                    if (options != null) {
                        options.validateOptions();
                    }
                    PaymentCoordinator.getInstance().updateFromEditState(options);
                }
            }
            listener.setEditState(currentEdit == CurrentParamEdit.BONUS, null, false, currentEdit == CurrentParamEdit.PAYMENTS);
            listener.setBackButtonVisible(currentEdit == CurrentParamEdit.BONUS);
            listener.showPaymentOptions(paymentsView.getPaymentOptions(), buttonText);
        }
    }

    /**
     * The view of the open edit. It is null for DETAIL or null, and animateViewSwap then does
     * nothing.
     */
    private View getViewToHide() {
        if (currentEdit != null) {
            switch (currentEdit) {
                case ADDRESSES:
                    return trackListView;

                case CREW_GROUP:
                    return crewGroupsPagerView;

                case BONUS:
                    return bonusView;

                case PAYMENTS:
                    return paymentsView;

                case REQUIREMENTS:
                    return requirementsView;

                case COMMENT:
                    return commentView;

                case PHONE:
                    return phoneView;

                case ORDER_TIME:
                    return preOrderView;

                case SUGGESTED:
                    return suggestedAddressesView;

                case TRANSPORTER:
                    return transporterView;

                case FLIGHT_NUMBER:
                    return flightNumberView;
            }
        }

        return null;
    }

    /**
     * The parent of the open edit, matching the step that resetEditParam takes. With no edit it is
     * the detail view.
     */
    private View getViewToShow() {
        if (currentEdit != null) {
            switch (currentEdit) {
                case ADDRESSES:
                case CREW_GROUP:
                case REQUIREMENTS:
                case COMMENT:
                case PHONE:
                case ORDER_TIME:
                case PAYMENTS:
                case TRANSPORTER:
                case FLIGHT_NUMBER:
                    return orderDetailView;

                case SUGGESTED:
                    return trackListView;

                case BONUS:
                    return paymentsView;
            }
        }
        return orderDetailView;
    }

    /**
     * Also hides the cost progress and cost text. The detail view's visibility is left to the
     * caller.
     */
    private void hideAllEditViews() {
        trackListView.setVisibility(GONE);
        suggestedAddressesView.setVisibility(GONE);
        crewGroupsPagerView.setVisibility(GONE);
        paymentsView.setVisibility(GONE);
        bonusView.setVisibility(GONE);
        requirementsView.setVisibility(GONE);
        preOrderView.setVisibility(GONE);
        commentView.setVisibility(GONE);
        phoneView.setVisibility(GONE);
        costLoadProgress.setVisibility(GONE);
        preliminaryCostText.setVisibility(GONE);
        transporterView.setVisibility(GONE);
        flightNumberView.setVisibility(GONE);
    }

    /**
     * Installed as the host's back action in returnToAddresses. With currentEdit ADDRESSES it
     * fades the track list to the detail view and runs finishEdit.
     */
    private void finishViewSwap() {
        animateViewSwap(getViewToHide(), getViewToShow(), getFinishClickHandler());
    }

    /**
     * Applies orderState first. It refreshes the detail view and checks the open edit against the
     * order's status. Then it shows either the status mode (details openable or auto search) or
     * the crew selection mode, and hides detail and edits in any other state.
     */
    @Override
    public void refreshViews() {
        updateForCrewState();
        OrderController orderController = OrderController.getInstance();
        // Without crew types, and while the order can still be edited, the crew views and
        // placeholders that updateForCrewState may have shown are hidden again.
        if (!orderController.hasCrewTypes() && canEditOrder()) {
            hideDefaultViewsForState();
            hidePlaceholders();
        }

        if (orderDetailView != null) {
            orderDetailView.refreshViews();
        }

        // The track list stores the status it was opened with. A suggested edit opened while the
        // order was "new" is closed when the controller reports any other status.
        if (currentEdit == CurrentParamEdit.SUGGESTED) {
            if (trackListView != null && trackListView.getOrderState() != null && trackListView.getOrderState().equals("new")) {
                if (orderController.getOrderStateText() != null && !orderController.getOrderStateText().equals("new")) {
                    onEditFinished();
                }
            }

        } else if (currentEdit == CurrentParamEdit.TRANSPORTER) {
            if (transporterView != null) {
                transporterView.setCreatedOrder(orderController.getActiveOrder());
                transporterView.refreshViews();
            }
        }

        if (orderController.canOpenOrderDetails() || orderState == CrewSelectionState.ORDER_AUTO_SEARCH) {
            if (crewSwipePager != null) {
                crewSwipePager.setVisibility(GONE);
            }
            showStatusEdit();
            setOrderListState(true);
            // Leaving SELECTION state hides the keyboard of the open edit view.
            if (animatingState == ContainerState.SELECTION) {
                clearEditViewInput();
            }
            // The auto-search text is shown only when no crew is selected.
            if (orderController.getSelectedCrew() == null) {
                setAutoSearchText(false);
            }

        } else if (orderState == CrewSelectionState.SELECTING_AVAILABLE_CREW) {

            // When the tab has crews, only the collapsed container shows the open-list hint. When
            // it is empty, the no-crews message is shown unless the list itself is visible.
            if (availableCrewsPager != null) {
                availableCrewsPager.refreshViews();
            }
            if (crewSwipePager != null) {
                crewSwipePager.refreshViews();
            }
            if (hasCrewsInCurrentTab()) {
                if (animatingState == ContainerState.COLLAPSED) {
                    showOpenListMessage();
                }

            } else {
                if (availableCrewsPager != null && availableCrewsPager.getVisibility() != VISIBLE) {
                    updateInfoMessage();
                }
            }

            if (crewSwipePager != null) {
                crewSwipePager.refreshViews();
                crewSwipePager.requestLayout();
            }

        } else {
            // Any other crew state hides the detail view and every edit view.
            hideDetailAndEditViews();
        }
    }

    /**
     * Builds the editable order lazily and returns a copy, so an edit view does not change the
     * shared order until finishEdit commits it. It returns null when the controller still has no
     * editable order.
     */
    public UpdatedOrder copyUpdatedOrder() {
        if (OrderController.getInstance().getUpdatedOrder() == null) OrderController.getInstance().updateEditableOrder();
        UpdatedOrder updatedOrder = OrderController.getInstance().getUpdatedOrder();
        if (updatedOrder != null) {
            return new UpdatedOrder(updatedOrder);
        }
        return null;
    }

    public void setOrderState(CrewSelectionState state) {
        orderState = state;
    }

    /**
     * Clearing the update flag also drops the pending update and Done flags. While orderUpdating
     * is true, the show…Step methods and showBonusEdit return without opening an edit.
     */
    public void setOrderUpdatedNow(boolean updated) {
        orderUpdating = updated;
        if (!updated) {
            updatePending = false;
            doneButtonClicked = false;
        }
    }

    /**
     * The host also hides its crew group selection.
     */
    public void hideDetailAndEditViews() {
        orderDetailView.setVisibility(GONE);
        hideAllEditViews();
        if (listener != null) {
            listener.setCrewGroupSelectionVisible(false);
        }
    }

    public void setListener(OrderContentListener listener) {
        this.listener = listener;
    }

    public void setAnimatingContainerState(ContainerState animatingContainerState) {
        animatingState = animatingContainerState;
    }

    /**
     * True only outside an edit cycle. DETAIL counts as inside one.
     */
    public boolean isNoEdit() {
        return currentEdit == null;
    }

    /**
     * True only for DETAIL and SUGGESTED: the enum has twelve values and ten of them are excluded
     * here.
     */
    private boolean isDetailOrSuggestedEdit() {
        return currentEdit != null && currentEdit != CurrentParamEdit.ADDRESSES && currentEdit != CurrentParamEdit.CREW_GROUP &&
               currentEdit != CurrentParamEdit.PAYMENTS && currentEdit != CurrentParamEdit.BONUS && currentEdit != CurrentParamEdit.REQUIREMENTS &&
               currentEdit != CurrentParamEdit.COMMENT && currentEdit != CurrentParamEdit.PHONE && currentEdit != CurrentParamEdit.ORDER_TIME &&
               currentEdit != CurrentParamEdit.TRANSPORTER && currentEdit != CurrentParamEdit.FLIGHT_NUMBER;
    }

    @Override
    public void onFamilyEditRequested() {

    }

    /**
     * With no listener, payment options count as invalid and are not saved.
     */
    private boolean isPaymentOptionsValid() {
        if (listener != null) {
            return listener.isPaymentValid();
        }

        return false;
    }

    /**
     * Like the other show…Edit methods, this runs when the fade-in ends. It loads a fresh copy of
     * the order into the view and gives the host onEditFinished as the action that closes it.
     */
    private void showPhoneEdit() {
        phoneView.setUpdatedOrder(copyUpdatedOrder());
        phoneView.refreshViews();
        phoneView.setVisibility(VISIBLE);
        if (listener != null) {
            listener.setEditState(true, this::onEditFinished, doneButtonClicked, false);
            listener.setBackButtonVisible(true);
            listener.setCrewGroupSelectionVisible(false);
            String buttonText = getResources().getString(R.string.fragment_referral_code_checked_button);
            listener.showPaymentOptions(null, buttonText);
            listener.showEditButtons();
        }
    }

    private void showCommentEdit() {
        commentView.setUpdatedOrder(copyUpdatedOrder());
        commentView.refreshViews();
        commentView.setVisibility(VISIBLE);
        if (listener != null) {
            listener.setEditState(true, this::onEditFinished, doneButtonClicked, false);
            listener.setBackButtonVisible(true);
            listener.setCrewGroupSelectionVisible(false);
            String buttonText = getResources().getString(R.string.fragment_referral_code_checked_button);
            listener.showPaymentOptions(null, buttonText);
            listener.showEditButtons();
        }
    }

    private void showRequirementsEdit() {
        requirementsView.setUpdatedOrder(copyUpdatedOrder());
        requirementsView.setVisibility(VISIBLE);
        requirementsView.setActive(true);
        requirementsView.refreshViews();
        if (listener != null) {
            listener.setEditState(true, this::onEditFinished, doneButtonClicked, false);
            listener.setBackButtonVisible(true);
            listener.setCrewGroupSelectionVisible(false);
            String buttonText = getResources().getString(R.string.fragment_referral_code_checked_button);
            listener.showPaymentOptions(null, buttonText);
        }
    }

    /**
     * The track list starts from a fresh copy. The shared order's selected arrival index is set to
     * -1 so no destination is selected. The host's panel is unlocked for the list and container
     * dragging is turned off.
     */
    private void showAddressesEdit() {
        if (listener != null) {
            listener.setPanelState(false, false);
        }
        trackListView.setUpdatedOrder(copyUpdatedOrder());
        trackListView.setOrderState(OrderController.getInstance().getOrderStateText());
        trackListView.refreshViews();
        trackListView.setVisibility(VISIBLE);
        UpdatedOrder order = OrderController.getInstance().getUpdatedOrder();
        if (order != null) {
            order.setSelectedArrivalIndex(-1);
        }

        if (listener != null) {
            listener.setEditState(true, this::onEditFinished, doneButtonClicked, false);
            listener.setBackButtonVisible(true);
            String buttonText = getResources().getString(R.string.fragment_referral_code_checked_button);
            listener.showPaymentOptions(null, buttonText);
            listener.showEditButtons();
            listener.setMainContainerDraggingState(false);
        }
    }

    /**
     * Opened from the payments edit: ignored during an order update, it fades the payments view
     * into the bonus view. onBonusAnimationEnd fills the bonus view when the fade ends.
     */
    public void showBonusEdit() {
        if (orderUpdating) {
            return;
        }

        crewInfoView.setVisibility(INVISIBLE);
        crewSwipePager.setVisibility(INVISIBLE);
        currentEdit = CurrentParamEdit.BONUS;
        infoMessage.setVisibility(GONE);
        paymentsView.setUserDataLoadComplete(false);

        animateViewSwap(paymentsView, bonusView, this::onBonusAnimationEnd);
    }

    /**
     * The bonus view takes the payments view's current options, so unsaved payment choices carry
     * over. It falls back to the coordinator's defaults when there are none.
     */
    private void onBonusAnimationEnd() {
        if (bonusView != null) {
            PaymentOptionsForEdit paymentOptions = null;
            if (paymentsView != null) {
                paymentOptions = paymentsView.getPaymentOptions();
            }

            bonusView.setPaymentOptions(paymentOptions == null ? createDefaultPaymentOptions() : paymentOptions);
            bonusView.refreshViews();

            bonusView.setAlpha(1);
            bonusView.setVisibility(VISIBLE);
        }

        if (paymentsView != null) {
            paymentsView.setUserDataLoadComplete(false);
        }

        if (listener != null) {
            listener.setEditState(true, this::onEditFinished, doneButtonClicked, false);
            listener.setBackButtonVisible(true);
            listener.setCrewGroupSelectionVisible(false);
            String buttonText = getResources().getString(R.string.fragment_referral_code_checked_button);
            listener.showPaymentOptions(bonusView.getPaymentOptions(), buttonText);
            listener.showEditButtons();
            listener.onPaymentsEditShown();
        }
    }

    /**
     * Takes the bonus view's options when present, for example those left by a closed bonus edit,
     * or else defaults. The host then shows the same options.
     */
    private void showPaymentsEdit() {
        if (paymentsView != null) {
            paymentsView.setActive(true);
            PaymentOptionsForEdit bonusOptions = null;
            if (bonusView != null) {
                bonusOptions = bonusView.getPaymentOptions();
            }

            paymentsView.setPaymentOptions(bonusOptions == null ? createDefaultPaymentOptions() : bonusOptions);
            paymentsView.refreshViews();

            paymentsView.setAlpha(1);
            paymentsView.setVisibility(VISIBLE);
        }
        if (listener != null) {
            listener.setEditState(true, this::onEditFinished, doneButtonClicked, false);
            listener.setBackButtonVisible(true);
            listener.setCrewGroupSelectionVisible(false);
            String buttonText = getResources().getString(R.string.fragment_referral_code_checked_button);
            listener.showPaymentOptions(paymentsView.getPaymentOptions(), buttonText);
            listener.showEditButtons();
            listener.onPaymentsEditShown();
        }
    }

    /**
     * Editable wrapper around the coordinator's current options. It is null when the coordinator
     * has none.
     */
    private PaymentOptionsForEdit createDefaultPaymentOptions() {
        PaymentOptions option = PaymentCoordinator.getInstance().getPaymentOptions();
        return option != null ? new PaymentOptionsForEdit(option) : null;
    }

    /**
     * Works on the active order itself rather than a copy of the editable order, and uses a
     * different button text from the other edits.
     */
    private void showTransporterEdit() {
        transporterView.setCreatedOrder(OrderController.getInstance().getActiveOrder());
        transporterView.refreshViews();
        transporterView.setVisibility(VISIBLE);

        if (listener != null) {
            listener.setEditState(true, this::onEditFinished, doneButtonClicked, false);
            listener.setBackButtonVisible(true);
            listener.setCrewGroupSelectionVisible(false);
            String buttonText = getResources().getString(R.string.app_error_dialog_btn);
            listener.showPaymentOptions(null, buttonText);
            listener.showEditButtons();
        }
    }

    private void showFlightNumberEdit() {
        flightNumberView.setUpdatedOrder(copyUpdatedOrder());
        flightNumberView.refreshViews();
        flightNumberView.setVisibility(VISIBLE);

        if (listener != null) {
            listener.setEditState(true, this::onEditFinished, doneButtonClicked, false);
            listener.setBackButtonVisible(true);
            listener.setCrewGroupSelectionVisible(false);
            String buttonText = getResources().getString(R.string.fragment_referral_code_checked_button);
            listener.showPaymentOptions(null, buttonText);
            listener.showEditButtons();
        }
    }

    /**
     * Preselects the order's crew type. When no copy exists, the group list is still built and
     * shown without an order.
     */
    private void showCrewGroupEdit() {
        UpdatedOrder updatedOrder = copyUpdatedOrder();
        if (updatedOrder != null) {
            crewGroupsPagerView.setUpdatedOrder(updatedOrder);
            crewGroupsPagerView.setSelectedCrewType(updatedOrder.getUsedCrewType());
        }

        crewGroupsPagerView.setupGroupsList();
        crewGroupsPagerView.refreshViews();
        crewGroupsPagerView.setVisibility(VISIBLE);

        if (listener != null) {
            listener.setEditState(true, this::onEditFinished, doneButtonClicked, false);
            listener.setBackButtonVisible(true);
            listener.setCrewGroupSelectionVisible(true);
            String buttonText = getResources().getString(R.string.crew_group_list_select_group_button_msg);
            listener.showPaymentOptions(null, buttonText);
            listener.onCrewGroupsEditShown();
        }
    }

    /**
     * The pre-order view is filled through updateView, and the host panel is unlocked for it.
     */
    private void showOrderTimeEdit() {
        preOrderView.setUpdatedOrder(copyUpdatedOrder());
        preOrderView.updateView();
        preOrderView.setVisibility(VISIBLE);

        if (listener != null) {
            listener.setEditState(true, this::onEditFinished, doneButtonClicked, false);
            listener.setBackButtonVisible(true);
            listener.setCrewGroupSelectionVisible(false);
            listener.setPanelState(false, false);
            String buttonText = getResources().getString(R.string.fragment_referral_code_checked_button);
            listener.showPaymentOptions(null, buttonText);
        }
    }

    /** The order's status showStatusEdit saw last. */
    private String statusEditState;

    /**
     * When the order reaches these statuses, open crew group, requirements, comment, order time or
     * phone edits are swapped back to the detail view. Later statuses also reset the bottom panel.
     * Addresses, payments, bonus, transporter and flight number edits are not touched. currentEdit
     * is left unchanged. The order's updates run this at every poll: only a status other than
     * the one seen last counts as reached.
     */
    private void showStatusEdit() {
        CreatedOrder order = OrderController.getInstance().getActiveOrder();
        String lastState = statusEditState;
        // The new status is recorded even when the checks below skip the swap. A status first seen
        // during a running swap therefore does not start one on a later poll.
        statusEditState = order != null ? order.getState() : null;
        // An edit still swapping with the detail view is left to that swap: a second one would
        // cancel it, and with it the end action that opens the edit or commits it (finishEdit).
        if (order != null && orderDetailView.getVisibility() != VISIBLE && !Objects.equals(lastState, statusEditState)) {
            String orderState = order.getState();
            if (orderState != null && !orderState.isEmpty()) {
                switch (orderState) {
                    case "crew_assigned":
                    case "crew_at_place":
                        if (currentEdit == CurrentParamEdit.CREW_GROUP || currentEdit == CurrentParamEdit.REQUIREMENTS ||
                                currentEdit == CurrentParamEdit.COMMENT || currentEdit == CurrentParamEdit.ORDER_TIME || currentEdit == CurrentParamEdit.PHONE) {
                            // For the assigned and at-place statuses the fade back has no end
                            // action, so finishEdit does not run and nothing is committed.
                            animateViewSwap(getViewToHide(), orderDetailView, null);
                        }
                        break;

                    case "client_inside":
                    case "waiting_confirm":
                    case "driver_refused":
                        if (currentEdit == CurrentParamEdit.CREW_GROUP || currentEdit == CurrentParamEdit.REQUIREMENTS ||
                                currentEdit == CurrentParamEdit.COMMENT || currentEdit == CurrentParamEdit.ORDER_TIME || currentEdit == CurrentParamEdit.PHONE) {
                            animateViewSwap(getViewToHide(), orderDetailView, this::resetBottomPanel);
                        }
                        break;
                }
            }
        }
    }

    /**
     * Consumed by resetAutoSearchState, which then clears currentEdit. The detail view's addresses
     * edit is reset now.
     */
    public void requestFinishEdit() {
        finishPending = true;
        orderDetailView.resetAddressesEdit();
    }

    @Override
    public void setStopEditedFlag(boolean flag) {
    }

    @Override
    public void onOrderUpdated() {
    }

    /**
     * The track list is redrawn before the edit closes, so the fade-out shows the new address.
     */
    @Override
    public void onAddressChanged() {
        if (trackListView != null) {
            trackListView.refreshViews();
        }
        onEditFinished();
    }

    /**
     * updatePending is set before onEditFinished. doneButtonClicked is set after it, because
     * onEditFinished clears that flag at its end, while finishEdit runs later, when the fade ends,
     * and must still see it.
     */
    @Override
    public void onAddressesDone() {
        clearEditViewInput();
        updatePending = true;
        onEditFinished();
        doneButtonClicked = true;
    }

    public void markAssignedChanged() {
        assignedCrewChanged = true;
    }

    public void markFinishPending() {
        pendingCrewUpdate = true;
    }

    public void markPendingEditReset() {
        pendingEditReset = true;
    }

    /**
     * Only while selecting crews with details closed. It shows the list faded in over 100 ms and
     * restores the alpha of the message line and swipe pager for later use.
     */
    public void showCrewsPagerAnimated() {
        if (!OrderController.getInstance().canOpenOrderDetails() && orderState == CrewSelectionState.SELECTING_AVAILABLE_CREW) {
            infoMessage.setVisibility(GONE);
            crewInfoView.setVisibility(GONE);
            crewSwipePager.setVisibility(GONE);
            availableCrewsPager.setVisibility(VISIBLE);
            availableCrewsPager.animate()
                    .alpha(1f)
                    .setDuration(100)
                    .start();
            infoMessage.setAlpha(1f);
            crewSwipePager.setAlpha(1f);
        }
    }

    /**
     * The typed number goes into the shared order first. The flags are then set in the same order
     * as in onAddressesDone.
     */
    @Override
    public void onPhoneDone() {
        applyPhoneToDial();
        clearEditViewInput();
        updatePending = true;
        onEditFinished();
        doneButtonClicked = true;
    }

    /**
     * An empty number, a null number, or one equal to the profile's default all store the default.
     * Example: null stores getDefaultPhone().
     */
    private void applyPhoneToDial() {
        if (phoneView != null) {
            String phoneNumber = phoneView.getPhoneNumber();
            String defaultPhone = ProfileManager.getInstance().getDefaultPhone();
            UpdatedOrder updatedOrder = OrderController.getInstance().getUpdatedOrder();
            if (updatedOrder != null) {
                if (phoneNumber != null && !phoneNumber.equals(defaultPhone)) {
                    updatedOrder.setPhoneToDial(phoneNumber);
                } else {
                    updatedOrder.setPhoneToDial(defaultPhone);
                }
            }
        }
    }

    /**
     * A cleared track opens the suggested edit for a departure, but only while the order's details
     * can be opened.
     */
    @Override
    public void onTrackCleared() {
        if (departureEnabled && OrderController.getInstance().canOpenOrderDetails()) {
            addressType = AddressType.DEPARTURE;
            if (suggestedAddressesView != null) {
                suggestedAddressesView.setDisplayType(MenuComboAddressesView.DisplayType.DEPARTURE);
            }
            startSuggestedEdit();
        }
    }

    /**
     * Adds an empty destination and selects it. Example: two destinations become three, and the
     * selected index becomes 2. If it is left empty, removeEmptyDestination deletes it when the
     * suggested edit finishes.
     */
    @Override
    public void onAddDestination() {
        if (OrderController.getInstance().isRouteRefreshNeeded()) {
            addressType = AddressType.ARRIVAL;
            if (suggestedAddressesView != null) {
                suggestedAddressesView.setDisplayType(MenuComboAddressesView.DisplayType.ARRIVAL);
                suggestedAddressesView.refreshViews();
                suggestedAddressesView.setVisibility(VISIBLE);
            }
            AnalyticsTracker.getInstance().logAddressAdded();
            if (trackListView != null) {
                UpdatedOrder order = trackListView.getUpdatedOrder();
                if (order != null) {
                    order.addDestinationAddress(null);
                    order.setSelectedArrivalIndex(order.getDestinationAddressesCount() - 1);
                    trackListView.setUpdatedOrder(order);
                    trackListView.setOrderState(OrderController.getInstance().getOrderStateText());
                    startSuggestedEdit();
                }

            }
        }
    }

    @Override
    public void onBackgroundUpdate() {

    }

    /**
     * Positions other than the three constants keep the current tab, but the rest still runs. The
     * crew selection is cleared unless auto-create is on. The text changes without any change to
     * the line's visibility or typeface.
     */
    @Override
    public void onTabSelected(Integer position) {
        if (position != null) {
            if (position.equals(TAB_NEAREST)) {
                crewTab = CrewListTab.NEAREST;
            } else if (position.equals(TAB_MOST_RATED)) {
                crewTab = CrewListTab.MOST_RATED;
            } else if (position.equals(TAB_FAVOURITE)) {
                crewTab = CrewListTab.FAVOURITE;
            }
            if (!OrderController.getInstance().isAutoCreateEnabled()) {
                OrderController.getInstance().setSelectedCrew(null);
            }
            listItemSelected = false;
            updateForCrewState();
            if (listener != null) {
                listener.onCrewTabChanged(crewTab);
            }
            if (hasCrewsInCurrentTab()) {
                infoMessage.setText(R.string.select_crew_open_list);
                infoMessage.setMinHeight((int) getResources().getDimension(R.dimen.pre_screen_bottom_min_height));
            } else {
                infoMessage.setText(R.string.available_crews_no_available_crews);
                infoMessage.setMinHeight((int) getResources().getDimension(R.dimen.long_map_padding));
            }
            sendCrewSwipeEvent();
        }
    }

    /**
     * Allows one pending callback, run after 750 ms on the thread that created the Handler. The
     * fields stay set after it runs, so later requests are ignored until
     * cancelPreviousViewHandler, which each onEditFinished calls first.
     */
    private void setPreviousViewHandler(BaseActivity.BaseActivityCallback action) {
        if (previousViewHandler == null && previousViewRunnable == null) {
            previousViewHandler = new Handler();
            previousViewRunnable = () -> runCallback(action);
            previousViewHandler.postDelayed(previousViewRunnable, 750);
        }
    }

    private void cancelPreviousViewHandler() {
        if (previousViewHandler != null && previousViewRunnable != null) {
            previousViewHandler.removeCallbacks(previousViewRunnable);
            previousViewHandler = null;
            previousViewRunnable = null;
        }
    }

    public void refreshCrewInfo() {
        crewInfoView.updateInfo();
    }

    public void refreshCrewInfoView() {
        crewInfoView.refreshViews();
    }

    public boolean hasDriverPhoto() {
        return crewInfoView.hasDriverPhotoView();
    }

    /**
     * Refreshes the card list only while the payments edit is open and visible. It runs when the
     * card load started in showPaymentsStep finishes.
     */
    public void resumePaymentsView() {
        if (paymentsView != null && paymentsView.getVisibility() == VISIBLE) {
            if (currentEdit == CurrentParamEdit.PAYMENTS) {
                paymentsView.onPaymentDataRefreshed();
                paymentsView.setUserDataLoadComplete(true);
                paymentsView.rebuildItems();
            }
        }
    }

    /**
     * True with no active order, or while that order is refused by the driver.
     */
    public boolean canEditOrder() {
        CreatedOrder order = OrderController.getInstance().getActiveOrder();
        return order == null || (order.getState() != null && order.getState().equals("driver_refused"));
    }

    public void resetDetailEdit() {
        currentEdit = CurrentParamEdit.DETAIL;
    }

    public void clearCurrentEdit() {
        currentEdit = null;
    }

    /**
     * Runs from the phone error dialog's cancel button. It restores the default number and closes
     * the edit again through onEditFinished.
     */
    public void resetPhoneToDial() {
        String defaultPhone = ProfileManager.getInstance().getDefaultPhone();
        UpdatedOrder updatedOrder = OrderController.getInstance().getUpdatedOrder();
        if (updatedOrder != null) {
            updatedOrder.setPhoneToDial(defaultPhone);
        }
        phoneView.resetPhoneNumber();
        onEditFinished();
    }

    /**
     * Changes the number on the phone view's own order, not on the shared editable order.
     */
    public void setPhoneToDial(String phone) {
        if (phoneView != null) {
            UpdatedOrder updatedOrder = phoneView.getUpdatedOrder();
            if (updatedOrder != null) {
                updatedOrder.setPhoneToDial(phone);
            }
            phoneView.setUpdatedOrder(updatedOrder);
            phoneView.refreshViews();
        }
    }

    /**
     * The progress bar and the cost text alternate. The text becomes INVISIBLE rather than GONE so
     * its space stays. Nothing changes while order details are hidden.
     */
    public void updatePriceVisibility(boolean showProgress) {
        if (OrderController.getInstance().isOrderDetailsVisible()) {
            costLoadProgress.setVisibility(showProgress ? View.VISIBLE : View.GONE);
            preliminaryCostText.setVisibility(showProgress ? View.INVISIBLE : View.VISIBLE);
        }
    }

    /**
     * Shows the preliminary cost of the order's crew type, with "~" in front when the estimate is
     * not final and the cost is above 0. Example: a non-final cost of 350 shows "~" plus the
     * formatted 350; a cost of 0 shows no tilde.
     */
    public void updatePreliminaryCost() {
        if (OrderController.getInstance().isOrderDetailsVisible()) {
            UpdatedOrder updatedOrder = OrderController.getInstance().getUpdatedOrder();
            CreatedOrder order = OrderController.getInstance().getActiveOrder();
            if (updatedOrder != null && order != null) {
                OrderPreliminaryInfo prelInfo = OrderController.getInstance().getPreliminaryInfo();
                CrewType crewType = CrewTypeManager.getInstance().getCrewType(updatedOrder.getUsedCrewType());
                if (crewType != null) {
                    OrderPreliminaryInfo.CrewGroupCost crewCost = prelInfo.getCostForCrewGroup(crewType);
                    String preliminarySum = String.format("%1$s%2$s", !crewType.isEstimateIsFinal() && crewCost.getCost() > 0 ? "~" : "",
                            PaymentCoordinator.getInstance().formatSum(crewCost.getCost()));
                    preliminaryCostText.setText(preliminarySum);
                    preliminaryCostText.setVisibility(View.VISIBLE);
                    costLoadProgress.setVisibility(View.GONE);
                }
            }
        } else {
            preliminaryCostText.setVisibility(View.GONE);
            costLoadProgress.setVisibility(View.GONE);
        }
    }

    /**
     * Only during a suggested edit: an empty destination left at the selected arrival index is
     * removed and the track list is redrawn.
     */
    private void removeEmptyDestination() {
        if (currentEdit != null && currentEdit == CurrentParamEdit.SUGGESTED) {
            UpdatedOrder order = trackListView.getUpdatedOrder();
            if (order != null) {
                AddressBeforeCreating address = order.getDestinationAddress();
                if (address != null && address.isEmptyAddress()) {
                    order.removeDestinationAddressAtIndex(order.getSelectedArrivalIndex());
                    trackListView.refreshViews();
                }
            }
        }
    }

    /**
     * Leaves only the swipe pager visible, hides every edit view and forgets the transition view.
     */
    public void hideAllExceptPager() {
        infoMessage.setVisibility(GONE);
        crewInfoView.setVisibility(GONE);
        availableCrewsPager.setVisibility(GONE);
        crewSwipePager.setVisibility(VISIBLE);

        availableCrewsPager.setAlpha(1f);
        trackListView.setVisibility(GONE);
        suggestedAddressesView.setVisibility(GONE);
        crewGroupsPagerView.setVisibility(GONE);
        paymentsView.setVisibility(GONE);
        bonusView.setVisibility(GONE);
        requirementsView.setVisibility(GONE);
        commentView.setVisibility(GONE);
        phoneView.setVisibility(GONE);
        preOrderView.setVisibility(GONE);
        transporterView.setVisibility(GONE);
        flightNumberView.setVisibility(GONE);
        transitionView = null;
    }

    /**
     * Only when the uncreated order has a crew: shows its card at full alpha, hides the pagers,
     * the detail view and every edit view, and deactivates the payments view.
     */
    public void showSelectedCrewInfo() {
        if (hasSelectedCrew()) {
            infoMessage.setVisibility(GONE);
            crewInfoView.setVisibility(VISIBLE);
            crewInfoView.setAlpha(1f);
            availableCrewsPager.setVisibility(GONE);
            crewSwipePager.setVisibility(GONE);
            crewSwipePager.setAlpha(1f);
            availableCrewsPager.setAlpha(1f);
            orderDetailView.setVisibility(GONE);
            trackListView.setVisibility(GONE);
            suggestedAddressesView.setVisibility(GONE);
            crewGroupsPagerView.setVisibility(GONE);
            requirementsView.setVisibility(GONE);
            commentView.setVisibility(GONE);
            phoneView.setVisibility(GONE);
            preOrderView.setVisibility(GONE);
            transporterView.setVisibility(GONE);
            flightNumberView.setVisibility(GONE);
            bonusView.setVisibility(GONE);
            paymentsView.setVisibility(GONE);
            paymentsView.setActive(false);
            transitionView = null;
        }
    }

    /**
     * INVISIBLE also counts as in progress; only GONE means no update is running.
     */
    public boolean isOrderUpdateInProgress() {
        return orderUpdateProgress.getVisibility() != GONE;
    }

    /**
     * The card and message line are left at alpha 0, so a later fade-in starts from transparent.
     * The saved transition view, or else the detail view, is shown and every other edit view is
     * hidden. With resetToDetail, the cycle returns to DETAIL.
     */
    public void resetDetailView(boolean resetToDetail) {
        crewInfoView.setVisibility(GONE);
        crewInfoView.setAlpha(0f);
        infoMessage.setVisibility(GONE);
        infoMessage.setAlpha(0f);
        crewSwipePager.setVisibility(GONE);
        availableCrewsPager.setVisibility(GONE);
        messagesPager.setVisibility(GONE);
        if (isAutoSearchShown()) {
            combinedTimerView.setVisibility(GONE);
        }

        if (transitionView != null) {
            transitionView.setVisibility(VISIBLE);
            transitionView.setAlpha(1f);
        } else {
            orderDetailView.setVisibility(VISIBLE);
            orderDetailView.setAlpha(1f);
        }

        if (trackListView != transitionView) {
            trackListView.setVisibility(GONE);
        }

        if (suggestedAddressesView != transitionView) {
            suggestedAddressesView.setVisibility(GONE);
        }

        // When the crew group view is the one kept, the host is told that the groups are shown.
        if (crewGroupsPagerView != transitionView) {
            crewGroupsPagerView.setVisibility(GONE);

        } else {
            if (listener != null) {
                listener.onCrewGroupsShown();
            }
        }

        if (requirementsView != transitionView) {
            requirementsView.setVisibility(GONE);
        }

        if (commentView != transitionView) {
            commentView.setVisibility(GONE);
        }

        if (phoneView != transitionView) {
            phoneView.setVisibility(GONE);
        }

        if (preOrderView != transitionView) {
            preOrderView.setVisibility(GONE);
        }

        // The detail view's addresses state and layout are reset only when it is not the kept
        // view.
        if (orderDetailView != transitionView) {
            orderDetailView.resetAddressesEditState();
            orderDetailView.resetDetailsLayout();
        }

        if (transporterView != transitionView) {
            transporterView.setVisibility(GONE);
        }

        if (flightNumberView != transitionView) {
            flightNumberView.setVisibility(GONE);
        }

        if (resetToDetail) {
            transitionView = null;
            currentEdit = CurrentParamEdit.DETAIL;
        }

        if (listener != null) {
            listener.setMainContainerDraggingState(true);
        }

        showSuggestedMessage();
    }

    public void setOrderListState(boolean isList) {
        if (listener != null) {
            listener.setOrderListVisible(isList);
        }
    }

    /**
     * The first block picks what the message area shows: the crew card when a crew is selected,
     * the timer or the rotating messages for a new order, or else a status text. The block after
     * it hides the pagers, the card, the detail view and every edit view, and ends the edit cycle.
     */
    public void updateViewsForState() {
        if (hasSelectedCrew()) {
            crewInfoView.setVisibility(View.VISIBLE);
            crewInfoView.setAlpha(1f);
            infoMessage.setVisibility(View.GONE);

        } else if (OrderController.getInstance().isNewOrder()) {
            if (isAutoSearchShown()) {
                combinedTimerView.setVisibility(View.VISIBLE);
                infoMessage.setVisibility(View.INVISIBLE);
                messagesPager.setVisibility(View.GONE);

            } else {
                crewInfoView.setVisibility(View.GONE);
                messagesPager.setVisibility(View.VISIBLE);
                if (messagesPager.getVisibility() == View.VISIBLE) {
                    messagesPager.startAnimation();
                }
                infoMessage.setVisibility(View.VISIBLE);
                infoMessage.setAlpha(1f);
            }

        } else {
            crewInfoView.setVisibility(View.GONE);
            infoMessage.setVisibility(View.VISIBLE);
            infoMessage.setAlpha(1f);
            String orderState = OrderController.getInstance().getOrderStateText();
            if (orderState != null) {
                if (orderState.equals("new")) {
                    setAutoSearchText(false);

                } else if (orderState.equals("driver_refused") && hasCrewsInCurrentTab()) {
                    showOpenListMessage();
                }
            }
        }

        availableCrewsPager.setVisibility(GONE);
        crewInfoView.setVisibility(GONE);
        crewSwipePager.setVisibility(GONE);
        orderDetailView.setVisibility(View.GONE);
        trackListView.setVisibility(GONE);
        suggestedAddressesView.setVisibility(GONE);
        crewGroupsPagerView.setVisibility(GONE);
        paymentsView.setVisibility(GONE);
        bonusView.setVisibility(GONE);
        requirementsView.setVisibility(GONE);
        commentView.setVisibility(GONE);
        phoneView.setVisibility(GONE);
        preOrderView.setVisibility(GONE);
        transporterView.setVisibility(GONE);
        flightNumberView.setVisibility(GONE);
        transitionView = null;
        currentEdit = null;
    }

    public boolean isSuggestedRequested() {
        return suggestedRequested;
    }

    public void refreshDetailViews() {
        if (orderDetailView != null) {
            orderDetailView.refreshViews();
        }

        if (requirementsView != null) {
            requirementsView.refreshViews();
        }
    }

    /**
     * Each edit view gets its own fresh copy. The requirements view is reloaded only if it already
     * held an order, and RequirementsManager is first reset to that old order's crew type. Both
     * payment views return to the defaults.
     */
    public void reloadEditViews() {
        if (orderDetailView != null) {
            orderDetailView.refreshViews();
        }

        if (suggestedAddressesView != null) {
            suggestedAddressesView.setUpdatedOrder(copyUpdatedOrder());
            suggestedAddressesView.refreshViews();
        }

        if (trackListView != null) {
            trackListView.setUpdatedOrder(copyUpdatedOrder());
            trackListView.refreshViews();
        }

        if (crewGroupsPagerView != null) {
            crewGroupsPagerView.setUpdatedOrder(copyUpdatedOrder());
            crewGroupsPagerView.refreshViews();
        }

        if (requirementsView != null) {
            UpdatedOrder updatedOrder = requirementsView.getUpdatedOrder();
            if (updatedOrder != null) {
                RequirementsManager.getInstance().resetCrewType(updatedOrder.getUsedCrewType());
                requirementsView.setUpdatedOrder(copyUpdatedOrder());
                requirementsView.refreshViews();
            }
        }

        if (commentView != null) {
            commentView.setUpdatedOrder(copyUpdatedOrder());
            commentView.refreshViews();
        }

        if (phoneView != null) {
            phoneView.setUpdatedOrder(copyUpdatedOrder());
            phoneView.refreshViews();
        }

        if (preOrderView != null) {
            preOrderView.setUpdatedOrder(copyUpdatedOrder());
            preOrderView.updateView();
        }

        if (bonusView != null) {
            bonusView.setPaymentOptions(createDefaultPaymentOptions());
        }

        if (paymentsView != null) {
            paymentsView.setPaymentOptions(createDefaultPaymentOptions());
        }
    }

    /**
     * Saved only during an edit other than DETAIL, so resetDetailView can keep that view in place.
     */
    public void rememberTransitionView() {
        if (isEditing()) {
            transitionView = getCurrentEditView();
        }
    }

    public boolean isPhoneEdit() {
        return currentEdit != null && currentEdit == CurrentParamEdit.PHONE;
    }

    public boolean isCommentEdit() {
        return currentEdit != null && currentEdit == CurrentParamEdit.COMMENT;
    }

    public boolean isCrewGroupEdit() {
        return currentEdit != null && currentEdit == CurrentParamEdit.CREW_GROUP;
    }

    public boolean isRequirementsEdit() {
        return currentEdit != null && currentEdit == CurrentParamEdit.REQUIREMENTS;
    }

    public boolean isRequirementsEditing() {
        return currentEdit != null && currentEdit == CurrentParamEdit.REQUIREMENTS;
    }

    public boolean isSuggestedEdit() {
        return currentEdit != null && currentEdit == CurrentParamEdit.SUGGESTED;
    }

    /**
     * False for DETAIL, which is the resting state of the cycle rather than an open edit.
     */
    public boolean isEditing() {
        return currentEdit != null && currentEdit != CurrentParamEdit.DETAIL;
    }

    public boolean isDetailEdit() {
        return currentEdit != null && currentEdit == CurrentParamEdit.DETAIL;
    }

    @Override
    public boolean isAutoSearchShown() {
        return listener != null && listener.isAutoSearchShown();
    }

    @Override
    public boolean isCrewInfoShown() {
        return listener != null && listener.isCrewInfoShown();
    }

    /**
     * Reads the uncreated order's crew, not OrderController.getSelectedCrew.
     */
    public boolean hasSelectedCrew() {
        UncreatedOrder order = OrderController.getInstance().getUncreatedOrder();
        return order != null && order.getSelectedCrew() != null;
    }

    /**
     * Hides the keyboard from the comment or phone view when one is open, or else from this view.
     */
    private void clearEditViewInput() {
        if (currentEdit == CurrentParamEdit.COMMENT) {
            if (commentView != null) {
                hideKeyboard(commentView);
            }

        } else if (currentEdit == CurrentParamEdit.PHONE) {
            if (phoneView != null) {
                hideKeyboard(phoneView);
            }

        } else {
            hideKeyboard(this);
        }
    }

    @Override
    public void onDisplayTypeChanged() {
    }

    @Override
    public void onBackPressed() {

    }

    /**
     * Does nothing without a listener. It shows the swipe pager and ends the edit cycle when there
     * is no active order or a reset was marked.
     */
    public void showSwipePager() {
        if (listener != null) {
            crewSwipePager.setVisibility(VISIBLE);
            availableCrewsPager.setVisibility(GONE);
            if (listener != null && (OrderController.getInstance().getActiveOrder() == null || pendingEditReset)) {
                pendingEditReset = false;
                currentEdit = null;
            }
        }
    }

    /**
     * During a bonus edit the host gets the bonus options again once the cards have loaded.
     */
    @Override
    public void onCardsLoaded() {
        if (listener != null && currentEdit == CurrentParamEdit.BONUS) {
            if (bonusView != null) {
                String buttonText = getResources().getString(R.string.fragment_referral_code_checked_button);
                listener.showPaymentOptions(bonusView.getPaymentOptions(), buttonText);
            }

        }
    }

    @Override
    public void onCardsRefreshed() {

    }

    @Override
    public void onCardDetached() {

    }

    /**
     * Clears the change flags on both views' current options and hands the same objects back to
     * the views.
     */
    public void dropPaymentChangeFlags() {
        if (paymentsView != null && paymentsView.getPaymentOptions() != null) {
            PaymentOptionsForEdit options = paymentsView.getPaymentOptions();
            options.dropChangeFlags();
            paymentsView.setPaymentOptions(options);
        }

        if (bonusView != null && bonusView.getPaymentOptions() != null) {
            PaymentOptionsForEdit options = bonusView.getPaymentOptions();
            options.dropChangeFlags();
            bonusView.setPaymentOptions(options);
        }
    }

    @Override
    public boolean isPanelLocked() {
        return listener != null && listener.isPanelLocked();
    }

    /**
     * The pager's current card becomes the selected crew, and the host confirms the swipe.
     */
    @Override
    public void onListItemSelected() {
        listItemSelected = true;
        if (crewSwipePager != null) {
            CrewInfo selCrew = crewSwipePager.getSelectedItem();
            if (selCrew != null) {
                OrderController.getInstance().setSelectedCrew(selCrew);
                if (listener != null) {
                    listener.onSwipeCrewConfirmed();
                }
            }
        }
    }

    public void hideCrewInfo() {
        crewInfoView.setVisibility(GONE);
    }

    public void setListItemSelected(boolean selected) {
        listItemSelected = selected;
    }

    public void hideCrewSwipeAndInfo() {
        crewSwipePager.setVisibility(GONE);
        crewInfoView.setVisibility(GONE);
    }

    @Override
    public void showLoadProgress(boolean isVisible) {
        loadProgress.setVisibility(isVisible ? VISIBLE : GONE);
        whiteFlap.setVisibility(isVisible ? VISIBLE : GONE);
    }

    @Override
    public void showOrderUpdateProgress(boolean isVisible) {
        orderUpdateProgress.setVisibility(isVisible ? VISIBLE : GONE);
    }

    /**
     * Releases the pagers, the card, the detail view and the edit views, then nulls their fields.
     * Afterward, only methods that check those fields for null can be called. Pending delayed work
     * is cancelled and every subscription in disposables is disposed.
     */
    public void releaseResources() {
        if (crewSwipePager != null) {
            crewSwipePager.release();
            crewSwipePager.setListener(null);
            crewSwipePager = null;
        }
        if (availableCrewsPager != null) {
            availableCrewsPager.release();
            availableCrewsPager.setListener(null);
            availableCrewsPager = null;
        }
        if (crewInfoView != null) {
            crewInfoView.release();
            crewInfoView = null;
        }

        if (orderDetailView != null) {
            orderDetailView.setListener(null);
            orderDetailView.release();
            orderDetailView = null;
        }

        if (trackListView != null) {
            trackListView.setListener(null);
            trackListView = null;
        }

        if (suggestedAddressesView != null) {
            suggestedAddressesView.setListener(null);
            suggestedAddressesView = null;
        }

        if (crewGroupsPagerView != null) {
            crewGroupsPagerView.setListener(null);
            crewGroupsPagerView = null;
        }

        if (requirementsView != null) {
            requirementsView.setListener(null);
            requirementsView.release();
            requirementsView = null;
        }

        if (commentView != null) {
            commentView.setListener(null);
            commentView = null;
        }

        if (phoneView != null) {
            phoneView.setListener(null);
            phoneView = null;
        }

        if (preOrderView != null) {
            preOrderView.setListener(null);
            preOrderView.release();
            preOrderView = null;
        }

        if (messagesPager != null) {
            messagesPager.stop();
            messagesPager.setVisibility(GONE);
        }

        if (combinedTimerView != null) {
            combinedTimerView.stop();
            combinedTimerView.setVisibility(GONE);
        }

        cancelPreviousViewHandler();
        disposables.clear();

    }

    public void setImagesClickHandler(CrewInfoView.ImagesClickListener handler) {
        if (crewInfoView != null) {
            crewInfoView.setImagesClickHandler(handler);
        }

        if (orderDetailView != null) {
            orderDetailView.setImagesClickHandler(handler);
        }
    }

    /**
     * Does nothing without a listener. It shows the crew card instead of the pagers and ends the
     * edit cycle under the same rule as showSwipePager.
     */
    public void setAddressesEditVisibility() {
        if (listener != null) {
            crewSwipePager.setVisibility(View.GONE);
            availableCrewsPager.setVisibility(View.GONE);
            crewInfoView.setVisibility(View.VISIBLE);
            crewInfoView.refreshViews();

            if (listener != null && (OrderController.getInstance().getActiveOrder() == null || pendingEditReset)) {
                pendingEditReset = false;
                currentEdit = null;
            }
        }
    }

    public void setTransporterEnabled(boolean enabled) {
        if (transporterView != null) {
            transporterView.setEnabledState(enabled);
        }
    }

    /**
     * The list's edge flags are passed to the host's panel state as they are.
     */
    @Override
    public void onScrollStateChanged(boolean upEdge, boolean downEdge) {
        if (listener != null) {
            listener.setPanelState(upEdge, downEdge);
        }
    }

    /**
     * The host's edit buttons are shown before the bonus edit opens.
     */
    @Override
    public void onBonusOpened() {
        if (listener != null) {
            listener.showEditButtons();
        }
        showBonusEdit();
    }

    /**
     * A new order shows the auto-search text. An order refused by the driver shows its crew card
     * unless the host shows crew info. Both hide all placeholders.
     */
    public void markNewOrderState() {
        CreatedOrder order = OrderController.getInstance().getActiveOrder();
        if (order != null) {
            String orderState = order.getState();
            if (orderState != null) {
                if (orderState.equals("new")) {
                    crewsPagerPlaceholder.setVisibility(GONE);
                    singleLinePlaceholder.setVisibility(GONE);
                    doubleLinePlaceholder.setVisibility(GONE);
                    setAutoSearchText(false);

                } else if (orderState.equals("driver_refused")) {
                    crewsPagerPlaceholder.setVisibility(GONE);
                    singleLinePlaceholder.setVisibility(GONE);
                    doubleLinePlaceholder.setVisibility(GONE);
                    crewInfoView.setContent(order);
                    if (listener != null && !listener.isCrewInfoShown()) {
                        crewInfoView.setVisibility(VISIBLE);
                    }
                }
            }
        }
    }

    public void resetPaymentOptions() {
        if (paymentsView != null) {
            paymentsView.setPaymentOptions(createDefaultPaymentOptions());
            paymentsView.refreshViews();
        }

        if (bonusView != null) {
            bonusView.setPaymentOptions(createDefaultPaymentOptions());
            bonusView.refreshViews();
        }
    }

    /**
     * Delayed reset after the payments edit was closed without Done: the view goes back to the
     * coordinator's options.
     */
    private void resetPaymentsPanel() {
        if (paymentsView != null) {
            paymentsView.setActive(false);
            paymentsView.setPaymentOptions(createDefaultPaymentOptions());
            paymentsView.refreshViews();
        }
    }

    /**
     * Delayed reset after the bonus edit was closed without Done: the bonus view goes back to the
     * payments view's options, or to defaults.
     */
    private void restoreBonusOptions() {
        if (bonusView != null) {
            PaymentOptionsForEdit paymentOptions = null;
            if (paymentsView != null) {
                paymentOptions = paymentsView.getPaymentOptions();
            }
            bonusView.setPaymentOptions(paymentOptions == null ? createDefaultPaymentOptions() : paymentOptions);
            bonusView.refreshViews();
        }
    }

    public void resetItemHeight() {
        itemHeight = 0;
    }

    /**
     * The flags are set before refreshViews, so refreshCrewList keeps the chosen crew instead of
     * picking or clearing one.
     */
    @Override
    public void onCrewSelected() {
        pendingCrewUpdate = true;
        listItemSelected = true;
        assignedCrewChanged = true;
        refreshViews();
        OrderController.getInstance().resetCurrentGuid();
        if (listener != null) {
            listener.onCrewChosen();
        }
        sendCrewSelectEvent();
    }

    @Override
    public void onCrewSelectionUpdated() {
        if (listener != null) {
            listener.onCrewSelectionUpdated();
        }
    }

    public void onPhoneErrorConfirmed() {

    }

    @Override
    public void onUpdateLayoutRequested() {

    }

    @Override
    public void onFavoriteSelected() {
        FavoriteActivity.start(getContext());
    }

    @Override
    public void onPaymentTypeSelected(PaymentOptionsListView.PaymentType type) {
    }

    @Override
    public void onBonusListItemsRequested() {

    }

    @Override
    public void openAuthorization(String value) {
        if (listener != null) {
            listener.openAuthorization(value);
        }
    }

    @Override
    public void onCitySelected(CityInfo info) {
        if (listener != null) {
            listener.setCityInfo(info);
        }
    }

    @Override
    public void onBackRequested() {
        if (listener != null) {
            listener.onBackRequested();
        }
    }

    @Override
    public void onDetailChanged() {
        if (orderDetailView != null) {
            orderDetailView.refreshViews();
        }
    }

    @Override
    public void onAddressSelected(AddressType type, String address) {
    }

    @Override
    public void onSelectionStepChanged(SelectionStep step) {
    }

    @Override
    public void onBonusRequestDone() {

    }

    @Override
    public void onEndSelected() {
        onEndSelectedFromTrack();
    }

    /**
     * Opens the suggested edit for the final destination, but only while details can be opened.
     */
    @Override
    public void onEndSelectedFromTrack() {
       if (OrderController.getInstance().canOpenOrderDetails()) {
            addressType = AddressType.ARRIVAL;
            if (suggestedAddressesView != null) {
                suggestedAddressesView.setDisplayType(MenuComboAddressesView.DisplayType.ARRIVAL);
            }
           startSuggestedEdit();
        }
    }

    /**
     * Uses the ARRIVAL address type with the STOP display for an intermediate stop.
     */
    @Override
    public void onStopSelected() {
        if (OrderController.getInstance().canOpenOrderDetails()) {
            addressType = AddressType.ARRIVAL;
            if (suggestedAddressesView != null) {
                suggestedAddressesView.setDisplayType(MenuComboAddressesView.DisplayType.STOP);
            }
            startSuggestedEdit();
        }
    }

    /**
     * Same tab lookup as refreshCrewList. An empty list counts as no crews.
     */
    private boolean hasCrewsInCurrentTab() {
        final AppSettings appSettings = AppSettings.getInstance();
        List crews = null;
        if (crewTab.equals(CrewListTab.NEAREST)) {
            crews = appSettings.getNearestCrews();

        } else if (crewTab.equals(CrewListTab.MOST_RATED)) {
            crews = appSettings.getMostRatedCrews();

        } else if (crewTab.equals(CrewListTab.FAVOURITE)) {
            crews = appSettings.getFavouriteCrews();
        }

        return crews != null && !crews.isEmpty();
    }

    @Override
    public void onStartSelected() {

    }

    @Override
    public void onRequirementsChanged() {
        if (listener != null) {
            listener.onRequirementsChanged(requirementsView.getUpdatedOrder());
        }
    }

    @Override
    public void onPrimaryActionRequested() {

    }

    /**
     * While the external address editor is pending, it only returns to the addresses. Otherwise it
     * cancels a pending delayed reset, hides the keyboard and does each edit's own pre-commit
     * work. Then it fades the edit view to its parent, with finishEdit as the end action, and
     * adjusts the host's panel for the views involved.
     */
    public void onEditFinished() {
        if (suggestedPending && listener != null) {
            returnToAddresses();
            return;
        }
        cancelPreviousViewHandler();
        clearEditViewInput();

        UpdatedOrder updatedOrder = OrderController.getInstance().getUpdatedOrder();

        // After Done, the crew group pager's position is reset.
        if (listener != null && currentEdit == CurrentParamEdit.CREW_GROUP) {
            listener.setCrewGroupSelectionVisible(false);
            if (doneButtonClicked) {
                if (crewGroupsPagerView != null) {
                    crewGroupsPagerView.resetGroupsPosition();
                }
            }
            if (OrderController.getInstance().isRouteAvailable()) {
                showSuggestedMessage();
            }

        } else if (currentEdit == CurrentParamEdit.PHONE) {
            // A non-empty number that fails validation opens a dialog and returns without closing
            // the edit. An empty number falls back to the profile's default.
            String phone = phoneView.getPhoneNumber();
            if (phone != null && !phone.isEmpty() && !ProfileManager.getInstance().isPhoneValid(phone)) {
                if (getContext() instanceof AppCompatActivity) {
                    AppCompatActivity activity = (AppCompatActivity) getContext();

                    new AlertDialogs.AlertDialogBuilder(activity)
                            .setTitle(R.string.dialog_about_unable_to_cancel_order_title)
                            .setMessage(R.string.phone_to_dial_dialog_error)
                            .setPositiveButton(R.string.phone_to_dial_dialog_error_positive_btn, this::onPhoneErrorConfirmed)
                            .setNegativeButton(R.string.app_cancel, this::resetPhoneToDial)
                            .setCancelable(false)
                            .show(AlertDialogs.AlertDialogBuilder.defaultStyle());
                }
                return;
            }

            if (phone != null && !phone.isEmpty()) {
                if (updatedOrder != null) {
                    updatedOrder.setPhoneToDial(phone);
                }
            } else {
                if (updatedOrder != null) {
                    updatedOrder.setPhoneToDial(ProfileManager.getInstance().getDefaultPhone());
                }
            }
            if (OrderController.getInstance().isRouteAvailable()) {
                showSuggestedMessage();
            }

        } else if (currentEdit == CurrentParamEdit.REQUIREMENTS) {
            // Hides the cost shown during the requirements edit. INVISIBLE keeps its space.
            preliminaryCostText.setVisibility(INVISIBLE);
            costLoadProgress.setVisibility(GONE);
            if (OrderController.getInstance().isRouteAvailable()) {
                showSuggestedMessage();
            }

        } else if (currentEdit == CurrentParamEdit.COMMENT) {
            String updatedComment = commentView.getOrderComment();
            if (updatedOrder != null) {
                updatedOrder.setComment(updatedComment);
            }
            if (OrderController.getInstance().isRouteAvailable()) {
                showSuggestedMessage();
            }

        } else if (currentEdit == CurrentParamEdit.SUGGESTED) {
            // Clears the selected destination index. removeEmptyDestination in finishEdit has
            // already read it by then, because finishEdit runs only when the fade ends.
            if (updatedOrder != null) {
                updatedOrder.setSelectedArrivalIndex(-1);
            }
            if (listener != null) {
                listener.setMainContainerDraggingState(false);
                clearEditViewInput();
            }

        } else if (currentEdit == CurrentParamEdit.ADDRESSES) {
            if (OrderController.getInstance().isRouteAvailable()) {
                showSuggestedMessage();
            }

        } else if (currentEdit == CurrentParamEdit.PAYMENTS) {
            if (OrderController.getInstance().isRouteAvailable()) {
                showSuggestedMessage();
            }
            if (paymentsView != null) {
                paymentsView.setActive(false);
            }

        } else if (currentEdit == CurrentParamEdit.BONUS) {
            // Saves the bonus state and copies its options into the payments view, which is the
            // next view shown.
            if (bonusView != null && paymentsView != null) {
                bonusView.saveBonusState();
                bonusView.refreshBonusView();

                PaymentOptionsForEdit bonusOptions = bonusView.getPaymentOptions();
                if (bonusOptions != null) {
                    paymentsView.setPaymentOptions(bonusOptions);
                    paymentsView.refreshViews();
                }

                paymentsView.onPaymentDataRefreshed();
                paymentsView.setUserDataLoadComplete(true);
            }

            if (OrderController.getInstance().isRouteAvailable()) {
                showSuggestedMessage();
            }

            if (listener != null) {
                listener.onPaymentsEditShown();
            }
        }

        // Hidden but kept in place while the fade runs. The detail view is refreshed before it is
        // faded in.
        crewInfoView.setVisibility(INVISIBLE);
        orderDetailView.refreshViews();

        View viewToShow = getViewToShow();
        View viewToHide = getViewToHide();

        animateViewSwap(viewToHide, viewToShow, getFinishClickHandler());

        // Closing a crew group edit into the detail view opens the host panel, hides the group
        // header and deactivates the requirements view.
        if (viewToShow instanceof OrderDetailView && !(viewToHide instanceof PaymentOptionsListView)) {
            if (viewToHide instanceof CrewGroupDetailInfoPagerView) {
                if (listener != null) {
                    listener.setPanelState(true, false);
                    listener.setCrewGroupHeaderVisible(false);
                }
                requirementsView.setActive(false);
                infoMessage.setVisibility(GONE);
            }
        } else if (viewToShow instanceof MenuTrackListView && viewToHide instanceof MenuComboAddressesView) {
            if (listener != null) {
                listener.onSuggestedClosed();
            }

        } else if (viewToHide instanceof MenuTrackListView) {
            if (listener != null) {
                listener.setPanelState(true, false);
            }

        } else if (viewToHide instanceof PaymentOptionsListView) {
            // Closed without Done: 750 ms later the payments view is reset to the defaults. The
            // bonus branch below restores the bonus options the same way.
            if (!doneButtonClicked) {
                setPreviousViewHandler(this::resetPaymentsPanel);
            }

        } else if (viewToHide instanceof MenuBonusView) {
            if (!doneButtonClicked) {
                setPreviousViewHandler(this::restoreBonusOptions);
            }
        }

        // Cleared for the next edit. finishEdit reads the value it had when the fade ends, which
        // the Done callbacks set after this method returns.
        doneButtonClicked = false;
     }

    public void setDoneButtonClicked(boolean isDone) {
        doneButtonClicked = isDone;
    }

    public void setMainContainerDraggingState(boolean isDraggingEnabled) {
    }

    /**
     * LIST_CHOICE shows the crew pager placeholder, AUTO_SEARCH the single line, PRE_ORDER the
     * double line, and ORDER_STATE none.
     */
    public void showPlaceholder(PlaceHoldersType type) {
        switch (type) {
            case PRE_ORDER:
                crewsPagerPlaceholder.setVisibility(View.GONE);
                singleLinePlaceholder.setVisibility(View.GONE);
                doubleLinePlaceholder.setVisibility(View.VISIBLE);
                break;

            case LIST_CHOICE:
                crewsPagerPlaceholder.setVisibility(View.VISIBLE);
                singleLinePlaceholder.setVisibility(View.GONE);
                doubleLinePlaceholder.setVisibility(View.GONE);
                break;

            case AUTO_SEARCH:
                crewsPagerPlaceholder.setVisibility(View.GONE);
                singleLinePlaceholder.setVisibility(View.VISIBLE);
                doubleLinePlaceholder.setVisibility(View.GONE);
                break;

            case ORDER_STATE:
                crewsPagerPlaceholder.setVisibility(View.GONE);
                singleLinePlaceholder.setVisibility(View.GONE);
                doubleLinePlaceholder.setVisibility(View.GONE);
                break;
        }
    }

    /**
     * Only while selecting crews.
     */
    public void hideCrewsForSelectionIfNeeded() {
        if (orderState == CrewSelectionState.SELECTING_AVAILABLE_CREW) {
            orderDetailView.setVisibility(GONE);
            hideAllEditViews();
        }
    }

    /**
     * The tapped crew is selected only while the order is editable and the crew has not refused.
     * The selected-crew flag set here keeps refreshCrewList from clearing the choice.
     */
    private void selectCrewFromSwipe(ViewPager pager) {
        if (crewSwipePager != null) {
            CrewInfo selectedCrewInfo = crewSwipePager.getSelectedItem();
            OrderController controller = OrderController.getInstance();
            AppSettings settings = AppSettings.getInstance();
            AnalyticsTracker analyticsTracker = AnalyticsTracker.getInstance();
            if (selectedCrewInfo != null && canEditOrder() && !controller.isCrewRefused(selectedCrewInfo)) {
                controller.resetCurrentGuid();
                controller.setSelectedCrew(selectedCrewInfo);
                settings.setSelectedCrewFlag(true);
                refreshViews();
                if (listener != null) {
                    listener.onCrewChosen();
                }
                analyticsTracker.logEvent("by_crew_info", new Bundle());
                analyticsTracker.flush();
            }
        }
    }

    public void setScreenHeight(int screenHeight) {
        if (suggestedAddressesView != null) {
            suggestedAddressesView.setScreenHeight(screenHeight);
        }
    }

    public void setCurrentTabsState(CrewListTab tab) {
        crewTab = tab;
    }

    /**
     * Starts adding a card only while the payments edit is open.
     */
    public void refreshPaymentsView() {
        if (paymentsView != null && currentEdit == CurrentParamEdit.PAYMENTS) {
            paymentsView.startAddingCard();
        }
    }

    /**
     * Every show…Step follows this pattern: ignored during an order update, the card and pager
     * hidden but kept in place, and currentEdit set before the fade so the closing steps know the
     * open edit. The detail view then fades into the edit view, which is filled when the fade
     * ends.
     */
    @Override
    public void showAddressesStep() {
        if (orderUpdating) {
            return;
        }

        crewInfoView.setVisibility(INVISIBLE);
        crewSwipePager.setVisibility(INVISIBLE);
        currentEdit = CurrentParamEdit.ADDRESSES;
        // Resets the suggested view to departure so a later suggested edit starts there unless an
        // address callback changes it.
        suggestedAddressesView.setDisplayType(MenuComboAddressesView.DisplayType.DEPARTURE);
        paymentsView.setActive(false);
        animateViewSwap(orderDetailView, trackListView, this::showAddressesEdit);
    }

    @Override
    public void showCrewGroupStep() {
        if (orderUpdating) {
            return;
        }

        crewInfoView.setVisibility(INVISIBLE);
        crewSwipePager.setVisibility(INVISIBLE);
        currentEdit = CurrentParamEdit.CREW_GROUP;
        infoMessage.setVisibility(GONE);
        paymentsView.setActive(false);
        animateViewSwap(orderDetailView, crewGroupsPagerView, this::showCrewGroupEdit);
    }

    /**
     * The bonus view is hidden first, and the card list is loaded again while the fade runs.
     */
    @Override
    public void showPaymentsStep() {
        if (orderUpdating) {
            return;
        }

        crewInfoView.setVisibility(INVISIBLE);
        crewSwipePager.setVisibility(INVISIBLE);
        currentEdit = CurrentParamEdit.PAYMENTS;
        infoMessage.setVisibility(GONE);
        paymentsView.setUserDataLoadComplete(false);
        bonusView.setVisibility(GONE);
        animateViewSwap(orderDetailView, paymentsView, this::showPaymentsEdit);
        // The client's cards are loaded again (an order update drops the saved ones) for the list.
        disposables.add(PaymentCoordinator.getInstance().loadAllCards(false).subscribeOn(IoScheduler.get())
                .observeOn(MainScheduler.get())
                .subscribe(cards -> resumePaymentsView(), ErrorReporter.getInstance()::report));
    }

    @Override
    public void showTransporterStep() {
        if (orderUpdating) {
            return;
        }

        crewInfoView.setVisibility(INVISIBLE);
        crewSwipePager.setVisibility(INVISIBLE);
        currentEdit = CurrentParamEdit.TRANSPORTER;
        paymentsView.setActive(false);
        animateViewSwap(orderDetailView, transporterView, this::showTransporterEdit);
    }

    @Override
    public void showFlightNumberStep() {
        if (orderUpdating) {
            return;
        }

        crewInfoView.setVisibility(INVISIBLE);
        crewSwipePager.setVisibility(INVISIBLE);
        currentEdit = CurrentParamEdit.FLIGHT_NUMBER;
        paymentsView.setActive(false);
        animateViewSwap(orderDetailView, flightNumberView, this::showFlightNumberEdit);
    }

    @Override
    public void showPhoneStep() {
        if (orderUpdating) {
            return;
        }

        crewInfoView.setVisibility(INVISIBLE);
        crewSwipePager.setVisibility(INVISIBLE);
        currentEdit = CurrentParamEdit.PHONE;
        paymentsView.setActive(false);
        animateViewSwap(orderDetailView, phoneView, this::showPhoneEdit);
    }

    @Override
    public void showCommentStep() {
        if (orderUpdating) {
            return;
        }

        crewInfoView.setVisibility(INVISIBLE);
        crewSwipePager.setVisibility(INVISIBLE);
        currentEdit = CurrentParamEdit.COMMENT;
        paymentsView.setActive(false);
        animateViewSwap(orderDetailView, commentView, this::showCommentEdit);
    }

    @Override
    public void showOrderTimeEditStep() {
        if (orderUpdating) {
            return;
        }
        crewInfoView.setVisibility(INVISIBLE);
        crewSwipePager.setVisibility(INVISIBLE);
        currentEdit = CurrentParamEdit.ORDER_TIME;
        paymentsView.setActive(false);
        animateViewSwap(orderDetailView, preOrderView, this::showOrderTimeEdit);
    }

    @Override
    public void showRequirementsStep() {
        if (orderUpdating) {
            return;
        }

        crewInfoView.setVisibility(INVISIBLE);
        crewSwipePager.setVisibility(INVISIBLE);
        currentEdit = CurrentParamEdit.REQUIREMENTS;
        infoMessage.setVisibility(GONE);
        paymentsView.setActive(false);
        // The cost is refreshed before the requirements view fades in.
        updatePreliminaryCost();
        animateViewSwap(orderDetailView, requirementsView, this::showRequirementsEdit);
    }

    /**
     * Opens the host's address editor with the suggested view's order. returnToAddresses is the
     * callback. While suggestedPending is set, onEditFinished returns to the addresses instead of
     * closing the edit.
     */
    @Override
    public void onFinishWithRoute() {
        if (listener != null) {
            if (suggestedAddressesView != null) {
                currentEdit = CurrentParamEdit.SUGGESTED;
                suggestedRequested = true;
                listener.openAddressEditor(addressType, suggestedAddressesView.getUpdatedOrder(), this::returnToAddresses);
                suggestedPending = true;
            }
        }
    }

    /**
     * Same as onFinishWithRoute, but the keyboard is hidden first, suggestedRequested is set even
     * without a listener, and map search is marked as opened.
     */
    @Override
    public void onMapSearchSelected() {
        clearEditViewInput();
        currentEdit = CurrentParamEdit.SUGGESTED;
        suggestedRequested = true;
        if (listener != null) {
            listener.openAddressEditor(addressType, suggestedAddressesView.getUpdatedOrder(), this::returnToAddresses);
            suggestedPending = true;
        }
        MapSearchState.getInstance().setSearchOpened(true);
        AnalyticsTracker.getInstance().onMapSearchOpened();
        AnalyticsTracker.getInstance().logEvent("on_map_search_tab_select", new Bundle());
    }

    /**
     * Hides the suggested view and shows the track list again, with currentEdit back at ADDRESSES.
     * The host's back action becomes finishViewSwap, which then fades the track list to the detail
     * view and commits.
     */
    private void returnToAddresses() {
        if (listener != null) {
            listener.setBackAction(this::finishViewSwap);
            suggestedRequested = false;

            if (suggestedAddressesView != null) {
                suggestedAddressesView.refreshViews();
                suggestedAddressesView.setVisibility(GONE);
                currentEdit = CurrentParamEdit.ADDRESSES;
            }

            if (trackListView != null) {
                trackListView.setVisibility(VISIBLE);
                trackListView.refreshViews();

            }
            suggestedPending = false;
        }
    }

    /**
     * End action of the later status swaps: the host leaves the edit state and hides its crew
     * group selection.
     */
    private void resetBottomPanel() {
        if (listener != null) {
            listener.setCrewGroupSelectionVisible(false);
            listener.setEditState(false, null, doneButtonClicked, false);
        }
    }

    //--------------------------------------------------------
    // Track list, suggested addresses, requirements, pre-order and payments callbacks
    //--------------------------------------------------------

    @Override
    public void onPrepareSelection() {
        // Hides the keyboard before a selection is made in a child view.
        clearEditViewInput();
    }

    @Override
    public void onIntermediateSelected() {
        // An intermediate point is handled like a stop.
        onStopSelected();
    }

    @Override
    public void onRefresh() {
        refreshDetailViews();
    }

    @Override
    public void onMenuClosed() {
        // Closing the menu and closing the addresses menu below both close the current edit
        // through onEditFinished.
        onEditFinished();
    }

    @Override
    public void onDisplayTypeToggled() {
    }

    @Override
    public void closeAddressesMenu() {
        onEditFinished();
    }

    @Override
    public void onAddressSelected() {
        onAddressChanged();
    }

    @Override
    public void onReturnToTrack() {
        returnToAddresses();
    }

    @Override
    public void openMap() {
        onMapSearchSelected();
    }

    @Override
    public void addFavoriteAddress() {
        FavoriteActivity.start(getContext());
    }

    @Override
    public void onSearchQueryChanged(AddressType type, String query) {
    }

    @Override
    public void onCityInfoChanged(CityInfo cityInfo) {
        onCitySelected(cityInfo);
    }

    @Override
    public void onScrollAvailabilityChanged(boolean canScrollDown, boolean canScrollUp) {
        // The address list scrolls inside the sheet; the sheet's drag stays as the edits set it.
    }

    @Override
    public void onSecondaryActionRequested() {
    }

    @Override
    public void onPreOrderChanged() {
        onDetailChanged();
    }

    @Override
    public void setLoading(boolean isLoading) {
        // A child's loading state shows the order update progress bar.
        showOrderUpdateProgress(isLoading);
    }

    @Override
    public void onPaymentTypeChanged(PaymentOptionsListView.PaymentType newType) {
        onPaymentTypeSelected(newType);
    }

    @Override
    public void onPaymentUpdated() {
        // Updated payment options are passed to the host only while the payments edit is open.
        if (listener != null && paymentsView != null && currentEdit == CurrentParamEdit.PAYMENTS) {
            String buttonText = getResources().getString(R.string.fragment_referral_code_checked_button);
            listener.showPaymentOptions(paymentsView.getPaymentOptions(), buttonText);
        }
    }

    @Override
    public void onAddFundsClicked() {
    }

    @Override
    public void onRefillByCardRequested() {
    }

    @Override
    public void onCodesOpened() {
    }
}
