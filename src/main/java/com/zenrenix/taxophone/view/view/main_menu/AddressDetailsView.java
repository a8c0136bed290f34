/*
 * Edits the departure address's entrance number, apartment number and comment, and shows the
 * departure address above them. refreshViews copies values from OrderController's departure
 * address into the fields, and saveData writes trimmed values back when the view is detached or
 * closed. When an entrance is required but empty, closing is blocked: the DONE action and the back
 * press show a dialog instead, but only if the listener allows it. The comment's text watcher and
 * editor action listener are attached in onAttachedToWindow and removed in onDetachedFromWindow.
 */
package com.zenrenix.taxophone.view.view.main_menu;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;

import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;
import com.zenrenix.taxophone.R;
import com.zenrenix.taxophone.provider.order_provider.models.address_models.AddressBeforeCreating;

import df.MathUtils;

import java.util.ArrayList;
import java.util.Arrays;

import alerts.AlertDialogs;

import vf.TrimInputFilter;
import menu.BaseMenuView;

import app.order.OrderController;

import analytics.AnalyticsTracker;

public class AddressDetailsView extends BaseMenuView implements CompoundNumericTextView.NumericListener {

    /**
     * Built once in init. It is attached to the comment field only while the view is in a window,
     * and resetFocusActions briefly removes it.
     */
    @Nullable
    private TextView.OnEditorActionListener editorActionListener;
    private TextInputEditText commentEdit;
    private TextInputLayout commentLayout;
    private CompoundNumericTextView entranceView;
    private CompoundNumericTextView apartmentView;
    private EntranceListener listener;
    private ImageView clearButton;
    private CompoundSimpleTextView addressView;
    private TextWatcher textWatcher;
    /**
     * Gates listener.onFinish in both onCloseRequested and onEntranceDialogCancel. While it is
     * false, closing still saves the data but the host is not told.
     */
    private boolean canSendFinishViewEvent = true;


    /**
     * Callbacks to the host. onFieldPrepared runs before the delayed entrance focus, and
     * isDialogAllowed decides whether the entrance-required dialog may appear.
     */
    public interface EntranceListener {
        void onFinish();


        void onFieldPrepared();

        boolean isDialogAllowed();


        void onAddressSelected();
    }

    public AddressDetailsView(Context context) {
        super(context);
        init();
    }

    private void clearEditorActionListener() {
        commentEdit.setOnEditorActionListener(null);
    }

    private void updateApartmentView() {
        if (OrderController.getInstance().isApartmentEnabled()) {
            apartmentView.refreshContent();
        }
    }


    private void setupClearButton() {
        clearButton.setOnClickListener(this::clearComment);
    }

    /**
     * Keeps the clear button in step with the stored comment. If there is no departure address,
     * the field is emptied and the button hidden.
     */
    private void bindComment() {
        AddressBeforeCreating address = OrderController.getInstance().getDepartureAddress();
        if (address != null) {
            commentEdit.setText(address.getComment());
            clearButton.setVisibility(!TextUtils.isEmpty(address.getComment()) ? View.VISIBLE : View.GONE);
        } else {
            commentEdit.setText(null);
            clearButton.setVisibility(View.GONE);
        }
        commentLayout.setHint(getContext().getString(R.string.order_comment_hint));

    }

    private void attachEditorActionListener() {
        commentEdit.setOnEditorActionListener(editorActionListener);
    }

    private void updateEntranceView() {
        if (OrderController.getInstance().isEntranceEnabled()) {
            entranceView.refreshContent();
        }
    }


    /**
     * Appends the trim filter to the field's existing filters instead of replacing them, so
     * filters set earlier on the field stay in force.
     */
    private void addCommentFilters() {
        InputFilter[] inputFilters = commentEdit.getFilters();
        ArrayList<InputFilter> filterArray = new ArrayList<>(Arrays.asList(inputFilters));
        filterArray.add(new TrimInputFilter());
        InputFilter[] finalFilters = new InputFilter[filterArray.size()];
        filterArray.toArray(finalFilters);
        commentEdit.setFilters(finalFilters);
    }


