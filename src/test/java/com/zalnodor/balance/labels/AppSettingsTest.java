/*
 * Checks two settings on a fresh Robolectric install. The paid flag starts false, with neither
 * full version nor trial active, and setPaidVersion turns the full version on. The catalog URL
 * falls back to a default repository until the repo_url preference is set.
 */
package com.zalnodor.balance.labels;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.preference.PreferenceManager;

import com.zalnodor.balance.core.repository.RepoEndpoint;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AppSettingsTest {

    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void paidFlagIsFalseOnFreshInstallUntilSet() {
        AppSettings settings = AppSettings.getInstance(app);
        assertFalse(AppSettings.isPaidVersion());
        assertFalse(AppUtils.isFullVersion());
        assertFalse(AppSettings.isTrialActive());

        settings.setPaidVersion(true);
        assertTrue(AppUtils.isFullVersion());
    }

    @Test
    public void repositoryUrlIsASetting() {
        assertEquals("https://repo.example/balanceby/repo2/catalog.xml", new RepoEndpoint(app).getCatalogUrl());

        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("repo_url", "http://127.0.0.1:8080/").apply();
        // catalog.xml is added to the stored base, which here already ends in a slash.
        assertEquals("http://127.0.0.1:8080/catalog.xml", new RepoEndpoint(app).getCatalogUrl());
    }
}
