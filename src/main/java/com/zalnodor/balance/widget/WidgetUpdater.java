/*
 * Keeps an in-memory index from account id to the configs of the widgets showing that account, and
 * pushes fresh views to those widgets. reloadFromSystem rebuilds the index from the widget ids
 * AppWidgetManager reports for the 1x1 and 2x1 providers. registerWidget and unregisterWidget keep
 * the index current one widget at a time. Every update goes through renderWidget, which reloads
 * the widget's config, asks AccountWidgetRenderer for views and hands them to AppWidgetManager.
 */
package com.zalnodor.balance.widget;

import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.widget.RemoteViews;

import com.zalnodor.balance.core.model.Account;
import com.zalnodor.balance.core.content.accounts.AccountsDbController;
import com.zalnodor.balance.labels.AppUtils;

import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public final class WidgetUpdater {
    /**
     * The values are CopyOnWriteArrayLists, so a list being iterated while another call changes it
     * is walked as a snapshot and does not throw ConcurrentModificationException.
     */
    private static final Map<Integer, List<WidgetConfig>> widgetsByAccount = new ConcurrentHashMap<Integer, List<WidgetConfig>>();

    public static void reloadFromSystem(Context context) {
        // Clearing first drops widgets that no longer exist before the current ids are registered
        // again.
        widgetsByAccount.clear();

        Class[] widgetClasses = {AccountWidget1x1.class, AccountWidget2x1.class};
        for (Class clazz : widgetClasses) {
            int[] ids = AppWidgetManager.getInstance(context).getAppWidgetIds(new ComponentName(context, clazz));
            for (int widgetId : ids) {
                WidgetConfig config = AppUtils.loadWidgetConfig(context, widgetId);
                // Widgets with no stored config are left out of the index.
                if (config == null)
                    continue;

                registerWidget(config, config.getAccountId());
            }
        }
    }

    /**
     * Reads the account from the database on each call, so the widget shows the data stored at
     * that moment.
     */
    public static void updateWidgetForAccount(Context context, int widgetId, int accountId) {
        Account account = AccountsDbController.getAccount(context, accountId);
        renderWidget(context, widgetId, account);
    }

    private static void renderWidget(Context context, int widgetId, Account account) {
        // The config is reloaded by widget id rather than taken from the index. With no config, or
        // when the renderer returns null, the widget is not updated.
        WidgetConfig config = AppUtils.loadWidgetConfig(context, widgetId);
        if (config != null) {

            RemoteViews remoteViews = AccountWidgetRenderer.createViews(context, account, config);

            if (remoteViews != null)
                AppWidgetManager.getInstance(context).updateAppWidget(widgetId, remoteViews);
        }
    }

    public static void updateAccountWidgets(Context context, int accountId) {

        synchronized (widgetsByAccount) {
            // A negative account id updates nothing. Each widget is rendered for the account id in
            // its own config, and the account is reloaded once per widget.
            if (accountId >= 0) {
                List<WidgetConfig> configs = widgetsByAccount.get(accountId);

                if (configs != null)
                    for (WidgetConfig config : configs)
                        updateWidgetForAccount(context, config.getWidgetId(), config.getAccountId());
            }
        }

    }

    /**
     * Matching is by widget id only, so a widget already listed under this account keeps its first
     * config.
     */
    public static void registerWidget(WidgetConfig config, int accountId) {
        List<WidgetConfig> configs = widgetsByAccount.get(accountId);

        if (configs == null) {
            configs = new CopyOnWriteArrayList<>();
            widgetsByAccount.put(accountId, configs);
        }

        addIfAbsent(configs, config);
    }

    public static void unregisterWidget(int widgetId) {
        // Removes the first config with a matching widget id from each account's list; a list left
        // empty stays in the map under its key.
        for (Integer key : widgetsByAccount.keySet()) {
            Collection<WidgetConfig> configs = widgetsByAccount.get(key);

            if (configs != null) {
                synchronized (widgetsByAccount) {
                    for (WidgetConfig config : configs) {
                        if (config != null && config.getWidgetId() == widgetId) {
                            configs.remove(config);
                            break;
                        }
                    }
                }
            }
        }
    }

    /**
     * Linear scan by widget id that skips null entries.
     */
    private static void addIfAbsent(Collection<WidgetConfig> configs, WidgetConfig config) {
        boolean found = false;
        Iterator<WidgetConfig> iterator = configs.iterator();
        do {
            if (!iterator.hasNext()) {
                break;
            }

            WidgetConfig widgetConfig = iterator.next();
            if (widgetConfig != null && widgetConfig.getWidgetId() == config.getWidgetId()) {
                found = true;
                break;
            }
        } while (true);

        if (!found)
            configs.add(config);
    }

    public static void refreshAll(Context context) {

        synchronized (widgetsByAccount) {
            // Each account is loaded once and the same Account is rendered into all of its
            // widgets. For keys whose account is not found, the widgets are left as they are.
            for (Integer key : widgetsByAccount.keySet()) {

                Account account = AccountsDbController.getAccount(context, key);
                if (account != null) {
                    List<WidgetConfig> configs = widgetsByAccount.get(key);

                    if (configs != null) {
                        for (WidgetConfig config : configs) {
                            if (config != null)
                                renderWidget(context, config.getWidgetId(), account);
                        }
                    }
                }
            }
        }
    }
}
