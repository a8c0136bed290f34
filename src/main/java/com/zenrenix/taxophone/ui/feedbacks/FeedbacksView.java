package com.zenrenix.taxophone.ui.feedbacks;

import com.zenrenix.taxophone.view.dialogs.PhoneCallBackWaitDialog;

import mvp.MvpView;

public interface FeedbacksView extends MvpView {
    analytics.AnalyticsTracker getPresenter();

    void setListener(FeedbacksListener feedbacksListener);

    void reload();

    /**
     * The screen the presenter drives from now on.
     */
    void attachView(app.feedbacks.FeedbacksListener view);

    void detachView();

    /**
     * Stops the presenter's requests and timers.
     */
    void onDestroy();

    /**
     * This listener has one method, which hands over a callback-wait dialog listener; it reports
     * no feedback events itself.
     */
    public interface FeedbacksListener {
        void setCallBackListener(PhoneCallBackWaitDialog.Listener listener);
    }
}
