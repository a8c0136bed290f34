package com.zenrenix.taxophone.view.activities.load;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.zenrenix.taxophone.R;
import com.zenrenix.taxophone.ui.auth.AuthActivity;
import com.zenrenix.taxophone.view.activities.MainActivity;
import com.zenrenix.taxophone.view.activities.SelectCityActivity;
import com.zenrenix.taxophone.view.activities.SelectVtmActivity;
import com.zenrenix.taxophone.view.activities.base.BaseActivity;

import app.analytics.AnalyticsEvents;
import app.vtm.VtmGroupManager;
import config.ConfigManager;
import io.reactivex.disposables.Disposable;
import mainthread.MainScheduler;
import reporting.ErrorReporter;
import schedulers.IoScheduler;
import settings.AppSettings;

/**
 * The launcher. Loads the taxi-service group, then hands over to the first choice still open:
 * the city, then the taxi service, then sign-in where the build requires it, and at last to the
 * main screen. The city screen restarts the
 * app through here.
 */
public class InitialActivity extends BaseActivity {
    private static final String AUTH_REQUIRED = "auth_required";
    private static final int REQUEST_SIGN_IN = 1;

    private ProgressBar progressBar;
    private TextView statusView;
    private Button retryButton;
    private Disposable loading;

    public static void start(Context context) {
        Intent intent = new Intent(context, InitialActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_initial);
        progressBar = findViewById(R.id.initial_progress);
        statusView = findViewById(R.id.initial_status);
        retryButton = findViewById(R.id.initial_retry);
        retryButton.setOnClickListener(view -> loadGroup());
        loadGroup();
    }

    private void loadGroup() {
        progressBar.setVisibility(View.VISIBLE);
        retryButton.setVisibility(View.GONE);
        statusView.setText(R.string.initial_loading);
        loading = VtmGroupManager.getInstance().loadVtmGroup(false)
                .subscribeOn(IoScheduler.get())
                .observeOn(MainScheduler.get())
                .subscribe(this::onGroupLoaded, this::onGroupFailed);
    }

    private void onGroupLoaded() {
        // The group's options say whether the analytics events are sent.
        AnalyticsEvents.initYandexMetrica();
        VtmGroupManager manager = VtmGroupManager.getInstance();
        if (manager.needsCitySelection()) {
            SelectCityActivity.open(this);
            finish();
            return;
        }
        if (manager.needsVtmSelection()) {
            SelectVtmActivity.startInitial(this);
            finish();
            return;
        }
        if (isSignInNeeded()) {
            startActivityForResult(new Intent(this, AuthActivity.class).putExtra(AuthActivity.EXTRA_REQUIRED, true),
                    REQUEST_SIGN_IN);
            return;
        }
        MainActivity.startMainActivity(this);
        finish();
    }

    /**
     * The build requires sign-in and the user is not signed in with a complete profile.
     */
    private boolean isSignInNeeded() {
        AppSettings settings = AppSettings.getInstance();
        return ConfigManager.getInstance().getBoolean(AUTH_REQUIRED)
                && (!settings.isAuthorized() || settings.isRegistrationIncomplete());
    }

    /**
     * Signed in, the app goes on to the main screen; a sign-in left without it closes the app.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == REQUEST_SIGN_IN) {
            if (resultCode == RESULT_OK) {
                MainActivity.startMainActivity(this);
            }
            finish();
        }
    }

    /**
     * Neither the backend nor the saved copy gave a group.
     */
    private void onGroupFailed(Throwable error) {
        ErrorReporter.getInstance().report(error);
        progressBar.setVisibility(View.GONE);
        statusView.setText(R.string.initial_load_failed);
        retryButton.setVisibility(View.VISIBLE);
    }

    @Override
    protected void onDestroy() {
        if (loading != null) {
            loading.dispose();
        }
        super.onDestroy();
    }
}
