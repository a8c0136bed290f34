/*
 * A Dagger subcomponent that fills the top-up presenter's injected fields from AppComponent's
 * bindings.
 */
package com.zenrenix.taxophone.di;

import com.zenrenix.taxophone.ui.funds_filling.FundsFillingPresenter;

import dagger.Subcomponent;

/**
 * Injects the top-up screen's presenter.
 */
@Subcomponent
public interface FundsFillingComponent {

    void inject(FundsFillingPresenter presenter);
}
