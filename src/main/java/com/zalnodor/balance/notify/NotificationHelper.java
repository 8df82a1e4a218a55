/*
 * Public entry point for notifications. Each show or cancel method wraps its arguments in a
 * NotificationTask subclass and hands it to TaskRunner.executor instead of running it on the
 * caller. Because NotificationTask.run swallows exceptions, callers never see a posting failure.
 */
package com.zalnodor.balance.notify;

import android.content.Context;
import android.support.v4.app.NotificationCompat;

import com.zalnodor.balance.core.model.Account;
import com.zalnodor.balance.tasks.TaskRunner;

public final class NotificationHelper {
    /**
     * A builder on the app's notification channel.
     */
    public static NotificationCompat.Builder createBuilder(Context context) {
        // Returns a new builder on NotificationChannels.CHANNEL_ID.
        return NotificationTask.createBuilder(context);
    }

    public static void showUpdateNotification(Context context, CharSequence notificationTicker,
                                              CharSequence notificationTitle, CharSequence notificationText) {
        // The update and repo variants differ only in showRepoLink; the arguments are reordered to
        // match the constructor's title, text, ticker order.
        TaskRunner.executor.execute(new RepoUpdateNotificationTask(context, false, notificationTitle,
                notificationText, notificationTicker));
    }

    public static void showRepoNotification(Context context, CharSequence notificationTicker,
                                            CharSequence notificationTitle, CharSequence notificationText) {
        TaskRunner.executor.execute(new RepoUpdateNotificationTask(context, true, notificationTitle,
                notificationText, notificationTicker));
    }

    public static void showAccountNotification(Context context, Account account, CharSequence notificationTicker,
                                        CharSequence notificationTitle, CharSequence notificationText) {
        // AccountNotificationTask takes the ticker before the title and text.
        TaskRunner.executor.execute(new AccountNotificationTask(context, account,
                notificationTicker, notificationTitle, notificationText));
    }

    public static void cancelNotification(Context context) {
        TaskRunner.executor.execute(new CancelNotificationTask(context));
    }
}
