package newsfeed;

import java.util.Calendar;
import java.util.Date;

import preferences.PreferenceStorage;

/**
 * The service's news and the app's guides as the news screen shows them: whether there is news
 * for a day, and whether the guides are still to be shown. The days with news and the shown
 * guides are kept between launches.
 */
public class NewsFeed {

    private static final String KEY_NEWS_DAY = "news_last_day";
    private static final String KEY_NEWS_SEEN_DAY = "news_seen_day";
    private static final String KEY_GUIDES_COUNT = "guides_count";
    private static final String KEY_GUIDES_SHOWN = "guides_shown";

    private static NewsFeed instance;

    public static synchronized NewsFeed getInstance() {
        if (instance == null) {
            instance = new NewsFeed();
        }
        return instance;
    }

    /**
     * Notes the day of the latest news item, as "yyyyMMdd".
     */
    public void setLatestNewsDate(Date date) {
        PreferenceStorage.putLong(KEY_NEWS_DAY, dayOf(date));
    }

    /**
     * True when the latest news item is from the given day.
     */
    public boolean hasNewsFor(Date date) {
        long latest = PreferenceStorage.getLong(KEY_NEWS_DAY, 0L);
        return latest != 0L && latest == dayOf(date);
    }

    /**
     * True when there is news for the day that the user has not opened on that day yet.
     */
    public boolean isAvailable(Date date) {
        return hasNewsFor(date) && PreferenceStorage.getLong(KEY_NEWS_SEEN_DAY, 0L) != dayOf(date);
    }

    /**
     * Notes that the news of the day was opened.
     */
    public void markSeen(Date date) {
        PreferenceStorage.putLong(KEY_NEWS_SEEN_DAY, dayOf(date));
    }

    public void setGuidesCount(int count) {
        PreferenceStorage.putLong(KEY_GUIDES_COUNT, count);
    }

    public boolean hasGuides() {
        return PreferenceStorage.getLong(KEY_GUIDES_COUNT, 0L) > 0L;
    }

    /**
     * The guides are shown once.
     */
    public boolean canShowGuides() {
        return !PreferenceStorage.getBoolean(KEY_GUIDES_SHOWN, false);
    }

    public void setGuidesShown() {
        PreferenceStorage.putBoolean(KEY_GUIDES_SHOWN, true);
    }

    private static long dayOf(Date date) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        return calendar.get(Calendar.YEAR) * 10000L + (calendar.get(Calendar.MONTH) + 1) * 100L
                + calendar.get(Calendar.DAY_OF_MONTH);
    }
}
