/*
 * Describes a city that Gson reads from the backend, with its display position, its visibility and
 * an area given as a circle or a polygon. equals and hashCode go by the name alone, while
 * isTheSameGeoObject compares geo object ids, so two entries can be equal yet be different map
 * objects. vtmInfo is transient and its setter is package-private, so it is empty after parsing
 * until code in this package assigns it.
 */
package com.zenrenix.taxophone.provider.vtm_group_provider.models;

import com.google.gson.annotations.SerializedName;

import java.util.Comparator;
import java.util.List;

/**
 * A city served by a taxi service (VTM). Two entries with the same name are the same city for the
 * lists; the geo object id tells the map object apart.
 */
public class CityInfo {
    @SerializedName("name")
    private String name;
    @SerializedName("geo_object_id")
    private long geoObjectId;
    @SerializedName("position")
    private int position;
    /**
     * CityInfo has an implicit no-arg constructor that Gson uses, so when the visible field is
     * missing this stays true.
     */
    @SerializedName("visible")
    private boolean visible = true;
    @SerializedName("circle")
    private CityCircle cityCircle;
    /** Border points as [latitude, longitude] pairs; empty when the city is given by its circle. */
    @SerializedName("polygon")
    private List<double[]> polygon;
    /**
     * Not transient and not annotated, so Gson reads and writes it under the name selected.
     */
    private boolean selected;
    /**
     * Transient, so Gson skips it, which also keeps the VtmInfo to CityInfo to VtmInfo cycle out
     * of serialization.
     */
    private transient VtmInfo vtmInfo;

    public String getName() {
        return name;
    }

    public long getGeoObjectId() {
        return geoObjectId;
    }

    public void setGeoObjectId(long geoObjectId) {
        this.geoObjectId = geoObjectId;
    }

    public int getPosition() {
        return position;
    }

    public boolean isVisible() {
        return visible;
    }

    public boolean isSelected() {
        return selected;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }

    public CityCircle getCityCircle() {
        return cityCircle;
    }

    public List<double[]> getPolygon() {
        return polygon;
    }

    public VtmInfo getVtmInfo() {
        return vtmInfo;
    }

    void setVtmInfo(VtmInfo vtmInfo) {
        this.vtmInfo = vtmInfo;
    }

    /**
     * Returns false for null, and two cities with different names can still be the same geo
     * object.
     */
    public boolean isTheSameGeoObject(CityInfo other) {
        return other != null && geoObjectId == other.geoObjectId;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof CityInfo)) return false;
        CityInfo other = (CityInfo) o;
        // Two null names count as equal, which matches hashCode returning 0 for a null name.
        return name != null ? name.equals(other.name) : other.name == null;
    }

    @Override
    public int hashCode() {
        return name != null ? name.hashCode() : 0;
    }

    /**
     * The city's centre and radius in metres.
     */
    public static class CityCircle {
        @SerializedName("lat")
        private Double latitude;
        @SerializedName("lon")
        private Double longitude;
        @SerializedName("radius")
        private double radius;

        /**
         * The coordinates are boxed so that a missing one stays null. Check this before calling
         * the getters, which return 0.0 for a missing coordinate.
         */
        public boolean centerExists() {
            return latitude != null && longitude != null;
        }

        public double getLatitude() {
            return latitude != null ? latitude : 0.0;
        }

        public double getLongitude() {
            return longitude != null ? longitude : 0.0;
        }

        public double getRadius() {
            return radius;
        }
    }

    /**
     * By position, then by name.
     */
    public static class CityInfoComparator implements Comparator<CityInfo> {
        @Override
        public int compare(CityInfo first, CityInfo second) {
            // Integer.compare does not overflow the way subtracting positions could. For example,
            // positions 1 and 3 give a negative result before the names are looked at.
            if (first.position != second.position) {
                return Integer.compare(first.position, second.position);
            }
            // A null name sorts as an empty string, so it comes before any named city at the same
            // position.
            String a = first.name != null ? first.name : "";
            String b = second.name != null ? second.name : "";
            return a.compareTo(b);
        }
    }
}
