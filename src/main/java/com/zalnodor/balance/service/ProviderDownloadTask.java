/*
 * A Runnable that asks RepositoryManager to create the repository of one provider key, with the
 * third argument true. A failure is logged, not thrown.
 */
package com.zalnodor.balance.service;

import android.content.Context;
import android.util.Log;

import com.zalnodor.balance.core.exceptions.ProviderException;
import com.zalnodor.balance.core.repository.RepositoryManager;

/**
 * Downloads a provider's XML in the background when the stored one is missing or outdated, so the
 * next request for the provider finds it.
 */
public final class ProviderDownloadTask implements Runnable {

    private final Context context;
    private final String providerKey;

    public ProviderDownloadTask(Context context, String providerKey) {
        // Only the application context is kept, so a task waiting in a queue does not hold on to
        // an activity.
        this.context = context.getApplicationContext();
        this.providerKey = providerKey;
    }

    @Override
    public void run() {
        try {
            RepositoryManager.createRepository(context, providerKey, true);
        } catch (ProviderException e) {
            Log.e("ProviderDownloadTask", "download of " + providerKey + " failed", e);
        }
    }
}
