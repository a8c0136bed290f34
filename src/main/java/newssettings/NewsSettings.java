package newssettings;

import io.reactivex.Observable;
import io.reactivex.subjects.BehaviorSubject;
import preferences.PreferenceStorage;

/**
 * Whether the user wants the service's news, and how many news items of each source are unread.
 * The counts are kept between launches; observers get each change of the total.
 */
public class NewsSettings {

    private static final String KEY_ENABLED = "news_enabled";
    private static final String KEY_UNREAD = "news_unread_";
    private static final String KEY_SOURCE = "news_last_source";

    private static NewsSettings instance;
    private final BehaviorSubject<Integer> unreadCount = BehaviorSubject.create();

    public static synchronized NewsSettings getInstance() {
        if (instance == null) {
            instance = new NewsSettings();
        }
        return instance;
    }

    public boolean isEnabled() {
        return PreferenceStorage.getBoolean(KEY_ENABLED, true);
    }

    public void setEnabled(boolean enabled) {
        PreferenceStorage.putBoolean(KEY_ENABLED, enabled);
    }

    /**
     * Unread items of the news source; 0 for an unknown or empty source.
     */
    public long getUnreadCount(String sourceId) {
        if (sourceId == null || sourceId.isEmpty()) {
            return 0L;
        }
        return PreferenceStorage.getLong(KEY_UNREAD + sourceId, 0L);
    }

    /**
     * Stores the source's unread count and tells the observers.
     */
    public void setUnreadCount(String sourceId, long count) {
        if (sourceId == null || sourceId.isEmpty()) {
            return;
        }
        PreferenceStorage.putLong(KEY_UNREAD + sourceId, Math.max(0L, count));
        PreferenceStorage.putString(KEY_SOURCE, sourceId);
        unreadCount.onNext((int) Math.max(0L, count));
    }

    /**
     * The unread count of the last source set, then every change of it.
     */
    public Observable<Integer> observeUnreadCount() {
        if (!unreadCount.hasValue()) {
            unreadCount.onNext((int) getUnreadCount(PreferenceStorage.getString(KEY_SOURCE)));
        }
        return unreadCount;
    }
}
