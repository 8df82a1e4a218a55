/*
 * Turns provider keys from RepositoryDao into prepared AccountProvider instances and related data.
 * createRepository picks an implementation by the provider's type, calls prepare() on it and
 * returns it. For downloadable XML providers it first tests ProviderDao.isProviderMd5Match with
 * the catalogue MD5; on a mismatch it either downloads at once or queues a background
 * ProviderDownloadTask. importSdRepositories separately loads an SD-card catalogue into the
 * provider table with flag 1 and a " [SD]" name suffix, and the lookup helpers return "", an empty
 * map or null for unknown keys.
 */
package com.zalnodor.balance.core.repository;

import android.content.ContentValues;
import android.content.Context;
import android.support.annotation.NonNull;
import android.util.Log;

import com.zalnodor.balance.core.model.Account;
import com.zalnodor.balance.core.model.Provider;
import com.zalnodor.balance.core.account.AccountProvider;
import com.zalnodor.balance.core.account.InternalProviderFactory;
import com.zalnodor.balance.core.account.ServerResolver;
import com.zalnodor.balance.core.exceptions.ProviderException;
import com.zalnodor.balance.core.content.BalanceContract;
import com.zalnodor.balance.core.content.accounts.ProviderDao;
import com.zalnodor.balance.core.content.accounts.RepositoryDao;
import com.zalnodor.balance.core.util.ReportDirs;
import com.zalnodor.balance.core.util.RetryException;
import com.zalnodor.balance.service.ProviderDownloadTask;
import com.zalnodor.balance.tasks.TaskRunner;

