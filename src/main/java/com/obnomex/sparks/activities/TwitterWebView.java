/*
 * Runs Twitter's OAuth authorization page in a WebView and returns the result to the caller
 * through setResult. Every URL the page loads passes through handleCallback, both from
 * shouldOverrideUrlLoading and from onPageStarted. The first URL that carries "oauth_verifier" or
 * "denied" finishes the activity with the matching result code.
 */
package com.obnomex.sparks.activities;

import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.obnomex.sparks.R;
import com.obnomex.sparks.generics.TrackedActivity;

import roboguice.inject.InjectView;

/**
 * Shows Twitter's authorization page ("twitter_authorization_url" extra) for TwitterHandler. When
 * the page sends the browser to the app's callback, the "oauth_verifier" query parameter of that
 * URL is returned with RESULT_OK. A denied authorization, or leaving with back, returns
 * RESULT_CANCELED.
 */
public class TwitterWebView extends TrackedActivity {

    @InjectView(R.id.webViewMain)
    private WebView webView;

    /**
     * Finishes when the URL carries the verifier (or a denial) and returns true; other URLs return
     * false and load normally.
     */
    private boolean handleCallback(String url) {
        Uri uri = Uri.parse(url);
        // Opaque URIs such as "mailto:x" have no query, and getQueryParameter would throw on them,
        // so they are let through to load.
        if (!uri.isHierarchical()) {
            return false;
        }
        // The verifier is checked before "denied", so a URL that has both counts as approved.
        String verifier = uri.getQueryParameter("oauth_verifier");
        if (verifier != null) {
            Intent result = new Intent();
            result.putExtra("oauth_verifier", verifier);
            setResult(RESULT_OK, result);
            finish();
            return true;
        }
        if (uri.getQueryParameter("denied") != null) {
            setResult(RESULT_CANCELED);
            finish();
            return true;
        }
        return false;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_web_view);

        String url = getIntent().getStringExtra("twitter_authorization_url");
        if (url == null) {
            // Finishing without setResult gives the caller RESULT_CANCELED.
            finish();
            return;
        }

        webView.getSettings().setJavaScriptEnabled(true);
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Returning true stops the WebView from loading a callback URL after the activity
                // has finished.
                return handleCallback(url);
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                // Redirects that do not pass through shouldOverrideUrlLoading are caught here.
                if (handleCallback(url)) {
                    view.stopLoading();
                } else {
                    super.onPageStarted(view, url, favicon);
                }
            }
        });
        // Loading starts only after the client is set, so even the first redirect is checked.
        webView.loadUrl(url);
    }
}
