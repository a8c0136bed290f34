package com.zenrenix.taxophone.provider.cached_parameters_repository.model;

import com.google.gson.annotations.SerializedName;

/**
 * Data the app keeps between launches, stamped with the time it was received. A copy is valid
 * for a day; an older one must be loaded again before the app relies on it.
 */
public abstract class CacheableData {

    /**
     * How long a cached copy stays valid: 24 hours.
     */
    public static final long MAX_AGE_MILLIS = 24L * 60L * 60L * 1000L;

    @SerializedName("received_at")
    private long receivedAt;

    protected CacheableData() {
        this.receivedAt = System.currentTimeMillis();
    }

    public long getReceivedAt() {
        return receivedAt;
    }

    public void setReceivedAt(long receivedAt) {
        this.receivedAt = receivedAt;
    }

    /**
     * True while the copy is younger than MAX_AGE_MILLIS. A time in the future (a clock moved
     * back) counts as not valid.
     */
    public boolean isValid() {
        long age = System.currentTimeMillis() - receivedAt;
        return age >= 0 && age < MAX_AGE_MILLIS;
    }

    /**
     * A missing copy is never valid.
     */
    public static boolean isCachedDataValid(CacheableData data) {
        return data != null && data.isValid();
    }

    /** How far the kept copy was looked at in this run. */
    public enum CacheDataType {
        /** Seen to be fresh enough, so it is used without loading again. */
        CACHE_CHECKED
    }

    @SerializedName("cache_state")
    private CacheDataType cacheState;

    public void setCacheState(CacheDataType cacheState) {
        this.cacheState = cacheState;
    }
}
