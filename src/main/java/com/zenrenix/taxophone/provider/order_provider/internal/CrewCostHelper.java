package com.zenrenix.taxophone.provider.order_provider.internal;

import com.zenrenix.taxophone.provider.crew_types_provider.models.CrewType;

import df.MathUtils;
import features.FeatureFlags;

/**
 * How the estimated cost of a crew type is shown, by the taxi service's cost display mode:
 * "exact", "fixed" (the price is final), "minimal" (a "from" price), "approximate" (about) or
 * "hidden".
 */
public class CrewCostHelper {
    private static final String FIXED = "fixed";
    private static final String MINIMAL = "minimal";
    private static final String APPROXIMATE = "approximate";
    private static final String HIDDEN = "hidden";

    private static boolean isMode(String mode) {
        return mode.equals(FeatureFlags.getCostDisplayMode());
    }

    public boolean isCostHidden() {
        return isMode(HIDDEN);
    }

    /**
     * A cost is shown for a known crew type unless costs are hidden.
     */
    public boolean isCostVisible(CrewType type) {
        return type != null && !isCostHidden();
    }

    public boolean isFixedCost(CrewType type) {
        return type != null && isMode(FIXED);
    }

    public boolean isMinimalCost(CrewType type) {
        return type != null && isMode(MINIMAL);
    }

    public boolean isCostApproximate(CrewType type) {
        return type != null && isMode(APPROXIMATE);
    }

    /**
     * The cost to show, rounded to kopecks; 0 when no cost is shown for the type.
     */
    public double getCost(double cost, CrewType type) {
        if (!isCostVisible(type)) {
            return 0.0;
        }
        return MathUtils.round(cost, 2);
    }
}
