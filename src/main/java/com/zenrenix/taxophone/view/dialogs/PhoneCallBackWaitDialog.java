/*
 * A dialog that shows a countdown refreshed every second and closes itself when it runs out. A
 * one-second interval stream is observed on the main scheduler, and each emission rebuilds the
 * message from a formatted countdown read from VtmGroupManager. DRIVER uses the end countdown, and
 * any other type uses the start countdown. A result of "00:00" or an empty string clears the
 * matching stored data and dismisses the dialog. Dismissal, whether from the button or from the
 * countdown, disposes the timer and then passes the type to the listener. The type survives
 * re-creation through the saved state.
 */
package com.zenrenix.taxophone.view.dialogs;

import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import androidx.annotation.Keep;

import com.zenrenix.taxophone.R;

import utils.ScreenUtils;

import app.vtm.VtmGroupManager;

import reporting.ErrorReporter;

import io.reactivex.Flowable;

import fragments.BaseDialogFragment;

import mainthread.MainScheduler;

import io.reactivex.disposables.Disposable;

import java.util.concurrent.TimeUnit;

public class PhoneCallBackWaitDialog extends BaseDialogFragment {

    /**
     * Stays NONE unless set by the constructor or restored from saved state, and NONE follows the
     * dispatcher countdown.
     */
    private Type type = Type.NONE;
    private TextView messageView;
    private Listener listener;

    /**
     * Holds the only live timer, and it is set only while a countdown is running.
     */
    private Disposable timerSubscription;

