/*
 * The screen hands the list one ListenerCallback through setListener, and the list reports each
 * change of isAtTop through it, so the screen does not have to poll.
 */
package com.zalnodor.balance.view;

/**
 * What the accounts screen asks of one group's list: whether it is scrolled to the top (a pull
 * from there updates the group) and the update of all its accounts.
 */
public interface AccountsListListener {

    boolean isAtTop();

    void setListener(ListenerCallback listener);

    void updateAllAccounts();

    interface ListenerCallback {
        void onAtTopChanged(boolean atTop);
    }
}
