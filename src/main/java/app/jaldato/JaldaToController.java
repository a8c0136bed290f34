/*
 * Holds the client's special transport state as one process-wide instance. That state is the
 * loaded work types, the cars picked for a bundle being made, a map from bundles to their orders,
 * the current bundle and order, and the bundle history list. Most public Single and Flowable
 * methods first check sign-in and client access, then read the token and VTM key on the calling
 * thread. Each then runs a blocking manager or loader call inside fromCallable or an interval tick
 * and stores the result in the fields through a private map step. createOrder records
 * orderBundleId, and later bundle and order loads use it to pick currentBundle and currentOrder.
 * The fields are plain and unsynchronized, written on whatever thread each stream's map step runs.
 */
package app.jaldato;

import com.zenrenix.taxophone.provider.client_info_provider.models.ClientInfo;
import com.zenrenix.taxophone.provider.crew_types_provider.models.CrewType;
import com.zenrenix.taxophone.provider.order_provider.models.order_models.UncreatedOrder;
import com.zenrenix.taxophone.provider.orders_history_provider.internal.SequenceCounter;
import com.zenrenix.taxophone.provider.saved_addresses_provider.SavedAddressesProvider;
import com.zenrenix.taxophone.provider.special_transport_provider.internal.JaldaToLoader;
import com.zenrenix.taxophone.provider.special_transport_provider.internal.JaldaToManager;
import com.zenrenix.taxophone.provider.special_transport_provider.internal.JaldaToUtils;
import com.zenrenix.taxophone.provider.special_transport_provider.models.CarsForOrderBundle;
import com.zenrenix.taxophone.provider.special_transport_provider.models.CreateOrderBundleResponse;
import com.zenrenix.taxophone.provider.special_transport_provider.models.OrderBundle;
import com.zenrenix.taxophone.provider.special_transport_provider.models.JaldaToOrder;
import com.zenrenix.taxophone.provider.special_transport_provider.models.TransportItem;
import com.zenrenix.taxophone.provider.special_transport_provider.models.WorkType;
import com.zenrenix.taxophone.provider.special_transport_provider.models.bundles_history.BundlesHistoryItem;
import com.zenrenix.taxophone.provider.time_provider.models.TaxophoneTimeZone;

import app.order.OrderController;
import app.vtm.VtmGroupManager;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;

import settings.AppSettings;

import reporting.ErrorReporter;

import io.reactivex.Completable;
import io.reactivex.Flowable;
import io.reactivex.Single;

import io.reactivex.subjects.BehaviorSubject;

import client.ClientInfoManager;

import crewtypes.CrewTypeManager;

public class JaldaToController
{
    /**
     * volatile is what makes the double-checked locking in getInstance sound: without it another
     * thread could see a non-null reference to a partly built instance.
     */
    private static volatile JaldaToController instance;
    /**
     * Cached work types. Once non-empty, loadWorkTypesIfNeeded returns them without a request, and
     * findWorkType, findCurrentWorkType and filterWorkTypes search them.
     */
    private List<WorkType> workTypes;
    /**
     * Chosen work type. It is passed to validateCars, and it is cleared by clearAll,
     * clearWorkType, resetSelection, onOrderCreated and by turning destinations off.
     */
    private WorkType selectedWorkType;
    /**
     * Re-resolved from orderBundleId after every bundle load or poll, and used as the key into
     * bundleMap by getCurrentBundles and removeCurrentBundle.
     */
    private OrderBundle currentBundle;
    private boolean ready;
    private boolean destinationsEnabled;
    /**
     * Cars offered for the bundle being made. createOrder fails with "parameter error" while it is
     * null, and resetSelection nulls it after a bundle is created.
     */
    private CarsForOrderBundle carsBundle;
    /**
     * True once the last transport item is removed. setCars then empties the item list of every
     * freshly loaded cars bundle, so a selection the user emptied stays empty across reloads.
     */
    private boolean noTransportItems;
    /**
     * Id of the bundle made by createOrder or given through setOrderBundleId, with 0 for none.
     * cancelCurrentBundle, pollOrderBundles and findCurrentBundle all read it.
     */
    private long orderBundleId;
    /**
     * Replays the last cars bundle that passed validation to each new subscriber. Invalid loads
     * are never pushed here, though they still replace carsBundle.
     */
    private final BehaviorSubject<CarsForOrderBundle> cache = BehaviorSubject.create();
    /**
     * Replaced by the results of toBundleMap or mergeBundles, each of which is handed the previous
     * map.
     */
    private ConcurrentHashMap<OrderBundle, List<JaldaToOrder>> bundleMap = new ConcurrentHashMap<>();
    /**
     * Orders of a bundle fetched by loadOrdersForBundle, kept apart from bundleMap.
     */
    private List<JaldaToOrder> bundleHistory;
    private JaldaToOrder currentOrder;

