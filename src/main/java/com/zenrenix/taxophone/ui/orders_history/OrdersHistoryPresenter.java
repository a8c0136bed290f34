package com.zenrenix.taxophone.ui.orders_history;

import android.content.Context;
import android.view.View;

import com.zenrenix.taxophone.R;
import com.zenrenix.taxophone.provider.order_provider.models.address_models.AddressAfterCreating;
import com.zenrenix.taxophone.provider.order_provider.models.address_models.AddressBeforeCreating;
import com.zenrenix.taxophone.provider.orders_history_provider.internal.OrdersHistoryItemApplier;
import com.zenrenix.taxophone.provider.orders_history_provider.models.OrdersHistoryItem;
import com.zenrenix.taxophone.view.dialogs.PhoneCallBackWaitDialog;
import com.zenrenix.taxophone.view.view.main_menu.TopBarView;

import java.util.ArrayList;
import java.util.List;

import analytics.AnalyticsTracker;
import app.jaldato.JaldaToController;
import app.order.OrderController;
import app.orderhistory.FiscalOperationsDialog;
import app.orderhistory.OrderHistoryOptionsDialog;
import app.orders.history.HistoryOrderUtils;
import history.HistoryProvider;
import io.reactivex.Completable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.schedulers.Schedulers;
import mvp.AddressPoint;
import pe.OrdersHistoryScreen;
import reporting.ErrorReporter;
import helpers.ExternalLinkOpener;

/**
 * Drives the orders history: the client's past orders from the server, one order's detail with
 * its track, chat, rating and comment, and what can be done with it (repeat it, reverse it, put
 * its addresses into the order form, delete it, call its driver).
 */
public class OrdersHistoryPresenter {

    /**
     * The screen that hosts the history.
     */
    public interface OrdersHistoryView {
        void openMainAndClose();

        void showNegativeFeedbackDialog();

        /**
         * Sending the rating failed: offers to send it again.
         */
        void showCancelError();

        void openMediaViewer(String videoUrl, boolean active, OrdersHistoryActivity.FinishCallback callback);

        void showOptionsDialog(OrdersHistoryItem orderHistoryItem);

        OrderHistoryOptionsDialog getOptionsDialog();

        void hideFeedbackViews();

        void showFeedbackSend();

        void onFirstPageShown();

        void onSecondPageShown();

        void requestPhoneCallBack(PhoneCallBackWaitDialog.Listener listener);

        void showFiscalOperations(OrdersHistoryItem orderHistoryItem, FiscalOperationsDialog.Listener listener);

        void closeScreen();

        View getTopBarShadow();

        void onHideKeyboard(View view);

        void onShowKeyboard(View view);
    }

    /** Ratings up to this many stars are poor: the client is offered to say why. */
    private static final int POOR_RATING = 3;
    private static final String[] STATES = {"finished", "canceled"};

    private final Context context;
    private final HistoryProvider historyProvider;
    private final OrderController orderController;
    private final JaldaToController jaldaToController;
    private final AnalyticsTracker router;
    private final HistoryOrderUtils utils = new HistoryOrderUtils();
    private final OrdersHistoryItemApplier applier = new OrdersHistoryItemApplier();
    private final CompositeDisposable disposables = new CompositeDisposable();

    private OrdersHistoryView view;
    private OrdersView ordersView;
    private TopBarView topBarView;
    private OrdersHistoryScreen screen = OrdersHistoryScreen.ORDERS_LIST;
    private boolean startMode;
    private int stateTab;
    private List<OrdersHistoryItem> items = new ArrayList<>();
    private OrdersHistoryItem selectedItem;
    /** The stars chosen on the rating screen; 0 while none is. */
    private int rating;
    /** The list on show no longer matches the server (an order was rated since it loaded). */
    private boolean listStale;

    public OrdersHistoryPresenter(Context context, HistoryProvider historyProvider, OrderController orderController,
                                  JaldaToController jaldaToController, AnalyticsTracker router) {
        this.context = context;
        this.historyProvider = historyProvider;
        this.orderController = orderController;
        this.jaldaToController = jaldaToController;
        this.router = router;
    }

    public void attachView(OrdersHistoryView view) {
        this.view = view;
    }

    /**
     * In start mode the screen shows the order the history provider holds, without the list.
     */
    public void setStartMode(boolean startMode) {
        this.startMode = startMode;
    }

    /**
     * Records the screen to show; applyScreen shows it.
     */
    public void setScreen(OrdersHistoryScreen screen) {
        this.screen = screen;
    }

    public OrdersHistoryScreen getScreen() {
        return screen;
    }

    public void setOrdersView(OrdersView ordersView) {
        this.ordersView = ordersView;
        ordersView.bind(this);
    }

