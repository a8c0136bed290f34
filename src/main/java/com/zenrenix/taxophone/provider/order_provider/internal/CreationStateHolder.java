package com.zenrenix.taxophone.provider.order_provider.internal;

/**
 * What the server said when the order could not be created as it is (result code 135, an
 * attribute with a wrong value): its message and whether the order may still be created.
 */
public class CreationStateHolder {
    private int code;
    private String message;
    private boolean canCreateOrder;

    public int getCode() {
        return code;
    }

    public void setCode(int code) {
        this.code = code;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public boolean canCreateOrder() {
        return canCreateOrder;
    }

    public void setCanCreateOrder(boolean canCreateOrder) {
        this.canCreateOrder = canCreateOrder;
    }
}
