/*
 * Decides whether one CellInfo belongs to the operator with MCC 257 and MNC 1. It reads the codes
 * from LTE cells and, on API 18 and up, from WCDMA cells. Any other cell type returns false.
 */
package com.zalnodor.balance.location;

import android.annotation.TargetApi;
import android.os.Build;
import android.telephony.CellIdentityLte;
import android.telephony.CellIdentityWcdma;
import android.telephony.CellInfo;
import android.telephony.CellInfoLte;
import android.telephony.CellInfoWcdma;

public final class CellOperatorMatcher {

    /**
     * Callers must be on API 17 or higher for the LTE types. The WCDMA branch has its own API 18
     * guard.
     */
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
    public boolean isOperatorCell(CellInfo info) {
        if (info instanceof CellInfoLte) {
            CellIdentityLte identity = ((CellInfoLte) info).getCellIdentity();
            return isOperatorCodes(identity.getMcc(), identity.getMnc());
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2
                && info instanceof CellInfoWcdma) {
            CellIdentityWcdma identity = ((CellInfoWcdma) info).getCellIdentity();
            return isOperatorCodes(identity.getMcc(), identity.getMnc());
        }
        return false;
    }

    /**
     * The codes are compared as ints, so an MNC of "01" arrives as 1. An unknown code, reported as
     * Integer.MAX_VALUE, never matches.
     */
    private static boolean isOperatorCodes(int mcc, int mnc){
        return mcc == 257 && mnc == 1;
    }
}
