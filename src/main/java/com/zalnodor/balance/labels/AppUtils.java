/*
 * Keeps app state in a private preferences file named app_data, which every method reaches through
 * data(). Writes go through apply(), which updates the values in memory at once and saves them to
 * disk later, so a read right after a write already sees the new value. Each provider list is
 * stored as one newline-joined string under its own key and split again on read. Each widget
 * config takes two keys ending in the widget id. isFullVersion only forwards to AppSettings.
 */
package com.zalnodor.balance.labels;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.zalnodor.balance.core.model.Account;
import com.zalnodor.balance.widget.WidgetConfig;

import java.util.List;

/**
 * What the app keeps between runs besides the settings: the providers the last repository update
 * added and updated, the day of the last usage report, the account last opened for editing, the
 * placed widgets and the user's e-mail.
 */
public final class AppUtils {

    /**
     * The application context stops the lookup from holding on to an activity, so callers from
     * activities, services and receivers all reach the same named file.
     */
    private static SharedPreferences data(Context context) {
        return context.getApplicationContext().getSharedPreferences("app_data", Context.MODE_PRIVATE);
    }

    public static boolean isFullVersion() {
        return AppSettings.isPaidVersion();
    }

    /**
     * Provider ids the last repository update added, or null when it added none.
     */
    public static String[] getAddedProviders(Context context) {
        return readList(context, "added_providers");
    }

    public static String[] getUpdatedProviders(Context context) {
        return readList(context, "updated_providers");
    }

    /**
     * Keeps the lists a repository update reports, for its notice and the version history.
     */
    public static void setProviderLists(Context context, List<String> added, List<String> updated) {
        // Both lists go in one edit, so a reader never sees the added list of one update beside
        // the updated list of another. An empty list joins to an empty string, and readList turns
        // that back into null.
        data(context).edit()
                .putString("added_providers", TextUtils.join("\n", added))
                .putString("updated_providers", TextUtils.join("\n", updated))
                .apply();
    }

    private static String[] readList(Context context, String key) {
        String list = data(context).getString(key, "");
        // Example: "a\nb" gives {"a", "b"}, while a missing or empty value gives null rather than
        // an empty array, so callers must check for null. An id that itself holds a newline would
        // come back as two ids.
        return list.isEmpty() ? null : list.split("\n");
    }

    public static long getLastSyncDate(Context context) {
        // 0 when no sync date was ever stored.
        return data(context).getLong("last_sync_date", 0L);
    }

    public static void setLastSyncDate(Context context, long date) {
        data(context).edit().putLong("last_sync_date", date).apply();
    }

    public static void storeSelectedAccount(Context context, Account account) {
        // Only the account's id is kept, not the account itself.
        data(context).edit().putInt("selected_account", account.getId()).apply();
    }

    /**
     * The config saved for the widget, or null when the widget was never configured.
     */
    public static WidgetConfig loadWidgetConfig(Context context, int widgetId) {
        SharedPreferences data = data(context);
        // Only the account key decides whether the widget was configured; a missing layout key
        // then reads as layout 0.
        if (!data.contains("widget_account_" + widgetId)) {
            return null;
        }
        return new WidgetConfig(widgetId, data.getInt("widget_account_" + widgetId, -1),
                data.getInt("widget_layout_" + widgetId, 0));
    }

    public static void saveWidgetConfig(Context context, WidgetConfig config) {
        // Both keys are written in one edit, so a config saved here never shows an account without
        // its layout.
        data(context).edit()
                .putInt("widget_account_" + config.getWidgetId(), config.getAccountId())
                .putInt("widget_layout_" + config.getWidgetId(), config.getLayoutType())
                .apply();
    }

    public static String getEmail(Context context) {
        // Empty rather than null when no e-mail was saved.
        return data(context).getString("email", "");
    }

    public static void saveEmail(Context context, String email) {
        data(context).edit().putString("email", email).apply();
    }
}
