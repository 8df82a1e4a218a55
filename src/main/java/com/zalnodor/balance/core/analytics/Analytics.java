// Stand-in for the analytics service (not available here): events are only written to the log.
package com.zalnodor.balance.core.analytics;

import android.content.Context;
import android.util.Log;

public final class Analytics {

    /**
     * Writes the event name at info level under the tag "Analytics"; the context is not used.
     */
    public static void logEvent(Context context, String event) {
        Log.i("Analytics", event);
    }

    public static void trackEvent(Context context, String event) {
        // Does exactly what logEvent does.
        logEvent(context, event);
    }
}
