/*
 * Builds cipher-based helpers from the app's signing hash and offers sharing and bitmap caching to
 * subclasses. onCreate secures the window, calls initFacebook, sizes the LruCache from
 * AppUtils.getCacheSize and creates the helpers. Facebook sharing stores its arguments and either
 * logs in first or opens a ShareDialog; the login callback repeats the share with the stored
 * arguments. Twitter sharing opens an editable dialog of up to 140 characters and starts
 * TwitterHandler for a result, which onActivityResult turns into a toast.
 */
package com.obnomex.sparks.generics;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.text.InputFilter;
import android.text.InputType;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.facebook.FacebookException;
import com.facebook.share.Sharer;
import com.facebook.share.widget.ShareDialog;
import com.obnomex.helpers.AppUtils;
import com.obnomex.helpers.CipherHelper;
import com.obnomex.helpers.JsonParser;
import com.obnomex.helpers.SecretValues;
import com.obnomex.helpers.SignatureChecker;
import com.obnomex.helpers.SparksUrls;
import com.obnomex.sparks.R;
import com.obnomex.sparks.activities.MainActivity;
import com.obnomex.sparks.activities.TwitterHandler;

import java.util.Arrays;
import java.util.List;

import roboguice.inject.InjectResource;

/**
 * Base activity that adds Facebook and Twitter sharing and an in-memory
 * bitmap cache.
 */
public class SocialShareActivity extends com.github.rtyley.android.sherlock.roboguice.activity.RoboSherlockFragmentActivity {

	private static final List<String> PUBLISH_PERMISSIONS = Arrays.asList("publish_actions");

	protected SecretValues appInfoHelper;
	protected CipherHelper appInfo;
	protected SparksUrls appHelper;
	/**
	 * Sizes are counted in kilobytes through sizeOf, so the capacity from AppUtils.getCacheSize is
	 * in the same unit.
	 */
	protected android.support.v4.util.LruCache<String, Bitmap> imageCache;
	@InjectResource(R.string.sparksCancel)
	protected String cancelLabel;
	@InjectResource(R.string.tweet) private String tweetLabel;
	@InjectResource(R.string.postToTwitter) private String tweetTitle;
	@InjectResource(R.string.sparksNetworkError) private String networkErrorMessage;
	@InjectResource(R.string.sparksFBError) private String fbErrorMessage;
	@InjectResource(R.string.sparksFBSuccesPost) private String fbSuccessMessage;
	@InjectResource(R.string.twitterAppName) private String twitterAppName;
	@InjectResource(R.string.twitterHashTag) private String twitterHashTag;

	/**
	 * Arguments of the latest shareToFacebook call, kept for the login success callback.
	 */
	private Bundle pendingShareArgs;
	/**
	 * Written to the saved state under "pendingPublishReauthorization".
	 */
	private boolean pendingPublishReauth = false;
	/**
	 * Created in initFacebook and shared by the login callback, every ShareDialog and
	 * onActivityResult.
	 */
	com.facebook.CallbackManager callbackManager;

