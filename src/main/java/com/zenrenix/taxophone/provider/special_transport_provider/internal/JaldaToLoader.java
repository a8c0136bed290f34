package com.zenrenix.taxophone.provider.special_transport_provider.internal;

import com.zenrenix.taxophone.provider.order_provider.models.order_models.UncreatedOrder;
import com.zenrenix.taxophone.provider.special_transport_provider.models.CarsForOrderBundle;
import com.zenrenix.taxophone.provider.special_transport_provider.models.CreateOrderBundleRequest;
import com.zenrenix.taxophone.provider.special_transport_provider.models.WorkType;

import api.ApiClient;
import app.jaldato.JaldaToController;
import app.order.OrderController;

import java.io.IOException;
import java.util.List;

/**
 * Loads the catalogues a special transport order is built from: work types and the cars offered
 * for the order
 */
public final class JaldaToLoader {

    private JaldaToLoader() {
    }

    /**
     * ГЕТ - виды работ спецтранспорта
     */
    public static List<WorkType> loadWorkTypes(String authToken, String vtmKey) throws IOException {
        return JaldaToUtils.bodyOf(ApiClient.getInstance().getOrderBundleTypes(authToken, vtmKey),
                "загрузки видов работ");
    }

    /**
     * ПОСТ - машины для наряда. The request is the uncreated order with the selected work type and
     * the cars chosen so far (none before the first load), in the form a bundle is created with,
     * so the server checks the very cars the user would order.
     */
    public static CarsForOrderBundle loadCars(String authToken, String vtmKey) throws IOException {
        UncreatedOrder order = OrderController.getInstance().getUncreatedOrder();
        CarsForOrderBundle chosenCars = JaldaToController.getInstance().getCars();
        CreateOrderBundleRequest request = new CreateOrderBundleRequest(order,
                chosenCars != null ? chosenCars : new CarsForOrderBundle());

        return JaldaToUtils.bodyOf(ApiClient.getInstance().getCarsForOrderBundle(authToken, vtmKey, request),
                "загрузки машин для наряда");
    }
}
