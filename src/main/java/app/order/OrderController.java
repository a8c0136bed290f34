/*
 * Keeps the app-wide state of taxi orders in one lazily created singleton: the order being
 * composed (UncreatedOrder), the store of created orders with its active one (CreatedOrders), and
 * an editable copy of the active order (UpdatedOrder). Cost estimates are built from the composed
 * order by buildPreliminaryCostRequest and priced by PreliminaryCostCalculator; createOrder sends
 * the composed order, saves its addresses and makes the new order active. observeOrderStates and
 * processOrderState merge each polled server state into the active order through applyOrderState,
 * which carries over what only the client knows and then rebuilds the editable copy. Per-order
 * flags (rated, paid, shared, notes, create time) go to PendingIdsStore under the order id and the
 * user key. Most network calls are wrapped in RxJava sources that capture the token or ids when
 * the method is called but only reach the server on subscription.
 */
package app.order;

import analytics.AnalyticsTracker;

import android.content.Context;
import android.location.Location;
import android.net.Uri;
import android.os.BaseBundle;
import android.os.Bundle;
import android.text.TextUtils;

import api.ApiProvider;

import app.jaldato.JaldaToController;

import client.ClientInfoManager;

import com.google.android.gms.maps.model.LatLng;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.zenrenix.taxophone.R;
import com.zenrenix.taxophone.TaxophoneApplication;
import com.zenrenix.taxophone.provider.application_provider.models.ApiVersion;
import com.zenrenix.taxophone.provider.client_info_provider.models.ClientInfo;
import com.zenrenix.taxophone.provider.crew_types_provider.models.CrewType;
import com.zenrenix.taxophone.provider.crew_types_provider.models.ListCrewTypes;
import com.zenrenix.taxophone.provider.crews_provider.models.CrewInfo;
import com.zenrenix.taxophone.provider.order_provider.internal.ChatManager;
import com.zenrenix.taxophone.provider.order_provider.internal.CreationStateHolder;
import com.zenrenix.taxophone.provider.order_provider.internal.CrewCostHelper;
import com.zenrenix.taxophone.provider.order_provider.internal.CrewTrackMerger;
import com.zenrenix.taxophone.provider.order_provider.internal.ExistingOrderProvider;
import com.zenrenix.taxophone.provider.order_provider.internal.OrderHelper;
import com.zenrenix.taxophone.provider.order_provider.internal.OrderManager;
import com.zenrenix.taxophone.provider.order_provider.internal.OrderRemoteApi;
import com.zenrenix.taxophone.provider.order_provider.internal.OrderRequestHelper;
import com.zenrenix.taxophone.provider.order_provider.internal.OrderRequestErrors;
import com.zenrenix.taxophone.provider.order_provider.internal.OrderStateFetcher;
import com.zenrenix.taxophone.provider.order_provider.internal.OrderUtils;
import com.zenrenix.taxophone.provider.order_provider.internal.PreliminaryCostCalculator;
import com.zenrenix.taxophone.provider.order_provider.internal.UriParser;
import com.zenrenix.taxophone.provider.order_provider.models.address_models.AddressAfterCreating;
import com.zenrenix.taxophone.provider.order_provider.models.address_models.AddressBeforeCreating;
import com.zenrenix.taxophone.provider.order_provider.models.address_models.AddressIndex;
import com.zenrenix.taxophone.provider.order_provider.models.auction.AuctionRequestParam;
import com.zenrenix.taxophone.provider.order_provider.models.order_models.ChatMessage;
import com.zenrenix.taxophone.provider.order_provider.models.order_models.CreatedOrder;
import com.zenrenix.taxophone.provider.order_provider.models.order_models.CreatedOrders;
import com.zenrenix.taxophone.provider.order_provider.models.order_models.FinishOrderAnswer;
import com.zenrenix.taxophone.provider.order_provider.models.order_models.UncreatedOrder;
import com.zenrenix.taxophone.provider.order_provider.models.order_models.UncreatedOrderTemplate;
import com.zenrenix.taxophone.provider.order_provider.models.order_models.UpdatedOrder;
import com.zenrenix.taxophone.provider.order_provider.models.order_models.create_order_request.OrderForCreatingResponse;
import com.zenrenix.taxophone.provider.order_provider.models.order_models.get_order_state_request.OrderForStateResponse;
import com.zenrenix.taxophone.provider.order_provider.models.preliminary_cost_calculating_models.OrderPreliminaryCostRequest;
import com.zenrenix.taxophone.provider.order_provider.models.preliminary_cost_calculating_models.OrderPreliminaryInfo;
import com.zenrenix.taxophone.provider.payment_provider.models.CardForStorage;
import com.zenrenix.taxophone.provider.payment_provider.models.DeviceInfo;
import com.zenrenix.taxophone.provider.payment_provider.models.PaymentOptions;
import com.zenrenix.taxophone.provider.requirements_provider.models.Requirement;
import com.zenrenix.taxophone.provider.saved_addresses_provider.SavedAddressesProvider;
import com.zenrenix.taxophone.provider.time_provider.models.TaxophoneTimeZone;
import com.zenrenix.taxophone.provider.vtm_group_provider.models.CityInfo;
import com.zenrenix.taxophone.utils.ICoordinated;
import com.zenrenix.taxophone.view.view.main_menu.MenuSelectPreOrderView;
import com.zenrenix.taxophone.view.view.models.MapGeoPosition;
import com.zenrenix.taxophone.view.view.select_crew.ChatView;

import features.FeatureFlags;
import ac.PendingIdsStore;

import crews.CrewsManager;

import crewtypes.CrewTypeManager;

import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.Locale;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

import reporting.ErrorReporter;

import app.map.MapSettings;

import network.ApiException;

import payments.PaymentsController;

import config.MapConfig;

import io.reactivex.Flowable;
import io.reactivex.Observable;
import io.reactivex.Single;
import io.reactivex.SingleSource;

import io.reactivex.subjects.BehaviorSubject;

import referral.ReferralInfo;

import requirements.RequirementsManager;

import routes.RouteManager;

import session.SessionManager;

import settings.AppSettings;

import io.reactivex.disposables.CompositeDisposable;

import time.TimeProvider;

import df.CollectionUtils;
import util.DateUtils;
import util.DistanceUtils;
import geo.GeoUtils;
import df.MathUtils;
import payment.checkout.PaymentCoordinator;
import app.system.SystemStatus;
import preferences.PreferenceStorage;
import app.markers.AddressType;
import config.ConfigManager;
import geocoding.GeocodingService;
import preferences.AppPreferences;
import com.zenrenix.taxophone.provider.order_provider.internal.OrderRequest;
import com.zenrenix.taxophone.provider.payment_provider.models.CreateInvoiceParam;
import com.zenrenix.taxophone.provider.order_provider.internal.OrderAttributes;
import modes.OrderMode;
import com.zenrenix.taxophone.provider.order_provider.internal.OrderState;
import com.zenrenix.taxophone.provider.order_canceling_provider.models.OrderCancelReason;
import com.google.gson.Gson;
import api.ApiClient;
import java.util.HashMap;
import java.util.Map;

public class OrderController {

    /**
     * Set once under the class lock in getInstance; volatile, so a thread that reads it as
     * non-null also sees the instance fully built by its constructor.
     */
    private static volatile OrderController instance;
    /**
     * Addresses parked by cachePendingAddresses; the constructor of the next instance puts them
     * into its composed order and sets this back to null, so they are used only once.
     */
    private static List pendingAddresses;
    /**
     * Departure zone parked by cachePendingTimezone; it is applied only together with a non-empty
     * list of pending addresses, never on its own.
     */
    private static TaxophoneTimeZone pendingTimezone;
    private boolean orderOptionsShown;
    private boolean submitted;
    private UpdatedOrder updatedOrder;
    private CreationStateHolder creationState;
    /**
     * Whether the last polled state carried crew key points or, failing those, crew coordinates;
     * set only through updateCrewTrackState.
     */
    private boolean crewTracksPresent;
    /**
     * Polls in a row that came without crew tracks. One poll with tracks puts it back to 0;
     * isCrewRouteRequired reacts when it reaches 1 and isCrewTrackLost when it reaches 3.
     */
    private int failedAttempts;
    private boolean requirementsUpdated;
    /**
     * Copies of addresses set aside by saveAndClearAddresses or handed in through
     * setSavedAddresses; restoreSavedAddresses and restoreFirstSavedAddress put them back into the
     * composed order and empty the list.
     */
    protected List savedAddresses;
    /**
     * Finish time given to setOrderFinishTime; isOrderFinishedLongAgo falls back to it when the
     * active order has no finish time of its own.
     */
    private String orderFinishTime;
    private AddressBeforeCreating firstSavedAddress;
    private AddressBeforeCreating secondSavedAddress;
    /**
     * The state last seen by onOrderStateChanged; the cancel, confirm and progress checks read it
     * through getOrderStateText rather than from the order.
     */
    private String orderState;
    private boolean orderEditing;
    private boolean orderCreating;
    private boolean orderChanged;
    private boolean stopsExist;
    /**
     * Text kept by setCachedDate; getOrderDate passes it through
     * CrewTrackMerger.clampTimeToOneMinuteAgo and stores the result back here.
     */
    private String lastUpdateTime;
    private boolean selectedCrewShown;
    private boolean crewListShown;
    /**
     * Holds the value given to setPendingOrderId and returned by getPendingOrderId; resetState
     * sets it back to 0.
     */
    private long updateDelay;
    private boolean returnRoute;
    private String errorMessage = "";
    private String addressErrorText = "";
    /**
     * -1 means that no address row is selected; onAddressesSwapped and onDestinationCleared put it
     * back to -1.
     */
    private int selectedPosition = -1;
    /**
     * Both estimate subjects are handed to UncreatedOrder.setPreliminaryInfo, which publishes on
     * them; as BehaviorSubjects they replay the latest estimate to every new subscriber, and
     * hasCostParameters reads the last value directly.
     */
    private final BehaviorSubject<OrderPreliminaryInfo> costSubject = BehaviorSubject.create();
    private final BehaviorSubject<OrderPreliminaryInfo> preliminarySubject = BehaviorSubject.create();
    /**
     * Emits the editable copy only at the moment one appears where there was none; see
     * setOrderUpdated.
     */
    private final BehaviorSubject<UpdatedOrder> updatedOrderSubject = BehaviorSubject.create();
    private final BehaviorSubject<Boolean> orderSubject = BehaviorSubject.create();
    /**
     * Collects the crew photo loads and background order refreshes so clearDisposables can stop
     * them all at once.
     */
    private final CompositeDisposable disposables = new CompositeDisposable();
    private boolean requestFlag = false;
    private UncreatedOrder uncreatedOrder = new UncreatedOrder();
    /**
     * Shared store of created orders and of the active one; nearly every getter in this class
     * reads the active order from it.
     */
    private CreatedOrders createdOrders = CreatedOrders.getInstance();
    private OrderManager orderManager = new OrderManager();
    private ChatManager chatManager = new ChatManager();
    private CrewCostHelper costCalculator = new CrewCostHelper();
    private ExistingOrderProvider existingOrderProvider = new ExistingOrderProvider();
    private OrderRequestHelper orderRequestHelper = new OrderRequestHelper();

    /**
     * Picks up the addresses, and then the zone, parked by the static cache methods, so a newly
     * built instance starts with the order the previous one was composing. Both static fields are
     * emptied after use, so a later instance does not apply them again.
     */
    private OrderController() {
        List list = pendingAddresses;
        if (list != null && !list.isEmpty()) {
            uncreatedOrder.setAddresses(pendingAddresses);
            pendingAddresses = null;
            TaxophoneTimeZone zone = pendingTimezone;
            if (zone != null) {
                uncreatedOrder.setDepartureTimezone(zone);
                pendingTimezone = null;
            }
        }
    }

    /**
     * Processes every stored-order response on the io scheduler: pre-orders receive their
     * departure zone from TimeProvider, other responses pass unchanged, and all of them are
     * gathered into one list for refreshOrders.
     */
    private SingleSource loadOrderStates(List orders) {
        return Flowable.fromIterable(orders)
                .subscribeOn(io.reactivex.schedulers.Schedulers.io())
                .map(response -> applyPriorTimezone((OrderForStateResponse) response))
                .toList();
    }

    /**
     * Compares two points after MathUtils.round(…, 6) on latitude and longitude. A null side
     * answers false, but when either side lacks coordinates the answer is true, so a missing point
     * does not stop copyDepartureTimezone from carrying a zone over.
     */
    private boolean isSameLocation(ICoordinated left, ICoordinated right) {
        if (left == null || right == null) {
            return false;
        }
        if (left.withCoordinates() && right.withCoordinates()) {
            return MathUtils.round(left.getLatitude(), 6) == MathUtils.round(right.getLatitude(), 6)
                    && MathUtils.round(left.getLongitude(), 6) == MathUtils.round(right.getLongitude(), 6);
        } else {
            return true;
        }
    }

    /**
     * Replaces the store's orders and hands back the very list it was given, so refreshOrders
     * continues with the processed responses.
     */
    private List storeOrders(List input) {
        createdOrders.set(input);
        return input;
    }

    /**
     * Replaces the store's orders like storeOrders but returns the store's own list after the set;
     * observeOrders passes that list on to its subscribers.
     */
    private List storeAndGetOrders(List input) {
        createdOrders.set(input);
        return createdOrders.getOrders();
    }

    private ArrayList loadOrderHistory(long id) {
        return orderManager.getOrderHistory(id);
    }

    /**
     * Keeps only the requirement objects whose "id" matches a requirement RequirementsManager
     * knows. With a null or empty array, or when no known list exists, the input is returned
     * unchanged. Example: objects with ids 3 and 9 and only 3 known give an array holding just the
     * id-3 object.
     */
    private JsonArray filterValidRequirements(JsonArray source) {
        List<Requirement> validRequirements = RequirementsManager.getInstance().getRequirements(Boolean.FALSE);
        if (source != null && source.size() > 0 && validRequirements != null) {
            JsonArray output = new JsonArray();
            for (int index = 0, length = source.size(); index < length; index++) {
                JsonElement element = source.get(index);
                // JSON nulls are skipped, and an object without an "id" member is dropped rather
                // than kept.
                if (element != null && !element.isJsonNull()) {
                    JsonElement idElement = element.getAsJsonObject().get("id");
                    if (idElement != null) {
                        int id = idElement.getAsInt();
                        // an element is kept once if any known requirement has its id
                        for (Requirement current : validRequirements) {
                            if (current != null && current.getRequirementId() == id) {
                                output.add(element);
                                break;
                            }
                        }
                    }
                }
            }
            return output;
        } else {
            return source;
        }
    }

    /**
     * Reads the active order through getInstance: it must be allowed to combine and already be
     * part of a combined trip. The editing, refusal and payment checks refuse such orders.
     */
    private boolean isCombinedOrder() {
        CreatedOrder lastOrder = getInstance().getActiveOrder();
        return lastOrder != null && lastOrder.isCanBeCombined() && lastOrder.isPartOfCombined();
    }

    private OrderForStateResponse processOrderState(OrderForStateResponse orderState) {
        // The order screen polls by id: the state's route becomes the order's track, and the
        // crew's new key points join the track its map marker follows (as applyOrderState does).
        CreatedOrder order = getActiveOrder();
        if (order != null && orderState.getRoute() != null && isRouteRefreshNeeded()) {
            order.setTrack(orderState.getRoute());
        }
        updateCrewOrderInfo(order, new CreatedOrder(orderState));
        // A prior order keeps its departure's zone, as applyOrderState keeps it, so its time is
        // told by the departure's clock.
        TaxophoneTimeZone zone = applyPriorTimezone(orderState).getDepartureTimezone();
        if (order != null && zone != null) {
            order.setDepartureTimezone(zone);
        }
        // The response returned is what OrderManager.applyState hands back, after the active
        // order's track, crew points and zone were updated above.
        return orderManager.applyState(orderState);
    }

    /**
     * Server time one minute in the past; getOrderDate formats it when no time has been cached
     * yet.
     */
    private Date getRecentTimeBoundary() {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(TimeProvider.getInstance().toServerTime(new Date()));
        calendar.add(Calendar.SECOND, -60);
        return calendar.getTime();
    }

    private String fetchOrderDetails(CreatedOrder order) throws IOException {
        return orderManager.fetchOrderDetailsById(order.getOrderId());
    }

    /**
     * Double-checked creation: the unlocked read is the fast path once the instance exists, and
     * the second read under the class lock keeps two threads from each building an instance.
     */
    public static OrderController getInstance() {
        if (instance == null) {
            synchronized (OrderController.class) {
                if (instance == null) {
                    instance = new OrderController();
                }
            }
        }
        return instance;
    }

    /**
     * Builds a new CreatedOrder from a polled state and makes it the store's active order,
     * carrying over what the server does not send back: crew photos, refused crews, the corrected
     * create time, finish answers, the departure zone, the track and the user-set locations. Every
     * getActiveOrder() before createdOrders.set below still reads the previous order, so those
     * comparisons run old against new. With a null response nothing changes and the current active
     * order is returned.
     */
    private CreatedOrder applyOrderState(OrderForStateResponse rawOrder) throws ParseException {
        if (rawOrder != null) {
            // Payment options follow the bill, auto-payment and client name of every poll, before
            // the order itself is touched.
            PaymentsController.getInstance().getPaymentOptions()
                    .updateFromNewState(rawOrder.getBill(), rawOrder.getAutoPayment(), rawOrder.getClientName());
            CreatedOrder newOrder = new CreatedOrder(rawOrder);
            CreatedOrder active = createdOrders.getActive();
            LatLng currentReleasePoint = null;
            // Car photo of the crew assigned to the previous order; replaced below by the picked
            // crew's photo once the order is past "new".
            String assignedCrewImage = active != null && createdOrders.getActive().getAssignedCrew() != null
                    ? createdOrders.getActive().getAssignedCrew().getCarPhoto() : null;
            List refusedList;
            // Refused crews are known only on the client, so the previous list is copied before
            // the new order replaces the old one; an empty list is treated like none.
            if (createdOrders.getActive() != null && createdOrders.getActive().getRefusedList() != null
                    && !createdOrders.getActive().getRefusedList().isEmpty()) {
                refusedList = new ArrayList<>(createdOrders.getActive().getRefusedList());
            } else {
                refusedList = null;
            }

            // Once the previous order is past "new", the crew the client picked lends its car
            // photo and crew group to the assigned crew when the crew ids match, and its driver
            // photo when the driver ids match.
            if (createdOrders.getActive() != null && createdOrders.getActive().getState() != null
                    && !createdOrders.getActive().getState().equals("new")) {
                CrewInfo selectedCrewInfo = getInstance().getSelectedCrew();
                String driverPhoto;
                if (selectedCrewInfo != null) {
                    driverPhoto = selectedCrewInfo.getDriverPhoto();
                    assignedCrewImage = selectedCrewInfo.getCarPhoto();
                } else {
                    driverPhoto = null;
                }
                if (newOrder.getAssignedCrew() != null && selectedCrewInfo != null
                        && selectedCrewInfo.getId() == newOrder.getAssignedCrew().getId()) {
                    newOrder.getAssignedCrew().setCarPhoto(assignedCrewImage);
                    newOrder.getAssignedCrew().setCrewGroupId(rawOrder.getCrewGroup());
                }
                if (newOrder.getAssignedCrew() != null && selectedCrewInfo != null
                        && selectedCrewInfo.getDriverId() == newOrder.getAssignedCrew().getDriverId()) {
                    newOrder.getAssignedCrew().setDriverPhoto(driverPhoto);
                }
            }
            if (createdOrders.getActive() != null && createdOrders.getActive().getCorrectedOrderCreateTime() != null) {
                newOrder.setCorrectedOrderCreateTime(createdOrders.getActive().getCorrectedOrderCreateTime());
            }

            if (refusedList != null && !refusedList.isEmpty()) {
                newOrder.setRefusedList(refusedList);
            }
            // Finish answers already chosen on the previous active order are carried to the new
            // one.
            List finishOrderAnswers = getInstance().getFinishOrderAnswers(false);
            if (finishOrderAnswers != null) {
                newOrder.setFinishOrderAnswers(finishOrderAnswers);
            }

            // The new order first takes the zone of the previous or composed order at the same
            // departure, then loses it again if the departure point moved.
            copyDepartureTimezone(newOrder);
            resetTimezoneIfChanged(getActiveOrder(), newOrder);

            // A location with a zero latitude or a zero longitude is treated as unset and is not
            // copied; the same rule applies to the specified location further down.
            Location correctedLocation = getCorrectedLocation();
            if (correctedLocation != null && correctedLocation.getLatitude() != 0.0
                    && correctedLocation.getLongitude() != 0.0) {
                newOrder.setCorrectedLocation(correctedLocation);
            }

            // While a track is still wanted (isRouteRefreshNeeded), the route in the response
            // becomes the previous order's track, so the copy step below can hand it to the new
            // order.
            if (rawOrder.getRoute() != null && isRouteRefreshNeeded() && getActiveOrder() != null) {
                getActiveOrder().setTrack(rawOrder.getRoute());
            }

            // An unchanged route keeps the previous track; a changed one clears the track and sets
            // needToGetOrderTrack so a new one is fetched. The addresses-changed flag is worked
            // out against the previous order here too.
            if (getActiveOrder() != null) {
                boolean routeChanged = isRouteChanged(getActiveOrder(), newOrder);
                if (!routeChanged) {
                    newOrder.setTrack(getActiveOrder().getTrack());
                } else {
                    newOrder.setTrack(null);
                    newOrder.setNeedToGetOrderTrack(routeChanged);
                }
                newOrder.setAddressesChanged(hasAddressesChanged(getActiveOrder(), newOrder));
            }
            newOrder.setRouteToReleasePoint(rawOrder.getRouteToReleasePoint());
            newOrder.setRouteToSourceAddress(rawOrder.getRouteToSourceAddress());
            newOrder.setReleasePoint(rawOrder.getReleasePoint());

            if (getActiveOrder() != null) {
                LatLng lastReleasePoint;
                if (getActiveOrder().getReleasePoint() != null) {
                    lastReleasePoint = new LatLng(getActiveOrder().getReleasePoint().getLatitude(),
                            getActiveOrder().getReleasePoint().getLongitude());
                } else {
                    lastReleasePoint = null;
                }
                if (newOrder.getReleasePoint() != null) {
                    currentReleasePoint = new LatLng(newOrder.getReleasePoint().getLatitude(),
                            newOrder.getReleasePoint().getLongitude());
                }
                // A release point that appears where there was none is not flagged as changed; in
                // every other case the flag is set when GeoUtils.isSameLocation reports that the
                // two points differ.
                boolean changed = !((lastReleasePoint == null) && (currentReleasePoint != null)
                        || GeoUtils.isSameLocation(lastReleasePoint, currentReleasePoint));
                newOrder.setReleasePointChanged(changed);
            }

            Location specifiedLocation = getSpecifiedLocation();
            if (specifiedLocation != null && specifiedLocation.getLatitude() != 0.0
                    && specifiedLocation.getLongitude() != 0.0) {
                newOrder.setSpecifiedLocation(specifiedLocation);
            }
            // Crew key points of the previous order are merged into the new one before the new one
            // replaces it in the store.
            updateCrewOrderInfo(getInstance().getActiveOrder(), newOrder);
            createdOrders.set(newOrder);
            // The editable copy is rebuilt from the order just stored; it is emitted on
            // updatedOrderSubject only if no copy existed before.
            updateEditableOrder();
            // Key points in the response decide first; when there are none, the crew's coordinates
            // decide in a second call. A poll with neither passes through updateCrewTrackState
            // twice, adding two to failedAttempts.
            updateCrewTrackState(rawOrder.getCrewTracks() != null && rawOrder.getCrewTracks().getCrewKeyPoints() != null
                    && !rawOrder.getCrewTracks().getCrewKeyPoints().isEmpty());

            if (!crewTracksPresent && rawOrder.getCrewInfo() != null) {
                updateCrewTrackState(rawOrder.getCrewInfo().withCoordinates());
            }

            // The create time is stored once per order in PendingIdsStore: the response's
            // yyyyMMddHHmmss text, read with the US locale, is kept as milliseconds. Text that
            // does not fit the pattern throws ParseException out of the polling stream.
            if (getOrderCreateTime() == null || getOrderCreateTime().isEmpty()) {
                String currentDate = String.valueOf(new Date().getTime());
                Date date = new SimpleDateFormat("yyyyMMddHHmmss", Locale.US).parse(rawOrder.getCreateTime());
                if (date != null) {
                    setOrderCreateTime(String.valueOf(date.getTime()));
                } else {
                    setOrderCreateTime(currentDate);
                }
            }
        }
        return createdOrders.getActive();
    }

