/*
 * Decodes a bitmap from the app's assets for a request whose address starts with the android_asset
 * file prefix, and reports DISK as the source. When f_3.b() is true the asset is decoded twice:
 * first bounds-only, so options hold the image size for a(f_3.d, f_3.e, options), then in full.
 */
package com.squareup.picasso;

import android.content.Context;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.IOException;
import java.io.InputStream;

/**
 * loads picture from assets folder
 */
class b extends c
{
    private static final int n = "file:///android_asset/".length();
    private AssetManager o;


    public b(Context context, Picasso picasso, i dispatcher,
                               d cache, v stats, a action)
    {
        super(picasso, dispatcher, cache, stats, action);
        this.o = context.getAssets();
    }

    @Override
    Bitmap a(s request) throws IOException
    {
        String filePath = request.a.toString().substring(n);
        return a(filePath);
    }

    Bitmap a(String filePath) throws IOException
    {
        BitmapFactory.Options options = b(f_3);
        if(f_3.b())
        {
            InputStream is = null;
            options.inJustDecodeBounds = true;
            try
            {
                is = o.open(filePath);
                BitmapFactory.decodeStream(is, null, options);
            }
            finally
            {
                z.a(is);
            }
            a(f_3.d, f_3.e, options);
        }


        // A second stream is opened because the bounds pass consumed the first; z.a runs on each
        // stream in finally, also when open throws.
        InputStream is = null;

        try
        {
            is = o.open(filePath);
            return BitmapFactory.decodeStream(is, null, options);
        }
        finally
        {
            z.a(is);
        }
    }

    @Override
    Picasso.LoadedFrom a() { return Picasso.LoadedFrom.DISK; }
}
