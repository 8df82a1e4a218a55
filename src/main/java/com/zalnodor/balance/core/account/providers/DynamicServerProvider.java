/*
 * Reads the server address from the AppSettings singleton and gives an empty string while that
 * singleton is null.
 */
package com.zalnodor.balance.core.account.providers;

import com.zalnodor.balance.labels.AppSettings;

/**
 * The server of the internal provider 11, whose address is a setting (empty by default).
 */
public final class DynamicServerProvider {

    public static String getDefaultServerUrl() {
        AppSettings settings = AppSettings.getInstance();
        return settings != null ? settings.getDynamicServerUrl() : "";
    }
}
