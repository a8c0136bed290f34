/*
 * Hosts the phone sign-in: it builds the AuthView form, creates an AuthScreen, fills that screen's
 * services through AuthFieldBinder, attaches view and page to it and starts the phone step.
 * AuthScreen then calls back through the AuthPageView methods here for progress, alerts and
 * success. The activity also forwards camera, gallery and permission results into the form's
 * profile photo. The EXTRA_REQUIRED flag decides whether back closes the screen or only sends the
 * task to the background, and whether the top bar shows a back arrow. onDestroy detaches the
 * screen, which cancels its requests and drops its view.
 */
package com.zenrenix.taxophone.ui.auth;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import com.zenrenix.taxophone.R;
import com.zenrenix.taxophone.view.view.main_menu.TopBarView;

import analytics.AnalyticsTracker;
import app.auth.binding.AuthFieldBinder;
import authstate.AuthState;
import client.ClientInfoManager;
import mvp.AddressPoint;
import reporting.ErrorReporter;
import settings.AppSettings;

/**
 * Sign-in by phone and SMS code (AuthScreen drives it, AuthView shows it). When the sign-in is
 * required the screen cannot be left without it; otherwise back closes it. On success the screen
 * closes with RESULT_OK and the app goes on where it was.
 */
public class AuthActivity extends AppCompatActivity implements AuthPageView {

    public static final String EXTRA_REQUIRED = "required";
    private static final int REQUEST_CAMERA = 1;
    private static final int REQUEST_GALLERY = 2;
    private static final int REQUEST_CAMERA_PERMISSION = 3;