    /**
     * Drops next's zone when both departures have coordinates and their rounded latitude or
     * longitude differ; without a previous order, or when either departure lacks coordinates, the
     * zone stays as it is.
     */
    private void resetTimezoneIfChanged(CreatedOrder previous, CreatedOrder next) {
        if (previous != null) {
            AddressAfterCreating previousDeparture = previous.getDepartureAddress();
            AddressAfterCreating currentDeparture = next.getDepartureAddress();

            if (previousDeparture != null && previousDeparture.withCoordinates() && currentDeparture != null
                    && currentDeparture.withCoordinates()) {
                if (MathUtils.round(previousDeparture.getLatitude(), 6) != MathUtils.round(currentDeparture.getLatitude(), 6)
                        || MathUtils.round(previousDeparture.getLongitude(), 6) != MathUtils.round(currentDeparture.getLongitude(), 6)) {
                    next.setDepartureTimezone(null);
                }
            }
        }
    }

    /**
     * Success callback for the photo load, which needs no action; only errors are handled.
     */
    private static void doNothing() {
    }

    private boolean hasAddressesChanged(CreatedOrder before, CreatedOrder after) {
        return OrderUtils.addressesChanged(before, after);
    }

    /**
     * Loads the assigned crew's car photo while it has none and the order is not in
     * calc_completed, pay_type_defined, finished or aborted. Width and height are both the crew
     * image width dimension, rounded to whole pixels.
     */
    private void loadCrewPhoto(CreatedOrder order) {
        if (order.getAssignedCrew() != null && order.getAssignedCrew().getCarPhoto() == null && order.getState() != null
                && !order.getState().equals("calc_completed") && !order.getState().equals("pay_type_defined")
                && !order.getState().equals("finished") && !order.getState().equals("aborted")) {
            io.reactivex.Completable single = CrewsManager.getInstance()
                    .loadCrewPhoto(order.getAssignedCrew(),
                            Math.round(TaxophoneApplication.instance().getResources()
                                    .getDimension(R.dimen.select_crew_type_fragment_crew_image_width)),
                            Math.round(TaxophoneApplication.instance().getResources()
                                    .getDimension(R.dimen.select_crew_type_fragment_crew_image_width)));
            ErrorReporter reporter = ErrorReporter.getInstance();
            // Errors go to ErrorReporter; the subscription is kept in disposables so
            // clearDisposables can stop a load still running.
            io.reactivex.disposables.Disposable subscription = single.subscribe(OrderController::doNothing, reporter::logException);
            disposables.add(subscription);
        }
    }

    /**
     * Runs for each polled order. A state different from the last one resets the analytics order
     * events and, when the order belongs to a client other than the signed-in one, clears the
     * stored client info. The last state is then updated even when it did not change.
     */
    private void onOrderStateChanged(CreatedOrder order) {
        if (order != null) {
            String state = order.getState();
            if (state != null && !state.equals(orderState)) {
                AnalyticsTracker.getInstance().resetOrderEvents();
                ClientInfo clientInfo = ClientInfoManager.getInstance().getClientInfo();
                if (clientInfo != null && order.getClientId() != clientInfo.getId()) {
                    ClientInfoManager.getInstance().clearClientInfo();
                }
            }
            orderState = state;
            ErrorReporter.getInstance().debug(OrderController.class, "Получены данные по статусу заказа: " + state);
        }
    }

    /**
     * Only this estimate passes the edited order to the calculator; calculateCostForRequest,
     * calculateCostWithoutOrder and calculateCostForTimer all pass null and differ only in where
     * they are called from.
     */
    private static OrderPreliminaryInfo calculatePreliminaryCost(OrderPreliminaryCostRequest request, UpdatedOrder order)
            throws PreliminaryCostCalculator.CalcException {
        return PreliminaryCostCalculator.calculate(request, order);
    }

    private static OrderPreliminaryInfo calculateCostForRequest(OrderPreliminaryCostRequest request)
            throws PreliminaryCostCalculator.CalcException {
        return PreliminaryCostCalculator.calculate(request, null);
    }

    private boolean isRouteNeeded() {
        return orderManager.needsRoute();
    }

    private static OrderPreliminaryInfo calculateCostWithoutOrder(OrderPreliminaryCostRequest request)
            throws PreliminaryCostCalculator.CalcException {
        return PreliminaryCostCalculator.calculate(request, null);
    }

    /**
     * Turns the composed addresses into the created-order form, passing true to its constructor
     * and skipping nulls. Returns null when there are none, and setActive receives that null as it
     * is.
     */
    private List getAddressesAfterCreating() {
        if (uncreatedOrder != null) {
            List<AddressBeforeCreating> addresses = uncreatedOrder.getAddresses();
            if (addresses != null && !addresses.isEmpty()) {
                List newAddresses = new ArrayList<>();
                for (AddressBeforeCreating address : addresses) {
                    if (address != null) {
                        newAddresses.add(new AddressAfterCreating(address, true));
                    }
                }
                return newAddresses;
            }
        }
        return null;
    }

    /**
     * The tick number is ignored; every tick prices the same request again.
     */
    private static OrderPreliminaryInfo calculateCostForTimer(OrderPreliminaryCostRequest request, Long times)
            throws PreliminaryCostCalculator.CalcException {
        return PreliminaryCostCalculator.calculate(request, null);
    }

    private static org.reactivestreams.Publisher scheduleCostCalculation(long delay, OrderPreliminaryCostRequest request) {
        // The first estimate comes after delay seconds, then one every 60 seconds, all from the
        // request built when observePreliminaryCost was called.
        return Flowable.interval(delay, 60L, TimeUnit.SECONDS).map(tick -> calculateCostForTimer(request, (Long) tick));
    }

    /**
     * The new order takes the departure zone of the previous active order when its departure is at
     * the same point; failing that, the zone of the composed order under the same rule; otherwise
     * it keeps the zone it came with.
     */
    private void copyDepartureTimezone(CreatedOrder out) {
        CreatedOrder order = getActiveOrder();
        UncreatedOrder uncreated = getUncreatedOrder();
        if (order != null && order.getDepartureTimezone() != null
                && isSameLocation(order.getDepartureAddress(), out.getDepartureAddress())) {
            out.setDepartureTimezone(order.getDepartureTimezone());
        } else if (uncreated != null && uncreated.getDepartureTimezone() != null
                && isSameLocation(uncreated.getDepartureAddress(), out.getDepartureAddress())) {
            out.setDepartureTimezone(uncreated.getDepartureTimezone());
        }
    }

    private static String extractUriPayload(Uri deepLink) {
        return UriParser.parse(deepLink);
    }

    /**
     * Reads a phone number from a deep link payload. When the payload contains the marker text, it
     * is split: the first part becomes the number to dial, and with exactly three parts the third
     * becomes the passenger's name. Without the marker, the country code is put in front of the
     * normalised number. Empty text, or no composed order, changes nothing.
     */
    private void setPhoneFromString(String phoneString) {
        if (!TextUtils.isEmpty(phoneString)) {
            AppSettings instance = AppSettings.getInstance();
            String readyString = instance.getPhoneCode() + instance.normalizePhone(phoneString);
            if (uncreatedOrder != null) {
                if (phoneString.contains("#*/*#")) {
                    String[] split = phoneString.split("#*/*#");
                    if (split.length >= 1) {
                        uncreatedOrder.setPhoneToDial(instance.formatPhone(split[0]));
                    }
                    if (split.length == 3) {
                        uncreatedOrder.setPassengerName(split[2]);
                    }
                } else {
                    uncreatedOrder.setPhoneToDial(instance.formatPhone(readyString));
                }
            }
        }
    }

    private static String loadOrderAttachment(long orderId, int iteration) throws IOException {
        return OrderRemoteApi.loadAttachment(orderId, iteration);
    }

    /**
     * Tick ignored; true while the active order has not finished long ago.
     */
    private Boolean isOrderActiveNow(Long tick) {
        return !isOrderFinishedLongAgo();
    }

    /**
     * Parks the composed addresses in the static field, so a later instance picks them up in its
     * constructor.
     */
    public static void cachePendingAddresses() {
        if (getInstance().getUncreatedOrder() != null) {
            pendingAddresses = getInstance().getUncreatedOrder().getAddresses();
        }
    }

    /**
     * Wraps the remote call so sendOrders can defer it into a Flowable.
     */
    private static Boolean sendOrderRequest(List orderIdList, int caller, String message, long offset, String token)
            throws IOException {
        return OrderRemoteApi.sendOrders(orderIdList, caller, message, offset, token);
    }

    /**
     * Runs after an order is created. A bonus payment first clears the order payment type; then,
     * for a known client, bonus usage counts as maximal when the bonus sum is 0 or equals the
     * client's maximum. Example: maximum 300 and sum 300 give true and on_bonus_use_max; sum 120
     * gives false and on_bonus_use_manual.
     */
    private void applyBonusSettings() {
        PaymentOptions options = PaymentsController.getInstance().getPaymentOptions();
        if (options != null && options.useBonus()) {
            PaymentsController.getInstance().clearOrderPaymentType();
        }

        ClientInfo clientInfo = ClientInfoManager.getInstance().getClientInfo();
        if (clientInfo != null) {
            double sum = PaymentsController.getInstance().getBonusSum();
            double max = clientInfo.getBonusMaxValue();
            boolean v = options != null && options.useBonus() && (sum == 0.0 || sum == max);
            PaymentsController.getInstance().updateBonusUsage(v);
            if (v) {
                AnalyticsTracker.getInstance().logEvent("on_bonus_use_max", new Bundle());
            } else {
                AnalyticsTracker.getInstance().logEvent("on_bonus_use_manual", new Bundle());
            }
        }
    }

    /**
     * The message goes to the active order, or to order id -1 when none is active.
     */
    private Boolean sendChatMessage(String token, String userKey, ChatMessage message) throws IOException {
        return chatManager.sendMessage(token, userKey, message, getActiveOrder() != null ? getActiveOrder().getOrderId() : -1L);
    }

    /**
     * The current device info, serialised with Gson, is handed to
     * PaymentsController.updateSessionToken; nothing happens when there is no device info or the
     * JSON comes out empty.
     */
    private void saveDeviceInfo() {
        DeviceInfo info = PaymentsController.getInstance().getCurrentDeviceInfo();
        if (info != null) {
            String json = new GsonBuilder().create().toJson(info);
            if (json != null && !json.isEmpty()) {
                PaymentsController.getInstance().updateSessionToken(json);
            }
        }
    }

    /**
     * allowEmptyStart uses only the default city or map position. It sets addresses only when city
     * info is known, so without city info the request carries no address list. Otherwise the
     * entered addresses are used as they are, empty entries included, once the departure is filled
     * in. Without a departure, the default position is used.
     */
    private OrderPreliminaryCostRequest buildPreliminaryCostRequest(boolean allowEmptyStart) {
        OrderPreliminaryCostRequest request = new OrderPreliminaryCostRequest();

        if (allowEmptyStart) {
            if (SessionManager.getInstance().getCityInfo() != null) {
                List<AddressBeforeCreating> addressList = new ArrayList<>();
                AddressBeforeCreating pos = getDefaultAddress();
                if (pos != null && !pos.isEmptyAddress()) {
                    addressList.add(pos);
                }
                request.setAddresses(addressList);
            }
        } else if (hasDepartureAddress()) {
            request.setAddresses(uncreatedOrder.getAddresses());
        } else {
            List<AddressBeforeCreating> addressList = new ArrayList<>();
            AddressBeforeCreating pos = getDefaultAddress();
            if (pos != null && !pos.isEmptyAddress()) {
                addressList.add(pos);
            }
            request.setAddresses(addressList);
        }

        // From here on the request is filled the same way in every mode: departure time, comment,
        // the selected crew type (-1 when none), its saved requirements and the payment choices.
        request.setSourceTimeIsNow(uncreatedOrder.isDepartureTimeNow());
        request.setOrderTime(uncreatedOrder.getDepartureTimeInStringFormat());
        request.setComment(uncreatedOrder.getComment());
        CrewType selectedType = CrewTypeManager.getInstance().getSelectedCrewType();
        request.setCrewGroupId(selectedType == null ? -1 : selectedType.getCrewTypeId().intValue());
        request.setAttributes(RequirementsManager.getInstance().getSavedRequirements(selectedType, false, false));

        request.setClientUseBonus(PaymentsController.getInstance().getPaymentOptions().useBonus());
        request.setClientUseBankCard(PaymentsController.getInstance().getPaymentOptions().useCard()
                || PaymentsController.getInstance().getPaymentOptions().useGooglePay());
        request.setPromoCode(MapConfig.getInstance().getPromoCode());
        request.setNeedRoute(isRouteNeeded());

        // With no crew type ids known, the default crew type's id is added, so the request names
        // at least one group whenever a default exists.
        List crewGroupIds = CrewTypeManager.getInstance().getCrewTypeIds();
        if (CollectionUtils.isEmpty(crewGroupIds)) {
            CrewType rootType = CrewTypeManager.getInstance().getDefaultCrewType(null);
            if (rootType != null) {
                crewGroupIds.add(rootType.getCrewTypeId());
            }
        }
        request.setCrewGroupsIds(crewGroupIds);
        request.setCashless(PaymentsController.getInstance().getPaymentOptions().useCashless());

        // The client id is null for a guest, and the combined-order cost is asked for only on
        // behalf of a known client.
        ClientInfo clientInfo = ClientInfoManager.getInstance().getClientInfo();
        if (clientInfo != null) {
            request.setClientId(clientInfo.getId());
        } else {
            request.setClientId(null);
        }

        if (clientInfo != null) {
            request.setNeedCombinedOrderCost(clientInfo.isUseCombinedOrders());
        }
        return request;
    }

    private Boolean sendChatMessageWithId(String token, String userKey, ChatMessage message, long orderId)
            throws IOException {
        return chatManager.sendMessage(token, userKey, message, orderId);
    }

    /**
     * 0 when nobody is signed in.
     */
    private int getCurrentClientId() {
        ClientInfo info = ClientInfoManager.getInstance().getClientInfo();
        if (info != null) {
            return info.getId();
        } else {
            return 0;
        }
    }

    private static Boolean checkOrderExists(int orderId, String phone) throws IOException {
        return OrderRemoteApi.checkOrder(orderId, phone);
    }

    /**
     * The active order's client, else the signed-in client, else 0; setActiveOrder uses it so a
     * restored order keeps the client it belongs to.
     */
    private int getActiveClientId() {
        CreatedOrders storage = createdOrders;
        if (storage != null) {
            CreatedOrder order = storage.getActive();
            if (order != null) {
                return order.getClientId();
            }
        }
        return getCurrentClientId();
    }

    /**
     * Messages of the active order after lastId, or of order id -1 when none is active.
     */
    private Long sendOrderUpdate(String token, String userKey, long lastId) throws ApiException {
        return chatManager.fetchMessages(token, userKey, getActiveOrder() != null ? getActiveOrder().getOrderId() : -1L, lastId);
    }

    private Long sendOrderUpdateWithDuration(String token, String userKey, long orderId, long lastId)
            throws ApiException {
        return chatManager.fetchMessages(token, userKey, orderId, lastId);
    }

    private void deleteOrder(long id) throws IOException {
        orderManager.deleteOrderById(id);
    }

    /**
     * 0 when there is no active order; the PendingIdsStore helpers that key by this id then use
     * the text "0".
     */
    private long getActiveOrderId() {
        CreatedOrder order = getActiveOrder();
        if (order != null) {
            return order.getOrderId();
        }
        return 0L;
    }

    private void deleteOrderAsync(long id) throws IOException {
        orderManager.deleteOrderById(id);
    }

    /**
     * Parks the composed departure zone; the constructor applies it only when addresses were
     * parked as well.
     */
    public static void cachePendingTimezone() {
        if (getInstance().getUncreatedOrder() != null) {
            pendingTimezone = getInstance().getUncreatedOrder().getDepartureTimezone();
        }
    }

    /**
     * Tick ignored; each poll asks for the messages after the last read id of the active order,
     * with the token and user key read at that moment.
     */
    private Long sendOrderRequestForId(long orderId, Long tick) throws ApiException {
        return chatManager.fetchMessages(AppSettings.getInstance().getToken(), SessionManager.getInstance().getUserKey(),
                orderId, getLastReadId());
    }

    private List loadOrderCrewList(long orderId, Long tick) throws IOException {
        return chatManager.fetchChats(AppSettings.getInstance().getToken(), SessionManager.getInstance().getUserKey(), orderId);
    }

    private UpdatedOrder.UpdateResult parseUpdateResult(JsonObject obj) {
        return orderManager.parseUpdateResult(obj);
    }

    /**
     * Saves the editable copy's addresses, converted to the composed form (an empty list when
     * there is no copy), along with the update result, and emits what SavedAddressesProvider
     * returns.
     */
    private SingleSource refreshSavedAddresses(UpdatedOrder.UpdateResult result) {
        SavedAddressesProvider provider = SavedAddressesProvider.getInstance();
        List addresses = null;
        if (updatedOrder != null) {
            addresses = updatedOrder.getAddresses();
        }
        return provider.saveAddresses(convertToBeforeAddresses(addresses), result);
    }

    /**
     * Requirements in the update JSON are filtered to known ones and stored for the active order.
     * An attribute error is turned into a creation response, so the creation state shows its
     * message and whether an order can still be created; any other result clears the creation
     * state.
     */
    private UpdatedOrder.UpdateResult handleUpdateResult(JsonObject root, UpdatedOrder.UpdateResult result) {
        if (root != null) {
            JsonElement reqsElement = root.get("requirements");
            if (reqsElement != null && reqsElement.isJsonArray()) {
                JsonArray reqsJson = reqsElement.getAsJsonArray();
                if (reqsJson != null) {
                    setRequirementsFromJson(filterValidRequirements(reqsJson).toString());
                }
            }
        }
        if (result.code == UpdatedOrder.ATTR_ERROR) {
            OrderForCreatingResponse responseForCheckResult = new OrderForCreatingResponse();
            responseForCheckResult.code = result.code;
            OrderForCreatingResponse.Data data = new OrderForCreatingResponse.Data();
            data.message = result.message;
            data.canCreateOrder = result.canCreateOrder;
            responseForCheckResult.data = data;
            setOrderCreatedFromResponse(responseForCheckResult);
        } else {
            clearCreationState();
        }
        return result;
    }

    private UpdatedOrder.UpdateResult updateOrderFromJsonAsync(JsonObject created) {
        return orderManager.parseUpdateResult(created);
    }

    /**
     * Used for the destination by validateRequiredAddresses: the point needs coordinates only when
     * coordinates are required and sourceVisible, a delivery crew type at that call, is false.
     */
    private boolean isDepartureValid(AddressBeforeCreating departure, boolean sourceVisible) {
        if (isCoordinatesRequired() && (departure == null || !departure.withCoordinates()) && !sourceVisible) {
            return false;
        }
        return true;
    }

    /**
     * With coordinates required, an address passes when it has coordinates, when hints are on and
     * it is missing or untitled, or when inputs are on and it has a typed title without
     * coordinates. Without that requirement it passes when targetVisible is true, when it is
     * missing, or when it has coordinates. A delivery crew type makes it pass in every case.
     */
    private boolean isDestinationValid(boolean showHint, boolean inputVisible, boolean targetVisible,
            AddressBeforeCreating destination) {
        boolean result;
        if (isCoordinatesRequired()) {
            boolean listEntries = (showHint && destination == null) || (showHint && TextUtils.isEmpty(destination.getTitle()))
                    || (inputVisible && destination != null && !destination.withCoordinates()
                    && !TextUtils.isEmpty(destination.getTitle()));
            boolean withCoordinates = destination != null && destination.withCoordinates();
            result = listEntries || withCoordinates;
        } else {
            result = targetVisible || destination == null || destination.withCoordinates();
        }
        CrewType type = CrewTypeManager.getInstance().getSelectedCrewType();
        if (type != null && type.isDeliveryType()) {
            return true;
        }
        return result;
    }

    /**
     * The rule of the required-coordinates branch of isDestinationValid, without the delivery
     * exception. Example: hints off, input on, a titled address without coordinates gives true;
     * with input off the same address gives false.
     */
    private boolean isAddressValid(boolean showHint, boolean inputVisible, AddressBeforeCreating address) {
        return (showHint && address == null) || (showHint && TextUtils.isEmpty(address.getTitle()))
                || (inputVisible && address != null && !address.withCoordinates() && !TextUtils.isEmpty(address.getTitle()))
                || (address != null && address.withCoordinates());
    }

    /**
     * Pre-orders get the departure zone TimeProvider works out for them; other responses pass
     * through unchanged.
     */
    private OrderForStateResponse applyPriorTimezone(OrderForStateResponse input) {
        if (input.isPrior()) {
            input.setDepartureTimezone(TimeProvider.getInstance().getDepartureTimezone(input));
        }
        return input;
    }

    private Boolean checkAuction(String token, AuctionRequestParam value) {
        return orderManager.checkAuctionRequest(token, value);
    }

    private boolean isFinishedState(String state) {
        return state != null && state.equals("finished");
    }

    private Boolean startAuction(String token, AuctionRequestParam value) {
        return orderManager.startAuctionRequest(token, value);
    }

    private void notifyOrderCancel() throws IOException {
        orderManager.notifyCancel(createdOrders.getActive());
    }

    /**
     * A referral is pending when none is bound to the session yet and one is waiting to be
     * applied; onOrderCreated applies it at that point.
     */
    private boolean isReferralPending() {
        MapConfig config = MapConfig.getInstance();
        return TextUtils.isEmpty(config.getSessionReferral()) && !TextUtils.isEmpty(config.getPendingReferral());
    }

    private void rejectCrewOffer(long crewId) throws IOException {
        orderManager.rejectCrew(crewId);
    }

    public static boolean isOrderFeatureEnabled() {
        return !FeatureFlags.isOrderFeatureDisabled();
    }

    /**
     * Stores now as the session start time only when none was set before.
     */
    private static void ensureStartTime() {
        if (!SessionManager.getInstance().hasStartTime()) {
            Date startDate = new Date();
            SessionManager.getInstance().setStartTime(startDate.getTime());
        }
    }

    private static Boolean parseCrewState(String jsonString) {
        return OrderHelper.checkState(jsonString);
    }

    private OrderForCreatingResponse createOrderRequest(String token) {
        // The order carries what its estimate was asked with, and the cost the client saw.
        uncreatedOrder.setChoices(buildPreliminaryCostRequest(false), PaymentCoordinator.getInstance().getAuctionCost(), getSelectedCrewTypeCost());
        return orderManager.createOrder(token, uncreatedOrder);
    }

    /**
     * present true puts the miss count back to 0; false adds one to it.
     */
    private void updateCrewTrackState(boolean present) {
        if (present) {
            failedAttempts = 0;
        } else {
            failedAttempts++;
        }
        crewTracksPresent = present;
    }

    /**
     * Saves the composed addresses together with the creation response and emits what
     * SavedAddressesProvider returns for the next step of createOrder.
     */
    private SingleSource saveAddressesAfterCreate(OrderForCreatingResponse input) {
        return SavedAddressesProvider.getInstance().saveAddresses(uncreatedOrder.getAddresses(), input);
    }

    /**
     * Only a successful response that carries an id makes the new order active and runs the
     * follow-ups; a refused response is passed on unchanged. The promo code is cleared last, after
     * trackOrderCreated has logged it.
     */
    private OrderForCreatingResponse onOrderCreated(boolean prior, OrderForCreatingResponse order) {
        if (order.isOrderSuccessfullyCreated() && order.getOrderId() != null) {
            // The new order gets the composed addresses and the signed-in client, and is marked
            // neither restored nor shared.
            createdOrders.setActive(order.getOrderId(), getCurrentClientId(), getAddressesAfterCreating(), false, false);
            addOrderId(order.getOrderId());
            PaymentsController.getInstance().reSaveSelectedTypes();
            PaymentsController.getInstance().dropChangeFlags();
            AnalyticsTracker.getInstance().logCreateSuccess();
            AnalyticsTracker.getInstance().logCreateFinished();
            AnalyticsTracker.getInstance().logOrderAccepted();
            AnalyticsTracker.getInstance().logAddressAdded();
            if (isReferralPending()) {
                MapConfig.getInstance().applyReferral();
            }
            if (!CrewsManager.getInstance().isLoaded()) {
                CrewsManager.getInstance().load();
            }
            applyBonusSettings();
            saveDeviceInfo();
            trackOrderCreated(prior);
            MapConfig.getInstance().clearPromoCode();
        }
        return order;
    }

