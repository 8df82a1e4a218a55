/*
 * Loads a provider's script from the app's assets: prepare opens providers/<xml>.xml and hands the
 * stream to CatalogParser, keeping the result in document.
 */
package com.zalnodor.balance.core.repository;

import android.content.Context;

import com.zalnodor.balance.core.exceptions.ProviderException;

import java.io.InputStream;

/**
 * A provider whose XML ships in the app's assets, as providers/<xml>.xml.
 */
public final class AssetsXmlRepository extends XmlRepository {

    AssetsXmlRepository(Context ctx, String providerKey, String xmlFile) throws ProviderException {
        super(ctx, providerKey, xmlFile);
    }

    @Override
    public final void prepare() throws ProviderException {
        try (InputStream stream = getContext().getAssets().open("providers/" + xmlFile + ".xml")) {
            document = CatalogParser.parseConfig(this, stream);
        } catch (Exception e) {
            throw new ProviderException("[assets]", providerKey, e);
        }
    }
}
