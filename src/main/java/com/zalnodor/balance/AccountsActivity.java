package com.zalnodor.balance;

import android.app.Activity;
import android.content.Intent;
import com.zalnodor.balance.view.ThemedActionBarActivity;

/**
 * The launcher screen: the accounts, one page per group.
 */
public class AccountsActivity extends ThemedActionBarActivity {

    public static void start(Activity activity) {
        activity.startActivity(new Intent(activity, AccountsActivity.class));
    }
}
