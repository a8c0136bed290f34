package va;

import java.util.concurrent.TimeUnit;

import crews.CrewsManager;
import io.reactivex.Flowable;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;
import reporting.ErrorReporter;

/**
 * Keeps the crews on the map fresh while the main screen is shown: reloads them every 15 seconds
 * from startRefresh until stopRefresh.
 */
public class RefreshController {

    public static final long REFRESH_PERIOD_SECONDS = 15L;

    private static RefreshController instance;
    private Disposable refresh;

    public static synchronized RefreshController getInstance() {
        if (instance == null) {
            instance = new RefreshController();
        }
        return instance;
    }

    /**
     * Starts at once; a refresh already running is kept.
     */
    public synchronized void startRefresh() {
        if (refresh != null && !refresh.isDisposed()) {
            return;
        }
        refresh = Flowable.interval(0L, REFRESH_PERIOD_SECONDS, TimeUnit.SECONDS, Schedulers.io())
                .subscribe(tick -> CrewsManager.getInstance().load(), ErrorReporter.getInstance()::report);
    }

    public synchronized void stopRefresh() {
        if (refresh != null) {
            refresh.dispose();
            refresh = null;
        }
    }

    public synchronized boolean isRefreshing() {
        return refresh != null && !refresh.isDisposed();
    }
}
