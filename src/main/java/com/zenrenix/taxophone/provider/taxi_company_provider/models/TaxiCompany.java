package com.zenrenix.taxophone.provider.taxi_company_provider.models;

import com.google.gson.annotations.SerializedName;

/**
 * What the "about the company" screen shows of a taxi service: its site, mail, logo, phones and
 * description.
 */
public class TaxiCompany {

    @SerializedName("url")
    private String url;
    @SerializedName("email")
    private String email;
    @SerializedName("icon_path")
    private String iconPath;
    /**
     * One or more numbers, separated by commas, semicolons or line breaks.
     */
    @SerializedName("phone")
    private String phone;
    /**
     * Plain text or HTML.
     */
    @SerializedName("description")
    private String description;
    /**
     * Whether the dispatcher calls the client back instead of the client calling.
     */
    @SerializedName("call_back_enabled")
    private boolean callBackEnabled;
    /**
     * The company's messenger links; null when it gives none.
     */
    @SerializedName("chats")
    private ChatsLinks chats;

    public String getUrl() {
        return url;
    }

    public String getEmail() {
        return email;
    }

    public String getIconPath() {
        return iconPath;
    }

    public String getPhone() {
        return phone;
    }

    public String getDescription() {
        return description;
    }

    public boolean isCallBackEnabled() {
        return callBackEnabled;
    }

    public ChatsLinks getChats() {
        return chats;
    }
}
