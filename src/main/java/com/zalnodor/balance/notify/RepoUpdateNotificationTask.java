/*
 * Posts the notification with id 1500 about provider repository changes; tapping it opens
 * AccountsActivity. It does nothing when AppSettings disables both the added and the updated
 * notices. On Jelly Bean and later, it expands into a big-text list of added and updated
 * providers. Below Jelly Bean with showRepoLink set, the tap intent carries a balanceby URI
 * instead.
 */
package com.zalnodor.balance.notify;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.text.Html;

import com.zalnodor.balance.AccountsActivity;
import com.zalnodor.balance.labels.AppSettings;
import com.zalnodor.balance.labels.AppUtils;
import com.zalnodor.balance.labels.HelpLoader;
import com.zalnodor.balancepro.R;

final class RepoUpdateNotificationTask extends NotificationTask {
    private final Context context;
    private final boolean showRepoLink;
    private final CharSequence ticker;
    private final CharSequence title;
    private final CharSequence text;

    RepoUpdateNotificationTask(Context context, boolean showRepoLink,
                               CharSequence title, CharSequence text, CharSequence ticker) {
        this.context = context;
        this.showRepoLink = showRepoLink;
        this.title = title;
        this.text = text;
        this.ticker = ticker;
    }

    @Override
    public final void performTask() {
        final Context ctx = this.context.getApplicationContext();

        final AppSettings settings = AppSettings.get(ctx);
        final NotificationManager manager = (NotificationManager) this.context.getSystemService(Context.NOTIFICATION_SERVICE);

        // Returns when there is no manager, or when neither kind of notice is enabled.
        if (manager == null || (!settings.isNotifyAdded() && !settings.isNotifyUpdated())) {
            return;
        }

        final Intent accountsIntent = new Intent(ctx, AccountsActivity.class);
        // The URI is attached only below Jelly Bean, where the expanded provider list is not
        // built.
        if (this.showRepoLink && Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
            accountsIntent.setData(Uri.parse("balanceby://notification/repoUpdated"));
        }

        final PendingIntent contentIntent = PendingIntent.getActivity(ctx, 0, accountsIntent, PendingIntent.FLAG_UPDATE_CURRENT);

        // Unlike account notifications, setDefaults(0) leaves this one silent whatever the sound
        // setting says.
        final NotificationCompat.Builder builder = createBuilder(ctx)
                .setContentTitle(this.title)
                .setContentText(this.text)
                .setTicker(this.ticker)
                .setContentIntent(contentIntent)
                .setAutoCancel(true)
                .setSmallIcon(R.drawable.notify_by)
                .setChannelId(NotificationChannels.CHANNEL_ID)
                .setDefaults(0);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            final StringBuilder info = new StringBuilder();

            // Each list stays null unless its setting is on, so a disabled kind never shows up.
            String[] added = null;
            String[] updated = null;
            if (settings.isNotifyAdded()) {
                added = AppUtils.getAddedProviders(ctx);
            }
            if (settings.isNotifyUpdated()) {
                updated = AppUtils.getUpdatedProviders(ctx);
            }


            final boolean hasProviders = (added != null && added.length > 0) ||
                    (updated != null && updated.length > 0);

            if (hasProviders) {

                if (added != null && added.length > 0) {
                    info.append(HelpLoader.buildProviderList(ctx, added, R.string.repository_updated_providers_added));
                }

                if (updated != null && updated.length > 0) {
                    // The separator goes in only when both lists are shown, giving added, two
                    // breaks, then updated.
                    if (info.length() > 0) {
                        info.append("<br><br>");
                    }
                    info.append(HelpLoader.buildProviderList(ctx, updated, R.string.repository_updated_providers_updated));
                }

                NotificationCompat.BigTextStyle style = new NotificationCompat.BigTextStyle();
                // HelpLoader builds HTML, which is rendered here; with no provider lists, no
                // big-text style is set and only the plain text shows.
                style.bigText(Html.fromHtml(info.toString()));
                builder.setStyle(style);
            }
        }

        // The fixed id 1500 replaces any earlier repository notification, and
        // CancelNotificationTask removes it.
        manager.notify(1500, builder.build());
    }
}
