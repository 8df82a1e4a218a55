/*
 * Removes the notification with id 1500, the one RepoUpdateNotificationTask posts; per-account
 * notifications use other ids and stay.
 */
package com.zalnodor.balance.notify;

import android.app.NotificationManager;
import android.content.Context;

final class CancelNotificationTask extends NotificationTask {
    private final Context context;

    CancelNotificationTask(Context context) {
        this.context = context;
    }

    @Override
    public final void performTask() {
        final NotificationManager manager = (NotificationManager) this.context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (manager == null) {
            return;
        }
        manager.cancel(1500);
    }
}
