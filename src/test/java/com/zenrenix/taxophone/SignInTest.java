/*
 * Drives sign-in by phone and code under Robolectric: each test chooses Springfield and launches
 * InitialActivity. It captures the AuthActivity intent the launcher starts and builds that
 * activity from it. It then types PHONE, reads the code the backend recorded for that number, and
 * enters either that code or a different one. setUp starts a fresh backend and sets the
 * "auth_required" flag before any activity is built, and tearDown closes the launcher controller
 * if one was built. The launcher and signIn fields are filled by openSignInFromLauncher; the
 * success test reads them afterwards to hand the sign-in result back to the launcher.
 */
package com.zenrenix.taxophone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.RecyclerView;

import com.zenrenix.taxophone.ui.auth.AuthActivity;
import com.zenrenix.taxophone.view.activities.MainActivity;
import com.zenrenix.taxophone.view.activities.SelectCityActivity;
import com.zenrenix.taxophone.view.activities.load.InitialActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;

import backend.TaxiBackendStub;
import client.ClientInfoManager;
import config.ConfigManager;
import settings.AppSettings;

/**
 * Sign-in by phone and SMS code, required by the app's setting: the main screen opens the sign-in
 * screen; the code the backend sent lets the user in, a wrong one is refused.
 */
@RunWith(RobolectricTestRunner.class)
public class SignInTest {
    /**
     * Typed into the phone field and used as the backend lookup key; the success test also expects
     * AppSettings to store exactly this string.
     */
    private static final String PHONE = "9123456789";

    private TaxiBackendStub backend;
    /**
     * Assigned only in openSignInFromLauncher, so it stays null if a test fails before that;
     * tearDown checks for null before closing.
     */
    private ActivityController<InitialActivity> launcher;
    /**
     * Written from inside the polling lambda, which is why it is a field; the success test passes
     * it back to receiveResult as the request intent.
     */
    private Intent signIn;

    @Before
    public void setUp() throws Exception {
        backend = TestSupport.startBackend();
        // Set after the backend starts and before openSignInFromLauncher builds the launcher, so
        // the flag is already in place when the launcher starts.
        ConfigManager.getInstance().setBoolean("auth_required", true);
    }

    @After
    public void tearDown() {
        if (launcher != null) {
            launcher.close();
        }
        backend.stop();
    }

    @Test
    public void theCodeFromTheSmsSignsInAndTheMainScreenGoesOn() {
        // try-with-resources closes only the AuthActivity controller; the launcher controller is
        // closed in tearDown.
        try (ActivityController<AuthActivity> auth = openSignInFromLauncher()) {
            String code = requestCode(auth.get());
            enterCode(auth.get(), code);
            // Polls, advancing the main looper each round, until AuthActivity finishes itself; the
            // result and settings assertions below hold only after that point.
            TestSupport.waitUntil(() -> {
                TestSupport.idleStep();
                return auth.get().isFinishing();
            });
            assertEquals(Activity.RESULT_OK, shadowOf(auth.get()).getResultCode());
            assertTrue(AppSettings.getInstance().isAuthorized());
            assertFalse(AppSettings.getInstance().isRegistrationIncomplete());
            assertNotNull(ClientInfoManager.getInstance().getClientInfo());
            assertEquals(PHONE, AppSettings.getInstance().getPhone());

            // AuthActivity and the launcher come from separate controllers, so the OK result is
            // delivered to the launcher by hand; the launcher is then expected to start
            // MainActivity.
            shadowOf(launcher.get()).receiveResult(signIn, Activity.RESULT_OK, null);
            Intent main = shadowOf(launcher.get()).getNextStartedActivity();
            assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
        }
    }

    @Test
    public void aWrongCodeShowsTheErrorAndTheScreenStays() {
        try (ActivityController<AuthActivity> auth = openSignInFromLauncher()) {
            String code = requestCode(auth.get());
            // Builds a code that differs from the real one but keeps four digits: add one, wrap at
            // 10000, zero-pad. For example, "0420" parses to 420 and becomes "0421", and "9999"
            // wraps to "0000".
            String wrong = String.format("%04d", (Integer.parseInt(code) + 1) % 10000);
            enterCode(auth.get(), wrong);
            TextView error = auth.get().findViewById(R.id.auth_view_error);
            // The error view is looked up once and polled until it becomes visible; the server
            // answer can arrive after several looper steps.
            TestSupport.waitUntil(() -> {
                TestSupport.idleStep();
                return error.getVisibility() == View.VISIBLE;
            });
            assertEquals("Wrong confirmation code", error.getText().toString());
            // A refused code must leave the sign-in screen open and the user unauthorized.
            assertFalse(auth.get().isFinishing());
            assertFalse(AppSettings.getInstance().isAuthorized());
        }
    }

    /**
     * Launcher, Springfield, the launcher again: it asks for the sign-in, built here.
     */
    private ActivityController<AuthActivity> openSignInFromLauncher() {
        // The city is chosen before the launcher is built; the assertion below then requires the
        // launcher's first started activity to be AuthActivity.
        TestSupport.chooseSpringfield();
        launcher = Robolectric.buildActivity(InitialActivity.class).setup();
        // Takes the first intent the launcher starts, whatever it is; any other activity started
        // first would fail the class-name check.
        TestSupport.waitUntil(() -> {
            TestSupport.idleStep();
            signIn = shadowOf(launcher.get()).getNextStartedActivity();
            return signIn != null;
        });
        assertEquals(AuthActivity.class.getName(), signIn.getComponent().getClassName());
        // The default of false means a missing extra fails this check as well.
        assertTrue(signIn.getBooleanExtra(AuthActivity.EXTRA_REQUIRED, false));
        // Built from the captured intent so AuthActivity sees exactly the extras the launcher
        // sent.
        return Robolectric.buildActivity(AuthActivity.class, signIn).setup();
    }

    /** Enters the phone and waits for the code dialog; returns the code the backend sent. */
    private String requestCode(AuthActivity activity) {
        ((EditText) activity.findViewById(R.id.auth_view_phone)).setText(PHONE);
        // Submitting the phone makes the backend record a code; the dialog appearing is taken as
        // the sign that the request went through.
        activity.findViewById(R.id.auth_view_next).performClick();
        TestSupport.waitUntil(() -> {
            TestSupport.idleStep();
            return codeDialog(activity) != null;
        });
        // A null code means the backend got no code request for PHONE.
        String code = backend.lastCodeFor(PHONE);
        assertNotNull(code);
        // Exactly four digits are required; the wrong-code test relies on this when it derives its
        // four-digit variant.
        assertEquals(4, code.length());
        return code;
    }

    /**
     * Requires the code dialog to be present already, as requestCode ensures; with no dialog,
     * getView is called on null and throws.
     */
    private void enterCode(AuthActivity activity, String code) {
        View dialog = codeDialog(activity).getView();
        ((EditText) dialog.findViewById(R.id.card_auth_code)).setText(code);
        dialog.findViewById(R.id.card_auth_ok).performClick();
        // Only one idle step: callers poll afterwards, because the backend's answer can come
        // later.
        TestSupport.idleStep();
    }

    /**
     * Returns null until the activity has added the fragment under this tag, which is what
     * requestCode polls for.
     */
    private static DialogFragment codeDialog(AuthActivity activity) {
        return (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("AUTH_CODE_DIALOG");
    }
}
