/*
 * Answers one platform question from the running SDK level: N and later give true, anything older
 * gives false.
 */
package com.zalnodor.balance;

import android.os.Build;

public final class PlatformUtils {

    /**
     * From Android 7 a file URI handed to another app is refused, so attachments go through the
     * FileProvider; before that mail apps read plain file URIs.
     */
    public static boolean isFileProviderSupported() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.N;
    }
}
