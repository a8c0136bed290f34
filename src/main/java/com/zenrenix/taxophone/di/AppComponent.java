package com.zenrenix.taxophone.di;

import javax.inject.Singleton;

import dagger.Component;

/**
 * The application's Dagger graph: the app-wide services, and the screen components that inject
 * them into their presenters.
 */
@Singleton
@Component(modules = AppModule.class)
public interface AppComponent {

    FundsFillingComponent fundsFillingComponent();

    PresenterComponent getPresenterComponent();
}
