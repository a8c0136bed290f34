package com.zenrenix.taxophone.provider.order_provider.models.order_models;

import com.google.gson.annotations.SerializedName;

/**
 * One message of the chat between the client and the driver of an order.
 */
public class ChatMessage {

    public enum Status {
        /**
         * Shown in the list while the app is still sending it.
         */
        @SerializedName("sending") SENDING,
        @SerializedName("sent") SENT,
        @SerializedName("delivered") DELIVERED,
        @SerializedName("read") READ
    }

    public enum SenderType {
        @SerializedName("client") CLIENT,
        @SerializedName("driver") DRIVER,
        @SerializedName("operator") OPERATOR
    }

    @SerializedName("id")
    private long id;
    @SerializedName("text")
    private String text;
    @SerializedName("status")
    private Status status;
    @SerializedName("sender_type")
    private SenderType senderType;
    @SerializedName("receiver_type")
    private SenderType receiverType;
    /**
     * yyyyMMddHHmmss, in the departure's zone.
     */
    @SerializedName("time")
    private String time;

    public ChatMessage() {
    }

    public ChatMessage(String text) {
        this.text = text;
    }

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public String getText() {
        return text;
    }

    public Status getStatus() {
        return status;
    }

    public void setStatus(Status status) {
        this.status = status;
    }

    public SenderType getSenderType() {
        return senderType;
    }

    public void setSenderType(SenderType senderType) {
        this.senderType = senderType;
    }

    public SenderType getReceiverType() {
        return receiverType;
    }

    public void setReceiverType(SenderType receiverType) {
        this.receiverType = receiverType;
    }

    public String getTime() {
        return time;
    }

    public void setTime(String time) {
        this.time = time;
    }

    /**
     * Messages are the same when their ids are, so a message whose status changed is still found
     * in the list.
     */
    @Override
    public boolean equals(Object other) {
        if (this == other) return true;
        if (!(other instanceof ChatMessage)) return false;
        return id == ((ChatMessage) other).id;
    }

    @Override
    public int hashCode() {
        return Long.valueOf(id).hashCode();
    }
}
