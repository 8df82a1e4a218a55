/*
 * Tells whether a runtime permission is granted, going through the support library's ContextCompat
 * so the same check also works on older Android releases.
 */
package com.zalnodor.balance.labels;

import android.content.Context;
import android.content.pm.PackageManager;
import android.support.v4.content.ContextCompat;

public final class PermissionUtils {

    public static boolean hasPermission(Context context, String permission) {
        return ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED;
    }
}
