/*
 * Builds the support screen in code: a vertical layout with a top bar over a FeedbackView that
 * fills the rest of the height. FeedbacksActivityBinder fills the public listener and presenter
 * fields. The listener then gets the top bar and a back action that finishes the screen. The
 * presenter is attached to that listener, given the callback for call-back requests, and reloaded.
 * On destroy the presenter is detached and released before the activity itself.
 */
package com.zenrenix.taxophone.ui.feedbacks;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.widget.LinearLayout;

import com.zenrenix.taxophone.view.activities.base.OrdersCounterActivity;
import com.zenrenix.taxophone.view.dialogs.PhoneCallBackWaitDialog;
import com.zenrenix.taxophone.view.view.main_menu.TopBarView;

import app.feedbacks.FeedbackView;
import app.feedbacks.FeedbacksActivityBinder;
import app.feedbacks.FeedbacksListener;

/**
 * The support screen of the app menu: the service's phone, mail and messengers
 * (FeedbackView), driven by FeedbackPresenter.
 */
public class FeedbacksActivity extends OrdersCounterActivity {

    /**
     * Assigned only through FeedbacksActivityBinder in onCreate, so it is null until that call.
     */
    public FeedbacksView presenter;
    public FeedbacksListener listener;

    public static void start(Context context) {
        Intent intent = new Intent(context, FeedbacksActivity.class);
        // Starting an activity from a non-activity context needs FLAG_ACTIVITY_NEW_TASK, which
        // Android otherwise rejects.
        if (!(context instanceof android.app.Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LinearLayout content = new LinearLayout(this);
        content.setOrientation(LinearLayout.VERTICAL);
        TopBarView topBar = new TopBarView(this);
        FeedbackView feedbackView = new FeedbackView(this);
        content.addView(topBar);
        // A height of 0 with weight 1 makes the feedback view take all the height the top bar
        // leaves.
        content.addView(feedbackView, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));
        setContentView(content);

        // Nothing else in this class assigns listener and presenter, so these two binder calls
        // must run before the lines below use them.
        FeedbacksActivityBinder.setListener(this, feedbackView);
        FeedbacksActivityBinder.setPresenter(this, new FeedbackPresenter(this));
        listener.onTopBarUpdated(topBar, this::finish);
        presenter.attachView(listener);
        presenter.setListener(this::onCallBackRequested);
        presenter.reload();
    }

    /**
     * The dispatcher will call back: the wait dialog tells the client so.
     */
    private void onCallBackRequested(PhoneCallBackWaitDialog.Listener waitListener) {
        // While the screen is not active the request is dropped and no dialog is shown.
        if (isScreenActive()) {
            showCallBackWaitDialog(PhoneCallBackWaitDialog.Type.DISPATCHER, waitListener);
        }
    }

    @Override
    protected void onDestroy() {
        // Detaches the view first, so the presenter releases its resources with no view left
        // attached.
        presenter.detachView();
        presenter.onDestroy();
        super.onDestroy();
    }
}
