/*
 * Runs the demo provider's script against the stub site and checks what one account update yields.
 * setUp downloads the stub repository first, because createRepository can only build a provider
 * that is already in the repository table. The update helper saves an account, reads it back by
 * its row id and hands that to a fresh provider. It attaches a listener whose callbacks fill the
 * counter and list shared with the assertions, then runs update. A separate test builds the
 * provider's HTTP client and inspects which cipher suites its TLS sockets enable.
 */
package com.zalnodor.balance.core.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.zalnodor.balance.core.content.accounts.AccountsDbController;
import com.zalnodor.balance.core.model.Account;
import com.zalnodor.balance.core.model.Balance;
import com.zalnodor.balance.core.repository.RepositoryManager;
import com.zalnodor.balance.core.repository.RepositoryUpdaterTest;
import com.zalnodor.balancepro.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AccountProviderTest {

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Filled by onAccountChanged and counted by onAccountUpdated; JUnit 4 makes a new instance per
     * test method, so both start empty and at zero in every test.
     */
    private final List<Account> subAccounts = new ArrayList<>();
    private int updates;

    @Before
    public void setUp() throws Exception {
        // Without this download the demo provider would be missing from the repository table when
        // update and the cipher test create it.
        RepositoryUpdaterTest.downloadStubRepository(app);
    }

    /**
     * Returns the provider's own account after the run, which carries the results, rather than the
     * saved row, which the update never rewrites here.
     */
    private Account update(String password) throws Exception {
        Account account = new Account();
        account.setId(-1);
        account.setProviderId("demo");
        account.setLogin("demo");
        account.setPassword(password);
        account.setName("Home");
        // Group 2 is set so the success test can check that a saved sub-account takes the parent's
        // group.
        account.setGroup(2);
        int id = AccountsDbController.saveAccount(app, account);

        AccountProvider provider = RepositoryManager.createRepository(app, "demo", true);
        // The account is read back from the store instead of passing the local object, so the
        // provider sees the saved id and the password as getAccount returns it.
        provider.setAccount(AccountsDbController.getAccount(app, id));
        provider.setListener(new AccountListener() {
            @Override
            public void onAccountUpdated(AccountProvider provider) {
                updates++;
            }

            @Override
            public void onAccountChanged(Account pendingAccount) {
                subAccounts.add(pendingAccount);
            }
        });
        // The assertions follow directly, so they rely on the callbacks having run by the time
        // update returns.
        provider.update();
        return provider.getAccount();
    }

    private static void assertBalance(Balance balance, String name, double value, String units) {
        assertEquals(name, balance.getName());
        // The 0.001 tolerance absorbs binary rounding of parsed amounts such as 123.45.
        assertEquals(value, balance.getValue(), 0.001);
        assertEquals(units, balance.getUnits());
    }

    @Test
    public void accountIsUpdatedThroughItsProviderScriptOnTheSite() throws Exception {
        Account account = update("secret");

        assertEquals(1, updates);
        assertEquals(1, account.getStatus());
        assertEquals("Start 100", account.getTariffPlan());
        assertEquals("C-1024", account.getProperties().get("customer"));
        assertEquals(2, account.getBalances().size());
        assertBalance(account.getBalances().get(0), "Main", 123.45, "BYN");
        assertBalance(account.getBalances().get(1), "Bonus", 17, "pts");

        // The provider reports the phone line only through onAccountChanged and does not store it,
        // which is why the test saves it itself below.
        assertEquals(1, subAccounts.size());
        Account line = subAccounts.get(0);
        assertEquals(account.getId(), line.getParentAccountId());
        assertEquals("+375291112233", line.getSubAccountId());
        assertEquals(1, line.getBalances().size());
        assertBalance(line.getBalances().get(0), "Line", 5.5, "BYN");
        // what the update service does with it: a child row of the account
        int lineId = AccountsDbController.saveAccountUpdate(app, line, true);
        assertTrue(lineId != account.getId());
        Account stored = AccountsDbController.getAccount(app, lineId);
        assertEquals(account.getId(), stored.getParentAccountId());
        // The child row carries group 2, taken from the parent, although the reported line never
        // set a group.
        assertEquals(2, stored.getGroup());
        assertBalance(stored.getBalances().get(0), "Line", 5.5, "BYN");
    }

    @Test
    public void wrongPasswordEndsInTheAuthorizationError() throws Exception {
        Account account = update("wrong");

        // A rejected login ends with status 100 and the app's own authorization message, not
        // whatever text the site returned.
        assertEquals(100, account.getStatus());
        assertEquals(app.getString(R.string.authorization_error), account.getErrorMessage());
        assertTrue(account.getBalances().isEmpty());
        // The script stops at the failed login, so neither balances nor a sub-account are
        // reported.
        assertTrue(subAccounts.isEmpty());
    }

    @Test
    public void httpsSocketsEnableOnlyThePlatformsDefaultCipherSuites() throws Exception {
        AccountProvider provider = RepositoryManager.createRepository(app, "demo", true);
        SSLSocketFactory factory = provider.getClient().sslSocketFactory();
        // With null key managers, trust managers and random source, init uses the platform
        // defaults, giving the reference list of default suites.
        SSLContext platform = SSLContext.getInstance("TLSv1");
        platform.init(null, null, null);
        List<String> defaults = Arrays.asList(platform.getSocketFactory().getDefaultCipherSuites());
        // Port 0 takes a free ephemeral port on loopback; the plain socket is then wrapped with
        // autoClose true, so closing the TLS socket also closes it.
        try (ServerSocket server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
             Socket plain = new Socket(InetAddress.getLoopbackAddress(), server.getLocalPort());
             SSLSocket socket = (SSLSocket) factory.createSocket(plain, "localhost", server.getLocalPort(), true)) {
            // Enabled suites are read before any handshake, so the server never has to accept or
            // speak TLS.
            List<String> enabled = Arrays.asList(socket.getEnabledCipherSuites());
            assertFalse(enabled.isEmpty());
            // The enabled list doubles as the failure message, so a failure shows the suites that
            // fall outside the defaults.
            assertTrue(enabled + "", defaults.containsAll(enabled));
        }
    }
}
