/*
 * Builds an XmlRepository from provider script text already stored through ProviderDao. prepare()
 * must run before the document is used, and any failure there surfaces as ProviderException
 * "[08]".
 */
package com.zalnodor.balance.core.repository;

import android.content.Context;
import android.util.Log;

import com.zalnodor.balance.core.exceptions.ProviderException;
import com.zalnodor.balance.core.content.accounts.ProviderDao;
import com.zalnodor.balancepro.R;

public final class DownloadedXmlRepository extends XmlRepository {
    DownloadedXmlRepository(Context ctx, final String providerKey, String xmlFile) throws ProviderException {
        super(ctx, providerKey, xmlFile);
    }

    @Override
    public final void prepare() throws ProviderException {
        final Context context = getContext();
        try {
            String value = ProviderDao.getProviderData(context, providerKey);
            if (value == null) {
                // A missing stored script is thrown as a plain Exception so that it takes the same
                // log-and-wrap path below as a parse failure.
                throw new Exception(getContext().getString(R.string.repository_download_error));
            }
            this.document = CatalogParser.parseConfig(this, value);
        } catch (Exception exc) {
            Log.e(getClass().getName(), exc.getMessage(), exc);
            throw new ProviderException("[08]", providerKey, exc);
        }
    }
}
