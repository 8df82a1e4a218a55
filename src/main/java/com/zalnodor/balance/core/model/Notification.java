/*
 * Keeps one stored rule as a mutable record whose setters copy in the table's columns, while each
 * concrete subclass fixes the type through its constructor and decides in matches whether a new
 * balance fires it. The balance held before the update goes in through setLastBalance, so a
 * subclass that compares old and new values needs it set before matches runs. describe builds the
 * message text for a fired rule, and getNumericValue reads the rule's value as a number.
 */
package com.zalnodor.balance.core.model;

import android.content.Context;

import com.zalnodor.balance.view.AmountFormat;

/**
 * A user rule on one balance of an account, a row of the notifications table. Condition 1 holds
 * the rule's value; action 1 posts a notification on a match, action 2 sets the balance's colour
 * code to action data 1 on a match and to action data 2 on a mismatch.
 */
public abstract class Notification {

    /**
     * Final and set only by the subclass constructor, so a rule never changes kind after it is
     * made.
     */
    private final int type;
    private int id;
    private int status;
    private int accountId;
    private int balanceId;
    private String condition1;
    private String condition2;
    private String condition3;
    private int action;
    private String actionData1;
    private String actionData2;
    private String actionData3;
    private Balance lastBalance;

    protected Notification(int type) {
        this.type = type;
    }

    /**
     * Whether the new value of the balance fires this rule.
     */
    public abstract boolean matches(Balance newBalance);

    /**
     * Joins the account name and what AmountFormat.formatBalance returns for the new balance, e.g.
     * an account named Home gives "Home: " followed by the formatted amount; subclasses may
     * override it for their own wording.
     */
    public String describe(Context ctx, Account account, Balance newBalance) {
        return account.getName() + ": " + AmountFormat.formatBalance(newBalance);
    }

    public final int getType() {
        return type;
    }

    /**
     * The balance as stored before the update being checked.
     */
    public final Balance getLastBalance() {
        return lastBalance;
    }

    public final void setLastBalance(Balance lastBalance) {
        this.lastBalance = lastBalance;
    }

    /**
     * Returns condition 1 unchanged, the same string as getCondition1.
     */
    public final String getValue() {
        return condition1;
    }

    /**
     * Condition 1 as a number; NumberFormatException when it is none.
     */
    public final double getNumericValue() {
        // No value and text that is not a number both end in NumberFormatException, so callers
        // catch one exception type; the trim lets " 100 " read as 100.0.
        if (condition1 == null) {
            throw new NumberFormatException("no value");
        }
        return Double.parseDouble(condition1.trim());
    }

    public final int getId() {
        return id;
    }

    public final void setId(int id) {
        this.id = id;
    }

    public final int getStatus() {
        return status;
    }

    public final void setStatus(int status) {
        this.status = status;
    }

    public final int getAccountId() {
        return accountId;
    }

    public final void setAccountId(int accountId) {
        this.accountId = accountId;
    }

    public final int getBalanceId() {
        return balanceId;
    }

    public final void setBalanceId(int balanceId) {
        this.balanceId = balanceId;
    }

    public final String getCondition1() {
        return condition1;
    }

    public final void setCondition1(String condition1) {
        this.condition1 = condition1;
    }

    public final String getCondition2() {
        return condition2;
    }

    public final void setCondition2(String condition2) {
        this.condition2 = condition2;
    }

    public final String getCondition3() {
        return condition3;
    }

    public final void setCondition3(String condition3) {
        this.condition3 = condition3;
    }

    public final int getAction() {
        return action;
    }

    public final void setAction(int action) {
        this.action = action;
    }

    public final String getActionData1() {
        return actionData1;
    }

    public final void setActionData1(String actionData1) {
        this.actionData1 = actionData1;
    }

    public final String getActionData2() {
        return actionData2;
    }

    public final void setActionData2(String actionData2) {
        this.actionData2 = actionData2;
    }

    public final String getActionData3() {
        return actionData3;
    }

    public final void setActionData3(String actionData3) {
        this.actionData3 = actionData3;
    }
}
