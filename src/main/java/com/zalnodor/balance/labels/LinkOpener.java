/*
 * Opens a package's store page, trying the store app's market link first and the store's web page
 * second.
 */
package com.zalnodor.balance.labels;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

public final class LinkOpener {

    /**
     * Opens the store page of the package: in the store app, else in the browser.
     */
    public static void openLink(Context context, String packageName) {
        try {
            // Without a store app, startActivity throws ActivityNotFoundException, and the same
            // package goes to the web address instead. If no browser handles that either, the
            // second call throws out of this method.
            context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + packageName)));
        } catch (ActivityNotFoundException e) {
            context.startActivity(new Intent(Intent.ACTION_VIEW,
                    Uri.parse("https://play.google.com/store/apps/details?id=" + packageName)));
        }
    }
}
