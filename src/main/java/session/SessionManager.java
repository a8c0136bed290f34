package session;

import android.text.TextUtils;

import com.zenrenix.taxophone.provider.vtm_group_provider.models.CityInfo;

import app.vtm.VtmGroupManager;
import settings.AppSettings;

/**
 * The user's session in the chosen taxi service: who is signed in, which city is chosen and when
 * the dispatcher was asked to call back.
 */
public class SessionManager {
    private static SessionManager instance;

    public static synchronized SessionManager getInstance() {
        if (instance == null) {
            instance = new SessionManager();
        }
        return instance;
    }

    /**
     * The city chosen in the taxi service, null when none is chosen.
     */
    public CityInfo getCityInfo() {
        return VtmGroupManager.getInstance().findSelectedCity();
    }

    /**
     * The signed-in user's key on the server (the customer id); null when nobody is signed in.
     */
    public String getUserKey() {
        String customerId = AppSettings.getInstance().getCustomerId();
        return TextUtils.isEmpty(customerId) ? null : customerId;
    }

    /**
     * true while a dispatcher call-back time is stored for the current taxi service (the -1
     * marker counts as none).
     */
    public boolean hasStartTime() {
        Long time = VtmGroupManager.getInstance().getStartTime();
        return time != null && time != -1L;
    }

    /**
     * Stores the dispatcher call-back time (epoch ms) for the current taxi service, where the
     * call-back countdown reads it.
     */
    public void setStartTime(long time) {
        VtmGroupManager.getInstance().setStartTime(time);
    }
}
