/*
 * Builds a cookie manager on a store that wraps the JDK's in-memory store and adds one list of
 * cookies handed out for every host. Only a cookie added with neither URI nor domain goes into
 * that list; every read merges the list into the wrapped store's answer.
 */
package com.zalnodor.balance.core.net;

import java.net.CookieManager;
import java.net.CookieStore;
import java.net.HttpCookie;
import java.net.URI;
import java.util.ArrayList;
import java.util.List;

/**
 * The cookies of one provider run. Cookies the script sets without a domain are kept for every
 * request of the run (the JDK's store files them under no host and never sends them); the
 * rest behave as the JDK's cookie manager has them.
 */
public final class PersistentCookieManager extends CookieManager {

    public PersistentCookieManager() {
        // A throwaway CookieManager supplies the JDK's default in-memory store to wrap; the null
        // policy makes CookieManager fall back to ACCEPT_ORIGINAL_SERVER.
        super(new Store(new CookieManager().getCookieStore()), null);
    }

    private static final class Store implements CookieStore {
        private final CookieStore delegate;
        private final List<HttpCookie> everyHost = new ArrayList<>();

        Store(CookieStore delegate) {
            this.delegate = delegate;
        }

        @Override
        public synchronized void add(URI uri, HttpCookie cookie) {
            if (uri == null && cookie.getDomain() == null) {
                // Drops an equal cookie first, from both stores, so setting the same name twice
                // replaces the value instead of keeping two copies.
                remove(null, cookie);
                everyHost.add(cookie);
            } else {
                delegate.add(uri, cookie);
            }
        }

        @Override
        public synchronized List<HttpCookie> get(URI uri) {
            List<HttpCookie> cookies = new ArrayList<>(delegate.get(uri));
            cookies.addAll(everyHost);
            return cookies;
        }

        @Override
        public synchronized List<HttpCookie> getCookies() {
            List<HttpCookie> cookies = new ArrayList<>(delegate.getCookies());
            cookies.addAll(everyHost);
            return cookies;
        }

        @Override
        public synchronized List<URI> getURIs() {
            return delegate.getURIs();
        }

        @Override
        public synchronized boolean remove(URI uri, HttpCookie cookie) {
            // The non-short-circuit | makes both stores drop the cookie, even when the first one
            // already held it.
            return everyHost.remove(cookie) | delegate.remove(uri, cookie);
        }

        @Override
        public synchronized boolean removeAll() {
            everyHost.clear();
            return delegate.removeAll();
        }
    }
}
