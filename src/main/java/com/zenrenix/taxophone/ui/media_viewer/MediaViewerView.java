package com.zenrenix.taxophone.ui.media_viewer;

import androidx.appcompat.app.c_2;

import com.zenrenix.taxophone.view.view.main_menu.TopBarView;

import backgrounds.BackgroundType;
import mvp.MvpView;

public interface MediaViewerView extends MvpView {
    void hideControls();
    void play();
    void setActivity(c_2 activity);
    void setListener(MediaViewerListener listener);
    void setTitle(String title);
    void showControls();
    analytics.AnalyticsTracker getPresenter();
    TopBarView.Listener getTopBarListener();
    boolean isFullscreen();
    boolean isMuted();
    boolean isPlaying();

    /**
     * Playback events from the viewer; onUrlLoaded hands over the loaded URL as a string.
     */
    public interface MediaViewerListener {
        void onMediaItem(BackgroundType backgroundType);
        void onPlay();
        void onStop();
        void onUrlLoaded(String url);
    }
}
