package com.zenrenix.taxophone.provider.special_transport_provider.internal;

import com.zenrenix.taxophone.provider.order_provider.models.order_models.UncreatedOrder;
import com.zenrenix.taxophone.provider.special_transport_provider.models.CarsForOrderBundle;
import com.zenrenix.taxophone.provider.special_transport_provider.models.CreateOrderBundleRequest;
import com.zenrenix.taxophone.provider.special_transport_provider.models.CreateOrderBundleResponse;
import com.zenrenix.taxophone.provider.special_transport_provider.models.JaldaToOrder;
import com.zenrenix.taxophone.provider.special_transport_provider.models.OrderBundle;
import com.zenrenix.taxophone.provider.special_transport_provider.models.bundles_history.BundlesHistoryItem;

import api.ApiClient;
import settings.AppSettings;

import java.io.IOException;
import java.util.List;

/**
 * Server requests on special transport bundles and their orders. Every method blocks, so it is
 * called from a background thread.
 */
public class JaldaToManager {

    /**
     * ГЕТ - доступен ли спецтранспорт клиенту
     */
    public Boolean checkAvailability(String authToken, String vtmKey) throws IOException {
        return JaldaToUtils.bodyOf(ApiClient.getInstance().checkJaldaToAvailability(authToken, vtmKey),
                "проверки доступности спецтранспорта");
    }

    /**
     * ПОСТ - создание наряда из заказа, выбранного вида работ и машин
     */
    public CreateOrderBundleResponse createOrderBundle(String authToken, UncreatedOrder order,
                                                       CarsForOrderBundle cars) throws IOException {
        CreateOrderBundleRequest request = new CreateOrderBundleRequest(order, cars);
        return JaldaToUtils.bodyOf(ApiClient.getInstance().createOrderBundle(authToken, request),
                "создания наряда");
    }

    /**
     * ПОСТ - вызов водителя заказа наряда. Throws when there is no order or the server refuses.
     */
    public void syncOrder(JaldaToOrder order) throws IOException {
        if (order == null) {
            throw new IOException("parameter error");
        }
        String authToken = AppSettings.getInstance().getToken();
        JaldaToUtils.checkSuccessful(ApiClient.getInstance().requestJaldaToDriverCall(authToken, order.getId()),
                "вызова водителя");
    }

    /**
     * ПОСТ - отмена заказа наряда
     * @return whether the server cancelled the order
     */
    public Boolean cancelOrder(JaldaToOrder order, String authToken) throws IOException {
        return JaldaToUtils.bodyOf(ApiClient.getInstance().cancelJaldaToOrder(authToken, order.getId()),
                "отмены заказа наряда");
    }

    /**
     * ГЕТ - наряды клиента
     */
    public List<OrderBundle> fetchBundles(String authToken, String vtmKey) throws IOException {
        return JaldaToUtils.bodyOf(ApiClient.getInstance().getOrderBundles(authToken, vtmKey),
                "загрузки нарядов");
    }

    /**
     * ГЕТ - история нарядов
     * @param requestNumber number of this request, increasing with every history load
     */
    public List<BundlesHistoryItem> fetchHistory(int requestNumber, String authToken, String vtmKey)
            throws IOException {
        return JaldaToUtils.bodyOf(ApiClient.getInstance().getOrderBundlesHistory(authToken, requestNumber, vtmKey),
                "загрузки истории нарядов");
    }

    /**
     * ГЕТ - заказы наряда
     */
    public List<JaldaToOrder> fetchBundleOrders(long orderBundleId, String authToken, String vtmKey)
            throws IOException {
        return JaldaToUtils.bodyOf(ApiClient.getInstance().getOrderBundleOrders(authToken, orderBundleId, vtmKey),
                "загрузки заказов наряда");
    }


    /**
     * ПОСТ - завершение заказа наряда (the client is out of the car)
     * @return whether the server finished the order
     */
    public Boolean finishOrder(JaldaToOrder order, String authToken) throws IOException {
        return JaldaToUtils.bodyOf(ApiClient.getInstance().finishJaldaToOrder(authToken, order.getId()),
                "завершения заказа наряда");
    }
}
