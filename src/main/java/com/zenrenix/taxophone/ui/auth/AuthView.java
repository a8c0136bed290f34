/*
 * Builds the whole sign-in form in code as a vertical LinearLayout and switches what is visible by
 * a DisplayState: PHONE and CODE show the phone field, PROFILE the name, email and avatar, and
 * SUCCESS hides the main button. Each show method replaces the main button's text and click
 * handler for the step it draws, so the last one called decides what the button does. One progress
 * bar is shared, and showCommonProgress locks buttons by ProgressBarMode. A self-posting Runnable
 * counts the resend delay down and is stopped on reset, success and detach.
 */
package com.zenrenix.taxophone.ui.auth;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.text.InputType;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.zenrenix.taxophone.R;
import com.zenrenix.taxophone.view.view.main_menu.TopBarView;

import callbacks.ActionCallback;
import callbacks.ClickHandler;
import mvp.AddressPoint;
import profile.ProfileEditor;

/**
 * The sign-in form: the phone, the step after the SMS code was sent (with the resend timer), and
 * the profile form (name, email, photo). One main button acts for the step shown.
 */
public class AuthView extends LinearLayout implements AuthViewContract {

    /** Which part of the form is shown. */
    public enum DisplayState {
        PHONE,
        CODE,
        PROFILE,
        SUCCESS
    }

    /** What the common progress stands for: which buttons it locks. */
    public enum ProgressBarMode {
        /**
         * NONE only toggles the progress bar and locks no button.
         */
        NONE,
        START,
        NEXT,
        PROFILE
    }

    private TextView titleView;
    private TextView messageView;
    private TextView errorView;
    private EditText phoneInput;
    private EditText nameInput;
    private EditText emailInput;
    private ImageView avatarView;
    private Button nextButton;
    private Button resendButton;
    private TextView timerView;
    private ProgressBar progressBar;

    /**
     * One editor is reused; getProfileEditor refreshes its name and email from the fields on each
     * call.
     */
    private final ProfileEditor profileEditor = new ProfileEditor();
    private DisplayState displayState = DisplayState.PHONE;
    private Bitmap profileImage;
    /** The code the backend gave along with the SMS, offered to the code listener; null if none. */
    private String confirmationCode;
    /**
     * The pending countdown tick, null when no countdown runs; showCommonProgress reads it to keep
     * resend locked during a countdown.
     */
    private Runnable timerTick;

    public AuthView(Context context) {
        super(context);
        init();
    }

