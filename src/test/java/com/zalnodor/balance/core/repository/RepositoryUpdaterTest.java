/*
 * Checks how RepositoryUpdater fills the catalog and repository tables from the stub server, and
 * how providers are then loaded from them. StubServer.start() gives the base URL, and
 * downloadStubRepository points the app's repository setting there and runs one download. Other
 * test classes call it to get the demo provider in place. The Listener records the updater's
 * callbacks so a test can tell whether a run started, how it ended and which providers it added.
 */
package com.zalnodor.balance.core.repository;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.database.Cursor;
import android.os.Environment;

import com.zalnodor.balance.core.content.BalanceContract;
import com.zalnodor.balance.core.content.accounts.ProviderDao;
import com.zalnodor.balance.core.content.accounts.RepositoryDao;
import com.zalnodor.balance.core.model.Provider;
import com.zalnodor.balance.core.util.HashUtils;
import com.zalnodor.balance.core.util.ReportDirs;
import com.zalnodor.balance.io.CursorUtils;
import com.zalnodor.balance.labels.AppSettings;
import com.zalnodor.balance.stubs.StubServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class RepositoryUpdaterTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private String base;

    /**
     * Records what the updater reports.
     */
    public static final class Listener implements UpdateListener {
        boolean started;
        /**
         * -1 means onFinished never ran, and -2 means onError ran.
         */
        int finished = -1;
        final List<String> added = new ArrayList<>();

        @Override
        public void onStart() {
            started = true;
        }

        @Override
        public void onFinished(int resultsCount) {
            finished = resultsCount;
        }

        @Override
        public void onResults(List<String> addedList, List<String> updatedList) {
            // Only added ids are kept; the tests never check updated ones.
            added.addAll(addedList);
        }

        @Override
        public void onError() {
            finished = -2;
        }
    }

    /**
     * Points the app's repository setting at the stub server and downloads its repository.
     */
    public static Listener downloadStubRepository(Application app) throws Exception {
        // The setting is stored, so later RepositoryManager calls in the same test use the stub's
        // repository too.
        AppSettings.getInstance(app).setRepoUrl(StubServer.start() + "repo/");
        Listener listener = new Listener();
        // The listener is returned right after this call and read at once, so the download has to
        // have finished by then.
        new RepositoryUpdater().downloadRepo(app, listener);
        return listener;
    }

    @Before
    public void setUp() throws Exception {
        // Expected URLs are built from this base while the app's setting comes from the helper's
        // own start() call, so the comparisons need both calls to give the same base.
        base = StubServer.start();
    }

    @Test
    public void downloadRepoFillsCatalogAndRepositoryAndReportsAddedProviders() throws Exception {
        Listener first = downloadStubRepository(app);

        // One provider, demo, is added and onFinished reports a count of 1.
        assertEquals(Collections.singletonList("demo"), first.added);
        assertEquals(1, first.finished);
        Cursor catalog = app.getContentResolver().query(BalanceContract.RepoCatalog.contentUri, null, null, null, null);
        assertTrue(catalog.moveToFirst());
        assertEquals("main", CursorUtils.getString(catalog, "repo_id"));
        // The catalog row keeps the md5 of main.xml as downloaded, which is what a later run
        // compares against.
        assertEquals(HashUtils.md5(ReportDirs.download(base + "repo/main.xml")), CursorUtils.getString(catalog, "md5"));
        catalog.close();
        Provider demo = RepositoryDao.findById(app, "demo");
        assertEquals("Demo ISP", demo.getName());
        assertEquals("by_inet", demo.getParentId());
        assertEquals("main", demo.getRepoId());
        assertEquals(Provider.ProviderType.xml, demo.getType());
        assertEquals(HashUtils.md5(ReportDirs.download(base + "repo/main/providers/demo.xml")), demo.getMd5());
        // Parent ids chain demo to by_inet and by_inet to by.
        assertEquals("by", RepositoryDao.findById(app, "by_inet").getParentId());

        // within twelve hours of an update nothing starts
        Listener soon = new Listener();
        new RepositoryUpdater().downloadRepo(app, soon);
        assertFalse(soon.started);

        // later, with the catalog's md5 unchanged, nothing is added
        AppSettings.getInstance(app).setLastRepoUpdateTime(app, 0);
        Listener second = new Listener();
        new RepositoryUpdater().downloadRepo(app, second);
        assertTrue(second.added.isEmpty());
        assertEquals(0, second.finished);
    }

    @Test
    public void createRepositoryDownloadsTheProviderXmlWithItsMd5() throws Exception {
        downloadStubRepository(app);
        // Downloading the repository stores only the catalog entry; the provider XML itself is
        // fetched later.
        assertNull(ProviderDao.getProviderData(app, "demo"));

        XmlRepository repository = (XmlRepository) RepositoryManager.createRepository(app, "demo", true);

        String xml = ProviderDao.getProviderData(app, "demo");
        // The stored XML hashes to the md5 recorded in the repository row, and isProviderMd5Match
        // confirms the same value.
        assertEquals(RepositoryDao.findById(app, "demo").getMd5(), HashUtils.md5(xml));
        assertTrue(ProviderDao.isProviderMd5Match(app, "demo", HashUtils.md5(xml)));
        // the served script points at the stub's own site
        assertEquals(base + "site/account", repository.getUrl());
        assertEquals(base + "site/account", RepositoryManager.getProviderUrl(app, "demo"));
    }

    @Test
    public void sdCardRepositoryProvidersAppearAndLoad() throws Exception {
        File root = new File(Environment.getExternalStorageDirectory(), "Balance");
        new File(root, "repository").mkdirs();
        // A catalog in the Balance folder of external storage lists the provider mine, whose
        // script sits in providers/mine.xml.
        Files.write(new File(root, "repository/repository.xml").toPath(), ("<catalog><category id=\"c\"><subcaterogy id=\"s\">"
                + "<provider id=\"mine\" name=\"Mine\" type=\"sd\" xml=\"mine\"/></subcaterogy></category></catalog>").getBytes());
        new File(root, "providers").mkdirs();
        Files.write(new File(root, "providers/mine.xml").toPath(), "<provider url=\"http://mine/\"/>".getBytes());
        RepositoryManager.importSdRepositories(app);

        // Imported providers get " [SD]" appended to their names.
        assertEquals("Mine [SD]", RepositoryDao.findById(app, "mine").getName());
        // With false as the last argument the repository is built from the local script, whose url
        // attribute comes out as the provider's URL.
        assertEquals("http://mine/", ((XmlRepository) RepositoryManager.createRepository(app, "mine", false)).getUrl());
        // it names no icon, so there is none to load
        assertNull(ProviderIcons.loadIcon(app, "mine"));
    }

    /**
     * Every provider built here has the id "shop", so the rows differ only in parent and md5.
     */
    private static Provider provider(String parentId, String md5) {
        Provider provider = new Provider();
        provider.setId("shop");
        provider.setParentId(parentId);
        provider.setName("Shop " + md5);
        provider.setMd5(md5);
        provider.setType(Provider.ProviderType.xml);
        return provider;
    }

    @Test
    public void aProviderUnderTwoParentsIsUpdatedOnlyUnderItsOwn() {
        // The first two calls return 1 and differ only in parent; the third repeats the bank
        // parent with a new md5 and returns 2.
        assertEquals(1, RepositoryDao.insertOrUpdate(app, provider("bank", "m1")));
        assertEquals(1, RepositoryDao.insertOrUpdate(app, provider("shops", "m1")));
        assertEquals(2, RepositoryDao.insertOrUpdate(app, provider("bank", "m2")));

        Cursor other = app.getContentResolver().query(BalanceContract.Repository.contentUri, null,
                "repository_parent_id=?", new String[]{"shops"}, null);
        assertTrue(other.moveToFirst());
        // The row under shops keeps m1, so the bank update did not touch it.
        assertEquals("m1", CursorUtils.getString(other, "repository_md5"));
        other.close();
    }
}
