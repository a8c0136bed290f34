/*
 * Static setters that place a FeedbacksView as the presenter and a FeedbacksListener as the
 * listener of a FeedbacksActivity, each by plain field assignment.
 */
package app.feedbacks;

import com.zenrenix.taxophone.ui.feedbacks.FeedbacksActivity;
import com.zenrenix.taxophone.ui.feedbacks.FeedbacksView;

public abstract class FeedbacksActivityBinder {

    public static void setPresenter(FeedbacksActivity activity, FeedbacksView presenter){
        activity.presenter = presenter;
    }

    public static void setListener(FeedbacksActivity activity, FeedbacksListener listener){
        activity.listener = listener;
    }
}
