/*
 * Refreshes one stored account over an OkHttp client that is built lazily with a chosen TLS
 * setting and a shared cookie store. update is the entry point. It marks the account in storage
 * and clears its balances. It then calls the subclass's fetchStatusCode and records either the
 * returned status or an error message, and always notifies a set listener. During the fetch,
 * addItem, insertItem and setTariffPlan write either to the main account or to a pending
 * sub-account opened by startSubAccount and passed on by commitPending. setAccount must be called
 * before update, and the client builder and cookie manager are created together on first use and
 * again only after reinitSsl.
 */
package com.zalnodor.balance.core.account;

import android.content.Context;
import android.support.annotation.NonNull;
import android.text.TextUtils;
import android.util.Log;

import com.zalnodor.balance.core.content.accounts.AccountsDbController;
import com.zalnodor.balance.core.content.accounts.RepositoryDao;
import com.zalnodor.balance.core.exceptions.ApiVersionException;
import com.zalnodor.balance.core.exceptions.CallbackException;
import com.zalnodor.balance.core.exceptions.LoginException;
import com.zalnodor.balance.core.exceptions.ParseException;
import com.zalnodor.balance.core.exceptions.ProviderException;
import com.zalnodor.balance.core.exceptions.RobotLoginException;
import com.zalnodor.balance.core.exceptions.UnavailableException;
import com.zalnodor.balance.core.exceptions.WrongPhoneFormatException;
import com.zalnodor.balance.core.util.Logger;
import com.zalnodor.balance.core.model.Account;
import com.zalnodor.balance.core.model.Balance;
import com.zalnodor.balance.core.model.Provider;
import com.zalnodor.balance.core.net.PersistentCookieManager;
import com.zalnodor.balance.core.net.ProtocolInterceptor;

import com.zalnodor.balance.labels.ActivityUtils;
import com.zalnodor.balance.widget.WidgetUpdater;
import com.zalnodor.balancepro.R;

import java.io.IOException;
import java.net.CookiePolicy;
import java.net.CookieStore;
import java.net.HttpCookie;
import java.net.InetAddress;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.net.URI;
import java.net.UnknownHostException;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLEngine;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

import okhttp3.CipherSuite;
import okhttp3.ConnectionSpec;
import okhttp3.JavaNetCookieJar;
import okhttp3.OkHttpClient;
import okhttp3.TlsVersion;

public abstract class AccountProvider extends ServerResolver {

    /**
     * Holds the application context, so the provider does not keep the component that created it
     * alive.
     */
    private final Context context;

    /**
     * Assigned by subclasses and exposed through getToken; this class only reads it, and likewise
     * only stores externalCommand for subclasses.
     */
    protected String token;
    protected String externalCommand;

    private AccountListener listener;
    private Account account;
    /**
     * Is null, the same object as account (a renamed main account), or a separate sub-account;
     * hasPending counts only the last case.
     */
    private Account pendingAccount;

    /**
     * Created by initSsl and reset by reinitSsl; getClient builds a new client from it on each
     * call, so changes made through getClientBuilder reach later clients.
     */
    private OkHttpClient.Builder clientBuilder;
    private PersistentCookieManager cookieManager;
    /**
     * Selects the connection specs in initSsl; the default 0 and any value outside 1 to 7 leave
     * OkHttp's own specs in place.
     */
    private int tlsLevel;

    public AccountProvider(Context context) {
        this.context = context.getApplicationContext();
    }

    /**
     * Performs the provider-specific fetch; its return value becomes the account status, and any
     * exception it throws becomes status 100 with a message in update.
     */
    protected abstract int fetchStatusCode() throws Exception;

    /**
     * Empty hook that a subclass may override to fail with ProviderException; update does not call
     * it.
     */
    public void prepare() throws ProviderException {
    }

    public final OkHttpClient getClient() {
        initSsl(tlsLevel);
        return clientBuilder.build();
    }

    public final OkHttpClient.Builder getClientBuilder() {
        initSsl(tlsLevel);
        return clientBuilder;
    }

