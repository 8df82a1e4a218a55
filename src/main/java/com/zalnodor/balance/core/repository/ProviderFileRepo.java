/*
 * Loads a provider config from a file named after xmlFile, in a providers folder under the
 * ReportDirs root. CatalogParser.parseConfig turns that file into the repository's document.
 */
package com.zalnodor.balance.core.repository;

import android.content.Context;
import android.util.Log;

import com.zalnodor.balance.core.exceptions.ProviderException;
import com.zalnodor.balance.core.util.ReportDirs;

import java.io.File;
import java.io.FileInputStream;

public final class ProviderFileRepo extends XmlRepository {
    ProviderFileRepo(Context context, String providerKey, String xmlFile) throws ProviderException {
        super(context, providerKey, xmlFile);
    }

    public static File getProvidersDir() {
        File providersDir = new File(ReportDirs.getRootDir() + File.separator + "providers");
        // Creates the folder and any missing parents on first use.
        if (!providersDir.exists() || !providersDir.isDirectory()) {
            providersDir.mkdirs();
        }

        return providersDir;
    }

    @Override
    public final void prepare() throws ProviderException {

        try {
            File providersDir = getProvidersDir();
            File providerFile = new File(providersDir, xmlFile + ".xml");
            // A missing file leaves document as it was. Any read or parse failure is logged and
            // rethrown as ProviderException tagged SD.
            if (providerFile.exists()) {
                try (FileInputStream stream = new FileInputStream(providerFile)) {
                    document = CatalogParser.parseConfig(this, stream);
                }
            }
        } catch (Exception e) {
            Log.e(getClass().getName(), e.getMessage(), e);
            throw new ProviderException("SD", xmlFile, e);
        }
    }
}
