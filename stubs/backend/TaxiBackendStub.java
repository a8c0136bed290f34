package backend;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.time.LocalDateTime;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ThreadLocalRandom;

/**
 * Stand-in for the taxi backend, which can't be had: a small HTTP server on this machine
 * (127.0.0.1, a free port) that answers the calls the app makes, from in-memory data.
 * The group of taxi services and their cities, and a street table per city for the geocoder.
 */
public class TaxiBackendStub {

    /** One taxi service of the group. */
    static class Service {
        final String key;
        final String companyName;
        final List<City> cities = new ArrayList<>();

        Service(String key, String companyName) {
            this.key = key;
            this.companyName = companyName;
        }
    }

    /** The service's dispatcher number: one per service, by its place in the list. */
    private String dispatcherPhone(Service service) {
        return "+1555000" + (100 + services.indexOf(service));
    }

    /**
     * What the "about the company" screen shows of a service: its site and mail under the
     * service's key, the dispatcher's number, and a line naming the cities it serves.
     */
    private JsonObject companyInfo(Service service) {
        JsonObject info = new JsonObject();
        info.addProperty("url", "https://" + service.key + ".example");
        info.addProperty("email", "info@" + service.key + ".example");
        info.addProperty("phone", dispatcherPhone(service));
        List<String> cityNames = new ArrayList<>();
        for (City city : service.cities) {
            cityNames.add(city.name);
        }
        info.addProperty("description", service.companyName + " takes orders in " + String.join(", ", cityNames) + ".");
        info.addProperty("call_back_enabled", callBackServices.contains(service.key));
        JsonObject chats = new JsonObject();
        chats.addProperty("whatsapp", "https://wa.me/" + dispatcherPhone(service).substring(1));
        chats.addProperty("telegram", "https://t.me/" + service.key);
        info.add("chats", chats);
        return info;
    }

    /** The services (keys) whose dispatcher calls the client back instead of being called. */
    private final Set<String> callBackServices = new HashSet<>();

    public synchronized void setCallBackEnabled(String vtmKey, boolean enabled) {
        if (enabled) {
            callBackServices.add(vtmKey);
        } else {
            callBackServices.remove(vtmKey);
        }
    }

    /** A city: centre, radius in metres, order in lists. */
    static class City {
        final String name;
        final long geoObjectId;
        final int position;
        final double latitude;
        final double longitude;
        final double radius;

        City(String name, long geoObjectId, int position, double latitude, double longitude, double radius) {
            this.name = name;
            this.geoObjectId = geoObjectId;
            this.position = position;
            this.latitude = latitude;
            this.longitude = longitude;
            this.radius = radius;
        }
    }

    /** A house of the street table. */
    static class House {
        final String city;
        final String street;
        final String number;
        final double latitude;
        final double longitude;

        House(String city, String street, String number, double latitude, double longitude) {
            this.city = city;
            this.street = street;
            this.number = number;
            this.latitude = latitude;
            this.longitude = longitude;
        }
    }

    /** A crew on the line: its car, driver, position and the car class group it serves. */
    static class Crew {
        final long id;
        final int groupId;
        final String driverName;
        final String carMark;
        final String carModel;
        final String carNumber;
        double latitude;
        double longitude;

        Crew(long id, int groupId, String driverName, String carMark, String carModel, String carNumber,
             double latitude, double longitude) {
            this.id = id;
            this.groupId = groupId;
            this.driverName = driverName;
            this.carMark = carMark;
            this.carModel = carModel;
            this.carNumber = carNumber;
            this.latitude = latitude;
            this.longitude = longitude;
        }
    }

    /** A bus route of the city: its stops on the way there (the way back is the reverse). */
    static class BusRoute {
        final long id;
        final String name;
        final String color;
        final JsonArray stops = new JsonArray();

        BusRoute(long id, String name, String color) {
            this.id = id;
            this.name = name;
            this.color = color;
        }

        BusRoute stop(long id, String name, double latitude, double longitude) {
            JsonObject stop = new JsonObject();
            stop.addProperty("id", id);
            stop.addProperty("name", name);
            stop.addProperty("latitude", latitude);
            stop.addProperty("longitude", longitude);
            stops.add(stop);
            return this;
        }
    }

    /** A car class and its tariff: a base price, a price per kilometre, and its auction range. */
    static class Tariff {
        final int groupId;
        final String name;
        double base;
        final double perKm;
        final double minAuction;
        final double maxAuction;
        final double auctionStep;

        Tariff(int groupId, String name, double base, double perKm, double minAuction, double maxAuction,
               double auctionStep) {
            this.groupId = groupId;
            this.name = name;
            this.base = base;
            this.perKm = perKm;
            this.minAuction = minAuction;
            this.maxAuction = maxAuction;
            this.auctionStep = auctionStep;
        }
    }

    /** A requirement the client may ask for, the classes that offer it and what it adds to the cost. */
    static class Option {
        final int id;
        final String name;
        final int[] groupIds;
        final double surcharge;

        Option(int id, String name, double surcharge, int... groupIds) {
            this.id = id;
            this.name = name;
            this.surcharge = surcharge;
            this.groupIds = groupIds;
        }
    }

    /** An order a client made: its addresses, car class, when it was made and for whom. */
    static class Order {
        final long id;
        final String phone;
        final int groupId;
        final JsonArray addresses;
        final long createdAt;
        /** The crew the client chose for the order; null leaves it to the nearest of its class. */
        Crew chosenCrew;

        Order(long id, String phone, int groupId, JsonArray addresses, long createdAt) {
            this.id = id;
            this.phone = phone;
            this.groupId = groupId;
            this.addresses = addresses;
            this.createdAt = createdAt;
        }

        /** An auction order: drivers of its class offer prices and the client accepts one. */
        boolean auction;
        /** The order's price: its class's estimate, or the price the client names (offered to the drivers of an auction order). */
        double price;
        /** When the drivers' current offers were made (the stand-in's clock). */
        long offersAt;
        /** The crews whose offer the client turned down. */
        final java.util.Set<Long> rejectedCrews = new java.util.HashSet<>();
        /** The crew whose offer the client accepted, and when; null while the auction runs. */
        Crew auctionCrew;
        long acceptedAt;
        /** The sum the client raised the order's cost by to hurry its search. */
        double raise;
    }

    /**
     * How an order moves on the stand-in's clock: seconds after it is made when it reaches each
     * state. A crew is assigned after the search, arrives, takes the client, and the trip ends.
     */
    private static final String[] ORDER_STATES = {"new", "crew_assigned", "crew_at_place", "client_inside", "finished"};
    private static final long[] ORDER_STATE_SECONDS = {0, 10, 40, 70, 130};
    private final List<Order> orders = new ArrayList<>();
    /** The stand-in's clock runs this far ahead of the real one (see advanceClock). */
    private long clockOffsetMillis;

    /** While set, the cost of an order can't be worked out (the estimate answers an error). */
    private volatile boolean costFailing;

    /** While set, the next order/state answers HTTP 500 (the server's fault), once. */
    private volatile boolean stateFailing;

    /** Average speed for the trip's duration, km/h. */
    private static final double AVERAGE_SPEED_KMH = 30;
    private final List<Tariff> tariffs = new ArrayList<>();
    private final List<Option> options = new ArrayList<>();

    private static final int GEOCODER_RESULTS = 3;
    /** Crews farther than this from the asked point are not listed. */
    private static final double CREWS_RADIUS_METERS = 5000;
    private static final DateTimeFormatter SERVER_TIME = DateTimeFormatter.ofPattern("yyyyMMddHHmmss");

    private final List<Service> services = new ArrayList<>();
    private final List<House> houses = new ArrayList<>();
    private final List<Crew> crews = new ArrayList<>();
    private final List<BusRoute> busRoutes = new ArrayList<>();
    /** The phones of the clients who may use route transport (buses). */
    private final Set<String> routeTransportClients = new HashSet<>();
    /** Taxi services (by key) that are stopped: their customization says so. */
    private final java.util.Set<String> stoppedServices = new java.util.HashSet<>();
    /** Taxi services (by key) without a referral programme. */
    private final java.util.Set<String> servicesWithoutReferral = new java.util.HashSet<>();
    private final Gson gson = new Gson();
    /** The last sign-in code sent to each phone, and the clients signed in, by phone. */
    private final Map<String, String> authCodes = new HashMap<>();
    private final Map<String, Integer> clientIds = new HashMap<>();
    /** The phone of each signed-in session, by its token. */
    private final Map<String, String> sessions = new HashMap<>();
    /** The phones of the clients who may name the trip's price (auction orders). */
    private final java.util.Set<String> auctionClients = new java.util.HashSet<>();
    /** The promo code each client applied, by client id. */
    private final Map<Integer, String> appliedPromos = new HashMap<>();
    /** Promo codes every client holds: percent off, valid until (yyyyMMddHHmmss), uses left. */
    private static final String[][] PROMO_CODES = {
            {"SPRING10", "10", "20991231235959", "3"},
            {"WINTER5", "5", "20200101000000", "0"},
    };
    /** The bonuses every client holds before spending any on orders. */
    private static final double CLIENT_BONUSES = 150;
    private HttpServer server;

    public TaxiBackendStub() {
        Service cityTaxi = new Service("city-taxi", "City Taxi");
        cityTaxi.cities.add(new City("Springfield", 101, 1, 39.7817, -89.6501, 15000));
        cityTaxi.cities.add(new City("Riverton", 102, 2, 43.0250, -108.3801, 9000));
        Service lakeCabs = new Service("lake-cabs", "Lake Cabs");
        lakeCabs.cities.add(new City("Lakeside", 201, 3, 32.8570, -116.9222, 8000));
        lakeCabs.cities.add(new City("Hill Valley", 202, 4, 38.2919, -122.4580, 7000));
        // Shelbyville is served by both, each under its own geo object.
        cityTaxi.cities.add(new City("Shelbyville", 103, 5, 39.4064, -88.7901, 6000));
        lakeCabs.cities.add(new City("Shelbyville", 203, 5, 39.4064, -88.7901, 6000));
        services.add(cityTaxi);
        services.add(lakeCabs);

        houses.add(new House("Springfield", "Main Street", "1", 39.7817, -89.6501));
        houses.add(new House("Springfield", "Main Street", "15", 39.7830, -89.6501));
        houses.add(new House("Springfield", "Oak Avenue", "7", 39.7900, -89.6400));
        houses.add(new House("Springfield", "Lincoln Road", "42", 39.7700, -89.6650));
        houses.add(new House("Riverton", "River Drive", "3", 43.0250, -108.3801));
        houses.add(new House("Riverton", "Federal Boulevard", "120", 43.0310, -108.3900));
        houses.add(new House("Lakeside", "Shore Lane", "9", 32.8570, -116.9222));
        houses.add(new House("Lakeside", "Pine Street", "21", 32.8620, -116.9150));
        houses.add(new House("Hill Valley", "Courthouse Square", "1", 38.2919, -122.4580));
        houses.add(new House("Hill Valley", "Elm Street", "33", 38.2960, -122.4500));
        houses.add(new House("Shelbyville", "Broadway", "5", 39.4064, -88.7901));
        houses.add(new House("Shelbyville", "Morgan Street", "18", 39.4110, -88.7850));

        tariffs.add(new Tariff(1, "Economy", 100, 20, 100, 1000, 10));
        tariffs.add(new Tariff(2, "Comfort", 150, 30, 150, 1500, 10));
        options.add(new Option(10, "Child seat", 50, 1, 2));
        options.add(new Option(11, "Pet", 30, 1));

        crews.add(new Crew(501, 1, "Alex", "Toyota", "Camry", "A123BC", 39.7840, -89.6480));
        crews.add(new Crew(502, 1, "Maria", "Kia", "Rio", "B456CD", 39.7790, -89.6530));
        crews.add(new Crew(503, 2, "Ivan", "Skoda", "Octavia", "C789DE", 39.7950, -89.6350));
        crews.add(new Crew(601, 1, "Omar", "Hyundai", "Solaris", "E321FG", 32.8580, -116.9200));

        busRoutes.add(new BusRoute(1, "1 Main Street - North Park", "#1E88E5").stop(11, "Main Street", 39.7817, -89.6501)
                .stop(12, "Oak Avenue", 39.7900, -89.6400).stop(13, "North Park", 39.7990, -89.6300));
        busRoutes.add(new BusRoute(2, "2 Lincoln Road - Station", "#43A047").stop(21, "Lincoln Road", 39.7700, -89.6650)
                .stop(22, "Market Square", 39.7760, -89.6580).stop(23, "Station", 39.7830, -89.6560));
    }

    /**
     * Stops (or resumes) a taxi service: its customization then reports the work status "stopped".
     */
    public void setServiceStopped(String vtmKey, boolean stopped) {
        if (stopped) {
            stoppedServices.add(vtmKey);
        } else {
            stoppedServices.remove(vtmKey);
        }
    }

    /**
     * Ends (or starts again) a taxi service's referral programme: its customization's "referral_enabled".
     */
    public void setReferralProgramme(String vtmKey, boolean on) {
        if (on) {
            servicesWithoutReferral.remove(vtmKey);
        } else {
            servicesWithoutReferral.add(vtmKey);
        }
    }

