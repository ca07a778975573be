/*
 * Posts a given text as a status update to Twitter through twitter4j, signing the user in with
 * OAuth when needed, and returns an outcome code plus a message to the caller. onCreate builds the
 * async client with routed endpoint URLs and starts RequestTokenTask. When a request token
 * arrives, a stored access token is reused unless the "forget" extra is set; otherwise the web
 * authorization screen is opened, and its verifier feeds AccessTokenTask, which saves the new
 * token and posts. The shared listener finishes the activity on success or failure and restarts
 * authorization when the error mentions the auth-error text.
 */
package com.obnomex.sparks.activities;

import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;

import com.obnomex.helpers.SparksUrls;
import com.obnomex.sparks.R;
import com.obnomex.sparks.generics.TrackedActivity;

import roboguice.inject.InjectResource;

import twitter4j.AsyncTwitter;
import twitter4j.AsyncTwitterFactory;
import twitter4j.TwitterAdapter;
import twitter4j.TwitterException;
import twitter4j.TwitterListener;
import twitter4j.TwitterMethod;
import twitter4j.auth.AccessToken;
import twitter4j.auth.RequestToken;
import twitter4j.conf.ConfigurationBuilder;

public class TwitterHandler extends TrackedActivity {

    @InjectResource(R.string.twitterConsumerKey)                private String consumerKey;
    @InjectResource(R.string.twitterConsumerSecret)             private String consumerSecret;
    @InjectResource(R.string.twitterConnecting)                 private String connectingText;
    @InjectResource(R.string.twitter_listenerAuthError)         private String authErrorText;
    @InjectResource(R.string.twitter_okMessage)                 private String okText;
    @InjectResource(R.string.twitter_unauthorizedMessage)       private String unauthorizedText;
    @InjectResource(R.string.twitter_errorMessage)              private String errorText;
    @InjectResource(R.string.sparksLoading)                     private String loadingText;

    /**
     * Static, so it is held by the class rather than by one activity instance; startAuthorization
     * and AccessTokenTask both read it.
     */
    private static RequestToken requestToken;
    private static RequestTokenTask authTask;
    private SharedPreferences prefs;
    private AsyncTwitter twitter;
    private String message;

    // -1: status posted, 1: authorization cancelled, 2: error
    private void finishWithResult(int result) {
        Intent intent = new Intent();
        // Codes without a case get an intent with no "message" extra.
        switch (result) {
            case -1:
                intent.putExtra("message", okText);
                break;
            case 1:
                intent.putExtra("message", unauthorizedText);
                break;
            case 2:
                intent.putExtra("message", errorText);
                break;
            default: break;
        }
        // The code is passed through unchanged as the activity result, so -1 is the same value as
        // RESULT_OK.
        setResult(result, intent);
        finish();
    }

    /**
     * Callbacks for every call made through the async client arrive here, both the status update
     * made with a stored token and the one made after fresh authorization.
     */
    private TwitterListener listener = new TwitterAdapter() {
        @Override
        public void onException(TwitterException error, TwitterMethod method) {
            Log.e(TwitterHandler.class.getName(), "Method: " + method.name() + " Error: " +
                    error.getErrorMessage());
            // An error whose message contains the configured auth-error text is taken to mean the
            // stored token no longer works, so stored credentials are cleared and the user
            // authorizes again; any other error ends with code 2.
            if (error.getErrorMessage() != null && error.getErrorMessage().contains(authErrorText)) startAuthorization();
            else finishWithResult(2);
        }

        @Override
        public void updatedStatus(twitter4j.Status status) {
            finishWithResult(-1);
        }
    };

    private class RequestTokenTask extends AsyncTask {

        private ProgressDialog progressDialog;

        @Override
        protected void onPreExecute() {
            progressDialog = new ProgressDialog(TwitterHandler.this);
            // Not cancelable, so the user cannot dismiss it while the token request runs.
            progressDialog.setCancelable(false);
            progressDialog.setMessage(connectingText);
            progressDialog.show();
        }

        @Override
        protected RequestToken doInBackground(Object[] args) {
            RequestToken req;
            try {
                // Runs off the main thread; a failure is logged and becomes null, which
                // onRequestTokenReceived reports as code 2.
                req = twitter.getOAuthRequestToken();
            } catch (TwitterException e) {
                Log.e(TwitterHandler.class.getName(), "TwitterError: " + e.getErrorMessage());
                e.printStackTrace();
                req = null;
            }
            return req;
        }

        @Override
        public void onPostExecute(Object result) {
            onRequestTokenReceived((RequestToken)result);
        }

