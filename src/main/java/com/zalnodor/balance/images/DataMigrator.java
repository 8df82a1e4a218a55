/*
 * Wraps the Universal Image Loader singleton: init configures it once with memory and disk caching
 * as the default options, and getInstance ensures that has happened before it hands out the single
 * DataMigrator. The load methods pass straight through to the loader. loadBitmap is static and
 * doesn't call init, so it needs an earlier init or getInstance.
 */
package com.zalnodor.balance.images;

import android.content.Context;
import android.graphics.Bitmap;
import android.widget.ImageView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

/**
 * Loads provider icons (repository URLs and files of the icons folder) through the image loader,
 * with memory and disk caches.
 */
public final class DataMigrator {

    private static final DataMigrator instance = new DataMigrator();

    public static synchronized void init(Context context) {
        // The loader is configured only once; synchronized keeps two callers from both passing
        // this check.
        if (!ImageLoader.getInstance().isInited()) {
            DisplayImageOptions options = new DisplayImageOptions.Builder()
                    .cacheInMemory(true).cacheOnDisk(true).build();
            // The application context is used because the loader lives for the whole process and
            // so holds no activity.
            ImageLoader.getInstance().init(new ImageLoaderConfiguration.Builder(context.getApplicationContext())
                    .defaultDisplayImageOptions(options).build());
        }
    }

    public static DataMigrator getInstance(Context context) {
        init(context);
        return instance;
    }

    /**
     * The image at the uri, loaded on the calling thread; null when it can't be had.
     */
    public static Bitmap loadBitmap(String uri) {
        // Blocks until the image is loaded or from a cache, so it belongs off the main thread.
        return ImageLoader.getInstance().loadImageSync(uri);
    }

    /**
     * Shows the image at the uri in the view once it is loaded.
     */
    public void loadImage(String uri, ImageView view) {
        // The load runs off the calling thread, and the view gets the image later.
        ImageLoader.getInstance().displayImage(uri, view);
    }
}
