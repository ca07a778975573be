/*
 * Fetches the amenity categories through the shared category-list base and opens a POI listing for
 * the one the user picks. loadCategories configures a CategoryLoadTask and starts it after
 * AppUtils.prepareRequest, and onCategorySelected builds the listing intent.
 */
package com.obnomex.sparks.fragments;

import android.content.Intent;

import com.obnomex.helpers.AppUtils;
import com.obnomex.sparks.activities.POIListingActivity;
import com.obnomex.sparks.generics.CategoryListFragment;

public class AmenitiesListFragment extends CategoryListFragment {

    /**
     * Each entry is checked as a substring of the prefixed keyword, so "Toilet" matches
     * "NparksToilet" and turns off the listing's menu.
     */
    private static String[] excludedTerms = new String[]{
            "BBQ Pit", "Carpark", "Shelter", "Toilet"
    };

    @Override
    protected void loadCategories() {
        CategoryLoadTask poiTask = new CategoryLoadTask();
        poiTask.setUrl(appHelper.getAmenitiesUrl());
        poiTask.addQueryParam("term", "Nparks%20Amenities");
        poiTask.addQueryParam("tag_type", "1");
        poiTask.addIntParam("limit", 10);
        poiTask.addIntParam("page", 1);
        poiTask.addQueryParam("near", "0,0");

        AppUtils.prepareRequest(poiTask, getActivity(), appInfo);
        poiTask.start2();
    }

    @Override
    protected void onCategorySelected(String term) {
        String keyword = "Nparks" + term;

        Intent intent = new Intent(getActivity(), POIListingActivity.class);
        for(String x : excludedTerms) {
            if(keyword.contains(x))
                intent.putExtra("has_menu", false);
        }

        intent.putExtra("term", keyword);
        // Extras this fragment received are passed on unchanged under the "extra" key.
        if(extras != null)
            intent.putExtra("extra", extras);

        startActivity(intent);
    }
}
