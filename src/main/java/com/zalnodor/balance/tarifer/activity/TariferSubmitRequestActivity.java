/*
 * Collects a phone number and e-mail for a tariff analysis of one account, checks them, and
 * submits the request through a chain of TariferApi callbacks. onCreate fills the fields from the
 * account login and the stored e-mail and wires up the buttons. validateAndSubmit corrects and
 * checks the e-mail and may use showMessageDialog to ask whether to use a corrected address; that
 * dialog then calls validateAndSubmit again. Once the last call succeeds, the e-mail is saved and
 * the wait screen and the state-checking service start.
 */
package com.zalnodor.balance.tarifer.activity;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.text.Html;
import android.text.TextUtils;
import android.util.Patterns;
import android.widget.EditText;
import android.widget.TextView;

import com.zalnodor.balance.labels.AppSettings;
import com.zalnodor.balance.util.ProUpgrader;
import com.zalnodor.balance.labels.AppUtils;
import com.zalnodor.balance.core.model.Account;
import com.zalnodor.balance.core.analytics.Analytics;
import com.zalnodor.balance.tarifer.TariferApi;
import com.zalnodor.balance.tarifer.model.TariferResult;
import com.zalnodor.balance.tarifer.service.TariferCheckStateService;
import com.zalnodor.balance.view.ThemedActionBarActivity;
import com.zalnodor.balancepro.R;

import java.util.regex.Pattern;

public class TariferSubmitRequestActivity extends ThemedActionBarActivity {

    /**
     * Matches a three-character ending that starts with .r, such as .rv, which is then rewritten
     * to .ru; a bare .r or a longer ending does not match.
     */
    private static final Pattern RU_PATTERN = Pattern.compile("\\.r.");
    /**
     * Matches any ending that starts with .c, including .c, .co and .cm, and each of these is
     * rewritten to .com.
     */
    private static final Pattern COM_PATTERN = Pattern.compile("\\.c.*");

    EditText phoneEditText;
    EditText emailEditText;
    ProgressDialog progressDialog;
    /**
     * Holds the corrected address offered in the last suggestion dialog, which is read when the
     * user accepts it.
     */
    private String suggestedEmail;

    public static void start(Activity activity, Account account) {
        Intent starter = new Intent(activity, TariferSubmitRequestActivity.class);
        starter.putExtra("account_extra", account);
        activity.startActivity(starter);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_tarifer_submit_request);

        Account account = getAccount();
        // Without the account the form has nothing to submit, so the screen closes before any view
        // is bound.
        if (account == null) {
            finish();
            return;
        }
        phoneEditText = findViewById(R.id.phone_edit_text);
        emailEditText = findViewById(R.id.email_edit_text);

        // The account login prefills the phone field.
        phoneEditText.setText(account.getLogin());
        emailEditText.setText(AppUtils.getEmail(this));

        TextView priceInfo = findViewById(R.id.tarifer_price_info_label);
        TariferApi.getInstance();
        // These getInstance calls are made only for their effect; the price and the paid flag are
        // read statically.
        String priceInfoText = getString(R.string.tarifer_price_info_label, TariferApi.getPrice());
        AppSettings.getInstance();
        // In the free version an underlined pro price is appended; in either version, tapping the
        // label opens the upgrade flow.
        if (!AppSettings.isPaidVersion()) {
            String proPrice = getString(R.string.tarifer_price_info_label_pro_price);
            priceInfoText += " <u>" + proPrice + "</u>";
        }
        priceInfo.setText(Html.fromHtml(priceInfoText));
        priceInfo.setOnClickListener(v -> {
            ProUpgrader.startUpgrade(TariferSubmitRequestActivity.this);
            Analytics.logEvent(TariferSubmitRequestActivity.this, getString(R.string.tarifer_pro_version_redirect_event));
        });

        findViewById(R.id.start_analysis_btn).setOnClickListener(v -> {
            validateAndSubmit(false);
        });
        findViewById(R.id.cancel_btn).setOnClickListener(v -> {
            finish();
        });

