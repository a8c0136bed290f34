/*
 * Declares the view side of an authorisation and profile page. The presenter drives progress,
 * photo capture from camera or gallery, name and image display and the save button, and it asks
 * about permission, authorisation and whether the profile changed. AuthStepListener carries
 * cancel, per-step progress and success events back to whoever registered through
 * setAuthStepListener.
 */
package com.zenrenix.taxophone.ui.auth;

import android.graphics.Bitmap;
import android.net.Uri;

import androidx.appcompat.app.AlertDialog;

import com.zenrenix.taxophone.view.view.main_menu.TopBarView;

import mvp.MvpView;

public interface AuthPageView extends MvpView {
    public interface AuthStepListener {
        void onCancel();
        /**
         * step is a plain int, and the interface sets no range on it.
         */
        void onProgress(int step);
        void onSuccess();
    }

    void hideProgress();

    void initTopBar(TopBarView topBarView, mvp.AddressPoint addressPoint);

    void onPhotoRemoved();

    void openCamera();

    void openGallery();

    void reset();

    void setAuthStepListener(AuthStepListener authStepListener);

    void setName(String name);

    void setPhotoUri(Uri uri);

    void setProfileImage(Bitmap bitmap);

    void setSaveButtonEnabled(boolean enabled);

    void setVisible(boolean visible);

    void showAlert(AlertDialog alert);

    void showImage(Uri uri);

    void showProgress();

    void showSuccess();

    void takePhoto();

    analytics.AnalyticsTracker getPresenter();

    Uri getPhotoUri();

    boolean hasPermission();

    boolean isAuthorized();

    boolean isProfileChanged();
}
