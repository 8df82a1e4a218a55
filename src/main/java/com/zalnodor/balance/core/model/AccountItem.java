/*
 * An immutable pair of an account id and its main balance, set once in the constructor and only
 * read afterwards.
 */
package com.zalnodor.balance.core.model;

/**
 * An account's place in its group's order, with its main balance for sorting.
 */
public final class AccountItem {
    private final int id;
    private final double balance;

    public AccountItem(int id, double balance) {
        this.id = id;
        this.balance = balance;
    }

    public int getId() {
        return id;
    }

    public double getBalance() {
        return balance;
    }
}
