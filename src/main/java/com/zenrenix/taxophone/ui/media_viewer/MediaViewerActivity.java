/*
 * Plays the video at the URL passed in the intent extra, in a VideoView with the platform
 * MediaController for playback controls. The opener's callback sits in a static field: start sets
 * it, and finish runs it and then clears it.
 */
package com.zenrenix.taxophone.ui.media_viewer;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.widget.MediaController;
import android.widget.VideoView;

import androidx.appcompat.app.AppCompatActivity;

import com.zenrenix.taxophone.R;
import com.zenrenix.taxophone.ui.orders_history.OrdersHistoryActivity;

/**
 * Plays a video of an order full screen; closing it runs the callback the opener gave.
 */
public class MediaViewerActivity extends AppCompatActivity {
    private static final String EXTRA_URL = "url";
    /** One callback, as OrdersHistoryActivity keeps its own; run once when the viewer closes. */
    private static OrdersHistoryActivity.FinishCallback finishCallback;

    public static void start(Context context, OrdersHistoryActivity.FinishCallback callback, String url) {
        // With a null context or URL nothing starts and the stored callback is left as it was.
        if (context == null || url == null) {
            return;
        }
        // Static, so a later start replaces a callback that has not run yet.
        finishCallback = callback;
        context.startActivity(new Intent(context, MediaViewerActivity.class).putExtra(EXTRA_URL, url));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_media_viewer);
        VideoView video = findViewById(R.id.media_viewer_video);
        video.setMediaController(new MediaController(this));
        video.setVideoURI(Uri.parse(getIntent().getStringExtra(EXTRA_URL)));
        video.start();
    }

    @Override
    public void finish() {
        // Runs only through finish(), and clearing it keeps a repeated finish from calling it
        // twice.
        if (finishCallback != null) {
            finishCallback.onFinish();
            finishCallback = null;
        }
        super.finish();
    }
}