    /**
     * The centre of the session city's circle first, then the map's position; a point with a zero
     * latitude or longitude is skipped. null when neither gives a point.
     */
    private AddressBeforeCreating getDefaultAddress() {
        CityInfo cityInfo = SessionManager.getInstance().getCityInfo();
        if (cityInfo != null) {
            CityInfo.CityCircle center = cityInfo.getCityCircle();
            if (center != null && center.getLatitude() != 0.0 && center.getLongitude() != 0.0) {
                AddressBeforeCreating cityPos = new AddressBeforeCreating();
                cityPos.setLatitude(center.getLatitude());
                cityPos.setLongitude(center.getLongitude());
                return cityPos;
            }
        }
        MapGeoPosition gpsPos = MapSettings.getInstance().getPosition();
        if (gpsPos != null && gpsPos.getLatitude() != 0.0 && gpsPos.getLongitude() != 0.0) {
            AddressBeforeCreating gpsAddress = new AddressBeforeCreating();
            gpsAddress.setLatitude(gpsPos.getLatitude());
            gpsAddress.setLongitude(gpsPos.getLongitude());
            return gpsAddress;
        }
        return null;
    }

    /**
     * A cost the backend changed since the client saw it becomes the chosen class's estimate, and
     * the creation stops with CostChangedException until the client accepts it.
     */
    private OrderForCreatingResponse checkCostChanged(OrderForCreatingResponse response) throws OrderRequestErrors.CostChangedException {
        if (response.isCostChanged()) {
            if (getPreliminaryInfo() != null) {
                getPreliminaryInfo().getCostForCrewGroup(CrewTypeManager.getInstance().getSelectedCrewType()).setCost(response.data.cost);
            }
            throw new OrderRequestErrors.CostChangedException(response.getMessage());
        }
        return response;
    }

    /**
     * When the created order used a bonus promo that has not been applied yet, the client's bonus
     * state is reset.
     */
    private static OrderForCreatingResponse checkBonusAfterCreate(OrderForCreatingResponse response) throws IOException {
        if (response.isOrderSuccessfullyCreated() && MapConfig.getInstance().isPromoActive()
                && MapConfig.getInstance().isBonusPromo() && !MapConfig.getInstance().isBonusApplied()) {
            ClientInfoManager.getInstance().resetBonusState();
        }
        return response;
    }

    private void finishOrder() throws IOException {
        orderManager.finishOrderRemote(createdOrders.getActive());
    }

    /**
     * Null entries are skipped; a null input gives an empty list instead of null.
     */
    private List convertToBeforeAddresses(List stored) {
        if (stored != null) {
            List output = new ArrayList<>();
            for (AddressAfterCreating creating : (List<AddressAfterCreating>) stored) {
                if (creating != null) {
                    output.add(new AddressBeforeCreating(creating));
                }
            }
            return output;
        }
        return new ArrayList<>();
    }

    /**
     * Runs after the crew assignment call: on true, the crew picked for the composed order becomes
     * the active order's assigned crew.
     */
    private void assignCrewToOrder(Boolean ok) {
        if (createdOrders.getActive() != null && ok) {
            createdOrders.getActive().setAssignedCrew(uncreatedOrder.getSelectedCrew());
        }
    }

    private List loadOrders(String token, String userKey, long orderId) throws IOException {
        return chatManager.fetchChats(token, userKey, orderId);
    }

    /**
     * Keeps the entries that are whole multiples of five, sorted ascending; entries that do not
     * parse as integers are skipped. Example: "15", " 5", "7", "x" give [5, 15].
     */
    private List filterMultipleOfFive(List output) {
        List skipped = new ArrayList<>();
        if (!output.isEmpty()) {
            for (String item : (List<String>) output) {
                try {
                    int currentNum = Integer.parseInt(item.trim());
                    if (currentNum % 5 == 0) {
                        skipped.add(currentNum);
                    }
                } catch (Exception error) {
                }
            }
        }
        if (!skipped.isEmpty()) {
            Collections.sort(skipped, Integer::compareTo);
        }
        return skipped;
    }

    private String fetchOrderTrack(String token, long orderId) throws IOException {
        return orderManager.fetchTrack(token, orderId);
    }

    /**
     * Puts every per-order field back to its starting value and replaces the composed order, the
     * manager objects and the request helper with new instances; the static pending fields are
     * emptied as well.
     */
    private void resetState() {
        pendingAddresses = null;
        pendingTimezone = null;
        firstSavedAddress = null;
        secondSavedAddress = null;
        orderRequestHelper = null;
        orderState = null;
        errorMessage = "";
        addressErrorText = "";
        selectedPosition = -1;
        orderEditing = false;
        orderCreating = false;
        orderChanged = false;
        stopsExist = false;
        lastUpdateTime = null;
        selectedCrewShown = false;
        crewListShown = false;
        updateDelay = 0L;
        returnRoute = false;
        orderOptionsShown = false;
        submitted = false;
        updatedOrder = null;
        creationState = null;
        crewTracksPresent = false;
        failedAttempts = 0;
        requirementsUpdated = false;
        uncreatedOrder = new UncreatedOrder();
        createdOrders = CreatedOrders.getInstance();
        orderManager = new OrderManager();
        chatManager = new ChatManager();
        existingOrderProvider = new ExistingOrderProvider();
        orderRequestHelper = new OrderRequestHelper();
        List list = pendingAddresses;
        if (list != null && !list.isEmpty()) {
            uncreatedOrder.setAddresses(pendingAddresses);
            pendingAddresses = null;
            TaxophoneTimeZone zone = pendingTimezone;
            if (zone != null) {
                uncreatedOrder.setDepartureTimezone(zone);
                pendingTimezone = null;
            }
        }
    }

    /**
     * Crew key points of the old order are merged into the new one by CrewTrackMerger.
     */
    private void updateCrewOrderInfo(CreatedOrder source, CreatedOrder target) {
        CrewTrackMerger.mergeCrewTracks(source, target);
    }

    /**
     * text is the comma-separated id list built by refreshOrders.
     */
    private List getOrderListByIds(String text) throws IOException {
        return existingOrderProvider.loadOrders(text);
    }

    /**
     * Logs analytics for a created order: promo code, bonus, each way of paying, an order for
     * someone else, comment, flight number, requirements, referral and first launch. prior adds
     * the multi-order event.
     */
    private void trackOrderCreated(boolean prior) {
        if (!MapConfig.getInstance().getPromoCode().isEmpty()) {
            Bundle promoBundle = new Bundle();
            promoBundle.putString("promo_code", MapConfig.getInstance().getPromoCode());
            AnalyticsTracker.getInstance().logEvent("on_promo_code_apply", promoBundle);
        }

        PaymentsController ctr = PaymentsController.getInstance();

        if (ctr.getPaymentOptions().useBonus()) {
            AnalyticsTracker.getInstance().logEvent("on_bonus_apply", new Bundle());
        }

        String cardId = ctr.getPaymentOptions().getUseCard();
        OrderManager orders = orderManager;
        // A card counts as the way of paying only when its id is among the cards bound to the
        // client.
        boolean paymentByCard = ctr.getPaymentOptions().useCard()
                && !TextUtils.isEmpty(cardId) && orders.containsCard(cardId, orders.getBoundCards());
        boolean paymentByGPay = ctr.getPaymentOptions().useGooglePay() && ctr.isGooglePayAvailable();
        boolean paymentByCash = ctr.getPaymentOptions().useCash();
        boolean paymentByCashless = ctr.getPaymentOptions().useCashless();

        if (paymentByCard) {
            AnalyticsTracker.getInstance().logEvent("on_pay_by_card", new Bundle());
        }
        if (paymentByGPay) {
            AnalyticsTracker.getInstance().logEvent("on_pay_by_gpay", new Bundle());
            AnalyticsTracker.getInstance().logGpayPayment();
        }
        if (paymentByCash) {
            AnalyticsTracker.getInstance().logEvent("on_pay_by_cash", new Bundle());
        }
        if (paymentByCashless) {
            AnalyticsTracker.getInstance().logEvent("on_pay_by_cashless", new Bundle());
        }
        if (uncreatedOrder != null) {
            String personalPhone = AppSettings.getInstance().getPhone();
            // An order for someone else: friend orders are on and the number to dial differs from
            // the client's own phone.
            boolean otherPhoneUsedForCall = isFriendOrderEnabled()
                    && uncreatedOrder.getPhoneToDial() != null
                    && !uncreatedOrder.getPhoneToDial().equals(personalPhone);
            if (otherPhoneUsedForCall) {
                AnalyticsTracker.getInstance().logEvent("on_friend_order", new Bundle());
            }

            boolean commentUsed = isCommentEnabled()
                    && uncreatedOrder.getComment() != null
                    && !uncreatedOrder.getComment().isEmpty();
            if (commentUsed) {
                AnalyticsTracker.getInstance().logEvent("on_comment_order", new Bundle());
            }

            boolean flightNumberUsed = isFlightNumberEnabled() && uncreatedOrder.getFlightNumber() != null
                    && !uncreatedOrder.getFlightNumber().isEmpty();
            if (flightNumberUsed) {
                AnalyticsTracker.getInstance().logEvent("on_flight_number_fill", new Bundle());
            }
        }

        CrewType currentType = CrewTypeManager.getInstance().getSelectedCrewType();
        List requirements = RequirementsManager.getInstance().getRequirementsForType(currentType, true, true);
        if (requirements != null && !requirements.isEmpty()) {
            AnalyticsTracker.getInstance().logEvent("on_requirements_select", new Bundle());
        }

        ReferralInfo referralInfo = AppSettings.getInstance().getReferralInfo();
        String appliedReferralCode = AppSettings.getInstance().getReferralCode();
        Bundle bundle = new Bundle();

        // The referral code sent is the active referral's code, else the applied code, else the
        // text "null".
        if (referralInfo != null && referralInfo.isActive()) {
            bundle.putString("referral_code", referralInfo.getCode());
        } else if (!TextUtils.isEmpty(appliedReferralCode)) {
            bundle.putString("referral_code", appliedReferralCode);
        } else {
            bundle.putString("referral_code", "null");
        }

        bundle.putString("first_launch", AppSettings.getInstance().isFirstLaunch() ? "true" : "false");
        AnalyticsTracker.getInstance().logEvent("on_create_order", bundle);

        if (prior) {
            AnalyticsTracker.getInstance().logEvent("on_create_multi_order", new Bundle());
        }

        if (!MapConfig.getInstance().getPromoCode().isEmpty()) {
            AnalyticsTracker.getInstance().logPromoUsed();
        }

        ClientInfo clientInfo = ClientInfoManager.getInstance().getClientInfo();
        if (clientInfo != null) {
            if (referralInfo != null && (referralInfo.isActive() || !TextUtils.isEmpty(appliedReferralCode))) {
                String promoCode = MapConfig.getInstance().getPendingReferral();
                if (!clientInfo.isRefCodeFromUsersUsed() && promoCode != null && !promoCode.isEmpty()
                        || !TextUtils.isEmpty(appliedReferralCode)) {
                    BaseBundle refBundle = new Bundle();
                    if (AppSettings.getInstance().isFirstLaunch()) {
                        refBundle.putString("first_launch", "true");
                    } else {
                        refBundle.putString("first_launch", "false");
                    }
                }
            }

            if (clientInfo.isFamilyAccountForSimpleUser()) {
                AnalyticsTracker.getInstance().logEvent("on_pay_by_family_account", new Bundle());
            }

            List savedCards = PaymentsController.getInstance().getSavedCards();
            if (savedCards != null && !savedCards.isEmpty()) {
                // Each saved card that matches the chosen card id and is flagged by isSberPayCard
                // logs one more payment event.
                for (CardForStorage currentCard : (List<CardForStorage>) savedCards) {
                    if (currentCard != null && currentCard.getCardId().equals(cardId) && currentCard.isSberPayCard()) {
                        AnalyticsTracker.getInstance().logEvent("on_pay_by_sberpay", new Bundle());
                    }
                }
            }
        }

        if (ctr.getPaymentOptions().useCashless()) {
            AnalyticsTracker.getInstance().logEvent("on_pay_by_cashless_individual", new Bundle());
        }
    }

    /**
     * With strict cancelling off (isOrderCancellableByState) the userCanCancelOrderStates list
     * applies; otherwise canUserCancelOrderStrict does. Both are checked against the state from
     * the last poll.
     */
    public boolean canCancelOrderFlag() {
        if (isOrderCancellableByState()) {
            return hasCancelableState();
        }
        return isCancelOrderAllowed();
    }

    public void clearOrderAnswers() {
        OrderHelper.reset();
    }

    /**
     * Returns the last chat message id. Returns 0 without an active order with a positive id.
     */
    public long getLastMessageId() {
        // The id is read through ChatManager under the active order's id and the user key; an
        // order with id 0 or less counts as none.
        CreatedOrder order = getActiveOrder();
        if (order != null && order.getOrderId() > 0L) {
            String userKey = SessionManager.getInstance().getUserKey();
            return chatManager.getLastMessageId(order.getOrderId(), userKey);
        }
        return 0L;
    }

    public BehaviorSubject<UpdatedOrder> getUpdatedOrderSubject() {
        return updatedOrderSubject;
    }

    /**
     * True when the active order's id, as text, is among the ids kept in PendingIdsStore; false
     * when no order is active or nothing is kept.
     */
    public boolean isActiveOrderStored() {
        CreatedOrder order = getActiveOrder();
        Set ids = getStoredOrderIds();
        if (order != null && ids != null && !ids.isEmpty()) {
            return ids.contains(String.valueOf(order.getOrderId()));
        }
        return false;
    }

    /**
     * Without an active order the id text is "0", never empty, so the call is skipped only when
     * there is no user key.
     */
    public void markOrderViewed() {
        String orderId = String.valueOf(getActiveOrderId());
        String userKey = SessionManager.getInstance().getUserKey();
        if (!orderId.isEmpty() && userKey != null && !userKey.isEmpty()) {
            orderManager.markOrderRead(orderId, userKey);
        }
    }

    /**
     * forUpdatedOrder picks the editable copy, otherwise the active order; nothing happens when
     * the chosen one is missing. The other finish-answer methods below follow the same choice.
     */
    public void setFinishOrderAnswersAttrs(List value, boolean forUpdatedOrder) {
        if (forUpdatedOrder) {
            UpdatedOrder order = updatedOrder;
            if (order != null) {
                order.setFinishOrderAnswersAttrs(value);
            }
        } else {
            CreatedOrder order = getActiveOrder();
            if (order != null) {
                order.setFinishOrderAnswersAttrs(value);
            }
        }
    }

    /**
     * Asks the server to keep the active order's crew group. The update JSON is built at once from
     * the current order, then on subscription it is parsed, the saved addresses are refreshed and
     * the result is handled (requirements stored, creation state set). The crew group is 0 without
     * an active order.
     */
    public Single updateOrder() {
        CreatedOrder order = getInstance().getActiveOrder();
        int crewGroupId = order != null ? order.getCrewGroupId() : 0;
        JsonObject object = orderManager.buildCrewTypeUpdate(getActiveOrderId(), crewGroupId);
        return Single.fromCallable(() -> parseUpdateResult(object))
                .flatMap(result -> refreshSavedAddresses((UpdatedOrder.UpdateResult) result))
                .map(result -> handleUpdateResult(object, (UpdatedOrder.UpdateResult) result));
    }

    public boolean isOrderCancellableByState() {
        return !FeatureFlags.isStrictCancelEnabled();
    }

    public String getFlightNumber() {
        if (uncreatedOrder != null) {
            return uncreatedOrder.getFlightNumber();
        }
        return null;
    }

    public boolean isFlightNumberAllowed() {
        return FeatureFlags.isFlightNumberAllowed();
    }

    /**
     * Flags in PendingIdsStore are kept per order id and user key; without an active order or a
     * user key this answers false.
     */
    public boolean hasCurrentOrderTemplate() {
        CreatedOrder order = getActiveOrder();
        String userKey = SessionManager.getInstance().getUserKey();
        if (order != null && !TextUtils.isEmpty(userKey)) {
            return PendingIdsStore.hasOrderTemplate(String.valueOf(order.getOrderId()), userKey);
        }
        return false;
    }

    public void markOrderReadById(long id, String userKey) {
        String orderId = String.valueOf(id);
        if (!orderId.isEmpty() && userKey != null && !userKey.isEmpty()) {
            orderManager.markOrderRead(orderId, userKey);
        }
    }

    public void clearOrderNotifications() {
        CreatedOrder order = getActiveOrder();
        String userKey = SessionManager.getInstance().getUserKey();
        if (order != null && !TextUtils.isEmpty(userKey)) {
            PendingIdsStore.clearNotifications(String.valueOf(order.getOrderId()), userKey);
        }
    }

    /**
     * The cost update is built now from newCost; the server result is parsed only when subscribed.
     */
    public Single<UpdatedOrder.UpdateResult> accelerateOrder(double newCost) {
        JsonObject created = orderManager.buildCostUpdate(getActiveOrderId(), newCost);
        return Single.fromCallable(() -> updateOrderFromJsonAsync(created));
    }

    public boolean isCancelOrderAllowed() {
        // Uses the strict list of cancelable states, checked against the state from the last poll;
        // false before any poll.
        return getOrderStateText() != null && CreatedOrder.canUserCancelOrderStrict().contains(getOrderStateText());
    }

    /**
     * Drops the active order from the store first, then resets this controller's fields.
     */
    public void resetOrders() {
        clearActiveOrder();
        resetState();
    }

    /**
     * Parses the configured chat order ids: tokens are split at commas and spaces, non-digits
     * removed and empty tokens skipped. Example: "12, a3b4" gives [12, 34]. A digit run too long
     * for a long is reported to ErrorReporter and skipped.
     */
    public List getOrderIdsForChat() {
        String input = FeatureFlags.getChatOrderIds();
        List ids = new ArrayList<>();
        if (input != null && !input.isEmpty()) {
            StringTokenizer tokenizer = new StringTokenizer(input, ", ");
            while (tokenizer.hasMoreElements()) {
                String id = tokenizer.nextToken().trim().replaceAll("\\D", "");
                if (!id.isEmpty()) {
                    try {
                        ids.add(Long.valueOf(Long.parseLong(id)));
                    } catch (NumberFormatException exception) {
                        ErrorReporter.getInstance().logException(exception);
                    }
                }
            }
        }
        return ids;
    }

    /**
     * Applications first, then requirements, in one list that callers cannot change.
     */
    public List getAllRequirements() {
        List applications = OrderUtils.getApplications();
        List requirements = OrderUtils.getRequirements();
        List all = new ArrayList<>(applications.size() + requirements.size());
        all.addAll(applications);
        all.addAll(requirements);
        return Collections.unmodifiableList(all);
    }

    /**
     * False when there is no editable copy.
     */
    public boolean canUpdateComparator(UpdatedOrder.OrderComparator actualComparator) {
        UpdatedOrder order = updatedOrder;
        if (order != null) {
            return order.getComparator().matches(actualComparator);
        }
        return false;
    }

    /**
     * Removes the active order from the store's list.
     */
    public void resetCreatedOrders() {
        CreatedOrders orders = createdOrders;
        orders.remove(orders.getActive());
    }

    public void clearOrderWithPromo(String value) {
        PendingIdsStore.clearPromo(value);
    }

    public boolean isOrderListEnabled() {
        return FeatureFlags.isOrderListEnabled();
    }

    /**
     * Without multi-orders only one order may exist at a time; with them the number of orders this
     * app made must stay under the maximum. Example: maximum 3 with two made gives true; with
     * three it gives false.
     */
    public boolean canCreateNewOrder() {
        boolean firstOrder = !isMultiOrderEnabled() && getActiveOrder() == null;
        boolean anotherOrder = isMultiOrderEnabled() && getTaxophoneOrdersCount() < getMaxMultiOrders();
        return firstOrder || anotherOrder;
    }

    public boolean isInitializedFlag() {
        return FeatureFlags.isInitialized();
    }

    public int getOrderMaxCount() {
        return FeatureFlags.getOrderMaxCount();
    }

    public List getRequirementsList() {
        return Collections.unmodifiableList(OrderUtils.getRequirements());
    }

    public boolean isWaitingConfirm() {
        return getOrderStateText() != null && getOrderStateText().equals("waiting_confirm");
    }

    /**
     * The order waits for the client's confirmation, and none has been submitted yet.
     */
    public boolean isOrderConfirmable() {
        return isWaitingConfirm() && !submitted;
    }

    /**
     * Removes the answer from the active order's or the editable copy's list by equals; a null
     * answer or list changes nothing.
     */
    public void removeFinishOrderAnswer(FinishOrderAnswer answer, boolean forUpdatedOrder) {
        if (!forUpdatedOrder) {
            CreatedOrder order = getActiveOrder();
            if (order != null && answer != null) {
                List<FinishOrderAnswer> finishOrderAnswers = order.getFinishOrderAnswers();
                if (finishOrderAnswers != null) {
                    finishOrderAnswers.remove(answer);
                }
            }
        } else {
            UpdatedOrder order = updatedOrder;
            if (order != null && answer != null) {
                List<FinishOrderAnswer> finishOrderAnswers = order.getFinishOrderAnswers();
                if (finishOrderAnswers != null) {
                    finishOrderAnswers.remove(answer);
                }
            }
        }
    }

    public void clearOrderEmail(String orderId, String userKey) {
        PendingIdsStore.clearEmail(orderId, userKey);
    }

    public boolean isFlightNumberEnabled() {
        return FeatureFlags.isFlightNumberEnabled();
    }

    /**
     * The crew type can be changed when an active order exists, crew types are loaded, the order
     * is not combined, the crew type is not locked, editing is on and the order's state allows a
     * crew-type change.
     */
    public boolean canEditCrewTypeOrder() {
        CreatedOrder order = getActiveOrder();
        ListCrewTypes crewTypes = CrewTypeManager.getInstance().getCrewTypes();
        List<CrewType> options;
        if (crewTypes != null) {
            options = crewTypes.getCrewTypes();
        } else {
            options = null;
        }
        return order != null && options != null && !options.isEmpty() && !isCombinedOrder()
                && !CrewTypeManager.getInstance().isCrewTypeLocked() && FeatureFlags.isOrderEditingEnabled()
                && CreatedOrder.canUserEditCrewType().contains(order.getState());
    }

    public boolean isOrderFavorite(String orderId) {
        return PendingIdsStore.isOrderFavorite(orderId);
    }

    public List getApplicationsList() {
        return Collections.unmodifiableList(OrderUtils.getApplications());
    }

    public void clearPreOrderFinishAnswers() {
        CreatedOrder order = getActiveOrder();
        if (order != null && order.getOrderId() > 0L) {
            String userKey = SessionManager.getInstance().getUserKey();
            chatManager.markChatRead(order.getOrderId(), userKey);
        }
    }

    public void setNeedCustomValidate(boolean needs) {
        if (uncreatedOrder != null) {
            uncreatedOrder.setNeedCustomValidate(needs);
        }
    }

    public boolean isOrderEditAllowed() {
        return FeatureFlags.isOrderEditAllowed();
    }

    /**
     * A "new" or "driver_refused" order counts as refused unless its route is skipped or it is
     * part of a combined trip.
     */
    public boolean isOrderRefusedFlag() {
        CreatedOrder order = getActiveOrder();
        if (order != null) {
            String state = order.getState();
            if (state != null && !isRouteSkipped() && !isCombinedOrder()
                    && (state.equals("new") || state.equals("driver_refused"))) {
                return true;
            }
        }
        return false;
    }

    /**
     * With no active order the result completes at once without a request; otherwise the order is
     * finished on the server when subscribed.
     */
    public io.reactivex.Completable deleteCurrentOrder() {
        if (createdOrders.getActive() == null) {
            ErrorReporter.getInstance().debug(OrderController.class, "Не удалось удалить заказ, так как его нет");
            return Observable.empty().ignoreElements();
        }
        return io.reactivex.Completable.fromAction(() -> finishOrder());
    }

    /**
     * Starts an editable copy for the given id; it is emitted only when no copy existed before.
     */
    public void setFlightNumberRaw(long orderId) {
        setOrderUpdated(new UpdatedOrder(orderId));
    }

    public boolean isOrderSharedFlag() {
        CreatedOrder order = getActiveOrder();
        String userKey = SessionManager.getInstance().getUserKey();
        if (order != null && !TextUtils.isEmpty(userKey)) {
            return PendingIdsStore.isOrderShared(String.valueOf(order.getOrderId()), userKey);
        }
        return false;
    }

    /**
     * Marks the order as the one whose client said they are coming (the order screen's "I'm
     * coming"); its button is then hidden (isOrderFavorite).
     */
    public void setTrackingId(String text) {
        PendingIdsStore.setFavorite(text);
    }

    public void setRequestFlagsWithin(boolean input) {
        requestFlag = input;
    }

    public boolean isOrderCommentFlag() {
        return FeatureFlags.isOrderCommentFlag();
    }

    public boolean hasGroupFlag() {
        return FeatureFlags.isOrderEditingEnabled();
    }

