/*
 * Contract for a paged guide that registers dismiss and next callbacks and advances with next.
 * Each page is filled by passing a GuidesPageBinder, a FragmentManager and the page position to
 * bindPage. The binder supplies the title, description and text for each position and loads an
 * image or video URL into an ImageView alongside a ProgressBar.
 */
package com.zenrenix.taxophone.ui.guides;

import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.fragment.app.FragmentManager;

import callbacks.ActionCallback;
import callbacks.ClickHandler;

public interface GuidesPagerView {
    void setDismissButton(ActionCallback dismissButtonGuide);

    void setNextListener(ActionCallback onNextButtonClicked);

    void next();

    void bindPage(GuidesPageBinder guidesPageBinder, FragmentManager fragment, int position);

    void showPageState(boolean dismissButtonVisible, ClickHandler nextButtonListener);

    public interface GuidesPageBinder {
        void bindDescription(int position, TextView textView);

        void bindImage(String url, ImageView targetView, ProgressBar progressBar, boolean isVideo);

        void bindTitle(int position, TextView titleView);

        String getText(int position);
    }
}
