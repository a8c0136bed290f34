package com.zenrenix.taxophone.view.view.select_crew;

import android.content.Context;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatTextView;

import java.util.Locale;
import java.util.concurrent.TimeUnit;

import io.reactivex.Flowable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;

/**
 * Counts seconds down to zero, showing them as m:ss.
 */
public class TimerTextView extends AppCompatTextView {

    private Disposable disposable;

    public TimerTextView(Context context) {
        this(context, null);
    }

    public TimerTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Starts the count from the given seconds (a negative count shows 0:00), replacing a count
     * under way.
     */
    public void setActualDuration(long seconds) {
        if (disposable != null) {
            disposable.dispose();
        }
        long start = Math.max(0, seconds);
        showSeconds(start);
        disposable = Flowable.interval(1, TimeUnit.SECONDS)
                .take(start)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(tick -> showSeconds(start - tick - 1));
    }

    /**
     * The running count, disposed to stop it; null before setActualDuration.
     */
    public Disposable getDisposable() {
        return disposable;
    }

    private void showSeconds(long seconds) {
        setText(String.format(Locale.US, "%d:%02d", seconds / 60, seconds % 60));
    }
}
