package debug;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.zenrenix.taxophone.provider.crews_provider.models.CrewInfo;
import com.zenrenix.taxophone.provider.order_provider.internal.OrderHelper;
import com.zenrenix.taxophone.provider.road_events_provider.models.RoadEvent;
import com.zenrenix.taxophone.provider.road_events_provider.models.RoadEventCreateRequest;
import com.zenrenix.taxophone.provider.road_events_provider.models.RoadEventType;
import com.zenrenix.taxophone.view.view.models.MapGeoPosition;

import org.reactivestreams.Publisher;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import api.ApiClient;
import app.map.MapSettings;
import config.ConfigManager;
import crews.CrewsManager;
import io.reactivex.Flowable;
import io.reactivex.FlowableTransformer;
import io.reactivex.Single;
import io.reactivex.functions.Function;
import preferences.PreferenceStorage;
import roadevents.RoadEventsManager;
import settings.AppSettings;

/**
 * The demo and testing switches of the app: the debug mode that draws every driver's position on
 * the map, and the road events users report and see on the map. The switches are kept between
 * launches; their defaults are the build's bool resources of the same names.
 */
public class DebugSettings {

    public static final String DEBUG_ENABLED = "debug_enabled";
    public static final String ROAD_EVENTS_ENABLED = "road_events_enabled";
    /**
     * How often the drivers and the road events are reloaded.
     */
    public static final long REFRESH_PERIOD_SECONDS = 30L;

    private static DebugSettings instance;

    private final Gson gson = new Gson();
    private final Repository repository = new Repository();
    private final List<MapGeoPosition> positions = new ArrayList<>();
    private final List<RoadEventType> roadEventTypes = new ArrayList<>();
    private RoadEventCreateRequest createRequest;
    private boolean forceRedraw;
    private boolean roadEventsShown;
    private boolean driversLoaded;

    /**
     * The drivers' positions for the debug map: those of the crews loaded around the map.
     */
    public class Repository {

        /**
         * The positions now and then every REFRESH_PERIOD_SECONDS; each list is also kept as
         * getPositions.
         */
        public Flowable<List<MapGeoPosition>> observe() {
            return Flowable.interval(0L, REFRESH_PERIOD_SECONDS, TimeUnit.SECONDS)
                    .onBackpressureDrop()
                    .map(tick -> {
                        List<MapGeoPosition> list = new ArrayList<>();
                        for (CrewInfo crew : CrewsManager.getInstance().getCrews()) {
                            if (crew != null) {
                                list.add(new MapGeoPosition(crew.getLatitude(), crew.getLongitude()));
                            }
                        }
                        setPositions(list);
                        return list;
                    });
        }
    }

    public static synchronized DebugSettings getInstance() {
        if (instance == null) {
            instance = new DebugSettings();
        }
        return instance;
    }

    public Repository getRepository() {
        return repository;
    }

    /**
     * Drops positions without coordinates from each list of the repository.
     */
    public FlowableTransformer<List<MapGeoPosition>, List<MapGeoPosition>> getTransformer() {
        return upstream -> upstream.map(list -> {
            List<MapGeoPosition> result = new ArrayList<>();
            for (MapGeoPosition position : list) {
                if (position != null && position.withCoordinates()) {
                    result.add(position);
                }
            }
            return result;
        });
    }

    public boolean isEnabled() {
        return PreferenceStorage.getBoolean(DEBUG_ENABLED, ConfigManager.getInstance().getBoolean(DEBUG_ENABLED));
    }

    public void setEnabled(boolean enabled) {
        PreferenceStorage.putBoolean(DEBUG_ENABLED, enabled);
    }

    /**
     * The drivers' positions last observed; empty before the first.
     */
    public synchronized List<MapGeoPosition> getPositions() {
        return new ArrayList<>(positions);
    }

    private synchronized void setPositions(List<MapGeoPosition> list) {
        positions.clear();
        positions.addAll(list);
    }

    public synchronized void setDriversLoaded(boolean loaded) {
        driversLoaded = loaded;
    }

    public synchronized boolean isDriversLoaded() {
        return driversLoaded;
    }

