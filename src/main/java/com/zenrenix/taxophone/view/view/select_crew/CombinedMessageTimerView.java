/*
 * Shows a formatted elapsed time inside a string resource and rewrites it about once a second on
 * the main thread. start records the clock and draws at once. Each tick posts the next one while
 * running is set. stop, or detaching from the window, clears the flag and the pending post.
 */
package com.zenrenix.taxophone.view.view.select_crew;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.Gravity;

import androidx.appcompat.widget.AppCompatTextView;

import com.zenrenix.taxophone.R;

import java.util.Locale;

/**
 * Shown during an automatic crew search: the search message with the time it has run, as
 * "mm:ss", counting every second from start until stop.
 */
public class CombinedMessageTimerView extends AppCompatTextView {

    private static final long TICK = 1000;

    /**
     * Tick posts go to the main looper, so the delayed onTick calls may touch the view.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable tick = this::onTick;
    private long startedAt;
    private boolean running;

    public CombinedMessageTimerView(Context context) {
        this(context, null);
    }

    public CombinedMessageTimerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setGravity(Gravity.CENTER);
    }

    /**
     * Starts counting from zero; a running timer starts over.
     */
    public void start() {
        // Removing a pending tick before restarting keeps two tick chains from running, which
        // would post twice per second.
        handler.removeCallbacks(tick);
        // elapsedRealtime keeps counting through deep sleep and ignores wall-clock changes, so the
        // count follows real time.
        startedAt = SystemClock.elapsedRealtime();
        running = true;
        onTick();
    }

    public void stop() {
        running = false;
        handler.removeCallbacks(tick);
    }

    public boolean isRunning() {
        return running;
    }

    private void onTick() {
        // Integer division floors the value: 61999 ms gives 61 s, shown as "01:01". Minutes are
        // not wrapped, so 100 minutes shows as "100:00".
        long seconds = (SystemClock.elapsedRealtime() - startedAt) / 1000;
        String time = String.format(Locale.US, "%02d:%02d", seconds / 60, seconds % 60);
        setText(getContext().getString(R.string.combined_message_timer_text, time));
        // After stop, a tick that is already running still redraws once but posts nothing more.
        if (running) {
            handler.postDelayed(tick, TICK);
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        // Stopping here removes the pending post, so the handler no longer holds this view.
        stop();
        super.onDetachedFromWindow();
    }
}
