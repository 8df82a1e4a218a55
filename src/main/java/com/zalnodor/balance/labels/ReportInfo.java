/*
 * Builds the app and device lines that open a problem report. The app line gets its context from
 * the application instance, so callers pass none.
 */
package com.zalnodor.balance.labels;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;

import com.zalnodor.balance.BalanceApplication;

/**
 * The lines a problem report starts with.
 */
public final class ReportInfo {

    public static String getAppInfo() {
        Context context = BalanceApplication.getInstance();
        StringBuilder info = new StringBuilder("App: ").append(context.getPackageName());
        try {
            // Example: "App: <package> <versionName> (<versionCode>)". When the package manager
            // cannot find the package, the line ends after the package name.
            PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            info.append(' ').append(packageInfo.versionName).append(" (").append(packageInfo.versionCode).append(')');
        } catch (PackageManager.NameNotFoundException e) {
            // the version is left out
        }
        return info.toString();
    }

    public static String getDeviceInfo() {
        // Example: "Device: <maker> <model>, Android <release> (API <level>)", all read from
        // android.os.Build.
        return "Device: " + Build.MANUFACTURER + " " + Build.MODEL + ", Android " + Build.VERSION.RELEASE
                + " (API " + Build.VERSION.SDK_INT + ")";
    }
}