    /**
     * Counts the optional sections, but answers true only when requirements are enabled and at
     * least one section counts. Example: requirements off with three sections counted gives false.
     */
    public boolean hasMultipleOptions() {
        int options = 0;
        if (isBonusFlag()) options++;
        if (PaymentsController.getInstance().hasPaymentOptions()) options++;
        if (isFriendOrderEnabled()) options++;
        if (isCommentEnabled()) options++;
        if (RequirementsManager.getInstance().hasRequirements()) options++;
        if (isRequirementsEnabled() && options >= 1) return true;
        return false;
    }

    /**
     * The creation state is rebuilt from the response, the composed order and the current holder.
     */
    public void setOrderCreatedFromResponse(OrderForCreatingResponse response) {
        creationState = OrderUtils.createState(response, uncreatedOrder, getCreationStateHolder());
    }

    /**
     * True when there is no composed order.
     */
    public boolean isPreCostRequestedAllowed() {
        if (uncreatedOrder != null) {
            return uncreatedOrder.isPreCostRequested();
        }
        return true;
    }

    public void setFlightNumberText(String orderId, String text) {
        PendingIdsStore.setFlightNumber(orderId, text);
    }

    public void setMapTrack(MapGeoPosition[] newTrack) {
        if (getActiveOrder() != null) {
            getActiveOrder().setTrack(newTrack);
        }
    }

    public boolean isOrderEditableFlag() {
        CreatedOrder order = getActiveOrder();
        return order != null
                && !isCombinedOrder()
                && FeatureFlags.isOrderEditingEnabled()
                && CreatedOrder.canUserEditOrder().contains(order.getState());
    }

    /**
     * A fresh random id for the composed order; resetGuid sets it to null instead.
     */
    public void resetCurrentGuid() {
        if (uncreatedOrder != null) {
            UUID uuid = UUID.randomUUID();
            uncreatedOrder.setCurrentGuid(uuid);
        }
    }

    public String getAddressErrorText() {
        return addressErrorText;
    }

    /**
     * Finished, aborted and pay_type_defined all count as finished.
     */
    public boolean isOrderFinishedFlag() {
        CreatedOrder order = getActiveOrder();
        if (order == null) {
            return false;
        }
        return order.getState() != null && (order.getState().equals("finished")
                || order.getState().equals("aborted")
                || order.getState().equals("pay_type_defined"));
    }

    /**
     * Needs the entrance setting, a required destination, and a crew type that does not turn the
     * entrance off.
     */
    public boolean isEntranceRequired() {
        return FeatureFlags.isEntranceSettingEnabled()
                && FeatureFlags.isDestinationRequired()
                && !CrewTypeManager.getInstance().isEntranceDisabled();
    }

    public void markOrderDelivered() {
        CreatedOrder order = getActiveOrder();
        if (order != null && order.getOrderId() > 0L) {
            String userKey = SessionManager.getInstance().getUserKey();
            chatManager.markChatDelivered(order.getOrderId(), userKey);
        }
    }

    public void setOrderNotificationsFlag(boolean state) {
        CreatedOrder order = getActiveOrder();
        String userKey = SessionManager.getInstance().getUserKey();
        if (order != null && !TextUtils.isEmpty(userKey)) {
            PendingIdsStore.setNotificationsEnabled(String.valueOf(order.getOrderId()), userKey, state);
        }
    }

    public boolean isStopsExistFlag() {
        return stopsExist;
    }

    public boolean isOnlineEnabled() {
        CreatedOrder order = getActiveOrder();
        return order != null
                && !isCombinedOrder()
                && FeatureFlags.isOrderEditingEnabled()
                && CreatedOrder.canUserEditOrderPoints().contains(order.getState());
    }

    public String getOrderSubjectText() {
        String orderId = String.valueOf(getActiveOrderId());
        String userKey = SessionManager.getInstance().getUserKey();
        if (!orderId.isEmpty() && userKey != null && !userKey.isEmpty()) {
            return orderManager.getStoredText(orderId, userKey);
        }
        return null;
    }

    public String getErrorMessageText() {
        return errorMessage;
    }

    /**
     * The active order answers first; the composed order answers only when none is active, and
     * false when neither exists.
     */
    public boolean isPriorOrder() {
        CreatedOrder order = getInstance().getActiveOrder();
        if (order != null) {
            return order.isPrior();
        }
        UncreatedOrder uncreated = getInstance().getUncreatedOrder();
        if (uncreated != null) {
            return uncreated.isPrior();
        }
        return false;
    }

    public void forgetOrder(long orderId) {
        PendingIdsStore.removeOrderId(orderId);
    }

    public void saveOrderTime(long time) {
        CreatedOrder order = getActiveOrder();
        String userKey = SessionManager.getInstance().getUserKey();
        if (order != null && !TextUtils.isEmpty(userKey)) {
            PendingIdsStore.saveOrderTime(String.valueOf(order.getOrderId()), userKey, time);
        }
    }

    /**
     * Payments can be edited for an active, non-combined order that the client owns, while editing
     * is on and the order's state allows payment edits.
     */
    public boolean isDeliveryOrderNeeded() {
        CreatedOrder order = getActiveOrder();
        if (order != null) {
            String state = order.getState();
            if (state != null
                    && FeatureFlags.isOrderEditingEnabled()
                    && !isCombinedOrder()
                    && CreatedOrder.canUserEditPayments().contains(state)
                    && order.isOrderOwner()) {
                return true;
            }
        }
        return false;
    }

    public BehaviorSubject<Boolean> getOrderSubject() {
        return orderSubject;
    }

    public long getLastReadId() {
        CreatedOrder order = getActiveOrder();
        if (order != null && order.getOrderId() > 0L) {
            String userKey = SessionManager.getInstance().getUserKey();
            return chatManager.getLastReadId(order.getOrderId(), userKey);
        }
        return 0L;
    }

    public boolean isPrizeFlag() {
        CreatedOrder order = getActiveOrder();
        if (order != null) {
            return order.isPrize();
        }
        return false;
    }

    public void setOrderCodeNotify(long orderId) {
        PendingIdsStore.notifyOrderCode(String.valueOf(orderId));
    }

    public void setSubmittedFlag(boolean current) {
        submitted = current;
    }

    public boolean canOpenOrderDetails() {
        CreatedOrder order = getActiveOrder();
        return order != null && CreatedOrder.canUserOpenOrderDetail().contains(order.getState());
    }

    public AddressIndex getAddressIndexToCorrect() {
        if (uncreatedOrder != null) {
            return uncreatedOrder.getAddressIndexToCorrect();
        }
        return null;
    }

    public String getOrderStateText() {
        return orderState;
    }

    public boolean isSuggestedCrewFlag() {
        return FeatureFlags.isSuggestedCrewEnabled();
    }

    /**
     * Asks ChatManager whether the active order's chat has new messages; false without an order or
     * with id 0 or less.
     */
    public boolean isChatAccessible() {
        CreatedOrder order = getActiveOrder();
        if (order != null && order.getOrderId() > 0L) {
            String userKey = SessionManager.getInstance().getUserKey();
            return chatManager.hasNewMessages(order.getOrderId(), userKey);
        }
        return false;
    }

    public void markChatClosed() {
        CreatedOrder order = getActiveOrder();
        if (order != null && order.getOrderId() > 0L) {
            String userKey = SessionManager.getInstance().getUserKey();
            chatManager.markChatClosed(order.getOrderId(), userKey);
        }
    }

    /**
     * The comment is stored trimmed; null clears it.
     */
    public void setCommentText(String text) {
        uncreatedOrder.setComment(text != null ? text.trim() : null);
    }

    public Single<Boolean> startAuctionRequest(AuctionRequestParam param) {
        String token = AppSettings.getInstance().getToken();
        return Single.fromCallable(() -> startAuction(token, param));
    }

    /**
     * The composed addresses when there are any; otherwise the active order's addresses that have
     * coordinates, converted to the composed form; null when neither has addresses.
     */
    public List getRouteAddresses() {
        if (uncreatedOrder != null && uncreatedOrder.getAddresses() != null && !uncreatedOrder.getAddresses().isEmpty()) {
            return uncreatedOrder.getAddresses();
        }
        CreatedOrder order = getActiveOrder();
        if (order != null) {
            List<AddressAfterCreating> addresses = order.getAddresses();
            if (addresses != null && !addresses.isEmpty()) {
                List list = new ArrayList<>();
                for (AddressAfterCreating creating : addresses) {
                    if (creating != null && creating.withCoordinates()) {
                        list.add(new AddressBeforeCreating(creating));
                    }
                }
                return list;
            }
        }
        return null;
    }

    /**
     * -1 without an active order.
     */
    public long getMaxDriverReadMessageId() {
        CreatedOrder order = getActiveOrder();
        if (order != null) {
            return order.getMaxDriverReadMessageId();
        }
        return -1L;
    }

    public boolean isCrewTypeAllowed() {
        return FeatureFlags.isCrewTypeAllowed();
    }

    public boolean isRequirementsUpdated() {
        return requirementsUpdated;
    }

    public void resetPreOrderTemplates() {
        if (uncreatedOrder != null) {
            uncreatedOrder.resetPreOrderTemplates();
        }
    }

    public void setOrderPrefs(String text) {
        PendingIdsStore.setPrefs(text);
    }

    /**
     * Tells the server the active order is being cancelled when subscribed; completes at once
     * without a request when no order is active.
     */
    public io.reactivex.Completable getOrderFetch() {
        if (createdOrders.getActive() == null) {
            ErrorReporter.getInstance().debug(OrderController.class, "Не удалось удалить заказ, так как его нет");
            return Observable.empty().ignoreElements();
        }
        return io.reactivex.Completable.fromAction(() -> notifyOrderCancel());
    }

    public io.reactivex.subjects.Subject<List<AddressBeforeCreating>> getAddressesSubject() {
        return uncreatedOrder.getAddressesChangeSubject();
    }

    public int getOrdersLimit() {
        return FeatureFlags.getOrderLimit();
    }

    /**
     * Minutes from now to the earliest time a pre-order can be placed for.
     */
    public int getRequirementsLimit() {
        return FeatureFlags.getRequirementsLimit();
    }

    public boolean isCrewListEnabled() {
        return FeatureFlags.isCrewListEnabled();
    }

    /**
     * Replaces the composed addresses with copies of the saved ones, then empties the saved list.
     * For single-address crew types only the first saved address is kept.
     */
    public void restoreSavedAddresses() {
        List list = savedAddresses;
        if (list != null && !list.isEmpty()) {
            if (uncreatedOrder != null) {
                uncreatedOrder.clearAllAddresses();
                List<AddressBeforeCreating> copies = new ArrayList<>(savedAddresses.size());
                // these crew types take only the departure address
                if (savedAddresses.size() > 1 && (CrewTypeManager.getInstance().isSingleAddressType()
                        || CrewTypeManager.getInstance().isSingleAddressMode())) {
                    savedAddresses = savedAddresses.subList(0, 1);
                }
                for (AddressBeforeCreating address : (List<AddressBeforeCreating>) savedAddresses) {
                    copies.add(AddressBeforeCreating.copyFrom(address));
                }
                uncreatedOrder.setAddresses(copies);
            }
            savedAddresses.clear();
        }
    }

    public void setOrderOptionsShown(boolean shown) {
        orderOptionsShown = shown;
    }

    /**
     * Copies the selection of the given requirement onto every entry with the same id in the
     * chosen order's feedback attributes, then sets the list back. A requirement that cannot be
     * used for feedback changes nothing.
     */
    public void updateFeedbackRequirement(Requirement requirement, boolean forUpdatedOrder) {
        if (forUpdatedOrder) {
            if (updatedOrder != null && requirement != null && requirement.isCanUseForFeedback()) {
                List<Requirement> finishOrderAnswersAttrs = updatedOrder.getFinishOrderAnswersAttrs();
                if (finishOrderAnswersAttrs != null) {
                    for (Requirement current : finishOrderAnswersAttrs) {
                        if (current != null && current.getRequirementId() == requirement.getRequirementId()) {
                            current.setSelectedFeedback(requirement.isSelectedFeedback());
                        }
                    }
                }
                updatedOrder.setFinishOrderAnswersAttrs(finishOrderAnswersAttrs);
            }
        } else {
            CreatedOrder order = getActiveOrder();
            if (order != null && requirement != null && requirement.isCanUseForFeedback()) {
                List<Requirement> finishOrderAnswersAttrs = order.getFinishOrderAnswersAttrs();
                if (finishOrderAnswersAttrs != null) {
                    for (Requirement current : finishOrderAnswersAttrs) {
                        if (current != null && current.getRequirementId() == requirement.getRequirementId()) {
                            current.setSelectedFeedback(requirement.isSelectedFeedback());
                        }
                    }
                }
                order.setFinishOrderAnswersAttrs(finishOrderAnswersAttrs);
            }
        }
    }

    public int getOrderTimeout() {
        return FeatureFlags.getOrderTimeout();
    }

    public boolean isRequirementsEnabled() {
        return FeatureFlags.isRequirementsEnabled();
    }

    public boolean isOrderChanged() {
        return orderChanged;
    }

    /**
     * Only the first saved address comes back, as the same object rather than a copy, and the
     * saved list is then emptied.
     */
    public void restoreFirstSavedAddress() {
        List list = savedAddresses;
        if (list != null && !list.isEmpty()) {
            if (uncreatedOrder != null) {
                uncreatedOrder.clearAllAddresses();
                List<AddressBeforeCreating> first = new ArrayList<>(1);
                first.add((AddressBeforeCreating) savedAddresses.get(0));
                uncreatedOrder.setAddresses(first);
            }
            savedAddresses.clear();
        }
    }

    /**
     * Kept per order and user key; nothing is stored without an active order.
     */
    public void setOrderCreateTime(String time) {
        CreatedOrder order = getInstance().getActiveOrder();
        if (order != null) {
            String userKey = SessionManager.getInstance().getUserKey();
            PendingIdsStore.saveOrderCreateTime(String.valueOf(order.getOrderId()), userKey, time);
        }
    }

    public void markOrderRated() {
        CreatedOrder order = getActiveOrder();
        String userKey = SessionManager.getInstance().getUserKey();
        if (order != null && !TextUtils.isEmpty(userKey)) {
            PendingIdsStore.markOrderRated(String.valueOf(order.getOrderId()), userKey);
        }
    }

    public double calculateCrewCost(double cost, CrewType type) {
        return costCalculator.getCost(cost, type);
    }

    public int getMaxMultiOrders() {
        return FeatureFlags.getMaxMultiOrders();
    }

    public boolean hasMultipleAddresses() {
        if (uncreatedOrder != null) {
            List<AddressBeforeCreating> addresses = uncreatedOrder.getAddresses();
            if (addresses != null && addresses.size() > 1) {
                return true;
            }
        }
        return false;
    }

    public boolean isStopsExist() {
        if (uncreatedOrder != null) {
            return uncreatedOrder.isStopsExists();
        }
        return false;
    }

    public void markOrderConfirmed() {
        CreatedOrder order = getActiveOrder();
        String userKey = SessionManager.getInstance().getUserKey();
        if (order != null && !TextUtils.isEmpty(userKey)) {
            PendingIdsStore.markOrderConfirmed(String.valueOf(order.getOrderId()), userKey);
        }
    }

    public void markOrderRated(long orderId, String userKey) {
        String id = String.valueOf(orderId);
        if (!TextUtils.isEmpty(id) && !TextUtils.isEmpty(userKey)) {
            PendingIdsStore.markOrderRated(id, userKey);
        }
    }

    public int getAddressLimit() {
        return FeatureFlags.getAddressLimit();
    }

    public MapGeoPosition[] getTrack() {
        if (getActiveOrder() != null) {
            return getActiveOrder().getTrack();
        }
        return null;
    }

    public boolean isFixedCost(CrewType type) {
        return costCalculator.isFixedCost(type);
    }

    /**
     * Checks departure, stops and destination and builds errorMessage from their labels, one per
     * line, pointing the composed order at the address to correct. Stops are checked only while
     * the destination passes, up to the first failing stop, whose number in the message counts
     * from 1. A destination required by the payment method must have coordinates and a title,
     * unless the crew type is delivery.
     */
    public boolean validateAddresses() {
        boolean showHint = isSuggestedCrewFlag();
        boolean inputVisible = isCrewTypeAllowed();
        boolean destinationOptional = isDestinationOptional();
        boolean destinationRequired = PaymentsController.getInstance().isDestinationRequired();
        AddressBeforeCreating departureAddress = uncreatedOrder.getDepartureAddress();
        AddressBeforeCreating destinationAddress = uncreatedOrder.getDestinationAddress();
        CrewType type = CrewTypeManager.getInstance().getSelectedCrewType();
        boolean delivery = type != null && type.isDeliveryType();
        boolean departureValid = isAddressValid(showHint, inputVisible, departureAddress);
        boolean destinationValid = isDestinationValid(showHint, inputVisible, destinationOptional, destinationAddress);
        UncreatedOrder order = getUncreatedOrder();
        boolean stopsValid = true;
        int invalidStopIndex = -1;
        if (order != null) {
            List<AddressBeforeCreating> stopsAddress = order.getStopsAddress();
            if (!stopsAddress.isEmpty()) {
                int size = stopsAddress.size();
                for (int index = 0; index < size; index++) {
                    AddressBeforeCreating stop = stopsAddress.get(index);
                    if (destinationValid) {
                        stopsValid = isDestinationValid(showHint, inputVisible, destinationOptional, stop);
                        if (!stopsValid) {
                            invalidStopIndex = index;
                            break;
                        }
                    }
                }
            }
        }
        if ((destinationAddress == null || !destinationAddress.withCoordinates()
                || TextUtils.isEmpty(destinationAddress.getTitle())) && destinationRequired && !delivery) {
            destinationValid = false;
        }
        Context context = TaxophoneApplication.instance();
        errorMessage = "";
        // The last setAddressIndexToCorrect call wins: a failing stop overrides the departure, and
        // the arrival is pointed at only when no stop failed. Example: departure and destination
        // failing with no stops give the departure label, a line break, the arrival label, and
        // index ARRIVAL.
        if (!departureValid) {
            errorMessage = errorMessage + context.getString(R.string.departure_address_lable);
            if (!destinationValid) {
                errorMessage = errorMessage + "\n";
            }
            setAddressIndexToCorrect(AddressIndex.DEPARTURE);
        }
        if (invalidStopIndex > -1) {
            errorMessage = errorMessage + context.getString(R.string.stop_address_err_msg, Integer.valueOf(invalidStopIndex + 1));
            setAddressIndexToCorrect(new AddressIndex(invalidStopIndex));
        }
        if (!destinationValid) {
            errorMessage = errorMessage + context.getString(R.string.arrival_address_lable);
            if (invalidStopIndex > -1) {
                errorMessage = errorMessage + "\n";
            } else {
                setAddressIndexToCorrect(AddressIndex.ARRIVAL);
            }
        }
        return departureValid && destinationValid && stopsValid;
    }

    /**
     * Copies entrance and apartment from source to target when each is set in source and its field
     * is enabled, and the comment when either field is enabled. An empty target is returned
     * untouched.
     */
    public AddressBeforeCreating copyAddressDetails(AddressBeforeCreating target, AddressBeforeCreating source) {
        if (target != null && source != null && !target.isEmptyAddress()) {
            if (isEntranceEnabled() && source.getEntranceNumber() != null && !source.getEntranceNumber().isEmpty()) {
                target.setEntranceNumber(source.getEntranceNumber());
            }
            if (isApartmentEnabled() && source.getApartmentNumber() != null && !source.getApartmentNumber().isEmpty()) {
                target.setApartmentNumber(source.getApartmentNumber());
            }
            if ((isEntranceEnabled() || isApartmentEnabled()) && source.getComment() != null
                    && !source.getComment().isEmpty()) {
                target.setComment(source.getComment());
            }
        }
        return target;
    }

    public void setPendingOrderId(long updateDelay) {
        this.updateDelay = updateDelay;
    }

    public void markOrderReviewed() {
        CreatedOrder order = getActiveOrder();
        String userKey = SessionManager.getInstance().getUserKey();
        if (order != null && !TextUtils.isEmpty(userKey)) {
            PendingIdsStore.markOrderReviewed(String.valueOf(order.getOrderId()), userKey);
        }
    }

    /**
     * Assigns the picked crew on the server when subscribed; on true the active order gets it as
     * well.
     */
    public Single<Boolean> assignSelectedCrew() {
        return Single.fromCallable(orderRequestHelper::assignCrew).doOnSuccess(ok -> assignCrewToOrder((Boolean) ok));
    }

    public long getOrderTimestamp() {
        CreatedOrder order = getActiveOrder();
        String userKey = SessionManager.getInstance().getUserKey();
        if (order != null && !TextUtils.isEmpty(userKey)) {
            return PendingIdsStore.getOrderTimestamp(String.valueOf(order.getOrderId()), userKey);
        }
        return 0L;
    }

    public boolean isMinimalCost(CrewType type) {
        return costCalculator.isMinimalCost(type);
    }

    /**
     * A suggested crew whose latitude and longitude are both non-zero.
     */
    public boolean hasSuggestedCrewLocation() {
        CreatedOrder order = getActiveOrder();
        return hasSuggestedCrew() && order != null && order.getSuggestedCrew() != null
                && order.getSuggestedCrew().getLatitude() != 0.0 && order.getSuggestedCrew().getLongitude() != 0.0;
    }

    /**
     * Empty text without an active order or an assigned crew.
     */
    public String getPlatformCrewId() {
        CreatedOrder order = getActiveOrder();
        if (order == null) {
            return "";
        }
        CrewInfo assignedCrew = order.getAssignedCrew();
        if (assignedCrew == null) {
            return "";
        }
        return assignedCrew.getPlatformCrewId();
    }

    public void setOrderNotified(boolean notified) {
        CreatedOrder order = getInstance().getActiveOrder();
        if (order != null) {
            String userKey = SessionManager.getInstance().getUserKey();
            PendingIdsStore.setOrderNotified(String.valueOf(order.getOrderId()), userKey, notified);
        }
    }

    public void markOrderReviewed(long orderId, String userKey) {
        String id = String.valueOf(orderId);
        if (!TextUtils.isEmpty(id) && !TextUtils.isEmpty(userKey)) {
            PendingIdsStore.markOrderReviewed(id, userKey);
        }
    }

    /**
     * The token and user key are read now; the chats load on subscription.
     */
    public Single<List<ChatMessage>> loadChatMessages(long orderId) {
        String token = AppSettings.getInstance().getToken();
        String userKey = SessionManager.getInstance().getUserKey();
        return Single.fromCallable(() -> loadOrders(token, userKey, orderId));
    }

    public String getComment() {
        return uncreatedOrder.getComment();
    }

    public boolean isCostHidden() {
        return costCalculator.isCostHidden();
    }

    public boolean isSuggestionAccepted() {
        CreatedOrder order = getActiveOrder();
        String userKey = SessionManager.getInstance().getUserKey();
        if (order != null && !TextUtils.isEmpty(userKey)) {
            return PendingIdsStore.isSuggestionAccepted(String.valueOf(order.getOrderId()), userKey);
        }
        return false;
    }

    public void setRequirementsFromJson(String json) {
        String orderId = String.valueOf(getActiveOrderId());
        String userKey = SessionManager.getInstance().getUserKey();
        if (!orderId.isEmpty() && userKey != null && !userKey.isEmpty()) {
            orderManager.saveRequirements(json, orderId, userKey);
        }
    }

    public void setPassengerName(String name) {
        uncreatedOrder.setPassengerName(name);
    }

    public void markOrderPaid() {
        CreatedOrder order = getInstance().getActiveOrder();
        if (order != null) {
            String userKey = SessionManager.getInstance().getUserKey();
            PendingIdsStore.markOrderPaid(String.valueOf(order.getOrderId()), userKey);
        }
    }

    /**
     * 100 when there is no chat manager.
     */
    public int getMaxMessageLength() {
        ChatManager manager = this.chatManager;
        if (manager != null) {
            return manager.getMaxMessageLength();
        }
        return 100;
    }

    /**
     * How many history messages one request brings, so the chat asks for more after that many.
     */
    public int getChatMessagesCount() {
        return ChatManager.HISTORY_PAGE_SIZE;
    }

    /**
     * Empty text without an active order.
     */
    public String getOrderCreateTime() {
        CreatedOrder order = getInstance().getActiveOrder();
        if (order != null) {
            String userKey = SessionManager.getInstance().getUserKey();
            return PendingIdsStore.getOrderCreateTime(String.valueOf(order.getOrderId()), userKey);
        }
        return "";
    }

    /**
     * Needs auction mode, a known client and a selected crew type that may both use auctions, and
     * an estimate in hand.
     */
    public boolean isOrderAuction() {
        boolean enabled = isAuctionEnabled();
        if (enabled) {
            ClientInfo info = ClientInfoManager.getInstance().getClientInfo();
            CrewType type = CrewTypeManager.getInstance().getSelectedCrewType();
            OrderPreliminaryInfo preliminaryInfo = getInstance().getPreliminaryInfo();
            if (info != null && type != null && preliminaryInfo != null && info.canUseAuctionOrders()
                    && type.canUseAuctionOrders()) {
                return true;
            }
        }
        return false;
    }

