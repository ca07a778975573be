/*
 * Lists places for a search term, one page at a time, on top of ParkListingActivity's paging and
 * list. Each page request carries the term, the page number, the page size, an optional key/value
 * filter and the device's coordinates. Tapping a row opens that place's details. The map menu item
 * opens all loaded places on MapActivity, together with the filter bundle if there is one.
 */
package com.obnomex.sparks.activities;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;

import com.actionbarsherlock.view.MenuItem;
import com.obnomex.helpers.AppUtils;
import com.obnomex.sparks.R;
import com.obnomex.sparks.models.Place;
import com.obnomex.sparks.models.Store;

import java.util.ArrayList;

/**
 * Reuses ParkListingActivity's paging to list the places (amenities, lifestyle spots) found for the
 * "term" extra, optionally limited to one park or PCN by the "extra" bundle's key/value pair. A tap
 * opens POIDetailsActivity, which gets this screen's "has_menu" flag.
 */
public class POIListingActivity extends ParkListingActivity {

    @Override
    protected void loadPage() {
        // Each page gets a new task, and pageNumber and pageSize come from the parent's paging
        // state.
        listingTask = new ParkListingTask();
        listingTask.setUrl(appHelper.getPoiUrl());
        listingTask.addQueryParam("term", getIntent().getStringExtra("term"));
        listingTask.addQueryParam("page", String.valueOf(pageNumber));
        listingTask.addQueryParam("limit", String.valueOf(pageSize));
        Bundle extra = getIntent().getBundleExtra("extra");
        // The filter is sent only when both strings are present, e.g. park=<park name>.
        if (extra != null && extra.getString("key") != null && extra.getString("value") != null) {
            listingTask.addQueryParam(extra.getString("key"), extra.getString("value"));
        }
        AppUtils.prepareRequest(listingTask, self(), appInfo);
        // "near" is added after prepareRequest, so it follows whatever parameters that call adds.
        listingTask.addQueryParam("near", getCoordinates());
        listingTask.start2();
    }

    @Override
    protected void bindItemClick() {
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The row position is used directly as the index into parks.
                Place place = parks.get(position);
                Intent intent = new Intent(self(), POIDetailsActivity.class);
                intent.putExtra("id", place.getId());
                intent.putExtra("name", place.getName());
                intent.putExtra("distance", place.getDistanceText());
                // Defaults to true when the caller did not set the flag.
                intent.putExtra("has_menu", getIntent().getBooleanExtra("has_menu", true));
                startActivity(intent);
            }
        });
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.menu_map_view:
                // With an empty list nothing opens, but the item still counts as handled and
                // returns true.
                if (parks.size() > 0) {
                    ArrayList<Store> stores = new ArrayList<Store>();
                    for (Place place : parks) {
                        // 8 = point of interest marker.
                        stores.add(new Store(place.getId(), place.getName(), 8, place.getLatitude(), place.getLongitude()));
                    }
                    Intent intent = new Intent(this, MapActivity.class);
                    // Every loaded place goes as a Parcelable list under "multi"; "from_status"
                    // tells MapActivity this came from a place list.
                    intent.putParcelableArrayListExtra("multi", stores);
                    intent.putExtra("from_status", "place_list");
                    // The park or PCN the list is limited to is pinned on the map too.
                    Bundle extra = getIntent().getBundleExtra("extra");
                    if (extra != null) {
                        intent.putExtra("map_static_point", extra);
                    }
                    startActivity(intent);
                }
                return true;
            default:
                // Any other menu item is left to ParkListingActivity.
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // A missing term shows up as "POI Listing: null", because string concatenation writes null
        // as "null".
        AppUtils.trackScreen(this, "POI Listing: " + getIntent().getStringExtra("term"));
    }
}
