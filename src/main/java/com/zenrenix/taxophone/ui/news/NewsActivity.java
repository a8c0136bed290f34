/*
 * Shows one line of text that says whether NewsFeed has news for the current date, then marks that
 * date as seen. The start method packs the opener's choices into intent extras, under the keys
 * declared here.
 */
package com.zenrenix.taxophone.ui.news;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.zenrenix.taxophone.R;

import java.util.Date;

import newsfeed.NewsFeed;

/**
 * The service's news. Opening it marks the day's news as seen.
 */
public class NewsActivity extends AppCompatActivity {

    public static final String EXTRA_FROM_MAIN = "from_main";
    public static final String EXTRA_NEWS_ID = "news_id";
    public static final String EXTRA_POSITION = "position";
    public static final String EXTRA_TODAY_ONLY = "today_only";

    /**
     * newsId and position are -1 for the list from its start; todayOnly shows just the day's
     * news.
     */
    public static void start(Context context, boolean fromMain, int newsId, int position, boolean todayOnly) {
        // Each extra is written under its public key, so readers of the intent can use the same
        // constants.
        Intent intent = new Intent(context, NewsActivity.class)
                .putExtra(EXTRA_FROM_MAIN, fromMain)
                .putExtra(EXTRA_NEWS_ID, newsId)
                .putExtra(EXTRA_POSITION, position)
                .putExtra(EXTRA_TODAY_ONLY, todayOnly);
        // A non-activity context needs FLAG_ACTIVITY_NEW_TASK to start an activity.
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(R.string.news_title);
        // One Date serves both the check and the mark, so both refer to the same moment.
        Date today = new Date();
        TextView text = new TextView(this);
        // The check runs before markSeen below, so the text reflects the state from before this
        // screen was opened.
        text.setText(NewsFeed.getInstance().hasNewsFor(today) ? R.string.news_today : R.string.news_none);
        setContentView(text);
        NewsFeed.getInstance().markSeen(today);
    }
}
