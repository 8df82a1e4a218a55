/*
 * Keeps one version code under saved_version_code in the default shared preferences, separate from
 * the app_data file that AppUtils uses.
 */
package com.zalnodor.balance.labels;

import android.content.Context;
import android.preference.PreferenceManager;

/**
 * The version code the app last ran as, saved once its after-update screen was shown.
 */
public final class VersionUtils {

    /**
     * 0 when no version was saved yet (a fresh install).
     */
    public static int getSavedVersionCode(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getInt("saved_version_code", 0);
    }

    public static void setSavedVersionCode(Context context, int versionCode) {
        // apply() saves to disk in the background, but a read in the same process sees the new
        // code at once.
        PreferenceManager.getDefaultSharedPreferences(context).edit().putInt("saved_version_code", versionCode).apply();
    }
}