    /**
     * onEditorAction(DONE) runs with the comment field's editor action listener detached, and the
     * listener is put back if the view is attached. The platform then hides the soft keyboard for DONE.
     */
    private void resetFocusActions() {
        // Entrance and apartment fields go back to NEXT as their IME action each time the view is
        // refreshed.
        entranceView.setAction(EditorInfo.IME_ACTION_NEXT);
        apartmentView.setAction(EditorInfo.IME_ACTION_NEXT);
        // The listener is removed first because the programmatic DONE below would otherwise reach
        // onEditorAction, which could open the entrance dialog or close the view during a refresh.
        clearEditorActionListener();
        commentEdit.onEditorAction(EditorInfo.IME_ACTION_DONE);
        if (isAttachedToWindow()) attachEditorActionListener();
    }

    private void updateVisibilities() {
        OrderController orderController = OrderController.getInstance();
        entranceView.setVisibility(orderController.isEntranceEnabled() ? View.VISIBLE : View.GONE);
        apartmentView.setVisibility(orderController.isApartmentEnabled() ? View.VISIBLE : View.GONE);
        // The comment is shown when at least one numeric field is enabled. This is the same
        // condition under which saveData stores the comment.
        commentLayout.setVisibility((orderController.isEntranceEnabled() || orderController.isApartmentEnabled()) ? View.VISIBLE : View.GONE);
    }

    @NonNull
    private TextView.OnEditorActionListener getActionListener() {
        return this::onEditorAction;
    }

    @NonNull
    private TextWatcher getWatcher() {
        return new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Runs for typed text and also for setText from bindComment and clearComment, so
                // clearing the comment hides the button too.
                if (s != null && !s.toString().isEmpty()) {
                    clearButton.setVisibility(View.VISIBLE);
                } else {
                    clearButton.setVisibility(View.GONE);
                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        };
    }

    private void addWatcher() {
        commentEdit.addTextChangedListener(textWatcher);
    }

    private void setupFocusListeners() {
        commentEdit.setOnFocusChangeListener(this::onCommentFocusChanged);
        entranceView.getEditableView().setOnFocusChangeListener(this::onEntranceFocusChanged);
    }

    private void removeWatcher() {
        commentEdit.removeTextChangedListener(textWatcher);
    }

    private void saveData () {
        // A view that is not shown saves nothing, which also applies when onDetachedFromWindow
        // calls this for a hidden view.
        if (!AddressDetailsView.this.isShown()) return;
        AddressBeforeCreating address = OrderController.getInstance().getDepartureAddress();
        if (address != null) {
            String entrance = entranceView.getContent() != null ? entranceView.getContent().trim() : null;
            String apartment = apartmentView.getContent() != null ? apartmentView.getContent().trim() : null;
            String comment = commentEdit.getText() != null ? commentEdit.getText().toString().trim() : null;

            // The entrance is stored only when indexOfDigit does not return -1 and entrances are
            // enabled. Otherwise it is set to null, so a disabled field never keeps an old number.
            if (MathUtils.indexOfDigit(entrance) != -1 && OrderController.getInstance().isEntranceEnabled()) {
                address.setEntranceNumber(entrance);
            } else {
                address.setEntranceNumber(null);
            }
            if (MathUtils.indexOfDigit(apartment) != -1 && OrderController.getInstance().isApartmentEnabled()) {
                address.setApartmentNumber(apartment);
            } else {
                address.setApartmentNumber(null);
            }
            // When both fields are disabled, the address's existing comment is left as it is
            // rather than cleared.
            if (OrderController.getInstance().isEntranceEnabled() || OrderController.getInstance().isApartmentEnabled()) {
                address.setComment(comment);
            }
        }

    }

