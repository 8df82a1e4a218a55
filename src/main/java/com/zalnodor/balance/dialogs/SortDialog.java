/*
 * Shows the move and sort actions for one account and applies the chosen one through its
 * AccountsListFragment. The arguments helper and findList are shared with MoveToGroupDialog. The
 * bundle carries title, accountId and groupId, and findList uses the target fragment first, then
 * searches the fragment manager for the list showing groupId.
 */
package com.zalnodor.balance.dialogs;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;

import com.zalnodor.balance.labels.AccountOrder;
import com.zalnodor.balance.view.AccountsListFragment;
import com.zalnodor.balancepro.R;

/**
 * Moves an account within its group (to the top, bottom, up, down) or sorts the group by balance,
 * in the order of AccountOrder.MoveAction.
 */
public final class SortDialog extends DialogFragment {
    public static final String TAG = "SortDialog";

    public static SortDialog newInstance(Fragment list, String title, int accountId, int groupId) {
        SortDialog dialog = new SortDialog();
        dialog.setArguments(arguments(title, accountId, groupId));
        dialog.setTargetFragment(list, 0);
        return dialog;
    }

    /**
     * Package-private so the sibling dialogs build the same keys that findList and the click
     * handlers read.
     */
    static Bundle arguments(String title, int accountId, int groupId) {
        Bundle args = new Bundle();
        args.putString("title", title);
        args.putInt("accountId", accountId);
        args.putInt("groupId", groupId);
        return args;
    }

    /**
     * The list the dialog was opened from: the given one, else the one showing the group.
     */
    static AccountsListFragment findList(DialogFragment dialog) {
        // A null target fails instanceof, so a dialog without one goes straight to the search
        // below.
        if (dialog.getTargetFragment() instanceof AccountsListFragment) {
            return (AccountsListFragment) dialog.getTargetFragment();
        }
        // Among several lists, the first whose getFragmentGroupId equals the groupId argument
        // wins; when none matches the result is null.
        for (Fragment fragment : dialog.getFragmentManager().getFragments()) {
            if (fragment instanceof AccountsListFragment
                    && ((AccountsListFragment) fragment).getFragmentGroupId() == dialog.getArguments().getInt("groupId")) {
                return (AccountsListFragment) fragment;
            }
        }
        return null;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        return new AlertDialog.Builder(getActivity())
                .setTitle(getArguments().getString("title"))
                .setItems(R.array.sort_actions, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // accountId is read from the arguments at tap time, so it survives
                        // recreation of the dialog.
                        findList(SortDialog.this).sortAccount(getArguments().getInt("accountId"),
                                AccountOrder.MoveAction.values()[which]);
                    }
                })
                .create();
    }
}
