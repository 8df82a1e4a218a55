/*
 * Offers the existing groups plus a create-new entry; a tap either moves the account through
 * AccountsListFragment.moveToGroup or hands over to showCreateGroupDialog. The dialog reuses
 * SortDialog's argument bundle and list lookup, so the groupId argument finds the list to act on
 * when the target fragment is not one.
 */
package com.zalnodor.balance.dialogs;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;

import com.zalnodor.balance.core.content.accounts.GroupDao;
import com.zalnodor.balance.core.model.Group;
import com.zalnodor.balance.view.AccountsListFragment;
import com.zalnodor.balancepro.R;

import java.util.List;

/**
 * Moves an account to another group, or to a new one, through the list of its group.
 */
public final class MoveToGroupDialog extends DialogFragment {
    public static final String TAG = "MoveToGroupDialog";

    public static MoveToGroupDialog newInstance(Fragment list, String title, int accountId, int groupId) {
        MoveToGroupDialog dialog = new MoveToGroupDialog();
        // SortDialog.arguments stores title, accountId and groupId under the keys that findList
        // and the click handler read.
        dialog.setArguments(SortDialog.arguments(title, accountId, groupId));
        dialog.setTargetFragment(list, 0);
        return dialog;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final int accountId = getArguments().getInt("accountId");
        // The handler keeps this list, so which indexes the same snapshot that the names were
        // built from, even if the groups change while the dialog is open.
        final List<Group> groups = GroupDao.getGroups(getActivity());
        // the last item makes a new group
        String[] names = new String[groups.size() + 1];
        for (int i = 0; i < groups.size(); i++) {
            names[i] = groups.get(i).getName();
        }
        // names has one slot more than groups: with 3 groups, the new-group entry sits at index 3.
        names[groups.size()] = getString(R.string.create_new_group);
        return new AlertDialog.Builder(getActivity())
                .setTitle(getArguments().getString("title"))
                .setItems(names, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The list is looked up at tap time rather than when the dialog is built,
                        // so a list recreated in between is still found.
                        AccountsListFragment list = SortDialog.findList(MoveToGroupDialog.this);
                        // Only which == groups.size(), the last item, leads to creating a group.
                        if (which < groups.size()) {
                            list.moveToGroup(accountId, groups.get(which).getId());
                        } else {
                            list.showCreateGroupDialog(accountId);
                        }
                    }
                })
                .create();
    }
}
