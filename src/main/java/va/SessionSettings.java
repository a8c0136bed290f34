package va;

import session.SessionManager;

/**
 * Whether a session with the backend is open: the app has a user key for this launch.
 */
public class SessionSettings {

    private static SessionSettings instance;

    public static synchronized SessionSettings getInstance() {
        if (instance == null) {
            instance = new SessionSettings();
        }
        return instance;
    }

    public boolean hasSession() {
        String userKey = SessionManager.getInstance().getUserKey();
        return userKey != null && !userKey.isEmpty();
    }
}
