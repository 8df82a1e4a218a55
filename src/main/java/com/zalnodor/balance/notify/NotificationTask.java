/*
 * Base for notification jobs run as Runnables. run calls the subclass's performTask and drops any
 * exception it throws, and createBuilder starts every notification on the main channel.
 */
package com.zalnodor.balance.notify;

import android.content.Context;
import android.support.v4.app.NotificationCompat;

abstract class NotificationTask implements Runnable {
    static NotificationCompat.Builder createBuilder(Context context) {
        return new NotificationCompat.Builder(context, NotificationChannels.CHANNEL_ID);
    }

    @Override
    public void run() {
        try {
            performTask();
        } catch (Exception e) {
            // notification failures are ignored
        }
    }

    abstract void performTask();
}