    private BundlesHistoryItem historyItem;
    /**
     * Cached history. loadOrderList returns it without a request while it is non-empty.
     */
    private List<BundlesHistoryItem> orderList;
    private JaldaToOrder lastOrder;

    private final JaldaToManager manager = new JaldaToManager();

    /**
     * Source of the sequence value sent with each history request.
     */
    private final SequenceCounter counter = new SequenceCounter();

    private boolean cancelled;

    {
        cancelled = false;
    }

    private JaldaToController()
    {
    }

    /**
     * The second null check inside the lock means two threads that both pass the first check still
     * create only one instance.
     */
    public static JaldaToController getInstance()
    {
        if (instance == null)
        {
            synchronized (JaldaToController.class)
            {
                if (instance == null)
                {
                    instance = new JaldaToController();
                }
            }
        }
        return instance;
    }

    /**
     * Сброс всех параметров, которые отвечают за текущий заказ
     */
    public void clearAll()
    {
        // Only the in-progress order fields are reset here; the cars bundle, bundleMap and history
        // stay.
        orderBundleId = 0;
        currentOrder = null;
        currentBundle = null;
        selectedWorkType = null;

        // From here isActive and hasPendingNotice report false until setCancelled(false) is
        // called.
        cancelled = true;
        JaldaToUtils.resetWorkTypes(workTypes);
    }

    public void clearHistory()
    {
        // With orderList null, the next loadOrderList call fetches the history afresh.
        orderList = null;
        lastOrder = null;
        historyItem = null;
        bundleHistory = null;
    }

    public void setHistoryItem(BundlesHistoryItem historyItem)
    {
        this.historyItem = historyItem;
    }

    public BundlesHistoryItem getHistoryItem()
    {
        return historyItem;
    }

    public OrderBundle getCurrentBundle()
    {
        return currentBundle;
    }

    public JaldaToOrder getLastOrder()
    {
        return lastOrder;
    }

    public void setLastOrder(final JaldaToOrder order)
    {
        this.lastOrder = order;
    }

    public void setCurrentBundle(OrderBundle bundle)
    {
        this.currentBundle = bundle;
    }

    public void setDepartureTimezone(final TaxophoneTimeZone timezone)
    {
        // Without a selected bundle the time zone is dropped, and getDepartureTimezone then
        // returns null.
        if (currentBundle != null)
        {
            currentBundle.setDepartureTimezone(timezone);
        }
    }

    public TaxophoneTimeZone getDepartureTimezone()
    {
        if (currentBundle != null)
        {
            return currentBundle.getDepartureTimezone();
        }
        return null;
    }

    public JaldaToOrder getCurrentOrder()
    {
        return currentOrder;
    }

    public void setCurrentOrder(JaldaToOrder currentOrder)
    {
        this.currentOrder = currentOrder;
    }

    public void clearCars()
    {
        carsBundle = null;
        noTransportItems = false;
    }

    public WorkType findCurrentWorkType()
    {
        // Returns the first work type whose id equals the current bundle's type id. It returns
        // null when there is no bundle, no loaded types or no match, the same as
        // findWorkType(currentBundle).
        if (currentBundle != null && workTypes != null && !workTypes.isEmpty())
        {
            for (WorkType workType : workTypes)
            {
                if (workType != null && workType.getId() == currentBundle.getTypeId())
                {
                    return workType;
                }
            }
        }
        return null;
    }

    public void removeCurrentBundle()
    {
        // The entry goes only while an order is also selected; with no current order the call does
        // nothing.
        if (currentOrder != null && currentBundle != null && bundleMap != null)
        {
            bundleMap.remove(currentBundle);
        }
    }

    public void clearTransportItemTimes()
    {
        if (carsBundle != null)
        {
            // Only the start and finish times are cleared; the items stay in the selection, and
            // null entries are skipped.
            for (TransportItem item : carsBundle.getTransportItems())
            {
                if (item != null)
                {
                    item.finishTime = null;
                    item.startTime = null;
                }
            }
        }
    }

    public void setWorkType(WorkType workType)
    {
        this.selectedWorkType = workType;
    }

    public long getOrderBundleId()
    {
        return orderBundleId;
    }

    public void setOrderBundleId(long orderBundleId)
    {
        this.orderBundleId = orderBundleId;
    }

    public void setCancelled(boolean cancelled)
    {
        this.cancelled = cancelled;
    }

    public void setReady(boolean ready)
    {
        this.ready = ready;
    }

    public void clearWorkType()
    {
        selectedWorkType = null;
    }

