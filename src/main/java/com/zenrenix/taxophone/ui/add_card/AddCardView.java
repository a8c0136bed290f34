/*
 * Declares the screen contract an MVP presenter uses to drive an add-card screen. The presenter
 * clears input, binds a top bar, reads loading, payment and validity state, shows errors and
 * closes the screen, while AddCardListener carries the cancel, finish and saved outcomes back.
 */
package com.zenrenix.taxophone.ui.add_card;

import androidx.appcompat.app.AppCompatActivity;

import com.zenrenix.taxophone.view.view.main_menu.TopBarView;

import app.dialog.CardAuthDialog;
import mvp.MvpView;

public interface AddCardView extends MvpView {
    void clearInput();

    void initTopBar(TopBarView topBarView, mvp.AddressPoint addressPoint);

    void closeScreen();

    void startActivity(AppCompatActivity activity, Class cls);

    CardAuthDialog.CardAuthListener getSettings();

    boolean isLoading();

    boolean isPaymentEnabled();

    boolean isValid();

    void setAddCardListener(AddCardListener addCardListener);

    void showError(String message);

    public interface AddCardListener {
        void onCancel();

        void onFinish();

        void onSaved();
    }

    public enum AddCardType {
        TYPE_WEB,
        TYPE_APP,
        NONE
    }
}
