/*
 * Builds repository URLs from the repo address in AppSettings and records the repo state there.
 */
package com.zalnodor.balance.core.repository;

import android.annotation.SuppressLint;
import android.content.Context;

import com.zalnodor.balance.labels.AppSettings;

import okhttp3.Response;

public final class RepoEndpoint {

    private final AppSettings settings;

    public RepoEndpoint(Context context) {
        settings = AppSettings.getInstance(context);
    }

    public final String getBaseUrl() {
        // Every repository URL is this base plus a file name such as catalog.xml, so the base must
        // end in a slash.
        return settings.getRepoUrl("https://repo.example/balanceby/repo2/");
    }

    public final String getCatalogUrl() {
        return getBaseUrl() + "catalog.xml";
    }

    @SuppressLint("ApplySharedPref")
    public final void savePreference(String key, Response response) {
        settings.setRepoState(com.zalnodor.balance.AppState.current());
    }

}
