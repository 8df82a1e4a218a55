/*
 * Locates the app's folders under the shared storage, fetches text over HTTP with one shared
 * OkHttp client, and maps the theme setting from AppSettings to styles. The theme checks read "0"
 * as classic, "1" as material and anything else as light.
 */
package com.zalnodor.balance.core.util;

import android.content.Context;
import android.os.Environment;

import com.zalnodor.balance.labels.AppSettings;
import com.zalnodor.balancepro.R;

import java.io.File;
import java.io.IOException;
import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/**
 * The app's folders on the shared storage, text downloads, and the theme settings' lookups.
 */
public final class ReportDirs {

    /**
     * One client serves all downloads so its connection pool is reused; connecting may take 30
     * seconds and each read 60 before failing.
     */
    private static final OkHttpClient client = new OkHttpClient.Builder()
            .connectTimeout(30, TimeUnit.SECONDS).readTimeout(60, TimeUnit.SECONDS).build();

    /**
     * The app's root folder: providers, icons, repository and reports lie below it.
     */
    public static String getRootDir() {
        // The path is rebuilt from the external storage directory on every call rather than
        // cached.
        return Environment.getExternalStorageDirectory() + File.separator + "Balance";
    }

    /**
     * Where problem reports are written before they are attached to a mail.
     */
    public static String getReportsDir() {
        return getRootDir() + File.separator + "reports";
    }

    /**
     * The user's own repository (repository.xml) of SD card providers.
     */
    public static File getRepositoryDir() {
        return new File(getRootDir(), "repository");
    }

    /**
     * The body of a GET of the url. A network failure is worth a retry and comes as
     * RetryException; an answer other than 2xx is an IOException.
     */
    public static String download(String url) throws IOException, RetryException {
        Response response;
        try {
            response = client.newCall(new Request.Builder().url(url).build()).execute();
        } catch (IOException e) {
            // Only failures of the call itself, such as no connection or a timeout, become
            // RetryException; HTTP errors below stay plain IOException.
            throw new RetryException(e);
        }
        try {
            if (!response.isSuccessful()) {
                throw new IOException("HTTP " + response.code() + " for " + url);
            }
            // The whole body is read into memory; the finally block closes the response on success
            // and on an HTTP error alike.
            return response.body().string();
        } finally {
            response.close();
        }
    }

    public static boolean isMaterialThemeEnabled(Context context) {
        return "1".equals(AppSettings.getInstance(context).getThemeName());
    }

    public static boolean isLightTheme(Context context) {
        // Any theme other than "0", including the material "1", counts as light.
        return !"0".equals(AppSettings.getInstance(context).getThemeName());
    }

    /**
     * The style of a theme setting; a screen that asks for the dark theme gets the classic one.
     */
    public static int getThemeResId(String themeName, boolean dark) {
        // dark wins over the setting: getThemeResId("2", true) gives AppTheme.
        if (dark || "0".equals(themeName)) {
            return R.style.AppTheme;
        }
        return "1".equals(themeName) ? R.style.AppTheme_Material : R.style.AppTheme_Light;
    }
}
