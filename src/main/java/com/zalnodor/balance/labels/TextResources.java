/*
 * Reads two raw text resources into strings. readDonateText returns the donate file line by line,
 * decoded as CP1251. readVersionHistory first builds an HTML block listing added and updated
 * providers, then appends version history lines up to a "[0]" marker and strips every bracketed
 * number. On a read error, both methods return the exception message instead of throwing.
 */
package com.zalnodor.balance.labels;

import android.content.Context;

import com.zalnodor.balancepro.R;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

public final class TextResources {
    public static String readDonateText(Context context, int period) {
        final InputStream inputStream = context.getResources().openRawResource(R.raw.donate);

        try {
            // Each line gets a trailing "\n", so the text always ends with a newline.
            final BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream, "CP1251"));

            final StringBuilder textBuilder = new StringBuilder();
            String line;

            while ((line = reader.readLine()) != null) {
                textBuilder.append(line);
                textBuilder.append("\n");
            }

            reader.close();

            return textBuilder.toString();
        } catch (IOException e) {
            return e.getMessage();
        }
    }

    public static String readVersionHistory(Context context, int period, int minVer) {
        final InputStream inputStream = context.getResources().openRawResource(R.raw.version_history);

        try {
            final BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream, "UTF-8"));

            final StringBuilder textBuilder = new StringBuilder();
            String line;

            final StringBuilder providersInfo = new StringBuilder();
            // Either list may be null or empty; the header is written only if at least one has
            // entries.
            final String[] addedProviders = AppUtils.getAddedProviders(context);
            final String[] updatedProviders = AppUtils.getUpdatedProviders(context);

            final boolean hasProviders = (addedProviders != null && addedProviders.length > 0) ||
                    (updatedProviders != null && updatedProviders.length > 0);

            // Each section is followed by two breaks, so the version text starts below the
            // provider block.
            if (hasProviders) {
                providersInfo.append("<b><u>");
                providersInfo.append(context.getString(R.string.repository_updated_providers));
                providersInfo.append("</u></b><br><br>");

                if (addedProviders != null && addedProviders.length > 0) {
                    providersInfo.append(HelpLoader.buildProviderList(context, addedProviders, R.string.repository_updated_providers_added));
                    providersInfo.append("<br><br>");
                }
                if (updatedProviders != null && updatedProviders.length > 0) {
                    providersInfo.append(HelpLoader.buildProviderList(context, updatedProviders, R.string.repository_updated_providers_updated));
                    providersInfo.append("<br><br>");
                }
            }

            textBuilder.append(providersInfo.toString());

            while ((line = reader.readLine()) != null) {
                // The exact line "[0]" ends the read; it and every line after it are left out.
                if (line.equals("[0]")) {
                    break;
                }

                textBuilder.append(line);
                textBuilder.append("\n");
            }

            reader.close();

            // Removes every bracketed digit run anywhere in the text, e.g. "[12] Fixed" becomes "
            // Fixed".
            return textBuilder.toString().replaceAll("\\[\\d+\\]", "");
        } catch (IOException e) {
            return e.getMessage();
        }
    }
}
