/*
 * One factory method: create ignores the context and the key and always returns null, whatever key
 * is asked for.
 */
package com.zalnodor.balance.core.account;

import android.content.Context;

/**
 * Builds providers of repository type "internal": Java classes of their own that this code base
 * doesn't hold, so there is none to build and callers skip the null.
 */
public final class InternalProviderFactory {

    public static AccountProvider create(Context context, String providerKey) {
        return null;
    }
}
