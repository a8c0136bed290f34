/*
 * Declares the operations an auth screen exposes to its controller: phone, email, code and name
 * forms, timers and resend, progress and button states, the profile image and the background. Many
 * show methods take text, a read_only flag and a callback, so the same form can be shown with or
 * without read_only set. The nested AuthViewDefaults helper fills in default arguments from a bit
 * mask and then forwards the call to the real view method.
 */
package com.zenrenix.taxophone.ui.auth;

import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;

import com.zenrenix.taxophone.view.view.main_menu.TopBarView;

import callbacks.ActionCallback;
import callbacks.ClickHandler;
import mvp.AddressPoint;
import profile.ProfileEditor;

public interface AuthViewContract
{
    void showPhoneCheck(String text, boolean read_only, ClickHandler click_handler);
    void showEmailForm(String text, boolean read_only, ClickHandler listener);
    void showCodeSent(String phone, int timer_sec, String text, ClickHandler listener);
    void showNameForm(String text, boolean read_only, ActionCallback listener);
    void showError(String message);
    void showMessage(String message);
    void showInputError(String error, boolean read_only, ClickHandler listener);
    void setTopBarTitle(String title);
    void initTopBar(TopBarView topBarView, int titleRes, boolean backVisible, AddressPoint addressPoint);
    void setLoadingVisible(boolean visible);
    void showCodeSentState(String phone, int timer_sec, String text, ClickHandler listener, String confirmationCode);
    void showCodeInput(String text, boolean read_only, ActionCallback listener);
    void showEmail(String text, boolean read_only, ClickHandler listener);
    void showMailConfirmed();
    void showRetry(int timer_sec, boolean read_only, ActionCallback listener);
    ProfileEditor getProfileEditor();
    Bitmap getProfileImage();
    AuthView.DisplayState getDisplayState();
    void hideKeyboard();
    void setStartAuthProgressState(boolean enabled);
    void setNextRequestProgressState(boolean enabled);
    void setUpdateProfileButtonState(boolean enabled);
    void setButtonsEnabled(boolean code_input, boolean name_form);
    void setCodeInputButtonsState(boolean code_input);
    void setMailConfirmedButtonState(boolean name_form);
    void setDisplayState(AuthView.DisplayState displayState);
    void resetForm();
    void setPhone(String phone);
    void setTimeToNextRequest(String time);
    void setAvatar(ClickHandler clickHandler, Drawable avatar);
    void setProfileUpdateProgressState(boolean enabled);
    void clearFields();
    void showResend(int sendMessageTimeInSec, boolean mailConfirmed, ActionCallback clickHandler);
    void setConfirmationCode(String code);
    void showBitmap(Bitmap bitmap, ActionCallback onCloseCallBack);
    void setCodeSendMessage(String message);
    void showTimer(int timer_in_sec, boolean read_only, ActionCallback listener);
    void hideAll();
    void showSuccess();
    void showInfoDialog(int resId, ActionCallback action);
    void showProfileForm();
    void showCommonProgress(boolean loading, AuthView.ProgressBarMode mode);
    void showBackground(Drawable background, boolean enableAnimation, ActionCallback showCallback);
    void showPhoto(ClickHandler clickHandler);

    /**
     * Static helpers that let a caller leave out arguments. Each bit set in mask replaces one
     * parameter with its default before the call is forwarded to the given view.
     */
    static abstract class AuthViewDefaults
    {
        // bit 1 of the mask: text, bit 2: read_only, bit 4: listener take their default values
        public static void showCodeInputWithDefaults(AuthViewContract view, String text, boolean read_only, ActionCallback listener, int mask, Object marker)
        {
            // A non-null marker is refused with an exception, so callers must pass null for
            // marker.
            if (marker != null) throw new UnsupportedOperationException("Super calls with default arguments not supported in this target, function: setCityResetBlock");

            // Each bit is tested on its own, so any combination works. With mask 5 (1+4), text and
            // listener become null while read_only keeps the caller's value.
            if((mask & 1) != 0)
            {
                text = null;
            }
            if((mask & 2) != 0)
            {
                // The default for read_only is false.
                read_only = false;
            }
            if((mask & 4) != 0)
            {
                listener = null;
            }

            // The view receives the resolved values, so with bit 4 set it is handed a null
            // listener.
            view.showCodeInput(text, read_only, listener);
        }

        /**
         * loading has no default and is always passed as given. Only bit 2 is tested, so bit 1 in
         * mask changes nothing here.
         */
        public static void showCommonProgressWithDefaults(AuthViewContract view, boolean loading, AuthView.ProgressBarMode mode, int mask, Object marker)
        {
            if (marker != null) throw new UnsupportedOperationException("Super calls with default arguments not supported in this target, function: setCommonLoadProgress");

            if((mask & 2) != 0)
            {
                // With mask 2, mode becomes ProgressBarMode.NONE whatever the caller passed. For
                // example, showCommonProgressWithDefaults(view, true, null, 2, null) calls
                // view.showCommonProgress(true, NONE).
                mode = AuthView.ProgressBarMode.NONE;
            }

            view.showCommonProgress(loading, mode);
        }
    }
}
