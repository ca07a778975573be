/*
 * Gets a Google Cloud Messaging registration token, stores it with the app version and a one-week
 * expiry, and posts it with the account id to a server. init must run first: it sets the context
 * and the credentials that the send step uses. It then registers in the background when no valid
 * stored token exists, or sends the stored token at once. A background registration saves the
 * token, then sends it from onPostExecute.
 */
package com.obnomex.helpers;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.util.Log;

import com.obnomex.sparks.activities.FirstActivity;
import com.obnomex.sparks.models.ApiResponse;

import java.io.IOException;
import java.sql.Timestamp;

public class GcmManager {
	private String token;
	private com.google.android.gms.gcm.GoogleCloudMessaging gcmInstance;
	private Context context;
	private String registrationId;
	private String clientSecret;
	private String accountId;
	private CipherHelper credentials;

	/**
	 * Logs the server's reply body. onPostExecute casts the task result to ApiResponse before
	 * handing it on.
	 */
	private class GcmRequestTask extends HttpRequestTask {
		@Override
		protected void onResponse(ApiResponse response) {
			if (response != null) {
				Log.i("GCMManager", response.getBody().toString());
			}
		}

		@Override
		protected void onPreExecute() {
			Log.w("test", "test");
		}

		@Override
		protected void onPostExecute(Object result) {
			onResponse((ApiResponse) result);
		}
	}

	private void saveRegistrationId(Context context, String regId) {
		SharedPreferences prefs = getPrefs(context);

		int appVersion = getAppVersion(context);
		Log.v("GCMManager", "Saving regId on app version " + appVersion);
		SharedPreferences.Editor editor = prefs.edit();
		editor.putString("registration_id", regId);
		editor.putInt("appVersion", appVersion);

		/*
		 * Expires after 1 week (in ms)
		 */
		long expirationTime = System.currentTimeMillis() + (86400000 * 7);

		// The expiry is the current time plus 86,400,000 ms (one day) times 7, which is
		// 604,800,000 ms and still fits in an int before it is added to the long time.
		Log.v("GCMManager", "Setting registration expiry time to " + new Timestamp(expirationTime));
		editor.putLong("onServerExpirationTimeMs", expirationTime);
		editor.commit();
	}

	private boolean isRegistrationExpired() {
		SharedPreferences prefs = getPrefs(context);
		// A missing expiry reads as -1, so any current time counts as expired.
		long expirationTime = prefs.getLong("onServerExpirationTimeMs", -1);
		return System.currentTimeMillis() > expirationTime;
	}

	private String getStoredRegistrationId(Context context) {
		SharedPreferences prefs = getPrefs(context);
		String registrationId = prefs.getString("registration_id", "");
		if (registrationId.length() == 0) {
			Log.v("GCMManager", "Registration not found.");
			return "";
		}

		/*
		 * The stored id is invalid if the app version differs from the recorded one or it has expired
		 */
		int registeredVersion = prefs.getInt("appVersion", Integer.MIN_VALUE);

		// A missing version reads as Integer.MIN_VALUE, which matches no real version code, so a
		// token stored without a version is rejected.
		if (registeredVersion != getAppVersion(context) || isRegistrationExpired()) {
			Log.v("GCMManager", "App version changed or registration expired.");
			return "";
		}

		return registrationId;
	}

	private void registerInBackground() {
		new AsyncTask<Void, Void, String>() {
			@Override
			protected String doInBackground(Void... params) {
				String msg = null;
				try {
					// init assigns gcmInstance only after starting this task, so the task may find
					// it null and fetch it itself.
					if (gcmInstance == null) {
						gcmInstance = com.google.android.gms.gcm.GoogleCloudMessaging.getInstance(context);
					}
					token = gcmInstance.register("");
					// Saving first lets sendRegistrationToServer, called from onPostExecute, find
					// the token through getStoredRegistrationId.
					saveRegistrationId(context, token);
					msg = "Registered with id: " + token;
				} catch (IOException e) {
					Log.e("GCMManager", e.getMessage());
				}
				return msg;
			}

			@Override
			protected void onPostExecute(String msg) {
				if (msg != null) {
					Log.i("GCMManager", msg);
					sendRegistrationToServer();
				}
			}
		}.execute(null, null, null);
	}

	private SharedPreferences getPrefs(Context context) {
		return context.getSharedPreferences(FirstActivity.class.getSimpleName(), Context.MODE_PRIVATE);
	}

	private void sendRegistrationToServer() {
		// Posts only when the stored token is present, from the current app version and not
		// expired. Otherwise nothing is sent.
		if (getStoredRegistrationId(context).length() > 0) {
			SecretValues secretCipher = new SecretValues(credentials);
			SparksUrls urlCipher = new SparksUrls(credentials);

			GcmRequestTask task = new GcmRequestTask();
			task.setMethod("POST");
			task.setUrl(urlCipher.deviceTokenUrl());
			registrationId = getStoredRegistrationId(context);
			accountId = SessionManager.getInstance(context).getAccountId();
			task.addPostParam("device_token", getStoredRegistrationId(context));
			task.addPostParam("account_id", SessionManager.getInstance(context).getAccountId());
			task.addPostParam("client_secret", secretCipher.secretValueFourteen());
			task.addDoubleParam("platform_id", 2.0);
			clientSecret = secretCipher.secretValueFourteen();
			task.start2();
		}
	}

	/**
	 * A missing own package becomes a RuntimeException instead of a default version.
	 */
	private static int getAppVersion(Context context) {
		try {
			PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
			return packageInfo.versionCode;
		} catch (PackageManager.NameNotFoundException e) {
			throw new RuntimeException("Could not get package name: " + e);
		}
	}

	public void init(Context ctx) {
		context = ctx;
		SignatureChecker h = new SignatureChecker();
		credentials = new CipherHelper(h.getSignatureHash(context.getPackageManager(), context.getPackageName()));

		token = getStoredRegistrationId(ctx);
		if (token.length() == 0) {
			registerInBackground();
		} else {
			sendRegistrationToServer();
		}

		gcmInstance = com.google.android.gms.gcm.GoogleCloudMessaging.getInstance(context);
	}

}