    private static final String STATE_TYPE = "phone_call_back_wait_type";

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putSerializable(STATE_TYPE, type);
    }

    @Keep
    public interface Listener {
        void onEnd(Type type);
    }

    @Keep
    public enum Type {
        NONE,
        DRIVER,
        DISPATCHER
    }

    /**
     * Used when the system re-creates the dialog: the type comes back from the saved state, the
     * listener stays null, so no one is told when it ends.
     */
    public PhoneCallBackWaitDialog() {
    }

    public PhoneCallBackWaitDialog(Type type, Listener listener) {
        this.type = type;
        this.listener = listener;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The instanceof test also rejects a missing key, so in that case the type keeps its
        // current value.
        if (savedInstanceState != null && savedInstanceState.getSerializable(STATE_TYPE) instanceof Type) {
            type = (Type) savedInstanceState.getSerializable(STATE_TYPE);
        }
        View view = LayoutInflater.from(getContext()).inflate(R.layout.dialog_phone_call_back_wait, container, true);
        if (getDialog() != null) {
            getDialog().requestWindowFeature(Window.FEATURE_NO_TITLE);
        }
        // initViews must run before startCountdown, which starts no timer while messageView is
        // still null.
        initViews(view);
        startCountdown();
        return view;
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        // The timer is stopped before the listener is told, so no tick can update the view after
        // the end has been reported.
        disposeTimer();
        if (listener != null)
            listener.onEnd(type);
        super.onDismiss(dialog);
    }

    private void initViews(View view) {
        TextView title = view.findViewById(R.id.phone_call_back_title);
        title.setText(R.string.dialog_alert_title);
        messageView = view.findViewById(R.id.phone_call_back_msg);
        TextView okBtn = view.findViewById(R.id.phone_call_back_positive_btn);
        okBtn.setText(R.string.app_error_dialog_btn);
        // The button text is set in code here, so it replaces whatever the layout gives it.
        okBtn.setOnClickListener(view1 -> onPositiveButtonClick(view1));
    }

    private void onPositiveButtonClick(View view) {
        if (getDialog() != null) {
            getDialog().dismiss();
        }
        dismissByTag("PHONE_CALL_BACK_WAIT_DIALOG_TAG");
    }

    @Override
    public void onResume() {
        super.onResume();
        if (getDialog() != null && getDialog().getWindow() != null) {
            WindowManager.LayoutParams layoutParams = getDialog().getWindow().getAttributes();
            // The width is nine tenths of the screen width, so a screen 1080 pixels wide gives a
            // dialog 972 pixels wide.
            layoutParams.width = (int) (0.9 * ScreenUtils.getScreenWidth());
            layoutParams.height = ViewGroup.LayoutParams.WRAP_CONTENT;
            getDialog().getWindow().setAttributes(layoutParams);
            // The window background is made transparent, so only the layout's own background
            // shows.
            getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        }
    }

    private void subscribeDispatcherWait() {
        // The first emission comes after one second. onBackpressureLatest keeps only the newest
        // tick if the main thread falls behind. Both the doOnNext step and the subscriber call the
        // same update.
        timerSubscription = Flowable.interval(1000L, TimeUnit.MILLISECONDS).onBackpressureLatest().observeOn(MainScheduler.get())
                .doOnNext(this::onDispatcherTick)
                .subscribe(this::onDispatcherStatus, this::onDispatcherError);
    }

    private void subscribeDriverWait() {
        timerSubscription = Flowable.interval(1000L, TimeUnit.MILLISECONDS).onBackpressureLatest().observeOn(MainScheduler.get())
                .doOnNext(this::onDriverTick)
                .subscribe(this::onDriverStatus, this::onDriverError);
    }

    private void updateDispatcherWaitMessage() {
        if (getContext() != null) {
            String departureTime = VtmGroupManager.getInstance().formatStartCountdown();
            // Dismissing here runs onDismiss, which disposes this timer and notifies the listener.
            if (departureTime.equals("00:00") || departureTime.isEmpty()) {
                messageView.setText(null);
                VtmGroupManager.getInstance().clearStoredGeoData();
                if (getDialog() != null)
                    getDialog().dismiss();
            } else {
                String msg = getContext().getString(R.string.dialog_phone_call_back_wait_msg, departureTime);
                messageView.setText(msg);
            }
        }
    }

    private void updateDriverWaitMessage() {
        if (getContext() != null) {
            String distanceToCar = VtmGroupManager.getInstance().formatEndCountdown();
            if (distanceToCar.equals("00:00") || distanceToCar.isEmpty()) {
                // The timer is disposed at once, before any other step in this branch.
                disposeTimer();
                messageView.setText(null);
                VtmGroupManager.getInstance().clearStoredVtmData();
                if (getDialog() != null)
                    getDialog().dismiss();
            } else {
                String msg = getContext().getString(R.string.dialog_phone_call_back_wait_msg, distanceToCar);
                messageView.setText(msg);
            }
        }
    }

    private void onDispatcherTick(Long tick) {
        updateDispatcherWaitMessage();
    }

    private void onDispatcherStatus(Long status) {
        updateDispatcherWaitMessage();
    }

    private void onDispatcherError(Throwable e) {
        // An error ends the stream, so the dialog stays open showing this text and no longer
        // counts down.
        messageView.setText(R.string.dialog_about_unable_to_cancel_order_title);
        ErrorReporter.getInstance().report(e);
    }

    private void onDriverTick(Long tick) {
        updateDriverWaitMessage();
    }

    private void onDriverStatus(Long status) {
        updateDriverWaitMessage();
    }

    private void onDriverError(Throwable e) {
        messageView.setText(R.string.dialog_about_unable_to_cancel_order_title);
        ErrorReporter.getInstance().report(e);
    }

    private void startCountdown() {
        if (messageView != null) {
            // Only DRIVER picks the driver countdown, and both NONE and DISPATCHER fall to the
            // dispatcher countdown.
            if (type == Type.DRIVER) subscribeDriverWait();
            else subscribeDispatcherWait();
        }
    }

    private void disposeTimer() {
        if (timerSubscription != null) {
            timerSubscription.dispose();
            // Clearing the field makes repeated calls, such as from the countdown branch followed
            // by onDismiss, do nothing.
            timerSubscription = null;
        }
    }
}
