/*
 * Gives a fixed server address for a provider key that parses as an integer, with one key
 * deferring to DynamicServerProvider; keys that are unknown, non-numeric, empty or null give null.
 */
package com.zalnodor.balance.core.account;

import com.zalnodor.balance.core.account.providers.DynamicServerProvider;

public class ServerResolver {

    // maps a numeric provider id to its server address
    public static String getServerUrl(String providerKey) {
        try {
            int providerId = Integer.parseInt(providerKey);
            switch (providerId) {
                case 11: {
                    return DynamicServerProvider.getDefaultServerUrl();
                }
                case 14: {
                    return "http://vpn.bn.by";
                }
                case 1010: {
                    return "http://shgsm.ru";
                }
            }
        } catch (NumberFormatException ignored) {
        }
        return null;
    }
}
