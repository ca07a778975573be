/*
 * Lists mobile trails on top of the inherited park listing. It points the listing task at the
 * mobile-trail endpoint and can narrow the query with one key/value pair from the "extra" bundle,
 * which onCreate stores for loadPage. Tapping a trail opens its details. The options menu sends
 * submitted searches to SearchActivity and hands all loaded trails to MapActivity as markers.
 * Refresh handling is passed to the inherited bindRefreshMenu once the refresh item exists.
 */
package com.obnomex.sparks.activities;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.actionbarsherlock.widget.SearchView;
import com.obnomex.helpers.AppUtils;
import com.obnomex.helpers.ImageUtils;
import com.obnomex.sparks.R;
import com.obnomex.sparks.models.Place;
import com.obnomex.sparks.models.Store;

import java.util.ArrayList;

import roboguice.inject.InjectResource;

/****
 * Activity for display mobile trail main listing
 **/
public class MobTrailListingActivity extends ParkListingActivity {

	/**
	 * Hint text shown in the action-bar search field that onCreateOptionsMenu sets up.
	 */
	@InjectResource(R.string.sparksSearchMobTrail)
	private String searchHint;

	/**
	 * Read once in onCreate; null when the launching intent had no "extra" bundle, and then
	 * loadPage adds no filter.
	 */
	private Bundle extras; // optional key/value filter passed by the caller

	/**
	 * Opens the details screen for the tapped trail, passing its id as the "id" extra and its
	 * name as "name".
	 */
	@Override
	protected void bindItemClick() {
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// The row position is used directly as an index into parks, the list inherited
				// from ParkListingActivity.
				Place poi = parks.get(position);
				Intent intent = new Intent(MobTrailListingActivity.this, MobTrailDetailsActivity.class);
				intent.putExtra("id", poi.getId());
				intent.putExtra("name", poi.getName());
				startActivity(intent);
			}
		});
	}

	@Override
	protected void loadPage()
	{
		// A fresh task is built for every page; for example, pageNumber 2 with pageSize 20 adds
		// page=2 and limit=20 to the mobile-trail URL.
		listingTask = new ParkListingTask();
		listingTask.setUrl(appHelper.getMobTrailsUrl());

		// apply the optional filter passed in the extras
		if (extras != null && extras.getString("key") != null &&
				extras.getString("value") != null) {
			// Both key and value must be present; a bundle holding only one of them adds no filter
			// at all.
			listingTask.addQueryParam(extras.getString("key"), extras.getString("value"));
		}

		listingTask.addQueryParam("page", String.valueOf(pageNumber));
		listingTask.addQueryParam("limit", String.valueOf(pageSize));
		AppUtils.prepareRequest(listingTask, self(), appInfo);
		listingTask.addQueryParam("near", getCoordinates());

		listingTask.start2();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Kept for loadPage; getBundleExtra gives null when the intent carries no "extra" bundle.
		extras = getIntent().getBundleExtra("extra");
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		MenuInflater inflater = getSupportMenuInflater();
		inflater.inflate(R.menu.menu_mob_trail_list, menu);

		// setup search menu
		if(menu.findItem(R.id.menu_search) != null) {
			// The action view exists only if the inflated menu declares menu_search, which the
			// findItem check above guards.
			SearchView searchView = (SearchView) menu.findItem(R.id.menu_search).getActionView();
			ImageUtils.styleSearchView((View) searchView);
			searchView.setQueryHint(searchHint);
			searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
				@Override
				public boolean onQueryTextChange(String newText) {
					// Returning false leaves typing to the default handling, so the list is not
					// filtered while the user types.
					return false;
				}

				@Override
				public boolean onQueryTextSubmit(String query) {
					// Submitting opens SearchActivity with the term and type 3 instead of
					// filtering this list; returning true marks the submit as handled.
					ImageUtils.hideKeyboard(searchView);
					Intent intent = new Intent(MobTrailListingActivity.this, SearchActivity.class);
					intent.putExtra("term", query);
					intent.putExtra("type", 3);
					startActivity(intent);
					return true;
				}
			});
		}

		// setup refresh menu
		if(menu.findItem(R.id.menu_refresh) != null) {
			// Kept so the inherited refresh handling can reach the item, and bindRefreshMenu runs
			// only after it is set.
			this.refreshItem = menu.findItem(R.id.menu_refresh);
			bindRefreshMenu();
		}

		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		boolean success;

		switch (item.getItemId()) {
			case R.id.menu_map_view:
				// show map view
				if(parks != null && parks.size() > 0) {
					Intent intent = new Intent(this, MapActivity.class);

					// Each park becomes a Store marker, keeping its id, name and coordinates.
					ArrayList<Store> points = new ArrayList<Store>();
					for (Place parkItem : parks) {
						// Each park becomes a Store marker with type 3 and its id, name and
						// coordinates.
						points.add(new Store(parkItem.getId(), parkItem.getName(), 3,
								parkItem.getLatitude(), parkItem.getLongitude()));
					}
					intent.putParcelableArrayListExtra("multi", points);
					startActivity(intent);
				}
				success = true;
				break;

			default:
				// Any other item, refresh included, goes to the parent's handling.
				success = super.onOptionsItemSelected(item);
				break;
		}

		return success;
	}

	@Override
	public void onStart() {
		super.onStart();
		// Records a screen view each time the activity starts.
		AppUtils.trackScreen(this, "Mobile Trails Home");
	}

}
