/*
 * Shows one web page, given by the "url" extra, in an embedded WebView with a refresh item and an
 * option to open the page in an external browser. onCreate normalizes the address, configures the
 * view and starts loading. The WebViewClient swaps the refresh item's action view to a progress
 * view while a page loads and back when it finishes. The options menu is what sets refreshItem, so
 * the page callbacks check it for null until the menu exists.
 */
package com.obnomex.sparks.activities;

import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.obnomex.helpers.AppUtils;
import com.obnomex.sparks.R;
import com.obnomex.sparks.generics.TrackedActivity;

import roboguice.inject.InjectView;

public class WebActivity extends TrackedActivity {

    @InjectView(R.id.webViewMain)		private WebView webView;

    /**
     * Holds the address after normalizing and, for PDF files, after wrapping; the open-in-browser
     * item uses this final value.
     */
    private String url;

    private View progressView;
    private MenuItem refreshItem;

    private void setupRefreshListener() {
        refreshItem.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem menuItem) {
                // Shows progress as soon as the item is tapped; onPageFinished clears it again.
                refreshItem.setActionView(progressView);
                webView.reload();
                return true;
            }
        });
    }

    @Override
    public void onConfigurationChanged(Configuration configuration) {
        super.onConfigurationChanged(configuration);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_web_view);

        LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
        // Inflated once and reused as the refresh item's action view each time a page starts
        // loading.
        progressView = inflater.inflate(R.layout.custom_indeterminate_progress_action, null);
        progressView.setId(99999999);

        this.url = getIntent().getStringExtra("url");
        // Without a url there is nothing to show, so the activity closes before configuring the
        // view.
        if (url == null) {
            finish();
            return;
        }
        if (!url.startsWith("http")) url = "http://" + url;

        webView.getSettings().setBuiltInZoomControls(true);
        webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setAllowFileAccess(false);
        webView.getSettings().setLoadWithOverviewMode(true);
        webView.getSettings().setUseWideViewPort(true);
        // The home address gets a larger initial zoom than every other page; the check uses the
        // address after the scheme has been added.
        if (this.url.equalsIgnoreCase(appHelper.getHomeUrl())) webView.setInitialScale(180);
        else webView.setInitialScale(50);
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                if (refreshItem != null) refreshItem.setActionView(null);
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);
                if (refreshItem != null) refreshItem.setActionView(progressView);
            }
        });
        // Addresses ending in ".pdf" are loaded through an embedded document viewer, with the
        // original address appended as its url parameter.
        if (this.url.endsWith(".pdf")) this.url = "https://docs.google.com/gview?embedded=true&url=" + this.url;
        webView.loadUrl(this.url);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getSupportMenuInflater().inflate(R.menu.menu_browser, menu);
        refreshItem = menu.findItem(R.id.menu_refresh_web);
        // Starts in the progress state, since loading began in onCreate before the menu existed.
        refreshItem.setActionView(progressView);
        setupRefreshListener();
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        boolean result = true;

        switch (menuItem.getItemId()) {
            case R.id.menu_open_browser:
                // Opens whatever url is stored, which for PDF files is the viewer address rather
                // than the file itself.
                if (this.url != null) {
                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    Uri data = Uri.parse(this.url);
                    intent.setData(data);
                    startActivity(intent);
                }
                break;
            default: result = super.onOptionsItemSelected(menuItem); break;
        }

        return result;
    }

    @Override
    public void onStart() {
        super.onStart();
        AppUtils.trackScreen(this, "Web View");
    }
}