    /**
     * The layout must be inflated before the setup steps call findViewById. The watcher and editor
     * listener are only created here and are attached later in onAttachedToWindow.
     */
    private void init() {
        LayoutInflater.from(getContext()).inflate(R.layout.layout_menu_entrance, this, true);
        setupAddressView();
        setupEntranceFields();
        setupClearButton();
        addCommentFilters();
        setupFocusListeners();
        textWatcher = getWatcher();
        editorActionListener = getActionListener();
    }

    private void setupAddressView() {
        addressView = findViewById(R.id.address_view);
        addressView.setDisplayMode(CompoundSimpleTextView.DisplayMode.COMBO_ADDR);
        addressView.setWorkMode(MenuComboAddressesView.WorkMode.USUAL);
        addressView.setAddressType(AddressPresentationView.AddressType.DEPARTURE);
        addressView.setInteractable(true);
        addressView.refreshViews();
        addressView.setOnClickListener(this::onAddressClick);
    }

    private void setupEntranceFields() {
        commentLayout = findViewById(R.id.order_comment_layout);
        commentEdit = findViewById(R.id.order_comment);
        commentEdit.setImeOptions(EditorInfo.IME_ACTION_DONE);
        commentEdit.setRawInputType(InputType.TYPE_CLASS_TEXT);
        clearButton = findViewById(R.id.clear_comment);
        entranceView = findViewById(R.id.entrance_view);
        entranceView.setDisplayType(CompoundNumericTextView.DisplayType.ENTRANCE);
        entranceView.setListener(this);
        entranceView.init();
        apartmentView = findViewById(R.id.apartment_view);
        apartmentView.setDisplayType(CompoundNumericTextView.DisplayType.APARTMENT);
        apartmentView.setListener(this);
        apartmentView.init();
    }

    private void onCommentFocusChanged(View v, boolean hasFocus) {
        if (hasFocus && commentEdit.getText() != null) {
            commentEdit.setSelection(commentEdit.getText().length());
        }
    }

    /**
     * Analytics only. Gaining focus logs an edit; losing focus logs fill or remove depending on
     * whether the entrance has content.
     */
    private void onEntranceFocusChanged(View view, boolean hasFocus) {
        if (hasFocus) {
            AnalyticsTracker.getInstance().logEvent("on_entrance_edit", new Bundle());
        } else {
            if (!entranceView.getContent().isEmpty()){
                AnalyticsTracker.getInstance().logEvent("on_entrance_fill", new Bundle());
            } else {
                AnalyticsTracker.getInstance().logEvent("on_entrance_remove", new Bundle());
            }
        }
    }

