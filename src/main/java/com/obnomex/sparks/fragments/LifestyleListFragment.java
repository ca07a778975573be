/*
 * Works like the amenities list but for lifestyle categories: loadCategories asks the lifestyle
 * URL for the first page of ten categories, and onCategorySelected opens POIListingActivity with
 * no menu exclusions.
 */
package com.obnomex.sparks.fragments;

import android.content.Intent;

import com.obnomex.helpers.AppUtils;
import com.obnomex.sparks.activities.POIListingActivity;
import com.obnomex.sparks.generics.CategoryListFragment;

public class LifestyleListFragment extends CategoryListFragment {

    @Override
    protected void loadCategories() {
        CategoryLoadTask poiTask = new CategoryLoadTask();
        poiTask.setUrl(appHelper.getLifestyleUrl());
        poiTask.addQueryParam("term", "Nparks%20Lifestyle");
        poiTask.addQueryParam("tag_type", "1");
        poiTask.addIntParam("limit", 10);
        poiTask.addIntParam("page", 1);
        poiTask.addQueryParam("near", "0,0");

        AppUtils.prepareRequest(poiTask, getActivity(), appInfo);
        poiTask.start2();
    }

    @Override
    protected void onCategorySelected(String term) {
        // The selected term gets the "Nparks" prefix before it is sent as the listing term, so
        // "Cafe" becomes "NparksCafe".
        String keyword = "Nparks" + term;

        Intent intent = new Intent(getActivity(), POIListingActivity.class);
        intent.putExtra("term", keyword);

        if(extras != null)
            intent.putExtra("extra", extras);

        startActivity(intent);
    }
}
