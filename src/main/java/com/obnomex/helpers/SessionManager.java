/*
 * A process-wide singleton wraps the private "session" SharedPreferences file; every getter reads
 * straight from it and every setter commits at once, so values survive restarts and no copy is
 * cached in memory. getAccountId and getAccessToken return null until saveSession has stored them,
 * and logout wipes the whole file.
 */
package com.obnomex.helpers;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The signed-in user's session, kept in SharedPreferences: the account id and access token the
 * backend returned at login or sign-up, whether the user counts as logged in, the Facebook id,
 * and how often the GPS settings prompt was shown in this session.
 */
public class SessionManager {
    private static final String PREFS_NAME = "session";
    private static final String KEY_ACCESS_TOKEN = "access_token";
    private static final String KEY_ACCOUNT_ID = "account_id";
    private static final String KEY_LOGGED_IN = "logged_in";
    private static final String KEY_FACEBOOK_ID = "facebook_id";
    private static final String KEY_COUNT = "count";

    private static SessionManager instance;

    private final Context context;
    private final SharedPreferences preferences;

    private SessionManager(Context context) {
        this.context = context;
        this.preferences = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    /**
     * One instance per application context.
     */
    public static synchronized SessionManager getInstance(Context context) {
        Context appContext = context.getApplicationContext();
        // A different application context (for example a fresh Application in each test) replaces
        // the instance, so it never keeps the preferences of an older context.
        if (instance == null || instance.context != appContext) {
            instance = new SessionManager(appContext);
        }
        return instance;
    }

    /**
     * Stores the tokens of a login or sign-up. Sign-up passes loggedIn false, so the user counts as
     * logged in only once the OTP screen has verified the e-mail.
     */
    public void saveSession(String accessToken, String accountId, boolean loggedIn) {
        // commit writes synchronously on the calling thread; the three keys are written in one
        // edit so they change together.
        preferences.edit()
                .putString(KEY_ACCESS_TOKEN, accessToken)
                .putString(KEY_ACCOUNT_ID, accountId)
                .putBoolean(KEY_LOGGED_IN, loggedIn)
                .commit();
    }

    public boolean isLoggedIn() {
        return preferences.getBoolean(KEY_LOGGED_IN, false);
    }

    public String getAccountId() {
        return preferences.getString(KEY_ACCOUNT_ID, null);
    }

    public String getAccessToken() {
        return preferences.getString(KEY_ACCESS_TOKEN, null);
    }

    public void setFacebookId(String facebookId) {
        preferences.edit().putString(KEY_FACEBOOK_ID, facebookId).commit();
    }

    public int getCount() {
        return preferences.getInt(KEY_COUNT, 0);
    }

    public void setCount(int count) {
        preferences.edit().putInt(KEY_COUNT, count).commit();
    }

    public void logout() {
        // clear removes every key, including the Facebook id and the GPS prompt count, so
        // afterwards isLoggedIn returns false and getCount returns 0.
        preferences.edit().clear().commit();
    }
}