    /**
     * The signed-in client places combined orders.
     */
    public boolean isCombinedEnabled() {
        ClientInfo info = ClientInfoManager.getInstance().getClientInfo();
        return info != null && info.isUseCombinedOrders();
    }

    public boolean isCrewListShown() {
        return crewListShown;
    }

    public void markOrderArrived() {
        CreatedOrder order = getActiveOrder();
        String userKey = SessionManager.getInstance().getUserKey();
        if (order != null && !TextUtils.isEmpty(userKey)) {
            PendingIdsStore.markOrderArrived(String.valueOf(order.getOrderId()), userKey);
        }
    }

    public void markOrderPaid(long orderId, String userKey) {
        PendingIdsStore.markOrderPaid(String.valueOf(orderId), userKey);
    }

    public Single<String> loadOrderTrack(long orderId) {
        String token = AppSettings.getInstance().getToken();
        return Single.fromCallable(() -> fetchOrderTrack(token, orderId));
    }

    /**
     * Fails with an IOException when no order is active; the details are fetched on subscription.
     */
    public Single<String> loadOrderDetails() {
        CreatedOrder order = getActiveOrder();
        if (order != null) {
            return Single.fromCallable(() -> fetchOrderDetails(order));
        }
        return Single.error(new IOException("request error"));
    }

    public boolean isAuctionEnabled() {
        // Auction mode 1 is the only value taken as on.
        return FeatureFlags.getAuctionMode() == 1;
    }

    public boolean isSelectedCrewShown() {
        return selectedCrewShown;
    }

    public void setPhoneToDial(String phone) {
        uncreatedOrder.setPhoneToDial(phone);
    }

    public void markOrderTipped() {
        CreatedOrder order = getInstance().getActiveOrder();
        if (order != null) {
            String userKey = SessionManager.getInstance().getUserKey();
            PendingIdsStore.markOrderTipped(String.valueOf(order.getOrderId()), userKey);
        }
    }

    public int getStopsLimit() {
        return FeatureFlags.getStopsLimit();
    }

    /**
     * Created on first use, so callers never get null; clearCreationState drops it.
     */
    public CreationStateHolder getCreationStateHolder() {
        if (creationState == null) {
            creationState = new CreationStateHolder();
        }
        return creationState;
    }

    /**
     * A "new" order for now, not a pre-order.
     */
    public boolean isNewNowOrder() {
        CreatedOrder order = getActiveOrder();
        return order != null && order.getState() != null && order.getState().equals("new") && !order.isPrior();
    }

    public boolean hasActiveOrder() {
        return createdOrders.getActive() != null;
    }

    public void setOrderSelectable(boolean requested) {
        if (uncreatedOrder != null) {
            uncreatedOrder.setPreCostRequested(requested);
        }
    }

    public void markOrderTipped(long orderId, String userKey) {
        PendingIdsStore.markOrderTipped(String.valueOf(orderId), userKey);
    }

    public ClientInfo getClientFromOrder() {
        CreatedOrder active = createdOrders.getActive();
        if (active != null) {
            return active.getClientFromOrder();
        }
        return null;
    }

    public boolean hasCrews() {
        List list = CrewsManager.getInstance().getCrews();
        return list != null && !list.isEmpty();
    }

    public boolean isActiveOrderEnded() {
        return createdOrders.getActive() != null && createdOrders.getActive().isOrderEnds();
    }

    public void saveOrderValue(String value) {
        CreatedOrder order = getInstance().getActiveOrder();
        if (order != null) {
            String userKey = SessionManager.getInstance().getUserKey();
            PendingIdsStore.saveOrderValue(value, String.valueOf(order.getOrderId()), userKey);
        }
    }

    public void setPreOrderTemplates(List templates) {
        if (uncreatedOrder != null) {
            uncreatedOrder.setPreOrderTemplates(templates);
        }
    }

    public void destroyOrderTemplate() {
        UncreatedOrderTemplate.getInstance().destroy();
    }

    public long getPendingOrderId() {
        return updateDelay;
    }

    /**
     * Any state other than "finished" counts, "aborted" included; false before the first state
     * arrives.
     */
    public boolean isOrderInProgress() {
        String state = orderState;
        if (state != null) {
            return !state.equals("finished");
        }
        return false;
    }

    public boolean isActiveOrderRunning() {
        return createdOrders.getActive() != null && !createdOrders.getActive().isOrderEnds();
    }

    public void setLastMessageId(long messageId) {
        CreatedOrder order = getActiveOrder();
        if (order != null && order.getOrderId() > 0L) {
            String userKey = SessionManager.getInstance().getUserKey();
            chatManager.setLastMessageId(messageId, order.getOrderId(), userKey);
        }
    }

    /**
     * The estimate goes to the composed order, which also publishes it on the two subjects.
     */
    public void setPreliminaryInfo(OrderPreliminaryInfo info) {
        if (uncreatedOrder != null) {
            uncreatedOrder.setPreliminaryInfo(info, preliminarySubject, costSubject);
        }
    }

    public Single<Boolean> checkAuctionRequest(AuctionRequestParam param) {
        String token = AppSettings.getInstance().getToken();
        return Single.fromCallable(() -> checkAuction(token, param));
    }

    public void clearActiveOrder() {
        createdOrders.clearActive();
    }

    /**
     * The cost kept for the active order in PendingIdsStore; 0 without an active order.
     */
    public double getActiveOrderCost() {
        CreatedOrder order = getActiveOrder();
        if (order != null) {
            return getOrderCost(order.getOrderId());
        }
        return 0.0;
    }

    public boolean hasOrders() {
        return getOrders() != null && !getOrders().isEmpty();
    }

    public boolean hasCreatedOrders() {
        return createdOrders.getOrders().size() != 0;
    }

    public void setLastReadId(long messageId) {
        CreatedOrder order = getActiveOrder();
        if (order != null && order.getOrderId() > 0L) {
            String userKey = SessionManager.getInstance().getUserKey();
            chatManager.setLastReadId(messageId, order.getOrderId(), userKey);
        }
    }

    public void setChatOpened(boolean opened) {
        CreatedOrder order = getActiveOrder();
        if (order != null && order.getOrderId() > 0L) {
            String userKey = SessionManager.getInstance().getUserKey();
            chatManager.setChatOpened(order.getOrderId(), userKey, opened);
        }
    }

    /**
     * A missing list is created holding the answer; the contains check that follows keeps the
     * answer from being added twice.
     */
    public void addFinishOrderAnswer(FinishOrderAnswer answer, boolean forUpdatedOrder) {
        if (!forUpdatedOrder) {
            CreatedOrder order = getActiveOrder();
            if (order != null && answer != null) {
                List<FinishOrderAnswer> finishOrderAnswers = order.getFinishOrderAnswers();
                if (finishOrderAnswers == null) {
                    finishOrderAnswers = new ArrayList<>();
                    finishOrderAnswers.add(answer);
                    order.setFinishOrderAnswers(finishOrderAnswers);
                }
                if (!finishOrderAnswers.contains(answer)) {
                    finishOrderAnswers.add(answer);
                }
            }
        } else {
            UpdatedOrder order = updatedOrder;
            if (order != null && answer != null) {
                List<FinishOrderAnswer> finishOrderAnswers = order.getFinishOrderAnswers();
                if (finishOrderAnswers == null) {
                    finishOrderAnswers = new ArrayList<>();
                    finishOrderAnswers.add(answer);
                    updatedOrder.setFinishOrderAnswers(finishOrderAnswers);
                }
                if (!finishOrderAnswers.contains(answer)) {
                    finishOrderAnswers.add(answer);
                }
            }
        }
    }

    /**
     * Appends copies of the composed addresses to the saved list (created when missing), clears
     * the composed addresses, and strips the route from the estimate, which is published again on
     * preliminarySubject so its subscribers drop the route.
     */
    public void saveAndClearAddresses() {
        if (uncreatedOrder != null) {
            if (uncreatedOrder.getAddresses() != null && !uncreatedOrder.getAddresses().isEmpty()) {
                if (savedAddresses == null) {
                    savedAddresses = new ArrayList<>();
                }
                for (AddressBeforeCreating address : uncreatedOrder.getAddresses()) {
                    if (address != null) {
                        savedAddresses.add(AddressBeforeCreating.copyFrom(address));
                    }
                }
            }
            uncreatedOrder.clearAllAddresses();
            OrderPreliminaryInfo preliminaryInfo = uncreatedOrder.getPreliminaryInfo();
            if (preliminaryInfo != null) {
                preliminaryInfo.clearRoute();
                uncreatedOrder.setPreliminaryInfo(preliminaryInfo);
                preliminarySubject.onNext(preliminaryInfo);
            }
        }
    }

    public Location getCorrectedLocation() {
        if (getActiveOrder() != null) {
            return getActiveOrder().getCorrectedLocation();
        }
        return null;
    }

    /**
     * 0 without a user key.
     */
    public double getOrderCost(long orderId) {
        String userKey = SessionManager.getInstance().getUserKey();
        if (userKey != null) {
            return PendingIdsStore.getOrderCost(String.valueOf(orderId), userKey);
        }
        return 0.0;
    }

    public boolean isCrewAtDeparture() {
        CreatedOrder order = getActiveOrder();
        if (order == null) {
            return false;
        }
        String state = order.getState();
        return !TextUtils.isEmpty(state) && CreatedOrder.isCrewReachedDeparturePoint().contains(state);
    }

    public boolean hasSingleOrder() {
        return createdOrders.getOrders().size() == 1;
    }

    public void saveOrderCost(long orderId, double cost) {
        PendingIdsStore.saveOrderCost(String.valueOf(orderId), cost);
    }

    public void setRequirementsUpdated(boolean updated) {
        requirementsUpdated = updated;
    }

    /**
     * Ids of 0 or below are not stored.
     */
    public void addOrderId(long orderId) {
        if (orderId > 0L) {
            PendingIdsStore.addOrderId(orderId);
        }
    }

    public void resetGuid() {
        if (uncreatedOrder != null) {
            uncreatedOrder.setCurrentGuid(null);
        }
    }

    public CreatedOrder getActiveOrder() {
        return createdOrders.getActive();
    }

    public boolean isOrderNotified() {
        CreatedOrder order = getInstance().getActiveOrder();
        if (order != null) {
            String userKey = SessionManager.getInstance().getUserKey();
            return PendingIdsStore.isOrderNotified(String.valueOf(order.getOrderId()), userKey);
        }
        return false;
    }

    public boolean isCrewRefused(CrewInfo info) {
        if (getActiveOrder() != null) {
            return getActiveOrder().isCrewRefused(info);
        }
        return false;
    }

    /**
     * False when either order is missing.
     */
    public boolean isRouteChanged(CreatedOrder before, CreatedOrder after) {
        if (before != null && after != null) {
            return OrderUtils.routeChanged(before, after);
        }
        return false;
    }

    public void saveRefusedCrew(CrewInfo info) {
        if (getActiveOrder() != null) {
            getActiveOrder().saveRefusedCrew(info);
        }
    }

    public void setSavedAddresses(List addresses) {
        savedAddresses = addresses;
    }

    public void deleteOrderId(long orderId) {
        PendingIdsStore.deleteOrderId(orderId);
    }

    public void markOrderShared() {
        CreatedOrder order = getInstance().getActiveOrder();
        if (order != null) {
            String userKey = SessionManager.getInstance().getUserKey();
            PendingIdsStore.markOrderShared(String.valueOf(order.getOrderId()), userKey);
        }
    }

    public String getPassengerName() {
        return uncreatedOrder.getPassengerName();
    }

    public boolean hasSelectedCrew() {
        return uncreatedOrder != null && uncreatedOrder.getSelectedCrew() != null;
    }

    public boolean isTrackEqual(MapGeoPosition[] first, MapGeoPosition[] second) {
        return OrderUtils.tracksEqual(first, second);
    }

    public void setOrderChanged(boolean orderChanged) {
        this.orderChanged = orderChanged;
    }

    public boolean hasRouteAddresses() {
        return getRouteAddresses() != null && !getRouteAddresses().isEmpty();
    }

    public void markOrderShared(long orderId, String userKey) {
        PendingIdsStore.markOrderShared(String.valueOf(orderId), userKey);
    }

    public List getOrders() {
        return createdOrders.getOrders();
    }

    /**
     * Each polled state goes through applyOrderState, then the crew photo load, then the state
     * handling, in that order, so both handlers see the merged order.
     */
    public Flowable<CreatedOrder> observeOrderStates() {
        return OrderStateFetcher.orderStatePolling()
                .map(response -> applyOrderState((OrderForStateResponse) response))
                .doOnNext(order -> loadCrewPhoto((CreatedOrder) order))
                .doOnNext(order -> onOrderStateChanged((CreatedOrder) order));
    }

    public boolean isCrewUnavailableError() {
        if (uncreatedOrder != null) {
            return uncreatedOrder.isCrewUnavailableError();
        }
        return false;
    }

    public boolean isCrewSearchActive() {
        return orderManager.isCrewSearchActive();
    }

    /**
     * Keeps the composed order with its crew type, requirements and payment choice as a template,
     * once an order exists and the crew type is not a JaldaTo one.
     */
    public void saveOrderTemplate() {
        if (createdOrders.getOrders().size() > 0) {
            CrewType type = CrewTypeManager.getInstance().getSelectedCrewType();
            if (type != null && !type.isJaldaTo()) {
                UncreatedOrderTemplate.getInstance().setOrder(uncreatedOrder).setCrewType(type)
                        .setSelectedRequirements(RequirementsManager.getInstance().getSelectedRequirements(type))
                        .setPaymentType(PaymentsController.getInstance().getPaymentOptions().getCurrentPaymentType())
                        .setSelectedCardId(PaymentsController.getInstance().getPaymentOptions().getUseCard())
                        .setUseBonus(PaymentsController.getInstance().getPaymentOptions().useBonus());
            }
        }
    }

    public void setSelectedPosition(int selectedPosition) {
        this.selectedPosition = selectedPosition;
    }

    public boolean isDestinationOptional() {
        return FeatureFlags.isDestinationOptional();
    }

    public void clearFinishOrderAnswers(boolean forUpdatedOrder) {
        if (!forUpdatedOrder) {
            CreatedOrder order = getActiveOrder();
            if (order != null) {
                order.setFinishOrderAnswers(null);
            }
        } else {
            UpdatedOrder order = updatedOrder;
            if (order != null) {
                order.setFinishOrderAnswers(null);
            }
        }
    }

    public int getOrdersCount() {
        return createdOrders.getOrders().size();
    }

    /**
     * Created orders that have not ended yet.
     */
    public int getActiveOrdersCount() {
        int count = 0;
        for (CreatedOrder order : createdOrders.getOrders()) {
            if (order != null && !order.isOrderEnds()) {
                count++;
            }
        }
        return count;
    }

    public String getPhoneToDial() {
        return uncreatedOrder.getPhoneToDial();
    }

    public boolean isCostApproximate(CrewType type) {
        return costCalculator.isCostApproximate(type);
    }

    public boolean isPaymentRequired() {
        return orderManager.isPaymentRequired();
    }

    public Flowable<Boolean> sendOrders(List orderIdList, int caller, String message, long offset, String token) {
        return Flowable.fromCallable(() -> sendOrderRequest(orderIdList, caller, message, offset, token));
    }

    public void setSelectedCrew(CrewInfo info) {
        if (uncreatedOrder != null) {
            uncreatedOrder.setSelectedCrew(info);
        }
    }

    public boolean isOrderRepeatable() {
        return OrderUtils.isRepeatable(getActiveOrder());
    }

    public void clearStoredOrders() {
        PendingIdsStore.clear();
    }

    /**
     * Counts only the orders the store lists as made by this app.
     */
    public int getTaxophoneOrdersCount() {
        return createdOrders.getTaxophoneOrders().size();
    }

    /**
     * An estimate for the editable copy, built from its own fields and without a route; with null
     * it falls back to the composed order's estimate.
     */
    public Single<OrderPreliminaryInfo> calculateCost(UpdatedOrder order) {
        if (order != null) {
            OrderPreliminaryCostRequest request = new OrderPreliminaryCostRequest();
            request.setAddresses(order.getUncreatedAddresses());
            request.setSourceTimeIsNow(!order.isPrior());
            request.setOrderTime(order.getDepartureTimeInStringFormat());
            request.setComment(order.getComment());
            request.setCrewGroupId(order.getSelectedCrewType());
            request.setPromoCode(MapConfig.getInstance().getPromoCode());
            request.setNeedRoute(false);
            request.setClientUseBankCard(order.isUseBankCard());
            request.setCashless(order.isUseCashless());
            request.setCrewGroupsIds(CrewTypeManager.getInstance().getCrewTypeIds());
            ClientInfo info = ClientInfoManager.getInstance().getClientInfo();
            if (info != null) {
                request.setClientId(info.getId());
            } else {
                request.setClientId(null);
            }
            return Single.fromCallable(() -> calculatePreliminaryCost(request, order));
        }
        return requestPreliminaryCost();
    }

    public boolean hasMultipleOrderAddresses() {
        CreatedOrder order = getActiveOrder();
        if (order != null) {
            List<AddressAfterCreating> addresses = order.getAddresses();
            if (addresses != null && addresses.size() > 1) {
                return true;
            }
        }
        return false;
    }

    public boolean isTipsAllowed() {
        return FeatureFlags.isTipsAllowed();
    }

    public Single<Boolean> sendChatMessageAsync(ChatMessage message) {
        String token = AppSettings.getInstance().getToken();
        String userKey = SessionManager.getInstance().getUserKey();
        return Single.fromCallable(() -> sendChatMessage(token, userKey, message));
    }

    public void setOrderEditing(boolean orderEditing) {
        this.orderEditing = orderEditing;
    }

    public boolean isOrderValid() {
        return OrderUtils.isValid(uncreatedOrder);
    }

    public void clearOrderRating() {
        CreatedOrder order = getActiveOrder();
        String userKey = SessionManager.getInstance().getUserKey();
        if (order != null && !TextUtils.isEmpty(userKey)) {
            clearOrderRating(order.getOrderId(), userKey);
        }
    }

    /**
     * The crew type of the active order by its group id, otherwise the selected one.
     */
    public CrewType getActiveCrewType() {
        CreatedOrder active = createdOrders.getActive();
        if (active != null) {
            int crewGroupId = active.getCrewGroupId();
            return CrewTypeManager.getInstance().getCrewType(crewGroupId);
        }
        return CrewTypeManager.getInstance().getSelectedCrewType();
    }

    /**
     * An estimate for the default position only; without a city centre or a map position an empty
     * estimate is emitted without a request.
     */
    public Single<OrderPreliminaryInfo> calculateCityCost() {
        if (getDefaultAddress() != null) {
            OrderPreliminaryCostRequest request = buildPreliminaryCostRequest(true);
            return Single.fromCallable(() -> calculateCostForRequest(request));
        }
        return Single.just(new OrderPreliminaryInfo());
    }

    public boolean isCoordinatesRequired() {
        return FeatureFlags.isCoordinatesRequired();
    }

    public boolean isChatAllowed() {
        return FeatureFlags.isChatAllowed();
    }

    public Single<Boolean> sendChatMessageAsync(ChatMessage message, long orderId, String userKey) {
        String token = AppSettings.getInstance().getToken();
        return Single.fromCallable(() -> sendChatMessageWithId(token, userKey, message, orderId));
    }

    public void setSpecifiedLocation2(Location location) {
        if (getActiveOrder() != null) {
            getActiveOrder().setSpecifiedLocation(location);
        }
    }

    /**
     * The resource flag allows chat on its own; otherwise chat must be enabled and the active
     * order must allow it.
     */
    public boolean isChatAvailable() {
        CreatedOrder active = createdOrders.getActive();
        boolean chatAlwaysAllowed = TaxophoneApplication.instance().getResources().getBoolean(R.bool.can_use_chat_in_order);
        return isChatEnabled() && active != null && active.isCanChat() || chatAlwaysAllowed;
    }

    /**
     * Cleared only for a positive id and a user key.
     */
    public void clearOrderRating(Long orderId, String userKey) {
        if (orderId > 0L && !TextUtils.isEmpty(userKey)) {
            PendingIdsStore.clearOrderRating(String.valueOf(orderId), userKey);
        }
    }

    public long getCurrentOrderId() {
        if (getActiveOrder() != null) {
            return getActiveOrder().getOrderId();
        }
        return 0L;
    }

    public List getPreOrderTemplates() {
        if (uncreatedOrder != null) {
            return uncreatedOrder.getPreOrderTemplates();
        }
        return null;
    }

    public boolean isDriverRefused() {
        CreatedOrder order = getActiveOrder();
        return order != null && order.getState() != null && order.getState().equals("driver_refused");
    }

    public boolean isUsePenalty() {
        CreatedOrder order = getActiveOrder();
        if (order != null) {
            return order.isUsePenalty();
        }
        return false;
    }

    public Flowable<Boolean> checkOrderAsync(int orderId, String phone) {
        return Flowable.fromCallable(() -> checkOrderExists(orderId, phone));
    }

    public void markOrderCompleted() {
        CreatedOrder order = getActiveOrder();
        String userKey = SessionManager.getInstance().getUserKey();
        if (order != null && !TextUtils.isEmpty(userKey)) {
            PendingIdsStore.markOrderCompleted(String.valueOf(order.getOrderId()), userKey);
        }
    }

    public boolean isCallDriverEnabled() {
        return FeatureFlags.isCallDriverEnabled();
    }

    public void removeOrderKey(String key) {
        PendingIdsStore.removeOrderKey(key);
    }

    public int getCurrentRating() {
        UpdatedOrder order = updatedOrder;
        if (order != null) {
            return order.getCurrentRating();
        }
        return 0;
    }

    /**
     * Configured comma-separated minutes, kept when they are multiples of five and sorted
     * ascending; an empty list when none are set.
     */
    public List getTimeOptions() {
        String input = FeatureFlags.getTimeOptions();
        if (input != null && !input.isEmpty()) {
            String[] parts = input.split(",");
            if (parts.length > 0) {
                return Collections.unmodifiableList(filterMultipleOfFive(Arrays.asList(parts)));
            }
        }
        return new ArrayList<>();
    }

    public boolean isCardPaymentAvailable() {
        return orderManager.isCardPaymentAvailable();
    }

    public boolean hasCancelableState() {
        return getOrderStateText() != null && CreatedOrder.userCanCancelOrderStates().contains(getOrderStateText());
    }

    public boolean sendRating(int orderId, String phone, long rating) throws IOException {
        return OrderRemoteApi.sendRating(orderId, phone, rating);
    }

    public void setCrewListShown(boolean crewListShown) {
        this.crewListShown = crewListShown;
    }

    public boolean isCallOperatorEnabled() {
        return FeatureFlags.isCallOperatorEnabled();
    }

    public void removeActiveOrderId() {
        if (createdOrders.getActive() == null) {
            return;
        }
        PendingIdsStore.removeOrderId(createdOrders.getActive().getOrderId());
    }

    public AddressBeforeCreating getDepartureAddress() {
        if (uncreatedOrder != null) {
            return uncreatedOrder.getDepartureAddress();
        }
        return null;
    }

    public Single<OrderPreliminaryInfo> requestPreliminaryCost() {
        OrderPreliminaryCostRequest request = buildPreliminaryCostRequest(false);
        return Single.fromCallable(() -> calculateCostWithoutOrder(request));
    }

    public boolean isEntranceEmpty() {
        return uncreatedOrder.getDepartureAddress() == null
                || TextUtils.isEmpty(uncreatedOrder.getDepartureAddress().getEntranceNumber());
    }

    /**
     * Checks the given state rather than the one from the last poll.
     */
    public boolean canCancelInState(String state) {
        return state != null && CreatedOrder.userCanCancelOrderStates().contains(state);
    }

    public Single<Boolean> loadState() {
        return Single.fromCallable(OrderHelper::loadState);
    }

    /**
     * Makes the order active in the store with the composed addresses and its client, remembers
     * its id, rebuilds the editable copy, and switches the active client to the order's client
     * when that client is known.
     */
    public void setActiveOrder(long orderId, boolean restored, boolean shared) {
        createdOrders.setActive(orderId, getActiveClientId(), getAddressesAfterCreating(), restored, shared);
        addOrderId(orderId);
        // The editable copy is rebuilt from the order now active, not kept from the one before.
        updateEditableOrder();
        ClientInfoManager manager = ClientInfoManager.getInstance();
        if (createdOrders.getActive() != null) {
            int clientId = createdOrders.getActive().getClientId();
            if (manager.hasClient(clientId)) {
                ClientInfo info = manager.getClient(clientId);
                if (info != null) {
                    manager.setActiveClient(info);
                }
            }
        }
    }

