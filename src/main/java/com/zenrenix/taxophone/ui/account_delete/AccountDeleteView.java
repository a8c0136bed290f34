/*
 * Contract between the account deletion screen and its presenter. The view sets up its top bar,
 * closes itself and exposes an AnalyticsTracker. It also takes a Listener whose methods cover
 * keyboard show and hide, the enabled state of the confirm and cancel buttons, and completed
 * deletion.
 */
package com.zenrenix.taxophone.ui.account_delete;

import android.view.View;

import analytics.AnalyticsTracker;

import com.zenrenix.taxophone.view.view.main_menu.TopBarView;

import mvp.AddressPoint;
import mvp.MvpView;

public interface AccountDeleteView extends MvpView {

    void initTopBar(TopBarView topBar, AddressPoint point);

    void close();

    void setListener(Listener listener);

    AnalyticsTracker getPresenter();

    interface Listener {

        void onHideKeyboard(View view);

        void onShowKeyboard(View view);

        void setButtonsState(boolean confirmEnabled, boolean cancelEnabled);

        void onAccountDeleted();

    }
}
