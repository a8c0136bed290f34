package com.zenrenix.taxophone.provider.payment_provider.models;

import com.google.gson.annotations.SerializedName;

/**
 * The device a payment is made from, sent to the server as JSON.
 */
public class DeviceInfo {
    @SerializedName("device_name")
    private String deviceName;
    @SerializedName("os_version")
    private String osVersion;
    @SerializedName("transaction_id")
    private String transactionId;

    public DeviceInfo(String deviceName, String osVersion, String transactionId) {
        this.deviceName = deviceName;
        this.osVersion = osVersion;
        this.transactionId = transactionId;
    }

    public String getDeviceName() {
        return deviceName;
    }

    public String getOsVersion() {
        return osVersion;
    }

    public String getTransactionId() {
        return transactionId;
    }

    /**
     * No device: for gateways that need none.
     */
    public static DeviceInfo getEmpty() {
        return new DeviceInfo("", "", "");
    }
}