    public void setSelectedCrewShown(boolean selectedCrewShown) {
        this.selectedCrewShown = selectedCrewShown;
    }

    public boolean isShareOrderEnabled() {
        return FeatureFlags.isShareOrderEnabled();
    }

    public void clearOrderReview() {
        CreatedOrder order = getActiveOrder();
        String userKey = SessionManager.getInstance().getUserKey();
        if (order != null && !TextUtils.isEmpty(userKey)) {
            clearOrderReview(order.getOrderId(), userKey);
        }
    }

    public AddressBeforeCreating getSecondSavedAddress() {
        return secondSavedAddress;
    }

    /**
     * The request is built once, now, from the current composed order; later edits do not reach
     * the timer.
     */
    public Flowable<OrderPreliminaryInfo> observePreliminaryCost(long delay) {
        OrderPreliminaryCostRequest request = buildPreliminaryCostRequest(false);
        return Flowable.defer(() -> scheduleCostCalculation(delay, request));
    }

    public boolean isCostEditEnabled() {
        return FeatureFlags.isCostEditEnabled();
    }

    /**
     * The payload is parsed on subscription; a non-empty one sets the number to dial and maybe the
     * passenger name.
     */
    public Single<String> parseDeepLink(Uri uri) {
        return Single.fromCallable(() -> extractUriPayload(uri)).doOnSuccess(payload -> setPhoneFromString((String) payload));
    }

    public void setAddress(int index, AddressBeforeCreating address) {
        if (uncreatedOrder != null) {
            uncreatedOrder.setAddress(index, address);
        }
    }

    public void setCachedDate(String lastUpdateTime) {
        this.lastUpdateTime = lastUpdateTime;
    }

    public boolean isOrderHistoryEnabled() {
        return FeatureFlags.isOrderHistoryEnabled();
    }

    public void clearOrderReview(Long orderId, String userKey) {
        if (orderId > 0L && !TextUtils.isEmpty(userKey)) {
            PendingIdsStore.clearOrderReview(String.valueOf(orderId), userKey);
        }
    }

    public AddressBeforeCreating getFirstSavedAddress() {
        return firstSavedAddress;
    }

    public OrderPreliminaryInfo getPreliminaryInfo() {
        if (uncreatedOrder != null) {
            return uncreatedOrder.getPreliminaryInfo();
        }
        return null;
    }

    public boolean isBonusPaymentEnabled() {
        return FeatureFlags.isBonusPaymentEnabled();
    }

    public Single<String> loadAttachment(long orderId, int iteration) {
        return Single.fromCallable(() -> loadOrderAttachment(orderId, iteration));
    }

    public void setAddressIndexToCorrect(AddressIndex index) {
        if (uncreatedOrder != null) {
            uncreatedOrder.setAddressIndexToCorrect(index);
        }
    }

    public void setUncreatedOrder(UncreatedOrder order) {
        uncreatedOrder = order;
    }

    /**
     * Answers true when no destination is required, when there is no composed order, or when the
     * destination is missing or empty.
     */
    public boolean isDestinationMissing() {
        if (!isDestinationRequired()) {
            return true;
        }
        if (uncreatedOrder == null) {
            return true;
        }
        AddressBeforeCreating destinationAddress = uncreatedOrder.getDestinationAddress();
        return destinationAddress == null || destinationAddress.isEmptyAddress();
    }

    public void clearCreationState() {
        creationState = null;
    }

    /**
     * Now when there is no composed order.
     */
    public Date getDepartureTime() {
        if (uncreatedOrder != null) {
            return uncreatedOrder.getDepartureTimeInDateFormat();
        }
        return new Date();
    }

    public BehaviorSubject<OrderPreliminaryInfo> getPreliminarySubject() {
        return preliminarySubject;
    }

    public boolean isCashAvailable() {
        return orderManager.isCashAvailable();
    }

    public void setChatListener(ChatView.MessagesListener listener) {
        ChatManager manager = this.chatManager;
        if (manager != null) {
            manager.setListener(listener);
        }
    }

    /**
     * In history mode the chat only shows messages, so reads no longer move the stored ids.
     */
    public void setChatListener(ChatView.WorkMode workMode) {
        ChatManager manager = this.chatManager;
        if (manager != null) {
            manager.setWorkMode(workMode);
        }
    }

    /**
     * Brings back the template's order, crew type and requirements. Individual clients also get
     * the bonus flag, the payment type and, for "card", the card id. Entity clients get cash, card
     * with its id, or gPay, unless they may pay cashless only, which sets "cashless".
     */
    public void restoreOrderTemplate() {
        UncreatedOrder order = UncreatedOrderTemplate.getInstance().getOrder();
        if (order != null) {
            uncreatedOrder = order;
            ClientInfo info = ClientInfoManager.getInstance().getClientInfo();
            CrewTypeManager.getInstance().setSelectedCrewType(UncreatedOrderTemplate.getInstance().getCrewType());
            RequirementsManager.getInstance().setSelectedRequirements(UncreatedOrderTemplate.getInstance().getSelectedRequirements());
            if (info != null && info.isIndividualClientType()) {
                PaymentsController.getInstance().getPaymentOptions().setUseBonus(UncreatedOrderTemplate.getInstance().useBonus());
            }
            if (info != null && info.isIndividualClientType()) {
                String paymentType = UncreatedOrderTemplate.getInstance().getPaymentType();
                PaymentsController.getInstance().getPaymentOptions().setCurrentPaymentType(paymentType);
                String selectedCardId = UncreatedOrderTemplate.getInstance().getSelectedCardId();
                if ("card".equals(paymentType) && !TextUtils.isEmpty(selectedCardId)) {
                    PaymentsController.getInstance().getPaymentOptions().setUseCard(selectedCardId);
                }
            } else if (info != null && info.isEntityClientType()) {
                String paymentType = UncreatedOrderTemplate.getInstance().getPaymentType();
                if (!PaymentsController.getInstance().isCashlessOnly()) {
                    if (paymentType.equals("cash")) {
                        PaymentsController.getInstance().getPaymentOptions().setCurrentPaymentType(paymentType);
                    } else if (paymentType.equals("card")) {
                        String selectedCardId = UncreatedOrderTemplate.getInstance().getSelectedCardId();
                        PaymentsController.getInstance().getPaymentOptions().setUseCard(selectedCardId);
                        PaymentsController.getInstance().getPaymentOptions().setCurrentPaymentType(paymentType);
                    } else if (paymentType.equals("gPay")) {
                        PaymentsController.getInstance().getPaymentOptions().setCurrentPaymentType(paymentType);
                    }
                } else {
                    PaymentsController.getInstance().getPaymentOptions().setCurrentPaymentType("cashless");
                }
            }
        }
    }

    public boolean isFavoritesEnabled() {
        return FeatureFlags.isFavoritesEnabled();
    }

    public boolean isShortcutsEnabled() {
        return FeatureFlags.isShortcutsEnabled();
    }

    public void clearOrderPayment() {
        CreatedOrder order = getActiveOrder();
        String userKey = SessionManager.getInstance().getUserKey();
        if (order != null && !TextUtils.isEmpty(userKey)) {
            clearOrderPayment(order.getOrderId(), userKey);
        }
    }

    /**
     * The active order's zone, else the composed order's, else the current zone.
     */
    public TaxophoneTimeZone getDepartureTimezone2() {
        if (getActiveOrder() != null) {
            return getActiveOrder().getDepartureTimezone();
        }
        if (getUncreatedOrder() != null) {
            return getUncreatedOrder().getDepartureTimezone();
        }
        return TaxophoneTimeZone.CURRENT;
    }

    public BehaviorSubject<OrderPreliminaryInfo> getCostSubject() {
        return costSubject;
    }

    /**
     * Cash is checked for the editable copy's crew type when a copy exists; otherwise the general
     * cash availability applies.
     */
    public boolean isCashAllowed() {
        UpdatedOrder order = updatedOrder;
        if (order != null) {
            return orderManager.isCashAvailableFor(order.getUsedCrewType());
        }
        return isCashAvailable();
    }

    public Flowable<Boolean> observeOrderActivity() {
        // Starts at once and repeats every ten seconds.
        return Flowable.interval(0L, 10000L, TimeUnit.MILLISECONDS).map(tick -> isOrderActiveNow((Long) tick));
    }

    public Single<Long> sendOrderUpdateAsync(long lastId) {
        String token = AppSettings.getInstance().getToken();
        String userKey = SessionManager.getInstance().getUserKey();
        return Single.fromCallable(() -> sendOrderUpdate(token, userKey, lastId));
    }

    public void restoreActiveOrderId() {
        if (createdOrders.getActive() == null) {
            return;
        }
        PendingIdsStore.restoreOrderId(createdOrders.getActive().getOrderId());
    }

    public boolean isApartmentEnabled() {
        return FeatureFlags.isApartmentEnabled();
    }

    public void clearOrderPayment(Long orderId, String userKey) {
        if (orderId > 0L && !TextUtils.isEmpty(userKey)) {
            PendingIdsStore.clearOrderPayment(String.valueOf(orderId), userKey);
        }
    }

    public AddressBeforeCreating getDestinationAddress() {
        if (uncreatedOrder != null) {
            return uncreatedOrder.getDestinationAddress();
        }
        return null;
    }

    public int getSelectedPosition() {
        return selectedPosition;
    }

    /**
     * Lost after three polls in a row without crew tracks. Example: three such polls leave
     * failedAttempts at 3, so this gives true until a poll with tracks comes.
     */
    public boolean isCrewTrackLost() {
        return !crewTracksPresent && failedAttempts >= 3;
    }

    public Single<Long> loadMessages(long lastId, long orderId) {
        String token = AppSettings.getInstance().getToken();
        String userKey = SessionManager.getInstance().getUserKey();
        return Single.fromCallable(() -> sendOrderUpdateWithDuration(token, userKey, orderId, lastId));
    }

    /**
     * Only the change from no copy to a copy is emitted; replacing or clearing the copy is silent.
     */
    public void setOrderUpdated(UpdatedOrder order) {
        if (updatedOrder == null && order != null) {
            updatedOrder = order;
            updatedOrderSubject.onNext(order);
        } else {
            updatedOrder = order;
        }
    }

    public boolean isCostVisible(CrewType type) {
        return costCalculator.isCostVisible(type);
    }

    public void clearDisposables() {
        disposables.clear();
    }

    public int getDestinationAddressesCount() {
        if (uncreatedOrder != null) {
            return uncreatedOrder.getDestinationAddressesCount();
        }
        return 0;
    }

    public CrewInfo getSelectedCrew() {
        if (uncreatedOrder != null) {
            return uncreatedOrder.getSelectedCrew();
        }
        return null;
    }

    public boolean isBankCardRequired() {
        return orderManager.isBankCardRequired();
    }

    /**
     * Fails with an IOException when no order is active; otherwise deletes the id read now, not at
     * subscription.
     */
    public io.reactivex.Completable removeActiveOrder() {
        if (createdOrders.getActive() == null) {
            return Observable.error(new IOException()).ignoreElements();
        }
        long orderId = createdOrders.getActive().getOrderId();
        return io.reactivex.Completable.fromAction(() -> deleteOrder(orderId));
    }

    public boolean isPenaltyEnabled() {
        return FeatureFlags.isPenaltyEnabled();
    }

    public boolean isPassengerNameEnabled() {
        return FeatureFlags.isPassengerNameEnabled();
    }

    public void clearSavedAddresses() {
        List list = savedAddresses;
        if (list != null) {
            list.clear();
        }
    }

    /**
     * Needs authorization. The stored id set's text has its brackets removed to form the list, so
     * [5, 7] becomes "5, 7"; the orders are loaded, their states processed and the store replaced.
     */
    public io.reactivex.Completable refreshOrders() {
        ErrorReporter.getInstance().log(OrderController.class, "LOADING", "I started");
        if (!AppSettings.getInstance().isAuthorized()) {
            return Observable.error(new IOException()).ignoreElements();
        }
        String ids = PendingIdsStore.getOrderKeys().toString().replaceAll("[\\[\\]]", "");
        return Single.fromCallable(() -> getOrderListByIds(ids))
                .flatMap(list -> loadOrderStates((List) list))
                .map(list -> storeOrders((List) list))
                .ignoreElement();
    }

    public boolean isOrderEditing() {
        return orderEditing;
    }

    public boolean isOrderReviewed() {
        CreatedOrder order = getActiveOrder();
        String userKey = SessionManager.getInstance().getUserKey();
        if (order != null && !TextUtils.isEmpty(userKey)) {
            return PendingIdsStore.isOrderReviewed(String.valueOf(order.getOrderId()), userKey);
        }
        return false;
    }

    /**
     * One poll without crew tracks is enough to ask for the crew's route.
     */
    public boolean isCrewRouteRequired() {
        if (!crewTracksPresent) {
            if (failedAttempts >= 1) {
                return true;
            }
        }
        return false;
    }

    public io.reactivex.Completable removeOrder(long orderId) {
        return io.reactivex.Completable.fromAction(() -> deleteOrderAsync(orderId));
    }

    /**
     * Asks the order's driver to call the client back; once the server took it, the minute's wait
     * for the call begins.
     */
    public io.reactivex.Completable rejectOrderAsync(long orderId) {
        return io.reactivex.Completable.fromAction(() -> {
            if (!ApiClient.getInstance().requestDriverCall(AppSettings.getInstance().getToken(), orderId).isSuccessful()) {
                throw new IOException("the driver call was refused");
            }
            app.vtm.VtmGroupManager.getInstance().requestDriverCallBack();
        });
    }

    public boolean isChatEnabled() {
        return chatManager.isChatEnabled();
    }

    public void clearOrderTip() {
        CreatedOrder order = getActiveOrder();
        String userKey = SessionManager.getInstance().getUserKey();
        if (order != null && !TextUtils.isEmpty(userKey)) {
            clearOrderTip(order.getOrderId(), userKey);
        }
    }

    /**
     * Same id text as refreshOrders, read again for each lookup, so an order made meanwhile is
     * looked up too. Each emitted list goes through the store, and the store's own list is
     * returned.
     */
    public Flowable<List> observeOrders() {
        if (!AppSettings.getInstance().isAuthorized()) {
            return Flowable.error(new IOException());
        }
        Callable<String> ids = () -> PendingIdsStore.getOrderKeys().toString().replaceAll("[\\[\\]]", "");
        return existingOrderProvider.observeOrders(ids).map(list -> storeAndGetOrders((List) list));
    }

    public Location getSpecifiedLocation() {
        if (getActiveOrder() != null) {
            return getActiveOrder().getSpecifiedLocation();
        }
        return null;
    }

    public boolean isRequestFlag() {
        return requestFlag;
    }

    /**
     * Crew selection needs a required destination, a crew type that is neither delivery nor, with
     * requirements enabled, partner, and JaldaTo destinations off or unavailable.
     */
    public boolean isCrewSelectionAvailable() {
        JaldaToController controller = JaldaToController.getInstance();
        CrewType type = CrewTypeManager.getInstance().getSelectedCrewType();
        boolean delivery = type != null && type.isDeliveryType();
        boolean partner = type != null && type.isPartnerType() && getInstance().isRequirementsEnabled();
        if (type != null && type.isBusType()) {
            getInstance().isRequirementsEnabled();
        }
        return getInstance().isDestinationRequired() && !delivery && !partner
                && (!controller.isDestinationsEnabled() || !controller.isJaldaToAvailable());
    }

    public void setCorrectedLocation2(Location location) {
        if (getActiveOrder() != null) {
            getActiveOrder().setCorrectedLocation(location);
        }
    }

    public Single<OrderForStateResponse> fetchOrderState(long orderId) {
        return OrderStateFetcher.getOrderStateSingleById(orderId);
    }

    public boolean isCommentEnabled() {
        return FeatureFlags.isCommentEnabled();
    }

    public void clearOrderTip(Long orderId, String userKey) {
        if (orderId > 0L && !TextUtils.isEmpty(userKey)) {
            PendingIdsStore.clearOrderTip(String.valueOf(orderId), userKey);
        }
    }

    /**
     * The id list is read once, when this method is called.
     */
    public Flowable<List<OrderForStateResponse>> observeStoredOrders() {
        if (!AppSettings.getInstance().isAuthorized()) {
            return Flowable.error(new IOException());
        }
        String ids = PendingIdsStore.getOrderKeys().toString().replaceAll("[\\[\\]]", "");
        return existingOrderProvider.observeOrders(ids);
    }

    /**
     * 0 without a selected crew type or an estimate.
     */
    public double getSelectedCrewTypeCost() {
        CrewType type = CrewTypeManager.getInstance().getSelectedCrewType();
        if (type != null) {
            OrderPreliminaryInfo info = getInstance().getPreliminaryInfo();
            if (info != null) {
                return info.getCostForCrewGroup(type).getCost();
            }
        }
        return 0.0;
    }

    public boolean isFeedbackEnabled() {
        return FeatureFlags.isFeedbackEnabled();
    }

    /**
     * Needs the order feature, a visible route, at least two addresses and a positive duration for
     * the selected crew type.
     */
    public boolean canShowDuration() {
        if (uncreatedOrder == null) {
            return false;
        }
        OrderPreliminaryInfo info = getPreliminaryInfo();
        if (info == null) {
            return false;
        }
        CrewType type = CrewTypeManager.getInstance().getSelectedCrewType();
        return isOrderFeatureEnabled() && uncreatedOrder.getAddresses() != null
                && !RouteManager.getInstance().isRouteHidden() && uncreatedOrder.getAddresses().size() >= 2
                && info.getDurationMinByCrewGroup(type) > 0;
    }

    public void setStopsExist(boolean stopsExist) {
        this.stopsExist = stopsExist;
    }

    public Single<OrderForStateResponse> fetchOrderStateByKey(String key) {
        return OrderStateFetcher.getOrderStateSingleByKey(key);
    }

    public boolean isPhoneEditEnabled() {
        return FeatureFlags.isPhoneEditEnabled();
    }

    public void clearTrackInfo() {
        if (uncreatedOrder != null) {
            uncreatedOrder.clearTrackInfo();
        }
    }

    public Single<List<ChatMessage>> loadOrderHistoryById(long orderId) {
        return Single.fromCallable(() -> loadOrderHistory(orderId));
    }

    public MapGeoPosition[] getUncreatedTrack() {
        if (uncreatedOrder != null) {
            return uncreatedOrder.getTrack();
        }
        return null;
    }

