/*
 * Abstract base of the account widget providers. On each system update it loads every widget's
 * saved config and redraws, through WidgetUpdater, only the widgets that have one; when widgets
 * are removed it unregisters their ids. createPendingIntent builds the tap action of one widget,
 * keyed by the widget id.
 */
package com.zalnodor.balance.widget;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.zalnodor.balance.AccountsActivity;
import com.zalnodor.balance.AccountsService;
import com.zalnodor.balance.labels.AppUtils;

/**
 * The account widget: the system asks it to redraw its widgets and tells it of removed ones.
 */
public abstract class AccountWidget extends AppWidgetProvider {

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        for (int widgetId : appWidgetIds) {
            WidgetConfig config = AppUtils.loadWidgetConfig(context, widgetId);
            // a widget still being configured has no config yet
            if (config != null) {
                WidgetUpdater.updateWidgetForAccount(context, widgetId, config.getAccountId());
            }
        }
    }

    @Override
    public void onDeleted(Context context, int[] appWidgetIds) {
        for (int widgetId : appWidgetIds) {
            WidgetUpdater.unregisterWidget(widgetId);
        }
    }

    /**
     * What a tap on the widget does: action 1 updates its account through the update service (the
     * account id is the last segment of the "balanceby" data the service reads); any other action
     * opens the account list.
     */
    public static PendingIntent createPendingIntent(Context context, WidgetConfig config, int action) {
        Intent intent = new Intent();
        if (action == 1) {
            intent.setClass(context, AccountsService.class);
            intent.setData(Uri.parse("balanceby://widget/" + config.getAccountId()));
            // The widget id as request code keeps one PendingIntent per widget, and
            // FLAG_UPDATE_CURRENT replaces its data. That way a widget switched to another account
            // sends the new id. Example: widget 7 showing account 3 gets request code 7 and data
            // ending in /3.
            return PendingIntent.getService(context, config.getWidgetId(), intent, PendingIntent.FLAG_UPDATE_CURRENT);
        }
        intent.setClass(context, AccountsActivity.class);
        // Uses the same request code for the activity intent; it carries no account, so every
        // widget opens the list the same way.
        return PendingIntent.getActivity(context, config.getWidgetId(), intent, PendingIntent.FLAG_UPDATE_CURRENT);
    }
}