    /**
     * The top bar shows the screen's title; its back button goes back from the screen on show.
     */
    public void bindTopBar(TopBarView topBarView, AddressPoint backPoint) {
        this.topBarView = topBarView;
        topBarView.setBackButtonVisible(true, false);
        topBarView.setClickListener(v -> backPoint.call());
    }

    /**
     * Where the screen reports that it is shown.
     */
    public AnalyticsTracker router() {
        return router;
    }

    /**
     * Loads what the first screen shows: the list, or in start mode the held order's details.
     */
    public void start() {
        if (startMode) {
            selectedItem = historyProvider.getSelectedItem();
            if (selectedItem != null) {
                loadDetails(selectedItem, true);
            }
        } else {
            loadOrders();
        }
    }

    public void resume() {
        applyScreen();
    }

    public void destroy() {
        disposables.clear();
    }

    /**
     * Shows the screen set last.
     */
    public void applyScreen() {
        if (ordersView == null) {
            return;
        }
        if (screen != OrdersHistoryScreen.ORDERS_LIST && selectedItem == null) {
            screen = OrdersHistoryScreen.ORDERS_LIST;
        }
        String title = context.getString(R.string.orders_history_title);
        switch (screen) {
            case ORDERS_LIST:
                ordersView.showList();
                break;
            case ORDER_DETAIL:
                ordersView.showDetail(selectedItem, utils.canRateOrder(selectedItem, false));
                title = utils.getOrderTitle(selectedItem);
                break;
            case ORDER_TRACK:
                historyProvider.saveItem(selectedItem);
                ordersView.showTrack();
                break;
            case ORDER_CHAT:
                ordersView.showChat(selectedItem);
                break;
            case ORDER_CHAT_MAP:
                historyProvider.saveItem(selectedItem);
                ordersView.showChatMap();
                break;
            case ORDER_FEEDBACK:
                ordersView.showFeedback(rating);
                title = context.getString(R.string.orders_history_rate);
                break;
            case ORDER_COMMENT:
                ordersView.showComment(selectedItem);
                break;
        }
        if (topBarView != null) {
            topBarView.setTitle(title);
            topBarView.applyChanges();
        }
    }

    /**
     * Asks the server for the orders of the tab on show and lists them.
     */
    public void loadOrders() {
        String state = STATES[stateTab];
        disposables.add(historyProvider.loadOrders(state)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(orders -> {
                    items = orders;
                    listStale = false;
                    if (ordersView != null) {
                        ordersView.getListView().setOrdersListContent(items);
                    }
                }, error -> {
                    ErrorReporter.getInstance().report(error);
                    if (ordersView != null) {
                        ordersView.getListView().setOrdersListContent(items);
                    }
                }));
    }

    /**
     * The tab of finished (0) or canceled (1) orders was chosen.
     */
    void selectStateTab(int index) {
        stateTab = index;
        items = new ArrayList<>();
        loadOrders();
    }

    /**
     * The order of the list row was tapped: its detail opens and its details load.
     */
    void openOrder(int index) {
        if (index < 0 || index >= items.size()) {
            return;
        }
        selectedItem = items.get(index);
        historyProvider.saveItem(selectedItem);
        screen = OrdersHistoryScreen.ORDER_DETAIL;
        applyScreen();
        loadDetails(selectedItem, false);
    }

    /**
     * Loads the order's details, route, track, crew, photos and rating (and chat when forced) and
     * shows them if the order is still on show.
     */
    private void loadDetails(OrdersHistoryItem item, boolean force) {
        disposables.add(Completable.fromAction(() -> utils.updateHistoryItem(item, force, historyProvider, jaldaToController))
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(() -> {
                    if (item == selectedItem) {
                        applyScreen();
                    }
                }, ErrorReporter.getInstance()::report));
    }

    void openScreen(OrdersHistoryScreen next) {
        screen = next;
        applyScreen();
    }

    void showOptions() {
        if (view != null && selectedItem != null) {
            view.showOptionsDialog(selectedItem);
        }
    }

    /**
     * Stars chosen on the rating screen; a poor rating offers to say why.
     */
    void selectRating(int stars) {
        rating = stars;
        applyScreen();
        if (stars <= POOR_RATING && view != null) {
            view.showNegativeFeedbackDialog();
        }
    }

    /**
     * Sends the chosen stars and the comment; on success the detail shows the rating, on failure
     * the client is offered to send again.
     */
    public void sendFeedback() {
        OrdersHistoryItem item = selectedItem;
        if (item == null || rating == 0 || view == null) {
            return;
        }
        view.showFeedbackSend();
        String comment = ordersView != null ? ordersView.getCommentView().getComment() : null;
        disposables.add(orderController.sendRequirementsFeedback(null, rating, comment, item.getOrderId(), null)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(sent -> {
                    view.hideFeedbackViews();
                    clearFeedback();
                    listStale = true;
                    screen = OrdersHistoryScreen.ORDER_DETAIL;
                    applyScreen();
                    loadDetails(item, true);
                }, error -> {
                    view.hideFeedbackViews();
                    view.showCancelError();
                }));
    }

