package references;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.zenrenix.taxophone.provider.client_info_provider.models.ClientInfo;
import com.zenrenix.taxophone.provider.crews_provider.models.CrewInfo;
import com.zenrenix.taxophone.provider.order_provider.internal.OrderHelper;

import java.util.List;
import java.util.concurrent.TimeUnit;

import api.ApiClient;
import client.ClientInfoManager;
import crews.CrewsManager;
import io.reactivex.Flowable;
import io.reactivex.Single;
import settings.AppSettings;

/**
 * The account's reference data the main screen shows: the client's own account, and the crews
 * on the map around the pickup, reloaded every 15 seconds.
 */
public class ReferenceDataProvider {

    public static final long CREWS_PERIOD_SECONDS = 15L;

    private static ReferenceDataProvider instance;
    private final Gson gson = new Gson();

    public static synchronized ReferenceDataProvider getInstance() {
        if (instance == null) {
            instance = new ReferenceDataProvider();
        }
        return instance;
    }

    /**
     * The client's account as the backend has it now; it becomes the active client.
     */
    public Flowable<ClientInfo> observeAccountObjects() {
        return Single.fromCallable(() -> {
            JsonElement data = OrderHelper.readData(ApiClient.getInstance().getClientInfo(AppSettings.getInstance().getToken()));
            ClientInfo info = gson.fromJson(data, ClientInfo.class);
            if (info == null) {
                throw new IllegalStateException("no client info");
            }
            ClientInfoManager.getInstance().setActiveClient(info);
            return info;
        }).toFlowable();
    }

    /**
     * The crews around the pickup (CrewsManager's), now and then every CREWS_PERIOD_SECONDS.
     */
    public Flowable<List<CrewInfo>> observeCrews() {
        return Flowable.interval(0L, CREWS_PERIOD_SECONDS, TimeUnit.SECONDS)
                .onBackpressureDrop()
                .concatMapSingle(tick -> Single.fromCallable(CrewsManager.getInstance()::fetchCrews));
    }
}
