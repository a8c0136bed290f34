package com.zenrenix.taxophone.provider.order_provider.models.preliminary_cost_calculating_models;

import com.google.gson.annotations.SerializedName;
import com.zenrenix.taxophone.provider.crew_types_provider.models.CrewType;
import com.zenrenix.taxophone.view.view.models.MapGeoPosition;

import java.util.ArrayList;
import java.util.List;

/**
 * The backend's cost estimate for the order being composed: per crew group the cost, the trip
 * duration and the route, and the route of the order as a whole.
 */
public class OrderPreliminaryInfo {

    @SerializedName("crew_groups")
    private List<CrewGroupCost> crewGroups;
    @SerializedName("route")
    private MapGeoPosition[] route;
    /**
     * Metres.
     */
    @SerializedName("distance")
    private double distance;
    /**
     * The order gets a prize (a gift from the service) at these prices.
     */
    @SerializedName("prize")
    private boolean prize;

    /**
     * How a crew group's tariff stands against its usual one, by demand.
     */
    public enum TariffKind {
        @SerializedName("normal")
        NORMAL,
        @SerializedName("increased")
        INCREASED,
        @SerializedName("reduced")
        REDUCED
    }

    /**
     * The estimate for one crew group.
     */
    public static class CrewGroupCost {
        @SerializedName("crew_group_id")
        private int crewGroupId;
        @SerializedName("cost")
        private double cost;
        @SerializedName("duration_min")
        private int durationMin;
        @SerializedName("route")
        private MapGeoPosition[] route;
        @SerializedName("tariff_kind")
        private TariffKind tariffKind;
        /**
         * The cost when the order is combined with another one on the way; 0 when not offered.
         */
        @SerializedName("combined_order_cost")
        private double combinedOrderCost;

        public CrewGroupCost() {
        }

        public CrewGroupCost(int crewGroupId, double cost, int durationMin) {
            this.crewGroupId = crewGroupId;
            this.cost = cost;
            this.durationMin = durationMin;
        }

        public int getCrewGroupId() {
            return crewGroupId;
        }

        public double getCost() {
            return cost;
        }

        public void setCost(double cost) {
            this.cost = cost;
        }

        public int getDurationMin() {
            return durationMin;
        }

        public MapGeoPosition[] getRoute() {
            return route;
        }

        public void setRoute(MapGeoPosition[] route) {
            this.route = route;
        }

        /**
         * NORMAL when the backend named none.
         */
        public TariffKind getTariffKind() {
            return tariffKind != null ? tariffKind : TariffKind.NORMAL;
        }

        public double getCombinedOrderCost() {
            return combinedOrderCost;
        }
    }

    /**
     * An estimate with no crew groups and no route.
     */
    public OrderPreliminaryInfo() {
    }

    public OrderPreliminaryInfo(List<CrewGroupCost> crewGroups, MapGeoPosition[] route, double distance) {
        this.crewGroups = crewGroups;
        this.route = route;
        this.distance = distance;
    }

    /**
     * Never null.
     */
    public List<CrewGroupCost> getCostItem() {
        if (crewGroups == null) {
            crewGroups = new ArrayList<>();
        }
        return crewGroups;
    }

    public MapGeoPosition[] getRoute() {
        return route;
    }

    public double getDistance() {
        return distance;
    }

    public boolean isPrize() {
        return prize;
    }

    /**
     * The estimate of the given crew type. A type that was not priced (or null) gets an estimate
     * of cost 0 and no duration, so callers can read it without a check.
     */
    public CrewGroupCost getCostForCrewGroup(CrewType type) {
        CrewGroupCost found = findCrewGroup(type);
        if (found != null) {
            return found;
        }
        Integer id = type != null ? type.getCrewTypeId() : null;
        return new CrewGroupCost(id != null ? id : -1, 0.0, 0);
    }

    /**
     * Minutes, 0 when the type was not priced.
     */
    public int getDurationMinByCrewGroup(CrewType type) {
        CrewGroupCost found = findCrewGroup(type);
        return found != null ? found.getDurationMin() : 0;
    }

    /**
     * The crew group's own route, else the order's route. Null when neither is known.
     */
    public MapGeoPosition[] getRouteByCrewGroup(CrewType type) {
        CrewGroupCost found = findCrewGroup(type);
        if (found != null && found.getRoute() != null && found.getRoute().length > 0) {
            return found.getRoute();
        }
        return route;
    }

    /**
     * Drops the order's route and every crew group's route; costs and durations stay.
     */
    public void clearRoute() {
        route = null;
        if (crewGroups != null) {
            for (CrewGroupCost group : crewGroups) {
                if (group != null) {
                    group.setRoute(null);
                }
            }
        }
    }

    private CrewGroupCost findCrewGroup(CrewType type) {
        if (type == null || type.getCrewTypeId() == null || crewGroups == null) {
            return null;
        }
        int id = type.getCrewTypeId();
        for (CrewGroupCost group : crewGroups) {
            if (group != null && group.getCrewGroupId() == id) {
                return group;
            }
        }
        return null;
    }
}