    public final Context getContext() {
        return context;
    }

    public final void setListener(AccountListener listener) {
        this.listener = listener;
    }

    /**
     * The account current on entry is pinned, so the status, time and message go to that object
     * even if setAccount is called during the fetch.
     */
    public final void update() {
        final Account account = this.account;

        // Storage, widgets and the open screen are updated before the fetch, while the in-memory
        // account changes only after fetchStatusCode returns or throws.
        AccountsDbController.updateAccountStatus(context.getApplicationContext(), account.getId(), 3);
        WidgetUpdater.updateAccountWidgets(context.getApplicationContext(), account.getId());
        ActivityUtils.refresh(context);

        // The log is cleared so it holds only this run; the provider lookup serves just the log
        // line, which prints null when nothing is found.
        Logger.clear();
        final Provider provider = RepositoryDao.findById(context, getProviderKey());
        Logger.log("UPDATE: " + (provider != null ? provider.getName() : null) + "(" + getProviderKey() + ")");

        try {
            // Balances are emptied first so the fetch rebuilds the list instead of appending to
            // the last result; on failure the list keeps whatever the fetch added.
            this.account.getBalances().clear();
            account.setStatus(fetchStatusCode());
            account.setUpdateTime(System.currentTimeMillis());
            // Clears any message left by an earlier failed run.
            account.setErrorMessage("");
        } catch (LoginException e) {
            account.setStatus(100);
            account.setErrorMessage(getContext().getString(R.string.authorization_error));
            Logger.log("LoginException!");
        } catch (ParseException e) {
            account.setStatus(100);
            account.setErrorMessage(getContext().getString(R.string.parsing_error));
            Logger.log("ParseException!");
        } catch (UnavailableException e) {
            account.setStatus(100);
            account.setErrorMessage(getContext().getString(R.string.unavailable_error));
            Logger.log("UnavailableException!");
        } catch (CallbackException e) {
            account.setStatus(100);
            // The exception's own message is shown; getMessage may be null, and null is then
            // stored.
            account.setErrorMessage(e.getMessage());
            Logger.log("CallbackException: " + e.getMessage());
        } catch (RobotLoginException e) {
            account.setStatus(100);
            account.setErrorMessage(getContext().getString(R.string.robot_login_error));
            Logger.log("RobotLoginException!");
        } catch (WrongPhoneFormatException e) {
            account.setStatus(100);
            account.setErrorMessage(getContext().getString(R.string.warning_new_account_phone));
            Logger.log("WrongPhoneFormatException: " + account.getLogin());
        } catch (ApiVersionException e) {
            account.setStatus(100);
            account.setErrorMessage(getContext().getString(R.string.api_version_error));
            Logger.log("ApiVersionException!");
        } catch (SocketTimeoutException e) {
            // A timeout gets the same message as UnavailableException.
            account.setStatus(100);
            account.setErrorMessage(getContext().getString(R.string.unavailable_error));
            Logger.log("SocketTimeoutException: " + e.getMessage());
        } catch (Exception e) {
            // Catches every other exception, runtime ones included, and logs its stack.
            account.setStatus(100);
            account.setErrorMessage(e.getMessage());
            Logger.log("AccountProvider: " + e.getMessage(), e);
        } finally {
            // Also runs when an Error escapes, so a set listener hears of every finished update.
            if (listener != null) {
                listener.onAccountUpdated(this);
            }
        }
    }

    public final void setExternalCommand(String externalCommand) {
        this.externalCommand = externalCommand;
    }

    public final void setAccount(Account account) {
        this.account = account;
    }

