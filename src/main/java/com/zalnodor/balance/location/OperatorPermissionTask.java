/*
 * A Runnable that, when the device is on the MCC 257 / MNC 1 operator, offers a dialog asking for
 * coarse-location and phone-state permissions. run detects the operator the same way
 * CellNetworkChecker does: SIM code first, then registered LTE/WCDMA cells when location is
 * granted. A match calls requestMissingPermissions, which shows the dialog only if a permission is
 * missing. showWelcomeDialog stores a flag so the dialog appears at most once. Errors go to
 * Crashlytics.
 */
package com.zalnodor.balance.location;

import android.Manifest;
import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import android.support.v4.app.ActivityCompat;
import android.telephony.CellIdentityLte;
import android.telephony.CellIdentityWcdma;
import android.telephony.CellInfo;
import android.telephony.CellInfoLte;
import android.telephony.CellInfoWcdma;
import android.telephony.TelephonyManager;

import com.crashlytics.android.Crashlytics;
import com.zalnodor.balance.labels.ActivityUtils;
import com.zalnodor.balance.labels.PermissionUtils;
import com.zalnodor.balancepro.R;

import java.util.ArrayList;
import java.util.List;

public final class OperatorPermissionTask implements Runnable {

    private final Activity activity;

    public OperatorPermissionTask(Activity activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        // A null activity makes the task do nothing.
        if (activity != null) {
            try {
                TelephonyManager telephonyManager = (TelephonyManager) activity.getSystemService(Context.TELEPHONY_SERVICE);
                // A SIM match triggers the prompt and ends the run without scanning cells.
                if ("25701".equalsIgnoreCase(telephonyManager.getSimOperator())) {
                    requestMissingPermissions(activity);
                    return;
                }
                // The cell scan needs coarse location, so on this path the dialog can only be
                // about a missing READ_PHONE_STATE.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1 && ActivityCompat.checkSelfPermission(activity, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                    List<CellInfo> cellInfos = telephonyManager.getAllCellInfo();
                    if (cellInfos != null && !cellInfos.isEmpty()) {
                        for (CellInfo info : cellInfos) {
                            if (info != null && info.isRegistered()) {
                                // Stops at the first matching registered cell. checkOperatorCodes
                                // has already triggered the prompt, so nothing is left to do.
                                if (isOperatorCell(activity, info)) return;
                            }
                        }
                    }
                }
            } catch (Exception e) {
                Crashlytics.logException(e);
            }
        }
    }

    /**
     * Missing either permission is enough. When both are granted nothing is shown and the
     * once-only flag stays unwritten.
     */
    private void requestMissingPermissions(Activity activity) {
        if (ActivityCompat.checkSelfPermission(activity, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED
                || ActivityCompat.checkSelfPermission(activity, Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED) {
            showWelcomeDialog(activity);
        }
    }

    /**
     * Same matching as CellOperatorMatcher, but a match goes through checkOperatorCodes, which
     * triggers the prompt as a side effect.
     */
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
    private boolean isOperatorCell(Activity activity, CellInfo info) {
        if (info instanceof CellInfoLte) {
            CellIdentityLte identity = ((CellInfoLte) info).getCellIdentity();
            return checkOperatorCodes(activity, identity.getMcc(), identity.getMnc());
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2
                && info instanceof CellInfoWcdma) {
            CellIdentityWcdma identity = ((CellInfoWcdma) info).getCellIdentity();
            return checkOperatorCodes(activity, identity.getMcc(), identity.getMnc());
        }
        return false;
    }

    private boolean checkOperatorCodes(Activity activity, int mcc, int mnc){
        // Only a match triggers the prompt. The returned boolean also tells run to stop scanning.
        boolean result = mcc == 257 && mnc == 1;
        if(result)
            requestMissingPermissions(activity);
        return result;
    }

    @SuppressLint("ApplySharedPref")
    private void showWelcomeDialog(final Activity activity) {
        // When ActivityUtils.canShowDialog refuses, the flag is not written, so a later run can
        // still show the dialog.
        if (ActivityUtils.canShowDialog(activity)) {
            SharedPreferences prefs = activity.getSharedPreferences("VelcomeTracker", Context.MODE_PRIVATE);
            boolean shouldShow = prefs.getBoolean("KEY_VELCOME_DIALOG_SHOULD_BE_SHOWN", true);
            if (shouldShow) {
                // The flag is committed synchronously before the dialog is built, so the dialog is
                // not offered again even if it is cancelled or never shown.
                prefs.edit().putBoolean("KEY_VELCOME_DIALOG_SHOULD_BE_SHOWN", false).commit();
                final ArrayList<String> missingPermissions = new ArrayList<>();
                // The list is rebuilt here so the request asks only for what is still missing,
                // e.g. with location granted only READ_PHONE_STATE is requested.
                for (String permission : new String[]{
                        Manifest.permission.ACCESS_COARSE_LOCATION,
                        Manifest.permission.READ_PHONE_STATE}) {
                    if (!PermissionUtils.hasPermission(activity, permission))
                        missingPermissions.add(permission);
                }
                if (!missingPermissions.isEmpty()) {
                    // Posting to the UI thread lets run execute on any thread. The list is final
                    // so the click listener can read it.
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            new AlertDialog.Builder(activity)
                                    .setMessage(R.string.velcome_special_dialog)
                                    .setPositiveButton(R.string.ok,
                                            new DialogInterface.OnClickListener() {
                                                @Override
                                                public void onClick(DialogInterface dialog,
                                                                    int whichButton) {
                                                    // OK passes the missing permissions to
                                                    // PermissionUtils.requestPermissions with request
                                                    // code 0. Cancel only closes the dialog, and the
                                                    // flag is already cleared.
                                                    PermissionUtils.requestPermissions(activity, 0,
                                                            missingPermissions.toArray(new String[missingPermissions.size()]));
                                                }
                                            })
                                    .setNegativeButton(R.string.dialog_cancel, null).create()
                                    .show();
                        }
                    });
                }
            }
        }
    }
}
