/*
 * Screen contract for showing one balance as an int, where BalanceType chooses usual, cashless or
 * bonus and the presenter can reload it.
 */
package com.zenrenix.taxophone.ui.balance_detail;

import mvp.MvpView;

public interface BalanceDetailView extends MvpView {
    BalanceType getBalanceType();

    void reload();

    void showBalance(int value);

    analytics.AnalyticsTracker getPresenter();

    int getBalance();

    void setBalanceType(BalanceType balanceType);

    public enum BalanceType {
        USUAL,
        CASHLESS,
        BONUS
    }
}