    /**
     * Example: if the main account has no balances yet, startSubAccount("A") only renames it to A,
     * and later items go to it. Once it has balances, startSubAccount("B") builds a new account
     * with status 104, id and parent id both equal to the main id, and sub-account id B. That
     * account collects items until commitPending.
     */
    public final void startSubAccount(String name) {
        final Account src = this.account;
        if (!src.getBalances().isEmpty()) {
            final Account dst = pendingAccount = new Account();
            dst.setFlags(src.getStatus());
            dst.setId(src.getId());
            dst.setName(name);
            dst.setLogin(src.getLogin());
            dst.setStatus(104);
            dst.setErrorMessage("");
            dst.setParentAccountId(src.getId());
            dst.setSubAccountId(name);
            dst.setGroup(src.getGroup());
            dst.setToken("");
            dst.setCaption("");
            dst.setFlags(0);
            dst.setOrderIndex(0);
            dst.setBalanceCount(0);
            dst.setVisible(0);
            dst.setDeleted(0);
        } else {
            // pendingAccount equals account here, so hasPending stays false and commitPending
            // sends no callback.
            src.setName(name);
            pendingAccount = account;
        }
    }

    public final Account getAccount() {
        return account;
    }

    /**
     * Routes to the pending sub-account when one is open, otherwise to the main account;
     * insertItem and setTariffPlan use the same routing.
     */
    public final void addItem(Balance item) {
        if (!hasPending()) {
            account.getBalances().add(item);
        } else {
            pendingAccount.getBalances().add(item);
        }
    }

    public final void insertItem(int idx, Balance item) {
        if (!hasPending()) {
            account.getBalances().add(idx, item);
        } else {
            pendingAccount.getBalances().add(idx, item);
        }
    }

    /**
     * A listener must be set when a separate sub-account is pending; pendingAccount is always
     * cleared, so later items return to the main account.
     */
    public final void commitPending() {
        if (hasPending()) {
            listener.onAccountChanged(pendingAccount);
        }
        this.pendingAccount = null;
    }

    private boolean hasPending() {
        return this.pendingAccount != null && this.pendingAccount != this.account;
    }

    public final void setTariffPlan(String tariffPlan) {
        if (!hasPending()) {
            account.setTariffPlan(tariffPlan);
        } else {
            pendingAccount.setTariffPlan(tariffPlan);
        }
    }

    public final void addCookie(String name, String value) {
        addCookieForDomain(null, name, value);
    }

    /**
     * Builds a version 0 cookie with path "/" and puts it directly into the shared store. A
     * non-empty domain is also parsed as the store URI with URI.create, which throws
     * IllegalArgumentException on bad syntax. A null or empty domain gives a null URI.
     */
    public final void addCookieForDomain(String domain, String name, String value) {
        final HttpCookie httpCookie = new HttpCookie(name, value);
        httpCookie.setPath("/");
        httpCookie.setVersion(0);
        if (domain != null) {
            httpCookie.setDomain(domain);
        }
        final CookieStore store = getCookieManager().getCookieStore();
        store.add(!TextUtils.isEmpty(domain) ? URI.create(domain) : null, httpCookie);
    }

    public final String getToken() {
        return token;
    }

    /**
     * Performs a linear, case-sensitive search by name across all cookies whatever their domain;
     * returns the first match or null.
     */
    protected final HttpCookie findCookie(String name) {
        for(HttpCookie cookie : getCookies()) {
            if (cookie.getName().equals(name)) return cookie;
        }
        return null;
    }

    public final List<HttpCookie> getCookies() {
        return getCookieManager().getCookieStore().getCookies();
    }

    /**
     * The manager exists only after initSsl, so the first cookie call builds the client. After
     * reinitSsl the old manager is returned until getClient or getClientBuilder installs a new
     * one, so call one of them before adding cookies.
     */
    private PersistentCookieManager getCookieManager() {
        if (cookieManager == null) {
            getClient();
        }
        return cookieManager;
    }

