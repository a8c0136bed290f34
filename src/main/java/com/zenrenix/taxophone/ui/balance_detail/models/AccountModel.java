package com.zenrenix.taxophone.ui.balance_detail.models;

/**
 * One account of the client as the balance detail shows it: its kind, the name it is held under
 * and its balance, which is shown only when the service lets the app show it.
 */
public class AccountModel {

    /**
     * The kinds of account: a company's, a person's own, the bonuses, a family's.
     */
    public enum Type {
        BUSINESS,
        PERSONAL,
        BONUS,
        FAMILY
    }

    private final Type type;
    private final String name;
    private final double balance;
    private final boolean balanceVisible;

    public AccountModel(Type type, String name, double balance, boolean balanceVisible) {
        this.type = type;
        this.name = name;
        this.balance = balance;
        this.balanceVisible = balanceVisible;
    }

    public Type getType() {
        return type;
    }

    public String getName() {
        return name;
    }

    public double getBalance() {
        return balance;
    }

    public boolean isBalanceVisible() {
        return balanceVisible;
    }
}