import java.io.File;
import java.io.FileInputStream;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public class RepositoryManager {

    public final static String TAG = "e";

    /**
     * Any failure, including a malformed file, is logged and swallowed, so callers get no signal;
     * a missing directory or repository.xml does nothing.
     */
    public static void importSdRepositories(Context context) {
        try {
            File repositoryDir = ReportDirs.getRepositoryDir();
            if (!repositoryDir.exists() || !repositoryDir.isDirectory()) {
                return;
            }

            File repositoryFile = new File(repositoryDir, "repository.xml");
            if (repositoryFile.exists()) {
                // clear by flag
                ContentValues values = new ContentValues();
                // Flag 1 is cleared on every row before re-import, so only providers listed in the
                // current file get it back below; if parsing then fails, the cleared flags stay
                // cleared.
                values.put("repository_flag", 0);
                context.getContentResolver().update(
                        BalanceContract.Repository.contentUri,
                        values,
                        "repository_flag= ?", new String[]{"1"}
                );
                // parsed and add items to Provider table
                Iterable<Provider> providers;
                // The stream is closed before the loop runs, so parseCatalog must return a fully
                // built collection rather than one that reads the stream lazily.
                try (FileInputStream stream = new FileInputStream(repositoryFile)) {
                    providers = CatalogParser.parseCatalog(stream);
                }
                for (Provider provider: providers) {
                    provider.setType(Provider.ProviderType.sd);

                    // Flag 1 is what ProviderIcons checks to load this provider's icon from the
                    // local icons folder.
                    provider.setFlag(1);

                    // append postfix [SD]
                    String name = provider.getName();
                    name += " [SD]";
                    provider.setName(name);

                    RepositoryDao.insertOrUpdate(context, provider);
                }
            }
        } catch (Exception e) {
            Log.e(TAG, "importSdRepositories: ", e);
        }
    }

    /**
     * This method returns the name of the provider by the specified key
     * @param context Context
     * @param key key of provider
     * @return name of provider
     */
    public static String getProviderName(Context context,String key){
        Provider provider = RepositoryDao.findById(context, key);

        if (null != provider) {
            return provider.getName();
        } else {
            return "";
        }
    }

    /**
     * Keys are "name", "XmlFile" and "providerType"; an unknown provider gives
     * Collections.emptyMap(), which is immutable, so callers must not add to the result.
     */
    public static Map<String, String> getProviderInfo(Context ctx, Account account) {

        final String providerType = account.getProviderId();
        final Provider provider = RepositoryDao.findById(ctx, providerType);

        Map<String, String> provInfo;

        if (provider != null) {
            provInfo = new HashMap<>();
            provInfo.put("name", provider.getName());
            provInfo.put("XmlFile", provider.getXml());
            provInfo.put("providerType", providerType);
        } else {
            provInfo = Collections.emptyMap();
        }
        return provInfo;
    }

    /**
     * Internal providers get their URL from ServerResolver without building a repository. Other
     * types build and prepare one, so this call may parse a script or, for an XML provider whose
     * stored copy fails the MD5 check, queue a background download and return null. A
     * ProviderException from that work also yields null.
     */
    public static String getProviderUrl(Context ctx, String providerType) {
        final Provider provider = RepositoryDao.findById(ctx, providerType);
        if (provider == null) {
            return null;
        }

        if (provider.getType() == Provider.ProviderType.internal) {
            return ServerResolver.getServerUrl(providerType);
        }

        try {
            AccountProvider accountProvider = createRepository(ctx, providerType, false);

            if (accountProvider instanceof XmlRepository) {
                return ((XmlRepository) accountProvider).getUrl();
            }
        } catch (ProviderException ignored) {
        }

        return null;
    }

    /**
     * Get repository by provider name
     *
     * @param ctx Context
     * @return configured provider
     */
    public static AccountProvider getRepository(Context ctx, String providerKey) throws ProviderException {
        return createRepository(ctx, providerKey, false);
    }

    /**
     * Create repository by provider name
     *
     * @param ctx Context
     * @param providerKey key of provider
     * @param isCheckAvailable true to download a missing XML right away instead of in background
     * @return configured provider
     */
    public static AccountProvider createRepository(Context ctx, String providerKey, boolean isCheckAvailable) throws ProviderException {
        // Returns null for an unknown key, for a type not handled below, and for an XML provider
        // whose stored copy fails the MD5 check unless a synchronous download fixes it; a failed
        // download throws "[09]".
        final Provider provider = RepositoryDao.findById(ctx, providerKey);
        if (provider == null) {
            return null;
        }

        AccountProvider repository = null;
        switch (provider.getType()) {
            case internal:
                repository = InternalProviderFactory.create(ctx, providerKey);
                break;

            case xml:
                if (ProviderDao.isProviderMd5Match(ctx, providerKey, provider.getMd5())) {
                    repository = new DownloadedXmlRepository(ctx, providerKey, provider.getXml());
                } else {
                    if (isCheckAvailable) {
                        // Synchronous path: downloadXml stores the fetched text, then the MD5
                        // check is repeated before the repository is built.
                        downloadXml(ctx, provider);
                        if (ProviderDao.isProviderMd5Match(ctx, providerKey, provider.getMd5())) {
                            repository = new DownloadedXmlRepository(ctx, providerKey, provider.getXml());
                        }
                    } else {
                        // Background path: the download task is queued on the shared executor and
                        // this call returns null without waiting.
                        final Runnable task = new ProviderDownloadTask(ctx, providerKey);
                        TaskRunner.executor.execute(task);
                    }
                }
                break;
            case sd:
                repository = new ProviderFileRepo(ctx, providerKey, provider.getXml());
                break;
            case assets:
                repository = new AssetsXmlRepository(ctx, providerKey, provider.getXml());
                break;
        }

        if (repository != null) {
            // Every returned repository has already run prepare(); for DownloadedXmlRepository
            // that parses the stored script, and a ProviderException from it reaches the caller.
            repository.prepare();
        }
        return repository;
    }

    private static void downloadXml(final Context context, final Provider provider) throws ProviderException {
        try {
            String content = fetchXml(context, provider);
            // The content is saved with the catalogue's MD5, the same value createRepository then
            // passes to isProviderMd5Match.
            ProviderDao.saveProvider(context, provider.getId(), provider.getMd5(), content);
        } catch (Exception e) {
            throw new ProviderException("[09]", e);
        }
    }

    /**
     * At most two requests are made: a RetryException from the first triggers one more, and any
     * exception from the second, RetryException included, propagates.
     */
    private static String fetchXml(Context context, Provider provider) throws Exception {
        String xmlString;
        try {
            xmlString = requestXml(context, provider);
        } catch (RetryException e) {
            // one more attempt
            xmlString = requestXml(context, provider);
        }
        return xmlString;
    }

    private static String requestXml(Context context, Provider provider) throws Exception {
        return ReportDirs.download(buildXmlUrl(context, provider).toString());
    }

    @NonNull
    private static StringBuilder buildXmlUrl(Context context, Provider provider) {
        final String repoId = provider.getRepoId();

        RepoEndpoint endpoint = new RepoEndpoint(context);
        StringBuilder stringBuilder = new StringBuilder(endpoint.getBaseUrl());

        // Gives "<base><repoId>/providers/<xmlFile>.xml".
        stringBuilder.append(repoId)
                .append('/').append("providers")
                .append('/').append(provider.getXml()).append(".xml");
        return stringBuilder;
    }
}
