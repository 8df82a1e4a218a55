// The licence check. The algorithm that tells a valid serial key is not available, so every key is
// refused: no key ever makes the paid version.
package com.zalnodor.balance.core.util;

import android.content.Context;

public final class SerialValidator {

    /**
     * 1 would mean a valid key; the answer is always 0, refused.
     */
    public static int validate(Context context, String serialKey) {
        // Neither context nor serialKey is read, so no stored or typed key changes the result.
        return 0;
    }
}