	/**
	 * Shares the args passed in, which are stored first. When the first check returns
	 * null, it only starts a login with "email" and "user_birthday", and the login success
	 * callback set up in initFacebook calls this method again with pendingShareArgs.
	 */
	protected void shareToFacebook(Bundle args) {

		// The latest args are kept, so the login callback can share them.
		pendingShareArgs = args;

		if (com.facebook.AccessToken.getCurrentAccessToken() == null) {
			// open session
			com.facebook.login.LoginManager.getInstance().logInWithReadPermissions(this,
					Arrays.asList("email", "user_birthday"));
		} else {

			// A new dialog and callback are registered on each share; the toasts report cancel,
			// error and success.
			ShareDialog shareDialog = new ShareDialog(SocialShareActivity.this);
			shareDialog.registerCallback(callbackManager,
					new com.facebook.FacebookCallback<Sharer.Result>() {

						@Override
						public void onCancel() {
							Toast.makeText(SocialShareActivity.this,
									"Publish cancelled", Toast.LENGTH_SHORT)
									.show();
						}

						@Override
						public void onError(FacebookException error) {
							Toast.makeText(SocialShareActivity.this,
									fbErrorMessage, Toast.LENGTH_SHORT).show();
						}

						@Override
						public void onSuccess(Sharer.Result result) {
							Toast.makeText(SocialShareActivity.this,
									fbSuccessMessage, Toast.LENGTH_SHORT)
									.show();
						}
					});
			// When link content cannot be shown, nothing is shown and no message is given.
			if (ShareDialog.canShow(com.facebook.share.model.ShareLinkContent.class)) {
				com.facebook.share.model.ShareLinkContent content = null;

				// Reads "caption", "description", "link" and "picture" from the stored arguments.
				content = new com.facebook.share.model.ShareLinkContent.Builder()
						.setContentTitle(pendingShareArgs.getString("caption"))
						.setContentDescription(pendingShareArgs.getString("description"))
						.setContentUrl(Uri.parse(pendingShareArgs.getString("link")))
						.setImageUrl(Uri.parse(pendingShareArgs.getString("picture")))
						.build();

				shareDialog.show(content);
			}

		}
	}

	public void cacheBitmap(String key, Bitmap bm) {
		// An existing entry for the key is kept, so onBitmapCached runs only when a new bitmap is
		// stored.
		if (getCachedBitmap(key) == null) {
			imageCache.put(key, bm);
			Log.d("image cache", "added");
			Log.d("image cache", key);
			Log.d("image cache", imageCache.toString());
			onBitmapCached();
		}
	}

	/**
	 * Empty hook for subclasses, run after each new cache entry.
	 */
	protected void onBitmapCached() {
	};

	public Bitmap getCachedBitmap(String key) {
		return imageCache.get(key);
	}

	/**
	 * Gives inner listeners a reference to the activity.
	 */
	protected SocialShareActivity self() {
		return this;
	}

