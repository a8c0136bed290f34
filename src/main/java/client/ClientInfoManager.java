package client;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.zenrenix.taxophone.provider.client_info_provider.models.ClientInfo;

import java.util.LinkedHashMap;
import java.util.Map;

import preferences.PreferenceStorage;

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
}
