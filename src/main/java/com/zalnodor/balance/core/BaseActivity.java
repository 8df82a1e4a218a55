/*
 * Gives subclasses one progress dialog that the user cannot cancel, made on first use and shown
 * again on each call, plus a plain alert with an OK button.
 */
package com.zalnodor.balance.core;

import android.app.ProgressDialog;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;

import com.zalnodor.balancepro.R;

/**
 * Base of the app's screens: a modal "please wait" while a request runs, and a message to confirm.
 */
public abstract class BaseActivity extends AppCompatActivity {

    private ProgressDialog progress;

    public void showProgress() {
        if (progress == null) {
            progress = new ProgressDialog(this);
            progress.setMessage(getString(R.string.please_wait));
            progress.setCancelable(false);
        }
        progress.show();
    }

    public void hideProgress() {
        // Does nothing if showProgress was never called, because the dialog is only made there.
        if (progress != null) {
            progress.dismiss();
        }
    }

    public void showMessage(String message) {
        new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, null).show();
    }
}
