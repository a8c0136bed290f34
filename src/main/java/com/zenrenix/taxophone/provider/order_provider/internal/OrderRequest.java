package com.zenrenix.taxophone.provider.order_provider.internal;

import com.zenrenix.taxophone.provider.order_provider.models.order_models.UncreatedOrder;

/**
 * The order being sent and what the backend last said about it: a refusal code (0 while none
 * came) and whether the order may still be created as it is.
 */
public class OrderRequest {

    private final UncreatedOrder order;
    private final int refusalCode;
    private final boolean canCreate;

    public OrderRequest(UncreatedOrder order, int refusalCode, boolean canCreate) {
        this.order = order;
        this.refusalCode = refusalCode;
        this.canCreate = canCreate;
    }

    public UncreatedOrder getOrder() {
        return order;
    }

    /**
     * True while the backend has not refused the order: it went through, or no answer came.
     */
    public boolean isSent() {
        return refusalCode == 0;
    }

    /**
     * The order may be sent again: there is one, and the backend's refusal allows creating it.
     */
    public boolean canRetry() {
        return order != null && canCreate;
    }
}
