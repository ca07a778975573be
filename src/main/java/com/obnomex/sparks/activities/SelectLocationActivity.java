/*
 * Lets the user set the app's location by hand, either by centring the map and choosing done or by
 * searching place names and tapping a result, or hands location back to automatic mode. A
 * submitted query resets paging and calls searchLocations, whose SelectLocationTask appends parsed
 * places to results and advances page. The footer repeats searchLocations with the stored query to
 * fetch the next page. Every choice goes through LocationService and then closes the screen.
 */
package com.obnomex.sparks.activities;

import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.actionbarsherlock.widget.SearchView;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.obnomex.customviews.ShowMoreLayout;
import com.obnomex.helpers.AppUtils;
import com.obnomex.helpers.HttpRequestTask;
import com.obnomex.helpers.ImageUtils;
import com.obnomex.helpers.LocationService;
import com.obnomex.sparks.R;
import com.obnomex.sparks.adapters.MapSearchAdapter;
import com.obnomex.sparks.generics.TrackedCompatActivity;
import com.obnomex.sparks.models.ApiResponse;
import com.obnomex.sparks.models.Store;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import roboguice.inject.InjectResource;
import roboguice.inject.InjectView;

public class SelectLocationActivity extends TrackedCompatActivity {

	private GoogleMap map;
	@InjectView(R.id.MapSearchListView)
	private ListView resultList;
	private MapSearchAdapter adapter;
	private List<Store> results = new ArrayList<Store>();
	private ShowMoreLayout footer;
	/**
	 * Next page to request: reset to 1 for each new query and advanced after each successful
	 * response.
	 */
	protected int page = 1;
	/**
	 * Last submitted query, kept so the footer can ask for more pages of the same search.
	 */
	private String query = "";
	@InjectView(R.id.loadingCompoundGenericListing)
	private ProgressBar progressBar;
	/**
	 * Initial camera centre, shown at zoom level 10 when the map opens.
	 */
	private static final LatLng DEFAULT_LOCATION = new LatLng(1.352083, 103.819836);

	@InjectResource(R.string.sparksSetLocationHint)
	private String setLocationHint;
	@InjectResource(R.string.sparksLocationSetTo)
	private String locationSetTo;
	@InjectResource(R.string.sparksAuto)
	private String autoLabel;
	@InjectResource(R.string.sparksManual)
	private String manualLabel;
	@InjectResource(R.string.sparksSearchPlace)
	private String searchHint;

	private void setupViews() {

		footer = new ShowMoreLayout(this);
		footer.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				if (!footer.isLoading()) {
					footer.showLoading();
					searchLocations(query);
				}
			}
		});
		resultList.addFooterView(footer);
		adapter = new MapSearchAdapter(this, results, R.layout.item_mapsearchlistview);
		resultList.setAdapter(adapter);
		resultList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// The tapped place's coordinates become the manual override before the screen
				// closes.
				LocationService.setOverride(true, results.get(position).getLatitude(), results.get(position).getLongitude());
				Toast.makeText(SelectLocationActivity.this, locationSetTo + " " + manualLabel, Toast.LENGTH_SHORT).show();
				finish();
			}
		});
	}

	protected void searchLocations(String query2) {
		// The spinner replaces the list while a request runs, and onResponse swaps them back.
		AppUtils.showView(progressBar);
		AppUtils.hideView(resultList);
		SelectLocationTask task = new SelectLocationTask();
		task.setUrl(appHelper.getLocationSearchUrl());
		task.addQueryParam("term", query2);
		// Pages hold 7 places; with total 10, page 1 adds 7 and page 2 adds 3, after which 10 <=
		// 10 and the footer shows no more results.
		task.addIntParam("limit", 7);
		task.addIntParam("page", page);
		task.addQueryParam("output", "json");
		AppUtils.prepareRequest(task, self(), appInfo);
		task.start2();
	}

	@Override
	protected void onCreate(Bundle arg0) {
		super.onCreate(arg0);
		setContentView(R.layout.activity_select_location);
		map = ((SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.map)).getMap();
		// Every use of map is guarded, so without a map the done menu item has no effect.
		if (map != null) {
			map.moveCamera(CameraUpdateFactory.newLatLngZoom(DEFAULT_LOCATION, 10));
			map.setMyLocationEnabled(true);
			map.getUiSettings().setZoomControlsEnabled(true);
			map.getUiSettings().setMyLocationButtonEnabled(true);
		}
		Toast.makeText(this, setLocationHint, Toast.LENGTH_LONG).show();
		setupViews();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getSupportMenuInflater().inflate(R.menu.menu_map, menu);
		if (menu.findItem(R.id.menu_search) != null) {
			SearchView searchView = (SearchView) menu.findItem(R.id.menu_search).getActionView();
			ImageUtils.focusView(searchView);
			searchView.setQueryHint(searchHint);
			searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
				@Override
				public boolean onQueryTextSubmit(String query) {
					// A new query discards earlier results and restarts at page 1 before the
					// request, so the list and footer match the new search.
					footer.reset();
					page = 1;
					results.clear();
					SelectLocationActivity.this.query = query;
					searchLocations(SelectLocationActivity.this.query);
					return true;
				}

				@Override
				public boolean onQueryTextChange(String newText) {
					return false;
				}
			});
		}

		return true;
	}

	protected class SelectLocationTask extends HttpRequestTask {

		@Override
		protected void onPreExecute() {
		}

		@Override
		protected void onResponse(ApiResponse apiResponse) {

			AppUtils.hideView(progressBar);
			AppUtils.showView(resultList);
			footer.showPrompt();
			if (apiResponse != null) {
				JSONObject body = apiResponse.getBody();
				if (apiResponse.getStatusCode() == 200) {
					try {
						// Each result needs id, name, latitude and longitude; a missing field
						// throws, drops the rest of the page and leaves page unchanged.
						JSONArray results_Array = body.getJSONArray("results");
						int total = body.getInt("total");
						for (int i = 0; i < results_Array.length(); i++) {
							JSONObject res = results_Array.getJSONObject(i);
							Store store = new Store(res.getInt("id"), res.getString("name"), 8, res.getDouble("latitude"), res.getDouble("longitude"));
							results.add(store);
						}
						page++;
						if (total <= results.size())
							footer.showNoMoreResults();
						adapter.notifyDataSetChanged();
					} catch (JSONException e) {
						e.printStackTrace();
					}
				} else {
					footer.showNoMoreResults();
				}
			} else {
				footer.showNoMoreResults();
			}
		}

		@Override
		protected void onPostExecute(Object result) {
			onResponse((ApiResponse) result);
		}

	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean flag = true;
		switch (item.getItemId()) {
		case R.id.menu_done:
			if (map != null) {
				// The point at the centre of the map camera becomes the manual location.
				LatLng position = map.getCameraPosition().target;
				LocationService.setOverride(true, position.latitude, position.longitude);
				Toast.makeText(this, locationSetTo + " " + manualLabel, Toast.LENGTH_SHORT).show();
				finish();
			}
			break;
		case R.id.menu_auto:
			// Clearing the override returns location to automatic mode.
			LocationService.clearOverride();
			Toast.makeText(this, locationSetTo + " " + autoLabel, Toast.LENGTH_SHORT).show();
			finish();
			break;
		default:
			flag = super.onOptionsItemSelected(item);
			break;
		}
		return flag;
	}

	@Override
	public void onStart() {
		super.onStart();
		AppUtils.trackScreen(this, "Google Map - User set location");
	}
}
