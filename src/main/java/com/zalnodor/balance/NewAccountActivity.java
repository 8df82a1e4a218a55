package com.zalnodor.balance;

import android.app.Activity;
import android.content.Intent;

import com.zalnodor.balance.view.ThemedActionBarActivity;

/**
 * Adds an account at a provider of the downloaded repository, or edits one.
 */
public class NewAccountActivity extends ThemedActionBarActivity {

    public static void launchForGroup(Activity activity, int groupId) {
        Intent intent = new Intent(activity, NewAccountActivity.class);
        intent.putExtra("GROUP_ID", groupId);
        activity.startActivity(intent);
    }

    public static void startForEdit(Activity activity, int accountId, int groupId) {
        Intent intent = new Intent(activity, NewAccountActivity.class);
        intent.putExtra("ACCOUNT_ID", accountId);
        intent.putExtra("GROUP_ID", groupId);
        activity.startActivity(intent);
    }
}
