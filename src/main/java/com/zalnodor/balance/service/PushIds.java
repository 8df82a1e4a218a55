// Stand-in for the push service's registration (no push service here): there is no push id.
package com.zalnodor.balance.service;

import android.content.Context;

public final class PushIds {

    /**
     * Ignores the context and returns the same empty id on every call.
     */
    public static String getPushId(Context context) {
        return "";
    }
}
