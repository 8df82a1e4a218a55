/*
 * Downloads the repository catalog, detects changed repo files through md5 upserts, and stores the
 * providers from each changed file, reporting progress to an UpdateListener. downloadRepo guards
 * the run, fetchRepos walks the repo elements, and processCatalog turns each repo file into
 * Provider rows. Runs are throttled to one per 12 hours using the time stored in AppSettings. A
 * failure backdates that time so the next attempt can come 6 hours later.
 */
package com.zalnodor.balance.core.repository;

import android.content.ContentValues;
import android.content.Context;
import android.util.Log;

import com.zalnodor.balance.core.content.accounts.RepositoryDao;
import com.zalnodor.balance.core.content.accounts.RepositoryUpserter;
import com.zalnodor.balance.core.model.Provider;
import com.zalnodor.balance.core.model.RepoEntry;
import com.zalnodor.balance.core.util.ReportDirs;
import com.zalnodor.balance.core.util.RetryException;
import com.zalnodor.balance.labels.AppSettings;
import com.zalnodor.balance.view.MessageDisplay;
import com.zalnodor.balancepro.R;

import java.io.ByteArrayInputStream;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.NodeList;

public class RepositoryUpdater {

    private static final String TAG = "f";
    private UpdateListener listener;
    /**
     * Set only inside the class-level lock and cleared when a run ends, so overlapping calls
     * return early.
     */
    private volatile boolean running;
    /**
     * Starts at 0, so isRecentlyUpdated is false until a run in this instance ends.
     */
    private long lastUpdateTime;
    private int updatedCount;

    public final synchronized boolean isRecentlyUpdated() {
        // 43200000 ms is 12 hours.
        return System.currentTimeMillis() - lastUpdateTime < 43200000L;
    }

    public final synchronized boolean isRunning() {
        return running;
    }

    public final void downloadRepo(Context context, UpdateListener listener) {

        AppSettings settings = AppSettings.getInstance(context);
        // Checks the time stored in AppSettings rather than the field, so the throttle applies
        // across RepositoryUpdater instances.
        if (System.currentTimeMillis() - settings.getLastRepoUpdateTime() < 43200000L) {
            Log.d(TAG, "update() called with: " + "delta = [" + (System.currentTimeMillis() - settings.getLastRepoUpdateTime()) + "]");
            return;
        }

        // An unlocked quick check, repeated under the lock so only one caller sets running to
        // true.
        if (running) {
            return;
        }
        synchronized (RepositoryUpdater.class) {
            if (running) {
                return;
            }
            running = true;
        }

        this.listener = listener;
        this.listener.onStart();
        updatedCount = 0;
        try {
            fetchRepos(context);
        } catch (final Exception e) {
            // Backdating by 6 hours leaves 6 of the 12 throttle hours; for example, a failure at
            // 10:00 allows the next attempt from 16:00.
            lastUpdateTime = System.currentTimeMillis() - (21600000L);
            settings.setLastRepoUpdateTime(context, lastUpdateTime);
            this.listener.onError();
        } finally {
            // Also cleared here, because a thrown exception skips the resets inside fetchRepos.
            running = false;
        }
    }

    private void fetchRepos(Context context) throws Exception {
        String catalog = loadCatalog(context);

        Document document = DocumentBuilderFactory.newInstance()
                .newDocumentBuilder().parse(new ByteArrayInputStream(catalog.getBytes("UTF-8")));

        NodeList repoList = document.getDocumentElement()
                .getElementsByTagName("repo");

        // A catalog with no repo elements gets the same 6-hour back-off and error callback.
        if (repoList == null || repoList.getLength() <= 0) {
            lastUpdateTime = System.currentTimeMillis()
                    - (21600000L);
            AppSettings.getInstance(context).setLastRepoUpdateTime(context, lastUpdateTime);
            listener.onError();
            running = false;
            return;
        }

        for (int i = 0; i < repoList.getLength(); i++) {
            NamedNodeMap nodeAttrs = repoList.item(i).getAttributes();
            // A repo element missing id or md5 throws here, outside the per-repo try, so the whole
            // run ends through the error path in downloadRepo.
            String repoId = nodeAttrs.getNamedItem("id").getNodeValue();

            String md5Hash = nodeAttrs.getNamedItem("md5").getNodeValue();

            RepoEntry item = new RepoEntry(repoId, md5Hash);
            try {
                ContentValues cv = new ContentValues();
                cv.put("repo_id", item.getId());
                cv.put("md5", item.getMd5());

                // A nonzero upsert result triggers a download with one retry on RetryException.
                // Any other failure is only logged, so the next repo still runs.
                if (RepositoryUpserter.upsert(context, item.getId(), cv) != 0) {
                    try {
                        downloadRepoItem(context, item);
                    } catch (RetryException e) {
                        downloadRepoItem(context, item);
                    }
                }
            } catch (Exception e) {
                Log.e(TAG, "repoCatalogHttpRequest: ", e);
            }
        }
        // Runs after every repo has been tried, successful or not, and before the time is
        // recorded.
        RepositoryManager.importSdRepositories(context);

        lastUpdateTime = System.currentTimeMillis();
        AppSettings.getInstance(context).setLastRepoUpdateTime(context, lastUpdateTime);
        listener.onFinished(updatedCount);
        running = false;
    }

    private void downloadRepoItem(Context context, RepoEntry item) throws Exception {
        // Each repo file sits under the same base URL as the catalog, named by its repo id plus
        // .xml.
        processCatalog(context, new RepoEndpoint(context).getBaseUrl() + item.getId()
                + ".xml", item.getId());
    }

    private String loadCatalog(Context context) throws Exception {
        String catalog;
        try {
            catalog = fetchCatalog(context);
        } catch (RetryException e) {
            Log.e(TAG, "getRepoResponseString: ", e);
            catalog = fetchCatalog(context);
        }

        return catalog;
    }

    private static String fetchCatalog(Context context) throws Exception {
        return ReportDirs.download(new RepoEndpoint(context).getCatalogUrl());
    }

    private void processCatalog(Context context, String url, String repoId)
            throws Exception {
        // A download failure here is outside the try and reaches fetchRepos.
        String response = ReportDirs.download(url);

        List<String> newItems = new ArrayList<>();
        List<String> updatedItems = new ArrayList<>();

        try {
            final List<Provider> fetchedItems = CatalogParser.parseCatalog(response);

            if (fetchedItems != null && !fetchedItems.isEmpty()) {
                for (Provider provider : fetchedItems) {
                    if (provider.getType() == null)
                        provider.setType(Provider.ProviderType.xml);
                    provider.setRepoId(repoId);

                    // A result of 1 counts as new and 2 as updated; -1 and any other value are
                    // skipped without counting.
                    switch (RepositoryDao.insertOrUpdate(context, provider)) {
                        case 1:
                            newItems.add(provider.getId());
                            updatedCount++;
                            break;
                        case 2:
                            updatedItems.add(provider.getId());
                            updatedCount++;
                            break;
                        case -1:
                            break;
                    }

                }
            }
        } catch (Exception e) {
            // Parse or storage errors are shown and logged, not rethrown, so entries stored before
            // the error stay.
            MessageDisplay.show(context, context.getString(R.string.repository_error));
            Log.e(TAG, e.getMessage(), e);
        } finally {
            // Reported even after a partial failure, but only when at least one entry was added or
            // updated.
            if (!(newItems.isEmpty() && updatedItems.isEmpty()))
                listener.onResults(newItems, updatedItems);
        }
    }

}
