/*
 * parse walks response, GeoObjectCollection and featureMember, and hands each GeoObject to
 * toPlace. toPlace copies the fields it needs into a flat JsonObject and lets Gson turn that into
 * a SuggestedAddress. The path, array and text helpers return null instead of throwing when a key
 * is missing or has an unexpected JSON type. A malformed part of the answer therefore just drops
 * that object or leaves a field unset. Objects without a usable point are skipped.
 */
package app.geo;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.zenrenix.taxophone.provider.geocoding_provider.models.SuggestedAddress;

import java.util.ArrayList;

import address.AddressItem;
import geocoder.GeocoderProvider;
import reporting.ErrorReporter;

/**
 * Turns the Yandex geocoder's JSON answer into places: one SuggestedAddress per found object,
 * with its name, the description under it, city, street, house, kind and point ("lon lat").
 */
public class GeoResponseParser {
    private final Gson gson = new Gson();

    /**
     * The places of the answer in its order; empty for no answer or one of another shape.
     */
    public ArrayList<SuggestedAddress> parse(JsonElement body) {
        ArrayList<SuggestedAddress> places = new ArrayList<>();
        JsonArray members = array(path(body, "response", "GeoObjectCollection"), "featureMember");
        if (members == null) {
            return places;
        }
        for (JsonElement member : members) {
            JsonObject object = path(member, "GeoObject");
            SuggestedAddress place = object != null ? toPlace(object) : null;
            if (place != null) {
                places.add(place);
            }
        }
        return places;
    }

    private SuggestedAddress toPlace(JsonObject object) {
        JsonObject point = path(object, "Point");
        // The pos string holds longitude first, then latitude, separated by whitespace: "37.61
        // 55.75" gives lon 37.61 and lat 55.75.
        String[] pos = point != null && point.has("pos") ? point.get("pos").getAsString().trim().split("\\s+") : null;
        if (pos == null || pos.length < 2) {
            return null;
        }
        // These property names must match the names Gson maps onto SuggestedAddress; a key with no
        // matching field is ignored.
        JsonObject place = new JsonObject();
        place.addProperty("name", text(object, "name"));
        place.addProperty("subtitle", text(object, "description"));
        // A point part that is not a number is reported and drops the whole object.
        try {
            place.addProperty("lon", Double.parseDouble(pos[0]));
            place.addProperty("lat", Double.parseDouble(pos[1]));
        } catch (NumberFormatException e) {
            ErrorReporter.getInstance().report(e);
            return null;
        }
        JsonObject meta = path(object, "metaDataProperty", "GeocoderMetaData");
        JsonArray components = array(path(meta, "Address"), "Components");
        if (components != null) {
            for (JsonElement component : components) {
                String kind = component.isJsonObject() ? text(component.getAsJsonObject(), "kind") : null;
                String name = component.isJsonObject() ? text(component.getAsJsonObject(), "name") : null;
                // Components are read in the answer's order, and a later one of the same kind
                // replaces the earlier value, because addProperty overwrites the key.
                if ("locality".equals(kind)) {
                    place.addProperty("city", name);
                } else if ("street".equals(kind)) {
                    place.addProperty("street", name);
                } else if ("house".equals(kind)) {
                    place.addProperty("house", name);
                }
            }
        }
        // The object's own kind decides the address kind; any kind other than house, street or
        // locality, or a missing one, gives OTHER.
        place.addProperty("kind", kindOf(meta != null ? text(meta, "kind") : null).name());
        place.addProperty("geocoder", GeocoderProvider.Type.YANDEX.name());
        return gson.fromJson(place, SuggestedAddress.class);
    }

    private static AddressItem.AddressKind kindOf(String kind) {
        if ("house".equals(kind)) {
            return AddressItem.AddressKind.HOUSE;
        }
        if ("street".equals(kind)) {
            return AddressItem.AddressKind.STREET;
        }
        if ("locality".equals(kind)) {
            return AddressItem.AddressKind.CITY;
        }
        return AddressItem.AddressKind.OTHER;
    }

    /** The object at the path of keys, or null where a step is missing or not an object. */
    private static JsonObject path(JsonElement element, String... keys) {
        for (String key : keys) {
            if (element == null || !element.isJsonObject()) {
                return null;
            }
            element = element.getAsJsonObject().get(key);
        }
        // With no keys given, the element itself is returned if it is an object.
        return element != null && element.isJsonObject() ? element.getAsJsonObject() : null;
    }

    private static JsonArray array(JsonObject object, String key) {
        JsonElement element = object != null ? object.get(key) : null;
        return element != null && element.isJsonArray() ? element.getAsJsonArray() : null;
    }

    /**
     * The caller must pass a non-null object. A primitive of any type, such as a number, is read
     * in its string form.
     */
    private static String text(JsonObject object, String key) {
        JsonElement element = object.get(key);
        return element != null && element.isJsonPrimitive() ? element.getAsString() : null;
    }
}