    public AuthView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    private void init() {
        setOrientation(VERTICAL);
        // 16dp converted to pixels by the screen density, for example 48px at density 3; the
        // avatar is a square five times this size.
        int padding = (int) (16 * getResources().getDisplayMetrics().density);
        setPadding(padding, padding, padding, padding);
        titleView = addText(R.id.auth_view_title);
        titleView.setText(R.string.auth_title);
        messageView = addText(R.id.auth_view_message);
        errorView = addText(R.id.auth_view_error);
        errorView.setTextColor(0xFFD32F2F);
        phoneInput = addInput(R.id.auth_view_phone, InputType.TYPE_CLASS_PHONE, R.string.auth_phone_hint);
        avatarView = new ImageView(getContext());
        avatarView.setId(R.id.auth_view_avatar);
        addView(avatarView, new LayoutParams(padding * 5, padding * 5));
        nameInput = addInput(R.id.auth_view_name, InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PERSON_NAME, R.string.auth_name_hint);
        emailInput = addInput(R.id.auth_view_email, InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS, R.string.auth_email_hint);
        nextButton = new Button(getContext());
        nextButton.setId(R.id.auth_view_next);
        nextButton.setText(R.string.auth_sign_in);
        addView(nextButton);
        timerView = addText(R.id.auth_view_timer);
        resendButton = new Button(getContext());
        resendButton.setId(R.id.auth_view_resend);
        resendButton.setText(R.string.auth_resend);
        addView(resendButton);
        progressBar = new ProgressBar(getContext());
        progressBar.setId(R.id.auth_view_progress);
        addView(progressBar, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
        ((LayoutParams) progressBar.getLayoutParams()).gravity = Gravity.CENTER_HORIZONTAL;
        // The progress bar and error line start hidden, and applyDisplayState then sets the rest
        // for the PHONE state.
        progressBar.setVisibility(GONE);
        errorView.setVisibility(GONE);
        applyDisplayState();
    }

    private TextView addText(int id) {
        TextView view = new TextView(getContext());
        view.setId(id);
        addView(view);
        return view;
    }

    private EditText addInput(int id, int inputType, int hint) {
        EditText input = new EditText(getContext());
        input.setId(id);
        input.setInputType(inputType);
        input.setHint(hint);
        addView(input);
        return input;
    }

    /** Shows only the views of the current display state. */
    private void applyDisplayState() {
        // CODE keeps the phone visible but disabled, so the number the code went to stays on
        // screen.
        boolean phone = displayState == DisplayState.PHONE || displayState == DisplayState.CODE;
        boolean profile = displayState == DisplayState.PROFILE;
        phoneInput.setVisibility(phone ? VISIBLE : GONE);
        phoneInput.setEnabled(displayState == DisplayState.PHONE);
        nameInput.setVisibility(profile ? VISIBLE : GONE);
        emailInput.setVisibility(profile ? VISIBLE : GONE);
        avatarView.setVisibility(profile ? VISIBLE : GONE);
        timerView.setVisibility(displayState == DisplayState.CODE ? VISIBLE : GONE);
        resendButton.setVisibility(displayState == DisplayState.CODE ? VISIBLE : GONE);
        nextButton.setVisibility(displayState == DisplayState.SUCCESS ? GONE : VISIBLE);
    }

    private String text(EditText input) {
        // Trimmed so surrounding spaces never reach the handlers.
        return input.getText().toString().trim();
    }

    @Override
    public void showPhoneCheck(String text, boolean read_only, ClickHandler click_handler) {
        // setDisplayState runs first because it resets the phone field's enabled flag; the
        // read_only choice below then wins.
        setDisplayState(DisplayState.PHONE);
        // A null text keeps whatever was typed, which lets showInputError leave the wrong number
        // in place for correction.
        if (text != null) {
            phoneInput.setText(text);
        }
        phoneInput.setEnabled(!read_only);
        nextButton.setText(R.string.auth_sign_in);
        // The phone is read when the button is clicked, not when the step is shown.
        nextButton.setOnClickListener(v -> {
            if (click_handler != null) {
                click_handler.invoke(text(phoneInput));
            }
        });
    }

    @Override
    public void showEmailForm(String text, boolean read_only, ClickHandler listener) {
        setDisplayState(DisplayState.PROFILE);
        // showEmail only fills the email field and sets the button; the name field stays as
        // PROFILE shows it.
        showEmail(text, read_only, listener);
    }

    @Override
    public void showCodeSent(String phone, int timer_sec, String text, ClickHandler listener) {
        setDisplayState(DisplayState.CODE);
        setPhone(phone);
        // Without a message, a default one is built from the phone.
        setCodeSendMessage(text != null ? text : getContext().getString(R.string.auth_code_sent, phone));
        nextButton.setText(R.string.auth_enter_code);
        nextButton.setEnabled(true);
        nextButton.setOnClickListener(v -> {
            if (listener != null) {
                // The listener receives the stored confirmation code, null unless
                // showCodeSentState set one.
                listener.invoke(confirmationCode);
            }
        });
        // Starts a fresh countdown with no end action; resend unlocks when it reaches zero.
        showTimer(timer_sec, false, null);
    }

    @Override
    public void showNameForm(String text, boolean read_only, ActionCallback listener) {
        setDisplayState(DisplayState.PROFILE);
        if (text != null) {
            nameInput.setText(text);
        }
        nameInput.setEnabled(!read_only);
        nextButton.setText(R.string.auth_save);
        nextButton.setOnClickListener(v -> {
            if (listener != null) {
                listener.invoke();
            }
        });
    }

    @Override
    public void showError(String message) {
        errorView.setText(message);
        // A null or empty message hides the line, so showError(null) clears it.
        errorView.setVisibility(message == null || message.isEmpty() ? GONE : VISIBLE);
    }

    @Override
    public void showMessage(String message) {
        messageView.setText(message);
    }

    @Override
    public void showInputError(String error, boolean read_only, ClickHandler listener) {
        // Redraws the phone step keeping the typed text, then marks the field with the error and
        // focuses it.
        showPhoneCheck(null, read_only, listener);
        phoneInput.setError(error);
        phoneInput.requestFocus();
    }

    @Override
    public void setTopBarTitle(String title) {
        titleView.setText(title);
    }

    @Override
    public void initTopBar(TopBarView topBarView, int titleRes, boolean backVisible, AddressPoint addressPoint) {
        topBarView.setTitle(getContext().getString(titleRes));
        topBarView.setBackButtonVisible(backVisible, false);
        // The top bar carries the title now, so the form's own title line is hidden.
        titleView.setVisibility(GONE);
    }

    @Override
    public void setLoadingVisible(boolean visible) {
        progressBar.setVisibility(visible ? VISIBLE : GONE);
    }

    @Override
    public void showCodeSentState(String phone, int timer_sec, String text, ClickHandler listener, String confirmationCode) {
        // The button handler reads the field at click time, so the code set here is what the
        // listener gets.
        setConfirmationCode(confirmationCode);
        showCodeSent(phone, timer_sec, text, listener);
    }

    @Override
    public void showCodeInput(String text, boolean read_only, ActionCallback listener) {
        setDisplayState(DisplayState.CODE);
        if (text != null) {
            setCodeSendMessage(text);
        }
        nextButton.setText(R.string.auth_enter_code);
        // read_only leaves the code step shown but the button disabled.
        nextButton.setEnabled(!read_only);
        nextButton.setOnClickListener(v -> {
            if (listener != null) {
                listener.invoke();
            }
        });
    }

    @Override
    public void showEmail(String text, boolean read_only, ClickHandler listener) {
        // Made visible directly, with no state change, so it shows on whichever step is current
        // until applyDisplayState runs again.
        emailInput.setVisibility(VISIBLE);
        if (text != null) {
            emailInput.setText(text);
        }
        emailInput.setEnabled(!read_only);
        nextButton.setText(R.string.auth_save);
        nextButton.setOnClickListener(v -> {
            if (listener != null) {
                listener.invoke(text(emailInput));
            }
        });
    }

    @Override
    public void showMailConfirmed() {
        showMessage(getContext().getString(R.string.auth_mail_confirmed));
        emailInput.setEnabled(false);
    }

    @Override
    public void showRetry(int timer_sec, boolean read_only, ActionCallback listener) {
        // Shown even outside CODE; the next setDisplayState may hide it again.
        resendButton.setVisibility(VISIBLE);
        resendButton.setOnClickListener(v -> {
            if (listener != null) {
                listener.invoke();
            }
        });
        // Restarts the countdown, replacing any running one.
        showTimer(timer_sec, read_only, null);
    }

    @Override
    public ProfileEditor getProfileEditor() {
        profileEditor.setName(text(nameInput));
        profileEditor.setEmail(text(emailInput));
        return profileEditor;
    }

    @Override
    public Bitmap getProfileImage() {
        return profileImage;
    }

    @Override
    public DisplayState getDisplayState() {
        return displayState;
    }

    @Override
    public void hideKeyboard() {
        InputMethodManager manager = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        if (manager != null) {
            manager.hideSoftInputFromWindow(getWindowToken(), 0);
        }
    }

    @Override
    public void setStartAuthProgressState(boolean enabled) {
        showCommonProgress(enabled, ProgressBarMode.START);
    }

    @Override
    public void setNextRequestProgressState(boolean enabled) {
        showCommonProgress(enabled, ProgressBarMode.NEXT);
    }

    @Override
    public void setUpdateProfileButtonState(boolean enabled) {
        // Ignored outside PROFILE, so profile checks cannot unlock the button on the phone or code
        // step.
        if (displayState == DisplayState.PROFILE) {
            nextButton.setEnabled(enabled);
        }
    }

    @Override
    public void setButtonsEnabled(boolean code_input, boolean name_form) {
        // On PROFILE the main button follows name_form, on other steps code_input; resend always
        // follows code_input.
        nextButton.setEnabled(displayState == DisplayState.PROFILE ? name_form : code_input);
        resendButton.setEnabled(code_input);
    }

    @Override
    public void setCodeInputButtonsState(boolean code_input) {
        nextButton.setEnabled(code_input);
        resendButton.setEnabled(code_input);
    }

    @Override
    public void setMailConfirmedButtonState(boolean name_form) {
        nextButton.setEnabled(name_form);
    }

    @Override
    public void setDisplayState(DisplayState displayState) {
        this.displayState = displayState;
        applyDisplayState();
    }

    @Override
    public void resetForm() {
        // Back to a blank phone step: fields, error, message, stored code, countdown and progress
        // are cleared, and the button is enabled in case a progress left it locked. The button's
        // text and handler stay until the next show call, which AuthActivity.reset makes through
        // screen.start.
        clearFields();
        showError(null);
        showMessage(null);
        confirmationCode = null;
        stopTimer();
        setLoadingVisible(false);
        nextButton.setEnabled(true);
        setDisplayState(DisplayState.PHONE);
    }

    @Override
    public void setPhone(String phone) {
        phoneInput.setText(phone);
    }

    @Override
    public void setTimeToNextRequest(String time) {
        timerView.setText(getContext().getString(R.string.auth_resend_in, time));
    }

    @Override
    public void setAvatar(ClickHandler clickHandler, Drawable avatar) {
        avatarView.setImageDrawable(avatar);
        avatarView.setOnClickListener(v -> {
            if (clickHandler != null) {
                // The handler receives the drawable passed in here, not whatever the view shows
                // later.
                clickHandler.invoke(avatar);
            }
        });
    }

    @Override
    public void setProfileUpdateProgressState(boolean enabled) {
        showCommonProgress(enabled, ProgressBarMode.PROFILE);
    }

    @Override
    public void clearFields() {
        phoneInput.setText("");
        // The phone's error mark is cleared too, so a reset form shows none.
        phoneInput.setError(null);
        nameInput.setText("");
        emailInput.setText("");
    }

    @Override
    public void showResend(int sendMessageTimeInSec, boolean mailConfirmed, ActionCallback clickHandler) {
        // A confirmed mail first disables the email field and shows the confirmed message, then
        // the resend countdown starts.
        if (mailConfirmed) {
            showMailConfirmed();
        }
        showRetry(sendMessageTimeInSec, false, clickHandler);
    }

    @Override
    public void setConfirmationCode(String code) {
        this.confirmationCode = code;
    }

    @Override
    public void showBitmap(Bitmap bitmap, ActionCallback onCloseCallBack) {
        // Kept for showPhoto and getProfileImage; a null bitmap clears both the field and the
        // view.
        profileImage = bitmap;
        avatarView.setVisibility(VISIBLE);
        avatarView.setImageBitmap(bitmap);
        avatarView.setOnClickListener(v -> {
            if (onCloseCallBack != null) {
                onCloseCallBack.invoke();
            }
        });
    }

    @Override
    public void setCodeSendMessage(String message) {
        showMessage(message);
    }

    /**
     * Counts the seconds down on the timer line; at zero the resend button is enabled (unless
     * read-only) and the listener runs.
     */
    @Override
    public void showTimer(int timer_in_sec, boolean read_only, ActionCallback listener) {
        // Only one countdown runs: the previous tick is removed first.
        stopTimer();
        // A one-element array lets the anonymous Runnable count down a value it captured.
        final int[] left = {timer_in_sec};
        timerTick = new Runnable() {
            @Override
            public void run() {
                // Each tick shows minutes and seconds and reschedules itself a second later; for
                // example 75 shows 1:15, then 1:14, and a start of 0 goes straight to the end
                // branch.
                if (left[0] > 0) {
                    timerView.setVisibility(VISIBLE);
                    setTimeToNextRequest(String.format(java.util.Locale.US, "%d:%02d", left[0] / 60, left[0] % 60));
                    resendButton.setEnabled(false);
                    left[0]--;
                    // Posted on this view's handler, so removeCallbacks in stopTimer can cancel
                    // the next tick.
                    postDelayed(this, 1000);
                } else {
                    timerView.setVisibility(GONE);
                    resendButton.setEnabled(!read_only);
                    // Cleared before the listener runs, so the listener may start a new countdown
                    // and showCommonProgress sees none running.
                    timerTick = null;
                    if (listener != null) {
                        listener.invoke();
                    }
                }
            }
        };
        // The first tick runs at once, so the full time shows with no one-second gap.
        timerTick.run();
    }

    private void stopTimer() {
        if (timerTick != null) {
            removeCallbacks(timerTick);
            timerTick = null;
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        // Stops the ticks, which would otherwise keep posting themselves after the view left the
        // window.
        stopTimer();
        super.onDetachedFromWindow();
    }

    @Override
    public void hideAll() {
        // Hides every child but the progress bar, so loading can still show over an empty form;
        // applyDisplayState later restores only the step's inputs, avatar, timer and buttons.
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (child != progressBar) {
                child.setVisibility(GONE);
            }
        }
    }

    @Override
    public void showSuccess() {
        // The countdown stops and the error clears; SUCCESS hides the main button, phone, profile
        // fields, timer and resend.
        stopTimer();
        showError(null);
        setDisplayState(DisplayState.SUCCESS);
        showMessage(getContext().getString(R.string.auth_success));
    }

    @Override
    public void showInfoDialog(int resId, ActionCallback action) {
        new AlertDialog.Builder(getContext())
                .setMessage(resId)
                .setPositiveButton(android.R.string.ok, (dialog, which) -> {
                    if (action != null) {
                        action.invoke();
                    }
                })
                .show();
    }

    @Override
    public void showProfileForm() {
        // The editor takes the current name and email as its starting point before the profile
        // step shows.
        profileEditor.load(text(nameInput), text(emailInput));
        setDisplayState(DisplayState.PROFILE);
        nextButton.setText(R.string.auth_save);
    }

    /** The progress locks the buttons of its mode while it runs. */
    @Override
    public void showCommonProgress(boolean loading, ProgressBarMode mode) {
        setLoadingVisible(loading);
        // START and PROFILE lock only the main button. NEXT locks resend too, and when loading
        // ends unlocks it only if no countdown is running.
        if (mode == ProgressBarMode.START || mode == ProgressBarMode.PROFILE) {
            nextButton.setEnabled(!loading);
        } else if (mode == ProgressBarMode.NEXT) {
            nextButton.setEnabled(!loading);
            resendButton.setEnabled(!loading && timerTick == null);
        }
    }

    @Override
    public void showBackground(Drawable background, boolean enableAnimation, ActionCallback showCallback) {
        setBackground(background);
        // Without animation the callback runs at once; with it the form fades in from transparent
        // over 300 ms and the callback runs at the end.
        if (!enableAnimation) {
            if (showCallback != null) {
                showCallback.invoke();
            }
            return;
        }
        setAlpha(0f);
        animate().alpha(1f).setDuration(300).withEndAction(() -> {
            if (showCallback != null) {
                showCallback.invoke();
            }
        });
    }

    @Override
    public void showPhoto(ClickHandler clickHandler) {
        avatarView.setVisibility(VISIBLE);
        // Without a stored bitmap the avatar keeps its current image, which AuthActivity.showImage
        // then sets from a uri.
        if (profileImage != null) {
            avatarView.setImageDrawable(new BitmapDrawable(getResources(), profileImage));
        }
        avatarView.setOnClickListener(v -> {
            if (clickHandler != null) {
                // The handler receives the stored bitmap, which may be null.
                clickHandler.invoke(profileImage);
            }
        });
    }
}
