/*
 * Shows a paged list of groups built on ContentListFragment, which supplies the list view, loading
 * view, footer view and ContentLoadTask. fetchGroups requests the current page with coordinates
 * from the hosting LocationActivity. handleResponse appends the parsed results to groups, advances
 * page, and marks the footer finished once the server total is reached. Tapping an item opens
 * InterestGroupDetailsActivity with the group's id and name. Subclasses can replace fetchGroups
 * and setupItemClicks and reuse the rest.
 */
package com.obnomex.sparks.fragments;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;

import com.obnomex.customviews.ShowMoreLayout;
import com.obnomex.helpers.AppUtils;
import com.obnomex.helpers.JsonParser;
import com.obnomex.sparks.R;
import com.obnomex.sparks.activities.InterestGroupDetailsActivity;
import com.obnomex.sparks.adapters.InterestGroupAdapter;
import com.obnomex.sparks.generics.ContentListFragment;
import com.obnomex.sparks.generics.LocationActivity;
import com.obnomex.sparks.models.Coupon;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class InterestGroupListFragment extends ContentListFragment {
    /**
     * Protected so subclasses can read items and reuse the paging state.
     */
    protected InterestGroupAdapter adapter;
    /**
     * Set only when the host is a LocationActivity; fetchGroups reads coordinates from it.
     */
    protected LocationActivity listener;

    private ArrayList<Coupon> groups = new ArrayList<>();

    protected int page = 1;
    protected int pageSize = 10;

    @Override
    public int getItemCount() {
        return groups.size();
    }

    @Override
    public void handleResponse(JSONObject data) {
        try {
            // With total 15 and page size 10, the second page brings groups to 15, and 15 <= 15
            // shows no more results; null-parsed entries are not counted.
            int total = data.getInt("total");
            JSONArray jsonArray = data.getJSONArray("results");
            for(int x=0; x < jsonArray.length(); x++){
                JSONObject object = jsonArray.getJSONObject(x);
                Coupon group = JsonParser.parseParkSummary(object);
                if(group != null){
                    groups.add(group);
                }
            }
            if(total <= groups.size()){
                progressView.showNoMoreResults();
            }
            page++;
            adapter.notifyDataSetChanged();
        } catch (JSONException e) {
            loadingView.showUnknownError();
            e.printStackTrace();
        }
    }

    protected void setupItemClicks() {
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Coupon item = adapter.getItem(position);
                Intent intent = new Intent(getActivity(), InterestGroupDetailsActivity.class);
                intent.putExtra("id", item.getId());
                intent.putExtra("name", item.getName());
                startActivity(intent);
            }
        });
    }

    @Override
    public void reload() {
        AppUtils.showLoading(loadingView);
        page = 1;
        // Clearing and rewinding together make the refetch start again from the first page.
        groups.clear();
        fetchGroups();
    }

    protected void fetchGroups() {
        ContentLoadTask loadTask = new ContentLoadTask();
        loadTask.setUrl(appHelper.getGroupsUrl());
        loadTask.addQueryParam("limit", String.valueOf(pageSize));
        // A fixed "parkid" of "0" is sent with every request from this class.
        loadTask.addQueryParam("parkid", "0");
        loadTask.addQueryParam("page", String.valueOf(page));
        loadTask.addQueryParam("near", listener.getCoordinates());
        AppUtils.prepareRequest(loadTask, getActivity(), appInfo);
        loadTask.start2();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        if(getActivity() instanceof LocationActivity){
            listener = (LocationActivity) getActivity();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // setRetainInstance keeps this fragment and its fields across activity recreation, so a
        // retained list is shown again without refetching.
        if(groups.isEmpty()){
            fetchGroups();
        }
        else{
            AppUtils.hideLoading(loadingView);
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        setRetainInstance(true);
        // A footer that already exists is reused rather than replaced; only its click listener is
        // set again.
        if(progressView == null){
            progressView = new ShowMoreLayout(getActivity());
        }
        progressView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The isLoading guard keeps repeated taps from requesting the same page twice.
                if(!progressView.isLoading()){
                    progressView.showLoading();
                    fetchGroups();
                }
            }
        });
        adapter = new InterestGroupAdapter(getActivity(), R.id.textViewCell, groups, listView);
        // The footer is added before setAdapter, which older ListView versions require.
        listView.addFooterView(progressView);
        listView.setAdapter(adapter);
        setupItemClicks();
    }
}
