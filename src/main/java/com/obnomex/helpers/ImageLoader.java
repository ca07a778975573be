/*
 * Shows remote images in views. downloadAsync looks in the shared LRU cache by URL and size;
 * otherwise it puts up the placeholder and starts a LoadTask on the thread pool. The task's
 * onPostExecute caches the result and sets it only if the view's entry in requests still matches.
 * loadBitmap does the same cache-then-download lookup synchronously, and ImageLoadTask reuses
 * download as well. The cache and the requests map are static, so every ImageLoader shares them,
 * while each instance has its own placeholder.
 */
package com.obnomex.helpers;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.support.v4.util.LruCache;
import android.widget.ImageView;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;
import java.util.WeakHashMap;

/**
 * Loads images from URLs into ImageViews off the main thread, showing a placeholder meanwhile.
 * Loaded bitmaps are kept in a small memory cache shared by all loaders.
 */
public class ImageLoader {

    /**
     * Sizes in kilobytes; an eighth of the memory the app may use.
     */
    private static final LruCache<String, Bitmap> memoryCache =
            new LruCache<String, Bitmap>((int) (Runtime.getRuntime().maxMemory() / 1024 / 8)) {
                @Override
                protected int sizeOf(String key, Bitmap bitmap) {
                    // Weighs each entry in kilobytes to match the cache limit; e.g. a 100x100
                    // ARGB_8888 bitmap has 400 row bytes, so 400*100/1024 = 39.
                    return bitmap.getRowBytes() * bitmap.getHeight() / 1024;
                }
            };

    /**
     * The last image asked for each view (main thread only), so a recycled list row never gets
     * the image of an earlier request.
     */
    private static final Map<ImageView, String> requests = new WeakHashMap<ImageView, String>();

    private Bitmap placeholder;

    public ImageLoader(Bitmap placeholder) {
        this.placeholder = placeholder;
    }

    public void display(String url, ImageView imageView) {
        downloadAsync(url, imageView, 0, 0);
    }

    /**
     * Shows the image of the URL in the view, scaled to width x height when both are above 0.
     */
    public void downloadAsync(String url, ImageView imageView, int width, int height) {
        String key = cacheKey(url, width, height);
        // Recorded before the cache check, so a cache hit also supersedes any task still loading
        // an earlier URL for this view.
        requests.put(imageView, key);
        Bitmap cached = memoryCache.get(key);
        if (cached != null) {
            imageView.setImageBitmap(cached);
            return;
        }
        // The placeholder goes up first, so a recycled view does not keep showing its previous
        // image while loading.
        imageView.setImageBitmap(placeholder);
        // THREAD_POOL_EXECUTOR lets several downloads run at once instead of queueing on
        // AsyncTask's serial default executor.
        new LoadTask(imageView, url, width, height, key).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Loads the image on the calling thread (not the main thread); null when it cannot be had.
     */
    public Bitmap loadBitmap(String url, int width, int height) {
        String key = cacheKey(url, width, height);
        Bitmap bitmap = memoryCache.get(key);
        if (bitmap == null) {
            // A failed download is not cached, so a later call tries again.
            bitmap = download(url, width, height);
            if (bitmap != null) {
                memoryCache.put(key, bitmap);
            }
        }
        return bitmap;
    }

    private static String cacheKey(String url, int width, int height) {
        // Example: url a.png with 200 and 100 gives a.png#200x100, while the full-size image is
        // a.png#0x0, so each size is cached separately.
        return url + "#" + width + "x" + height;
    }

    /**
     * Downloads and decodes the image of the URL (through SparksUrls.route), scaled to
     * width x height when both are above 0; null on any failure.
     */
    static Bitmap download(String url, int width, int height) {
        HttpURLConnection con = null;
        InputStream in = null;
        try {
            con = (HttpURLConnection) new URL(SparksUrls.route(url)).openConnection();
            // 30000 ms, i.e. 30 seconds, for connecting and again for reading.
            con.setConnectTimeout(30000);
            con.setReadTimeout(30000);
            in = con.getInputStream();
            // The whole response is held in memory before decoding; decodeByteArray returns null
            // for data it cannot decode, and that null is returned as the failure result.
            byte[] bytes = org.apache.commons.io.IOUtils.toByteArray(in);
            Bitmap bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
            if (bitmap != null && width > 0 && height > 0) {
                // Scales to exactly width x height without keeping proportions, with filtering on.
                bitmap = Bitmap.createScaledBitmap(bitmap, width, height, true);
            }
            return bitmap;
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        } finally {
            // Runs on success and failure alike, so the stream and connection are always released.
            if (in != null) {
                try {
                    in.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            if (con != null) {
                con.disconnect();
            }
        }
    }

    private static class LoadTask extends AsyncTask<Void, Void, Bitmap> {
        private final ImageView imageView;
        private final String url;
        private final int width;
        private final int height;
        private final String key;

        LoadTask(ImageView imageView, String url, int width, int height, String key) {
            this.imageView = imageView;
            this.url = url;
            this.width = width;
            this.height = height;
            this.key = key;
        }

        @Override
        protected Bitmap doInBackground(Void... params) {
            // Runs on a worker thread; a null result means the download failed.
            return download(url, width, height);
        }

        @Override
        protected void onPostExecute(Bitmap bitmap) {
            if (bitmap == null) {
                return;
            }
            // Cached even when the view has moved on, so the next request for this key is a hit.
            memoryCache.put(key, bitmap);
            // The view may meanwhile show another URL (a recycled list row); then it is left alone.
            if (key.equals(requests.get(imageView))) {
                imageView.setImageBitmap(bitmap);
            }
        }
    }
}
