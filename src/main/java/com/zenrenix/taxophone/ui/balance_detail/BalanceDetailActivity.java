package com.zenrenix.taxophone.ui.balance_detail;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.zenrenix.taxophone.R;
import com.zenrenix.taxophone.provider.client_info_provider.models.ClientInfo;
import com.zenrenix.taxophone.ui.balance_detail.models.AccountModel;
import com.zenrenix.taxophone.view.activities.base.BaseActivity;

import java.util.ArrayList;
import java.util.List;

import analytics.AnalyticsTracker;
import app.balance.BalanceDetailFragment;
import client.ClientInfoManager;
import io.reactivex.disposables.CompositeDisposable;
import mainthread.MainScheduler;
import references.ReferenceDataProvider;
import reporting.ErrorReporter;
import schedulers.IoScheduler;

/**
 * The client's accounts in detail, one page each: the cashless account (a company's, a family's
 * or the person's own), the bonuses, or both, with the name each is held under and its balance as
 * the backend has it now.
 */
public class BalanceDetailActivity extends BaseActivity implements BalanceDetailView {
    private static final String EXTRA_BALANCE_TYPE = "balance_type";

    private final CompositeDisposable disposables = new CompositeDisposable();
    private final List<AccountModel> accounts = new ArrayList<>();
    private BalanceType balanceType = BalanceType.USUAL;
    private ViewPager pager;

    /** Opens the accounts of this kind: CASHLESS, BONUS, or USUAL for all of them. */
    public static void start(Context context, BalanceType balanceType) {
        context.startActivity(new Intent(context, BalanceDetailActivity.class)
                .putExtra(EXTRA_BALANCE_TYPE, balanceType.name()));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_balance_detail);
        pager = findViewById(R.id.balance_detail_pager);
        pager.setAdapter(new AccountsAdapter());
        String type = getIntent().getStringExtra(EXTRA_BALANCE_TYPE);
        setBalanceType(type != null ? BalanceType.valueOf(type) : BalanceType.USUAL);
        reload();
    }

    @Override
    protected void onDestroy() {
        disposables.clear();
        super.onDestroy();
    }

    @Override
    public BalanceType getBalanceType() {
        return balanceType;
    }

    /** Shows the accounts of this kind from the client info held now. */
    @Override
    public void setBalanceType(BalanceType balanceType) {
        this.balanceType = balanceType;
        showAccounts(ClientInfoManager.getInstance().getClientInfo());
    }

    /** Loads the client's accounts from the backend again and shows them; a failed load keeps the shown ones. */
    @Override
    public void reload() {
        disposables.add(ReferenceDataProvider.getInstance().observeAccountObjects()
                .subscribeOn(IoScheduler.get())
                .observeOn(MainScheduler.get())
                .subscribe(this::showAccounts, ErrorReporter.getInstance()::report));
    }

    /** Turns to the page of the account at this place. */
    @Override
    public void showBalance(int value) {
        pager.setCurrentItem(value);
    }

    /** The place of the account shown. */
    @Override
    public int getBalance() {
        return pager.getCurrentItem();
    }

    @Override
    public AnalyticsTracker getPresenter() {
        return AnalyticsTracker.getInstance();
    }

    private void showAccounts(ClientInfo client) {
        accounts.clear();
        if (client != null) {
            if (balanceType != BalanceType.BONUS && client.isUseCashlessAccount()) {
                accounts.add(new AccountModel(cashlessType(client), client.getName(), client.getCashlessValue(),
                        client.isTaxophoneCanViewBalance()));
            }
            if (balanceType != BalanceType.CASHLESS && client.useBonus()) {
                accounts.add(new AccountModel(AccountModel.Type.BONUS, client.getName(), client.getBonusValue(), true));
            }
        }
        pager.getAdapter().notifyDataSetChanged();
    }

    /** A company's account, a family's (a client with employees, or one of them), or the person's own. */
    private static AccountModel.Type cashlessType(ClientInfo client) {
        if (client.isEntityClientType()) {
            return AccountModel.Type.BUSINESS;
        }
        if (client.hasEmployees() || client.isFamilyAccountForSimpleUser()) {
            return AccountModel.Type.FAMILY;
        }
        return AccountModel.Type.PERSONAL;
    }

    /** One page per account; the pages are made anew when the accounts change. */
    private class AccountsAdapter extends FragmentStatePagerAdapter {
        AccountsAdapter() {
            super(getSupportFragmentManager(), BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT);
        }

        @NonNull
        @Override
        public Fragment getItem(int position) {
            return BalanceDetailFragment.Companion.newInstance(accounts.get(position));
        }

        @Override
        public int getCount() {
            return accounts.size();
        }

        @Override
        public int getItemPosition(@NonNull Object object) {
            return PagerAdapter.POSITION_NONE;
        }
    }
}
