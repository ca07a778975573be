/*
 * Shows a paged list of interest groups, filtered by account, park, PCN or category according to
 * the intent extras, and opens the details screen for a tapped group. loadGroups builds one
 * request per page from those filters plus the page number, page size and current coordinates.
 * GroupListTask appends the parsed groups to the shared groups list, advances the page and marks
 * the footer "no more results" once the server's total is reached. Tapping the footer fetches the
 * next page, while the refresh menu item and the retry view call reload, which restarts from page
 * 1 with an empty list.
 */
package com.obnomex.sparks.activities;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.obnomex.customviews.AdsControlLayout;
import com.obnomex.customviews.LoadingCompound;
import com.obnomex.customviews.ShowMoreLayout;
import com.obnomex.helpers.AppUtils;
import com.obnomex.helpers.HttpRequestTask;
import com.obnomex.helpers.JsonParser;
import com.obnomex.helpers.SessionManager;
import com.obnomex.sparks.R;
import com.obnomex.sparks.adapters.InterestGroupAdapter;
import com.obnomex.sparks.generics.SensorActivity;
import com.obnomex.sparks.models.ApiResponse;
import com.obnomex.sparks.models.Coupon;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import roboguice.inject.InjectView;

/**
 * Activity that is used to show list of interest groups.
 * @see InterestGroupDetailsActivity
 */
public class InterestGroupListingActivity extends SensorActivity {
    @InjectView(R.id.loadingCompoundGenericListing) private LoadingCompound loadingCompound;
    @InjectView(R.id.listViewGenericListing) protected ListView listView;
    @InjectView(R.id.AdsControlGenericListing) private AdsControlLayout adsControl;
    @InjectView(R.id.listingContainer) private LinearLayout listingContainer;

    private ShowMoreLayout footerView;
    private InterestGroupAdapter adapter;
    /**
     * Holds every group loaded so far across pages. It backs the adapter and is indexed directly
     * by row position on click.
     */
    private ArrayList<Coupon> groups = new ArrayList<Coupon>();
    /**
     * page is the next page to request and advances only after a successful response; limit is the
     * page size sent to the server.
     */
    private int page = 1, limit = 10, categoryId, parkId, pcnId;
    private String accountId;
    /**
     * Set once in onCreate from the intent extras. loadGroups checks them in the order account,
     * park, PCN, so an intent carrying both a park id and a PCN id filters by park.
     */
    private boolean parkMode, pcnMode, accountMode;

    protected MenuItem refreshMenuItem;

