/*
 * Sends in-app signals through LocalBroadcastManager.
 */
package com.zalnodor.balance.labels;

import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

/**
 * Screen helpers.
 */
public final class ActivityUtils {

    /**
     * Tells the account list to reload, through the local broadcast it listens for.
     */
    public static void refresh(Context context) {
        // The application context reaches the same process-wide manager from any caller; only
        // receivers in this process registered for this action get the intent.
        LocalBroadcastManager.getInstance(context.getApplicationContext())
                .sendBroadcast(new Intent("com.zalnodor.balancepro.service.UpdateEvent"));
    }
}