    public void setDestinationsEnabled(boolean destinationsEnabled)
    {
        // Acts only on a real change, so setting the same value again neither drops the work type
        // nor wipes addresses. Turning destinations off clears the chosen work type, and turning
        // them on removes every destination address from the uncreated order.
        if (this.destinationsEnabled != destinationsEnabled)
        {
            this.destinationsEnabled = destinationsEnabled;

            if (!destinationsEnabled)
            {
                selectedWorkType = null;
            }
            else
            {
                final UncreatedOrder order = OrderController.getInstance().getUncreatedOrder();
                order.removeAllDestinationAddress();
            }
        }
    }

    /**
     * Есть загруженные виды работ - возвращаем их, нет - загружаем и запоминаем
     *
     * @return виды работ
     */
    public Single<List<WorkType>> loadWorkTypesIfNeeded()
    {
        // The same three guards open most loaders below: no sign-in, no client info or a client
        // not allowed special transport each yield an IOException before any request is made.
        if (!AppSettings.getInstance().isAuthorized())
        {
            return Single.error(new IOException("authorized users only"));
        }

        final ClientInfo clientInfo = ClientInfoManager.getInstance().getClientInfo();
        if (clientInfo == null)
        {
            return Single.error(new IOException("access restricted"));
        }

        if (!clientInfo.isCanUseJaldaTo())
        {
            return Single.error(new IOException("access restricted"));
        }

        // A non-empty cache is returned as is; an empty list counts as not loaded and is fetched
        // again.
        if (workTypes != null && !workTypes.isEmpty())
        {
            return Single.just(workTypes);
        }

        // Token and VTM key are read now on the calling thread, not inside the callable, so the
        // request uses the values current at call time.
        final String authToken = AppSettings.getInstance().getToken();
        final String vtmKey = VtmGroupManager.getInstance().getCurrentVtmKey();

        // The blocking load waits until subscription, and setWorkTypes caches the list before it
        // is emitted.
        return Single.fromCallable(() -> {
            return loadWorkTypes(authToken, vtmKey);
        }).map(this::setWorkTypes);
    }

    /**
     * @return виды работ, отфильтрованные по настройкам клиента
     */
    public List<WorkType> getFilteredWorkTypes()
    {
        // Filters the cached list itself, with the rules of filterWorkTypes.
        return filterWorkTypes(workTypes);
    }

    public Single<CreateOrderBundleResponse> createOrder()
    {
        if (!AppSettings.getInstance().isAuthorized())
        {
            return Single.error(new IOException("authorized users only"));
        }

        final ClientInfo clientInfo = ClientInfoManager.getInstance().getClientInfo();
        if (clientInfo == null)
        {
            return Single.error(new IOException("access restricted"));
        }

        if (!clientInfo.isCanUseJaldaTo())
        {
            return Single.error(new IOException("access restricted"));
        }

        // Cars must be loaded first through loadCarsForOrder. Data flagged as incorrect fails with
        // its message placed between the ^^^ markers of the error text.
        if (carsBundle == null)
        {
            return Single.error(new IOException("parameter error"));
        }

        if (carsBundle.isIncorrectData())
        {
            return Single.error(new IOException(String.format("attr error ^^^%s^^^", carsBundle.getIncorrectDataMsg())));
        }

        final String authToken = AppSettings.getInstance().getToken();
        final UncreatedOrder preform = OrderController.getInstance().getUncreatedOrder();

        // First the server creates the bundle from carsBundle, then the order's addresses are
        // saved and the response passed on, then onOrderCreated records the id. An error at any
        // step fails the Single and skips onOrderCreated.
        return Single.fromCallable(() -> createOrderBundle(authToken, preform)).flatMap(next -> {
            return saveAddresses(preform, next);
        }).map(this::onOrderCreated);
    }

    public Single<Boolean> cancelCurrentOrder()
    {
        // Captured once, so a later change of currentOrder does not alter which order this request
        // cancels.
        final JaldaToOrder currentOrder = getCurrentOrder();
        if (currentOrder == null)
        {
            ErrorReporter.getInstance().logError(OrderController.class, "Не удалось удалить заказ, так как его нет");
            return Single.error(new IllegalArgumentException("parameter error"));
        }

        final String authToken = AppSettings.getInstance().getToken();
        // Unlike the loaders, this method does not check sign-in or client access; it only
        // requires a non-empty token.
        if (authToken == null || authToken.isEmpty())
        {
            return Single.error(new IllegalArgumentException("auth token cannot be empty"));
        }

        return Single.fromCallable(() -> cancelOrder(currentOrder, authToken));
    }

