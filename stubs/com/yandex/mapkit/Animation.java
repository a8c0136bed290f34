package com.yandex.mapkit;

/**
 * Stand-in for Yandex MapKit's {@code Animation} (MapKit is not served by Maven Central): how a
 * camera move is played, with its duration in seconds.
 */
public class Animation {
    public enum Type {
        SMOOTH,
        LINEAR
    }

    private final Type type;
    private final float duration;

    public Animation(Type type, float duration) {
        this.type = type;
        this.duration = duration;
    }

    public Type getType() {
        return type;
    }

    /**
     * In seconds.
     */
    public float getDuration() {
        return duration;
    }
}