    /**
     * Forgets the chosen stars and the comment.
     */
    public void clearFeedback() {
        rating = 0;
        if (ordersView != null) {
            ordersView.getCommentView().clearComment();
        }
    }

    /**
     * Going back from the detail needs the list loaded anew (returnToOrdersList): an order was
     * rated since it loaded.
     */
    public boolean canReturnToDetail() {
        return listStale;
    }

    public void returnToOrdersList() {
        screen = OrdersHistoryScreen.ORDERS_LIST;
        applyScreen();
        loadOrders();
    }

    /**
     * The driver can be called from the history.
     */
    public boolean isCallEnabled() {
        return orderController.isCallDriverEnabled();
    }

    /**
     * Repeats the order on show: its car class, addresses and choices go into the order form,
     * which opens.
     */
    void repeatOrder() {
        if (selectedItem != null) {
            applyToOrderForm(selectedItem, true);
        }
    }

    /**
     * Copies the past order into the order being made, as it was (direct) or as the way back,
     * and opens the order form.
     */
    private void applyToOrderForm(OrdersHistoryItem item, boolean direct) {
        if (item.getHistoryItemDetails() != null) {
            applier.applyClientInfo(item);
        }
        applier.applyCrewType(item);
        applier.fillAddresses(item, direct);
        if (direct) {
            applier.applyDepartureAddressDetails(item);
        }
        applier.applyRequirements(item);
        applier.applyPaymentOptions(item);
        applier.applyBonusOption(item);
        view.openMainAndClose();
    }

    public OrderHistoryOptionsDialog.OrderHistoryOptionsListener getCallListener() {
        return new OrderHistoryOptionsDialog.OrderHistoryOptionsListener() {
            @Override
            public void onDeleteOrder(OrdersHistoryItem order) {
                deleteOrder(order);
            }

            @Override
            public void onInsertDeparture(OrdersHistoryItem order) {
                orderController.setDepartureAddress(applier.toAddressBeforeCreating(order.getDepartureAddress()));
                view.openMainAndClose();
            }

            @Override
            public void onInsertArrival(OrdersHistoryItem order) {
                AddressAfterCreating arrival = order.getArrivalAddress();
                orderController.getUncreatedOrder().setDestinationAddress(new AddressBeforeCreating(arrival));
                view.openMainAndClose();
            }

            @Override
            public void onViewChat(OrdersHistoryItem order) {
                openScreen(OrdersHistoryScreen.ORDER_CHAT);
            }

            @Override
            public void onFiscalOperations(OrdersHistoryItem order) {
                view.showFiscalOperations(order, url -> ExternalLinkOpener.open(context, url, ErrorReporter.getInstance()));
            }

            @Override
            public void onRepeatReverse(OrdersHistoryItem order) {
                applyToOrderForm(order, false);
            }

            @Override
            public void onCallDriver(OrdersHistoryItem order) {
                callDriver(order);
            }
        };
    }

    /**
     * Deletes the order from the history on the server, then shows the list without it.
     */
    private void deleteOrder(OrdersHistoryItem order) {
        disposables.add(historyProvider.deleteOrder(order)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(() -> {
                    items.remove(order);
                    if (order == selectedItem) {
                        selectedItem = null;
                    }
                    if (ordersView != null) {
                        ordersView.getListView().setOrdersListContent(items);
                    }
                    screen = OrdersHistoryScreen.ORDERS_LIST;
                    applyScreen();
                }, ErrorReporter.getInstance()::report));
    }

    /**
     * Dials the driver's phone when the server gave it; otherwise the driver is asked to call
     * back, and the call option waits until then.
     */
    private void callDriver(OrdersHistoryItem order) {
        if (order.getHistoryItemDetails() != null && order.getHistoryItemDetails().phoneExists()) {
            utils.callPhone(context, order.getCrewInfo() != null && order.getCrewInfo().getDriverPhone() != null
                    ? order.getCrewInfo().getDriverPhone() : "");
            return;
        }
        disposables.add(OrderController.getInstance().rejectOrderAsync(order.getOrderId())
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(() -> view.requestPhoneCallBack(type -> {
                    OrderHistoryOptionsDialog dialog = view.getOptionsDialog();
                    if (dialog != null) {
                        dialog.updateDriverCallEnabled(true);
                    }
                }), ErrorReporter.getInstance()::report));
    }
}
