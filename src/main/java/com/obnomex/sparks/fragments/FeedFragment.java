/*
 * Shows the profile owner's activity feed as a paged list with a "show more" footer. loadFeeds
 * builds a FeedLoadTask for the current page, and its onResponse adds the parsed items to feeds,
 * advances page, and updates the footer, the loading view and the adapter. The footer tap, the
 * retry listener and the first onResume all go through loadFeeds. onDestroy cancels the task that
 * was started last.
 */
package com.obnomex.sparks.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.obnomex.customviews.LoadingCompound;
import com.obnomex.customviews.ShowMoreLayout;
import com.obnomex.helpers.AppUtils;
import com.obnomex.helpers.HttpRequestTask;
import com.obnomex.sparks.R;
import com.obnomex.sparks.adapters.NotificationListAdapter;
import com.obnomex.sparks.generics.ProfileChildFragment;
import com.obnomex.sparks.models.ApiResponse;
import com.obnomex.sparks.models.FeedItem;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import roboguice.inject.InjectView;

/**
 * Feeds tab: the activity feed of the profile's owner (check-ins, must-tries, groups joined...),
 * paged from the feeds endpoint with the owner's account id and no tab category. Items are shown
 * as read ("-1"), since nothing is marked here.
 */
public class FeedFragment extends ProfileChildFragment {
    @InjectView(R.id.listViewContent)
    private ListView listView;
    @InjectView(R.id.loadingCompoundContents)
    private LoadingCompound loadingView;

    /**
     * The adapter holds this same list, so items added in onResponse appear after
     * notifyDataSetChanged.
     */
    private ArrayList<FeedItem> feeds = new ArrayList<FeedItem>();
    private NotificationListAdapter adapter;
    private ShowMoreLayout footerView;
    private FeedLoadTask loadTask;
    /**
     * Starts at 1 and only moves forward after a successful page.
     */
    private int page = 1;
    private int pageSize = 10;

    /**
     * Each call replaces loadTask, so onDestroy only cancels the request started last.
     */
    private void loadFeeds() {
        loadTask = new FeedLoadTask();
        loadTask.setUrl(appHelper.getActivityFeedsUrl());
        loadTask.addIntParam("limit", pageSize);
        loadTask.addIntParam("page", page);
        // profileId comes from ProfileChildFragment and chooses whose feed is loaded.
        loadTask.addQueryParam("a3_account_id", profileId);
        AppUtils.prepareRequest(loadTask, getActivity(), appInfo);
        loadTask.start2();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_list_generic_2, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        footerView = new ShowMoreLayout(getActivity());
        footerView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A tap while a page is loading is ignored, so one page is never asked twice.
                if (!footerView.isLoading()) {
                    footerView.showLoading();
                    loadFeeds();
                }
            }
        });
        // Added before setAdapter, which older ListView versions require for footers.
        listView.addFooterView(footerView);
        adapter = new NotificationListAdapter(getActivity(), feeds);
        listView.setAdapter(adapter);
        loadingView.setOnRetryListener(new LoadingCompound.OnRetryListener() {
            @Override
            public void onRetry() {
                // Retry asks for the same page again, since page was not advanced after the
                // failure.
                loadingView.showRetryView();
                loadFeeds();
            }
        });
    }

    @Override
    public void onResume() {
        super.onResume();
        // The first resume fetches page 1. Later resumes keep what is already loaded and just hide
        // the loading view.
        if (feeds.isEmpty()) {
            loadFeeds();
        } else {
            AppUtils.hideLoading(loadingView);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (loadTask != null) {
            loadTask.cancel(true);
        }
    }

    private class FeedLoadTask extends HttpRequestTask {
        @Override
        protected void onPreExecute() {
        }

        @Override
        protected void onResponse(ApiResponse response) {
            // The footer leaves its loading state in every outcome, including errors; the branches
            // below may then switch it to "no more".
            footerView.showPrompt();
            if (response == null) {
                // page is not advanced, so a retry asks for the same page.
                loadingView.showNetworkError();
                return;
            }
            JSONObject body = response.getBody();
            try {
                if (response.getStatusCode() == 200) {
                    JSONArray jsonArray = body.getJSONArray("results");
                    int total = body.getInt("total");
                    for (int i = 0; i < jsonArray.length(); i++) {
                        JSONObject item = jsonArray.getJSONObject(i);
                        // getString throws JSONException for any missing key, which stops the loop
                        // and goes to the catch. Only created_at is optional and defaults to "".
                        // The "-1" marks the item as read.
                        feeds.add(new FeedItem(item.getString("id"), "-1",
                                item.getString("image"),
                                item.getString("content"),
                                item.getString("main_category"),
                                item.getString("sub_category"),
                                item.getString("tag"),
                                item.getString("created_by"),
                                item.getString("created_by_id"),
                                item.getString("a3_account_id"),
                                item.optString("created_at", ""),
                                item.getString("keywords"),
                                item.getString("color_code")));
                    }
                    // The page advances only after a page parsed, so a failed one is asked again.
                    page++;
                    // For example, with total 25 and 10 per page, feeds grows 10, 20, 25, and
                    // after the third page 25 <= 25 hides further loading.
                    if (total <= feeds.size()) {
                        footerView.showNoMoreResults();
                    }
                    AppUtils.hideLoading(loadingView);
                    adapter.notifyDataSetChanged();
                } else {
                    // On a non-200 status, paging stops and the body's "message" is shown. A body
                    // without "message" throws and ends up in the catch.
                    footerView.showNoMoreResults();
                    loadingView.showMessage(null, body.getString("message"));
                }
            } catch (JSONException e) {
                // The adapter is not notified here, so items parsed before the error stay hidden
                // until a later page succeeds.
                loadingView.showUnknownError();
                e.printStackTrace();
            }
        }
    }
}
