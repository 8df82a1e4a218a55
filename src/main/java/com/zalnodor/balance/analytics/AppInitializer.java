// Stand-in for the usage tracker (its service is not available here): events are only logged.
package com.zalnodor.balance.analytics;

import android.util.Log;

import java.util.Map;

/**
 * Holds only the nested Tracker; every one of its methods writes one info line under the tag
 * "Tracker" and returns.
 */
public final class AppInitializer {

    public static final class Tracker {

        /**
         * The first account was added and updated.
         */
        public static void trackEvent() {
            Log.i("Tracker", "first account");
        }

        /**
         * The overloads differ only in what the line adds: nothing, the map's toString, or the
         * provider id.
         */
        public static void trackEvent(Map<String, String> params) {
            Log.i("Tracker", "first account " + params);
        }

        public static void trackProvider(String providerId) {
            Log.i("Tracker", "provider " + providerId);
        }

        public static void trackProvider(Map<String, String> providerInfo) {
            Log.i("Tracker", "provider " + providerInfo);
        }
    }
}
