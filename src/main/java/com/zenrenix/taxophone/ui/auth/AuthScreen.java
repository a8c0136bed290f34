/*
 * Runs the phone-and-code sign-in against the backend. start resets the sign-in state and shows
 * the phone step, whose button leads to requestCode; that normalizes the number and asks the
 * backend off the main thread to send an SMS. onCodeSent records the phone and resend delay, shows
 * the code step and opens the code dialog. The dialog's confirmation goes to checkCode, and
 * onCodeChecked stores the session token and the client. Answers come back on the main thread and
 * are dropped once detach has cleared the view; the public services must be set and attach called
 * before start.
 */
package com.zenrenix.taxophone.ui.auth;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.zenrenix.taxophone.R;
import com.zenrenix.taxophone.provider.client_info_provider.models.ClientInfo;
import com.zenrenix.taxophone.provider.requirements_provider.models.Requirement;

import analytics.AnalyticsTracker;
import api.ApiClient;
import app.dialog.AuthCodeDialog;
import app.vtm.VtmGroupManager;
import authstate.AuthState;
import client.ClientInfoManager;
import config.MapConfig;
import distance.DistanceSettings;
import features.FeatureFlags;
import io.reactivex.Single;
import io.reactivex.disposables.CompositeDisposable;
import locale.CurrencyFormat;
import mainthread.MainScheduler;
import payment.checkout.PaymentCoordinator;
import reporting.ErrorReporter;
import retrofit2.Response;
import schedulers.IoScheduler;
import settings.AppSettings;

/**
 * The sign-in by phone: asks the backend to send an SMS code, takes the code in AuthCodeDialog,
 * has the backend check it, and stores the token and the client's profile it answers. The fields
 * are filled by AuthFieldBinder.
 */
public class AuthScreen implements AuthCodeDialog.CodeDialogListener {

    /**
     * Lets askCode find a code dialog that is already open instead of adding a second.
     */
    static final String CODE_DIALOG_TAG = "AUTH_CODE_DIALOG";
    /**
     * Longest code the dialog accepts, passed to it as str_max_len.
     */
    private static final int CODE_LENGTH = 4;
    /**
     * Resend delay in seconds when the backend's answer has no resend_timeout.
     */
    private static final int DEFAULT_RESEND_SEC = 60;

    /**
     * These services are filled from outside; only analyticsTracker, accountSettings, authState,
     * clientInfoManager and errorReporter are read here, and AuthActivity sets those five through
     * AuthFieldBinder.
     */
    public AnalyticsTracker analyticsTracker;
    public AppSettings accountSettings;
    public AuthState authState;
    public ClientInfoManager clientInfoManager;
    public CurrencyFormat currencyFormat;
    public ErrorReporter errorReporter;
    public PaymentCoordinator paymentCoordinator;
    public MapConfig promoCodeManager;
    public FeatureFlags featureFlags;
    public DistanceSettings distanceSettings;
    public VtmGroupManager vtmGroupManager;

    private final AppCompatActivity host;
    /**
     * Holds the running requests so detach can cancel them.
     */
    private final CompositeDisposable disposables = new CompositeDisposable();
    private AuthViewContract view;
    private AuthPageView page;
    private AuthPageView.AuthStepListener stepListener;

    public AuthScreen(AppCompatActivity host) {
        this.host = host;
    }

    public void attach(AuthViewContract view, AuthPageView page) {
        this.view = view;
        this.page = page;
    }

    public void setStepListener(AuthPageView.AuthStepListener stepListener) {
        this.stepListener = stepListener;
    }

    /** Shows the phone entry, filled with the phone used last. */
    public void start() {
        // The state is reset first, so a restart from AuthActivity.reset begins fresh.
        authState.reset();
        String phone = accountSettings.getPhone();
        // The phone button hands its trimmed text to requestCode.
        view.showPhoneCheck(phone, false, value -> requestCode((String) value));
    }

    public void detach() {
        disposables.clear();
        view = null;
        page = null;
    }

    private void requestCode(String rawPhone) {
        String phone = accountSettings.normalizePhone(rawPhone);
        // A null or empty normalized phone is invalid: the phone step is redrawn with an inline
        // error and the same handler, so the retry passes this check again.
        if (phone == null || phone.isEmpty()) {
            view.showInputError(host.getString(R.string.auth_phone_error), false, value -> requestCode((String) value));
            return;
        }
        view.hideKeyboard();
        view.showError(null);
        page.showProgress();
        view.setStartAuthProgressState(true);
        // The blocking call runs on the IO scheduler and its answer is handled on the main thread;
        // the Disposable is kept so detach can cancel it.
        disposables.add(Single.fromCallable(() -> ApiClient.getInstance().sendAuthCode(phone))
                .subscribeOn(IoScheduler.get())
                .observeOn(MainScheduler.get())
                .subscribe(response -> onCodeSent(phone, response), this::onRequestFailed));
    }

