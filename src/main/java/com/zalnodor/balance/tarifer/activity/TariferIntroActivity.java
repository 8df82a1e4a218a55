/*
 * Intro screen for the tariff analysis: more detail opens the description screen with this
 * activity's account extra, and not now returns to the accounts list.
 */
package com.zalnodor.balance.tarifer.activity;

import android.os.Bundle;

import com.zalnodor.balance.AccountsActivity;
import com.zalnodor.balance.core.model.Account;
import com.zalnodor.balance.core.analytics.Analytics;
import com.zalnodor.balance.view.ThemedActionBarActivity;
import com.zalnodor.balancepro.R;

public class TariferIntroActivity extends ThemedActionBarActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_tarifer_intro);

        findViewById(R.id.tarifer_more_detail).setOnClickListener(v -> {
            TariferDescriptionActivity.start(TariferIntroActivity.this,
                    (Account) getIntent().getSerializableExtra("account_extra"));
        });
        findViewById(R.id.tarifer_not_now).setOnClickListener(v -> {
            AccountsActivity.start(TariferIntroActivity.this);
        });

        // The event is logged on every onCreate, so a recreated activity logs the intro event
        // again.
        Analytics.logEvent(this, getString(R.string.tarifer_intro_event));
    }
}
