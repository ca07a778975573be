/*
 * Abstract generic holder for a Picasso instance, the value passed as request, two flags, error
 * resources and a key, with the target kept only weakly. The a_2 reference uses picasso.i as its
 * reference queue and keeps a link back to its owning instance, so a queued reference can be
 * traced back to that instance once the target is collected. Flag i starts false and only b sets
 * it.
 */
package com.squareup.picasso;

import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;

import java.lang.ref.ReferenceQueue;
import java.lang.ref.WeakReference;

abstract class a<T>
{
    final Picasso a;
    final s b;
    final WeakReference<T> c;
    final boolean d;
    final boolean e;
    final int f;
    final Drawable g;
    final String h;

    boolean i;

    a(Picasso picasso, T target, s request, boolean skipMemoryCache, boolean noFade,
           int errorResId, Drawable errorDrawable, String key)
    {
        this.a = picasso;
        this.b = request;
        c = new a_2<>(this, target, picasso.i);
        this.d = skipMemoryCache;
        this.e = noFade;
        this.f = errorResId;
        this.g = errorDrawable;
        this.h = key;
    }

    abstract void a(Bitmap result, Picasso.LoadedFrom from);
    abstract void a();

    void b(){ i = true; }

    s c(){ return b; }
    T d(){ return c.get(); }
    String e(){ return h; }
    boolean f() { return i; }
    Picasso g(){ return a; }

    static class a_2<T> extends WeakReference<T>
    {
        final a a;

        public a_2(a action, T referent, ReferenceQueue<? super T> q)
        {
            super(referent, q);
            this.a = action;
        }
    }
}
