/*
 * Screen contract for a favourites list held as a FavoriteList. It switches between progress,
 * list, empty-state and edit mode, and it sets up launcher shortcuts through Android's
 * ShortcutManager. FavoriteListener handles add clicks, item selection together with its dialog
 * fragment, and keyboard show and hide, and it builds an Intent for each favourite id.
 */
package com.zenrenix.taxophone.ui.favorite;

import android.content.Intent;
import android.content.pm.ShortcutManager;
import android.view.View;

import fragments.BaseDialogFragment;
import favorites.FavoriteList;
import mvp.MvpView;

public interface FavoriteView extends MvpView {
    public interface FavoriteListener {
        Intent createIntent(long id);
        void call();
        void onAddClick();
        void onItemSelected(BaseDialogFragment fragment, String text);
        void onShowKeyboard(View view);
        void onHideKeyboard(View view);


    }

    void clearItems();
    void hideProgress();
    void reload();
    void setFavoriteList(FavoriteList favoriteList);
    void showProgress();
    void refresh();
    void initShortcuts(ShortcutManager shortcutManager);
    void setEditMode(boolean editing);
    boolean isChanged();
    analytics.AnalyticsTracker getPresenter();
    FavoriteList getFavoriteList();
    boolean isEmpty();
    void setListener(FavoriteListener listener);
    boolean isShortcutSupported();
    void showEmptyState();
    void showList();
    void hideList();
}
