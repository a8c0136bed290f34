package com.zenrenix.taxophone.provider.order_provider.internal;

import com.zenrenix.taxophone.provider.crews_provider.models.CrewInfo;
import com.zenrenix.taxophone.provider.order_provider.models.order_models.CreatedOrder;

import java.io.IOException;

import api.ApiClient;
import app.order.OrderController;
import settings.AppSettings;

/**
 * Requests about the active order that the client makes from the crew screens.
 */
public class OrderRequestHelper {

    /**
     * Asks the server to give the active order to the crew the client picked. true once it did;
     * false when there is no active order or no picked crew.
     */
    public Boolean assignCrew() throws IOException {
        CreatedOrder order = OrderController.getInstance().getActiveOrder();
        CrewInfo crew = OrderController.getInstance().getSelectedCrew();
        if (order == null || crew == null) {
            return false;
        }
        OrderHelper.readData(ApiClient.getInstance()
                .assignCrew(AppSettings.getInstance().getToken(), order.getOrderId(), crew.getId()));
        return true;
    }
}
