package base;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.zenrenix.taxophone.R;
import com.zenrenix.taxophone.view.activities.base.BaseActivity;

import java.util.concurrent.TimeUnit;

import app.jaldato.JaldaToController;
import app.order.OrderController;
import io.reactivex.Flowable;
import io.reactivex.Single;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;
import reporting.ErrorReporter;

/**
 * A screen about the client's running orders ("tasks"): while subscribed it refreshes the orders
 * every 10 seconds and tells the subclass whether any order still runs (handleTask) or none
 * does (handleNoTask). The content goes into a container, where a stub can cover it.
 */
public abstract class BaseTaskActivity extends BaseActivity {
    private static final long REFRESH_PERIOD_SECONDS = 10L;

    private ViewGroup contentContainer;
    private View stub;
    private Disposable tasksDisposable;
    private volatile boolean refreshing;

    /**
     * At least one order runs. Screens that show nothing of the running orders leave it be.
     */
    protected void handleTask() {
    }

    /**
     * No order runs.
     */
    protected void handleNoTask() {
    }

    /**
     * Puts the content view alone into the container with the id.
     */
    protected void attachContentView(int containerId, View content) {
        contentContainer = findViewById(containerId);
        if (content.getParent() instanceof ViewGroup) {
            ((ViewGroup) content.getParent()).removeView(content);
        }
        contentContainer.removeAllViews();
        contentContainer.addView(content, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
    }

    protected boolean isStubShown() {
        return stub != null && stub.getParent() != null;
    }

    /**
     * Covers the content with the "no orders" stub.
     */
    protected void showStub() {
        if (contentContainer == null || isStubShown()) {
            return;
        }
        if (stub == null) {
            stub = LayoutInflater.from(this).inflate(R.layout.view_task_stub, contentContainer, false);
        }
        contentContainer.addView(stub);
    }

    protected void hideStub() {
        if (isStubShown()) {
            ((ViewGroup) stub.getParent()).removeView(stub);
        }
    }

    /**
     * Starts the periodic refresh, the first one at once.
     */
    protected void subscribeTasks() {
        if (tasksDisposable != null && !tasksDisposable.isDisposed()) {
            return;
        }
        tasksDisposable = Flowable.interval(0L, REFRESH_PERIOD_SECONDS, TimeUnit.SECONDS)
                .onBackpressureDrop()
                .concatMapSingle(tick -> refreshTasks())
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(this::onTasksCounted, this::handleError);
    }

    protected void unsubscribeTasks() {
        if (tasksDisposable != null) {
            tasksDisposable.dispose();
            tasksDisposable = null;
        }
        refreshing = false;
    }

    /**
     * A refresh of the orders is under way.
     */
    public boolean isRefreshing() {
        return refreshing;
    }

    /**
     * Takes a failed refresh; true when handled. The base only reports it, and the refresh goes
     * on at the next period.
     */
    public boolean onError(Throwable e) {
        ErrorReporter.getInstance().report(e);
        return true;
    }

    /**
     * Refreshes the taxi orders and counts the running taxi and special transport orders. A
     * failed refresh goes to onError and counts the orders known before.
     */
    private Single<Integer> refreshTasks() {
        return OrderController.getInstance().refreshOrders()
                .doOnSubscribe(disposable -> refreshing = true)
                .doFinally(() -> refreshing = false)
                .onErrorComplete(error -> {
                    runOnUiThread(() -> handleError(error));
                    return true;
                })
                .toSingle(() -> OrderController.getInstance().getActiveOrdersCount()
                        + JaldaToController.getInstance().getOrdersCount());
    }

    private void onTasksCounted(int count) {
        if (count > 0) {
            handleTask();
        } else {
            handleNoTask();
        }
    }

    private void handleError(Throwable error) {
        if (!onError(error)) {
            ErrorReporter.getInstance().report(error);
        }
    }

    private View overlay;

    protected boolean isOverlayShown() {
        return overlay != null && overlay.getParent() != null;
    }

    /**
     * Dims the content with a layer that takes its touches.
     */
    protected void showOverlay() {
        if (contentContainer == null || isOverlayShown()) {
            return;
        }
        if (overlay == null) {
            overlay = new View(this);
            overlay.setBackgroundColor(androidx.core.content.ContextCompat.getColor(this, R.color.black65));
            overlay.setClickable(true);
        }
        contentContainer.addView(overlay, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
    }

    protected void hideOverlay() {
        if (isOverlayShown()) {
            ((ViewGroup) overlay.getParent()).removeView(overlay);
        }
    }

    /**
     * Shows the countdown until the driver (or the dispatcher) calls the client back.
     */
    protected void showPhoneCallBackWaitDialog(com.zenrenix.taxophone.view.dialogs.PhoneCallBackWaitDialog.Type type,
                                               com.zenrenix.taxophone.view.dialogs.PhoneCallBackWaitDialog.Listener listener) {
        new com.zenrenix.taxophone.view.dialogs.PhoneCallBackWaitDialog(type, listener)
                .show(getSupportFragmentManager(), "PHONE_CALL_BACK_WAIT_DIALOG_TAG");
    }

    protected void showKeyboard(View view) {
        android.view.inputmethod.InputMethodManager manager = (android.view.inputmethod.InputMethodManager)
                getSystemService(INPUT_METHOD_SERVICE);
        view.requestFocus();
        if (manager != null) {
            manager.showSoftInput(view, android.view.inputmethod.InputMethodManager.SHOW_IMPLICIT);
        }
    }

    protected void hideKeyboard(View view) {
        android.view.inputmethod.InputMethodManager manager = (android.view.inputmethod.InputMethodManager)
                getSystemService(INPUT_METHOD_SERVICE);
        if (manager != null) {
            manager.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }
}
