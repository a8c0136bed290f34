package com.zenrenix.taxophone.provider.taxi_company_provider.models;

import com.google.gson.annotations.SerializedName;

/**
 * How a taxi company can be reached: its phone and mail, and a link (or number) per messenger.
 * A missing or empty value means the company is not reachable that way.
 */
public class ChatsLinks {
    @SerializedName("phone")
    private String phone;
    @SerializedName("mail")
    private String mail;
    @SerializedName("whatsapp")
    private String whatsAppChat;
    @SerializedName("viber")
    private String viberChat;
    @SerializedName("vk")
    private String vkChat;
    @SerializedName("telegram")
    private String telegramChat;
    @SerializedName("ok")
    private String okChat;
    @SerializedName("instagram")
    private String instagramChat;
    @SerializedName("facebook")
    private String facebookChat;

    public String getPhone() {
        return phone;
    }

    public void setPhone(String phone) {
        this.phone = phone;
    }

    public String getMail() {
        return mail;
    }

    public void setMail(String mail) {
        this.mail = mail;
    }

    public String getWhatsAppChat() {
        return whatsAppChat;
    }

    public String getViberChat() {
        return viberChat;
    }

    public String getVkChat() {
        return vkChat;
    }

    public String getTelegramChat() {
        return telegramChat;
    }

    public String getOkChat() {
        return okChat;
    }

    public String getInstagramChat() {
        return instagramChat;
    }

    public String getFacebookChat() {
        return facebookChat;
    }
}
