package com.zenrenix.taxophone.view.view.main_menu;

import android.content.Context;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.zenrenix.taxophone.R;
import com.zenrenix.taxophone.provider.geocoding_provider.models.SuggestedAddress;

import io.reactivex.Observable;
import io.reactivex.subjects.PublishSubject;

/**
 * The address field the user types into. It reports each text the user types, the text sent with
 * the keyboard's action key, and taps on the clear button. Text the view sets itself (on a refresh
 * or when editing is cancelled) is not reported.
 */
public class AddressEditView extends AddressPresentationView {

    private final PublishSubject<String> contentChanges = PublishSubject.create();
    private final PublishSubject<SuggestedAddress> submits = PublishSubject.create();
    private final PublishSubject<SuggestedAddress> clears = PublishSubject.create();

    private ImageView iconView;
    private EditText inputView;
    private TextView subtitleView;
    private ProgressBar progressView;
    private ImageView clearButton;
    private boolean settingText;
    private boolean loading;

    public AddressEditView(Context context) {
        super(context);
        init();
    }

    public AddressEditView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    private void init() {
        LayoutInflater.from(getContext()).inflate(R.layout.layout_address_edit_view, this, true);
        iconView = findViewById(R.id.address_edit_icon);
        inputView = findViewById(R.id.address_edit_input);
        subtitleView = findViewById(R.id.address_edit_subtitle);
        progressView = findViewById(R.id.address_edit_progress);
        clearButton = findViewById(R.id.address_edit_clear);

        inputView.setImeOptions(EditorInfo.IME_ACTION_DONE);
        inputView.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                updateClearButton();
                if (!settingText) {
                    contentChanges.onNext(s.toString());
                }
            }
        });
        inputView.setOnEditorActionListener(this::onEditorAction);
        clearButton.setOnClickListener(this::onClearClick);
    }

    private boolean onEditorAction(TextView view, int actionId, KeyEvent event) {
        if (actionId == EditorInfo.IME_ACTION_DONE || actionId == EditorInfo.IME_ACTION_SEARCH
                || (event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER)) {
            submits.onNext(new SuggestedAddress(getAddressTitle()));
            return true;
        }
        return false;
    }

    /**
     * The field is emptied (reported as typed text "") and the address it showed goes to the clear
     * stream.
     */
    private void onClearClick(View view) {
        SuggestedAddress cleared = selectedAddress != null ? selectedAddress : new SuggestedAddress(getAddressTitle());
        selectedAddress = null;
        address = null;
        inputView.setText(null);
        clears.onNext(cleared);
    }

    private void updateClearButton() {
        clearButton.setVisibility(!loading && inputView.getText().length() > 0 ? VISIBLE : GONE);
    }

    private void setTextSilently(String text) {
        settingText = true;
        inputView.setText(text);
        inputView.setSelection(inputView.getText().length());
        settingText = false;
    }

    /**
     * Every text the user types, as typed.
     */
    public Observable<String> getContentChangeObservable() {
        return contentChanges;
    }

    /**
     * The typed text, as an address with only a name, each time the keyboard's action key is hit.
     */
    public Observable<SuggestedAddress> getAddressSubmitObservable() {
        return submits;
    }

    /**
     * The address the field held, each time the user clears it.
     */
    public Observable<SuggestedAddress> getAddressClearObservable() {
        return clears;
    }

    /**
     * A search is running: a spinner takes the clear button's place.
     */
    public void setLoading(boolean loading) {
        this.loading = loading;
        progressView.setVisibility(loading ? VISIBLE : GONE);
        updateClearButton();
    }

    /**
     * Puts the cursor into the field and opens the keyboard.
     */
    public void getFocus() {
        inputView.requestFocus();
        inputView.setSelection(inputView.getText().length());
        InputMethodManager manager = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        if (manager != null) {
            manager.showSoftInput(inputView, InputMethodManager.SHOW_IMPLICIT);
        }
    }

    @Override
    public String getAddressTitle() {
        return inputView.getText().toString().trim();
    }

    @Override
    public void setFocusable(boolean focusable) {
        super.setFocusable(focusable);
        if (inputView != null) {
            inputView.setFocusable(focusable);
            inputView.setFocusableInTouchMode(focusable);
        }
    }

    @Override
    public void finishEditing() {
        inputView.clearFocus();
        hideKeyboard(inputView);
    }

    @Override
    public void cancelEditing() {
        String shown = getShownTitle();
        setTextSilently(shown != null ? shown : "");
    }

    @Override
    public void prepareForInput() {
        super.prepareForInput();
        setTextSilently("");
        getFocus();
    }

    @Override
    public void refreshViews() {
        iconView.setImageResource(getTypeIcon());
        inputView.setHint(getPlaceholder());
        String shown = getShownTitle();
        setTextSilently(shown != null ? shown : "");
        String subtitle = getShownSubtitle();
        subtitleView.setText(subtitle);
        subtitleView.setVisibility(TextUtils.isEmpty(subtitle) ? GONE : VISIBLE);
        updateClearButton();
    }
}
