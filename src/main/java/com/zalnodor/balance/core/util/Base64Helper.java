/*
 * Encodes bytes as Base64 text by passing them straight to android.util.Base64 with the caller's
 * flags.
 */
package com.zalnodor.balance.core.util;

import android.util.Base64;

public final class Base64Helper {

    /**
     * The bytes in Base64; flags as android.util.Base64 takes them (2 = no line wraps).
     */
    public static String encode(byte[] bytes, int flags) {
        return Base64.encodeToString(bytes, flags);
    }
}
