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

/**
 * Keeps an in-memory index of placed widgets by account id, so that an account change redraws only
 * the widgets showing it.
 */
public final class WidgetUpdater {
    private static final Map<Integer, List<WidgetConfig>> widgetsByAccount = new ConcurrentHashMap<Integer, List<WidgetConfig>>();

    /**
     * Rebuilds the index from the widgets the system reports for both widget providers. Widgets
     * without a saved config are skipped.
     */
    public static void reloadFromSystem(Context paramContext) {
        widgetsByAccount.clear();

        Class[] widgetClasses = {AccountWidget1x1.class, AccountWidget2x1.class};
        for (Class clazz : widgetClasses) {
            int[] ids = AppWidgetManager.getInstance(paramContext).getAppWidgetIds(new ComponentName(paramContext, clazz));
            for (int poz : ids) {
                WidgetConfig config2 = AppUtils.loadWidgetConfig(paramContext, poz);
                if (config2 == null)
                    continue;

                registerWidget(config2, config2.getAccountId());
            }
        }
    }

    public static void updateWidgetForAccount(Context paramContext, int paramAppWidgetId, int paramAccountId) {
        Account account = AccountsDbController.getAccount(paramContext, paramAccountId);
        renderWidget(paramContext, paramAppWidgetId, account);
    }

    /**
     * Reloads the widget's saved config on every render. No update is sent when the config is
     * missing or the layout type is unknown.
     */
    private static void renderWidget(Context paramContext, int widgetId, Account account) {
        WidgetConfig config = AppUtils.loadWidgetConfig(paramContext, widgetId);
        if (config != null) {

            RemoteViews remoteViews = AccountWidgetRenderer.createViews(paramContext, account, config);

            if (remoteViews != null)
                AppWidgetManager.getInstance(paramContext).updateAppWidget(widgetId, remoteViews);
        }
    }

    public static void updateAccountWidgets(Context paramContext, int paramInt) {

        synchronized (widgetsByAccount) {
            // Negative account ids are ignored.
            if (paramInt >= 0) {
                List<WidgetConfig> configs = widgetsByAccount.get(paramInt);

                if (configs != null)
                    for (WidgetConfig config : configs)
                        updateWidgetForAccount(paramContext, config.getWidgetId(), config.getAccountId());
            }
        }

    }

    public static void registerWidget(WidgetConfig paramWidgetConfig, int paramInt) {
        List<WidgetConfig> configs = widgetsByAccount.get(paramInt);

        if (configs == null) {
            configs = new CopyOnWriteArrayList<>();
            widgetsByAccount.put(paramInt, configs);
        }

        // Matching is by widget id and the first entry wins, so registering again with a changed
        // config keeps the old config object.
        addIfAbsent(configs, paramWidgetConfig);
    }

    /**
     * The index has no widget-to-account lookup, so every account list is scanned, and only the
     * first match in each list is removed.
     */
    public static void unregisterWidget(int paramInt) {
        for (Integer key : widgetsByAccount.keySet()) {
            Collection<WidgetConfig> array = widgetsByAccount.get(key);

            if (array != null) {
                synchronized (widgetsByAccount) {
                    for (WidgetConfig cur : array) {
                        if (cur != null && cur.getWidgetId() == paramInt) {
                            // Removing while iterating is allowed on a CopyOnWriteArrayList. The
                            // loop keeps walking its snapshot.
                            array.remove(cur);
                            break;
                        }
                    }
                }
            }
        }
    }

    private static void addIfAbsent(Collection<WidgetConfig> paramCollection, WidgetConfig config) {
        boolean flag = false;
        Iterator<WidgetConfig> iterator = paramCollection.iterator();
        do {
            if (!iterator.hasNext()) {
                break;
            }

            WidgetConfig widgetConfig = iterator.next();
            if (widgetConfig != null && widgetConfig.getWidgetId() == config.getWidgetId()) {
                flag = true;
                break;
            }
        } while (true);

        if (!flag)
            paramCollection.add(config);
    }

    public static void refreshAll(Context paramContext) {

        synchronized (widgetsByAccount) {
            for (Integer key : widgetsByAccount.keySet()) {

                // Each account is loaded once and shared by all of its widgets. Accounts that no
                // longer load are skipped, and their widgets keep their last view.
                Account account = AccountsDbController.getAccount(paramContext, key);
                if (account != null) {
                    List<WidgetConfig> configs = widgetsByAccount.get(key);

                    if (configs != null) {
                        for (WidgetConfig config : configs) {
                            if (config != null)
                                renderWidget(paramContext, config.getWidgetId(), account);
                        }
                    }
                }
            }
        }
    }
}