    private void setupItemClick() {
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                // Row positions map one-to-one onto groups because the adapter is built on this
                // same list.
                Coupon group = groups.get(i);
                Intent intent = new Intent(self(), InterestGroupDetailsActivity.class);
                intent.putExtra("id", group.getId());
                startActivity(intent);
            }
        });
    }

    private void reload() {
        // Swaps the refresh icon for a spinner, which GroupListTask.onResponse removes again.
        refreshMenuItem.setActionView(R.layout.custom_indeterminate_progress_action);
        AppUtils.showLoading(loadingCompound);
        loadingCompound.showRetryView();
        // Page and list are reset before the request so the response lands as page 1 of a fresh
        // list.
        page = 1;
        groups.clear();
        loadGroups();
    }

    private void loadGroups() {
        GroupListTask task = new GroupListTask();
        // Account mode uses its own URL and sends the account id as a query value; the other modes
        // share the interest groups URL and send one integer filter.
        if (accountMode) {
            task.setUrl(appHelper.getAccountInterestGroupsUrl());
            task.addQueryParam("account", accountId);
        } else {
            task.setUrl(appHelper.getInterestGroupsUrl());
            if (parkMode) {
                task.addIntParam("parkid", parkId);
            } else if (pcnMode) {
                task.addIntParam("pcnid", pcnId);
            } else {
                // With no park or PCN id, the "id" extra is sent as the category, or 0 when that
                // extra is absent.
                task.addIntParam("category", categoryId);
            }
        }
        task.addIntParam("limit", limit);
        task.addIntParam("page", page);

        AppUtils.prepareRequest(task, self(), appInfo);
        // The near parameter is added after prepareRequest and carries whatever coordinates
        // getCoordinates returns at that moment.
        task.addQueryParam("near", getCoordinates());
        task.start2();
    }

    protected void setupRefreshMenu() {
        if (refreshMenuItem != null) {
            refreshMenuItem.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
                @Override
                public boolean onMenuItemClick(MenuItem menuItem) {
                    boolean result = false;
                    // Refresh is ignored while the list is empty; returning false passes the click
                    // on to the normal menu handling.
                    if (groups.size() != 0) {
                        reload();
                        result = true;
                    }
                    return result;
                }
            });
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_generic_listing);
        listingContainer.setBackgroundColor(Color.WHITE);
        listView.setSelector(R.drawable.ad_selectable_background);
        categoryId = getIntent().getIntExtra("id", 0);
        parkId = getIntent().getIntExtra("parkid", 0);
        // A positive park id switches on park mode; the PCN check below works the same way.
        if (parkId > 0) parkMode = true;
        pcnId = getIntent().getIntExtra("pcnid", 0);
        if (pcnId > 0) pcnMode = true;
        accountMode = getIntent().getBooleanExtra("account", false);
        accountId = getIntent().getStringExtra("account_id");
        // Without an "account_id" extra the signed-in account is used, though the value only
        // matters when the "account" flag is true.
        if (accountId == null) {
            accountId = SessionManager.getInstance(self()).getAccountId();
        }
        String name = getIntent().getStringExtra("name");
        if (name != null){
            getSupportActionBar().setTitle(name);
        }
        adsControl.setActivityHandler(this);

        footerView = new ShowMoreLayout(this);
        footerView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The loading check keeps a second tap from requesting the same page while one is
                // pending. onResponse puts the prompt back.
                if (!footerView.isLoading()) {
                    footerView.showLoading();
                    loadGroups();
                }
            }
        });
        loadingCompound.setOnRetryListener(new LoadingCompound.OnRetryListener() {
            @Override
            public void onRetry() {
                reload();
            }
        });
        listView.addFooterView(footerView);
        // The adapter receives the same groups list, so appending to it and calling
        // notifyDataSetChanged shows each new page.
        adapter = new InterestGroupAdapter(this, R.id.textViewIGroupNameListing, groups, listView);
        listView.setAdapter(adapter);
        setupItemClick();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getSupportMenuInflater().inflate(R.menu.menu_interest_list, menu);
        // The refresh listener is attached only if the inflated menu contains the refresh item.
        if (menu.findItem(R.id.menu_refresh) != null) {
            refreshMenuItem = menu.findItem(R.id.menu_refresh);
            setupRefreshMenu();
        }
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result;
        switch (item.getItemId()) {
            case R.id.menu_add:
                startActivity(new Intent(this, InterestGroupCreateActivity.class));
                result = true;
                break;
            default:
                result = super.onOptionsItemSelected(item);
        }
        return result;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Ads are reloaded on every resume with the current coordinates.
        adsControl.loadAds(getCoordinates(), AppUtils.getAdsParams(this));
        // The first page is loaded on resume only while nothing has been loaded yet, so returning
        // from the details screen keeps the pages already shown.
        if (groups.isEmpty()) {
            loadGroups();
        }
    }
    @Override
    public void onStart() {
        super.onStart();
        AppUtils.trackScreen(this, "Interest Group Listing");
    }

    /**
     * Async task that is used to show list of interest group.
     */
    private class GroupListTask extends HttpRequestTask {
        @Override
        protected void onPreExecute() {
        }

        @Override
        protected void onPostExecute(Object o) {
            onResponse((ApiResponse)o);
        }

        @Override
        protected void onResponse(ApiResponse response) {
            // The loading view, footer prompt and refresh spinner are all reset before the
            // response is examined, so every outcome, errors included, leaves the footer ready for
            // another tap.
            AppUtils.hideLoading(loadingCompound);
            footerView.showPrompt();
            if (refreshMenuItem != null) refreshMenuItem.setActionView(null);
            if (response != null) {
                JSONObject body = response.getBody();
                if (response.getStatusCode() == 200) {
                    try {
                        int total = body.getInt("total");
                        JSONArray results = body.getJSONArray("results");
                        for (int i=0; i<results.length(); i++) {
                            JSONObject resultObject = results.getJSONObject(i);
                            Coupon group = JsonParser.parseParkSummary(resultObject);
                            if (group != null) {
                                groups.add(group);
                            }
                        }
                        // page advances once per successful response even if every entry was
                        // skipped, so the next tap asks for the following page instead of
                        // repeating this one.
                        page++;
                        adapter.notifyDataSetChanged();
                        // With a total of 23 and a limit of 10, pages 1, 2 and 3 bring the list to
                        // 10, 20 and 23 groups; only after the third does 23 <= 23 switch the
                        // footer to no more results. Entries for which parseParkSummary returns
                        // null are not counted in groups.size().
                        if (total <= groups.size()) {
                            footerView.showNoMoreResults();
                        }
                    } catch (JSONException e) {
                        loadingCompound.showUnknownError();
                        e.printStackTrace();
                    }
                } else {
                    try {
                        // Non-200 responses are expected to carry a "message" field, which is
                        // shown in the loading view; without it the unknown-error state appears.
                        String message = body.getString("message");
                        loadingCompound.showMessage(null, message);
                    } catch (JSONException e) {
                        loadingCompound.showUnknownError();
                        e.printStackTrace();
                    }
                }
            } else {
                loadingCompound.showNetworkError();
            }
        }
    }
}
