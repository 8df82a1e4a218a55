// Billing stand-in: the paid version is sold through the app store, which can't be had here. The
// upgrade only opens the paid version's store page; nothing here makes the app paid, so it stays
// unpaid (AppSettings.isPaidVersion()).
package com.zalnodor.balance.util;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import com.zalnodor.balance.labels.LinkOpener;

public final class ProUpgrader {

    /**
     * The package whose store page the upgrade opens.
     */
    private static final String PAID_PACKAGE = "com.zalnodor.balancepro";

    /**
     * Only opens the store page through LinkOpener, store app first and web page second; no state
     * in the app changes.
     */
    public static void startUpgrade(Activity activity) {
        LinkOpener.openLink(activity, PAID_PACKAGE);
    }

    /**
     * Hands the URL to whichever activity handles ACTION_VIEW for it; unlike LinkOpener, there is
     * no second attempt.
     */
    public static void openUrl(Activity activity, String url) {
        activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
    }
}
