package costs;

import com.zenrenix.taxophone.provider.order_provider.internal.OrderHelper;

import api.ApiClient;
import io.reactivex.Single;
import settings.AppSettings;

/**
 * The cost of a created order as the server holds it now, a raise the client made included.
 */
public class OrderCostProvider {

    private static OrderCostProvider instance;

    public static synchronized OrderCostProvider getInstance() {
        if (instance == null) {
            instance = new OrderCostProvider();
        }
        return instance;
    }

    public Single<Double> loadCost(long orderId) {
        return Single.fromCallable(() -> OrderHelper.readData(
                ApiClient.getInstance().getOrderCost(AppSettings.getInstance().getToken(), orderId)).getAsDouble());
    }
}