    /**
     * On DONE with a required entrance left empty, the dialog and highlight appear only if the
     * listener allows them; otherwise nothing happens and the view stays open. Any other DONE
     * closes the view. The method returns false in every case, so the default DONE handling still
     * runs.
     */
    private boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        if (actionId == EditorInfo.IME_ACTION_DONE) {
            if (OrderController.getInstance().isEntranceRequired() && TextUtils.isEmpty(entranceView.getContent())) {
                if (listener != null && listener.isDialogAllowed()) {
                    showEntranceRequiredDialog();
                    highlightView(entranceView);
                }
            } else onCloseRequested();
        }
        return false;
    }

    private void onAddressClick(View view) {
        if (listener != null) listener.onAddressSelected();
    }

    private void focusEntrance() {
        entranceView.requestFocus();
        showKeyboard();
    }

    /**
     * The host is notified first, and the entrance is focused and the keyboard shown 750 ms later.
     */
    private void scheduleFocusEntrance() {
        if (listener != null) {
            listener.onFieldPrepared();
        }
        entranceView.postDelayed(this::focusEntrance, 750);
    }

    private void requestEntranceFocus() {
        entranceView.requestFocus();
        showKeyboard();
    }


    private void clearComment(View view) {
        commentEdit.setText(null);
    }

    /**
     * Handles the dialog's positive button. The work is posted to the calling thread's looper and
     * then delayed again by scheduleFocusEntrance.
     */
    public void onEnterEntranceClicked() {
        new Handler().post(this::scheduleFocusEntrance);
    }

    /**
     * Handles the dialog's negative button. It clears the stored entrance and finishes without
     * calling saveData, so unsaved apartment and comment edits are not written.
     */
    public void onEntranceDialogCancel() {
        AddressBeforeCreating address = OrderController.getInstance().getDepartureAddress();
        if (address != null) {
            address.setEntranceNumber(null);
        }
        if (listener != null && canSendFinishViewEvent) {
            listener.onFinish();
        }
    }


    public void postFocusEntrance() {
        entranceView.post(this::requestEntranceFocus);
    }

    public void showEntranceRequiredDialog() {
        // The context is cast to AppCompatActivity, so the view must be created with an activity
        // context of that type or this throws ClassCastException.
        new AlertDialogs.AlertDialogBuilder((AppCompatActivity) getContext())
                .setTitle(R.string.dialog_alert_title).setMessage(R.string.address_editable_entrance_required_dialog_msg)
                .setPositiveButton(R.string.enter_entrance_msg, this::onEnterEntranceClicked)
                .setNegativeButton(R.string.app_error_dialog_btn, this::onEntranceDialogCancel)
                .setCancelable(false)
                .show(null);
    }

    public void updateAddress() {
        AddressBeforeCreating address = OrderController.getInstance().getDepartureAddress();
        if (address != null) {
            addressView.setInitialAddress(address);
            addressView.refreshViews();
        }
    }

    /**
     * Returns false only when an entrance is required, the entrance is empty, a listener is set,
     * and that listener allows dialogs. For example, a required empty entrance with no listener
     * counts as valid.
     */
    public boolean isEntranceValid() {
        return !(OrderController.getInstance().isEntranceRequired() && TextUtils.isEmpty(entranceView.getContent())) || listener == null || !listener.isDialogAllowed();
    }

    /**
     * The order matters: values are bound before visibilities are set, and resetFocusActions runs
     * last so its programmatic DONE fires with the editor listener removed.
     */
    @Override
    public void refreshViews() {
        updateAddress();
        updateEntranceView();
        updateApartmentView();
        bindComment();
        updateVisibilities();
        resetFocusActions();
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        addWatcher();
        attachEditorActionListener();
    }

    @Override
    protected void onDetachedFromWindow() {
        // Saving happens before the listeners are removed. saveData itself returns early if the
        // view is not shown.
        saveData();
        removeWatcher();
        clearEditorActionListener();
        super.onDetachedFromWindow();
    }

    public void setCanSendFinishViewEvent(boolean canSendFinishViewEvent) {
        this.canSendFinishViewEvent = canSendFinishViewEvent;
    }

    public void setListener(EntranceListener listener) {
        this.listener = listener;
    }

    @Override
    public void onCloseRequested() {
        // Does nothing when the view is hidden or there is no departure address, so neither saving
        // nor onFinish happens.
        if (!isShown() || OrderController.getInstance().getDepartureAddress() == null) return;
        saveData();
        if (listener != null && canSendFinishViewEvent) {
            listener.onFinish();
        }
    }

    /**
     * Returns true (back consumed) when a required entrance is empty on a shown view, even if no
     * dialog could be shown. Otherwise it closes the view and reports consumption as
     * isAttachedToWindow.
     */
    public boolean handleBackPressed() {
        if (OrderController.getInstance().isEntranceRequired() && TextUtils.isEmpty(entranceView.getContent()) && isShown()) {
            if (listener != null && listener.isDialogAllowed()) {
                showEntranceRequiredDialog();
                highlightView(entranceView);
            }
            return true;
        } else {
            onCloseRequested();
            return isAttachedToWindow();
        }
    }
}