    private void onCodeSent(String phone, Response<JsonObject> response) {
        // The activity may have detached while the request ran.
        if (view == null) {
            return;
        }
        page.hideProgress();
        view.setStartAuthProgressState(false);
        JsonObject data = dataOf(response);
        if (data == null) {
            view.showError(errorMessage(response));
            return;
        }
        // The backend's value overrides the default; for example resend_timeout 30 gives a 0:30
        // countdown, and a missing key gives 1:00.
        int resendSec = data.has("resend_timeout") ? data.get("resend_timeout").getAsInt() : DEFAULT_RESEND_SEC;
        // The phone is stored only once the backend accepted it, so the next start fills it in.
        accountSettings.setPhone(phone);
        authState.onCodeSent(phone, resendSec);
        notifyStep();
        String shownPhone = accountSettings.formatPhone(phone);
        // Both the code step's button and the end of this method lead to askCode; the dialog tag
        // keeps it to one dialog.
        view.showCodeSent(shownPhone, resendSec, host.getString(R.string.auth_code_sent, shownPhone), code -> askCode());
        // Resend asks again for the phone held in authState, going through the whole requestCode
        // path.
        view.showRetry(authState.getSecondsToResend(), false, () -> requestCode(authState.getPhone()));
        askCode();
    }

    /** Opens the dialog for the SMS code. */
    private void askCode() {
        // An open dialog under the tag is left as is, so repeated clicks or a resent code don't
        // stack dialogs.
        if (host.getSupportFragmentManager().findFragmentByTag(CODE_DIALOG_TAG) != null) {
            return;
        }
        // The dialog takes a Requirement, so one is built as JSON and turned into that model by
        // Gson: a string value of at most CODE_LENGTH characters, titled with the code prompt.
        JsonObject value = new JsonObject();
        value.addProperty("type", "str");
        value.addProperty("str_max_len", CODE_LENGTH);
        JsonObject requirement = new JsonObject();
        requirement.addProperty("name", host.getString(R.string.auth_code_title));
        requirement.add("value", value);
        AuthCodeDialog dialog = new AuthCodeDialog();
        dialog.setRequirement(new Gson().fromJson(requirement, Requirement.class));
        dialog.setListener(this);
        dialog.showSafely(host.getSupportFragmentManager(), CODE_DIALOG_TAG);
    }

    @Override
    public void onValueConfirmed(Requirement requirement, int fieldId) {
        // A missing requirement or value gives null; null or blank codes are ignored, and the code
        // is trimmed before checking.
        String code = requirement != null && requirement.getValue() != null ? requirement.getValue().getStringValue() : null;
        if (code == null || code.trim().isEmpty()) {
            return;
        }
        // The phone comes from authState, as set when the code was sent, not from the input field.
        checkCode(authState.getPhone(), code.trim());
    }

    /**
     * Closing the dialog without a code changes nothing; the code step's button can open it again.
     */
    @Override
    public void onDismiss() {
    }

    private void checkCode(String phone, String code) {
        view.showError(null);
        page.showProgress();
        view.setNextRequestProgressState(true);
        disposables.add(Single.fromCallable(() -> ApiClient.getInstance().checkAuthCode(phone, code))
                .subscribeOn(IoScheduler.get())
                .observeOn(MainScheduler.get())
                .subscribe(this::onCodeChecked, this::onRequestFailed));
    }

    private void onCodeChecked(Response<JsonObject> response) {
        if (view == null) {
            return;
        }
        page.hideProgress();
        view.setNextRequestProgressState(false);
        JsonObject data = dataOf(response);
        // Success needs both the token and the client object in data; anything else shows the
        // backend's message or the connection error.
        if (data == null || !data.has("token") || !data.has("client")) {
            view.showError(errorMessage(response));
            return;
        }
        ClientInfo client = new Gson().fromJson(data.get("client"), ClientInfo.class);
        // The token and the client id, as text, are stored as the session before the client
        // becomes the active one.
        accountSettings.setSession(data.get("token").getAsString(), String.valueOf(client.getId()));
        clientInfoManager.setActiveClient(client);
        // The state moves to signed in before notifyStep so listeners get that step; the
        // listener's onSuccess runs before the page closes.
        authState.onSignedIn();
        analyticsTracker.logEvent("sign_in", new Bundle());
        notifyStep();
        if (stepListener != null) {
            stepListener.onSuccess();
        }
        page.showSuccess();
    }

    private void onRequestFailed(Throwable error) {
        // Errors are reported even after detach; only the form updates are skipped.
        errorReporter.report(error);
        if (view == null) {
            return;
        }
        page.hideProgress();
        // Both progress modes are cleared, since the failure may come from either the code request
        // or the code check.
        view.setStartAuthProgressState(false);
        view.setNextRequestProgressState(false);
        view.showError(host.getString(R.string.auth_connection_error));
    }

    private void notifyStep() {
        if (stepListener != null) {
            // Listeners get the step as its enum ordinal, so the order of AuthState's steps
            // matters to them.
            stepListener.onProgress(authState.getStep().ordinal());
        }
    }

    /** The answer's data when the backend answered code 0, else null. */
    private static JsonObject dataOf(Response<JsonObject> response) {
        JsonObject body = response.body();
        // Null unless HTTP succeeded, the body has code 0 and data is an object; for example
        // {"code":0,"data":{...}} passes, while a non-zero code or an HTTP 500 gives null.
        if (!response.isSuccessful() || body == null || !body.has("code") || body.get("code").getAsInt() != 0
                || !body.has("data") || !body.get("data").isJsonObject()) {
            return null;
        }
        return body.getAsJsonObject("data");
    }

    private String errorMessage(Response<JsonObject> response) {
        JsonObject body = response.body();
        // The backend's message shows when the body carries one; for an HTTP error Retrofit's
        // body() is null, so the generic connection text shows instead.
        if (body != null && body.has("message")) {
            return body.get("message").getAsString();
        }
        return host.getString(R.string.auth_connection_error);
    }
}
