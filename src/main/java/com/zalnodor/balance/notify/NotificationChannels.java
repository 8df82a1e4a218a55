/*
 * On Android O and later, makes sure both notification channels exist. Each channel is named after
 * the app, with low importance and no lights or vibration. createChannels looks up each id and
 * creates the channel when it is missing or when the lookup throws. Errors during creation are
 * ignored, and below O the method returns at once.
 */
package com.zalnodor.balance.notify;

import android.annotation.TargetApi;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Build;
import android.support.annotation.NonNull;

import com.zalnodor.balancepro.R;

public final class NotificationChannels {
    /**
     * The channel that NotificationTask.createBuilder puts every notification on.
     */
    static final String CHANNEL_ID = "BalanceBy.Notification.ChannelId";

    static final String FOREGROUND_CHANNEL_ID = "BalanceBy.Notification.ChannelId.Foreground";

    private static final String[] CHANNEL_IDS = new String[]{
            CHANNEL_ID,
            FOREGROUND_CHANNEL_ID
    };

    public final void createChannels(Context context) {
        boolean shouldCreate = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O;
        if (!shouldCreate) {
            return;
        }

        final NotificationManager manager =
                (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (manager == null) {
            return;
        }

        // Channels already present are skipped, so repeated calls create nothing new for them.
        for (String id : CHANNEL_IDS) {
            try {
                NotificationChannel channel = manager.getNotificationChannel(id);
                if (channel == null) {
                    createChannel(buildChannel(context, id), manager);
                }
            } catch (Exception e) {
                // A failed lookup is treated like a missing channel.
                createChannel(buildChannel(context, id), manager);
            }
        }
    }

    @TargetApi(Build.VERSION_CODES.O)
    @NonNull
    private static NotificationChannel buildChannel(Context context, String id) {
        // IMPORTANCE_LOW, under which the system shows notifications from this channel without
        // sound.
        NotificationChannel channel = new NotificationChannel(id, context.getString(R.string.app_name), NotificationManager.IMPORTANCE_LOW);
        channel.enableLights(false);
        channel.enableVibration(false);
        return channel;
    }

    @TargetApi(Build.VERSION_CODES.O)
    private static void createChannel(NotificationChannel channel, NotificationManager manager) {
        try {
            manager.createNotificationChannel(channel);
        } catch (Exception e) {
            // channel creation failures are ignored
        }
    }
}
