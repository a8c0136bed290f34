package schedulers;

import io.reactivex.Scheduler;
import io.reactivex.schedulers.Schedulers;

/**
 * The scheduler for network and storage work.
 */
public abstract class IoScheduler {
    public static Scheduler get() {
        return Schedulers.io();
    }
}
