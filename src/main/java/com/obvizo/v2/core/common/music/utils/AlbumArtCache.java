/*
 * Holds one process-wide map from art URL to decoded bitmap. fetch downloads and decodes on a new
 * thread, then posts to the main looper, where the map is filled and the listener is called in the
 * same task. So getBigImage on the main thread sees an image from the moment its listener runs.
 * Entries are never removed.
 */
package com.obvizo.v2.core.common.music.utils;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

/**
 * Keeps the album art fetched for the music notification, by URL.
 */
public class AlbumArtCache {
    private static final AlbumArtCache sInstance = new AlbumArtCache();

    // Read and written on the main thread only.
    private final Map<String, Bitmap> mImages = new HashMap<>();

    public interface FetchListener {
        void onFetched(String artUrl, Bitmap bitmap);
    }

    public static AlbumArtCache getInstance() {
        return sInstance;
    }

    /**
     * Gives the kept image, or null when it has not been fetched; it never waits for a fetch.
     */
    public Bitmap getBigImage(String artUrl) {
        return mImages.get(artUrl);
    }

    /**
     * Loads the image off the main thread, then keeps it and calls the listener on the main
     * thread. A failed load keeps nothing and calls nothing.
     */
    public void fetch(final String artUrl, final FetchListener listener) {
        // Bound to the main looper, so fetch works when called from any thread.
        final Handler mainHandler = new Handler(Looper.getMainLooper());
        new Thread(() -> {
            Bitmap bitmap;
            try (InputStream in = new URL(artUrl).openStream()) {
                bitmap = BitmapFactory.decodeStream(in);
            } catch (IOException e) {
                return;
            }
            if (bitmap != null) {
                mainHandler.post(() -> {
                    mImages.put(artUrl, bitmap);
                    listener.onFetched(artUrl, bitmap);
                });
            }
        }).start();
    }
}
