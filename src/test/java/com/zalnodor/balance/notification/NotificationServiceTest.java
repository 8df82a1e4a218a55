/*
 * Drives NotificationService the way Android would: a static starter queues an intent, and
 * runStartedService builds the service from that intent, starts it and idles every looper so its
 * worker finishes. The shadow NotificationManager is then inspected for what was posted. Account
 * notices and the repository notice are posted under separate ids, so clearing one leaves the
 * others. The repository notice lists the provider lists stored through AppUtils and is dropped
 * when both provider preferences are off. The last test posts through NotificationHelper directly
 * and waits on TaskRunner's executor instead.
 */
package com.zalnodor.balance.notification;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Looper;
import android.preference.PreferenceManager;

import com.zalnodor.balance.core.content.accounts.RepositoryDao;
import com.zalnodor.balance.core.model.Account;
import com.zalnodor.balance.core.model.Provider;
import com.zalnodor.balance.labels.AppUtils;
import com.zalnodor.balance.notify.NotificationHelper;
import com.zalnodor.balance.tasks.TaskRunner;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNotificationManager;

import java.util.Arrays;
import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
public class NotificationServiceTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private final ShadowNotificationManager notifications =
            shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE));

    private static Account account(int id) {
        Account account = new Account();
        account.setId(id);
        account.setProviderId("site");
        return account;
    }

    /**
     * Starts the service with the intent a starter sent, as Android would, and waits for its worker.
     */
    private void runStartedService() {
        // getNextStartedService removes the queued intent, so every starter call needs exactly one
        // runStartedService; idling all loopers, not only the main one, also drains the looper the
        // worker runs on.
        Robolectric.buildService(NotificationService.class, shadowOf(app).getNextStartedService()).create().startCommand(0, 1);
        for (Looper looper : ShadowLooper.getAllLoopers()) {
            shadowOf(looper).idle();
        }
    }

    private static String extra(Notification notification, String key) {
        return String.valueOf(notification.extras.getCharSequence(key));
    }

    @Test
    public void accountUpdatePostsUnderTheAccountId() {
        NotificationService.startAccountUpdate(app, account(7), "Phone: low", "Phone", "low balance");
        runStartedService();

        // The notice for account 7 is found under 1508 and carries the title and text passed to
        // the starter; the first string is not checked here.
        Notification posted = notifications.getNotification(1508);
        assertEquals("Phone", extra(posted, Notification.EXTRA_TITLE));
        assertEquals("low balance", extra(posted, Notification.EXTRA_TEXT));
    }

    @Test
    public void repositoryUpdateListsProvidersAndClearRemovesOnlyIt() {
        Provider provider = new Provider();
        provider.setId("p1");
        provider.setName("Provider One");
        provider.setType(Provider.ProviderType.xml);
        RepositoryDao.insertOrUpdate(app, provider);
        // p1 has a stored provider row, so the added list shows its name Provider One, while gone
        // has none and appears as the id given.
        AppUtils.setProviderLists(app, Collections.singletonList("p1"), Arrays.asList("gone"));
        // An account notice is posted first so that the later clear can be shown to leave it in
        // place.
        NotificationService.startAccountUpdate(app, account(2), "t", "Card", "changed");
        runStartedService();

        NotificationService.startRepositoryUpdate(app, "t", "Repository", "2 providers", false);
        runStartedService();
        String list = extra(notifications.getNotification(1500), Notification.EXTRA_BIG_TEXT);
        assertTrue(list, list.contains("Added providers:\nProvider One"));
        assertTrue(list, list.contains("Updated providers:\ngone"));

        // Clearing removes only the notice under 1500; the account notice posted earlier stays
        // under 1503.
        NotificationService.clearRepositoryUpdate(app);
        runStartedService();
        assertNull(notifications.getNotification(1500));
        assertNotNull(notifications.getNotification(1503));
    }

    @Test
    public void repositoryUpdateDroppedWhenBothNoticesAreOff() {
        // With both preferences false nothing is posted at all, even though a provider was added.
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putBoolean("notify_added_providers", false).putBoolean("notify_updated_providers", false).apply();
        AppUtils.setProviderLists(app, Collections.singletonList("p1"), Collections.emptyList());

        NotificationService.startRepositoryUpdate(app, "t", "Repository", "1 provider", false);
        runStartedService();
        assertEquals(0, notifications.size());
    }

    @Test
    public void helperPostsAccountNotificationUnderItsId() throws Exception {
        NotificationHelper.showAccountNotification(app, account(4), "t", "Bank", "paid");
        // The empty task is submitted after the helper's call, and get blocks until it has run,
        // giving the helper's work on the same executor its turn before the check.
        TaskRunner.executor.submit(new Runnable() {
            public void run() {
            }
        }).get();

        assertEquals("Bank", extra(notifications.getNotification(1505), Notification.EXTRA_TITLE));
    }
}