        public void onRequestTokenReceived(RequestToken token) {
            progressDialog.dismiss();
            if (token == null) finishWithResult(2);
            else {
                String key = prefs.getString("twitter_access_token", null);
                String secret = prefs.getString("twitter_access_token_secret", null);
                // Kept even when a stored access token is used, because a later auth error calls
                // startAuthorization, which builds its URL from this token.
                requestToken = token;
                boolean forget = getIntent().getBooleanExtra("forget", false);
                // Both stored parts must be present, and the "forget" extra forces a fresh
                // authorization even when they are.
                if (key != null && secret != null && !forget) {
                    AccessToken access = new AccessToken(key, secret);
                    twitter.setOAuthAccessToken(access);
                    twitter.updateStatus(message);
                } else startAuthorization();
            }
        }
    }

    private class AccessTokenTask extends AsyncTask {

        private ProgressDialog progressDialog;

        @Override
        protected void onPreExecute() {
            progressDialog = new ProgressDialog(TwitterHandler.this);
            progressDialog.setCancelable(false);
            progressDialog.setMessage(loadingText);
            progressDialog.show();
        }

        @Override
        protected AccessToken doInBackground(Object[] args) {
            // The verifier is the single argument passed to execute from onActivityResult.
            String verifier = (String)args[0];
            AccessToken token;
            try {
                // Exchanges the saved request token and the verifier for an access token.
                token = twitter.getOAuthAccessToken(requestToken, verifier);
            } catch (TwitterException e) {
                e.printStackTrace();
                Log.e(TwitterHandler.class.getName(), e.getErrorMessage());
                token = null;
            }
            return token;
        }

        @Override
        protected void onPostExecute(Object accessToken) {
            onAccessTokenReceived((AccessToken)accessToken);
        }

        protected void onAccessTokenReceived(AccessToken token) {
            progressDialog.dismiss();
            if (token == null) finishWithResult(2);
            else {
                // The token and secret are stored under the same keys onRequestTokenReceived
                // reads, so a later run can post without authorizing.
                SharedPreferences.Editor editor = prefs.edit();
                editor.putString("twitter_access_token", token.getToken());
                editor.putString("twitter_access_token_secret", token.getTokenSecret());
                editor.commit();
                twitter.setOAuthAccessToken(token);
                twitter.updateStatus(message);
            }
        }
    }

    private void startAuthorization() {
        // Putting null through a SharedPreferences editor removes the key, so a later start will
        // not reuse the old token.
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("twitter_access_token", null);
        editor.putString("twitter_access_token_secret", null);
        editor.commit();
        Intent auth = new Intent(this, TwitterWebView.class);
        // The authorization URL goes through SparksUrls.route like the endpoints in onCreate, and
        // request code 851 is the one onActivityResult checks.
        auth.putExtra("twitter_authorization_url", SparksUrls.route(requestToken.getAuthorizationURL()));
        startActivityForResult(auth, 851);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Any other request code, or a result other than RESULT_OK, ends with code 1, the
        // cancelled outcome.
        if (requestCode == 851 && resultCode == RESULT_OK) {
            String verifier = data.getStringExtra("oauth_verifier");
            // A RESULT_OK without an "oauth_verifier" extra cannot complete the exchange, so it
            // ends with code 2.
            if (verifier == null) {
                Log.e(TwitterHandler.class.getName(), "VerifierError");
                finishWithResult(2);
                return;
            }
            new AccessTokenTask().execute(verifier);
        } else finishWithResult(1);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        message = getIntent().getStringExtra("message");
        // A missing "message" extra makes the activity throw instead of starting.
        if (message == null) throw new RuntimeException("Message cannot be null");
        prefs = PreferenceManager.getDefaultSharedPreferences(this);
        ConfigurationBuilder conf = new ConfigurationBuilder();
        conf.setOAuthConsumerKey(consumerKey);
        conf.setOAuthConsumerSecret(consumerSecret);
        // Every endpoint goes through SparksUrls.route before the client is built.
        conf.setRestBaseURL(SparksUrls.route("https://api.twitter.com/1.1/"));
        conf.setOAuthRequestTokenURL(SparksUrls.route("https://api.twitter.com/oauth/request_token"));
        conf.setOAuthAuthorizationURL(SparksUrls.route("https://api.twitter.com/oauth/authorize"));
        conf.setOAuthAccessTokenURL(SparksUrls.route("https://api.twitter.com/oauth/access_token"));
        twitter = new AsyncTwitterFactory(conf.build()).getInstance();
        // Registered before any call, so both updateStatus paths report to this listener.
        twitter.addListener(listener);

        // A new request token is fetched on each creation, before it is known whether a stored
        // access token exists.
        authTask = new RequestTokenTask();
        authTask.execute();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Only clears the static reference to the task.
        authTask = null;
    }
}
