/*
 * Tells whether the device is on one fixed mobile operator. It first checks the SIM's operator
 * code, then, if coarse location is granted, checks the registered cells through
 * CellOperatorMatcher. Any exception is reported to Crashlytics and counts as not being on that
 * network.
 */
package com.zalnodor.balance.location;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.telephony.CellInfo;
import android.telephony.TelephonyManager;

import com.crashlytics.android.Crashlytics;

import java.util.List;

public final class CellNetworkChecker {

    @NonNull
    private final Context context;

    public CellNetworkChecker(@NonNull Context context) {
        this.context = context;
    }

    public boolean isOnOperatorNetwork() {
        try {
            TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            if(telephonyManager != null) {
                // getSimOperator returns MCC followed by MNC, so "25701" is the same MCC 257 and
                // MNC 1 pair that CellOperatorMatcher compares as numbers. This check runs before
                // the permission check.
                if ("25701".equalsIgnoreCase(telephonyManager.getSimOperator())) return true;
                // The cell scan runs only from API 17 (JELLY_BEAN_MR1) and only with coarse
                // location granted. Otherwise the result is false unless the SIM matched.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1 && ActivityCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                    List<CellInfo> cellInfos = telephonyManager.getAllCellInfo();
                    CellOperatorMatcher cellOperatorMatcher = new CellOperatorMatcher();
                    if (cellInfos != null && !cellInfos.isEmpty()) {
                        for (CellInfo info : cellInfos) {
                            // Only cells the device is registered on count, not neighbouring cells
                            // it can merely see.
                            if (info != null && info.isRegistered()){
                                if(cellOperatorMatcher.isOperatorCell(info)) return true;
                            }
                        }
                    }
                }
            }
        } catch (Exception e) {
            // Exceptions such as a SecurityException are logged, not rethrown, so the caller just
            // gets false.
            Crashlytics.logException(e);
        }
        return false;
    }
}
