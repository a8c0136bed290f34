package mainthread;

import io.reactivex.Scheduler;
import io.reactivex.android.schedulers.AndroidSchedulers;

/**
 * The scheduler of the UI thread.
 */
public abstract class MainScheduler {
    public static Scheduler get() {
        return AndroidSchedulers.mainThread();
    }
}