    /**
     * The lock plus the null check let only the first caller build. If any step throws, the
     * builder keeps what was set so far and, being non-null, is not retried until reinitSsl.
     */
    private synchronized void initSsl(int tlsLevel) {
        if (clientBuilder != null) return;
        clientBuilder = new OkHttpClient.Builder();

        this.cookieManager = new PersistentCookieManager();
        this.cookieManager.setCookiePolicy(CookiePolicy.ACCEPT_ALL);
        clientBuilder.cookieJar(new JavaNetCookieJar(cookieManager));
        try {
            // The context uses the platform trust store and supplies the engine whose supported
            // suites are listed below.
            final SSLContext sslContext = SSLContext.getInstance("TLSv1");
            final X509TrustManager trustManager = defaultTrustManager();
            final TrustManager[] trustManagers = {trustManager};
            sslContext.init(null, trustManagers, null);
            final CipherSuite[] cipherSuites = buildCipherSuites(sslContext);
            // Example: level 1 allows only TLS 1.2 with every supported suite and TLS extensions;
            // 2 and 3 do the same for TLS 1.1 and 1.0 without that flag; 4 starts from the
            // compatible spec at TLS 1.0; 5 asks for SSL 3.0.
            switch (tlsLevel) {
                case 1: {
                    final ConnectionSpec spec = new ConnectionSpec.Builder(ConnectionSpec.MODERN_TLS).tlsVersions(TlsVersion.TLS_1_2)
                            .cipherSuites(cipherSuites).supportsTlsExtensions(true).build();
                    clientBuilder.connectionSpecs(Collections.singletonList(spec));
                    break;
                }
                case 2: {
                    final ConnectionSpec spec = new ConnectionSpec.Builder(ConnectionSpec.MODERN_TLS).tlsVersions(TlsVersion.TLS_1_1)
                            .cipherSuites(cipherSuites).build();
                    clientBuilder.connectionSpecs(Collections.singletonList(spec));
                    break;
                }
                case 3: {
                    final ConnectionSpec spec = new ConnectionSpec.Builder(ConnectionSpec.MODERN_TLS).tlsVersions(TlsVersion.TLS_1_0)
                            .cipherSuites(cipherSuites).build();
                    clientBuilder.connectionSpecs(Collections.singletonList(spec));
                    break;
                }
                case 4: {
                    final ConnectionSpec spec = new ConnectionSpec.Builder(ConnectionSpec.COMPATIBLE_TLS).tlsVersions(TlsVersion.TLS_1_0)
                            .cipherSuites(cipherSuites).build();
                    clientBuilder.connectionSpecs(Collections.singletonList(spec));
                    break;
                }
                case 5: {
                    final ConnectionSpec spec = new ConnectionSpec.Builder(ConnectionSpec.COMPATIBLE_TLS).tlsVersions(TlsVersion.SSL_3_0)
                            .cipherSuites(cipherSuites).build();
                    clientBuilder.connectionSpecs(Collections.singletonList(spec));
                    break;
                }
                case 6: {
                    final ConnectionSpec spec = new ConnectionSpec.Builder(ConnectionSpec.CLEARTEXT)
                            .cipherSuites(cipherSuites).build();
                    clientBuilder.connectionSpecs(Collections.singletonList(spec));
                    break;
                }
                case 7: {
                    // Level 7 keeps both stock specs in this order, with no narrowing of versions
                    // or suites.
                    clientBuilder.connectionSpecs(Arrays.asList(ConnectionSpec.MODERN_TLS, ConnectionSpec.COMPATIBLE_TLS));
                    break;
                }
            }

            // Every TLS socket passes through the wrapper, and the trust manager given to OkHttp
            // is the one the context was initialized with.
            final SSLSocketFactory delegate = sslContext.getSocketFactory();
            final CipherSuiteSocketFactory factory = new CipherSuiteSocketFactory(delegate);
            factory.addCipherSuites(cipherSuites);
            clientBuilder.sslSocketFactory(factory, trustManager);
            clientBuilder.addInterceptor(new ProtocolInterceptor());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * A null KeyStore selects the system trust store; the first X509TrustManager is returned, and
     * if there is none the exception is thrown for initSsl to catch.
     */
    private static X509TrustManager defaultTrustManager() throws GeneralSecurityException {
        final TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        tmf.init((KeyStore) null);
        for (TrustManager tm : tmf.getTrustManagers()) {
            if (tm instanceof X509TrustManager) {
                return (X509TrustManager) tm;
            }
        }
        throw new GeneralSecurityException("No X509TrustManager available");
    }

    /**
     * Skips null names and names that forJavaName rejects with an exception; a null or empty
     * engine list yields an empty array.
     */
    private static CipherSuite[] buildCipherSuites(SSLContext sc) {
        final SSLEngine se = sc.createSSLEngine();
        final String[] supportedSuites = se.getSupportedCipherSuites();
        final List<CipherSuite> result = new ArrayList<>();
        if (supportedSuites != null && supportedSuites.length > 0) {
            for (String suite : supportedSuites) {
                if (suite != null) {
                    try {
                        result.add(CipherSuite.forJavaName(suite));
                    } catch (Exception ignored) {
                    }
                }
            }
        }
        return result.toArray(new CipherSuite[0]);
    }

    /**
     * Only drops the builder and stores the level; nothing is rebuilt until the next getClient,
     * and earlier clients keep their settings.
     */
    public final void reinitSsl(int level) {
        Log.d("AccountProvider", "reinitSsl() called with: level = [" + level + "]");
        clientBuilder = null;
        tlsLevel = level;
    }

    /**
     * Defaults to an empty key, which update passes to the provider lookup and for which
     * getServerUrl returns null.
     */
    public String getProviderKey() {
        return "";
    }

    /**
     * Suite lists report the added suites followed by the delegate's, and every created socket
     * passes through applyCipherSuites.
     */
    private final class CipherSuiteSocketFactory extends SSLSocketFactory {

        private final SSLSocketFactory delegate;

        private final List<String> cipherSuites = new ArrayList<String>();

        CipherSuiteSocketFactory(SSLSocketFactory delegate) {
            this.delegate = delegate;
        }

        final void addCipherSuites(CipherSuite[] cipherSuites) {
            if (cipherSuites != null && cipherSuites.length > 0) {
                for (CipherSuite cipherSuite : cipherSuites) {
                    this.cipherSuites.add(cipherSuite.javaName());
                }
            }
        }

        @Override
        public final String[] getDefaultCipherSuites() {
            return mergeCipherSuites(delegate.getDefaultCipherSuites());
        }

        @NonNull
        private String[] mergeCipherSuites(String[] defaultCipherSuites) {
            final List<String> result = new ArrayList<>(cipherSuites);
            if (defaultCipherSuites != null && defaultCipherSuites.length > 0) {
                result.addAll(Arrays.asList(defaultCipherSuites));
            }
            return result.toArray(new String[0]);
        }

        @Override
        public final String[] getSupportedCipherSuites() {
            return mergeCipherSuites(delegate.getSupportedCipherSuites());
        }

        @Override
        public final Socket createSocket(Socket socket, String host, int port, boolean autoClose) throws IOException {
            return applyCipherSuites((SSLSocket) delegate.createSocket(socket, host, port, autoClose));
        }

        private SSLSocket applyCipherSuites(SSLSocket sslSocket) {
            // Only the platform's default suites are enabled: OkHttp's connection spec keeps those
            // of its own list, and weak, export or anonymous suites stay off.
            sslSocket.setEnabledCipherSuites(delegate.getDefaultCipherSuites());
            return sslSocket;
        }

        @Override
        public final Socket createSocket(String host, int port) throws IOException, UnknownHostException {
            return applyCipherSuites((SSLSocket) delegate.createSocket(host, port));
        }

        @Override
        public final Socket createSocket(String host, int port, InetAddress localAddress, int localPort) throws IOException, UnknownHostException {
            return applyCipherSuites((SSLSocket) delegate.createSocket(host, port, localAddress, localPort));
        }

        @Override
        public final Socket createSocket(InetAddress address, int port) throws IOException {
            return applyCipherSuites((SSLSocket) delegate.createSocket(address, port));
        }

        @Override
        public final Socket createSocket(InetAddress address, int port, InetAddress localAddress, int localPort) throws IOException {
            return applyCipherSuites((SSLSocket) delegate.createSocket(address, port, localAddress, localPort));
        }
    }
}