    /**
     * For an active order: a track was asked for, or there are at least two addresses, all
     * recognised, and no track yet. Otherwise, for the composed order: at least two recognised
     * addresses and no route for the selected crew type in the estimate.
     */
    public boolean isRouteRefreshNeeded() {
        CreatedOrder order = getActiveOrder();
        if (order != null) {
            boolean needToGetOrderTrack = order.isNeedToGetOrderTrack();
            List<AddressAfterCreating> addresses = order.getAddresses();
            MapGeoPosition[] track = order.getTrack();
            return needToGetOrderTrack || addresses != null && addresses.size() > 1 && order.isAllAddressesRecognized()
                    && (track == null || track.length == 0);
        }
        if (uncreatedOrder != null) {
            List<AddressBeforeCreating> addresses = uncreatedOrder.getAddresses();
            OrderPreliminaryInfo info = getPreliminaryInfo();
            if (info != null && addresses != null && !addresses.isEmpty()) {
                MapGeoPosition[] routeByCrewGroup = info.getRouteByCrewGroup(CrewTypeManager.getInstance().getSelectedCrewType());
                if (addresses.size() > 1 && uncreatedOrder.isAllAddressesRecognized()
                        && (routeByCrewGroup == null || routeByCrewGroup.length == 0)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Skipped only from API version 1.12 on, for a "new" pre-order that already has a crew.
     */
    public boolean isRouteSkipped() {
        ApiVersion version = ApiProvider.getInstance().getApiVersion();
        if (version.lessThen(new ApiVersion(1, 12))) {
            return false;
        }
        CreatedOrder order = getActiveOrder();
        if (order == null) {
            return false;
        }
        String state = order.getState();
        if (state != null && !state.isEmpty()) {
            return state.equalsIgnoreCase("new") && order.isPrior() && order.getAssignedCrew() != null;
        }
        return false;
    }

    public Single<OrderForStateResponse> fetchOrderStateByCode(String code) {
        return OrderStateFetcher.getOrderStateSingleMinimalByKey(code);
    }

    public boolean isDestinationRequired() {
        return FeatureFlags.isDestinationRequired();
    }

    public void clearOrderTemplate() {
        UncreatedOrderTemplate.getInstance().setOrder(null);
    }

    public Single<OrderForStateResponse> processOrderStateAsync(OrderForStateResponse response) {
        return Single.fromCallable(() -> processOrderState(response));
    }

    /**
     * Without a cached time, one minute before server time; otherwise the cached time is clamped
     * and kept.
     */
    public String getOrderDate() {
        String time = this.lastUpdateTime;
        if (time == null) {
            return DateUtils.format(getRecentTimeBoundary());
        }
        return this.lastUpdateTime = CrewTrackMerger.clampTimeToOneMinuteAgo(time);
    }

    public boolean isTrackingEnabled() {
        return FeatureFlags.isTrackingEnabled();
    }

    public boolean isCrewPhotoEnabled() {
        return FeatureFlags.isCrewPhotoEnabled();
    }

    public void setCrewUnavailableError(boolean error) {
        if (uncreatedOrder != null) {
            uncreatedOrder.setCrewUnavailableError(error);
        }
    }

    public Flowable<Long> getChatPolling(long orderId) {
        // Polls messages at ChatManager's delay and period, both in milliseconds.
        return Flowable.interval(ChatManager.POLL_DELAY, ChatManager.POLL_PERIOD, TimeUnit.MILLISECONDS)
                .map(tick -> sendOrderRequestForId(orderId, (Long) tick));
    }

    public boolean isEntranceEnabled() {
        return FeatureFlags.isEntranceEnabled();
    }

    public void clearUpdatedOrder() {
        updatedOrder = null;
    }

    public List getOrderHistory(long orderId) {
        return orderManager.getOrderHistory(orderId);
    }

    /**
     * Drops nulls and empty addresses; a null or empty input is returned as it is.
     */
    public List filterNonEmptyAddresses(List addresses) {
        if (addresses != null && !addresses.isEmpty()) {
            List result = new ArrayList<>();
            for (AddressAfterCreating creating : (List<AddressAfterCreating>) addresses) {
                if (creating != null && !creating.isEmptyAddress()) {
                    result.add(creating);
                }
            }
            return result;
        }
        return addresses;
    }

    public boolean isReceiptEnabled() {
        return FeatureFlags.isReceiptEnabled();
    }

    public boolean isCardBindingAvailable() {
        return orderManager.isCardBindingAvailable();
    }

    public void setCurrentRating(int rating) {
        UpdatedOrder order = updatedOrder;
        if (order != null) {
            order.setCurrentRating(rating);
        }
    }

    public Flowable<List<ChatMessage>> getChatStream(long orderId) {
        return Flowable.interval(ChatManager.POLL_DELAY, ChatManager.POLL_PERIOD, TimeUnit.MILLISECONDS)
                .map(tick -> loadOrderCrewList(orderId, (Long) tick));
    }

    public boolean isFriendOrderEnabled() {
        return !FeatureFlags.isFriendOrderDisabled();
    }

    public io.reactivex.Completable rejectCrew(long crewId) {
        // After the server takes the refusal, the session start time is set if it was missing.
        return io.reactivex.Completable.fromAction(() -> rejectCrewOffer(crewId)).doOnComplete(OrderController::ensureStartTime);
    }

    /**
     * A distance of 0 is formatted when no order is active.
     */
    public String getTripDistance() {
        return DistanceUtils.formatDistance(DistanceUtils.convertDistance(
                createdOrders.getActive() != null ? createdOrders.getActive().getTripDistance() : 0.0));
    }

    /**
     * When address checking is on, the departure needs coordinates, and the destination needs them
     * only when coordinates are required and the crew type is not delivery. addressErrorText
     * starts with a line break and gets one line per failing label.
     */
    public boolean validateRequiredAddresses() {
        boolean checkEnabled = FeatureFlags.isAddressCheckEnabled();
        if (!checkEnabled) {
            return true;
        }
        AddressBeforeCreating departureAddress = uncreatedOrder.getDepartureAddress();
        AddressBeforeCreating destinationAddress = uncreatedOrder.getDestinationAddress();
        CrewType type = CrewTypeManager.getInstance().getSelectedCrewType();
        boolean delivery = type != null && type.isDeliveryType();
        boolean departureValid = departureAddress != null && departureAddress.withCoordinates();
        boolean destinationValid = isDepartureValid(destinationAddress, delivery);
        addressErrorText = "\n";
        if (!departureValid) {
            addressErrorText = addressErrorText
                    + String.format("%s\n", TaxophoneApplication.instance().getString(R.string.departure_address_lable));
        }
        if (!destinationValid) {
            addressErrorText = addressErrorText
                    + String.format("%s\n", TaxophoneApplication.instance().getString(R.string.arrival_address_lable));
        }
        return departureValid && destinationValid;
    }

    /**
     * From API version 1.12: a "new" order for now that has a suggested crew or whose suggestion
     * was already accepted.
     */
    public boolean hasSuggestedCrew() {
        ApiVersion version = ApiProvider.getInstance().getApiVersion();
        if (version.lessThen(new ApiVersion(1, 12))) {
            return false;
        }
        CreatedOrder order = getActiveOrder();
        if (order == null) {
            return false;
        }
        String state = order.getState();
        if (state != null && !state.isEmpty()) {
            return !(!state.equalsIgnoreCase("new") || order.isPrior()
                    || order.getSuggestedCrew() == null && !isSuggestionAccepted());
        }
        return false;
    }

    public void setReturnRoute(boolean returnRoute) {
        this.returnRoute = returnRoute;
    }

    public boolean isReferralEnabled() {
        return FeatureFlags.isReferralEnabled();
    }

    public boolean isMultiOrderEnabled() {
        return FeatureFlags.isMultiOrderEnabled();
    }

    public boolean hasFinishOrderAnswer(FinishOrderAnswer answer, boolean forUpdatedOrder) {
        if (!forUpdatedOrder) {
            CreatedOrder order = getActiveOrder();
            if (order != null && answer != null) {
                List<FinishOrderAnswer> finishOrderAnswers = order.getFinishOrderAnswers();
                if (finishOrderAnswers != null) {
                    return finishOrderAnswers.contains(answer);
                }
            }
        } else {
            UpdatedOrder order = updatedOrder;
            if (order != null && answer != null) {
                List<FinishOrderAnswer> finishOrderAnswers = order.getFinishOrderAnswers();
                if (finishOrderAnswers != null) {
                    return finishOrderAnswers.contains(answer);
                }
            }
        }
        return false;
    }

    /**
     * Empty text without an active order.
     */
    public String getOrderNote() {
        CreatedOrder order = getInstance().getActiveOrder();
        if (order != null) {
            String userKey = SessionManager.getInstance().getUserKey();
            return PendingIdsStore.getOrderNote(String.valueOf(order.getOrderId()), userKey);
        }
        return "";
    }

    /**
     * 0 without an estimate.
     */
    public int getTripDuration() {
        OrderPreliminaryInfo info = getPreliminaryInfo();
        if (info == null) {
            return 0;
        }
        return info.getDurationMinByCrewGroup(CrewTypeManager.getInstance().getSelectedCrewType());
    }

    public boolean isOrderArrivedShown() {
        CreatedOrder order = getActiveOrder();
        String userKey = SessionManager.getInstance().getUserKey();
        if (order != null && !TextUtils.isEmpty(userKey)) {
            return PendingIdsStore.isOrderArrivedShown(String.valueOf(order.getOrderId()), userKey);
        }
        return false;
    }

    /**
     * The order's own finish time, else the one given to setOrderFinishTime.
     */
    public boolean isOrderFinishedLongAgo() {
        CreatedOrder order = getActiveOrder();
        if (order != null) {
            String finishTime = order.getFinishTime();
            return OrderUtils.isFinishedLongAgo(finishTime == null || finishTime.isEmpty() ? orderFinishTime : finishTime);
        }
        return false;
    }

    /**
     * The new departure keeps the entrance, apartment and comment of the current one where they
     * were set.
     */
    public void setDepartureAddressKeepingDetails(AddressBeforeCreating address) {
        if (uncreatedOrder == null) {
            return;
        }
        AddressBeforeCreating merged = copyAddressDetails(address, getDepartureAddress());
        uncreatedOrder.setDepartureAddress(merged);
    }

    /**
     * Replaces the composed addresses with fresh copies that also carry entrance, apartment and
     * comment.
     */
    public void copyAddresses() {
        UncreatedOrder order = getUncreatedOrder();
        if (order != null) {
            List<AddressBeforeCreating> addresses = order.getAddresses();
            if (addresses != null && !addresses.isEmpty()) {
                List<AddressBeforeCreating> copies = new ArrayList<>();
                for (AddressBeforeCreating address : addresses) {
                    if (address != null) {
                        AddressBeforeCreating copy = new AddressBeforeCreating(address);
                        copy.setEntranceNumber(address.getEntranceNumber());
                        copy.setApartmentNumber(address.getApartmentNumber());
                        copy.setComment(address.getComment());
                        copies.add(copy);
                    }
                }
                order.setAddresses(copies);
            }
        }
    }

    public boolean isBonusFlag() {
        return FeatureFlags.isBonusEnabled();
    }

    public String getLastError() {
        return OrderHelper.getLastError();
    }

    /**
     * The trip time in seconds is split into hours and the minutes left over; seconds are dropped.
     * Example: 3725 s gives 1 h and 2 min; 1500 s gives 0 h, so the minutes-only text with 25.
     */
    public String getTripTime() {
        long tripTime;
        if (createdOrders.getActive() != null) {
            tripTime = createdOrders.getActive().getTripTime();
        } else {
            tripTime = 0L;
        }
        TimeUnit unit = TimeUnit.SECONDS;
        long hours = unit.toHours(tripTime);
        long minutes = unit.toMinutes(tripTime) - unit.toHours(tripTime) * 60L;
        if (hours == 0L) {
            return TaxophoneApplication.instance().getString(R.string.time_minutes_abbr, Long.valueOf(minutes));
        }
        return TaxophoneApplication.instance()
                .getString(R.string.time_hours_minutes_abbr, Long.valueOf(hours), Long.valueOf(minutes));
    }

    public boolean isSubmitted() {
        return submitted;
    }

    /**
     * Only a "finished" state whose finish time is long past counts.
     */
    public boolean isFinishedLongAgo(OrderForStateResponse response) {
        if (response != null) {
            String finishTime = response.getFinishTime();
            if (isFinishedState(response.getState()) && OrderUtils.isFinishedLongAgo(finishTime)) {
                return true;
            }
        }
        return false;
    }

    public void setDepartureAddress(AddressBeforeCreating address) {
        if (uncreatedOrder != null) {
            uncreatedOrder.setDepartureAddress(address);
        }
    }

    /**
     * Builds the editable copy fresh from the active order's fields; it replaces the previous copy
     * and is emitted only if there was none.
     */
    public void updateEditableOrder() {
        CreatedOrder order = getActiveOrder();
        if (order != null) {
            UpdatedOrder editable = new UpdatedOrder(order.getOrderId());
            editable.initAddresses(order);
            if (order.getRequirements() != null && !order.getRequirements().isEmpty()) {
                editable.setRequirementsStates(new ArrayList<>(order.getRequirements()));
            }
            editable.setCrewGroupId(order.getCrewGroupId());
            editable.setComment(order.getComment());
            editable.setPhoneToDial(order.getPhoneToDial());
            editable.setFlightNumber(order.getFlightNumber());
            editable.setPrior(order.isPrior());
            editable.setSourceTimeIso(order.getSourceTimeIso());
            editable.setUseBankCard(order.isUseBankCard());
            editable.setUseCashless(order.isUseCashless());
            editable.setSourceTimeIsNow(!order.isPrior());
            editable.setDepartureTimezone(order.getDepartureTimezone());
            editable.setPassenger(order.getPassenger());
            setOrderUpdated(editable);
        }
    }

    public boolean isPreOrderEnabled() {
        return FeatureFlags.isPreOrderEnabled();
    }

    public Single<Boolean> checkState(String json) {
        return Single.fromCallable(() -> parseCrewState(json));
    }

    /**
     * null when the chosen order is missing.
     */
    public List<FinishOrderAnswer> getFinishOrderAnswers(boolean forUpdatedOrder) {
        if (!forUpdatedOrder) {
            if (getActiveOrder() != null) {
                return getActiveOrder().getFinishOrderAnswers();
            }
        } else {
            UpdatedOrder order = updatedOrder;
            if (order != null) {
                return order.getFinishOrderAnswers();
            }
        }
        return null;
    }

    public UncreatedOrder getUncreatedOrder() {
        return uncreatedOrder;
    }

    public boolean isOrderKeyStored(String key) {
        return PendingIdsStore.isOrderKeyStored(key);
    }

    /**
     * Back to the earliest departure time the picker allows, an empty departure and no comment.
     */
    public void resetDeparture() {
        if (uncreatedOrder != null) {
            Date time = MenuSelectPreOrderView.PickerDates.getMinDate().getTime();
            uncreatedOrder.setDepartureTime(time);
            uncreatedOrder.setDepartureAddress(new AddressBeforeCreating());
            uncreatedOrder.setComment(null);
        }
    }

    public void setSecondSavedAddress(AddressBeforeCreating secondSavedAddress) {
        this.secondSavedAddress = secondSavedAddress;
    }

    public void resetChatManager() {
        chatManager = new ChatManager();
    }

    public boolean isPromoCodeEnabled() {
        return FeatureFlags.isPromoCodeEnabled();
    }

    public List<Requirement> getFinishOrderAnswersAttrs(boolean forUpdatedOrder) {
        if (forUpdatedOrder) {
            UpdatedOrder order = updatedOrder;
            if (order != null) {
                return order.getFinishOrderAnswersAttrs();
            }
        } else {
            CreatedOrder order = getActiveOrder();
            if (order != null) {
                return order.getFinishOrderAnswersAttrs();
            }
        }
        return null;
    }

    public int getUnreadMessagesCount() {
        if (getActiveOrder() != null) {
            return getActiveOrder().getUnreadMessagesCount();
        }
        return 0;
    }

    public boolean isOrderOptionsShown() {
        return orderOptionsShown;
    }

    public void setFirstSavedAddress(AddressBeforeCreating firstSavedAddress) {
        this.firstSavedAddress = firstSavedAddress;
    }

    public boolean isRatingEnabled() {
        return FeatureFlags.isRatingEnabled();
    }

    /**
     * Steps in order: send the composed order, stop with CostChangedException when the cost
     * changed, save the addresses, make the order active and log it, then reset the bonus state.
     * prior is read before the request, as whether orders already existed.
     */
    public Single createOrder() {
        String token = AppSettings.getInstance().getToken();
        boolean prior = hasOrders();
        return Single.fromCallable(() -> createOrderRequest(token))
                .map(response -> checkCostChanged((OrderForCreatingResponse) response))
                .flatMap(response -> saveAddressesAfterCreate((OrderForCreatingResponse) response))
                .map(response -> onOrderCreated(prior, (OrderForCreatingResponse) response))
                .map(response -> checkBonusAfterCreate((OrderForCreatingResponse) response));
    }

    public Set getStoredOrderIds() {
        return PendingIdsStore.getOrderIds();
    }

    public UpdatedOrder getUpdatedOrder() {
        return updatedOrder;
    }

    public boolean isDriverAssigned() {
        CreatedOrder order = getActiveOrder();
        if (order == null) {
            return false;
        }
        String state = order.getState();
        return !TextUtils.isEmpty(state) && CreatedOrder.isOrderDriverAssigned().contains(state);
    }

    public void setOrderFinishTime(String finishTime) {
        orderFinishTime = finishTime;
    }

    /**
     * The editable copy's addresses replace the active order's when both exist.
     */
    public void applyUpdatedAddresses() {
        CreatedOrder order = getActiveOrder();
        UpdatedOrder updated = updatedOrder;
        if (updated != null && order != null && updated.getAddresses() != null) {
            order.setAddresses(updatedOrder.getAddresses());
        }
    }

    /**
     * True once a crew was confirmed for the route, so the addresses must not change under it.
     */
    private boolean addressesLocked;

    /**
     * Fixes (or frees) the route addresses; SelectCrewDialog fixes them when a crew is confirmed.
     */
    public void setAddressesLocked(boolean addressesLocked) {
        this.addressesLocked = addressesLocked;
    }

    /**
     * Turns the use of bonuses for the order being composed on or off.
     */
    public void setBonusUsed(boolean used) {
        PaymentCoordinator.getInstance().setUseBonus(used);
    }

    /**
     * The taxi service wants a changed order cost confirmed by the client.
     */
    public boolean needsCostConfirmation() {
        return FeatureFlags.isCostConfirmationRequired();
    }

    /**
     * True when the editable copy differs from the active order in the given part. False without
     * an active order or an editable copy.
     */
    public boolean hasChanges(UpdatedOrder.ChangeType type) {
        CreatedOrder order = getActiveOrder();
        UpdatedOrder edited = updatedOrder;
        if (order == null || edited == null) {
            return false;
        }
        // The baseline is rebuilt from the active order, so only what the user changed in the
        // editable copy differs from it.
        UpdatedOrder original = new UpdatedOrder(order.getOrderId());
        original.initAddresses(order);
        if (type == UpdatedOrder.ChangeType.ADDRESSES) {
            List<AddressAfterCreating> before = original.getAddresses() != null ? original.getAddresses() : new ArrayList<>();
            List<AddressAfterCreating> after = edited.getAddresses() != null ? edited.getAddresses() : new ArrayList<>();
            // Addresses are compared with List.equals; an absent list counts as empty.
            return !before.equals(after);
        }
        if (order.getRequirements() != null && !order.getRequirements().isEmpty()) {
            original.setRequirementsStates(new ArrayList<>(order.getRequirements()));
        }
        original.setCrewGroupId(order.getCrewGroupId());
        original.setComment(order.getComment());
        original.setPhoneToDial(order.getPhoneToDial());
        original.setFlightNumber(order.getFlightNumber());
        original.setSourceTimeIso(order.getSourceTimeIso());
        original.setUseBankCard(order.isUseBankCard());
        original.setUseCashless(order.isUseCashless());
        original.setPassenger(order.getPassenger());
        // Every other part is compared through the two copies' comparators.
        return !original.getComparator().matches(edited.getComparator());
    }

    /**
     * True once the taxi service's crew types are loaded and there is at least one.
     */
    public boolean hasCrewTypes() {
        return !CrewTypeManager.getInstance().getCrewTypeIds().isEmpty();
    }

    public boolean isAutoCreateEnabled() {
        return FeatureFlags.isAutoCreateEnabled();
    }

    /**
     * True while the active order is in the "new" state (no crew yet).
     */
    public boolean isNewOrder() {
        CreatedOrder order = getActiveOrder();
        return order != null && "new".equals(order.getState());
    }

    public boolean isOrderDetailsVisible() {
        return FeatureFlags.isOrderDetailsVisible();
    }

    /**
     * True when the active order's route is known: it has addresses and is not skipped.
     */
    public boolean isRouteAvailable() {
        return getActiveOrder() != null && !isRouteSkipped() && hasRouteAddresses();
    }

    /**
     * True while the route is fixed for the crew confirmed for it (see setAddressesLocked).
     */
    public boolean isOrderLocked() {
        return addressesLocked;
    }

    /**
     * True while the active order waits for the client to confirm that the trip is over
     * ("waiting_confirm"); the order screen then offers the confirm button.
     */
    public boolean isLoggingEnabled() {
        CreatedOrder order = getActiveOrder();
        return order != null && "waiting_confirm".equals(order.getState());
    }

    /**
     * A stop can be added while the stops limit is not reached (stops are the destinations
     * before the last one).
     */
    public boolean canAddStops() {
        // Example: limit 2 with 2 destinations (one stop and the arrival) gives true; with 3 it
        // gives false. A limit of 0 or less allows none; without a composed order it allows.
        int limit = getStopsLimit();
        if (limit <= 0) {
            return false;
        }
        return uncreatedOrder == null || uncreatedOrder.getDestinationAddressesCount() <= limit;
    }

    public boolean isAddressClearAllowed() {
        return FeatureFlags.isAddressClearAllowed();
    }

    /**
     * The order has a destination field: the service requires a destination or lets the client
     * give one.
     */
    public boolean isArrivalEnabled() {
        return isDestinationRequired() || isDestinationOptional();
    }

    public boolean isAutoAcceptEnabled() {
        return FeatureFlags.isAutoAcceptEnabled();
    }

    /**
     * A departure typed by hand is taken.
     */
    public boolean isManualDepartureAllowed() {
        return FeatureFlags.isManualInputEnabled();
    }

    /**
     * A destination typed by hand is taken.
     */
    public boolean isManualArrivalAllowed() {
        return FeatureFlags.isManualArrivalInputEnabled();
    }

    /**
     * The selected crew type takes only addresses picked from the search.
     */
    public boolean isStrictAddressMode() {
        CrewType type = CrewTypeManager.getInstance().getSelectedCrewType();
        return type != null && type.isStrictAddresses();
    }

    /**
     * The main screen follows an active order (its address menu then returns to the tracking).
     */
    public boolean isOrderTrackingMode() {
        return hasActiveOrder();
    }

    public boolean isRequirementsTitleShown() {
        return FeatureFlags.isRequirementsTitleShown();
    }

    /**
     * A crew type (car group) is selected for the order being composed.
     */
    public boolean isGroupSelected() {
        return CrewTypeManager.getInstance().getSelectedCrewType() != null;
    }

    /**
     * Ids of the requirements the selected crew type includes at no cost; empty without one.
     */
    public List<Integer> getFreeRequirementsIds() {
        CrewType type = CrewTypeManager.getInstance().getSelectedCrewType();
        return type != null ? type.getFreeRequirementIds() : new ArrayList<>();
    }

    /**
     * The departure and destination traded places: the old route and the stop selection no
     * longer apply.
     */
    public void onAddressesSwapped() {
        clearTrackInfo();
        selectedPosition = -1;
    }

    /**
     * The destination was removed: the old route and the stop selection no longer apply.
     */
    public void onDestinationCleared() {
        clearTrackInfo();
        selectedPosition = -1;
    }

    /**
     * The addresses of a created order in the form of an order being composed, details included.
     */
    public List<AddressBeforeCreating> toAddressesBeforeCreating(List<AddressAfterCreating> addresses) {
        List<AddressBeforeCreating> result = new ArrayList<>();
        if (addresses != null) {
            for (AddressAfterCreating address : addresses) {
                if (address == null) {
                    continue;
                }
                AddressBeforeCreating converted = new AddressBeforeCreating(address);
                converted.setEntranceNumber(address.getEntranceNumber());
                converted.setApartmentNumber(address.getApartmentNumber());
                converted.setComment(address.getComment());
                result.add(converted);
            }
        }
        return result;
    }

    /**
     * Tells each time the network comes or goes (not the state at subscription). The network is
     * checked every three seconds.
     */
    public Observable<Boolean> getConnectionStateObservable() {
        return Observable.interval(0, 3, TimeUnit.SECONDS)
                .map(tick -> SystemStatus.getInstance().isNetworkAvailable())
                .distinctUntilChanged()
                .skip(1);
    }

    /**
     * The created orders; with activeOnly only those that have not ended yet.
     */
    public List<CreatedOrder> getOrders(boolean activeOnly) {
        List<CreatedOrder> orders = new ArrayList<>();
        for (CreatedOrder order : createdOrders.getOrders()) {
            if (order != null && (!activeOnly || !order.isOrderEnds())) {
                orders.add(order);
            }
        }
        return orders;
    }

    /** Crew selection reopens for the active order instead of the main screen. */
    private boolean returnToCrewSelection;

    public void setReturnToCrewSelection(boolean returnToCrewSelection) {
        this.returnToCrewSelection = returnToCrewSelection;
    }

    public boolean isReturnToCrewSelection() {
        return returnToCrewSelection;
    }


    private AddressBeforeCreating addressToFocus;
    private AddressBeforeCreating geocodedAddress;
    private boolean moveToAddress;

    /**
     * An address the map is to move to once, before anything else; the map clears it then.
     */
    public AddressBeforeCreating getAddressToFocus() {
        return addressToFocus;
    }

    public void setAddressToFocus(AddressBeforeCreating addressToFocus) {
        this.addressToFocus = addressToFocus;
    }

    /**
     * The address the map geocoded last, kept while MapConfig.useGeocodedAddress is on; cleared
     * once it is applied to the order.
     */
    public AddressBeforeCreating getGeocodedAddress() {
        return geocodedAddress;
    }

    public void setGeocodedAddress(AddressBeforeCreating geocodedAddress) {
        this.geocodedAddress = geocodedAddress;
    }

    /**
     * The map is to move once to the address being picked; cleared after the move or a geocode.
     */
    public boolean shouldMoveToAddress() {
        return moveToAddress;
    }

    public void setShouldMoveToAddress(boolean moveToAddress) {
        this.moveToAddress = moveToAddress;
    }

    /**
     * The route the active order's crew drives to the departure; null without an active order or
     * route.
     */
    public MapGeoPosition[] getCrewRoute() {
        CreatedOrder order = getActiveOrder();
        return order != null ? order.getRouteToSourceAddress() : null;
    }

    /**
     * The route of the order being composed: its track, else the estimate's route for the
     * selected crew type; null with neither.
     */
    public MapGeoPosition[] getOrderRoute() {
        MapGeoPosition[] track = getUncreatedTrack();
        // The track wins only when it has points.
        if (track != null && track.length > 0) {
            return track;
        }
        OrderPreliminaryInfo info = getPreliminaryInfo();
        return info != null ? info.getRouteByCrewGroup(CrewTypeManager.getInstance().getSelectedCrewType()) : null;
    }

    /**
     * The active order's whole route (the crew to the release point, on to the departure) is known,
     * so the map draws it as one track instead of the address markers.
     */
    public boolean isFullRoutePermitted() {
        CreatedOrder order = getActiveOrder();
        if (order == null) {
            return false;
        }
        MapGeoPosition[] toReleasePoint = order.getRouteToReleasePoint();
        MapGeoPosition[] toSource = order.getRouteToSourceAddress();
        // Both routes must have points.
        return toReleasePoint != null && toReleasePoint.length > 0 && toSource != null && toSource.length > 0;
    }

    /**
     * The active order has a route on to its destination.
     */
    public boolean isFullRouteToArrivalCalculated() {
        CreatedOrder order = getActiveOrder();
        MapGeoPosition[] route = order != null ? order.getRouteToDestAddress() : null;
        // Needs at least two points.
        return route != null && route.length > 1;
    }

    /**
     * The active order's route is drawn: routes are on and its crew type has one.
     */
    public boolean isCreatedOrderRouteVisible() {
        return getActiveOrder() != null && FeatureFlags.isRouteEnabled()
                && !CrewTypeManager.getInstance().isRouteExempt();
    }

    /**
     * The route of the order being composed is drawn: routes are on and the selected crew type
     * has one.
     */
    public boolean isOrderRouteVisible() {
        return FeatureFlags.isRouteEnabled() && !CrewTypeManager.getInstance().isRouteExempt();
    }

    /**
     * The main screen shows the device position while no order is being followed.
     */
    public boolean canShowDeviceLocation() {
        return getActiveOrder() == null;
    }

    /**
     * The trip's duration in minutes by the estimate for the selected crew type; 0 without an
     * estimate.
     */
    public int getWaitingTime() {
        OrderPreliminaryInfo info = getPreliminaryInfo();
        return info != null ? info.getDurationMinByCrewGroup(CrewTypeManager.getInstance().getSelectedCrewType()) : 0;
    }


    /**
     * The client may finish an order from the app once inside the car.
     */
    public boolean isFinishOrderEnabled() {
        return FeatureFlags.isFinishOrderEnabled();
    }

    /**
     * Costs follow a running timer (time-based fares, recalculated each minute) and are shown as
     * plain money amounts; the service's "timer_enabled" option, off by default.
     */
    public boolean isTimerEnabled() {
        return PreferenceStorage.getBoolean("feature_timer_enabled", false);
    }

    /**
     * Google Pay is the chosen way of paying for the order.
     */
    public boolean isGooglePaySelected() {
        PaymentOptions options = PaymentCoordinator.getInstance().getPaymentOptions();
        return options != null && options.useGooglePay();
    }


    /**
     * The order is still being composed: none is followed yet and the estimate for the composed
     * one is in, so its trip time (getWaitingTime) can be shown at the destination.
     */
    public boolean isPending() {
        return getActiveOrder() == null && getPreliminaryInfo() != null;
    }

    // ---------------------------
    //   MAIN SCREEN
    // ---------------------------

    /**
     * The address being geocoded for the departure; null when none is.
     */
    private AddressBeforeCreating pendingAddress;
    /**
     * The top-up the client was offered after an order was refused for lack of funds.
     */
    private CreateInvoiceParam fundsRequest;
    /**
     * Plain flags set by the main screen; this class only stores them.
     */
    private boolean gpayInProgress;
    private boolean gpayRequired;
    private boolean multiOrder;
    private boolean needsRefresh;

    /**
     * The order list can be followed: a signed-in client and the service's order list.
     */
    public boolean canObserveOrders() {
        return AppSettings.getInstance().isAuthorized() && FeatureFlags.isOrderListEnabled();
    }

    /**
     * The main screen starts with its start screen (the build's "pre_screen_enabled").
     */
    public boolean isPreScreenEnabled() {
        return ConfigManager.getInstance().getBoolean("pre_screen_enabled");
    }

    /**
     * The start screen may be shown: it is on and no order is under way.
     */
    public boolean canShowPreScreen() {
        return isPreScreenEnabled() && createdOrders.getActive() == null;
    }

    /**
     * The short order form (the build's "fast_order_mode"): the crew types stay on the main screen.
     */
    public boolean isFastMode() {
        return ConfigManager.getInstance().getBoolean("fast_order_mode");
    }

    public void setPendingAddress(AddressBeforeCreating address) {
        pendingAddress = address;
    }

    /**
     * Drops the departure being geocoded and the geocoder's running requests.
     */
    public void cancelGeocoding() {
        pendingAddress = null;
        GeocodingService.getInstance().cancelRequests();
    }

    public void clearAddresses() {
        if (uncreatedOrder != null) {
            uncreatedOrder.clearAllAddresses();
        }
    }

    /**
     * Forgets the kept draft of an order left unfinished.
     */
    public void clearOrderDraft() {
        PreferenceStorage.remove("order_draft");
    }

    /**
     * A fresh order form: no addresses, no refusal, nothing being sent.
     */
    public void clearOrderState() {
        // A new composed order replaces the old one; the creation state and sending flag are
        // dropped, and AppSettings forgets its saved order state.
        uncreatedOrder = new UncreatedOrder();
        creationState = null;
        orderCreating = false;
        AppSettings.getInstance().clearOrderState();
    }

    /**
     * The departure's point; null without a departure with coordinates.
     */
    public MapGeoPosition getDeparturePosition() {
        AddressBeforeCreating departure = getDepartureAddress();
        return departure != null && departure.withCoordinates()
                ? new MapGeoPosition(departure.getLatitude(), departure.getLongitude()) : null;
    }

    /**
     * The order being sent with what the backend last said about it.
     */
    public OrderRequest getOrderRequest() {
        CreationStateHolder state = getCreationStateHolder();
        // Code and canCreate of the last creation state; the holder is created empty if there was
        // none.
        return new OrderRequest(uncreatedOrder, state.getCode(), state.canCreateOrder());
    }

    /**
     * The requirements chosen for the selected crew type.
     */
    public int getRequirementsCount() {
        // 0 when nothing is selected.
        List<Requirement> selected = RequirementsManager.getInstance().getSelectedRequirements(CrewTypeManager.getInstance().getSelectedCrewType());
        return selected != null ? selected.size() : 0;
    }

    /**
     * The order form has at least one address that is not empty.
     */
    public boolean hasAddresses() {
        if (uncreatedOrder == null || uncreatedOrder.getAddresses() == null) {
            return false;
        }
        // One non-empty address is enough.
        for (AddressBeforeCreating address : uncreatedOrder.getAddresses()) {
            if (address != null && !address.isEmptyAddress()) {
                return true;
            }
        }
        return false;
    }

    public boolean hasArrivalPanel() {
        return getDestinationAddress() != null;
    }

    public boolean hasCoordinates() {
        AddressBeforeCreating departure = getDepartureAddress();
        return departure != null && departure.withCoordinates();
    }

    public boolean hasDepartureAddress() {
        AddressBeforeCreating departure = getDepartureAddress();
        return departure != null && !departure.isEmptyAddress();
    }

    /**
     * A cost has been worked out for the order.
     */
    public boolean hasCostParameters() {
        // BehaviorSubject.getValue is null until a first estimate is published.
        return costSubject.getValue() != null;
    }

    public boolean hasOrdersList() {
        return !createdOrders.getOrders().isEmpty();
    }

    /**
     * Saved and recent addresses are offered (the service's favourites).
     */
    public boolean isAddressHistoryEnabled() {
        return FeatureFlags.isFavoritesEnabled();
    }

    /**
     * Addresses are picked by moving the map under the pin; partner crew types take theirs from
     * the partner.
     */
    public boolean isAddressSelectionEnabled() {
        return !CrewTypeManager.getInstance().isAddressSelectionDisabled();
    }

    /**
     * An order to or from the airport: it has a flight number.
     */
    public boolean isAirportOrder() {
        return uncreatedOrder != null && !TextUtils.isEmpty(uncreatedOrder.getFlightNumber());
    }

    /**
     * The crews button is shown (the service offers the crew list).
     */
    public boolean isConfirmViewEnabled() {
        return FeatureFlags.isCrewListEnabled();
    }

    /**
     * A crew picked on the map cannot be changed while the order is being sent.
     */
    public boolean isCrewSelectionLocked() {
        return orderCreating;
    }

    public boolean isDepartureSelection() {
        return SavedAddressesProvider.getInstance().getSelectedAddressType() == AddressType.DEPARTURE;
    }

    /**
     * The user set the departure by hand, so a location fix must not move it.
     */
    public boolean isDepartureSetByUser() {
        return AppPreferences.getInstance().isManualAddressSet();
    }

    public boolean isDestinationEmpty() {
        AddressBeforeCreating destination = getDestinationAddress();
        return destination == null || destination.isEmptyAddress();
    }

    /**
     * Payment online (by card) is offered.
     */
    public boolean isOnlinePaymentAllowed() {
        return FeatureFlags.isCardPaymentEnabled();
    }

    /**
     * The order is being sent.
     */
    public boolean isOrderLoading() {
        return orderCreating;
    }

    public void setCreatingOrder(boolean creating) {
        orderCreating = creating;
    }

    /**
     * Forgets the last refusal, so the order is sent as new.
     */
    public void resetOrderCreation() {
        creationState = null;
        orderCreating = false;
    }

    /**
     * The user gave up sending the order.
     */
    public void cancelOrderCreation() {
        orderCreating = false;
        submitted = false;
    }

    /**
     * The departure is set by dragging the map under the pin, without a start screen.
     */
    public boolean isPinDragMode() {
        return isAddressSelectionEnabled() && !isPreScreenEnabled();
    }

    /**
     * A pre-order still needs its time.
     */
    public boolean isPreOrderTimeRequired() {
        return uncreatedOrder != null && uncreatedOrder.isPrior() && uncreatedOrder.getDepartureTimeInDateFormat() == null;
    }

    /**
     * The cost worked out came with a route.
     */
    public boolean isRouteReady() {
        OrderPreliminaryInfo info = costSubject.getValue();
        return info != null && info.getRoute() != null && info.getRoute().length > 0;
    }

    /**
     * The route of each preliminary info as it comes.
     */
    public Observable<MapGeoPosition[]> observeMapPositions() {
        // Only estimates that carry a route are passed on.
        return preliminarySubject.filter(info -> info.getRoute() != null).map(OrderPreliminaryInfo::getRoute);
    }

    /**
     * Stops count as edited only while the order still has them.
     */
    public void resetEditedStops() {
        // Set from the composed order's stops, false without a composed order.
        stopsExist = uncreatedOrder != null && uncreatedOrder.isStopsExists();
    }

    public void setFundsRequest(CreateInvoiceParam request) {
        fundsRequest = request;
    }

    public void setGpayInProgress(boolean inProgress) {
        gpayInProgress = inProgress;
    }

    public void setGpayRequired(boolean required) {
        gpayRequired = required;
    }

    /**
     * The id of the order made last, kept between launches.
     */
    public void setLastOrderId(String orderId) {
        PreferenceStorage.putString("last_order_id", orderId);
    }

    public void setMultiOrder(boolean multiOrder) {
        this.multiOrder = multiOrder;
    }

    public void setNeedsRefresh(boolean needsRefresh) {
        this.needsRefresh = needsRefresh;
    }

    /**
     * The map pin is shown while addresses are picked on the map.
     */
    public boolean shouldShowPin() {
        return isAddressSelectionEnabled();
    }

    // Crew screen state kept for the order under way (crew screen, OrderConfirmListener).
    private boolean orderCashless;
    private boolean accelerationHintShown;
    private boolean holdSuccessShown;
    private boolean penaltyNotified;

    /**
     * The client pays part of the order with bonuses.
     */
    public boolean isBonusUsed() {
        return PaymentCoordinator.getInstance().getBonusSum() > 0;
    }

    /**
     * Reloads the client's orders in the background; failures go to the error reporter.
     */
    public void refreshOrderStatus() {
        // Runs on the io scheduler and is kept in disposables; errors go to ErrorReporter.report.
        disposables.add(refreshOrders().subscribeOn(io.reactivex.schedulers.Schedulers.io())
                .subscribe(() -> { }, ErrorReporter.getInstance()::report));
    }

    /**
     * The chosen crew is dropped.
     */
    public void resetCrewData() {
        setSelectedCrew(null);
    }

    /**
     * The computed cost is dropped, to be asked for again.
     */
    public void resetCostData() {
        setPreliminaryInfo(null);
    }

    public void resetOptionsData() {
        setOrderOptionsShown(false);
    }

    public void resetPaymentData() {
        clearOrderPayment();
    }

    public void resetAddressData() {
        clearSavedAddresses();
    }

    public void resetCommentData() {
        setCommentText(null);
    }

    /**
     * The tariff goes back to the default crew type.
     */
    public void resetTariffData() {
        CrewTypeManager.getInstance().reset();
    }

    /**
     * Asks the cost of the order being made; true once a cost came back and was stored.
     */
    public Single<Boolean> loadOrderCost() {
        // Emits true once the estimate is stored; an error in the request fails the single.
        return requestPreliminaryCost().map(info -> {
            setPreliminaryInfo(info);
            return info != null;
        });
    }

    /**
     * Whether the active order has finished, asked from the server.
     */
    public Single<Boolean> requestOrderFinished() {
        CreatedOrder order = getActiveOrder();
        if (order == null) {
            return Single.just(false);
        }
        // False without an active order, with no request sent.
        return fetchOrderState(order.getOrderId()).map(state -> "finished".equals(state.getState()));
    }

    /**
     * Makes the order the active one, its state the one the order's rules read
     * (getOrderStateText); null drops the active order.
     */
    public void setCreatedOrder(CreatedOrder order) {
        // A non-null order replaces the active one in the store, and its state goes through the
        // state handling, which may reset analytics or clear the client info.
        if (order == null) {
            clearActiveOrder();
        } else {
            createdOrders.set(order);
            onOrderStateChanged(order);
        }
    }

    /**
     * Starts the order being made from scratch: a new uncreated order.
     */
    public void resetCreatingOrder() {
        setUncreatedOrder(new UncreatedOrder());
    }

    /**
     * The attribute error of the last creation or update, or null when there was none.
     */
    public OrderAttributes getOrderAttributes() {
        CreationStateHolder holder = getCreationStateHolder();
        if (holder == null) {
            return null;
        }
        return new OrderAttributes(holder.getMessage(), holder.canCreateOrder());
    }

    /**
     * Why the crew screen opens: an existing order, or a new one by choice or by auto search.
     */
    public OrderMode getOrderMode() {
        if (getActiveOrder() != null) {
            return OrderMode.RESTORING_EXISTING_ORDER;
        }
        // Example: no active order, no crew picked and auto create on give auto search; with a
        // picked crew it is a new order.
        return hasSelectedCrew() || !isAutoCreateEnabled() ? OrderMode.CREATING_NEW_ORDER : OrderMode.CREATING_AUTO_SEARCH_ORDER;
    }

    /**
     * The order leaves the combined trip it was attached to.
     */
    public void clearOrderFavorite() {
        orderCashless = false;
    }

    /**
     * The order was attached to a combined trip (and switched to cashless for it).
     */
    public boolean isOrderAutoCreated() {
        return orderCashless;
    }

    public void setOrderCashless(boolean cashless) {
        this.orderCashless = cashless;
        // Also makes PaymentCoordinator accept cashless payment only.
        PaymentCoordinator.getInstance().setUseCashlessOnly(cashless);
    }

    public boolean isAutoSelectionDisabled() {
        return !isAutoAcceptEnabled();
    }

    public boolean isAccelerationHintShown() {
        return accelerationHintShown;
    }

    public void setAccelerationHintShown(boolean shown) {
        this.accelerationHintShown = shown;
    }

    /**
     * The cost of the order being made is still to be asked for.
     */
    public boolean shouldLoadPreliminaryCost() {
        return getPreliminaryInfo() == null && getActiveOrder() == null;
    }

    /**
     * A state the server sends for orders (a non-empty name).
     */
    public boolean isValidState(String state) {
        return !TextUtils.isEmpty(state);
    }

    public boolean isHoldSuccessShown() {
        return holdSuccessShown;
    }

    /**
     * The money-hold success notice is shown once per app run.
     */
    public void markHoldSuccessShown() {
        holdSuccessShown = true;
    }

    /**
     * The crew chosen for the order being made is dropped.
     */
    public void clearOrderSelection() {
        if (uncreatedOrder != null) {
            uncreatedOrder.setSelectedCrew(null);
        }
    }

    public boolean isPenaltyNotified() {
        return penaltyNotified;
    }

    /**
     * The penalty notice was shown for the active order.
     */
    public void setPenaltyNotified() {
        penaltyNotified = true;
    }

    /**
     * A link others can follow the active trip with, built from the order's id.
     */
    public Single<String> requestShareTripLink() {
        CreatedOrder order = getActiveOrder();
        if (order == null) {
            return Single.error(new IllegalStateException("No active order to share"));
        }
        // The base comes from the saved setting, else the api_base_url resource; a slash is added
        // only when the base lacks one. Example: order 42 gives the base, a slash, then
        // "track/42".
        String baseUrl = preferences.PreferenceStorage.getString(api.ApiClient.BASE_URL_SETTING);
        if (baseUrl.isEmpty()) {
            baseUrl = com.zenrenix.taxophone.TaxophoneApplication.instance().getString(com.zenrenix.taxophone.R.string.api_base_url);
        }
        return Single.just(baseUrl + (baseUrl.endsWith("/") ? "" : "/") + "track/" + order.getOrderId());
    }

    /**
     * Whether the map redraws the icons of crew markers it already shows. Icons change when a crew
     * is picked (its icon gets the selection frame), which happens only while the crew list is on.
     */
    public boolean isMarkerIconsUpdateNeeded() {
        return isCrewListEnabled();
    }

    /**
     * The kept draft of an order left unfinished with the form's step, or null when none is kept.
     */
    public OrderState getOrderState() {
        String json = PreferenceStorage.getString("order_draft");
        if (json == null || json.isEmpty()) {
            return null;
        }
        try {
            // Text that is not valid OrderState JSON is removed so it is not read again, and null
            // is returned.
            return new Gson().fromJson(json, OrderState.class);
        } catch (RuntimeException e) {
            PreferenceStorage.remove("order_draft");
            return null;
        }
    }

    /**
     * The kept order state has been brought back on the main screen: it is not applied again.
     */
    public void markStateApplied() {
        PreferenceStorage.remove("order_draft");
    }

    /**
     * The client may order the crew type: crew types may be chosen at all, and the client's crew
     * group filter (when it has one) lets this one through.
     */
    public boolean isCrewTypeAllowed(CrewType type) {
        // False for a missing type or id, or when crew types cannot be chosen. A client without a
        // filter, or with it off, may take any type; otherwise the type's id must be in the
        // filter.
        if (type == null || type.getCrewTypeId() == null || !isCrewTypeAllowed()) {
            return false;
        }
        ClientInfo info = ClientInfoManager.getInstance().getClientInfo();
        if (info == null || !info.isUseCrewGroupsFilter() || info.getCrewGroupsFilter() == null) {
            return true;
        }
        return info.getCrewGroupsFilter().contains(type.getCrewTypeId());
    }

    /**
     * An auction (the client offers the price) can be held for the crew type: the service runs
     * auctions and both the client and the crew type may use them.
     */
    public boolean isCrewTypeSupported(CrewType type) {
        ClientInfo info = ClientInfoManager.getInstance().getClientInfo();
        return isAuctionEnabled() && type != null && type.canUseAuctionOrders()
                && info != null && info.canUseAuctionOrders();
    }

    /**
     * The client may change the price of the crew type: the service allows cost editing and the
     * crew type's price is not fixed.
     */
    public boolean isCrewTypeEditable(CrewType type) {
        return type != null && isCostEditEnabled() && !isFixedCost(type);
    }

    /**
     * The combined-order option is on for the order being composed: the client places combined
     * orders and chose the option of the selected crew type.
     */
    public boolean isCombinedAvailable() {
        CrewType type = CrewTypeManager.getInstance().getSelectedCrewType();
        return isCombinedEnabled() && type != null && type.isUseCombinedOrders()
                && CrewTypeManager.getInstance().isCombinedSelected();
    }

    /**
     * Order status notifications are on: for the order being followed the client's choice for it
     * (see setOrderNotificationsFlag), on for an order being composed.
     */
    public boolean isNotificationsEnabled() {
        CreatedOrder order = getActiveOrder();
        String userKey = SessionManager.getInstance().getUserKey();
        if (order != null && !TextUtils.isEmpty(userKey)) {
            return PendingIdsStore.isNotificationsEnabled(String.valueOf(order.getOrderId()), userKey);
        }
        return true;
    }

    /**
     * The trip is already paid for.
     */
    public boolean isTaxiPaid() {
        return PaymentCoordinator.getInstance().isTripPaid();
    }

    /**
     * The estimate has to be asked for again (a delivery crew type prices its own round): the
     * held one is dropped, so shouldLoadPreliminaryCost() holds until the new one comes.
     */
    public void setPreliminaryFlag(boolean needed) {
        if (needed && uncreatedOrder != null) {
            uncreatedOrder.setPreliminaryInfo(null, preliminarySubject, costSubject);
        }
    }

    /**
     * The confirmation SMS counts as sent: the menu's spacing under the crew types is taken
     * once without the offset.
     */
    private boolean smsSent;

    public boolean isSmsSent() {
        return smsSent;
    }

    public void setSmsSent(boolean smsSent) {
        this.smsSent = smsSent;
    }

    /**
     * The reason the client chose for cancelling the active order (the id of one of
     * loadCancelReasons), sent with the cancel request; null for none.
     */
    private String cancelReason;

    public String getCancelReason() {
        return cancelReason;
    }

    public void setCancelReason(String cancelReason) {
        this.cancelReason = cancelReason;
    }

    /**
     * The reasons the server offers for cancelling an order.
     */
    public Single<List<OrderCancelReason>> loadCancelReasons() {
        return Single.fromCallable(() -> orderManager.getCancelReasons());
    }

    // ---------------------------------------------------------------------------------------------
    // Finishing the trip: feedback, its photos, tips
    // ---------------------------------------------------------------------------------------------

    /** Tips paid on this device, by order id. */
    private final Map<Long, Double> paidTips = new HashMap<>();

    /** The statistics card can be dragged open only when it has the route's figures to show. */
    public boolean isStatisticsDraggable() {
        return isRouteAvailable();
    }

    /**
     * Feedback by requirements (rather than by the fixed answers) when the order's car class has
     * requirements the client can rate.
     */
    public boolean useRequirementsFeedback() {
        // The first requirement of the active crew type that allows feedback is enough.
        for (Requirement requirement : RequirementsManager.getInstance().getRequirementsForType(getActiveCrewType(), false, false)) {
            if (requirement != null && requirement.isCanUseForFeedback()) {
                return true;
            }
        }
        return false;
    }

    public boolean isPhotoFeedbackEnabled() {
        return FeatureFlags.isPhotoFeedbackEnabled();
    }

    public boolean isCommentRequiredForLowRating() {
        return FeatureFlags.isCommentRequiredForLowRating();
    }

    /** The answers offered for one or two stars. */
    public List<FinishOrderAnswer> getBadAnswers() {
        List<FinishOrderAnswer> answers = new ArrayList<>();
        answers.add(new FinishOrderAnswer(R.string.finish_order_choice_0_bad_msg));
        answers.add(new FinishOrderAnswer(R.string.finish_order_choice_1_bad_msg));
        answers.add(new FinishOrderAnswer(R.string.finish_order_choice_2_bad_msg));
        answers.add(new FinishOrderAnswer(R.string.finish_order_choice_3_bad_msg));
        return answers;
    }

    /** The answers offered for four or five stars. */
    public List<FinishOrderAnswer> getGoodAnswers() {
        List<FinishOrderAnswer> answers = new ArrayList<>();
        answers.add(new FinishOrderAnswer(R.string.finish_order_choice_0_good_msg));
        answers.add(new FinishOrderAnswer(R.string.finish_order_choice_1_good_msg));
        answers.add(new FinishOrderAnswer(R.string.finish_order_choice_2_good_msg));
        answers.add(new FinishOrderAnswer(R.string.finish_order_choice_3_good_msg));
        return answers;
    }

    /** Three stars (and no stars yet) offer both the praise and the complaints. */
    public List<FinishOrderAnswer> getNeutralAnswers() {
        // Good answers first, then bad ones: eight in all.
        List<FinishOrderAnswer> answers = getGoodAnswers();
        answers.addAll(getBadAnswers());
        return answers;
    }

    /**
     * Sends the stars and comment of the active order, with the favourite kind its crew carries;
     * emits true once the backend kept them.
     */
    public Flowable<Boolean> sendRatingFeedback(int rating, String comment) {
        CreatedOrder order = getActiveOrder();
        long orderId = order != null ? order.getOrderId() : 0L;
        // "usual" when no order is active or no crew is assigned.
        String favoriteKind = order != null && order.getAssignedCrew() != null
                ? order.getAssignedCrew().getFavoriteKind() : "usual";
        // No requirements are sent with star feedback.
        return sendRequirementsFeedback(null, rating, comment, orderId, favoriteKind);
    }

    /**
     * Sends the feedback of the order: stars, comment, the driver's favourite kind ("usual",
     * "favourite", "black") and the chosen feedback requirements; emits true once the backend kept
     * it.
     */
    public Flowable<Boolean> sendRequirementsFeedback(List requirements, int rating, String comment, long orderId,
                                                      String favoriteKind) {
        String token = AppSettings.getInstance().getToken();
        // Body: order id, stars, comment ("" for null), favourite kind ("usual" for null) and the
        // selected feedback requirements as objects holding only an id.
        JsonObject body = new JsonObject();
        body.addProperty("order_id", orderId);
        body.addProperty("rating", rating);
        body.addProperty("comment", comment != null ? comment : "");
        body.addProperty("favorite_kind", favoriteKind != null ? favoriteKind : "usual");
        JsonArray attributes = new JsonArray();
        if (requirements != null) {
            for (Object element : requirements) {
                if (element instanceof Requirement && ((Requirement) element).isSelectedFeedback()) {
                    JsonObject attribute = new JsonObject();
                    attribute.addProperty("id", ((Requirement) element).getRequirementId());
                    attributes.add(attribute);
                }
            }
        }
        body.add("attributes", attributes);
        return Flowable.fromCallable(() -> {
            // OrderHelper.readData checks the response; its exception fails the flowable,
            // otherwise true is emitted.
            OrderHelper.readData(ApiClient.getInstance().sendFeedback(token, body));
            return Boolean.TRUE;
        });
    }

    /**
     * Sends feedback photo number (from 1) of the order, base64; true once the backend kept it,
     * false when it refused it or could not be reached.
     */
    public boolean uploadFeedbackPhoto(int number, String photo, long orderId) {
        // An IOException from the call or from readData turns into false.
        try {
            OrderHelper.readData(ApiClient.getInstance().uploadFeedbackPhoto(AppSettings.getInstance().getToken(),
                    orderId, number, photo));
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    /** Keeps the feedback photos' lists (JSON) of the active order. */
    public void savePhotoListJson(String json) {
        CreatedOrder order = getActiveOrder();
        if (order != null) {
            // Kept under a key with the order id, so each order has its own list.
            PreferenceStorage.putString("feedback_photos_" + order.getOrderId(), json);
        }
    }

    /** The feedback photos' lists (JSON) kept for the active order; "" when none. */
    public String getPhotoListJson() {
        CreatedOrder order = getActiveOrder();
        return order != null ? PreferenceStorage.getString("feedback_photos_" + order.getOrderId()) : "";
    }

    /** Notes the tip paid for the order. */
    public void setTipsAmount(long orderId, double sum) {
        // Only in memory, lost when the process ends; a second tip for the same order replaces the
        // first.
        paidTips.put(orderId, sum);
    }

    /** The tip paid for the order on this device; 0 when none. */
    public double getTipsAmount(long orderId) {
        Double sum = paidTips.get(orderId);
        return sum != null ? sum : 0.0;
    }

    /** The tip paid for the active order; 0 when none. */
    public double getCurrentTipsAmount() {
        CreatedOrder order = getActiveOrder();
        return order != null ? getTipsAmount(order.getOrderId()) : 0.0;
    }

    /** Hours after a trip ends during which its driver can be called from the orders history; 0 for never. */
    public int getDriverMaxCount() {
        return FeatureFlags.getDriverCallHours();
    }
}
