/*
 * Loads one page of promotions per loadNextPage call and opens a tapped one in
 * PromotionDetailsActivity. Each request carries the distance sort, the host's coordinates, the
 * paging state inherited from PagedListFragment and the optional filter. It then gets the client
 * secret and any session token from prepareRequest before start2 sends it.
 */
package com.obnomex.sparks.fragments;

import android.content.Intent;

import com.obnomex.helpers.AppUtils;
import com.obnomex.sparks.activities.PromotionDetailsActivity;
import com.obnomex.sparks.generics.PagedListFragment;
import com.obnomex.sparks.models.Campaign;

/**
 * The app's own promotions, nearest first, optionally limited to one park or PCN by the host's
 * "extra" key/value filter. Promotions are listed from the base of the promotion details path.
 */
public class NearbyPromotionFragment extends PagedListFragment {

    @Override
    protected void onItemSelected(Campaign offer) {
        Intent intent = new Intent(getActivity(), PromotionDetailsActivity.class);
        // Only id, title and distance text are passed, with no term extra, unlike
        // SearchPromotionFragment's show-nearby mode.
        intent.putExtra("id", offer.getId());
        intent.putExtra("name", offer.getTitle());
        intent.putExtra("distance", offer.getDistanceText());
        startActivity(intent);
    }

    @Override
    protected void loadNextPage() {
        PagedLoadTask loadTask = new PagedLoadTask();
        loadTask.setUrl(appHelper.getPromotionDetailsUrl());
        loadTask.addQueryParam("sort", "distance");
        loadTask.addQueryParam("near", hostActivity.getCoordinates());
        loadTask.addQueryParam("page", String.valueOf(currentPage));
        loadTask.addQueryParam("limit", String.valueOf(pageSize));
        // Both halves must be set; a key with a null value adds nothing.
        if (filterKey != null && filterValue != null) {
            loadTask.addQueryParam(filterKey, filterValue);
        }
        AppUtils.prepareRequest(loadTask, getActivity(), appInfo);
        loadTask.start2();
    }
}
