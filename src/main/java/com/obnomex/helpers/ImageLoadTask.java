/*
 * Runs one image download on a background thread through ImageLoader.download at full size, then
 * on the main thread hands the bitmap to whichever of cache, view and listener are set. The
 * constructor chosen decides whether a view or only a request id is known. setListener and
 * setBitmapCache are read only in onPostExecute, so they take effect if set before the download
 * ends.
 */
package com.obnomex.helpers;

import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.widget.ImageView;

/**
 * Downloads the image of the URL given to execute. The bitmap is shown in the target view, or
 * handed with the request id to the listener, and stored in the bitmap cache when one is set.
 * A failed download changes nothing.
 */
public class ImageLoadTask extends AsyncTask<String, Void, Bitmap> {

    public interface ImageDownloadListener {
        void onImageDownloaded(int requestId, Bitmap bitmap);
    }

    /**
     * A keeper of loaded bitmaps by URL.
     */
    public interface DialogListener {
        void cacheBitmap(String key, Bitmap bitmap);
    }

    private ImageView imageView;
    private int requestId;
    private ImageDownloadListener listener;
    private DialogListener bitmapCache;
    private String url;

    /**
     * With this constructor requestId stays 0, so a listener set later is told id 0.
     */
    public ImageLoadTask(ImageView imageView) {
        this.imageView = imageView;
    }

    /**
     * Here the view stays null, so the result only reaches the listener and the cache.
     */
    public ImageLoadTask(int requestId) {
        this.requestId = requestId;
    }

    public void setListener(ImageDownloadListener listener) {
        this.listener = listener;
    }

    public void setBitmapCache(DialogListener bitmapCache) {
        this.bitmapCache = bitmapCache;
    }

    @Override
    protected Bitmap doInBackground(String... urls) {
        // Only the first URL is used; it is kept so onPostExecute can use it as the cache key.
        url = urls[0];
        // Width and height 0 mean no scaling.
        return ImageLoader.download(url, 0, 0);
    }

    @Override
    protected void onPostExecute(Bitmap bitmap) {
        if (bitmap == null) {
            return;
        }
        // The cache is filled before the view and listener are told, so both can already find the
        // bitmap there.
        if (bitmapCache != null) {
            bitmapCache.cacheBitmap(url, bitmap);
        }
        if (imageView != null) {
            imageView.setImageBitmap(bitmap);
        }
        if (listener != null) {
            listener.onImageDownloaded(requestId, bitmap);
        }
    }
}
