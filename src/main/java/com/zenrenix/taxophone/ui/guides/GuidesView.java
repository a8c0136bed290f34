/*
 * Screen contract for guides run in AUTO, MANUAL or UNKNOWN mode, which shows the first page and
 * then later ones, starts another activity or closes. A GuidesPageHost registered with setPageHost
 * supplies the FragmentManager and is notified of page changes.
 */
package com.zenrenix.taxophone.ui.guides;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.FragmentManager;

import mvp.MvpView;

public interface GuidesView extends MvpView {
    void setActive(boolean active);

    void startActivity(AppCompatActivity activity, Class cls);

    void setPageHost(GuidesPageHost guidesHost);

    GuidesMode getMode();

    void setMode(GuidesMode guidesMode);

    void closeScreen();

    void showFirstPage();

    void showNextPage();

    public enum GuidesMode {
        AUTO,
        MANUAL,
        UNKNOWN
    }

    public interface GuidesPageHost {
        FragmentManager getFragment();

        void onPageChanged();
    }
}
