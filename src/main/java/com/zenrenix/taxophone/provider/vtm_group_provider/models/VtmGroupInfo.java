package com.zenrenix.taxophone.provider.vtm_group_provider.models;

import com.google.gson.annotations.SerializedName;

import java.util.List;

/**
 * The group of taxi services the app offers, as the backend gives it.
 */
public class VtmGroupInfo {
    @SerializedName("vtm_list")
    private List<VtmInfo> vtmList;
    @SerializedName("can_use_limited_mode")
    private boolean canUseLimitedMode;

    public List<VtmInfo> getVtmList() {
        return vtmList;
    }

    public boolean isCanUseLimitedMode() {
        return canUseLimitedMode;
    }

    /**
     * The group's options; null when the backend sent none.
     */
    @SerializedName("options")
    private Options options;

    public Options getOptions() {
        return options;
    }

    /**
     * Switches the backend sets for the whole group.
     */
    public static class Options {
        /** The app sends its analytics events (AnalyticsEvents, MetricaClient). */
        @SerializedName("use_yandex_metric")
        private boolean useYandexMetric;

        public boolean isUseYandexMetric() {
            return useYandexMetric;
        }
    }
}
