/*
 * Base activity that gives subclasses an in-memory LRU bitmap cache, the same three
 * signature-derived helpers as BaseFragment, and shortcuts back to MainActivity or FirstActivity.
 * onCreate sets FLAG_SECURE on the window, builds the helpers and then creates the cache.
 * onDestroy empties the cache.
 */
package com.obnomex.sparks.generics;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.util.LruCache;
import android.view.WindowManager;

import com.obnomex.helpers.AppUtils;
import com.obnomex.helpers.CipherHelper;
import com.obnomex.helpers.JsonParser;
import com.obnomex.helpers.SecretValues;
import com.obnomex.helpers.SignatureChecker;
import com.obnomex.helpers.SparksUrls;
import com.obnomex.sparks.activities.FirstActivity;
import com.obnomex.sparks.activities.MainActivity;

public class BitmapCacheActivity extends com.github.rtyley.android.sherlock.roboguice.activity.RoboSherlockActivity{
	/**
	 * Created in onCreate, so cacheBitmap and getCachedBitmap may only be called after
	 * super.onCreate.
	 */
	private LruCache<String, Bitmap> bitmapCache;
	protected CipherHelper appInfo;
	protected SecretValues appInfoHelper;
	protected SparksUrls appHelper;
	
	/**
	 * The first bitmap stored under a key wins; a later call with the same key is ignored instead
	 * of replacing it.
	 */
	public void cacheBitmap(String key, Bitmap bitmap){
		if(getCachedBitmap(key) == null){
			bitmapCache.put(key, bitmap);
		}
	}
	
	/**
	 * A hit also marks the entry as most recently used, which pushes it further from eviction.
	 */
	public Bitmap getCachedBitmap(String key){
		return bitmapCache.get(key);
	}
	
	/**
	 * Lets anonymous listeners in subclasses pass the activity where a Context or this class is
	 * expected.
	 */
	protected BitmapCacheActivity self(){
		return this;
	}
	
	/**
	 * With CLEAR_TOP, if MainActivity is already in the task, the activities above it are finished
	 * instead of a second copy being stacked.
	 */
	protected void openMain(){
		Intent intent = new Intent(this, MainActivity.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivity(intent);
	}
	
	protected void openFirst(){
		Intent intent = new Intent(this, FirstActivity.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		intent.putExtra("isFirst", true);
		startActivity(intent);
	}
	
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// FLAG_SECURE stops the window's contents from appearing in screenshots or on non-secure
		// displays.
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_SECURE,
                WindowManager.LayoutParams.FLAG_SECURE);
		SignatureChecker signatureChecker = new SignatureChecker();
    	String signatureHash = signatureChecker.getSignatureHash(getPackageManager(), getPackageName());
    	appInfo = new CipherHelper(signatureHash);
    	appInfoHelper = new SecretValues(appInfo);
    	appHelper = new SparksUrls(appInfo);
    	
        // The limit must be in kilobytes to match sizeOf; for example, a bitmap reported as
        // 4,000,000 bytes counts as 3906 toward it.
        int cacheSize = AppUtils.getCacheSize();
        bitmapCache = new LruCache<String, Bitmap>(cacheSize){
        	// Entries are measured in kilobytes
        	@Override
        	protected int sizeOf(String key, Bitmap bitmap) {
        		// Integer division truncates, so a bitmap under 1024 bytes counts as zero toward
        		// the limit.
        		return (int) (JsonParser.getBitmapByteSize(bitmap) / 1024);
        	}
        };
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// The null check covers the case where onCreate did not get as far as creating the cache;
		// evictAll drops the cache's references so the bitmaps can be collected.
		if(bitmapCache != null)
			bitmapCache.evictAll();
	}
}
