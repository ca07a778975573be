/*
 * Variant of InterestGroupListFragment that fetches from the nearby-groups URL. Parsing, paging,
 * the footer and reload all come from the parent. Only the request URL and its parameters differ,
 * and the click handler matches the parent's.
 */
package com.obnomex.sparks.fragments;

import android.content.Intent;
import android.view.View;
import android.widget.AdapterView;

import com.obnomex.helpers.AppUtils;
import com.obnomex.sparks.activities.InterestGroupDetailsActivity;
import com.obnomex.sparks.models.Coupon;

public class NearbyInterestGroupListFragment extends InterestGroupListFragment {
    @Override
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
    protected void fetchGroups() {
        ContentLoadTask loadTask = new ContentLoadTask();
        loadTask.setUrl(appHelper.getNearbyGroupsUrl());
        loadTask.addQueryParam("limit", String.valueOf(pageSize));
        loadTask.addQueryParam("page", String.valueOf(page));
        loadTask.addQueryParam("near", listener.getCoordinates());
        AppUtils.prepareRequest(loadTask, getActivity(), appInfo);
        loadTask.start2();
    }
}
