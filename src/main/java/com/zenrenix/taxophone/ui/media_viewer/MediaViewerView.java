/*
 * Contract for a media viewer screen. The presenter plays media, shows or hides controls, sets the
 * title and activity, and reads fullscreen, mute and playing state. MediaViewerListener reports
 * play, stop, a loaded URL and the BackgroundType of a media item.
 */
package com.zenrenix.taxophone.ui.media_viewer;

import androidx.appcompat.app.AppCompatActivity;

import android.view.View;

import topbar.BackgroundType;
import mvp.MvpView;

public interface MediaViewerView extends MvpView {
    void hideControls();
    void play();
    void setActivity(AppCompatActivity activity);
    void setListener(MediaViewerListener listener);
    void setTitle(String title);
    void showControls();
    analytics.AnalyticsTracker getPresenter();
    View.OnClickListener getTopBarListener();
    boolean isFullscreen();
    boolean isMuted();
    boolean isPlaying();

    public interface MediaViewerListener {
        void onMediaItem(BackgroundType backgroundType);
        void onPlay();
        void onStop();
        void onUrlLoaded(String url);
    }
}
