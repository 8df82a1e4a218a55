/*
 * Handles clicks on a row's problem report icon. It opens the problem dialog, and when the user
 * enters text it passes the account captured at bind time, together with that text, to the
 * fragment's shareAccount.
 */
package com.zalnodor.balance.view;

import android.content.Context;
import android.view.View;

import com.zalnodor.balance.core.model.Account;
import com.zalnodor.balance.labels.ProblemReportDialog;
import com.zalnodor.balancepro.R;

final class ReportClickListener implements View.OnClickListener {
    final Context context;
    final AccountsListFragment fragment;
    final Account account;

    ReportClickListener(Context context, AccountsListFragment fragment, Account account) {
        this.context = context;
        this.fragment = fragment;
        this.account = account;
    }

    @Override
    public final void onClick(View v) {
        // The account is the one read when the row was bound; it is not read again at click time.
        ProblemReportDialog.showProblemDialog(context, R.string.describe_your_problem, new ProblemReportDialog.ProblemListener() {
            @Override
            public final void onProblemEntered(String text) {
                fragment.shareAccount(account, text);
            }
        });
    }
}
