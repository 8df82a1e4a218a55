/*
 * The Application subclass that Android builds before any screen. onCreate keeps it in a static
 * field for getInstance, then does the one-time setup in order. The activity count is static and
 * changes only under the class lock, so changes from any thread stay consistent.
 */
package com.zalnodor.balance;

import android.app.Application;
import android.content.IntentFilter;
import android.net.ConnectivityManager;

import com.zalnodor.balance.images.DataMigrator;
import com.zalnodor.balance.notify.NotificationChannels;
import com.zalnodor.balance.receiver.ConnectivityReceiver;
import com.zalnodor.balance.widget.WidgetUpdater;

/**
 * The application: makes the notification channels, sets up the image loader and reads the
 * placed widgets at start, listens for network changes (only a run-time registration receives
 * them), and counts the started screens.
 */
public class BalanceApplication extends Application {

    private static BalanceApplication instance;

    private static int activityCount;

    public static BalanceApplication getInstance() {
        return instance;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        new NotificationChannels().createChannels(this);
        DataMigrator.init(this);
        WidgetUpdater.reloadFromSystem(this);
        // Registered on the application itself, so the receiver lasts for the whole process; it is
        // never unregistered here.
        registerReceiver(new ConnectivityReceiver(), new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
    }

    public static synchronized void incrementActivityCount() {
        activityCount++;
    }

    public static synchronized void decrementActivityCount() {
        activityCount--;
    }
}
