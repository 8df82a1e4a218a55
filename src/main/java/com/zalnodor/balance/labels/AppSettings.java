/*
 * Wraps the default SharedPreferences in one cached instance: getInstance creates it, or replaces
 * it when the default preferences object differs, and the accessors read typed values with fixed
 * defaults. Several feature checks are static and read the cached instance, so they answer false
 * until a getInstance(Context) call has run. Numeric choices are stored as strings and parsed on
 * each read.
 */
package com.zalnodor.balance.labels;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.zalnodor.balance.AppState;

/**
 * The app's settings, kept in the default SharedPreferences. Settings no screen of this version
 * changes keep their defaults.
 */
public final class AppSettings {

    /**
     * Read by the static checks; set only inside getInstance(Context).
     */
    private static AppSettings instance;

    private final SharedPreferences prefs;

    private AppSettings(Context context) {
        prefs = PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext());
    }

    public static synchronized AppSettings getInstance(Context context) {
        // prefs is compared by identity, so a different default preferences object leads to a new
        // instance; otherwise the cached one is reused.
        if (instance == null || instance.prefs != PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext())) {
            instance = new AppSettings(context);
        }
        return instance;
    }

    /**
     * Same as getInstance(Context), with the same caching.
     */
    public static AppSettings get(Context context) {
        return getInstance(context);
    }

    /**
     * The instance made by the last getInstance(Context).
     */
    public static synchronized AppSettings getInstance() {
        // Returns null until getInstance(Context) or get(Context) has run.
        return instance;
    }

    // The paid version: set only where a valid licence was seen.
    public static boolean isPaidVersion() {
        // Static and bound to the cached instance, so it answers false before any
        // getInstance(Context), whatever is stored.
        return instance != null && instance.prefs.getBoolean("paid_version", false);
    }

    public void setPaidVersion(boolean paid) {
        prefs.edit().putBoolean("paid_version", paid).apply();
    }

    public static boolean isTrialActive() {
        // Reads no setting and always answers false.
        return false;
    }

    public boolean isApiEnabled() {
        return prefs.getBoolean("api_enabled", false);
    }

    public void setApiEnabled(boolean enabled) {
        prefs.edit().putBoolean("api_enabled", enabled).apply();
    }

    public String getSerialKey() {
        return prefs.getString("serial_key", "");
    }

    // Extra balance places (1 to 10 on the card instead of 1 to 4).
    public static boolean hasExtendedBalances() {
        // Like isPaidVersion, it answers false while no instance exists; the stored default is
        // off.
        return instance != null && instance.prefs.getBoolean("extended_balances", false);
    }

    public static boolean hasRegionalBalances() {
        return instance != null && instance.prefs.getBoolean("regional_balances", false);
    }

    public static boolean hasCustomBalances() {
        return instance != null && instance.prefs.getBoolean("custom_balances", false);
    }

    public boolean isMobileUpdateEnabled() {
        // Both kinds of network default to allowing updates.
        return prefs.getBoolean("update_mobile", true);
    }

    public boolean isWifiUpdateEnabled() {
        return prefs.getBoolean("update_wifi", true);
    }

    /**
     * What "update all" marks: 0 every account of the group, 1 the active ones, 2 those without
     * periodic updates, above 10 those older than that many seconds.
     */
    public int getUpdatePolicy() {
        // The string is parsed on every read, and a non-numeric stored value throws
        // NumberFormatException; for example, "3600" marks accounts not updated in the last hour.
        return Integer.parseInt(prefs.getString("update_policy", "0"));
    }

    public boolean isHistoryEnabled() {
        return prefs.getBoolean("history", true);
    }

    public boolean isSoundEnabled() {
        return prefs.getBoolean("notification_sound", true);
    }

    public boolean isNotifyAdded() {
        return prefs.getBoolean("notify_added_providers", true);
    }

    public boolean isNotifyUpdated() {
        return prefs.getBoolean("notify_updated_providers", true);
    }

    public boolean isErrorVisible() {
        return prefs.getBoolean("show_errors", true);
    }

    public boolean isReportEnabled() {
        return prefs.getBoolean("report_menu", true);
    }

    public boolean isReportShown() {
        return prefs.getBoolean("report_tooltip_shown", false);
    }

    public void markReportShown(Context context) {
        prefs.edit().putBoolean("report_tooltip_shown", true).apply();
    }

    /**
     * 1 shows the update-all item in the menu.
     */
    public int getMenuMode() {
        // Parsed on each read like getUpdatePolicy, so it has the same failure on a non-numeric
        // value.
        return Integer.parseInt(prefs.getString("menu_mode", "1"));
    }

    /**
     * A tap on an account: 0 statistics, 1 update, 2 card balances, 3 edit.
     */
    public int getClickAction() {
        return Integer.parseInt(prefs.getString("click_action", "1"));
    }

    /**
     * A tap on a widget (and on its icon): 0 opens the account list, 1 updates the account.
     */
    public int getWidgetClickAction() {
        return Integer.parseInt(prefs.getString("widget_click_action", "0"));
    }

    public int getIconClickAction() {
        // Defaults to "1", updating, while the widget's own tap defaults to "0", opening the list.
        return Integer.parseInt(prefs.getString("icon_click_action", "1"));
    }

    /**
     * "0" the classic theme, "1" the material theme, "2" the light theme.
     */
    public String getThemeName() {
        // With the default "0", ReportDirs.isLightTheme answers false and getThemeResId gives
        // AppTheme.
        return prefs.getString("theme", "0");
    }

    public String getLanguage() {
        return prefs.getString("language", "default");
    }

    public long getLastRepoUpdateTime() {
        // 0 means no time has been stored yet.
        return prefs.getLong("last_repo_update", 0L);
    }

    public void setLastRepoUpdateTime(Context context, long time) {
        prefs.edit().putLong("last_repo_update", time).apply();
    }

    public void setRepoState(AppState state) {
        // Only the state's time is stored, under a key of its own that no method here reads back.
        prefs.edit().putLong("repo_state_time", state.getTime()).apply();
    }

    /**
     * Base URL of the provider repository, ending in "/".
     */
    public String getRepoUrl(String defaultUrl) {
        // defaultUrl comes back until setRepoUrl stores a URL, which then wins on every later
        // call.
        return prefs.getString("repo_url", defaultUrl);
    }

    public void setRepoUrl(String url) {
        prefs.edit().putString("repo_url", url).apply();
    }

    /**
     * Address of the internal provider 11's server; empty while no screen sets it.
     */
    public String getDynamicServerUrl() {
        return prefs.getString("dynamic_server_url", "");
    }

    /**
     * Base URL of the tariff analysis service, ending in "/".
     */
    public String getTariferUrl(String defaultUrl) {
        // Same stored-or-default lookup as getRepoUrl, under the "tarifer_url" key.
        return prefs.getString("tarifer_url", defaultUrl);
    }

    public void setTariferUrl(String url) {
        prefs.edit().putString("tarifer_url", url).apply();
    }

    /**
     * Base URL of the sign-in registration API, ending in "/".
     */
    public String getAuthUrl(String defaultUrl) {
        // Same stored-or-default lookup as getRepoUrl, under the "auth_url" key.
        return prefs.getString("auth_url", defaultUrl);
    }

    public void setAuthUrl(String url) {
        prefs.edit().putString("auth_url", url).apply();
    }
}