        Analytics.logEvent(this, getString(R.string.tarifer_analysis_event));
    }

    /**
     * With skipEmailValidation true, which is how it is called when the user rejects a suggestion,
     * every field check is skipped and the request goes straight out.
     */
    private void validateAndSubmit(boolean skipEmailValidation) {
        boolean isValid = true;

        if (!skipEmailValidation) {

            // validate email, correcting common typos in the domain
            String emailVal = emailEditText.getText().toString().trim().replaceAll(" ", "");
            String suggestedEmail = null;
            boolean emailUpdated = false;
            String emailActionText = "";

            int dotIdx = emailVal.lastIndexOf(".");
            if (dotIdx != -1) {
                String ext = emailVal.substring(dotIdx);
                if (RU_PATTERN.matcher(ext).matches() && !ext.equals(".ru")) {
                    emailVal = emailVal.substring(0, dotIdx) + ".ru";
                    emailUpdated = true;
                } else if (COM_PATTERN.matcher(ext).matches() && !ext.equals(".com")) {
                    emailVal = emailVal.substring(0, dotIdx) + ".com";
                    emailUpdated = true;
                }
            }

            // If the address has no @, atIdx is -1 and the corrected domain replaces the whole
            // value, which then fails the address pattern below.
            int atIdx = emailVal.lastIndexOf("@");
            // Known misspelled domain endings are replaced by the corrected domain after the @;
            // because endsWith is used, a longer domain with the same ending is rewritten too.
            if (emailVal.endsWith("@ail.ru") || emailVal.endsWith("msil.ru") ||
                emailVal.endsWith("maul.ru") || emailVal.endsWith("meil.ru")) {
                emailVal = emailVal.substring(0, atIdx + 1) + "mail.ru";
                emailUpdated = true;
            } else if (emailVal.endsWith("gmali.com") || emailVal.endsWith("mali.com")) {
                emailVal = emailVal.substring(0, atIdx + 1) + "gmail.com";
                emailUpdated = true;
            } else if (   emailVal.endsWith("yndex.ru")
                       || emailVal.endsWith("yadex.ru")
                       || emailVal.endsWith("jandex.ru")
                       || emailVal.endsWith("iandex.ru")) {
                emailVal = emailVal.substring(0, atIdx + 1) + "yandex.ru";
                emailUpdated = true;
            }

            // A corrected address that passes the pattern becomes a suggestion; an address that
            // fails it, corrected or not, is reported as invalid and no suggestion is kept.
            if (!Patterns.EMAIL_ADDRESS.matcher(emailVal).matches()) {
                emailActionText = getString(R.string.email_not_valid);
                isValid = false;
            } else if (emailUpdated) {
                suggestedEmail = emailVal;
                emailActionText = getString(R.string.did_you_mean, suggestedEmail);
            }

            // validate phone and e-mail presence, then show any pending e-mail message
            if (phoneEditText.getText().toString().trim().length() == 0) {
                // An empty phone field takes priority and replaces any e-mail message, and an
                // empty e-mail field is checked next; both cases get only an OK button.
                emailActionText = getString(R.string.enter_your_phone);
                isValid = false;
                showMessageDialog(emailActionText, isValid);
            } else if(emailEditText.getText().toString().trim().length() == 0) {
                emailActionText = getString(R.string.enter_your_email);
                isValid = false;
                showMessageDialog(emailActionText, isValid);
            } else if (!TextUtils.isEmpty(emailActionText)) {
                // The text here is either the invalid message, shown with OK, or a suggestion,
                // shown with Yes and No because isValid is still true only in that case; either
                // way isValid ends false, so submission waits for the user's answer.
                if (TextUtils.isEmpty(suggestedEmail)) {
                    isValid = false;
                }
                // The local suggestion is copied into the field so that the Yes button can apply
                // it after this method returns.
                this.suggestedEmail = suggestedEmail;
                showMessageDialog(emailActionText, isValid);
                isValid = false;
            }

            if (!isValid) return;
        }

        // The address is sent and saved without the spaces that the check above ignores.
        emailEditText.setText(emailEditText.getText().toString().trim().replaceAll(" ", ""));

        // The dialog is built once and reused; it is hidden rather than dismissed, so later
        // submissions show it again.
        if (progressDialog == null) {
            progressDialog = new ProgressDialog(this);
            progressDialog.setCancelable(false);
            progressDialog.setMessage(getString(R.string.please_wait));
        }
        progressDialog.show();

        // Each step runs only after the previous one succeeds: account check, phone check,
        // analysis request, then registering the result. Every error path hides the progress
        // dialog and shows the error.
        TariferApi.checkAccount(getAccount().getId(), new TariferApi.Callback() {
            @Override
            public void onSuccess() {
                TariferApi.checkPhone(phoneEditText.getText().toString(), new TariferApi.Callback() {
                    @Override
                    public void onSuccess() {
                        // Captured once here because the innermost callback also needs the account
                        // id.
                        final int accountId = getAccount().getId();
                        TariferApi.getInstance();
                        String price = TariferApi.getPrice();

                        // The field texts are read again at each step, so each step sends whatever
                        // the fields hold when it runs.
                        TariferApi.requestAnalysis(phoneEditText.getText().toString(),
                        getAccount().getLogin(),
                        emailEditText.getText().toString(),
                        price,
                        new TariferApi.ResultCallback() {
                            @Override
                            public void onResult(TariferResult result) {

                                // The report address, order id and operator from the analysis
                                // result are registered together with the account id and the
                                // e-mail.
                                TariferApi.submitRequest(accountId,
                                        result.getReportUrl(),
                                        result.getOrderId(),
                                        emailEditText.getText().toString(),
                                        result.getOperator(),
                                        new TariferApi.Callback() {
                                            @Override
                                            public void onSuccess() {
                                                // store the email locally for future use
                                                AppUtils.saveEmail(TariferSubmitRequestActivity.this, emailEditText.getText().toString());
                                                if (progressDialog != null && progressDialog.isShowing()) {
                                                    progressDialog.hide();
                                                }
                                                // The wait screen and the state poller both follow
                                                // the report address, so without one the flow stops
                                                // with a generic error.
                                                if (!TextUtils.isEmpty(result.getReportUrl())) {
                                                    TariferWaitInfoActivity.start(TariferSubmitRequestActivity.this,
                                                            phoneEditText.getText().toString(),
                                                            emailEditText.getText().toString(),
                                                            result.getOperator(),
                                                            result.getReportUrl(),
                                                            result.getOrderId(),
                                                            accountId,
                                                            null);
                                                    // The state service gets the same account id, order
                                                    // id and report address as the wait screen, so both
                                                    // follow the same order.
                                                    TariferCheckStateService.start(TariferSubmitRequestActivity.this,
                                                            accountId,
                                                            result.getOrderId(),
                                                            result.getReportUrl());
                                                } else {
                                                    showMessageDialog(getString(R.string.something_went_wrong), false);
                                                }
                                            }

                                            @Override
                                            public void onError(String message) {
                                                // Every error branch passes the callback's message
                                                // straight to an OK-only dialog and leaves the form
                                                // filled, so the user can try again.
                                                if (progressDialog != null && progressDialog.isShowing()) {
                                                    progressDialog.hide();
                                                }
                                                showMessageDialog(message, false);
                                            }
                                        });
                            }

                            @Override
                            public void onError(String message) {
                                if (progressDialog != null && progressDialog.isShowing()) {
                                    progressDialog.hide();
                                }
                                showMessageDialog(message, false);
                            }
                        });
                    }

                    @Override
                    public void onError(String message) {
                        if (progressDialog != null && progressDialog.isShowing()) {
                            progressDialog.hide();
                        }
                        showMessageDialog(message, false);
                    }
                });
            }

            @Override
            public void onError(String message) {
                if (progressDialog != null && progressDialog.isShowing()) {
                    progressDialog.hide();
                }
                showMessageDialog(message, false);
            }
        });

        // Logged as soon as the chain starts, whatever its outcome.
        Analytics.logEvent(this, getString(R.string.tarifer_start_analysis_event));
    }

    /**
     * Returns null when the activity was started without the extra; onCreate closes the screen in
     * that case.
     */
    private Account getAccount() {
        return (Account) getIntent().getSerializableExtra("account_extra");
    }

    /**
     * With offerSuggestion true the dialog shows Yes and No for an e-mail suggestion; with false it
     * shows only OK. It cannot be dismissed any other way, so the user must press a button.
     */
    private void showMessageDialog(String message, boolean offerSuggestion) {
        AlertDialog.Builder dialog = new AlertDialog.Builder(this);
        dialog.setMessage(message);
        dialog.setCancelable(false);
        if (offerSuggestion) {
            dialog.setPositiveButton(R.string.dialog_yes, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    // Yes writes the suggested address into the field and runs the full validation
                    // again on it.
                    dialog.dismiss();
                    emailEditText.setText(suggestedEmail);
                    validateAndSubmit(false);
                }
            });
            dialog.setNegativeButton(R.string.dialog_no, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                    // No keeps the typed address and submits without any field checks.
                    validateAndSubmit(true);
                }
            });
        } else {
            dialog.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });
        }
        dialog.show();
    }
}