    public boolean isRoadEventsEnabled() {
        return PreferenceStorage.getBoolean(ROAD_EVENTS_ENABLED, ConfigManager.getInstance().getBoolean(ROAD_EVENTS_ENABLED));
    }

    public void setRoadEventsEnabled(boolean enabled) {
        PreferenceStorage.putBoolean(ROAD_EVENTS_ENABLED, enabled);
    }

    /**
     * A long press on the map reports a road event: allowed with road events on and their types
     * known.
     */
    public synchronized boolean isLongPressEnabled() {
        return isRoadEventsEnabled() && !roadEventTypes.isEmpty();
    }

    /**
     * The kinds of road event a user may report; empty until loadRoadEvents has run once.
     */
    public synchronized List<RoadEventType> getRoadEventTypes() {
        return new ArrayList<>(roadEventTypes);
    }

    /**
     * The road events last loaded.
     */
    public List<RoadEvent> getRoadEvents() {
        return RoadEventsManager.getInstance().getEvents();
    }

    /**
     * Loads the event types (once) and the events around the map's position; the events are kept
     * in RoadEventsManager.
     */
    public Single<List<RoadEvent>> loadRoadEvents() {
        return Single.fromCallable(() -> {
            String token = AppSettings.getInstance().getToken();
            synchronized (this) {
                if (roadEventTypes.isEmpty()) {
                    roadEventTypes.addAll(readList(OrderHelper.readData(ApiClient.getInstance().getRoadEventTypes(token)), "types", RoadEventType.class));
                }
            }
            MapGeoPosition position = MapSettings.getInstance().getPosition();
            List<RoadEvent> events = readList(OrderHelper.readData(ApiClient.getInstance().getRoadEvents(token,
                    position != null ? position.getLatitude() : 0.0, position != null ? position.getLongitude() : 0.0)),
                    "events", RoadEvent.class);
            RoadEventsManager.getInstance().setEvents(events);
            return events;
        });
    }

    /**
     * For repeatWhen: loads again REFRESH_PERIOD_SECONDS after each load.
     */
    public Function<Flowable<Object>, Publisher<?>> getRefreshSchedule() {
        return completions -> completions.delay(REFRESH_PERIOD_SECONDS, TimeUnit.SECONDS);
    }

    /**
     * Sends the request being built; true when the backend accepted the event. Without a request
     * nothing is sent and the answer is false.
     */
    public Single<Boolean> createRoadEvent() {
        return Single.fromCallable(() -> {
            RoadEventCreateRequest request = getCreateRequest();
            if (request == null || !request.isTypeSelected()) {
                return false;
            }
            JsonElement data = OrderHelper.readData(
                    ApiClient.getInstance().createRoadEvent(AppSettings.getInstance().getToken(), request));
            setForceRedraw(true);
            return data == null || data.isJsonNull() || !data.isJsonPrimitive() || data.getAsBoolean();
        });
    }

    public synchronized RoadEventCreateRequest getCreateRequest() {
        return createRequest;
    }

    public synchronized void setCreateRequest(RoadEventCreateRequest request) {
        createRequest = request;
    }

    /**
     * Set after a new event was created, so the map redraws the event markers once.
     */
    public synchronized boolean isForceRedraw() {
        return forceRedraw;
    }

    public synchronized void setForceRedraw(boolean forceRedraw) {
        this.forceRedraw = forceRedraw;
    }

    public synchronized boolean isRoadEventsShown() {
        return roadEventsShown;
    }

    public synchronized void setRoadEventsShown(boolean shown) {
        roadEventsShown = shown;
    }

    private <T> List<T> readList(JsonElement data, String field, Class<T> type) {
        List<T> result = new ArrayList<>();
        JsonElement list = data != null && data.isJsonObject() ? data.getAsJsonObject().get(field) : data;
        if (list != null && list.isJsonArray()) {
            for (JsonElement item : (JsonArray) list) {
                if (item != null && item.isJsonObject()) {
                    result.add(gson.fromJson(item, type));
                }
            }
        }
        return result;
    }
}
