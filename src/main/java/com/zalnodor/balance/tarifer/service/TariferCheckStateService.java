/*
 * Polls the report state in the background on a growing delay and notifies the user when the
 * report is ready. start only schedules the first alarm through scheduleNextCheck. Each alarm
 * delivers an intent to onStartCommand with the account id, order id, report URL and retry index.
 * A ready state posts a notification that opens the report URL and stops the service. Any other
 * state schedules the next alarm with a higher index, until the delay table runs out.
 */
package com.zalnodor.balance.tarifer.service;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.IBinder;
import android.support.annotation.Nullable;
import android.support.v4.app.NotificationCompat;

import com.zalnodor.balance.labels.AppSettings;
import com.zalnodor.balance.notify.NotificationHelper;
import com.zalnodor.balance.tarifer.TariferApi;
import com.zalnodor.balance.tarifer.model.TariferResponse;
import com.zalnodor.balancepro.R;

public class TariferCheckStateService extends Service {

    /**
     * Only indices 1 to 4 are used, because scheduling always reads retryIndex + 1. Index 0
     * is never read. The checks come 130 s, 180 s, 300 s and 600 s after each failed result. After
     * the fourth, polling stops.
     */
    private final static long[] RETRY_DELAYS = {
            0,
            130000,
            180000,
            300000,
            600000
    };

    private static final String ACCOUNT_ID_EXTRA = "ACCOUNT_ID_EXTRA";
    private static final String ORDER_ID_EXTRA = "ORDER_ID_EXTRA";
    private static final String ORDER_URL_EXTRA = "ORDER_URL_EXTRA";
    private static final String RETRY_INDEX_EXTRA = "CURRENT_UPDATE_INTERVAL_EXTRA";

    /**
     * Passing index 0 makes the first alarm use RETRY_DELAYS[1], so the first check runs about 130
     * s after start, not at once.
     */
    public static void start(Context context, int accountId, String orderId, String reportUrl) {
        scheduleNextCheck(context, accountId, 0, orderId, reportUrl);
    }

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(final Intent intent, int flags, int startId) {
        // After START_STICKY the system can restart the service with a null intent; such a restart
        // does nothing and is not kept sticky.
        if (intent == null)
            return START_NOT_STICKY;

        final int accountId = intent.getIntExtra(ACCOUNT_ID_EXTRA, 0);
        final String orderId = intent.getStringExtra(ORDER_ID_EXTRA);
        final String reportUrl = intent.getStringExtra(ORDER_URL_EXTRA);

        // The retry index is read from the intent inside the callback and passed on unchanged,
        // because scheduleNextCheck adds one itself.
        TariferApi.checkState(accountId, orderId, new TariferApi.StateCallback() {
            @Override
            public void onResult(TariferResponse response) {
                if (TariferApi.isReportReady(response.getState())) {
                    //Report is ready, notify!
                    NotificationManager notificationManager =
                            (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
                    if (notificationManager != null) {
                        // Tapping the notification opens the report URL with ACTION_VIEW. Sound is
                        // added only when the app settings enable it; otherwise the defaults are
                        // 0.
                        NotificationCompat.Builder notificationBuilder =
                                NotificationHelper.createBuilder(getApplicationContext())
                                        .setContentTitle(getString(R.string.app_name))
                                        .setContentText(getString(R.string.tarifer_notification_text))
                                        .setContentIntent(PendingIntent.getActivity(TariferCheckStateService.this, 0,
                                                new Intent(Intent.ACTION_VIEW, Uri.parse(reportUrl)), 0))
                                        .setAutoCancel(true).setSmallIcon(R.drawable.notify_by)
                                        .setDefaults(AppSettings.getInstance(getApplicationContext()).isSoundEnabled() ? Notification.DEFAULT_SOUND : 0);
                        // The order id serves as the notification id, so it must be decimal
                        // integer text or parseInt throws. A repeat notification for the same
                        // order replaces the earlier one.
                        notificationManager.notify(Integer.parseInt(orderId), notificationBuilder.build());
                    }
                    // This branch schedules no alarm, so polling ends once the report is ready,
                    // even when no notification manager was available.
                    stopSelf();
                } else {
                    //Service will be restarted in next check
                    scheduleNextCheck(getApplicationContext(), accountId,
                            intent.getIntExtra(RETRY_INDEX_EXTRA, 0), orderId, reportUrl);
                }
            }
        });

        return START_STICKY;
    }

    /**
     * Example: index 3 stores 4 in the intent and waits RETRY_DELAYS[4] = 600 s. The check that
     * carries index 4 computes 5, which is not below the array length of 5, so nothing is
     * scheduled and polling ends without a notification.
     */
    private static void scheduleNextCheck(Context context, int accountId, int retryIndex, String orderId,
                                          String reportUrl) {
        // Try check again
        if ((retryIndex + 1) < RETRY_DELAYS.length) {
            Intent intent = new Intent(context, TariferCheckStateService.class);
            intent.putExtra(ACCOUNT_ID_EXTRA, accountId);
            intent.putExtra(ORDER_ID_EXTRA, orderId);
            intent.putExtra(ORDER_URL_EXTRA, reportUrl);
            intent.putExtra(RETRY_INDEX_EXTRA, retryIndex + 1);
            // The request code is taken from the current time so each alarm gets its own
            // PendingIntent. With flags 0, an intent that differs only in its extras would
            // otherwise match an existing PendingIntent and keep that one's old extras.
            PendingIntent pendingIntent =
                    PendingIntent.getService(context, (int) System.currentTimeMillis(), intent, 0);
            AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);

            // The wake-up time is wall-clock time, to match RTC_WAKEUP, which wakes the device
            // when the alarm fires.
            long wakeupTime = System.currentTimeMillis() + RETRY_DELAYS[retryIndex + 1];

            // API 23 and up use the call that may fire during Doze, API 19 to 22 ask for exact
            // timing, and older versions use set, which is exact there.
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
                am.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, wakeupTime, pendingIntent);
            } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                am.setExact(AlarmManager.RTC_WAKEUP, wakeupTime, pendingIntent);
            } else {
                am.set(AlarmManager.RTC_WAKEUP, wakeupTime, pendingIntent);
            }
        }
    }
}
