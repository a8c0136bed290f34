package com.zenrenix.taxophone.provider.payment_provider.models;

import com.google.gson.annotations.SerializedName;

/**
 * A tip for the driver of a finished order, paid through the gateway. While WAITING_CONFIRM the
 * client confirms it on the page at the confirmation path.
 */
public class TipsTransaction extends BaseTransaction {
    @SerializedName("confirmation_path")
    private String confirmationPath;

    public String getConfirmationPath() {
        return confirmationPath;
    }
}
