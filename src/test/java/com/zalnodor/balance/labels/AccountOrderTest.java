/*
 * Stores three accounts through AccountsDbController and checks that AccountOrder.moveAccount
 * rewrites the order in which getActiveAccounts returns them. add saves a new account, reloads it
 * and saves an update carrying one balance, so each account has a value for SORT to compare. names
 * reads the stored order back after every move.
 */
package com.zalnodor.balance.labels;

import static org.junit.Assert.assertEquals;

import android.app.Application;

import com.zalnodor.balance.core.content.accounts.AccountsDbController;
import com.zalnodor.balance.core.model.Account;
import com.zalnodor.balance.core.model.Balance;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AccountOrderTest {

    private final Application app = RuntimeEnvironment.getApplication();

    private int add(String name, double balance) {
        Account account = new Account();
        account.setId(-1);
        account.setProviderId("site");
        account.setName(name);
        int id = AccountsDbController.saveAccount(app, account);
        Account stored = AccountsDbController.getAccount(app, id);
        stored.getBalances().add(new Balance(balance));
        AccountsDbController.saveAccountUpdate(app, stored, true);
        return id;
    }

    private List<String> names() {
        List<String> names = new ArrayList<>();
        for (Account account : AccountsDbController.getActiveAccounts(app)) {
            names.add(account.getName());
        }
        return names;
    }

    @Test
    public void movesAndSortRewriteTheOrder() {
        int a = add("A", 30);
        add("B", 10);
        int c = add("C", 20);
        AccountOrder order = new AccountOrder();

        // Each move starts from the order the previous one left: moving C down from the top swaps
        // it with A, and moving A up from the bottom swaps it with B.
        order.moveAccount(app, c, AccountOrder.MoveAction.MOVE_TO_TOP, 1);
        assertEquals("[C, A, B]", names().toString());
        order.moveAccount(app, c, AccountOrder.MoveAction.MOVE_DOWN, 1);
        assertEquals("[A, C, B]", names().toString());
        order.moveAccount(app, a, AccountOrder.MoveAction.MOVE_TO_BOTTOM, 1);
        assertEquals("[C, B, A]", names().toString());
        order.moveAccount(app, a, AccountOrder.MoveAction.MOVE_UP, 1);
        assertEquals("[C, A, B]", names().toString());
        // SORT reorders every account by balance ascending, 10, 20 and 30, even though it is
        // called for A alone.
        order.moveAccount(app, a, AccountOrder.MoveAction.SORT, 1);
        assertEquals("[B, C, A]", names().toString());
    }
}
