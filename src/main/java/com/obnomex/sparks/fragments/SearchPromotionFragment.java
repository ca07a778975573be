/*
 * Loads pages of partner-search promotions and opens a tapped one in PromotionDetailsActivity with
 * the "shownearby" term. Unlike NearbyPromotionFragment, the request goes to a fixed search URL
 * and identifies itself with an API key and the device id under parameter names from
 * appInfoHelper. It sends no sort and never goes through prepareRequest, so no client secret or
 * session token is added.
 */
package com.obnomex.sparks.fragments;

import android.content.Intent;

import com.obnomex.helpers.AppUtils;
import com.obnomex.sparks.activities.PromotionDetailsActivity;
import com.obnomex.sparks.generics.PagedListFragment;
import com.obnomex.sparks.models.Campaign;

/**
 * The "Nearby" tab: promotions found around the user by the show-nearby partner's search, which is
 * identified by API key and device id like its details call in PromotionDetailsActivity. A tap
 * opens the details in show-nearby mode (term "shownearby").
 */
public class SearchPromotionFragment extends PagedListFragment {

    @Override
    protected void onItemSelected(Campaign offer) {
        Intent intent = new Intent(getActivity(), PromotionDetailsActivity.class);
        intent.putExtra("id", offer.getId());
        intent.putExtra("name", offer.getTitle());
        intent.putExtra("distance", offer.getDistanceText());
        intent.putExtra("term", "shownearby");
        startActivity(intent);
    }

    @Override
    protected void loadNextPage() {
        PagedLoadTask loadTask = new PagedLoadTask();
        loadTask.setUrl("https://api.example/api/index.php/show_nearby/promotions/search/?output=json");
        loadTask.addQueryParam(appInfoHelper.getApiKeyName(), "YOUR_API_KEY");
        loadTask.addQueryParam(appInfoHelper.getDeviceIdKey(), AppUtils.getDeviceId(getActivity()));
        loadTask.addQueryParam("near", hostActivity.getCoordinates());
        loadTask.addQueryParam("page", String.valueOf(currentPage));
        loadTask.addQueryParam("limit", String.valueOf(pageSize));
        // Both must be non-null for the filter to apply.
        if (filterKey != null && filterValue != null) {
            loadTask.addQueryParam(filterKey, filterValue);
        }
        loadTask.start2();
    }
}