    /**
     * Starts on a free port of 127.0.0.1 and returns the base URL the app's setting takes.
     */
    public String start() throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/vtm/group", exchange -> answer(exchange, 200, groupJson()));
        server.createContext("/geocode/reverse", exchange -> {
            Map<String, String> query = query(exchange);
            try {
                double lat = Double.parseDouble(query.get("lat"));
                double lon = Double.parseDouble(query.get("lon"));
                answer(exchange, 200, reverseGeocode(lat, lon));
            } catch (NullPointerException | NumberFormatException e) {
                answer(exchange, 400, error("lat and lon are required numbers"));
            }
        });
        server.createContext("/geocode/search", exchange -> {
            Map<String, String> query = query(exchange);
            answer(exchange, 200, searchAddresses(query.get("q"), query.get("city"), query.get("street"), query.get("house")));
        });
        server.createContext("/service/customization", exchange -> {
            String key = query(exchange).get("vtm_key");
            JsonObject customization = new JsonObject();
            boolean stopped = key != null && stoppedServices.contains(key);
            customization.addProperty("work_status", stopped ? "stopped" : "ok");
            // The order form's options: a destination is asked for, with up to three stops.
            JsonObject options = new JsonObject();
            options.addProperty("destination_required", true);
            options.addProperty("stops_limit", 3);
            // The service keeps the road events users report.
            options.addProperty("road_events_available", true);
            // The client may name the trip's price within the class's auction range.
            options.addProperty("auction_mode", 1);
            // The client may chat with the driver of an order.
            options.addProperty("chat_allowed", true);
            // Whether the client confirms a changed cost before ordering (setCostConfirmationRequired).
            options.addProperty("cost_confirmation_required", costConfirmationRequired);
            // Lake Cabs takes payments online and bonuses: its payment list offers the client's bonuses.
            options.addProperty("online_payment", "lake-cabs".equals(key));
            options.addProperty("bonus_allowed", "lake-cabs".equals(key));
            // Whether the service runs a referral programme (setReferralProgramme).
            options.addProperty("referral_enabled", !servicesWithoutReferral.contains(key));
            customization.add("options", options);
            if (stopped) {
                customization.addProperty("unavailable_message", serviceName(key) + " does not take orders now");
            }
            answer(exchange, 200, ok(customization));
        });
        server.createContext("/service/taxi_company", exchange -> {
            String key = query(exchange).get("vtm_key");
            Service service = findService(key);
            if (service == null) {
                answer(exchange, 200, error(404, "unknown taxi service"));
                return;
            }
            JsonObject company = new JsonObject();
            company.addProperty("name", service.companyName);
            company.addProperty("dispatcher_phone", dispatcherPhone(service));
            company.addProperty("blacklist_email", "support@" + service.key + ".example");
            double radius = 0;
            for (City city : service.cities) {
                radius = Math.max(radius, city.radius);
            }
            company.addProperty("service_radius_km", radius / 1000);
            company.add("info", companyInfo(service));
            answer(exchange, 200, ok(company));
        });
        server.createContext("/common/server_time", exchange -> {
            JsonObject time = new JsonObject();
            time.addProperty("server_time", LocalDateTime.now(ZoneOffset.UTC).format(SERVER_TIME));
            answer(exchange, 200, ok(time));
        });
        server.createContext("/common/timezone", exchange -> {
            Map<String, String> query = query(exchange);
            try {
                double lon = Double.parseDouble(query.get("lon"));
                // The zone of the point's meridian: 15 degrees of longitude an hour.
                int offset = (int) Math.round(lon / 15.0) * 60;
                JsonObject zone = new JsonObject();
                zone.addProperty("timezone", String.format(java.util.Locale.US, "UTC%+03d:00", offset / 60));
                zone.addProperty("utc_offset", offset);
                answer(exchange, 200, zone);
            } catch (NullPointerException | NumberFormatException e) {
                answer(exchange, 400, error("lat and lon are required numbers"));
            }
        });
        server.createContext("/crews", exchange -> {
            Map<String, String> query = query(exchange);
            try {
                double lat = Double.parseDouble(query.get("lat"));
                double lon = Double.parseDouble(query.get("lon"));
                JsonObject data = new JsonObject();
                data.add("crews", crewsNear(lat, lon));
                answer(exchange, 200, ok(data));
            } catch (NullPointerException | NumberFormatException e) {
                answer(exchange, 400, error("lat and lon are required numbers"));
            }
        });
        server.createContext("/routes", this::handleRoutes);
        server.createContext("/order/create", this::handleCreateOrder);
        server.createContext("/order/state", exchange -> {
            if (stateFailing) {
                stateFailing = false;
                exchange.sendResponseHeaders(500, -1);
                exchange.close();
                return;
            }
            answer(exchange, 200, orderState(query(exchange).get("order_id"), query(exchange).get("date")));
        });
        server.createContext("/orders", exchange -> {
            JsonArray list = new JsonArray();
            String keys = query(exchange).get("keys");
            for (String key : keys != null ? keys.split(",") : new String[0]) {
                JsonObject state = orderState(key.trim());
                if (state.has("data") && !closedOrders.contains(key.trim())) {
                    list.add(state.get("data"));
                }
            }
            JsonObject data = new JsonObject();
            data.add("orders", list);
            answer(exchange, 200, ok(data));
        });
        server.createContext("/crew_groups", exchange -> {
            Service service = findService(query(exchange).get("vtm_key"));
            if (service == null) {
                answer(exchange, 200, error(404, "unknown taxi service"));
                return;
            }
            synchronized (this) {
                crewGroupsAsked.add(service.key);
            }
            answer(exchange, 200, ok(crewGroupsJson(service)));
        });
        server.createContext("/order/preliminary_cost", exchange -> {
            JsonObject request = jsonBody(exchange);
            if (request == null) {
                answer(exchange, 400, error("a JSON body is required"));
                return;
            }
            if (costFailing) {
                answer(exchange, 200, error(500, "The cost can't be worked out now"));
                return;
            }
            JsonObject estimate = estimate(request);
            synchronized (this) {
                // An order asked about by its id costs its price, changed as far as the request
                // changes its route's cost.
                Order order = ownOrder(exchange, query(exchange).get("order_id"));
                if (order != null) {
                    JsonObject asItIs = request.deepCopy();
                    asItIs.add("addresses", order.addresses);
                    double change = estimateOf(estimate, order.groupId) - estimateOf(estimate(asItIs), order.groupId);
                    for (JsonElement cost : estimate.getAsJsonArray("crew_groups")) {
                        if (cost.getAsJsonObject().get("crew_group_id").getAsInt() == order.groupId) {
                            cost.getAsJsonObject().addProperty("cost", order.price + change);
                        }
                    }
                }
            }
            answer(exchange, 200, ok(estimate));
        });
        server.createContext("/auth/send_code", this::handleSendCode);
        server.createContext("/auth/check_code", this::handleCheckCode);
        server.createContext("/client/info", this::handleClientInfo);
        server.createContext("/payments/promo/status", exchange -> answer(exchange, 200, promoStatus(query(exchange))));
        server.createContext("/payments/promo/codes", exchange -> {
            JsonObject answer = promoStatus(query(exchange));
            JsonArray codes = new JsonArray();
            for (String[] promo : PROMO_CODES) {
                JsonObject code = new JsonObject();
                code.addProperty("code", promo[0]);
                code.addProperty("value", promo[1] + "%");
                code.addProperty("kind", "promo");
                code.addProperty("until", promo[2]);
                code.addProperty("left", Integer.parseInt(promo[3]));
                codes.add(code);
            }
            answer.add("codes", codes);
            answer(exchange, 200, answer);
        });
        server.createContext("/promo/check", this::handlePromoCheck);
        server.createContext("/chat/messages", this::handleChatMessages);
        server.createContext("/chat/send", this::handleChatSend);
        server.createContext("/client/call_back", this::handleCallBack);
        server.createContext("/orders/", this::handleDriverCall);
        // The auction, hurrying an order, road events.
        server.createContext("/order/auction/start", this::handleAuctionStart);
        server.createContext("/order/reject_crew", this::handleRejectCrew);
        server.createContext("/order/update", this::handleOrderUpdate);
        server.createContext("/order/cost", exchange -> {
            synchronized (this) {
                Order order = ownOrder(exchange, query(exchange).get("order_id"));
                answer(exchange, 200, order != null ? ok(orderCost(order.id)) : error(404, "unknown order"));
            }
        });
        server.createContext("/road_events/types", exchange -> answer(exchange, 200, ok(roadEventTypesJson())));
        server.createContext("/road_events", this::handleRoadEvents);
        server.createContext("/order/cancel_reasons", exchange -> {
            JsonArray reasons = new JsonArray();
            for (int i = 0; i < CANCEL_REASONS.length; i++) {
                JsonObject reason = new JsonObject();
                reason.addProperty("id", i + 1);
                reason.addProperty("name", CANCEL_REASONS[i]);
                reasons.add(reason);
            }
            JsonObject data = new JsonObject();
            data.add("reasons", reasons);
            answer(exchange, 200, ok(data));
        });
        server.createContext("/order/cancel", this::handleCancelOrder);
        server.createContext("/order/delete", this::handleCloseOrder);
        server.createContext("/order/feedback/photo", this::handleFeedbackPhoto);
        server.createContext("/order/feedback", this::handleFeedback);
        server.createContext("/payments/tips", this::handleTips);
        server.createContext("/payments/cards/register", this::handleRegisterCard);
        server.createContext("/payments/cards/delete", this::handleDeleteCard);
        server.createContext("/payments/cards/family", this::handleCardFamily);
        server.createContext("/payments/cards", this::handleCards);
        server.createContext("/gateway/card", this::handleCardPage);
        server.createContext("/payments/order", this::handleOrderCardPayment);
        server.createContext("/payments/sums", this::handlePaymentSums);
        server.createContext("/payments/invoice", this::handleInvoice);
        // Orders history
        server.createContext("/orders/history/delete", this::handleHistoryDelete);
        server.createContext("/orders/history", this::handleOrdersHistory);
        server.createContext("/order/details", exchange -> answer(exchange, 200, historyDetails(exchange)));
        server.createContext("/order/track", this::handleOrderTrack);
        server.createContext("/chat/history", this::handleChatMessages);
        server.createContext("/payments/cashless", this::handleCashless);
        server.createContext("/gateway/payment", this::handlePaymentPage);
        // Special transport: work types, the vehicles for one, bundles of orders (one a vehicle).
        server.createContext("/jaldato/availability", exchange -> answer(exchange, 200, jaldaToClient(exchange) != null));
        server.createContext("/jaldato/work_types", this::handleWorkTypes);
        server.createContext("/jaldato/cars", this::handleBundleCars);
        server.createContext("/jaldato/bundles", this::handleBundles);
        server.createContext("/jaldato/orders", this::handleBundleOrder);
        server.start();
        return getBaseUrl();
    }

    /**
     * The last sign-in code "sent by SMS" to the phone, null when none was asked for.
     */
    public synchronized String lastCodeFor(String phone) {
        return authCodes.get(phone);
    }

    /**
     * POST auth/send_code {phone}: makes a new random 4-digit code for the phone.
     */
    private void handleSendCode(HttpExchange exchange) throws IOException {
        JsonObject body = jsonBody(exchange);
        String phone = body != null && body.has("phone") ? body.get("phone").getAsString().trim() : "";
        if (phone.isEmpty()) {
            answer(exchange, 200, error(2, "phone is required"));
            return;
        }
        String code = String.format(java.util.Locale.US, "%04d", ThreadLocalRandom.current().nextInt(10000));
        synchronized (this) {
            authCodes.put(phone, code);
        }
        JsonObject data = new JsonObject();
        data.addProperty("phone", phone);
        data.addProperty("resend_timeout", 60);
        answer(exchange, 200, ok(data));
    }

    /**
     * POST auth/check_code {phone, code}: the token and the client's profile for the right code,
     * error 3 for a wrong one. A used code can't be used again.
     */
    private void handleCheckCode(HttpExchange exchange) throws IOException {
        JsonObject body = jsonBody(exchange);
        String phone = body != null && body.has("phone") ? body.get("phone").getAsString().trim() : "";
        String code = body != null && body.has("code") ? body.get("code").getAsString().trim() : "";
        int clientId;
        synchronized (this) {
            String expected = authCodes.get(phone);
            if (expected == null || !expected.equals(code)) {
                answer(exchange, 200, error(3, "Wrong confirmation code"));
                return;
            }
            authCodes.remove(phone);
            clientId = clientIds.computeIfAbsent(phone, p -> 1000 + clientIds.size() + 1);
        }
        String token = UUID.randomUUID().toString();
        synchronized (this) {
            sessions.put(token, phone);
        }
        JsonObject data = new JsonObject();
        data.addProperty("token", token);
        data.add("client", clientJson(clientId, phone));
        answer(exchange, 200, ok(data));
    }

    /**
     * Lets the client with this phone name the trip's price (auction orders), or not.
     */
    public synchronized void setAuctionAllowed(String phone, boolean allowed) {
        if (allowed) {
            auctionClients.add(phone);
        } else {
            auctionClients.remove(phone);
        }
    }

    /** The account of a client: a person (or a company), who may name the trip's price when allowed to. */
    private JsonObject clientJson(int clientId, String phone) {
        JsonObject client = new JsonObject();
        client.addProperty("id", clientId);
        client.addProperty("client_type", companyClients.contains(phone) ? "entity" : "individual");
        client.addProperty("name", "Client " + clientId);
        client.addProperty("phone", phone);
        client.addProperty("can_use_auction_orders", auctionClients.contains(phone));
        client.addProperty("can_use_tips", hasLinkedCard(phone));
        addPaymentProfile(client, phone);
        client.addProperty("can_use_jalda_to", jaldaToClients.contains(phone));
        client.addProperty("use_route_transport", routeTransportClients.contains(phone));
        return client;
    }

    /**
     * GET client/info: the signed-in client's account, by the session token; error 401 without one.
     */
    private void handleClientInfo(HttpExchange exchange) throws IOException {
        String phone = phoneOf(exchange);
        if (phone == null) {
            answer(exchange, 200, error(401, "not signed in"));
            return;
        }
        answer(exchange, 200, ok(clientJson(clientIds.get(phone), phone)));
    }

    private final List<String> crewGroupsAsked = new ArrayList<>();

    /** The taxi services (keys) whose car classes were asked for, in turn. */
    public synchronized List<String> crewGroupsAsked() {
        return new ArrayList<>(crewGroupsAsked);
    }

    /**
     * The service's car classes with their auction ranges (special transport where its vehicles
     * work in one of the service's cities), and the requirements with the classes offering them.
     */
    private JsonObject crewGroupsJson(Service service) {
        JsonArray groups = new JsonArray();
        for (Tariff tariff : tariffs) {
            JsonObject group = new JsonObject();
            group.addProperty("id", tariff.groupId);
            group.addProperty("name", tariff.name);
            group.addProperty("kind", "normal");
            group.addProperty("map_icon_id", tariff.groupId);
            group.addProperty("can_use_auction_orders", true);
            group.addProperty("min_auction_cost", tariff.minAuction);
            group.addProperty("max_auction_cost", tariff.maxAuction);
            group.addProperty("auction_cost_step", tariff.auctionStep);
            groups.add(group);
        }
        if (service.cities.stream().anyMatch(city -> vehicles.stream().anyMatch(vehicle -> distance(
                city.latitude, city.longitude, vehicle.latitude, vehicle.longitude) <= city.radius))) {
            groups.add(specialGroupJson());
        }
        JsonArray requirements = new JsonArray();
        for (Option option : options) {
            JsonObject requirement = new JsonObject();
            requirement.addProperty("id", option.id);
            requirement.addProperty("name", option.name);
            requirement.add("crew_group_ids", gson.toJsonTree(option.groupIds));
            JsonObject value = new JsonObject();
            value.addProperty("type", "bool");
            value.addProperty("default_bool", false);
            value.addProperty("bool_value", false);
            requirement.add("value", value);
            requirements.add(requirement);
        }
        JsonObject data = new JsonObject();
        data.add("crew_groups", groups);
        data.add("requirements", requirements);
        data.addProperty("timestamp", System.currentTimeMillis());
        return data;
    }

    /**
     * The estimate per car class asked: the base price, the price of the route's kilometres (from
     * one address to the next, straight), and the chosen requirements the class offers, less the
     * promo code's percent.
     */
    private JsonObject estimate(JsonObject request) {
        JsonArray addresses = request.has("addresses") && request.get("addresses").isJsonArray()
                ? request.getAsJsonArray("addresses") : new JsonArray();
        double meters = routeMeters(addresses);
        List<Integer> chosen = new ArrayList<>();
        if (request.has("attribute_ids") && request.get("attribute_ids").isJsonArray()) {
            request.getAsJsonArray("attribute_ids").forEach(id -> chosen.add(id.getAsInt()));
        }
        // A promo code counts when it is the one the client applied.
        String[] promo = null;
        if (request.has("promo_code") && !request.get("promo_code").isJsonNull()
                && request.has("client_id") && !request.get("client_id").isJsonNull()) {
            synchronized (this) {
                String applied = appliedPromos.get(request.get("client_id").getAsInt());
                promo = request.get("promo_code").getAsString().equalsIgnoreCase(applied) ? findPromo(applied) : null;
            }
        }
        double discount = promo != null ? Integer.parseInt(promo[1]) / 100.0 : 0;
        JsonArray costs = new JsonArray();
        for (Tariff tariff : tariffs) {
            double cost = tariff.base + tariff.perKm * meters / 1000;
            for (Option option : options) {
                if (chosen.contains(option.id) && java.util.Arrays.stream(option.groupIds).anyMatch(g -> g == tariff.groupId)) {
                    cost += option.surcharge;
                }
            }
            JsonObject item = new JsonObject();
            item.addProperty("crew_group_id", tariff.groupId);
            item.addProperty("cost", Math.round(cost * (1 - discount)));
            item.addProperty("duration_min", (int) Math.ceil(meters / 1000 / AVERAGE_SPEED_KMH * 60));
            costs.add(item);
        }
        JsonObject data = new JsonObject();
        data.add("crew_groups", costs);
        data.addProperty("distance", Math.round(meters));
        data.add("route", route(addresses));
        return data;
    }

    /** The client's promo state: the code applied, when there is one. */
    private synchronized JsonObject promoStatus(Map<String, String> query) {
        JsonObject status = new JsonObject();
        String applied = null;
        try {
            applied = appliedPromos.get(Integer.parseInt(query.get("client_id")));
        } catch (NumberFormatException e) {
            // No client: no code applied.
        }
        if (applied != null) {
            status.addProperty("promo_code", applied);
            status.addProperty("promo_active", true);
            status.addProperty("promo_kind", "promo");
        }
        return status;
    }

    /** A promo code by its text, null when there is none such. */
    private static String[] findPromo(String code) {
        for (String[] promo : PROMO_CODES) {
            if (promo[0].equalsIgnoreCase(code)) {
                return promo;
            }
        }
        return null;
    }

    /**
     * POST promo/check?code: applies a known code with uses left that has not expired to the
     * signed-in client; refuses the others with the reason.
     */
    private void handlePromoCheck(HttpExchange exchange) throws IOException {
        String[] promo = findPromo(query(exchange).get("code"));
        JsonObject answer = new JsonObject();
        synchronized (this) {
            String phone = phoneOf(exchange);
            String now = LocalDateTime.now(ZoneOffset.UTC).format(SERVER_TIME);
            if (phone == null) {
                answer.addProperty("code", 401);
                answer.addProperty("descr", "not signed in");
            } else if (promo == null) {
                answer.addProperty("code", 7);
                answer.addProperty("descr", "Unknown promo code");
            } else if (promo[2].compareTo(now) < 0 || Integer.parseInt(promo[3]) <= 0) {
                answer.addProperty("code", 8);
                answer.addProperty("descr", "The promo code has expired");
            } else {
                appliedPromos.put(clientIds.get(phone), promo[0]);
                JsonObject data = new JsonObject();
                data.addProperty("kind", "promo");
                data.addProperty("value", promo[1] + "%");
                answer.addProperty("code", 0);
                answer.addProperty("descr", "OK");
                answer.add("data", data);
            }
        }
        answer(exchange, 200, answer);
    }

    /** Whether the service's customization asks the client to confirm a changed cost; off until set. */
    private volatile boolean costConfirmationRequired;

    public void setCostConfirmationRequired(boolean required) {
        costConfirmationRequired = required;
    }

    /** The service changes a car class's base price, so the next estimates and orders cost otherwise. */
    public synchronized void setBasePrice(int groupId, double base) {
        tariff(groupId).base = base;
    }

    /**
     * Makes the order cost fail (or work again).
     */
    public void setCostFailing(boolean failing) {
        costFailing = failing;
    }

    /** The next order/state fails with HTTP 500, once. */
    public void failNextOrderState() {
        stateFailing = true;
    }

    /**
     * Moves the stand-in's clock forward, so the orders move on through their states.
     */
    public synchronized void advanceClock(long seconds) {
        clockOffsetMillis += seconds * 1000;
    }

    private long now() {
        return System.currentTimeMillis() + clockOffsetMillis;
    }

    /**
     * POST order/create: an order for the signed-in client with a departure, with the choices its
     * estimate was asked with (crew_group_id, attribute_ids, promo_code), an auction_cost and a
     * pre-order's source_time_iso8601; its id, or the reason it can't be made. An expected_cost
     * other than the class's estimate now is refused with code 134 and the cost now.
     */
    private void handleCreateOrder(HttpExchange exchange) throws IOException {
        JsonObject body = jsonBody(exchange);
        JsonObject answer = new JsonObject();
        synchronized (this) {
            String phone = phoneOf(exchange);
            JsonArray addresses = body != null && body.has("addresses") && body.get("addresses").isJsonArray()
                    ? body.getAsJsonArray("addresses") : new JsonArray();
            if (phone == null) {
                answer.addProperty("code", 401);
                answer.addProperty("descr", "not signed in");
            } else if (blackListedClients.contains(phone)) {
                answer.addProperty("code", 120);
                answer.addProperty("descr", "The taxi service takes no orders from this client");
            } else if (addresses.size() == 0 || !addresses.get(0).getAsJsonObject().has("lat")) {
                answer.addProperty("code", 100);
                answer.addProperty("descr", "The order needs a departure address");
            } else if (chosenCrew(body) == null && body.has("selected_crew")) {
                answer.addProperty("code", 131);
                answer.addProperty("descr", "The chosen crew is not on the line");
            } else if (shortOfFunds(phone, body, addresses) > 0) {
                answer.addProperty("code", 122);
                answer.addProperty("descr", "Not enough money on the account for this order");
            } else if (body.has("expected_cost") && Math.round(body.get("expected_cost").getAsDouble()) != Math.round(estimateOf(body, phone))) {
                JsonObject data = new JsonObject();
                data.addProperty("cost", estimateOf(body, phone));
                answer.addProperty("code", 134);
                answer.addProperty("descr", "The order's cost has changed");
                answer.add("data", data);
            } else {
                int groupId = body.has("crew_group_id") ? body.get("crew_group_id").getAsInt() : tariffs.get(0).groupId;
                Order order = new Order(7001 + orders.size(), phone, groupId, addresses, now());
                startAuction(order);
                // It costs the auction price the client named, else its class's estimate.
                order.price = body.has("auction_cost") ? body.get("auction_cost").getAsDouble() : estimateOf(body, phone);
                order.chosenCrew = chosenCrew(body);
                orders.add(order);
                orderChanges.put(order.id, choicesOf(body));
                orderPayments.put(order.id, paymentOf(body));
                Double bonus = nextOrderBonuses.remove(phone);
                billBonus(order, bonus != null ? bonus : 0);
                JsonObject data = new JsonObject();
                data.addProperty("order_id", order.id);
                answer.addProperty("code", 0);
                answer.addProperty("descr", "OK");
                answer.add("data", data);
            }
        }
        answer(exchange, 200, answer);
    }

    /** The estimate of the order's class for its route, requirements and promo code, as order/preliminary_cost gives it. */
    private double estimateOf(JsonObject body, String phone) {
        JsonObject request = body.deepCopy();
        request.addProperty("client_id", clientIds.get(phone));
        int groupId = body.has("crew_group_id") ? body.get("crew_group_id").getAsInt() : tariffs.get(0).groupId;
        return estimateOf(estimate(request), groupId);
    }

    /** The class's cost in an estimate as order/preliminary_cost gives it; 0 when it has none. */
    private static double estimateOf(JsonObject estimate, int groupId) {
        for (JsonElement cost : estimate.getAsJsonArray("crew_groups")) {
            if (cost.getAsJsonObject().get("crew_group_id").getAsInt() == groupId) {
                return cost.getAsJsonObject().get("cost").getAsDouble();
            }
        }
        return 0;
    }

    /** The requirements (set to yes) and a pre-order's time an order/create body chose, as order/state gives them. */
    private static JsonObject choicesOf(JsonObject body) {
        JsonObject choices = new JsonObject();
        JsonArray requirements = new JsonArray();
        if (body.has("attribute_ids") && body.get("attribute_ids").isJsonArray()) {
            for (JsonElement id : body.getAsJsonArray("attribute_ids")) {
                JsonObject requirement = new JsonObject();
                requirement.add("id", id);
                requirement.addProperty("bool_value", true);
                requirements.add(requirement);
            }
        }
        if (requirements.size() > 0) {
            choices.add("requirements", requirements);
        }
        if (body.has("source_time_iso8601")) {
            choices.addProperty("is_prior", true);
            choices.add("source_time_iso8601", body.get("source_time_iso8601"));
        }
        return choices;
    }

    /** The order's state data as GET order/state gives it now; null for an unknown order. */
    public synchronized JsonObject stateOf(long orderId) {
        return orderState(String.valueOf(orderId)).getAsJsonObject("data");
    }

    /**
     * GET order/state: the order's state on the stand-in's clock and, once assigned, its crew
     * (the one the client chose, else the nearest of its car class) and car, the crew moving to the departure and then on the trip.
     */
    private synchronized JsonObject orderState(String orderId) {
        return orderState(orderId, null);
    }

    /** As orderState(orderId), the crew's key points only those after the date the app asks from. */
    private synchronized JsonObject orderState(String orderId, String date) {
        Order order = null;
        for (Order candidate : orders) {
            if (String.valueOf(candidate.id).equals(orderId)) {
                order = candidate;
            }
        }
        if (order == null) {
            return error(404, "unknown order");
        }
        long elapsed = elapsedSeconds(order);
        int stage = 0;
        for (int i = 0; i < ORDER_STATES.length; i++) {
            if (elapsed >= ORDER_STATE_SECONDS[i]) {
                stage = i;
            }
        }
        String ended = endedStates.get(order.id);
        JsonObject data = new JsonObject();
        data.addProperty("order_id", order.id);
        data.addProperty("state", ended != null ? ended : ORDER_STATES[stage]);
        data.addProperty("crew_group_id", order.groupId);
        data.addProperty("bill", order.price);
        data.addProperty("client_id", clientIds.get(order.phone));
        data.addProperty("is_order_owner", true);
        data.add("addresses", order.addresses);
        data.add("route", route(order.addresses));
        data.addProperty("use_cashless", "cashless".equals(orderPayments.get(order.id)));
        data.addProperty("use_bank_card", "card".equals(orderPayments.get(order.id)));
        addChanges(order, data);
        if (stage > 0 && ended == null) {
            JsonObject departure = order.addresses.get(0).getAsJsonObject();
            Crew crew = order.auction ? order.auctionCrew
                    : order.chosenCrew != null ? order.chosenCrew
                    : nearestCrew(order.groupId, departure.get("lat").getAsDouble(), departure.get("lon").getAsDouble());
            if (crew != null) {
                double[] at = crewPosition(order, crew, elapsed);
                JsonObject info = crewJson(crew);
                if (driverPhonesGiven) {
                    info.addProperty("driver_phone", "+1555100" + crew.id);
                }
                info.addProperty("lat", at[0]);
                info.addProperty("lon", at[1]);
                data.add("crew_info", info);
                // The crew's key points of the last minute (as far back as the app asks), one
                // every KEY_POINT_SECONDS of the order's timeline since the assignment.
                JsonArray keyPoints = new JsonArray();
                long startedAt = now() - (now() - order.createdAt) % 1000 - elapsed * 1000;
                long since = Math.max(ORDER_STATE_SECONDS[1], elapsed - 60);
                for (long second = (since + KEY_POINT_SECONDS - 1) / KEY_POINT_SECONDS * KEY_POINT_SECONDS; second <= elapsed; second += KEY_POINT_SECONDS) {
                    // A point's time is its moment on the stand-in's clock, the same at every
                    // poll, so the app asks for the points after the last one it has (date).
                    String time = LocalDateTime.ofEpochSecond((startedAt + second * 1000) / 1000, 0, ZoneOffset.UTC).format(SERVER_TIME);
                    if (date != null && time.compareTo(date) <= 0) {
                        continue;
                    }
                    double[] point = crewPosition(order, crew, second);
                    JsonObject keyPoint = new JsonObject();
                    keyPoint.addProperty("lat", point[0]);
                    keyPoint.addProperty("lon", point[1]);
                    keyPoint.addProperty("time", time);
                    keyPoint.addProperty("duration", KEY_POINT_SECONDS * 1000);
                    keyPoints.add(keyPoint);
                }
                JsonObject tracks = new JsonObject();
                tracks.addProperty("crew_id", crew.id);
                tracks.add("key_points", keyPoints);
                data.add("crew_tracks", tracks);
            }
        }
        // The client can chat with the driver from the assignment until the trip ends.
        data.addProperty("can_chat", stage > 0 && stage < ORDER_STATES.length - 1);
        data.addProperty("unread_messages_count", unreadMessages(order));
        if (stage == ORDER_STATES.length - 1 && ended == null) {
            addTripFigures(order, data);
            if (feedbacks.containsKey(order.id)) {
                data.add("feedback", feedbacks.get(order.id).deepCopy());
            }
        }
        if (order.auction && order.auctionCrew == null) {
            data.add("auction_offers", auctionOffers(order));
        }
        return ok(data);
    }

    /** Seconds between two key points of a crew's track. */
    private static final long KEY_POINT_SECONDS = 5;

    /**
     * Where the order's crew is at the second of the order's timeline: on the way to the
     * departure it covers its distance evenly, waits there, and on the trip covers the way to the
     * last address.
     */
    private static double[] crewPosition(Order order, Crew crew, long second) {
        JsonObject departure = order.addresses.get(0).getAsJsonObject();
        JsonObject last = order.addresses.get(order.addresses.size() - 1).getAsJsonObject();
        double[] from = {crew.latitude, crew.longitude};
        double[] to = {departure.get("lat").getAsDouble(), departure.get("lon").getAsDouble()};
        double part = (second - ORDER_STATE_SECONDS[1]) / (double) (ORDER_STATE_SECONDS[2] - ORDER_STATE_SECONDS[1]);
        if (second >= ORDER_STATE_SECONDS[3]) {
            from = to;
            to = new double[]{last.get("lat").getAsDouble(), last.get("lon").getAsDouble()};
            part = (second - ORDER_STATE_SECONDS[3]) / (double) (ORDER_STATE_SECONDS[4] - ORDER_STATE_SECONDS[3]);
        }
        part = Math.max(0, Math.min(1, part));
        return new double[]{from[0] + (to[0] - from[0]) * part, from[1] + (to[1] - from[1]) * part};
    }

    /** The crew of the car class nearest to the point; null when the class has none. */
    private Crew nearestCrew(int groupId, double latitude, double longitude) {
        Crew nearest = null;
        for (Crew crew : crews) {
            if (crew.groupId == groupId && (nearest == null
                    || distance(latitude, longitude, crew.latitude, crew.longitude)
                    < distance(latitude, longitude, nearest.latitude, nearest.longitude))) {
                nearest = crew;
            }
        }
        return nearest;
    }

    // ---------------------------------------------------------------------------------------------
    // The auction, hurrying an order, road events
    // ---------------------------------------------------------------------------------------------

    /** Seconds after an auction order is made (or repriced) when the drivers' offers come. */
    private static final long AUCTION_OFFER_DELAY_SECONDS = 5;
    /** How long an offer stands. */
    private static final long AUCTION_OFFER_SECONDS = 60;

    /**
     * An order of a client who may name the trip's price (setAuctionAllowed) is an auction: the
     * drivers of its class offer prices from the route's cost on, and no crew is assigned until
     * the client accepts an offer.
     */
    private void startAuction(Order order) {
        order.auction = auctionClients.contains(order.phone);
        order.price = routeCost(order);
        order.offersAt = order.createdAt + AUCTION_OFFER_DELAY_SECONDS * 1000;
    }

    /** The class's price of the order's route: its base price and the straight-line kilometres. */
    private double routeCost(Order order) {
        double meters = routeMeters(order.addresses);
        Tariff tariff = tariff(order.groupId);
        return Math.round(tariff.base + tariff.perKm * meters / 1000);
    }

    private Tariff tariff(int groupId) {
        for (Tariff tariff : tariffs) {
            if (tariff.groupId == groupId) {
                return tariff;
            }
        }
        return tariffs.get(0);
    }

    /**
     * Seconds on the order's timeline (ORDER_STATE_SECONDS): an order whose cost the client raised
     * runs a second ahead for each 10 of the raise, at most to a second before its crew is
     * assigned; an auction order stays "new" until the client accepts an offer, and goes on from
     * the assignment then.
     */
    private long elapsedSeconds(Order order) {
        if (!order.auction) {
            return (now() - order.createdAt) / 1000 + (long) Math.min(order.raise / 10, ORDER_STATE_SECONDS[1] - 1);
        }
        if (order.auctionCrew == null) {
            return 0;
        }
        return ORDER_STATE_SECONDS[1] + (now() - order.acceptedAt) / 1000;
    }

    /**
     * The offers standing now: the crews of the order's class within CREWS_RADIUS_METERS of the
     * departure that the client did not turn down, nearest first. The nearest offers the client's
     * price, each next one the class's auction step more. Each offer has the time it was made and
     * its timeout, on the server's clock (as common/server_time gives it).
     */
    private JsonArray auctionOffers(Order order) {
        JsonArray offers = new JsonArray();
        if (now() < order.offersAt || now() > order.offersAt + AUCTION_OFFER_SECONDS * 1000) {
            return offers;
        }
        JsonObject departure = order.addresses.get(0).getAsJsonObject();
        double latitude = departure.get("lat").getAsDouble();
        double longitude = departure.get("lon").getAsDouble();
        List<Crew> offering = new ArrayList<>();
        for (Crew crew : crews) {
            if (crew.groupId == order.groupId
                    && distance(latitude, longitude, crew.latitude, crew.longitude) <= CREWS_RADIUS_METERS) {
                offering.add(crew);
            }
        }
        offering.sort(Comparator.comparingDouble(c -> distance(latitude, longitude, c.latitude, c.longitude)));
        Tariff tariff = tariff(order.groupId);
        for (int i = 0; i < offering.size(); i++) {
            Crew crew = offering.get(i);
            if (order.rejectedCrews.contains(crew.id)) {
                continue;
            }
            JsonObject offer = crewJson(crew);
            offer.addProperty("lat", crew.latitude);
            offer.addProperty("lon", crew.longitude);
            offer.addProperty("price", order.price + i * tariff.auctionStep);
            offer.addProperty("offer_time", serverTime(order.offersAt));
            offer.addProperty("timeout", serverTime(order.offersAt + AUCTION_OFFER_SECONDS * 1000));
            offers.add(offer);
        }
        return offers;
    }

    /** A moment of the stand-in's clock as common/server_time writes the server's time. */
    private String serverTime(long millis) {
        return LocalDateTime.ofEpochSecond((millis - clockOffsetMillis) / 1000, 0, ZoneOffset.UTC).format(SERVER_TIME);
    }

    /** The signed-in client's order with the id, null when there is none such. */
    private Order ownOrder(HttpExchange exchange, String orderId) {
        String phone = phoneOf(exchange);
        Order order = findOrder(orderId);
        return order != null && order.phone.equals(phone) ? order : null;
    }

    /**
     * The crew an order request names (its "selected_crew" with a "crew_id"), when that crew is
     * on the line; null when the request names none or one the stand-in does not know.
     */
    private Crew chosenCrew(JsonObject body) {
        if (body == null || !body.has("selected_crew") || !body.get("selected_crew").isJsonObject()
                || !body.getAsJsonObject("selected_crew").has("crew_id")) {
            return null;
        }
        long crewId = body.getAsJsonObject("selected_crew").get("crew_id").getAsLong();
        for (Crew crew : crews) {
            if (crew.id == crewId) {
                return crew;
            }
        }
        return null;
    }

    private static long longField(JsonObject body, String name) {
        return body != null && body.has(name) && !body.get(name).isJsonNull() ? body.get(name).getAsLong() : 0;
    }

    /**
     * POST order/auction/start {order_id, price, crew_id}: with a crew, the client accepts that
     * crew's standing offer, and the crew is assigned at its price; without one, the client offers
     * the drivers a new price and they answer it anew.
     */
    private void handleAuctionStart(HttpExchange exchange) throws IOException {
        JsonObject body = jsonBody(exchange);
        synchronized (this) {
            Order order = ownOrder(exchange, String.valueOf(longField(body, "order_id")));
            if (order == null || !order.auction || order.auctionCrew != null) {
                answer(exchange, 200, error(404, "The order has no auction running"));
                return;
            }
            long crewId = longField(body, "crew_id");
            long price = longField(body, "price");
            if (crewId > 0) {
                for (com.google.gson.JsonElement offer : auctionOffers(order)) {
                    if (offer.getAsJsonObject().get("crew_id").getAsLong() == crewId) {
                        for (Crew crew : crews) {
                            if (crew.id == crewId) {
                                order.auctionCrew = crew;
                            }
                        }
                        order.acceptedAt = now();
                        order.price = offer.getAsJsonObject().get("price").getAsDouble();
                    }
                }
                if (order.auctionCrew == null) {
                    answer(exchange, 200, error(3, "The offer is no longer valid"));
                    return;
                }
            } else if (price > 0) {
                order.price = price;
                order.offersAt = now() + AUCTION_OFFER_DELAY_SECONDS * 1000;
            } else {
                answer(exchange, 200, error(2, "A crew or a price is required"));
                return;
            }
            answer(exchange, 200, ok(true));
        }
    }

    /** POST order/reject_crew?order_id&crew_id: the client turns the crew's offer down. */
    private void handleRejectCrew(HttpExchange exchange) throws IOException {
        Map<String, String> query = query(exchange);
        synchronized (this) {
            Order order;
            try {
                order = ownOrder(exchange, query.get("order_id"));
                order.rejectedCrews.add(Long.parseLong(query.get("crew_id")));
            } catch (NumberFormatException | NullPointerException e) {
                answer(exchange, 200, error(404, "unknown order or crew"));
                return;
            }
            answer(exchange, 200, ok(true));
        }
    }

    /**
     * POST order/update {order_id, cost}: the client offers a new cost for an order still
     * searched for, which it costs from then on. The raise over the route's cost hurries the
     * search (elapsedSeconds); an auction order's drivers answer the new price anew. Without a
     * cost, the body holds the client's other changes (handleUpdateOrder).
     */
    private void handleOrderUpdate(HttpExchange exchange) throws IOException {
        JsonObject body = jsonBody(exchange);
        if (body == null || !body.has("cost")) {
            handleUpdateOrder(exchange, body);
            return;
        }
        synchronized (this) {
            Order order = ownOrder(exchange, String.valueOf(longField(body, "order_id")));
            double cost = body != null && body.has("cost") ? body.get("cost").getAsDouble() : 0;
            if (order == null || elapsedSeconds(order) >= ORDER_STATE_SECONDS[1]) {
                answer(exchange, 200, error(404, "The order is not searched for any more"));
                return;
            }
            if (cost <= routeCost(order)) {
                answer(exchange, 200, error(5, "The new cost must be above the route's cost"));
                return;
            }
            order.raise = cost - routeCost(order);
            order.price = cost;
            if (order.auction) {
                order.offersAt = now() + AUCTION_OFFER_DELAY_SECONDS * 1000;
            }
            JsonObject data = new JsonObject();
            data.addProperty("message", "The order's cost is now " + Math.round(cost));
            data.addProperty("can_create_order", true);
            answer(exchange, 200, ok(data));
        }
    }

    /** The cost the client raised the order to, the route's cost when not raised; 0 for no such order. */
    public synchronized double orderCost(long orderId) {
        for (Order order : orders) {
            if (order.id == orderId) {
                return routeCost(order) + order.raise;
            }
        }
        return 0;
    }

    /** The phones of the clients the taxi services have on their black list: they get no orders. */
    private final java.util.Set<String> blackListedClients = new java.util.HashSet<>();

    /**
     * Puts the client with this phone on the taxi services' black list (or takes them off): their
     * orders are refused with code 120.
     */
    public synchronized void setBlackListed(String phone, boolean blackListed) {
        if (blackListed) {
            blackListedClients.add(phone);
        } else {
            blackListedClients.remove(phone);
        }
    }

    /** The number of orders the client with this phone has made. */
    public synchronized int orderCount(String phone) {
        int count = 0;
        for (Order order : orders) {
            if (order.phone.equals(phone)) {
                count++;
            }
        }
        return count;
    }

    /** The kinds of road event users may report: id, name, icon id. */
    private static final Object[][] ROAD_EVENT_TYPES = {
            {1, "Accident", 1}, {2, "Road works", 2}, {3, "Police", 3}, {4, "Traffic jam", 4},
    };
    /** How long a reported road event is shown. */
    private static final long ROAD_EVENT_SECONDS = 2 * 60 * 60;
    private final List<JsonObject> roadEvents = new ArrayList<>();

    private static JsonObject roadEventTypeJson(Object[] type) {
        JsonObject json = new JsonObject();
        json.addProperty("id", (Integer) type[0]);
        json.addProperty("name", (String) type[1]);
        json.addProperty("icon_id", (Integer) type[2]);
        return json;
    }

    private JsonObject roadEventTypesJson() {
        JsonArray types = new JsonArray();
        for (Object[] type : ROAD_EVENT_TYPES) {
            types.add(roadEventTypeJson(type));
        }
        JsonObject data = new JsonObject();
        data.add("types", types);
        return data;
    }

    /**
     * GET road_events: the events still shown (the stand-in's region is small, so the point asked
     * around does not narrow them). POST road_events {type_id, comment, latitude, longitude}: a
     * signed-in client reports an event of a known type; the answer is the event.
     */
    private void handleRoadEvents(HttpExchange exchange) throws IOException {
        long nowSeconds = (now() - clockOffsetMillis) / 1000;
        if ("GET".equals(exchange.getRequestMethod())) {
            JsonArray events = new JsonArray();
            synchronized (this) {
                for (JsonObject event : roadEvents) {
                    if (event.get("finish_time").getAsLong() > nowSeconds) {
                        events.add(event);
                    }
                }
            }
            JsonObject data = new JsonObject();
            data.add("events", events);
            answer(exchange, 200, ok(data));
            return;
        }
        JsonObject body = jsonBody(exchange);
        Object[] type = null;
        for (Object[] candidate : ROAD_EVENT_TYPES) {
            if (body != null && body.has("type_id") && body.get("type_id").getAsInt() == (Integer) candidate[0]) {
                type = candidate;
            }
        }
        synchronized (this) {
            if (phoneOf(exchange) == null) {
                answer(exchange, 200, error(401, "not signed in"));
                return;
            }
            if (type == null || !body.has("latitude") || !body.has("longitude")) {
                answer(exchange, 200, error(2, "A known type and a point are required"));
                return;
            }
            JsonObject event = new JsonObject();
            event.addProperty("id", roadEvents.size() + 1);
            event.add("type", roadEventTypeJson(type));
            event.addProperty("comment", body.has("comment") && !body.get("comment").isJsonNull() ? body.get("comment").getAsString() : "");
            JsonObject position = new JsonObject();
            position.addProperty("latitude", body.get("latitude").getAsDouble());
            position.addProperty("longitude", body.get("longitude").getAsDouble());
            event.add("position", position);
            event.addProperty("start_time", nowSeconds);
            event.addProperty("finish_time", nowSeconds + ROAD_EVENT_SECONDS);
            roadEvents.add(event);
            answer(exchange, 200, ok(event));
        }
    }

    /**
     * Takes the crew with the id off the line (it leaves the city): it is no longer listed, and an
     * order that names it is refused.
     */
    public synchronized void removeCrew(long crewId) {
        crews.removeIf(crew -> crew.id == crewId);
    }

    /** The request's JSON body, null when it is not a JSON object. */
    private static JsonObject jsonBody(HttpExchange exchange) {
        try {
            return JsonParser.parseReader(new InputStreamReader(exchange.getRequestBody(), StandardCharsets.UTF_8)).getAsJsonObject();
        } catch (JsonParseException | IllegalStateException e) {
            return null;
        }
    }

    /** Seconds after a client's message when the driver's answer arrives. */
    private static final long DRIVER_REPLY_SECONDS = 3;
    /** Each order's chat, in the order sent; a message shows once the clock reaches its "due". */
    private final Map<Long, List<JsonObject>> chats = new HashMap<>();
    private long lastMessageId;
    /** The clients (by id) who asked the dispatcher to call them back, in the order asked. */
    private final List<Integer> callBacks = new ArrayList<>();

    /** The reasons a client may give for cancelling an order; a reason's id is its place, from 1. */
    private static final String[] CANCEL_REASONS = {
            "The driver is late", "I changed my plans", "I found another car", "Other"};
    /** The fields of an order the client may change, besides its addresses. */
    private static final String[] EDITABLE_FIELDS = {"comment", "phone_to_dial", "flight_number", "passenger",
            "requirements", "is_prior", "source_time_iso8601"};
    /** What the client chose in each order, by order id: its choices at creation, then the EDITABLE_FIELDS sent. */
    private final Map<Long, JsonObject> orderChanges = new HashMap<>();
    /** The orders that ended before their trip, by id: "canceled" by the client, "aborted" by the service. */
    private final Map<Long, String> endedStates = new HashMap<>();
    /** The reason each cancelled order was cancelled with, by id (none when the client gave none). */
    private final Map<Long, String> cancelReasons = new HashMap<>();
    /** The ids of the orders their clients closed: the orders list leaves them out. */
    private final java.util.Set<String> closedOrders = new java.util.HashSet<>();

    /**
     * The service aborts the order (e.g. no car can take it): its state becomes "aborted".
     */
    public synchronized void abortOrder(long orderId) {
        endedStates.put(orderId, "aborted");
    }

    /** The reason the order was cancelled with; null while it is not cancelled or when none was given. */
    public synchronized String cancelReasonOf(long orderId) {
        return cancelReasons.get(orderId);
    }

    /** The order's addresses (titles), as the stand-in holds them. */
    public synchronized List<String> addressesOf(long orderId) {
        List<String> titles = new ArrayList<>();
        Order order = findOrder(String.valueOf(orderId));
        if (order != null) {
            for (int i = 0; i < order.addresses.size(); i++) {
                JsonObject address = order.addresses.get(i).getAsJsonObject();
                titles.add(address.has("title") ? address.get("title").getAsString() : null);
            }
        }
        return titles;
    }

    /** The comment the client's last change of the order gave it; null while no change gave one. */
    public synchronized String commentOf(long orderId) {
        JsonObject changes = orderChanges.get(orderId);
        return changes != null && changes.has("comment") ? changes.get("comment").getAsString() : null;
    }

    private Order findOrder(String orderId) {
        for (Order order : orders) {
            if (String.valueOf(order.id).equals(orderId)) {
                return order;
            }
        }
        return null;
    }

    /**
     * A message of the order's chat, timed on the clock of the departure's zone (as common/timezone
     * gives it).
     */
    private JsonObject chatMessage(Order order, String text, String sender, String receiver, String status, long due) {
        long offsetHours = Math.round(order.addresses.get(0).getAsJsonObject().get("lon").getAsDouble() / 15.0);
        JsonObject message = new JsonObject();
        message.addProperty("id", ++lastMessageId);
        message.addProperty("text", text);
        message.addProperty("sender_type", sender);
        message.addProperty("receiver_type", receiver);
        message.addProperty("status", status);
        message.addProperty("time", LocalDateTime.ofEpochSecond((due - clockOffsetMillis) / 1000, 0,
                ZoneOffset.ofHours((int) offsetHours)).format(SERVER_TIME));
        message.addProperty("due", due);
        return message;
    }

    /**
     * POST chat/send?order_id, a message {text}: kept in the order's chat; the driver answers it
     * DRIVER_REPLY_SECONDS later. An empty text or another's order is refused.
     */
    private void handleChatSend(HttpExchange exchange) throws IOException {
        JsonObject body = jsonBody(exchange);
        String text = body != null && body.has("text") && !body.get("text").isJsonNull() ? body.get("text").getAsString().trim() : "";
        synchronized (this) {
            Order order = ownOrder(exchange, query(exchange).get("order_id"));
            if (order == null) {
                answer(exchange, 200, error(404, "unknown order"));
                return;
            }
            if (text.isEmpty()) {
                answer(exchange, 200, error(2, "the message is empty"));
                return;
            }
            List<JsonObject> chat = chats.computeIfAbsent(order.id, id -> new ArrayList<>());
            JsonObject message = chatMessage(order, text, "client", "driver", "delivered", now());
            chat.add(message);
            chat.add(chatMessage(order, "Got your message: " + text, "driver", "client", "sent",
                    now() + DRIVER_REPLY_SECONDS * 1000));
            JsonObject data = new JsonObject();
            data.addProperty("id", message.get("id").getAsLong());
            answer(exchange, 200, ok(data));
        }
    }

    /**
     * GET chat/messages?order_id&last_id: the messages of the order's chat that are out by now,
     * newer than last_id (all with 0).
     */
    private void handleChatMessages(HttpExchange exchange) throws IOException {
        long lastId;
        try {
            lastId = Long.parseLong(query(exchange).getOrDefault("last_id", "0"));
        } catch (NumberFormatException e) {
            answer(exchange, 400, error("last_id is a number"));
            return;
        }
        synchronized (this) {
            chatMessagesAsked++;
            Order order = ownOrder(exchange, query(exchange).get("order_id"));
            if (order == null) {
                answer(exchange, 200, error(404, "unknown order"));
                return;
            }
            JsonArray list = new JsonArray();
            for (JsonObject message : chats.getOrDefault(order.id, new ArrayList<>())) {
                if (message.get("due").getAsLong() <= now() && message.get("id").getAsLong() > lastId) {
                    seenMessages.add(message.get("id").getAsLong());
                    JsonObject shown = message.deepCopy();
                    shown.remove("due");
                    list.add(shown);
                }
            }
            JsonObject data = new JsonObject();
            data.add("messages", list);
            answer(exchange, 200, ok(data));
        }
    }

    private int chatMessagesAsked;

    /** How many times GET chat/messages was asked, answered or refused. */
    public synchronized int chatMessagesAsked() {
        return chatMessagesAsked;
    }

    /** The ids of the messages the client's app has fetched (chat/messages): the client saw them. */
    private final Set<Long> seenMessages = new HashSet<>();

    /** The driver's messages of the order out by now that the client's app has not fetched yet. */
    private int unreadMessages(Order order) {
        return (int) chats.getOrDefault(order.id, new ArrayList<>()).stream()
                .filter(message -> message.get("sender_type").getAsString().equals("driver") && message.get("due").getAsLong() <= now()
                        && !seenMessages.contains(message.get("id").getAsLong()))
                .count();
    }

    /** The texts of the order's chat sent by now, in order. */
    public synchronized List<String> chatTexts(long orderId) {
        List<String> texts = new ArrayList<>();
        for (JsonObject message : chats.getOrDefault(orderId, new ArrayList<>())) {
            if (message.get("due").getAsLong() <= now()) {
                texts.add(message.get("text").getAsString());
            }
        }
        return texts;
    }

    /**
     * POST client/call_back?client_id: the signed-in client asks the dispatcher to call back.
     */
    private void handleCallBack(HttpExchange exchange) throws IOException {
        synchronized (this) {
            String phone = phoneOf(exchange);
            if (phone == null || !String.valueOf(clientIds.get(phone)).equals(query(exchange).get("client_id"))) {
                answer(exchange, 200, error(401, "not signed in"));
                return;
            }
            callBacks.add(clientIds.get(phone));
            answer(exchange, 200, ok(new JsonObject()));
        }
    }

    /** How many times the client asked each order's driver to call back, by order id. */
    private final Map<Long, Integer> driverCalls = new HashMap<>();

    /**
     * POST orders/{id}/driver_call: the client asks the driver of an order of theirs to call back;
     * 400 while the order has no driver (none chosen nor assigned yet, or it ended before its trip).
     */
    private void handleDriverCall(HttpExchange exchange) throws IOException {
        String[] parts = exchange.getRequestURI().getPath().split("/");
        int status = 404;
        synchronized (this) {
            Order order = parts.length == 4 && parts[3].equals("driver_call") ? ownOrder(exchange, parts[2]) : null;
            if (order != null && (endedStates.containsKey(order.id)
                    || order.chosenCrew == null && elapsedSeconds(order) < ORDER_STATE_SECONDS[1])) {
                status = 400;
            } else if (order != null) {
                driverCalls.merge(order.id, 1, Integer::sum);
                status = 200;
            }
        }
        exchange.sendResponseHeaders(status, -1);
        exchange.close();
    }

    public synchronized int driverCallsOf(long orderId) {
        return driverCalls.getOrDefault(orderId, 0);
    }

    /** The order is still under way: neither ended before the trip nor finished. */
    private boolean isRunning(Order order) {
        return !endedStates.containsKey(order.id)
                && now() - order.createdAt < ORDER_STATE_SECONDS[ORDER_STATE_SECONDS.length - 1] * 1000;
    }

    /** The client's changes and the cancel reason, on the order's state. */
    private void addChanges(Order order, JsonObject data) {
        JsonObject changes = orderChanges.get(order.id);
        if (changes != null) {
            for (Map.Entry<String, com.google.gson.JsonElement> change : changes.entrySet()) {
                data.add(change.getKey(), change.getValue());
            }
        }
        if (cancelReasons.containsKey(order.id)) {
            data.addProperty("cancel_reason", cancelReasons.get(order.id));
        }
    }

    /**
     * The signed-in client's order named by the request's order_id; null with the error answered
     * when there is no session, no such order of theirs, or it is no longer under way.
     */
    private Order ownRunningOrder(HttpExchange exchange, String orderId) throws IOException {
        String phone = phoneOf(exchange);
        Order order = orderId != null ? findOrder(orderId) : null;
        if (phone == null) {
            answer(exchange, 200, error(401, "not signed in"));
        } else if (order == null || !order.phone.equals(phone)) {
            answer(exchange, 200, error(404, "unknown order"));
        } else if (!isRunning(order)) {
            answer(exchange, 200, error(120, "The order is over and can't be changed"));
        } else {
            return order;
        }
        return null;
    }

    /**
     * POST order/update: the client's changes to an order under way, its addresses (a departure
     * with coordinates first), the EDITABLE_FIELDS and the way of paying its flags name (as
     * payments/sums sets it); order/state reports them from then on.
     */
    private void handleUpdateOrder(HttpExchange exchange, JsonObject body) throws IOException {
        synchronized (this) {
            Order order = ownRunningOrder(exchange, body != null && body.has("order_id") ? body.get("order_id").getAsString() : null);
            if (order == null) {
                return;
            }
            JsonArray addresses = body.has("addresses") && body.get("addresses").isJsonArray() ? body.getAsJsonArray("addresses") : null;
            if (addresses != null && (addresses.size() == 0 || !addresses.get(0).isJsonObject()
                    || !addresses.get(0).getAsJsonObject().has("lat"))) {
                answer(exchange, 200, error(100, "The order needs a departure address"));
                return;
            }
            if (addresses != null) {
                // A changed route changes the order's price by its route's cost.
                order.price -= routeCost(order);
                while (order.addresses.size() > 0) {
                    order.addresses.remove(0);
                }
                order.addresses.addAll(addresses);
                order.price += routeCost(order);
            }
            JsonObject changes = orderChanges.computeIfAbsent(order.id, id -> new JsonObject());
            for (String field : EDITABLE_FIELDS) {
                if (body.has(field)) {
                    changes.add(field, body.get(field));
                }
            }
            if (body.has("use_bank_card") || body.has("use_cashless")) {
                orderPayments.put(order.id, paymentOf(body));
            }
            answer(exchange, 200, ok(new JsonObject()));
        }
    }

    /** Whether order states give the crew's driver phone (the service may keep it to itself). */
    private boolean driverPhonesGiven = true;

    public synchronized void setDriverPhonesGiven(boolean given) {
        driverPhonesGiven = given;
    }

    /** How many call-backs the client with that phone asked the dispatcher for. */
    public synchronized int callBacksAskedBy(String phone) {
        return (int) callBacks.stream().filter(id -> id.equals(clientIds.get(phone))).count();
    }

    /**
     * POST order/cancel: the client cancels an order under way, with one of CANCEL_REASONS
     * (reason_id) or none; its state becomes "canceled".
     */
    private void handleCancelOrder(HttpExchange exchange) throws IOException {
        Map<String, String> query = query(exchange);
        synchronized (this) {
            Order order = ownRunningOrder(exchange, query.get("order_id"));
            if (order == null) {
                return;
            }
            String reasonId = query.get("reason_id");
            String reason = null;
            if (reasonId != null) {
                int index;
                try {
                    index = Integer.parseInt(reasonId) - 1;
                } catch (NumberFormatException e) {
                    index = -1;
                }
                if (index < 0 || index >= CANCEL_REASONS.length) {
                    answer(exchange, 200, error(110, "unknown cancel reason"));
                    return;
                }
                reason = CANCEL_REASONS[index];
            }
            endedStates.put(order.id, "canceled");
            if (reason != null) {
                cancelReasons.put(order.id, reason);
            }
            answer(exchange, 200, ok(new JsonObject()));
        }
    }

    /**
     * POST order/delete: the client closes one of their orders (one that ended, or one they leave):
     * the orders list leaves it out from then on.
     */
    private void handleCloseOrder(HttpExchange exchange) throws IOException {
        String orderId = query(exchange).get("order_id");
        synchronized (this) {
            String phone = phoneOf(exchange);
            Order order = orderId != null ? findOrder(orderId) : null;
            if (phone == null) {
                answer(exchange, 200, error(401, "not signed in"));
            } else if (order == null || !order.phone.equals(phone)) {
                answer(exchange, 200, error(404, "unknown order"));
            } else {
                closedOrders.add(orderId);
                answer(exchange, 200, ok(new JsonObject()));
            }
        }
    }

    public String getBaseUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    public void stop() {
        if (server != null) {
            server.stop(0);
            server = null;
        }
    }

    private JsonObject groupJson() {
        JsonObject group = new JsonObject();
        JsonArray list = new JsonArray();
        for (Service service : services) {
            JsonObject vtm = new JsonObject();
            vtm.addProperty("key", service.key);
            vtm.addProperty("company_name", service.companyName);
            vtm.addProperty("icons_path", "logos/" + service.key + ".png");
            JsonArray cities = new JsonArray();
            for (City city : service.cities) {
                JsonObject item = new JsonObject();
                item.addProperty("name", city.name);
                item.addProperty("geo_object_id", city.geoObjectId);
                item.addProperty("position", city.position);
                item.addProperty("visible", true);
                JsonObject circle = new JsonObject();
                circle.addProperty("lat", city.latitude);
                circle.addProperty("lon", city.longitude);
                circle.addProperty("radius", city.radius);
                item.add("circle", circle);
                cities.add(item);
            }
            vtm.add("cities", cities);
            list.add(vtm);
        }
        group.add("vtm_list", list);
        group.addProperty("can_use_limited_mode", services.size() > 1);
        // The group has the app send its analytics events.
        JsonObject groupOptions = new JsonObject();
        groupOptions.addProperty("use_yandex_metric", true);
        group.add("options", groupOptions);
        return group;
    }

    /**
     * The crews within CREWS_RADIUS_METERS of the point, nearest first.
     */
    private JsonArray crewsNear(double latitude, double longitude) {
        List<Crew> near = new ArrayList<>();
        for (Crew crew : crews) {
            if (distance(latitude, longitude, crew.latitude, crew.longitude) <= CREWS_RADIUS_METERS) {
                near.add(crew);
            }
        }
        near.sort(Comparator.comparingDouble(c -> distance(latitude, longitude, c.latitude, c.longitude)));
        JsonArray result = new JsonArray();
        for (Crew crew : near) {
            JsonObject item = crewJson(crew);
            item.addProperty("lat", crew.latitude);
            item.addProperty("lon", crew.longitude);
            result.add(item);
        }
        return result;
    }

    /** Lets the client with this phone use route transport (buses), or not. */
    public synchronized void setRouteTransportAllowed(String phone, boolean allowed) {
        if (allowed) {
            routeTransportClients.add(phone);
        } else {
            routeTransportClients.remove(phone);
        }
    }

    /**
     * GET routes?lat&lon: the bus routes with their way and stops both ways, the route with the
     * stop nearest to the point first, for a client allowed route transport; 403 for the others.
     */
    private void handleRoutes(HttpExchange exchange) throws IOException {
        Map<String, String> query = query(exchange);
        synchronized (this) {
            String phone = phoneOf(exchange);
            if (phone == null || !routeTransportClients.contains(phone)) {
                answer(exchange, 200, error(403, "Route transport is not offered to this client"));
                return;
            }
            double lat = Double.parseDouble(query.getOrDefault("lat", "0"));
            double lon = Double.parseDouble(query.getOrDefault("lon", "0"));
            List<BusRoute> sorted = new ArrayList<>(busRoutes);
            sorted.sort(Comparator.comparingDouble(route -> nearestStopMeters(route, lat, lon)));
            JsonArray routes = new JsonArray();
            for (BusRoute route : sorted) {
                JsonObject item = new JsonObject();
                item.addProperty("id", route.id);
                item.addProperty("name", route.name);
                item.addProperty("color", route.color);
                List<double[]> corners = new ArrayList<>();
                JsonArray back = new JsonArray();
                for (int i = 0; i < route.stops.size(); i++) {
                    JsonObject stop = route.stops.get(i).getAsJsonObject();
                    corners.add(new double[]{stop.get("latitude").getAsDouble(), stop.get("longitude").getAsDouble()});
                    back.add(route.stops.get(route.stops.size() - 1 - i));
                }
                item.add("coordinates", track(corners));
                item.add("direct_way_stops", route.stops);
                item.add("back_way_stops", back);
                routes.add(item);
            }
            JsonObject data = new JsonObject();
            data.add("routes", routes);
            answer(exchange, 200, ok(data));
        }
    }

    private static double nearestStopMeters(BusRoute route, double latitude, double longitude) {
        double nearest = Double.MAX_VALUE;
        for (JsonElement stop : route.stops) {
            nearest = Math.min(nearest, distance(latitude, longitude, stop.getAsJsonObject().get("latitude").getAsDouble(),
                    stop.getAsJsonObject().get("longitude").getAsDouble()));
        }
        return nearest;
    }

    /** The straight-line metres from each address to the next, added up. */
    private static double routeMeters(JsonArray addresses) {
        double meters = 0;
        for (int i = 1; i < addresses.size(); i++) {
            JsonObject from = addresses.get(i - 1).getAsJsonObject();
            JsonObject to = addresses.get(i).getAsJsonObject();
            if (from.has("lat") && to.has("lat")) {
                meters += distance(from.get("lat").getAsDouble(), from.get("lon").getAsDouble(),
                        to.get("lat").getAsDouble(), to.get("lon").getAsDouble());
            }
        }
        return meters;
    }

    /** A crew as the backend describes one: its id, car class group, driver and car. */
    private static JsonObject crewJson(Crew crew) {
        JsonObject item = new JsonObject();
        item.addProperty("crew_id", crew.id);
        item.addProperty("crew_group_id", crew.groupId);
        item.addProperty("driver_name", crew.driverName);
        item.addProperty("car_mark", crew.carMark);
        item.addProperty("car_model", crew.carModel);
        item.addProperty("car_number", crew.carNumber);
        return item;
    }

    private Service findService(String key) {
        for (Service service : services) {
            if (service.key.equals(key)) {
                return service;
            }
        }
        return null;
    }

    private String serviceName(String key) {
        Service service = findService(key);
        return service != null ? service.companyName : key;
    }

    /** The backend's envelope of a successful answer. */
    private static JsonObject ok(Object data) {
        JsonObject answer = new JsonObject();
        answer.addProperty("code", 0);
        answer.add("data", new Gson().toJsonTree(data));
        return answer;
    }

    private static JsonObject error(int code, String message) {
        JsonObject answer = new JsonObject();
        answer.addProperty("code", code);
        answer.addProperty("message", message);
        return answer;
    }

    /**
     * The houses nearest to the point, nearest first.
     */
    private JsonArray reverseGeocode(double latitude, double longitude) {
        List<House> sorted = new ArrayList<>(houses);
        sorted.sort(Comparator.comparingDouble(h -> distance(latitude, longitude, h.latitude, h.longitude)));
        JsonArray result = new JsonArray();
        for (House house : sorted.subList(0, Math.min(GEOCODER_RESULTS, sorted.size()))) {
            JsonObject address = new JsonObject();
            address.addProperty("name", house.street + ", " + house.number);
            address.addProperty("city", house.city);
            address.addProperty("street", house.street);
            address.addProperty("house", house.number);
            address.addProperty("lat", house.latitude);
            address.addProperty("lon", house.longitude);
            result.add(address);
        }
        return result;
    }

    /**
     * The street table's answer to a typed text: the streets, then the houses, whose words the
     * query's words begin (in the city when one is given). With a street, the houses of that street
     * whose number begins with the house asked.
     */
    private JsonArray searchAddresses(String text, String city, String street, String house) {
        JsonArray result = new JsonArray();
        List<String> streets = new ArrayList<>();
        for (House candidate : houses) {
            if (city != null && !city.isEmpty() && !city.equalsIgnoreCase(candidate.city)) {
                continue;
            }
            if (street != null) {
                if (street.equalsIgnoreCase(candidate.street) && (house == null || candidate.number.startsWith(house))) {
                    result.add(houseJson(candidate));
                }
            } else if (text != null && matches(text, candidate.street + " " + candidate.city)
                    && !streets.contains(candidate.city + "/" + candidate.street)) {
                streets.add(candidate.city + "/" + candidate.street);
                JsonObject address = new JsonObject();
                address.addProperty("name", candidate.street);
                address.addProperty("subtitle", candidate.city);
                address.addProperty("city", candidate.city);
                address.addProperty("street", candidate.street);
                address.addProperty("kind", "STREET");
                address.addProperty("geocoder", "LOCAL");
                address.addProperty("lat", candidate.latitude);
                address.addProperty("lon", candidate.longitude);
                result.add(address);
            }
        }
        if (street == null && text != null) {
            for (House candidate : houses) {
                if ((city == null || city.isEmpty() || city.equalsIgnoreCase(candidate.city))
                        && matches(text, candidate.street + " " + candidate.number + " " + candidate.city)) {
                    result.add(houseJson(candidate));
                }
            }
        }
        return result;
    }

    /** Every word of the query begins a word of the text, case aside. */
    private static boolean matches(String query, String text) {
        String[] words = text.toLowerCase(java.util.Locale.ROOT).split("[\\s,]+");
        for (String part : query.toLowerCase(java.util.Locale.ROOT).split("[\\s,]+")) {
            boolean found = part.isEmpty();
            for (String word : words) {
                found |= word.startsWith(part);
            }
            if (!found) {
                return false;
            }
        }
        return true;
    }

    private static JsonObject houseJson(House house) {
        JsonObject address = new JsonObject();
        address.addProperty("name", house.street + ", " + house.number);
        address.addProperty("subtitle", house.city);
        address.addProperty("city", house.city);
        address.addProperty("street", house.street);
        address.addProperty("house", house.number);
        address.addProperty("kind", "HOUSE");
        address.addProperty("geocoder", "LOCAL");
        address.addProperty("lat", house.latitude);
        address.addProperty("lon", house.longitude);
        return address;
    }

    static double distance(double lat1, double lon1, double lat2, double lon2) {
        double dLat = Math.toRadians(lat2 - lat1);
        double dLon = Math.toRadians(lon2 - lon1);
        double a = Math.sin(dLat / 2) * Math.sin(dLat / 2)
                + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2))
                * Math.sin(dLon / 2) * Math.sin(dLon / 2);
        return 2 * 6371000.0 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
    }

    private static JsonObject error(String message) {
        JsonObject error = new JsonObject();
        error.addProperty("error", message);
        return error;
    }

    // ---------------------------------------------------------------------------------------------
    // Finishing the trip: its figures
    // ---------------------------------------------------------------------------------------------

    /** Each finished order's feedback as the client sent it (rating, comment, favorite_kind, attributes). */
    private final Map<Long, JsonObject> feedbacks = new HashMap<>();
    /** Each order's feedback photos (base64), by their number. */
    private final Map<Long, Map<Integer, String>> feedbackPhotos = new HashMap<>();
    /** The tip paid for each order. */
    private final Map<Long, Double> tips = new HashMap<>();
    /** Each client's (phone's) black-listed drivers, by crew id. */
    private final Map<String, Set<Long>> blackListedDrivers = new HashMap<>();

    /** The signed-in client's finished order with the id; null when there is none such. */
    private Order ownFinishedOrder(HttpExchange exchange, String orderId) {
        Order order = ownOrder(exchange, orderId);
        return order != null && !endedStates.containsKey(order.id)
                && elapsedSeconds(order) >= ORDER_STATE_SECONDS[ORDER_STATE_SECONDS.length - 1] ? order : null;
    }

    /** The crew that drove the order: the auction's, the chosen one or the nearest of its class. */
    private Crew drivingCrew(Order order) {
        if (order.auction) {
            return order.auctionCrew;
        }
        if (order.chosenCrew != null) {
            return order.chosenCrew;
        }
        JsonObject departure = order.addresses.get(0).getAsJsonObject();
        return nearestCrew(order.groupId, departure.get("lat").getAsDouble(), departure.get("lon").getAsDouble());
    }

    /**
     * POST order/feedback {order_id, rating (0 to 5), comment, favorite_kind, attributes}: the
     * client's feedback on a finished order of theirs, kept once. The favourite kind "black" puts
     * the order's driver on the client's black list; "favourite" or "usual" takes them off it.
     */
    private void handleFeedback(HttpExchange exchange) throws IOException {
        JsonObject body = jsonBody(exchange);
        synchronized (this) {
            Order order = ownFinishedOrder(exchange, String.valueOf(longField(body, "order_id")));
            long rating = longField(body, "rating");
            if (order == null) {
                answer(exchange, 200, error(404, "No finished order of yours with this id"));
                return;
            }
            if (rating < 0 || rating > 5 || feedbacks.containsKey(order.id)) {
                answer(exchange, 200, error(400, feedbacks.containsKey(order.id)
                        ? "The order already has feedback" : "The rating is 0 to 5 stars"));
                return;
            }
            JsonObject feedback = new JsonObject();
            feedback.addProperty("rating", rating);
            feedback.addProperty("comment", body.has("comment") ? body.get("comment").getAsString() : "");
            String kind = body.has("favorite_kind") ? body.get("favorite_kind").getAsString() : "usual";
            feedback.addProperty("favorite_kind", kind);
            feedback.add("attributes", body.has("attributes") ? body.get("attributes").deepCopy() : new JsonArray());
            feedbacks.put(order.id, feedback);
            Crew crew = drivingCrew(order);
            if (crew != null) {
                Set<Long> blackList = blackListedDrivers.computeIfAbsent(order.phone, phone -> new HashSet<>());
                if ("black".equals(kind)) {
                    blackList.add(crew.id);
                } else {
                    blackList.remove(crew.id);
                }
            }
            answer(exchange, 200, ok(new JsonObject()));
        }
    }

    /** POST order/feedback/photo {order_id, number, photo (base64)}: one photo of a finished order's feedback. */
    private void handleFeedbackPhoto(HttpExchange exchange) throws IOException {
        JsonObject body = jsonBody(exchange);
        synchronized (this) {
            Order order = ownFinishedOrder(exchange, String.valueOf(longField(body, "order_id")));
            if (order == null || !body.has("photo") || body.get("photo").getAsString().isEmpty()) {
                answer(exchange, 200, error(404, "No finished order of yours with this id, or no photo"));
                return;
            }
            feedbackPhotos.computeIfAbsent(order.id, id -> new HashMap<>())
                    .put((int) longField(body, "number"), body.get("photo").getAsString());
            answer(exchange, 200, ok(new JsonObject()));
        }
    }

    /** POST payments/tips?order_guid&sum: the client tips the driver of a finished order of theirs. */
    private void handleTips(HttpExchange exchange) throws IOException {
        Map<String, String> query = query(exchange);
        synchronized (this) {
            Order order = ownFinishedOrder(exchange, query.get("order_guid"));
            double sum = query.containsKey("sum") ? Double.parseDouble(query.get("sum")) : 0;
            if (order == null || sum <= 0) {
                answer(exchange, 200, error(404, "No finished order of yours with this id, or no sum"));
                return;
            }
            tips.merge(order.id, sum, Double::sum);
            JsonObject transaction = new JsonObject();
            transaction.addProperty("status", "success");
            answer(exchange, 200, ok(transaction));
        }
    }

    /** The feedback kept for the order (rating, comment, favorite_kind, attributes); null when none. */
    public synchronized JsonObject feedbackOf(long orderId) {
        JsonObject feedback = feedbacks.get(orderId);
        return feedback != null ? feedback.deepCopy() : null;
    }

    /** How many feedback photos the order has. */
    public synchronized int feedbackPhotoCount(long orderId) {
        Map<Integer, String> photos = feedbackPhotos.get(orderId);
        return photos != null ? photos.size() : 0;
    }

    /** The tips paid for the order; 0 when none. */
    public synchronized double tipOf(long orderId) {
        return tips.getOrDefault(orderId, 0.0);
    }

    /** The crew ids the client (phone) black-listed. */
    public synchronized Set<Long> blackListedDriversOf(String phone) {
        return new HashSet<>(blackListedDrivers.getOrDefault(phone, new HashSet<>()));
    }

    /**
     * A finished order's figures: the bill (the order's price), the route's length in metres and
     * the trip's seconds, from the client getting in to the finish.
     */
    private void addTripFigures(Order order, JsonObject data) {
        double meters = routeMeters(order.addresses);
        data.addProperty("bill", order.price);
        data.addProperty("trip_distance", Math.round(meters));
        data.addProperty("trip_time", ORDER_STATE_SECONDS[ORDER_STATE_SECONDS.length - 1]
                - ORDER_STATE_SECONDS[ORDER_STATE_SECONDS.length - 2]);
    }

    /** Each client's (phone's) linked cards, as the app stores them (card_id, mask, brand...). */
    private final Map<String, List<JsonObject>> cards = new HashMap<>();
    /** Card bindings begun on the gateway and not completed yet: binding id to the client's phone. */
    private final Map<String, String> cardBindings = new HashMap<>();

    /** The phone of the signed-in client whose session token the request carries; null for none. */
    private synchronized String phoneOf(HttpExchange exchange) {
        String token = exchange.getRequestHeaders().getFirst("Authorization");
        return token != null ? sessions.get(token) : null;
    }

    /** GET payments/cards: the signed-in client's cards; family_only=true keeps those family members may use. */
    private void handleCards(HttpExchange exchange) throws IOException {
        String phone = phoneOf(exchange);
        boolean familyOnly = "true".equals(query(exchange).get("family_only"));
        JsonArray list = new JsonArray();
        synchronized (this) {
            for (JsonObject card : cards.getOrDefault(phone, new ArrayList<>())) {
                if (!familyOnly || card.get("family_available").getAsBoolean()) {
                    list.add(card.deepCopy());
                }
            }
        }
        answer(exchange, phone != null ? 200 : 401, list);
    }

    /**
     * POST payments/cards/register: begins a binding for the signed-in client; the answer's
     * authorization path is the gateway's card page, where the client types the card.
     */
    private void handleRegisterCard(HttpExchange exchange) throws IOException {
        String phone = phoneOf(exchange);
        if (phone == null) {
            answer(exchange, 401, error(401, "not signed in"));
            return;
        }
        String binding = UUID.randomUUID().toString();
        synchronized (this) {
            cardBindings.put(binding, phone);
        }
        JsonObject gate = new JsonObject();
        gate.addProperty("authorization_path", getBaseUrl() + "gateway/card?binding=" + binding);
        gate.addProperty("need_to_open_sbol", false);
        answer(exchange, 200, gate);
    }

    /**
     * The gateway's card page: GET shows the form; POST (form fields binding, number) links a
     * card of 16 digits to the client who began the binding and ends the binding.
     */
    private void handleCardPage(HttpExchange exchange) throws IOException {
        Map<String, String> fields = query(exchange);
        if ("POST".equals(exchange.getRequestMethod())) {
            addPairs(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8), fields);
            String number = fields.getOrDefault("number", "").replaceAll("\\s", "");
            synchronized (this) {
                String phone = cardBindings.get(fields.get("binding"));
                if (phone == null || !number.matches("\\d{16}")) {
                    page(exchange, 400, "<p>The card was not linked: check its number.</p>");
                    return;
                }
                cardBindings.remove(fields.get("binding"));
                JsonObject card = new JsonObject();
                card.addProperty("card_id", UUID.randomUUID().toString());
                card.addProperty("mask", "**** " + number.substring(12));
                card.addProperty("payment_system", "card");
                card.addProperty("brand", number.startsWith("4") ? "visa" : number.startsWith("5") ? "mastercard" : "other");
                card.addProperty("family_available", false);
                cards.computeIfAbsent(phone, key -> new ArrayList<>()).add(card);
            }
            page(exchange, 200, "<p>The card is linked.</p>");
            return;
        }
        page(exchange, 200, "<form method=\"post\"><input type=\"hidden\" name=\"binding\" value=\""
                + fields.getOrDefault("binding", "") + "\"><input name=\"number\" inputmode=\"numeric\">"
                + "<button type=\"submit\">Link the card</button></form>");
    }

    private static void page(HttpExchange exchange, int status, String body) throws IOException {
        byte[] bytes = ("<html><body>" + body + "</body></html>").getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "text/html; charset=utf-8");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    /** The client's card with the number (1 for the first linked), null when there is none such. */
    private JsonObject cardByNumber(String phone, String number) {
        List<JsonObject> own = cards.getOrDefault(phone, new ArrayList<>());
        int index = number != null && number.matches("\\d+") ? Integer.parseInt(number) - 1 : -1;
        return index >= 0 && index < own.size() ? own.get(index) : null;
    }

    /** The signed-in client's card with the id, null when there is none such. */
    private JsonObject ownCard(HttpExchange exchange, String cardId) {
        for (JsonObject card : cards.getOrDefault(phoneOf(exchange), new ArrayList<>())) {
            if (card.get("card_id").getAsString().equals(cardId)) {
                return card;
            }
        }
        return null;
    }

    /** POST payments/cards/delete?card_id: true once the client's card is removed, false when there is none such. */
    private void handleDeleteCard(HttpExchange exchange) throws IOException {
        synchronized (this) {
            JsonObject card = ownCard(exchange, query(exchange).get("card_id"));
            boolean removed = card != null && cards.get(phoneOf(exchange)).remove(card);
            answer(exchange, 200, removed);
        }
    }

    /** POST payments/cards/family?card_id&allowed: lets family members pay with the client's card, or not. */
    private void handleCardFamily(HttpExchange exchange) throws IOException {
        Map<String, String> query = query(exchange);
        synchronized (this) {
            JsonObject card = ownCard(exchange, query.get("card_id"));
            if (card != null) {
                card.addProperty("family_available", "true".equals(query.get("allowed")));
            }
            answer(exchange, 200, card != null);
        }
    }

    /** The client (phone) has a card linked, which pays tips. */
    private synchronized boolean hasLinkedCard(String phone) {
        return !cards.getOrDefault(phone, new ArrayList<>()).isEmpty();
    }

    /** Each order's card payment: the mask of the client's card that pays it, by order id. */
    private final Map<Long, String> orderCardPayments = new HashMap<>();

    /**
     * POST payments/order?order_id&card_id: the client pays an order of theirs under way with a
     * card of theirs. The payment is pending: the gateway takes the money after the trip, never
     * here by itself. One the client starts on the order screen (from_ui) waits for their
     * confirmation on the gateway's page (web_form). HTTP 404 for a card that is not the client's.
     */
    private void handleOrderCardPayment(HttpExchange exchange) throws IOException {
        Map<String, String> query = query(exchange);
        synchronized (this) {
            Order order = ownRunningOrder(exchange, query.get("order_id"));
            if (order == null) {
                return;
            }
            JsonObject card = ownCard(exchange, query.get("card_id"));
            if (card == null) {
                answer(exchange, 404, error(404, "No card of yours with this id"));
                return;
            }
            orderCardPayments.put(order.id, card.get("mask").getAsString());
            String paymentId = "order-" + order.id;
            JsonObject payment = topUpJson(paymentId, "pending");
            if (Boolean.parseBoolean(query.get("from_ui"))) {
                JsonObject waiting = new JsonObject();
                waiting.addProperty("phone", order.phone);
                waiting.addProperty("sum", order.price);
                waiting.addProperty("status", "waiting_confirm");
                waiting.addProperty("order_id", order.id);
                topUps.put(paymentId, waiting);
                payment = topUpJson(paymentId, "waiting_confirm");
                payment.addProperty("confirmation", "web_form");
            }
            answer(exchange, 200, payment);
        }
    }

    /** The mask of the card paying the order; null when no card pays it. */
    public synchronized String cardPaymentOf(long orderId) {
        return orderCardPayments.get(orderId);
    }

    /** The masks of the client's (phone's) linked cards, in the order linked. */
    public synchronized List<String> cardMasksOf(String phone) {
        List<String> masks = new ArrayList<>();
        for (JsonObject card : cards.getOrDefault(phone, new ArrayList<>())) {
            masks.add(card.get("mask").getAsString());
        }
        return masks;
    }

    /* Payments: the client's accounts, invoices and the way each order is paid */

    /** The clients (by phone) that are companies: their cashless account is the company's. */
    private final Set<String> companyClients = new HashSet<>();
    /** The cashless account's balance of each client (by phone) that has one. */
    private final Map<String, Double> cashlessBalances = new HashMap<>();
    /** The e-mail of each client (by phone) that gave one; invoices go there. */
    private final Map<String, String> emails = new HashMap<>();
    /** The sums of the invoices each client (by id) asked for, in the order asked. */
    private final Map<Integer, List<Double>> invoices = new HashMap<>();
    /** How each order is paid, by id: "cash", "cashless" or "card", as it was sent. */
    private final Map<Long, String> orderPayments = new HashMap<>();
    /** The bonus part of each order's bill, by id; the rest is paid the order's way. */
    private final Map<Long, Double> orderBonuses = new HashMap<>();
    /** The bonuses each client (by phone) spent on orders, and the bonus part sent for its next order. */
    private final Map<String, Double> bonusesSpent = new HashMap<>();
    private final Map<String, Double> nextOrderBonuses = new HashMap<>();

    /** The client with this phone is a company (its account is the company's), or a person. */
    public synchronized void setCompanyClient(String phone, boolean company) {
        if (company) {
            companyClients.add(phone);
        } else {
            companyClients.remove(phone);
        }
    }

    /** The client with this phone gets a cashless account with this balance. */
    public synchronized void setCashlessBalance(String phone, double balance) {
        cashlessBalances.put(phone, balance);
    }

    /** The client's e-mail; null for none. */
    public synchronized void setEmail(String phone, String email) {
        if (email != null) {
            emails.put(phone, email);
        } else {
            emails.remove(phone);
        }
    }

    /** The sums of the invoices the client with this phone asked for; empty when none. */
    public synchronized List<Double> invoicesOf(String phone) {
        Integer clientId = clientIds.get(phone);
        return new ArrayList<>(clientId != null ? invoices.getOrDefault(clientId, new ArrayList<>()) : new ArrayList<>());
    }

    /** How the order is paid: "cash", "cashless" or "card"; null for an unknown order. */
    public synchronized String paymentOf(long orderId) {
        return orderPayments.get(orderId);
    }

    /** The bonus part of the order's bill; 0 when it has none. */
    public synchronized double bonusOf(long orderId) {
        return orderBonuses.getOrDefault(orderId, 0.0);
    }

    /** The bonuses the client holds: those every client holds less those spent on orders. */
    private double bonusesOf(String phone) {
        return CLIENT_BONUSES - bonusesSpent.getOrDefault(phone, 0.0);
    }

    /** Bills the bonus part of the order, at most its price and the bonuses its client holds with those already on it. */
    private void billBonus(Order order, double bonus) {
        double held = bonusesOf(order.phone) + bonusOf(order.id);
        double part = Math.max(0, Math.min(bonus, Math.min(order.price, held)));
        bonusesSpent.put(order.phone, CLIENT_BONUSES - held + part);
        orderBonuses.put(order.id, part);
    }

    /**
     * The client's payment profile: the e-mail, and for a client with a cashless account its
     * balance, which the app may show and the client may top up by card; cash is allowed.
     */
    private void addPaymentProfile(JsonObject client, String phone) {
        Double balance = cashlessBalances.get(phone);
        client.addProperty("email", emails.get(phone));
        client.addProperty("use_cashless_account", balance != null);
        client.addProperty("taxophone_can_view_balance", balance != null);
        client.addProperty("cashless_value", balance != null ? balance : 0.0);
        client.addProperty("can_refill_balance_by_bank_card", balance != null);
        client.addProperty("cash_denied", false);
        // The client's bonuses, all of which may pay an order.
        client.addProperty("bonus_value", bonusesOf(phone));
        client.addProperty("bonus_max_value", bonusesOf(phone));
    }

    /**
     * POST payments/sums?bonus&cash&cashless&card[&order_id]: how an order's cost is split. For an
     * order of the client's, the part sent names its way of paying (else it keeps its own), the
     * bonus part is billed and the answer puts the order's price less it on that way; an order
     * still being made (no order_id) gets its split back as sent, kept for the client's next order.
     */
    private void handlePaymentSums(HttpExchange exchange) throws IOException {
        Map<String, String> query = query(exchange);
        synchronized (this) {
            if (phoneOf(exchange) == null) {
                answer(exchange, 401, error(401, "not signed in"));
                return;
            }
            JsonObject sums = new JsonObject();
            for (String part : new String[]{"bonus", "cash", "cashless", "card"}) {
                sums.addProperty(part, Double.parseDouble(query.getOrDefault(part, "0")));
            }
            if (query.containsKey("order_id")) {
                Order order = ownOrder(exchange, query.get("order_id"));
                if (order == null) {
                    answer(exchange, 404, error(404, "unknown order"));
                    return;
                }
                String way = orderPayments.getOrDefault(order.id, "cash");
                for (String part : new String[]{"cash", "cashless", "card"}) {
                    way = sums.get(part).getAsDouble() > 0 ? part : way;
                }
                orderPayments.put(order.id, way);
                billBonus(order, sums.get("bonus").getAsDouble());
                sums.addProperty("bonus", bonusOf(order.id));
                for (String part : new String[]{"cash", "cashless", "card"}) {
                    sums.addProperty(part, part.equals(way) ? Math.max(order.price - sums.get("bonus").getAsDouble(), 0) : 0);
                }
            } else {
                nextOrderBonuses.put(phoneOf(exchange), sums.get("bonus").getAsDouble());
            }
            answer(exchange, 200, sums);
        }
    }

    /** The way an order/create (or order/update) body says the order is paid. */
    private static String paymentOf(JsonObject body) {
        if (body != null && body.has("use_cashless") && body.get("use_cashless").getAsBoolean()) {
            return "cashless";
        }
        if (body != null && body.has("use_bank_card") && body.get("use_bank_card").getAsBoolean()) {
            return "card";
        }
        return "cash";
    }

    /**
     * POST payments/invoice {client_id, sum}: the signed-in client asks for an invoice to top up
     * its account, sent to its e-mail; error 153 when it has none.
     */
    private void handleInvoice(HttpExchange exchange) throws IOException {
        JsonObject body = jsonBody(exchange);
        synchronized (this) {
            String phone = phoneOf(exchange);
            double sum = body != null && body.has("sum") ? body.get("sum").getAsDouble() : 0;
            if (phone == null) {
                answer(exchange, 200, error(401, "not signed in"));
            } else if (body == null || !body.has("client_id") || body.get("client_id").getAsInt() != clientIds.get(phone)) {
                answer(exchange, 200, error(404, "No such client of yours"));
            } else if (sum <= 0) {
                answer(exchange, 200, error(100, "The invoice needs a sum"));
            } else if (!emails.containsKey(phone)) {
                answer(exchange, 200, error(153, "The client has no e-mail to send the invoice to"));
            } else {
                invoices.computeIfAbsent(clientIds.get(phone), id -> new ArrayList<>()).add(sum);
                answer(exchange, 200, ok(true));
            }
        }
    }

    /** Top-ups through the gateway by payment id: the client's phone, the sum and the status. */
    private final Map<String, JsonObject> topUps = new HashMap<>();

    /** The client's (phone's) cashless balance. */
    public synchronized double balanceOf(String phone) {
        return cashlessBalances.getOrDefault(phone, 0.0);
    }

    /** What a cashless client's balance lacks for the order's price; 0 for others and when it is enough. */
    private double shortOfFunds(String phone, JsonObject body, JsonArray addresses) {
        Double balance = cashlessBalances.get(phone);
        if (balance == null) {
            return 0;
        }
        int groupId = body.has("crew_group_id") ? body.get("crew_group_id").getAsInt() : tariffs.get(0).groupId;
        double price = routeCost(new Order(0, phone, groupId, addresses, now()));
        return Math.max(0, price - balance);
    }

    /**
     * POST payments/cashless?order_guid&sum: a top-up of the signed-in client's balance by its card
     * (order_guid is the card's number among the client's cards, 1 for the first); it waits for
     * the client to confirm it on the gateway's page.
     * GET payments/cashless?transaction_id: the top-up's status, with the page while it waits.
     */
    private void handleCashless(HttpExchange exchange) throws IOException {
        Map<String, String> query = query(exchange);
        synchronized (this) {
            String phone = phoneOf(exchange);
            if (phone == null) {
                answer(exchange, 401, error(401, "not signed in"));
                return;
            }
            if ("POST".equals(exchange.getRequestMethod())) {
                double sum = query.containsKey("sum") ? Double.parseDouble(query.get("sum")) : 0;
                if (cardByNumber(phone, query.get("order_guid")) == null || sum <= 0) {
                    answer(exchange, 200, topUpJson(null, "failed"));
                    return;
                }
                JsonObject topUp = new JsonObject();
                topUp.addProperty("phone", phone);
                topUp.addProperty("sum", sum);
                topUp.addProperty("status", "pending");
                String paymentId = UUID.randomUUID().toString();
                topUps.put(paymentId, topUp);
                answer(exchange, 200, topUpJson(paymentId, "pending"));
                return;
            }
            String paymentId = query.get("transaction_id");
            JsonObject topUp = topUps.get(paymentId);
            if (topUp == null || !topUp.get("phone").getAsString().equals(phone)) {
                answer(exchange, 200, topUpJson(paymentId, "unknown"));
                return;
            }
            if ("pending".equals(topUp.get("status").getAsString())) {
                topUp.addProperty("status", "waiting_confirm");
            }
            answer(exchange, 200, topUpJson(paymentId, topUp.get("status").getAsString()));
        }
    }

    private JsonObject topUpJson(String paymentId, String status) {
        JsonObject transaction = new JsonObject();
        transaction.addProperty("payment_id", paymentId);
        transaction.addProperty("status", status);
        if ("waiting_confirm".equals(status)) {
            transaction.addProperty("confirmation_path", getBaseUrl() + "gateway/payment?payment=" + paymentId);
        }
        return transaction;
    }

    /**
     * The gateway's confirmation page of a top-up or an order's card payment: GET shows it; POST
     * (form field payment) confirms it, and a top-up's sum goes onto the client's balance.
     */
    private void handlePaymentPage(HttpExchange exchange) throws IOException {
        Map<String, String> fields = query(exchange);
        if ("POST".equals(exchange.getRequestMethod())) {
            addPairs(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8), fields);
            synchronized (this) {
                JsonObject topUp = topUps.get(fields.get("payment"));
                if (topUp == null || !"waiting_confirm".equals(topUp.get("status").getAsString())) {
                    page(exchange, 400, "<p>There is no payment waiting for you.</p>");
                    return;
                }
                topUp.addProperty("status", "success");
                if (!topUp.has("order_id")) {
                    cashlessBalances.merge(topUp.get("phone").getAsString(), topUp.get("sum").getAsDouble(), Double::sum);
                }
            }
            page(exchange, 200, "<p>The payment is confirmed.</p>");
            return;
        }
        JsonObject topUp;
        synchronized (this) {
            topUp = topUps.get(fields.get("payment"));
        }
        page(exchange, topUp != null ? 200 : 404, topUp == null ? "<p>No such payment.</p>"
                : "<p>Pay " + topUp.get("sum").getAsDouble() + "</p><form method=\"post\"><input type=\"hidden\" name=\"payment\" value=\""
                + fields.get("payment") + "\"><button type=\"submit\">Confirm</button></form>");
    }

    /* Special transport (JaldaTo): vehicles ordered in bundles for a work type. */

    /** The crew group of special transport, as the crew types list gives it. */
    private static final int SPECIAL_GROUP_ID = 3;
    /** A kind of work: its name, its hours and the vehicle types it needs. */
    private static final Object[][] WORK_TYPES = {
            {1, "Earthworks", 4, new int[]{31, 32, 33}},
            {2, "Lifting", 2, new int[]{32}},
    };
    /** The vehicle types (crew types of special transport), by id. */
    private static final Map<Integer, String> VEHICLE_TYPES = Map.of(31, "Excavator", 32, "Crane truck", 33, "Dump truck");
    /** The service's special vehicles: one a vehicle type. */
    private final List<Crew> vehicles = List.of(
            new Crew(701, 31, "Petr", "JCB", "3CX", "X701XX", 39.7700, -89.6600),
            new Crew(702, 32, "Sergey", "Liebherr", "LTM 1050", "X702XX", 39.7750, -89.6550),
            new Crew(703, 33, "Oleg", "Kamaz", "6520", "X703XX", 39.7800, -89.6450));
    /** The phones of the clients who may order special transport. */
    private final Set<String> jaldaToClients = new HashSet<>();
    private final List<Bundle> bundles = new ArrayList<>();
    private long lastBundleId = 900;
    private long lastBundleOrderId = 9000;
    /** The driver calls asked for each bundle order, by its id. */
    private final Map<Long, Integer> bundleDriverCalls = new HashMap<>();
    /** A bundle order's states on the stand-in's clock, at ORDER_STATE_SECONDS after its bundle. */
    private static final String[] BUNDLE_ORDER_STATES = {"new", "car_assigned", "car_at_place", "client_inside", "finished"};

    /** A bundle a client ordered: its work type, addresses, and its orders, one a vehicle. */
    static class Bundle {
        final long id;
        final String phone;
        final int workTypeId;
        final JsonArray addresses;
        final long createdAt;
        final List<BundleOrder> orders = new ArrayList<>();

        Bundle(long id, String phone, int workTypeId, JsonArray addresses, long createdAt) {
            this.id = id;
            this.phone = phone;
            this.workTypeId = workTypeId;
            this.addresses = addresses;
            this.createdAt = createdAt;
        }
    }

    /** One vehicle's order of a bundle, the time it is booked for, and how it ended early. */
    static class BundleOrder {
        final long id;
        final Crew vehicle;
        final long start;
        final long finish;
        /** "aborted" once the client cancelled it, "finished" once he closed it; null while it runs. */
        String ended;

        BundleOrder(long id, Crew vehicle, long start, long finish) {
            this.id = id;
            this.vehicle = vehicle;
            this.start = start;
            this.finish = finish;
        }
    }

    /** Lets the client with this phone order special transport, or not. */
    public synchronized void setJaldaToAllowed(String phone, boolean allowed) {
        if (allowed) {
            jaldaToClients.add(phone);
        } else {
            jaldaToClients.remove(phone);
        }
    }

    /** The vehicles (crew ids) of the client's bundles that are kept, in the order of the bundles. */
    public synchronized List<List<Long>> bundleVehiclesOf(String phone) {
        List<List<Long>> result = new ArrayList<>();
        for (Bundle bundle : bundles) {
            if (bundle.phone.equals(phone)) {
                List<Long> ids = new ArrayList<>();
                bundle.orders.forEach(order -> ids.add(order.vehicle.id));
                result.add(ids);
            }
        }
        return result;
    }

    /** When the client's bundles begin (their first order's start, ms), in the order of the bundles. */
    public synchronized List<Long> bundleStartsOf(String phone) {
        List<Long> result = new ArrayList<>();
        for (Bundle bundle : bundles) {
            if (bundle.phone.equals(phone)) {
                result.add(bundle.orders.get(0).start);
            }
        }
        return result;
    }

    private JsonObject specialGroupJson() {
        JsonObject group = new JsonObject();
        group.addProperty("id", SPECIAL_GROUP_ID);
        group.addProperty("name", "Special transport");
        group.addProperty("kind", "jalda_to");
        group.addProperty("map_icon_id", SPECIAL_GROUP_ID);
        return group;
    }

    /** The signed-in client allowed special transport (his phone), or null. */
    private synchronized String jaldaToClient(HttpExchange exchange) {
        String phone = phoneOf(exchange);
        return phone != null && jaldaToClients.contains(phone) ? phone : null;
    }

    private static Object[] findWorkType(int id) {
        for (Object[] workType : WORK_TYPES) {
            if ((int) workType[0] == id) {
                return workType;
            }
        }
        return null;
    }

    /** GET jaldato/work_types: the work types, for a client allowed special transport. */
    private void handleWorkTypes(HttpExchange exchange) throws IOException {
        if (jaldaToClient(exchange) == null) {
            answer(exchange, 403, error(403, "special transport is not allowed"));
            return;
        }
        JsonArray list = new JsonArray();
        for (Object[] workType : WORK_TYPES) {
            JsonObject item = new JsonObject();
            item.addProperty("id", (int) workType[0]);
            item.addProperty("name", (String) workType[1]);
            item.addProperty("duration", (int) workType[2]);
            list.add(item);
        }
        answer(exchange, 200, list);
    }

    private static final DateTimeFormatter ISO_UTC = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss'Z'");

    private static String isoUtc(long millis) {
        return LocalDateTime.ofEpochSecond(millis / 1000, 0, ZoneOffset.UTC).format(ISO_UTC);
    }

    /** A time of the request (ISO 8601 with an offset); the fallback when there is none. */
    private static long requestTime(JsonObject object, String field, long fallback) {
        if (object == null || !object.has(field) || object.get(field).isJsonNull()) {
            return fallback;
        }
        try {
            return java.time.OffsetDateTime.parse(object.get(field).getAsString()).toInstant().toEpochMilli();
        } catch (java.time.format.DateTimeParseException e) {
            return fallback;
        }
    }

    /** The vehicle's bundle orders that still run, by the stand-in's clock. */
    private boolean isBusy(Crew vehicle, long start, long finish) {
        for (Bundle bundle : bundles) {
            for (BundleOrder order : bundle.orders) {
                if (order.vehicle == vehicle && bundleOrderState(bundle, order).matches("new|car_.*|client_inside")
                        && order.start < finish && start < order.finish) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * The vehicles a bundle request asks for, each with its times: those listed (by crew id), or,
     * when none are listed, every vehicle of the work type's types. Null for an unknown work type.
     */
    private List<Object[]> requestedVehicles(JsonObject request) {
        Object[] workType = request != null && request.has("order_bundle_type_id")
                ? findWorkType(request.get("order_bundle_type_id").getAsInt()) : null;
        if (workType == null) {
            return null;
        }
        long start = requestTime(request, "start_time_iso8601", now());
        int hours = request.has("duration") && request.get("duration").getAsInt() > 0
                ? request.get("duration").getAsInt() : (int) workType[2];
        List<Object[]> result = new ArrayList<>();
        JsonArray listed = request.has("vehicles") && request.get("vehicles").isJsonArray()
                ? request.getAsJsonArray("vehicles") : null;
        for (Crew vehicle : vehicles) {
            JsonObject asked = null;
            if (listed != null) {
                for (int i = 0; i < listed.size(); i++) {
                    if (listed.get(i).getAsJsonObject().get("crew_id").getAsLong() == vehicle.id) {
                        asked = listed.get(i).getAsJsonObject();
                    }
                }
                if (asked == null) {
                    continue;
                }
            } else if (java.util.Arrays.stream((int[]) workType[3]).noneMatch(type -> type == vehicle.groupId)) {
                continue;
            }
            long from = requestTime(asked, "start_time", start);
            long to = requestTime(asked, "finish_time", from + hours * 3600_000L);
            result.add(new Object[]{vehicle, from, to});
        }
        return result;
    }

    /**
     * POST jaldato/cars: the vehicles for the order's work type at its time, whether each is free,
     * and, when one is not, the nearest time all of them are.
     */
    private void handleBundleCars(HttpExchange exchange) throws IOException {
        JsonObject request = jsonBody(exchange);
        JsonObject answer = new JsonObject();
        synchronized (this) {
            if (jaldaToClient(exchange) == null) {
                answer(exchange, 403, error(403, "special transport is not allowed"));
                return;
            }
            List<Object[]> asked = requestedVehicles(request);
            if (asked == null) {
                answer(exchange, 400, error(400, "unknown work type"));
                return;
            }
            JsonArray items = new JsonArray();
            boolean allFree = true;
            long nearest = 0;
            for (Object[] item : asked) {
                Crew vehicle = (Crew) item[0];
                long from = (long) item[1];
                long to = (long) item[2];
                boolean free = !isBusy(vehicle, from, to);
                allFree &= free;
                for (Bundle bundle : bundles) {
                    for (BundleOrder order : bundle.orders) {
                        if (!free && order.vehicle == vehicle) {
                            nearest = Math.max(nearest, order.finish);
                        }
                    }
                }
                JsonObject type = new JsonObject();
                type.addProperty("id", vehicle.groupId);
                type.addProperty("name", VEHICLE_TYPES.get(vehicle.groupId));
                type.addProperty("kind", "jalda_to");
                type.addProperty("map_icon_id", vehicle.groupId);
                JsonObject crew = crewJson(vehicle);
                crew.addProperty("car_id", vehicle.id * 10);
                crew.addProperty("driver_id", vehicle.id * 100);
                JsonObject json = new JsonObject();
                json.add("crew_type", type);
                json.add("crew", crew);
                json.addProperty("start_time", isoUtc(from));
                json.addProperty("finish_time", isoUtc(to));
                json.addProperty("status", free);
                items.add(json);
            }
            answer.addProperty("success", allFree);
            answer.add("vehicles", items);
            answer.addProperty("can_use_manual_select_mode", true);
            if (request.has("duration")) {
                answer.addProperty("duration", request.get("duration").getAsInt());
            }
            if (!allFree) {
                answer.addProperty("nearest_available_time", isoUtc(nearest).replace("Z", "+00:00"));
                JsonObject zone = new JsonObject();
                zone.addProperty("timezone", "UTC");
                zone.addProperty("utc_offset", 0);
                answer.add("nearest_timezone", zone);
            }
        }
        answer(exchange, 200, answer);
    }

    /** A bundle order's state by the stand-in's clock, from when its bundle was made. */
    private String bundleOrderState(Bundle bundle, BundleOrder order) {
        if (order.ended != null) {
            return order.ended;
        }
        long seconds = (now() - bundle.createdAt) / 1000;
        String state = BUNDLE_ORDER_STATES[0];
        for (int i = 0; i < BUNDLE_ORDER_STATES.length; i++) {
            if (seconds >= ORDER_STATE_SECONDS[i]) {
                state = BUNDLE_ORDER_STATES[i];
            }
        }
        return state;
    }

    /** A bundle's state from its orders': new until a car comes, ended when all have ended. */
    private String bundleState(Bundle bundle) {
        boolean allNew = true;
        boolean allEnded = true;
        boolean allAborted = true;
        for (BundleOrder order : bundle.orders) {
            String state = bundleOrderState(bundle, order);
            allNew &= state.equals("new");
            allEnded &= state.equals("finished") || state.equals("aborted");
            allAborted &= state.equals("aborted");
        }
        return allAborted ? "canceled" : allEnded ? "finished" : allNew ? "new" : "in_progress";
    }

    /**
     * POST jaldato/bundles: a bundle of the client's order, one order a vehicle asked for; refused
     * (400) without a vehicle, for an unknown work type or a vehicle that is busy then.
     * GET jaldato/bundles: the client's bundles. GET jaldato/bundles/{id}/orders: a bundle's orders.
     */
    private void handleBundles(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        JsonObject request = "POST".equals(exchange.getRequestMethod()) ? jsonBody(exchange) : null;
        Object answer;
        int status = 200;
        synchronized (this) {
            String phone = jaldaToClient(exchange);
            if (phone == null) {
                answer(exchange, 403, error(403, "special transport is not allowed"));
                return;
            }
            if (request != null) {
                List<Object[]> asked = request.has("vehicles") && request.get("vehicles").isJsonArray()
                        && request.getAsJsonArray("vehicles").size() > 0 ? requestedVehicles(request) : null;
                if (asked == null || asked.isEmpty()) {
                    answer(exchange, 400, error(400, "a bundle needs a work type and a vehicle"));
                    return;
                }
                for (Object[] item : asked) {
                    if (isBusy((Crew) item[0], (long) item[1], (long) item[2])) {
                        answer(exchange, 400, error(400, "a vehicle is busy then"));
                        return;
                    }
                }
                Bundle bundle = new Bundle(++lastBundleId, phone, request.get("order_bundle_type_id").getAsInt(),
                        request.has("addresses") && request.get("addresses").isJsonArray()
                                ? request.getAsJsonArray("addresses") : new JsonArray(), now());
                for (Object[] item : asked) {
                    bundle.orders.add(new BundleOrder(++lastBundleOrderId, (Crew) item[0], (long) item[1], (long) item[2]));
                }
                bundles.add(bundle);
                JsonObject created = new JsonObject();
                created.addProperty("result_success", true);
                created.addProperty("order_bundle_id", bundle.id);
                answer = created;
            } else if (path.matches("/jaldato/bundles/\\d+/orders")) {
                Bundle bundle = ownBundle(phone, Long.parseLong(path.split("/")[3]));
                JsonArray list = new JsonArray();
                for (BundleOrder order : bundle != null ? bundle.orders : List.<BundleOrder>of()) {
                    JsonObject item = new JsonObject();
                    item.addProperty("id", order.id);
                    String state = bundleOrderState(bundle, order);
                    item.addProperty("state", state);
                    if (!state.equals("new") && !state.equals("aborted")) {
                        item.add("crew", crewJson(order.vehicle));
                    }
                    list.add(item);
                }
                status = bundle != null ? 200 : 404;
                answer = bundle != null ? list : error(404, "no such bundle");
            } else {
                JsonArray list = new JsonArray();
                for (Bundle bundle : bundles) {
                    if (bundle.phone.equals(phone)) {
                        JsonObject item = new JsonObject();
                        item.addProperty("id", bundle.id);
                        item.addProperty("order_bundle_type_id", bundle.workTypeId);
                        item.addProperty("state", bundleState(bundle));
                        item.add("addresses", bundle.addresses);
                        list.add(item);
                    }
                }
                answer = list;
            }
        }
        answer(exchange, status, answer);
    }

    private Bundle ownBundle(String phone, long id) {
        for (Bundle bundle : bundles) {
            if (bundle.id == id && bundle.phone.equals(phone)) {
                return bundle;
            }
        }
        return null;
    }

    /**
     * POST jaldato/orders/{id}/cancel (true when the order was still running), /finish (true for an
     * order with the client inside), /driver_call (an order with a car).
     */
    private void handleBundleOrder(HttpExchange exchange) throws IOException {
        String[] parts = exchange.getRequestURI().getPath().split("/");
        Object answer = null;
        int status = 200;
        synchronized (this) {
            String phone = jaldaToClient(exchange);
            Bundle bundle = null;
            BundleOrder found = null;
            for (Bundle candidate : bundles) {
                for (BundleOrder order : candidate.orders) {
                    if (parts.length == 5 && String.valueOf(order.id).equals(parts[3]) && candidate.phone.equals(phone)) {
                        bundle = candidate;
                        found = order;
                    }
                }
            }
            if (found == null) {
                answer(exchange, 404, error(404, "no such order"));
                return;
            }
            String state = bundleOrderState(bundle, found);
            switch (parts[4]) {
                case "cancel":
                    boolean running = !state.equals("finished") && !state.equals("aborted");
                    if (running) {
                        found.ended = "aborted";
                    }
                    answer = running;
                    break;
                case "finish":
                    boolean inside = state.equals("client_inside");
                    if (inside) {
                        found.ended = "finished";
                    }
                    answer = inside;
                    break;
                case "driver_call":
                    status = state.matches("car_.*|client_inside") ? 200 : 400;
                    bundleDriverCalls.merge(found.id, 1, Integer::sum);
                    break;
                default:
                    status = 404;
            }
        }
        if (answer == null) {
            exchange.sendResponseHeaders(status, -1);
            exchange.close();
            return;
        }
        answer(exchange, status, answer);
    }

    private static Map<String, String> query(HttpExchange exchange) {
        Map<String, String> result = new HashMap<>();
        addPairs(exchange.getRequestURI().getRawQuery(), result);
        return result;
    }

    /** Adds the name=value pairs of URL-encoded text (a query or a posted form); null adds none. */
    private static void addPairs(String raw, Map<String, String> into) {
        if (raw == null) {
            return;
        }
        for (String pair : raw.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                into.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
                        URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
    }

    private void answer(HttpExchange exchange, int status, Object body) throws IOException {
        byte[] bytes = gson.toJson(body).getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    // ---------------------------------------------------------------------------------------------
    // Orders history
    // ---------------------------------------------------------------------------------------------

    /** Points of the track between two of its corners (the crew's start, the departure, the stops). */
    private static final int TRACK_STEPS = 4;
    /** The orders the client deleted from their history, by id. */
    private final Set<Long> historyDeleted = new HashSet<>();

    /**
     * The order's state answer with the times of its history: create_time and, once ended,
     * finish_time (ISO 8601, UTC); null for an order still running.
     */
    private JsonObject historyItem(Order order) {
        JsonObject data = orderState(String.valueOf(order.id)).getAsJsonObject("data");
        String state = data.get("state").getAsString();
        if (!"finished".equals(state) && !endedStates.containsKey(order.id)) {
            return null;
        }
        data.addProperty("create_time", isoTime(order.createdAt));
        data.addProperty("finish_time", isoTime(order.createdAt
                + ORDER_STATE_SECONDS[ORDER_STATE_SECONDS.length - 1] * 1000));
        return data;
    }

    private String isoTime(long millis) {
        return java.time.Instant.ofEpochMilli(millis - clockOffsetMillis).atOffset(ZoneOffset.UTC)
                .format(DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ssXXX"));
    }

    /**
     * GET orders/history?state=finished|canceled: the signed-in client's orders that ended that
     * way ("canceled" also takes those the service aborted), newest first, less those deleted.
     */
    private void handleOrdersHistory(HttpExchange exchange) throws IOException {
        String wanted = query(exchange).getOrDefault("state", "finished");
        synchronized (this) {
            String phone = phoneOf(exchange);
            if (phone == null) {
                answer(exchange, 200, error(401, "not signed in"));
                return;
            }
            JsonArray list = new JsonArray();
            for (int i = orders.size() - 1; i >= 0; i--) {
                Order order = orders.get(i);
                JsonObject item = order.phone.equals(phone) && !historyDeleted.contains(order.id) ? historyItem(order) : null;
                if (item != null && "finished".equals(item.get("state").getAsString()) == "finished".equals(wanted)) {
                    list.add(item);
                }
            }
            JsonObject data = new JsonObject();
            data.add("orders", list);
            answer(exchange, 200, ok(data));
        }
    }

    /** GET order/details?order_id: one ended order of the client's history, as the list gives it. */
    private synchronized JsonObject historyDetails(HttpExchange exchange) {
        Order order = ownOrder(exchange, query(exchange).get("order_id"));
        JsonObject item = order != null ? historyItem(order) : null;
        return item != null ? ok(item) : error(404, "unknown order");
    }

    /**
     * GET order/track?order_id: the path the crew drove for the client's order once assigned:
     * from where it stood to the departure, then through the stops to the last address, so far
     * as the order went by now.
     */
    private void handleOrderTrack(HttpExchange exchange) throws IOException {
        synchronized (this) {
            Order order = ownOrder(exchange, query(exchange).get("order_id"));
            if (order == null) {
                answer(exchange, 200, error(404, "unknown order"));
                return;
            }
            JsonObject state = orderState(String.valueOf(order.id)).getAsJsonObject("data");
            JsonArray points = new JsonArray();
            JsonObject departure = order.addresses.get(0).getAsJsonObject();
            Crew crew = order.auction ? order.auctionCrew : order.chosenCrew != null ? order.chosenCrew
                    : nearestCrew(order.groupId, departure.get("lat").getAsDouble(), departure.get("lon").getAsDouble());
            long elapsed = elapsedSeconds(order);
            if (crew != null && elapsed >= ORDER_STATE_SECONDS[1] && !endedStates.containsKey(order.id)) {
                List<double[]> corners = new ArrayList<>();
                corners.add(new double[]{crew.latitude, crew.longitude});
                int last = elapsed >= ORDER_STATE_SECONDS[3] ? order.addresses.size() - 1 : 0;
                for (int i = 0; i <= last; i++) {
                    JsonObject address = order.addresses.get(i).getAsJsonObject();
                    corners.add(new double[]{address.get("lat").getAsDouble(), address.get("lon").getAsDouble()});
                }
                points = track(corners);
            }
            JsonObject data = new JsonObject();
            data.addProperty("order_id", order.id);
            data.addProperty("state", state.get("state").getAsString());
            data.add("track", points);
            answer(exchange, 200, ok(data));
        }
    }

    /** The way through the corners, TRACK_STEPS points a leg and the last corner. */
    private static JsonArray track(List<double[]> corners) {
        JsonArray points = new JsonArray();
        for (int i = 0; i + 1 < corners.size(); i++) {
            for (int step = 0; step < TRACK_STEPS; step++) {
                double part = step / (double) TRACK_STEPS;
                points.add(trackPoint(corners.get(i)[0] + (corners.get(i + 1)[0] - corners.get(i)[0]) * part,
                        corners.get(i)[1] + (corners.get(i + 1)[1] - corners.get(i)[1]) * part));
            }
        }
        double[] end = corners.get(corners.size() - 1);
        points.add(trackPoint(end[0], end[1]));
        return points;
    }

    /** The route of an order or estimate: the way through its addresses that have coordinates. */
    private static JsonArray route(JsonArray addresses) {
        List<double[]> corners = new ArrayList<>();
        for (JsonElement address : addresses) {
            if (address.getAsJsonObject().has("lat")) {
                corners.add(new double[]{address.getAsJsonObject().get("lat").getAsDouble(), address.getAsJsonObject().get("lon").getAsDouble()});
            }
        }
        return corners.isEmpty() ? new JsonArray() : track(corners);
    }

    private static JsonObject trackPoint(double latitude, double longitude) {
        JsonObject point = new JsonObject();
        point.addProperty("latitude", latitude);
        point.addProperty("longitude", longitude);
        return point;
    }

    /** POST orders/history/delete?order_id: the client deletes an ended order of theirs from their history. */
    private void handleHistoryDelete(HttpExchange exchange) throws IOException {
        synchronized (this) {
            Order order = ownOrder(exchange, query(exchange).get("order_id"));
            if (order == null || historyItem(order) == null) {
                answer(exchange, 200, error(404, "unknown order"));
                return;
            }
            historyDeleted.add(order.id);
            answer(exchange, 200, ok(new JsonObject()));
        }
    }
}