    /**
     * Cancels the bundle: each of its orders not yet ended (getActiveOrders) is canceled as
     * cancelCurrentOrder cancels one; true when the server canceled every one.
     */
    public Single<Boolean> cancelCurrentBundle()
    {
        final String authToken = AppSettings.getInstance().getToken();
        // Uses orderBundleId as it stands now; with 0, loadOrderBundleItems fails with "empty
        // bundle id error" before any request. &= is not short-circuit, so every order is still
        // sent a cancel after one fails. For example, results true, false, true give false, and an
        // empty list gives true. An IOException from one cancel stops the loop and fails the
        // Single.
        return getActiveOrders(orderBundleId).map(orders -> {
            boolean canceled = true;
            for (JaldaToOrder order : orders)
            {
                canceled &= cancelOrder(order, authToken);
            }
            return canceled;
        });
    }

    public Single<CarsForOrderBundle> loadCarsForOrder()
    {
        if (!AppSettings.getInstance().isAuthorized())
        {
            return Single.error(new IOException("authorized users only"));
        }

        final ClientInfo clientInfo = ClientInfoManager.getInstance().getClientInfo();
        if (clientInfo == null)
        {
            return Single.error(new IOException("access restricted"));
        }

        if (!clientInfo.isCanUseJaldaTo())
        {
            return Single.error(new IOException("access restricted"));
        }

        final String authToken = AppSettings.getInstance().getToken();
        final String vtmKey = VtmGroupManager.getInstance().getCurrentVtmKey();
        // doOnSuccess stores the cars through setCars before any subscriber receives them.
        return Single.fromCallable(() -> loadCars(authToken, vtmKey)).doOnSuccess(next -> {
            JaldaToController.this.setCars(next);
        });
    }

    public WorkType findWorkType(OrderBundle orderBundle)
    {
        // The same id match as findCurrentWorkType, but for any given bundle.
        if (orderBundle != null && workTypes != null && !workTypes.isEmpty())
        {
            for (WorkType workType : workTypes)
            {
                if (workType != null && workType.getId() == orderBundle.getTypeId())
                {
                    return workType;
                }
            }
        }
        return null;
    }

    private CrewType findCrewType(int crewTypeId)
    {
        return JaldaToUtils.findCrewType(crewTypeId);
    }

    public boolean isReady()
    {
        return ready;
    }

    public boolean isCancelled()
    {
        return cancelled;
    }

    public int bundleMapSize()
    {
        // 0 when the map is null.
        if (bundleMap != null)
        {
            return bundleMap.size();
        }
        return 0;
    }

    public List<JaldaToOrder> getCurrentBundles()
    {
        // Each empty case returns a new list, but a found list is the map's own, so changes to it
        // show in bundleMap.
        if (bundleMap.isEmpty())
        {
            return new ArrayList<>();
        }

        if (currentBundle == null)
        {
            return new ArrayList<>();
        }

        final List<JaldaToOrder> next = bundleMap.get(currentBundle);
        if (next == null)
        {
            return new ArrayList<>();
        }

        return next;
    }

    public List<JaldaToOrder> getBundleHistory()
    {
        return bundleHistory;
    }

    public CarsForOrderBundle getCars()
    {
        return carsBundle;
    }

    public ConcurrentHashMap<OrderBundle, List<JaldaToOrder>> getBundleMap()
    {
        return bundleMap;
    }

    public List<BundlesHistoryItem> getOrderList()
    {
        return orderList;
    }

    public BehaviorSubject<CarsForOrderBundle> getCache()
    {
        return cache;
    }

    public WorkType getWorkType()
    {
        return selectedWorkType;
    }

    public Single<Map<OrderBundle, List<JaldaToOrder>>> loadOrderBundlesForPipeline()
    {
        if (!AppSettings.getInstance().isAuthorized())
        {
            return Single.error(new IOException("authorized users only"));
        }

        final ClientInfo clientInfo = ClientInfoManager.getInstance().getClientInfo();
        if (clientInfo == null)
        {
            return Single.error(new IOException("access restricted"));
        }

        if (!clientInfo.isCanUseJaldaTo())
        {
            return Single.error(new IOException("access restricted"));
        }

        final String authToken = AppSettings.getInstance().getToken();
        final String vtmKey = VtmGroupManager.getInstance().getCurrentVtmKey();

        // Fetches all the client's bundles, then rebuilds bundleMap and currentBundle through
        // mapBundles.
        return Single.fromCallable(() -> fetchBundles(authToken, vtmKey))
                .map(this::mapBundles);
    }

    private Map<OrderBundle, List<JaldaToOrder>> mapBundles(final List<OrderBundle> orderBundles)
    {
        // The previous map is handed in, and currentBundle is then looked up again by
        // orderBundleId, so it refers to an entry of the new map.
        bundleMap = JaldaToUtils.toBundleMap(orderBundles, bundleMap);
        currentBundle = JaldaToUtils.findCurrentBundle(orderBundleId, bundleMap);
        return bundleMap;
    }

