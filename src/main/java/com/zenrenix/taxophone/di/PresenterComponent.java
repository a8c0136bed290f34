package com.zenrenix.taxophone.di;

import com.zenrenix.taxophone.ui.feedbacks.FeedbackPresenter;

import dagger.Subcomponent;

/**
 * Injects the presenters that build themselves (the support screen's).
 */
@Subcomponent
public interface PresenterComponent {

    void inject(FeedbackPresenter presenter);
}