    public static void start(Context context, boolean required) {
        Intent intent = new Intent(context, AuthActivity.class).putExtra(EXTRA_REQUIRED, required);
        if (!(context instanceof android.app.Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(intent);
    }

    private AuthView authView;
    private AuthScreen screen;
    private AuthStepListener stepListener;
    private Uri photoUri;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        authView = new AuthView(this);
        setContentView(authView);
        screen = new AuthScreen(this);
        // These services must be set before screen.start, which reads authState and
        // accountSettings at once.
        AuthFieldBinder.setPreferences(screen, AnalyticsTracker.getInstance());
        AuthFieldBinder.setAccountSettings(screen, AppSettings.getInstance());
        AuthFieldBinder.setAuthState(screen, new AuthState());
        AuthFieldBinder.setSessionTokens(screen, ClientInfoManager.getInstance());
        AuthFieldBinder.setErrorReporter(screen, ErrorReporter.getInstance());
        // attach must come before start, because start draws the phone step through the attached
        // view.
        screen.attach(authView, this);
        screen.start();
    }

    @Override
    protected void onDestroy() {
        // Cancels the screen's pending requests and clears its view and page, so no answer reaches
        // a destroyed form.
        screen.detach();
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        // The listener hears of the cancel even when the screen then refuses to close.
        if (stepListener != null) {
            stepListener.onCancel();
        }
        // A required sign-in that has not yet succeeded cannot be left: the whole task goes to the
        // background instead of this activity finishing. Once the user is authorized, back behaves
        // normally.
        if (getIntent().getBooleanExtra(EXTRA_REQUIRED, false) && !AppSettings.getInstance().isAuthorized()) {
            moveTaskToBack(true);
            return;
        }
        super.onBackPressed();
    }

    @Override
    public void hideProgress() {
        authView.setLoadingVisible(false);
    }

    @Override
    public void showProgress() {
        authView.setLoadingVisible(true);
    }

    @Override
    public void initTopBar(TopBarView topBarView, AddressPoint addressPoint) {
        // The back arrow shows only when sign-in is not required, and top bar clicks go through
        // onBackPressed so the required rule holds there too.
        authView.initTopBar(topBarView, R.string.auth_title, !getIntent().getBooleanExtra(EXTRA_REQUIRED, false), addressPoint);
        topBarView.setClickListener(view -> onBackPressed());
    }

    @Override
    public void onPhotoRemoved() {
        // Forgets the photo uri and empties the avatar; the null callback makes later avatar
        // clicks do nothing.
        photoUri = null;
        authView.showBitmap(null, null);
    }

    @Override
    public void openCamera() {
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        // With an output uri the camera app writes the full photo there. Without one it returns
        // only a small bitmap in the result, which onActivityResult handles.
        if (photoUri != null) {
            intent.putExtra(MediaStore.EXTRA_OUTPUT, photoUri);
        }
        startActivityForResult(intent, REQUEST_CAMERA);
    }

    @Override
    public void openGallery() {
        startActivityForResult(new Intent(Intent.ACTION_GET_CONTENT).setType("image/*"), REQUEST_GALLERY);
    }

    @Override
    public void reset() {
        authView.resetForm();
        screen.start();
    }

    @Override
    public void setAuthStepListener(AuthStepListener authStepListener) {
        // The listener is kept here as well as in the screen, since onBackPressed reports cancels
        // to it directly.
        this.stepListener = authStepListener;
        screen.setStepListener(authStepListener);
    }

    @Override
    public void setName(String name) {
        authView.showNameForm(name, false, null);
    }

    @Override
    public void setPhotoUri(Uri uri) {
        photoUri = uri;
    }

    @Override
    public void setProfileImage(Bitmap bitmap) {
        // Clicking the shown bitmap removes it again through onPhotoRemoved.
        authView.showBitmap(bitmap, this::onPhotoRemoved);
    }

    @Override
    public void setSaveButtonEnabled(boolean enabled) {
        authView.setUpdateProfileButtonState(enabled);
    }

    /** Shows or hides the page, the window as Activity does and the form in it. */
    @Override
    public void setVisible(boolean visible) {
        // super keeps the Activity window behaviour; the form is also set to GONE so it takes no
        // space.
        super.setVisible(visible);
        authView.setVisibility(visible ? android.view.View.VISIBLE : android.view.View.GONE);
    }

    @Override
    public void showAlert(AlertDialog alert) {
        // Skips the dialog once the activity is finishing, when the window it needs is going away.
        if (!isFinishing()) {
            alert.show();
        }
    }

    @Override
    public void showImage(Uri uri) {
        // The uri is kept so a later camera result without a bitmap can reload it. showPhoto(null)
        // makes the avatar visible, then the image loads from the uri into that same view, found
        // by its id.
        photoUri = uri;
        authView.showPhoto(null);
        android.widget.ImageView avatar = authView.findViewById(R.id.auth_view_avatar);
        avatar.setImageURI(uri);
    }

    /** Signed in: the screen closes and the app goes on. */
    @Override
    public void showSuccess() {
        authView.showSuccess();
        // setResult has to come before finish for the caller to receive RESULT_OK.
        setResult(RESULT_OK);
        finish();
    }

    @Override
    public void takePhoto() {
        // A missing camera permission is requested first; the answer comes back in
        // onRequestPermissionsResult, which opens the camera if it was granted.
        if (hasPermission()) {
            openCamera();
        } else {
            requestPermissions(new String[]{Manifest.permission.CAMERA}, REQUEST_CAMERA_PERMISSION);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // The permission is checked again rather than reading grantResults, so a denial ends here.
        if (requestCode == REQUEST_CAMERA_PERMISSION && hasPermission()) {
            openCamera();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled or failed pick changes nothing.
        if (resultCode != RESULT_OK) {
            return;
        }
        if (requestCode == REQUEST_GALLERY && data != null && data.getData() != null) {
            showImage(data.getData());
        } else if (requestCode == REQUEST_CAMERA) {
            // The camera result's small bitmap is preferred; otherwise the photo written to the
            // uri set in openCamera is shown, and with neither nothing changes.
            if (data != null && data.getExtras() != null && data.getExtras().get("data") instanceof Bitmap) {
                setProfileImage((Bitmap) data.getExtras().get("data"));
            } else if (photoUri != null) {
                showImage(photoUri);
            }
        }
    }

    /** The tracker the sign-in reports to. */
    @Override
    public AnalyticsTracker getPresenter() {
        return screen.analyticsTracker;
    }

    @Override
    public Uri getPhotoUri() {
        return photoUri;
    }

    @Override
    public boolean hasPermission() {
        return ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED;
    }

    @Override
    public boolean isAuthorized() {
        return AppSettings.getInstance().isAuthorized();
    }

    @Override
    public boolean isProfileChanged() {
        // getProfileEditor first copies the typed name and email into the editor, so the answer
        // reflects the form as it is now.
        return authView.getProfileEditor().isChanged();
    }
}