    /**
     * Опрашивает сервер каждые 10 секунд и обновляет карту нарядов
     */
    public Flowable<List<OrderBundle>> pollForBundles()
    {
        if (!AppSettings.getInstance().isAuthorized())
        {
            return Flowable.error(new IOException("authorized users only"));
        }

        final ClientInfo clientInfo = ClientInfoManager.getInstance().getClientInfo();
        if (clientInfo == null)
        {
            return Flowable.error(new IOException("access restricted"));
        }

        if (!clientInfo.isCanUseJaldaTo())
        {
            return Flowable.error(new IOException("access restricted"));
        }

        final String authToken = AppSettings.getInstance().getToken();
        final String vtmKey = VtmGroupManager.getInstance().getCurrentVtmKey();
        // interval(0, 10000 ms) fires at once and then every 10 seconds, each tick fetching the
        // bundles. A failed fetch ends the Flowable with that error.
        return Flowable.interval(0L, 10000L, TimeUnit.MILLISECONDS).map(nothing -> {
            return fetchOrders(authToken, vtmKey, nothing);
        }).map(this::mapBundlesToList);
    }

    public Single<List<JaldaToOrder>> loadOrdersForBundle(final long id)
    {
        // Ids of 0 or below are rejected before any request, and no sign-in or access check is
        // made here.
        if (id <= 0)
        {
            return Single.error(new IllegalArgumentException("empty bundle id error"));
        }

        final String authToken = AppSettings.getInstance().getToken();
        final String vtmKey = VtmGroupManager.getInstance().getCurrentVtmKey();

        // The result goes to bundleHistory only; bundleMap and currentOrder are not touched.
        return Single.fromCallable(() -> fetchBundleById(id, authToken, vtmKey)).map(this::setBundleQueue);
    }

    public Single<List<BundlesHistoryItem>> loadOrderList(boolean clear)
    {
        if (!AppSettings.getInstance().isAuthorized())
        {
            return Single.error(new IOException("authorized users only"));
        }

        final ClientInfo clientInfo = ClientInfoManager.getInstance().getClientInfo();
        if (clientInfo == null)
        {
            return Single.error(new IOException("access restricted"));
        }

        if (!clientInfo.isCanUseJaldaTo())
        {
            return Single.error(new IOException("access restricted"));
        }

        final String authToken = AppSettings.getInstance().getToken();
        final String vtmKey = VtmGroupManager.getInstance().getCurrentVtmKey();

        // With clear set, the cached list is emptied in place, so the check below falls through to
        // a fetch. Any caller holding the same list object sees it emptied too.
        if (clear && orderList != null)
        {
            orderList.clear();
        }

        if (orderList != null && !orderList.isEmpty())
        {
            return Single.just(orderList);
        }

        // Each fetch takes the next counter value, and setOrderCache caches the result before it
        // is emitted.
        return Single.fromCallable(() -> fetchHistory(authToken, vtmKey)).map(this::setOrderCache);
    }

    public Single<List<JaldaToOrder>> loadOrderBundleItems(final long id)
    {
        if (id <= 0)
        {
            return Single.error(new IllegalArgumentException("empty bundle id error"));
        }

        final String authToken = AppSettings.getInstance().getToken();
        final String vtmKey = VtmGroupManager.getInstance().getCurrentVtmKey();

        // The fetched orders are merged into bundleMap under this id, and currentOrder is then
        // picked again.
        return Single.fromCallable(() -> fetchBundleOrders(id, authToken, vtmKey)).map(next -> applyBundleList(id, next));
    }

    /**
     * The bundle's orders, loaded as loadOrderBundleItems does, less those ended (finished or
     * aborted): an empty list once every order of it is over.
     */
    public Single<List<JaldaToOrder>> getActiveOrders(final long id)
    {
        // Null entries and completed orders are dropped. For example, orders A done, B running and
        // C done give [B].
        return loadOrderBundleItems(id).map(orders -> {
            final List<JaldaToOrder> active = new ArrayList<>();
            for (JaldaToOrder order : orders)
            {
                if (order != null && !order.isOrderCompleted())
                {
                    active.add(order);
                }
            }
            return active;
        });
    }

    public Flowable<List<JaldaToOrder>> pollOrderBundles()
    {
        // No sign-in or access check is made. Token and key are fixed for the poll's lifetime,
        // while fetchOrderBundles reads orderBundleId afresh on every tick.
        final String authToken = AppSettings.getInstance().getToken();
        final String vtmKey = VtmGroupManager.getInstance().getCurrentVtmKey();

        return Flowable.interval(0L, 10000L, TimeUnit.MILLISECONDS).map(next -> {
            return fetchOrderBundles(authToken, vtmKey, next);
        }).map(this::applyCurrentOrders);
    }

