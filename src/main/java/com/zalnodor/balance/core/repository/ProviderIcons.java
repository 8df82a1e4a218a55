/*
 * Finds a provider by key and loads its icon as a Bitmap. A provider with flag 1, the flag
 * importSdRepositories sets on SD-card providers, takes its icon from a PNG under the local report
 * root. Any other provider takes it from a URL under the repository endpoint. The chosen path goes
 * to DataMigrator, which is initialised with the context before each load, and loadIconSafe also
 * reshapes the loaded bitmap.
 */
package com.zalnodor.balance.core.repository;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.text.TextUtils;

import com.zalnodor.balance.BalanceApplication;
import com.zalnodor.balance.core.model.Provider;
import com.zalnodor.balance.core.content.accounts.RepositoryDao;
import com.zalnodor.balance.core.util.ReportDirs;
import com.zalnodor.balance.images.DataMigrator;

import java.io.File;

public final class ProviderIcons {
    public final static String TAG = "d";

    /**
     * Return URL of remote icon by icon name
     */
    public static String getIconPath(final String repoId, final String iconName) {
        if (null != iconName) {
            final StringBuilder stringBuilder;

            RepoEndpoint endpoint = new RepoEndpoint(BalanceApplication.getInstance());

            stringBuilder = new StringBuilder(endpoint.getBaseUrl());

            // The base URL is concatenated directly, giving "<base><repoId>/icons/<name>.png".
            // Any separator after the base must come from getBaseUrl(). A null name gives null.
            stringBuilder.append(repoId)
                    .append('/').append("icons")
                    .append('/').append(iconName).append(".png");

            return stringBuilder.toString();
        }
        return null;
    }

    /**
     * Load icon of Provider by provider key
     */
    public static Bitmap loadIcon(final Context context, String providerKey) {
        // Returns null when the provider is unknown, when it has no icon name, or when
        // DataMigrator gives no bitmap.
        Bitmap icon = null;
        String path = null;

        final Provider provider = RepositoryDao.findById(context, providerKey);

        if (provider != null) {
            // Flag 1 marks a custom provider; importSdRepositories writes it on every provider it
            // reads from the SD repository file.
            boolean isCustom = provider.getFlag() == 1;

            if (isCustom) {
                File file = getIconFile(provider.getIcon());
                if (file != null) {
                    // Only the path string is built here; whether the file exists is not checked.
                    path = "file:///" + file.getPath();
                }

            } else {
                if (TextUtils.isEmpty(path)) {
                    path = getIconPath(provider.getRepoId(), provider.getIcon());
                }
            }

            if (!TextUtils.isEmpty(path)) {
                DataMigrator.init(context);
                icon = DataMigrator.loadBitmap(path);
            }
        }

        return icon;
    }

    /**
     * Load icon of Provider by provider key
     */
    public static Bitmap loadIconSafe(final Context context, String providerKey) {
        Bitmap icon = null;
        String path = null;

        // On the main thread the path is built inline; elsewhere loadIcon does the same lookup, so
        // both branches choose the icon source by the same flag rule.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            final Provider provider = RepositoryDao.findById(context, providerKey);
            if (provider != null) {
                boolean isCustom = provider.getFlag() == 1;

                if (isCustom) {
                    File file = ProviderIcons.getIconFile(provider.getIcon());
                    if (file != null) {
                        path = file.getPath();
                        path = "file:///" + path;
                    }
                } else {
                    path = ProviderIcons.getIconPath(provider.getRepoId(), provider.getIcon());
                }

                if (!TextUtils.isEmpty(path)) {
                    DataMigrator.init(context);
                    icon = DataMigrator.loadBitmap(path);
                }
            }
        } else {
            icon = loadIcon(context, providerKey);
        }

        // widen icons narrower than 4:3 with transparent space on the right
        if (icon != null) {
            final double aspectRatio = 1.3333;
            // Example: a 100x100 icon has ratio 1.0 < 1.3333, so it is drawn at the left of a
            // (int)(100*1.3333) = 133 by 100 bitmap; a 200x100 icon (ratio 2.0) is returned
            // unchanged.
            double ratio = icon.getWidth() / (double) icon.getHeight();
            if (ratio < aspectRatio) {
                Bitmap bitmap = Bitmap.createBitmap((int) (icon.getHeight() * aspectRatio), icon.getHeight(), Bitmap.Config.ARGB_8888);
                Canvas canvas = new Canvas(bitmap);
                canvas.drawBitmap(icon, 0, 0, null);
                icon = bitmap;
            }
        }

        return icon;
    }


    /**
     * Return file location of the custom provider icon
     */
    public static File getIconFile(final String iconName) {
        if (null != iconName) {
            // Local counterpart of getIconPath, giving "<root>/icons/<name>.png" built with
            // File.separator; whether the file exists is not checked.
            return new File(ReportDirs.getRootDir() + File.separator + "icons" + File.separator + iconName + ".png");
        } else {
            return null;
        }
    }


}
