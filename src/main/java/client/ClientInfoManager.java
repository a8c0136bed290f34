package client;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.zenrenix.taxophone.provider.client_info_provider.models.ClientInfo;

import java.util.LinkedHashMap;
import java.util.Map;

import preferences.PreferenceStorage;
import java.util.ArrayList;
import java.util.List;
import settings.AppSettings;

/**
 * The clients known on this device (a user can act for several, e.g. a company and himself) and
 * the active one. The active client is kept in the preferences as JSON, so it survives a restart.
 */
public class ClientInfoManager {
    private static final String ACTIVE_CLIENT = "client_info_active";

    private static ClientInfoManager instance;

    private final Map<Integer, ClientInfo> clients = new LinkedHashMap<>();
    private ClientInfo clientInfo;
    private boolean restored;

    public static synchronized ClientInfoManager getInstance() {
        if (instance == null) {
            instance = new ClientInfoManager();
        }
        return instance;
    }

    /**
     * The active client, null when none is known.
     */
    public synchronized ClientInfo getClientInfo() {
        if (clientInfo == null && !restored) {
            restored = true;
            String json = PreferenceStorage.getString(ACTIVE_CLIENT);
            if (!json.isEmpty()) {
                try {
                    clientInfo = new Gson().fromJson(json, ClientInfo.class);
                } catch (JsonSyntaxException e) {
                    clientInfo = null;
                }
                if (clientInfo != null) {
                    clients.put(clientInfo.getId(), clientInfo);
                }
            }
        }
        return clientInfo;
    }

    /**
     * Makes the client active and known.
     */
    public synchronized void setActiveClient(ClientInfo info) {
        if (info == null) {
            clearClientInfo();
            return;
        }
        clients.put(info.getId(), info);
        clientInfo = info;
        restored = true;
        PreferenceStorage.putString(ACTIVE_CLIENT, new Gson().toJson(info));
    }

    public synchronized boolean hasClient(int clientId) {
        getClientInfo();
        return clients.containsKey(clientId);
    }

    /**
     * Null when the client is not known.
     */
    public synchronized ClientInfo getClient(int clientId) {
        getClientInfo();
        return clients.get(clientId);
    }

    /**
     * Drops the active client, here and in the preferences.
     */
    public synchronized void clearClientInfo() {
        if (clientInfo != null) {
            clients.remove(clientInfo.getId());
        }
        clientInfo = null;
        restored = true;
        PreferenceStorage.remove(ACTIVE_CLIENT);
    }

    /**
     * After a bonus promo was used the bonus limit held is out of date: it reads 0 until the
     * client is loaded again.
     */
    public synchronized void resetBonusState() {
        ClientInfo info = getClientInfo();
        if (info != null) {
            info.setBonusMaxValue(0.0);
            PreferenceStorage.putString(ACTIVE_CLIENT, new Gson().toJson(info));
        }
    }

    /**
     * The active client's id, -1 when no client is active.
     */
    public synchronized int getActiveClientId() {
        ClientInfo info = getClientInfo();
        return info != null ? info.getId() : -1;
    }

    /**
     * Every client known on this device, the first one the user signed in as first; never null.
     */
    public synchronized List<ClientInfo> getClients() {
        getClientInfo();
        return new ArrayList<>(clients.values());
    }

    /**
     * The client the user signed in as: the first one known; null when none is.
     */
    public synchronized ClientInfo getMainClient() {
        getClientInfo();
        return clients.isEmpty() ? null : clients.values().iterator().next();
    }

    /**
     * The family member paying through the given gate account; null when none.
     */
    public synchronized ClientInfo getClientByOwnerId(String ownerId) {
        if (ownerId == null) {
            return null;
        }
        for (ClientInfo info : getClients()) {
            if (info != null && ownerId.equals(info.getPaymentGateOwnerId())) {
                return info;
            }
        }
        return null;
    }

    /**
     * A user is signed in (not a guest).
     */
    public boolean isLoggedIn() {
        return AppSettings.getInstance().isAuthorized();
    }

    /**
     * The active client's data is at hand.
     */
    public synchronized boolean isClientInfoLoaded() {
        return getClientInfo() != null;
    }

    /**
     * The active client's e-mail; null without one.
     */
    public synchronized String getEmail() {
        ClientInfo info = getClientInfo();
        return info != null ? info.getEmail() : null;
    }

    /**
     * Reads the client's account from the backend again; it becomes the active client.
     */
    public io.reactivex.Single<ClientInfo> loadClientInfo() {
        return references.ReferenceDataProvider.getInstance().observeAccountObjects().singleOrError();
    }
}
