/*
 * Lets the user pick which balances an account's card shows. onCreateDialog loads the account,
 * lists all its balances as checkable rows and pre-checks those already shown. On OK it stores the
 * checked ids in row order through AccountsDbController.setBalanceIds, then asks the fragment that
 * opened it to reload. The account id and title travel in the arguments bundle, so the dialog can
 * be recreated from them.
 */
package com.zalnodor.balance.dialogs;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.widget.ListView;

import com.zalnodor.balance.core.content.accounts.AccountsDbController;
import com.zalnodor.balance.core.model.Account;
import com.zalnodor.balance.view.AccountsListFragment;
import com.zalnodor.balance.view.BalanceAdapter;

import java.util.ArrayList;
import java.util.List;

/**
 * Chooses which of the account's balances its card shows: the checked ones, in list order, the
 * first as the main balance.
 */
public final class BalanceDialog extends DialogFragment {
    public static final String TAG = "BalanceDialog";

    /**
     * The target fragment must be an AccountsListFragment, since the OK handler casts it to one.
     */
    public static BalanceDialog newInstance(Fragment list, String title, int accountId) {
        Bundle args = new Bundle();
        args.putString("title", title);
        args.putInt("accountId", accountId);
        BalanceDialog dialog = new BalanceDialog();
        dialog.setArguments(args);
        dialog.setTargetFragment(list, 0);
        return dialog;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final Context context = getActivity();
        final int accountId = getArguments().getInt("accountId");
        Account account = AccountsDbController.getAccount(context, accountId);
        // The platform's multiple-choice row layout supplies the check marks that the ListView
        // draws for checked positions.
        final BalanceAdapter adapter = new BalanceAdapter(context, android.R.layout.simple_list_item_multiple_choice);
        adapter.addAll(account.getBalances());
        final ListView list = new ListView(context);
        list.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
        list.setAdapter(adapter);
        // The loop walks the card's places until the first empty one and checks each row whose
        // balance id matches; with shown ids 5 and 2, the rows of balances 5 and 2 start checked.
        for (int i = 0; account.getBalance(i) != null; i++) {
            for (int pos = 0; pos < adapter.getCount(); pos++) {
                if (adapter.getItem(pos).getId() == account.getBalance(i).getId()) {
                    list.setItemChecked(pos, true);
                }
            }
        }
        return new AlertDialog.Builder(context)
                .setTitle(getArguments().getString("title"))
                .setView(list)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Ids are collected in list order, not in the order the user checked them,
                        // so the highest checked row fills the first place.
                        List<Integer> ids = new ArrayList<>();
                        for (int pos = 0; pos < adapter.getCount(); pos++) {
                            if (list.isItemChecked(pos)) {
                                ids.add(adapter.getItem(pos).getId());
                            }
                        }
                        // empty places clear what the card showed there before
                        while (ids.size() < 11) {
                            // With at most 11 rows checked, setBalanceIds always gets exactly 11
                            // entries; 3 checked rows are followed by 8 nulls.
                            ids.add(null);
                        }
                        // The ids are written before the list reloads, so the reload reads the new
                        // places.
                        AccountsDbController.setBalanceIds(context, accountId, ids);
                        ((AccountsListFragment) getTargetFragment()).reloadAccounts();
                    }
                })
                .setNegativeButton(android.R.string.cancel, null)
                .create();
    }
}
