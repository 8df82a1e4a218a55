/*
 * Posts a notification for one account, using its provider's icon as the large icon. Tapping it
 * opens AccountsActivity, and the notification then clears itself.
 */
package com.zalnodor.balance.notify;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.support.v4.app.NotificationCompat;

import com.zalnodor.balance.AccountsActivity;
import com.zalnodor.balance.core.model.Account;
import com.zalnodor.balance.core.repository.ProviderIcons;
import com.zalnodor.balance.labels.AppSettings;
import com.zalnodor.balancepro.R;

final class AccountNotificationTask extends NotificationTask {
    private final Context context;
    private final Account account;
    private final CharSequence ticker;
    private final CharSequence title;
    private final CharSequence text;

    AccountNotificationTask(Context context, Account account, CharSequence ticker,
                            CharSequence title, CharSequence text) {
        this.context = context;
        this.account = account;
        this.ticker = ticker;
        this.title = title;
        this.text = text;
    }

    @Override
    public final void performTask() {
        // The application context is used for the icon, the pending intent and the builder.
        final Context ctx = this.context.getApplicationContext();

        final Bitmap icon = ProviderIcons.loadIcon(ctx, this.account.getProviderId());

        // Request code 0 with FLAG_UPDATE_CURRENT, so each account notification reuses one
        // PendingIntent for AccountsActivity.
        final PendingIntent contentIntent = PendingIntent.getActivity(ctx, 0,
                new Intent(ctx, AccountsActivity.class), PendingIntent.FLAG_UPDATE_CURRENT);

        final NotificationManager manager = (NotificationManager) this.context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (manager != null) {
            final NotificationCompat.Builder builder = createBuilder(ctx)
                    .setContentTitle(this.title)
                    .setContentText(this.text)
                    .setTicker(this.ticker)
                    .setContentIntent(contentIntent)
                    .setAutoCancel(true)
                    .setLargeIcon(icon)
                    .setSmallIcon(R.drawable.notify_by)
                    .setDefaults(AppSettings.get(ctx).isSoundEnabled() ? Notification.DEFAULT_SOUND : 0);

            // Offsetting the id by 1501 gives each account its own slot, e.g. account 7 uses 1508.
            // A later notification for the same account replaces the earlier one.
            manager.notify(this.account.getId() + 1501, builder.build());
        }
    }
}
