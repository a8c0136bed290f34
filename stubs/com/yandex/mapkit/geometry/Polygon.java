package com.yandex.mapkit.geometry;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Stand-in for Yandex MapKit's {@code Polygon} geometry (not served by Maven Central): an outer
 * ring and the holes cut out of it.
 */
public class Polygon {
    private final LinearRing outerRing;
    private final List<LinearRing> innerRings;

    public Polygon(LinearRing outerRing, List<LinearRing> innerRings) {
        this.outerRing = outerRing;
        this.innerRings = Collections.unmodifiableList(new ArrayList<>(innerRings));
    }

    public LinearRing getOuterRing() {
        return outerRing;
    }

    public List<LinearRing> getInnerRings() {
        return innerRings;
    }
}
