package startup;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * The last check before the main screen starts its work: the app cannot start while the device
 * has no network, since everything it shows comes from the taxi service.
 */
public class StartupGuard {

    private static StartupGuard instance;

    public static synchronized StartupGuard getInstance() {
        if (instance == null) {
            instance = new StartupGuard();
        }
        return instance;
    }

    /**
     * True when the start must stop: there is no connected network.
     */
    public boolean check(Context context) {
        ConnectivityManager connectivity = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (connectivity == null) {
            return false;
        }
        NetworkInfo network = connectivity.getActiveNetworkInfo();
        return network == null || !network.isConnected();
    }
}
