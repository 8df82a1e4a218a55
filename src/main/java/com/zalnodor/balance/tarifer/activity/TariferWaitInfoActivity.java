/*
 * Shows a waiting screen for a requested report and lets the user open the report once it is
 * ready. A caller launches it through start, which packs the phone, email, provider, report URL,
 * order id, account id and last known state into the intent. onCreate reads these extras back to
 * fill the wait text and to drive the check button. That button either opens the report URL at
 * once, or asks TariferApi for the current state and then opens the URL or shows that state's
 * message.
 */
package com.zalnodor.balance.tarifer.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import com.zalnodor.balance.AccountsActivity;
import com.zalnodor.balance.util.ProUpgrader;
import com.zalnodor.balance.core.analytics.Analytics;
import com.zalnodor.balance.tarifer.TariferApi;
import com.zalnodor.balance.tarifer.model.TariferResponse;
import com.zalnodor.balance.view.ThemedActionBarActivity;
import com.zalnodor.balancepro.R;

public class TariferWaitInfoActivity extends ThemedActionBarActivity {

    /**
     * start writes these extra keys and onCreate reads them, so both must use the same constants;
     * a key that doesn't match reads back as null, or 0 for the account id.
     */
    private static final String PHONE_EXTRA = "phone_extra";
    private static final String EMAIL_EXTRA = "email_extra";
    private static final String PROVIDER_EXTRA = "provider_extra";
    private static final String ORDER_URL_EXTRA = "order_url_extra";
    private static final String ORDER_ID_EXTRA = "order_id_extra";
    private static final String ACCOUNT_ID_EXTRA = "account_id_extra";
    private static final String LAST_STATE_EXTRA = "last_state_extra";

    /**
     * reportUrl is stored under ORDER_URL_EXTRA. lastState is the state the caller already knows,
     * so the check button can skip the server request when that state is already ready.
     */
    public static void start(Activity activity, String phone, String email, String provider, String reportUrl,
                             String orderId, int accountId, String lastState) {
        Intent intent = new Intent(activity, TariferWaitInfoActivity.class);
        intent.putExtra(PHONE_EXTRA, phone);
        intent.putExtra(EMAIL_EXTRA, email);
        intent.putExtra(PROVIDER_EXTRA, provider);
        intent.putExtra(ORDER_URL_EXTRA, reportUrl);
        intent.putExtra(ORDER_ID_EXTRA, orderId);
        intent.putExtra(ACCOUNT_ID_EXTRA, accountId);
        intent.putExtra(LAST_STATE_EXTRA, lastState);
        activity.startActivity(intent);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.actvity_tarifer_request_status);

        TextView waitText =
                findViewById(R.id.wait_text_view);

        // The extras fill the waiting_report format arguments in the order provider, phone, email;
        // a missing extra is passed as null.
        waitText.setText(getString(R.string.waiting_report, getIntent().getStringExtra(PROVIDER_EXTRA),
                getIntent().getStringExtra(PHONE_EXTRA), getIntent().getStringExtra(EMAIL_EXTRA)));

        findViewById(R.id.check_readiness_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The extras are read again on each click, and a missing account id falls back to
                // 0.
                final int accountId = getIntent().getIntExtra(ACCOUNT_ID_EXTRA, 0);
                final String orderId = getIntent().getStringExtra(ORDER_ID_EXTRA);
                final String reportUrl = getIntent().getStringExtra(ORDER_URL_EXTRA);

                // Check if last state is ok - open report. Else check state on server
                if (TariferApi.isReportReady(getIntent().getStringExtra(LAST_STATE_EXTRA))) {
                    // The state passed at launch already counts as ready, so the report URL opens
                    // without a server request.
                    ProUpgrader.openUrl(TariferWaitInfoActivity.this, reportUrl);
                    Analytics.trackEvent(TariferWaitInfoActivity.this, getString(R.string.tarifer_open_report_event));
                } else {
                    // Start loading animation
                    showProgress();
                    // The progress indicator shown above is hidden at the start of onResult,
                    // whatever state comes back.
                    TariferApi.checkState(accountId, orderId, new TariferApi.StateCallback() {
                        @Override
                        public void onResult(TariferResponse response) {
                            hideProgress();
                            final String state = response.getState();
                            if (TariferApi.isReportReady(state)) {
                                ProUpgrader.openUrl(TariferWaitInfoActivity.this, reportUrl);
                                Analytics.trackEvent(TariferWaitInfoActivity.this, getString(R.string.tarifer_open_report_event));
                            } else if (TextUtils.isEmpty(TariferApi.getStateMessage(state))) {
                                ProUpgrader.openUrl(TariferWaitInfoActivity.this, reportUrl);
                                Analytics.trackEvent(TariferWaitInfoActivity.this, getString(R.string.tarifer_open_report_event));
                            } else {
                                // The listener stays registered, so the user can press the button
                                // again to check once more.
                                showMessage(TariferApi.getStateMessage(state));
                            }
                        }
                    });
                }
            }
        });

        findViewById(R.id.close_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opens the accounts screen and finishes this one, which removes the wait screen
                // from the back stack.
                AccountsActivity.start(TariferWaitInfoActivity.this);
                finish();
            }
        });
    }
}