    public void removeTransportItem(TransportItem item)
    {
        // A null item removes nothing but still recomputes the flag, and nothing happens at all
        // while no cars are loaded.
        if (carsBundle != null)
        {
            final List<TransportItem> list = carsBundle.getTransportItems();
            if (item != null)
            {
                list.remove(item);
            }
            noTransportItems = list.isEmpty();
        }
    }

    public void addTransportItem(final int crewId)
    {
        if (carsBundle != null)
        {
            final List<TransportItem> list = carsBundle.getTransportItems();
            // An unknown crew id adds no item; the flag is still recomputed from the list.
            final CrewType type = findCrewType(crewId);
            if (type != null)
            {
                list.add(new TransportItem(type));
            }
            noTransportItems = list.isEmpty();
        }
    }

    public boolean isDestinationsEnabled()
    {
        return destinationsEnabled;
    }

    public Completable createSyncCompletable()
    {
        // Syncs currentOrder on subscription, and ensureTimeSet runs only after the sync succeeds.
        return Completable.fromAction(this::syncOrder).doOnComplete(JaldaToController::ensureTimeSet);
    }

    public Single<Boolean> checkAvailability()
    {
        if (!AppSettings.getInstance().isAuthorized())
        {
            return Single.error(new IOException("authorized users only"));
        }

        final ClientInfo clientInfo = ClientInfoManager.getInstance().getClientInfo();
        if (clientInfo == null)
        {
            return Single.error(new IOException("access restricted"));
        }

        if (!clientInfo.isCanUseJaldaTo())
        {
            return Single.error(new IOException("access restricted"));
        }

        final String authToken = AppSettings.getInstance().getToken();
        final String vtmKey = VtmGroupManager.getInstance().getCurrentVtmKey();

        // Calls the private overload with the token and key read above.
        return Single.fromCallable(() -> checkAvailability(authToken, vtmKey));
    }

    public boolean isJaldaToAvailable()
    {
        final ClientInfo clientInfo = ClientInfoManager.getInstance().getClientInfo();
        if (clientInfo == null)
        {
            return false;
        }

        // Both the client's permission and the crew type setting must be on; with no client info
        // the answer is false. No sign-in check is made.
        return clientInfo.isCanUseJaldaTo()
                && CrewTypeManager.getInstance().isJaldaToEnabled();
    }

    private Boolean checkAvailability(final String authToken, final String vtmKey) throws IOException
    {
        return manager.checkAvailability(authToken, vtmKey);
    }

    private static CarsForOrderBundle loadCars(final String authToken, final String vtmKey) throws IOException
    {
        return JaldaToLoader.loadCars(authToken, vtmKey);
    }

    private void setCars(final CarsForOrderBundle cars)
    {
        // Only valid cars reach the cache, but carsBundle takes every load, valid or not.
        if (isCarsValid(cars))
        {
            cache.onNext(cars);
        }
        carsBundle = cars;
        // Keeps a selection the user emptied empty after a reload.
        if (noTransportItems)
        {
            carsBundle.getTransportItems().clear();
        }
    }

    private boolean isCarsValid(final CarsForOrderBundle cars)
    {
        final UncreatedOrder order = OrderController.getInstance().getUncreatedOrder();
        // Validity depends on the uncreated order and selectedWorkType as they stand at this
        // moment.
        return JaldaToUtils.validateCars(cars, order, selectedWorkType);
    }

    private CreateOrderBundleResponse createOrderBundle(final String authToken, final UncreatedOrder order) throws
            IOException
    {
        // carsBundle is read when the callable runs, not when createOrder was called.
        return manager.createOrderBundle(authToken, order, carsBundle);
    }

    private static Single<CreateOrderBundleResponse> saveAddresses(final UncreatedOrder order, CreateOrderBundleResponse response)
    {
        return SavedAddressesProvider.getInstance().saveAddresses(order.getAddresses(), response);
    }

    private CreateOrderBundleResponse onOrderCreated(final CreateOrderBundleResponse response)
    {
        // A success flag and a positive id are both needed. Otherwise the response passes through
        // unchanged and the selection stays.
        if (response.isResultSuccess() && response.getOrderBundleId() > 0)
        {
            orderBundleId = response.getOrderBundleId();
            // если бандл создался, то предварительно выбранные машины и вид работ использовать больше нельзя
            selectedWorkType = null;
            // Drops the cars, the ready flag and the empty-selection flag.
            resetSelection();
        }

        return response;
    }