	protected void shareToTwitter(String message) {
		final EditText edittext = new EditText(this);
		edittext.setInputType(InputType.TYPE_TEXT_FLAG_CAP_SENTENCES);
		edittext.setSingleLine(false);
		edittext.setMaxLines(Integer.MAX_VALUE);
		// The length filter stops typing past 140 characters.
		edittext.setFilters(new InputFilter[] {
				new InputFilter.LengthFilter(140) });
		int allowedCharacters = 140;
		String prefix = twitterHashTag + " ", postfix = " " + twitterAppName;

		// Example: with a prefix of 8, a postfix of 7 and a 140-character message, currentLength
		// is 155 and difference 15. The message is cut to 122 characters, trimmed and given "...",
		// making 8 + 125 + 7 = 140.
		int currentLength = message.length() + prefix.length()
				+ postfix.length();
		int difference = 0;
		if (currentLength > allowedCharacters) {
			difference = currentLength - allowedCharacters;
			allowedCharacters = message.length() - difference - 3;
			message = message.substring(0, allowedCharacters).trim() + "...";
		}

		edittext.setText(prefix + message + postfix);
		final AlertDialog dialog = new AlertDialog.Builder(this)
				.setTitle(tweetTitle).setView(edittext)
				.setPositiveButton(tweetLabel, null)
				.setNegativeButton(cancelLabel, null).create();

		// The positive button's listener is set in onShow, when the button exists. It replaces the
		// default dismissal, so a text that is too long keeps the dialog open.
		dialog.setOnShowListener(new DialogInterface.OnShowListener() {
			@Override
			public void onShow(DialogInterface dialogInterface) {

				Button b = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
				b.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {

						// The length check uses the trimmed text, while the untrimmed text goes
						// into the intent.
						String text = edittext.getText().toString().trim();
						if (text.length() > 140) {
							Toast.makeText(self(), "no more than 140",
									Toast.LENGTH_SHORT).show();
						} else {
							Intent intent = new Intent(SocialShareActivity.this,
									TwitterHandler.class);
							intent.putExtra("message", edittext.getText()
									.toString());
							// Request code 1231 is what onActivityResult matches for the Twitter
							// result.
							startActivityForResult(intent, 1231);
							dialog.dismiss();
						}

					}
				});
			}
		});

		dialog.show();
	}

	protected void openMain() {
		Intent intent = new Intent(this, MainActivity.class);
		// FLAG_ACTIVITY_CLEAR_TOP finishes activities above an existing MainActivity and brings it
		// to the front.
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivity(intent);
	}

	/**
	 * Must run before shareToFacebook, which passes callbackManager to the dialog. onCreate calls
	 * it.
	 */
	public void initFacebook() {
		com.facebook.FacebookSdk.sdkInitialize(this.getApplicationContext());

		callbackManager = com.facebook.CallbackManager.Factory.create();

		// Login success shares whatever shareToFacebook stored last in pendingShareArgs; cancel
		// does nothing.
		com.facebook.login.LoginManager.getInstance().registerCallback(callbackManager,
				new com.facebook.FacebookCallback<com.facebook.login.LoginResult>() {

					@Override
					public void onSuccess(com.facebook.login.LoginResult result) {

						shareToFacebook(pendingShareArgs);
					}

					@Override
					public void onError(FacebookException error) {
						AppUtils.showAlert((Context) SocialShareActivity.this,
								networkErrorMessage, error.getMessage());
					}

					@Override
					public void onCancel() {

					}

				});

	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {

		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode == 1231) {
			// The message extra is read only for these result codes; other results from
			// TwitterHandler are ignored.
			if (resultCode == RESULT_FIRST_USER || resultCode == RESULT_OK
					|| resultCode == 2) {
				if (data.getStringExtra("message") != null) {
					Log.d("result", data.getStringExtra("message"));
					Toast.makeText(this, data.getStringExtra("message"),
							Toast.LENGTH_SHORT).show();
					
				}
			} 
		} else {

			// Only these two request codes, and only with RESULT_OK, are forwarded to
			// callbackManager.
			if (requestCode == 64206 || requestCode == 64207) {
				if (resultCode == RESULT_OK) {
					callbackManager.onActivityResult(requestCode, resultCode, data);

				}
			}

		}

	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		getWindow().setFlags(WindowManager.LayoutParams.FLAG_SECURE,
				WindowManager.LayoutParams.FLAG_SECURE);

		// This value becomes the cache capacity, in the kilobyte units that sizeOf returns.
		int myMemoryClass = AppUtils.getCacheSize();

		// Runs before any share can start, so callbackManager exists when shareToFacebook needs
		// it.
		initFacebook();

		// Storing loaded images in a memory based cache to speed up scrolling
		imageCache = new android.support.v4.util.LruCache<String, Bitmap>(myMemoryClass) {

			/**
			 * Returns the size of an entry in kilobytes.
			 * 
			 * Note : the cache will automatically remove the least recently
			 * used item when the cache is full.
			 * */
			@Override
			protected int sizeOf(String key, Bitmap value) {
				// Example: a bitmap of 480000 bytes counts as 468, since integer division drops
				// the remainder.
				return (int) (JsonParser.getBitmapByteSize(value) / 1024);
			}
		};

		// Retrieve signature of the app and generate cipher object
		String sign = (new SignatureChecker()).getSignatureHash(
				this.getPackageManager(), this.getPackageName());
		// The signing hash keys this CipherHelper, and SecretValues and SparksUrls are both built
		// on this one instance.
		appInfo = new CipherHelper(sign);
		appInfoHelper = new SecretValues(appInfo);
		appHelper = new SparksUrls(appInfo);

	}


	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (imageCache != null) {
			// Drops every cached bitmap when the activity is destroyed.
			imageCache.evictAll();
		}
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putBoolean("pendingPublishReauthorization",
				pendingPublishReauth);
	}
}
