package com.mivorio.dev295341.app292358;

import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Looper;

import java.io.InputStream;
import java.lang.ref.SoftReference;
import java.net.URL;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/** Loads pictures by URL off the UI thread and keeps them in a memory cache. */
final class ImageLoader {
    private static ImageLoader instance = null;

    final ConcurrentHashMap<String, SoftReference<Drawable>> imageCache = new ConcurrentHashMap<String, SoftReference<Drawable>>();
    private final ExecutorService executor = Executors.newFixedThreadPool(2);
    private final Handler handler = new Handler(Looper.getMainLooper());

    static synchronized ImageLoader getInstance() {
        if (instance == null) {
            instance = new ImageLoader();
        }
        return instance;
    }

    /**
     * Returns the cached picture, or null when it is not loaded yet: the callback then gets it
     * on the UI thread. An empty URL loads nothing.
     */
    final Drawable loadDrawable(final String url, final ImageCallback callback) {
        SoftReference<Drawable> cached = imageCache.get(url);
        Drawable drawable = (cached != null ? cached.get() : null);

        if (drawable == null && url.length() > 0) {
            executor.execute(new Runnable() {
                @Override
                public void run() {
                    final Drawable loaded = loadFromUrl(url);

                    if (loaded != null) {
                        imageCache.put(url, new SoftReference<Drawable>(loaded));
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                callback.imageLoaded(loaded);
                            }
                        });
                    }
                }
            });
        }

        return drawable;
    }

    private static Drawable loadFromUrl(String url) {
        try {
            InputStream in = new URL(url).openStream();
            try {
                return Drawable.createFromStream(in, url);
            } finally {
                in.close();
            }
        } catch (Exception e) {
            // Unreachable or broken picture: the row keeps its placeholder
            return null;
        }
    }

}