    private List<WorkType> setWorkTypes(List<WorkType> workTypes)
    {
        this.workTypes = workTypes;
        return workTypes;
    }

    private void syncOrder() throws IOException
    {
        manager.syncOrder(currentOrder);
    }

    private static void ensureTimeSet()
    {
        // When the VTM manager reports the end is not within a minute, the end time is set to now
        // in milliseconds.
        final boolean tickTime = VtmGroupManager.getInstance().isEndWithinMinute();
        if (!tickTime)
        {
            final Date now = new Date();
            VtmGroupManager.getInstance().setEndTime(now.getTime());
        }
    }

    private Boolean cancelOrder(final JaldaToOrder order, final String authToken) throws IOException
    {
        return manager.cancelOrder(order, authToken);
    }

    private static List<WorkType> loadWorkTypes(String authToken, String vtmKey) throws IOException
    {
        return JaldaToLoader.loadWorkTypes(authToken, vtmKey);
    }

    private List<OrderBundle> fetchBundles(final String authToken, final String vtmKey) throws IOException
    {
        return manager.fetchBundles(authToken, vtmKey);
    }

    private List<OrderBundle> fetchOrders(final String authToken, final String vtmKey, final Long nothing) throws
            IOException
    {
        return manager.fetchBundles(authToken, vtmKey);
    }

    private List<OrderBundle> mapBundlesToList(final List<OrderBundle> bundles)
    {
        // The same update as mapBundles, but it emits the keys copied into a new list. That
        // snapshot does not follow later changes to the map, though the bundles in it are shared.
        bundleMap = JaldaToUtils.toBundleMap(bundles, bundleMap);
        currentBundle = JaldaToUtils.findCurrentBundle(orderBundleId, bundleMap);
        return new ArrayList<>(bundleMap.keySet());
    }

    private void resetSelection()
    {
        selectedWorkType = null;
        noTransportItems = false;
        carsBundle = null;
        ready = false;
    }

    public List<WorkType> filterWorkTypes(List<WorkType> list)
    {
        final ClientInfo clientInfo = ClientInfoManager.getInstance().getClientInfo();
        if (clientInfo == null)
        {
            // The list is returned unfiltered when client info is missing, when nothing is cached,
            // or when the input or the client's type filter is empty.
            return list;
        }

        if (workTypes == null)
        {
            return list;
        }

        final List<Integer> orderBundleTypeFilter = clientInfo.getCrewOrderBundleTypeFilter();
        if (list == null || list.isEmpty() || orderBundleTypeFilter.isEmpty())
        {
            return list;
        }

        // The result is built from the cached work types, keeping each whose id is in the filter.
        // For example, filter [2, 5] and cached ids 1, 2, 3 give only type 2.
        final List<WorkType> result = new ArrayList<>();
        for (WorkType workType : workTypes)
        {
            if (workType == null)
            {
                continue;
            }

            if (orderBundleTypeFilter.contains(workType.getId()))
            {
                result.add(workType);
            }
        }

        return result;
    }

    private int nextCounterValue()
    {
        return counter.next();
    }

    private List<BundlesHistoryItem> fetchHistory(final String authToken, final String vtmKey) throws IOException
    {
        // Each history request takes the next sequence value.
        return manager.fetchHistory(nextCounterValue(), authToken, vtmKey);
    }

    private List<BundlesHistoryItem> setOrderCache(List<BundlesHistoryItem> orderList)
    {
        this.orderList = orderList;
        return orderList;
    }

    private List<JaldaToOrder> fetchOrderBundles(final String authToken, final String vtmKey,
                                                          final Long nothing) throws IOException
    {
        // orderBundleId is read on every tick, so a newly created bundle is polled without
        // restarting the stream.
        return manager.fetchBundleOrders(orderBundleId, authToken, vtmKey);
    }

    private List<JaldaToOrder> applyCurrentOrders(List<JaldaToOrder> list)
    {
        // Orders are merged under the current orderBundleId, and currentOrder is then picked again
        // from the map, the current bundle and the previous order.
        bundleMap = JaldaToUtils.mergeBundles(list, bundleMap, orderBundleId);
        currentOrder = JaldaToUtils.findCurrentOrder(bundleMap, currentBundle, currentOrder);
        return list;
    }

    private List<JaldaToOrder> applyBundleList(long id, List<JaldaToOrder> list)
    {
        bundleMap = JaldaToUtils.mergeBundles(list, bundleMap, id);
        // Same as applyCurrentOrders, but the orders are merged under the given id.
        currentOrder = JaldaToUtils.findCurrentOrder(bundleMap, currentBundle, currentOrder);
        return list;
    }

    private List<JaldaToOrder> setBundleQueue(final List<JaldaToOrder> list)
    {
        this.bundleHistory = list;
        return list;
    }

    private List<JaldaToOrder> fetchBundleById(final long id, final String authToken, final String vtmKey)
            throws IOException
    {
        return manager.fetchBundleOrders(id, authToken, vtmKey);
    }

    private List<JaldaToOrder> fetchBundleOrders(final long id, final String authToken, final String vtmKey)
            throws IOException
    {
        return manager.fetchBundleOrders(id, authToken, vtmKey);
    }


    /**
     * Finishes the current order of the bundle once the client is out of the car. Emits whether
     * the server finished it; fails with "parameter error" when no order is selected.
     */
    public Single<Boolean> finishBundleOrder()
    {
        // Captured at call time, so a later change of currentOrder does not alter which order is
        // finished. No sign-in check is made, and the token is passed as read.
        final JaldaToOrder order = getCurrentOrder();
        if (order == null)
        {
            return Single.error(new IllegalArgumentException("parameter error"));
        }

        final String authToken = AppSettings.getInstance().getToken();
        return Single.fromCallable(() -> manager.finishOrder(order, authToken));
    }

    /**
     * The special transport orders of all loaded bundles that have not ended yet.
     */
    public int getOrdersCount()
    {
        // Counts across every bundle in the map, skipping nulls and completed orders; an empty map
        // gives 0. For example, bundles with 3 and 1 orders, one of them finished, give 3.
        int count = 0;
        for (List<JaldaToOrder> orders : bundleMap.values())
        {
            for (JaldaToOrder order : orders)
            {
                if (order != null && !order.isOrderCompleted())
                {
                    count++;
                }
            }
        }
        return count;
    }

    /**
     * With true, the bundles and orders loaded so far are dropped as stale, so the next load
     * fills them afresh and nothing old is shown meanwhile.
     */
    public void setNeedsReload(boolean needsReload)
    {
        if (needsReload)
        {
            // Cleared in place, so a map reference obtained earlier from getBundleMap is emptied
            // as well. currentBundle is kept, and false does nothing.
            bundleMap.clear();
            currentOrder = null;
        }
    }


    /** The bundle, not a taxi order, is the order in focus: back from other screens leads to it. */
    private boolean bundleActive = true;

    /**
     * While false, getActiveBundle returns null whatever bundle is selected.
     */
    public void setBundleActive(boolean active)
    {
        bundleActive = active;
    }

    /**
     * The selected bundle while it is in focus and still running (new, or with an order not
     * ended yet); null otherwise.
     */
    public OrderBundle getActiveBundle()
    {
        if (!bundleActive || currentBundle == null)
        {
            return null;
        }
        // A new bundle counts as running without looking at its orders.
        if (currentBundle.isNew())
        {
            return currentBundle;
        }
        // Otherwise it needs an order not yet completed in the map's list for the bundle. With all
        // orders completed, or none loaded, the result is null.
        for (JaldaToOrder order : getCurrentBundles())
        {
            if (order != null && !order.isOrderCompleted())
            {
                return currentBundle;
            }
        }
        return null;
    }

    /**
     * Special transport is being ordered or followed: a bundle is current and was not cancelled.
     * The map then shows the bundle instead of the taxis around.
     */
    public boolean isActive()
    {
        // cancelled is set by clearAll and cleared only through setCancelled(false).
        return currentBundle != null && !cancelled;
    }


    /**
     * The cars chosen for the bundle being made.
     */
    public int getSelectedCount()
    {
        // 0 while no cars are loaded or the item list is null, including after a successful
        // createOrder has dropped the cars.
        return carsBundle != null && carsBundle.getTransportItems() != null ? carsBundle.getTransportItems().size() : 0;
    }

    /**
     * A bundle of the client is under way and not cancelled: the main screen shows its badge.
     */
    public boolean hasPendingNotice()
    {
        // Same condition as isActive.
        return currentBundle != null && !cancelled;
    }

    /**
     * Special transport is on with a work type chosen: the map pin is drawn highlighted.
     */
    public boolean isPinHighlighted()
    {
        // Both are needed: turning destinations off also clears the work type, so the pin is then
        // never highlighted.
        return destinationsEnabled && selectedWorkType != null;
    }

    /**
     * The client's bundles may be loaded: a signed-in client allowed special transport.
     */
    public boolean canRequestMap()
    {
        final ClientInfo clientInfo = ClientInfoManager.getInstance().getClientInfo();
        // The same three checks that guard the loaders, returned as a boolean instead of an error.
        return AppSettings.getInstance().isAuthorized() && clientInfo != null && clientInfo.isCanUseJaldaTo();
    }
}
