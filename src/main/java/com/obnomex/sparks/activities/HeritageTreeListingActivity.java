/*
 * Lists places tagged "Heritage Tree" near the device position from orientationHelper, fetched one
 * page at a time from the place-search endpoint. fetchPlaces builds a request from the current
 * page, pageSize and searchTerm. PlacesLoadTask.onResponse appends the parsed results to the
 * shared places list, which backs the adapter, and then advances page. refresh empties the list
 * and resets page to 1 before fetching again, while a click on the footer fetches the next page.
 * onResume starts the first fetch only when nothing is loaded yet.
 */
package com.obnomex.sparks.activities;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.obnomex.customviews.AdsControlLayout;
import com.obnomex.customviews.LoadingCompound;
import com.obnomex.customviews.ShowMoreLayout;
import com.obnomex.helpers.AppUtils;
import com.obnomex.helpers.HttpRequestTask;
import com.obnomex.helpers.JsonParser;
import com.obnomex.sparks.R;
import com.obnomex.sparks.adapters.ParkPoiAdapter;
import com.obnomex.sparks.generics.SensorActivity;
import com.obnomex.sparks.models.ApiResponse;
import com.obnomex.sparks.models.Place;
import com.obnomex.sparks.models.Store;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import roboguice.inject.InjectView;

public class HeritageTreeListingActivity extends SensorActivity {

	@InjectView(R.id.loadingCompoundGenericListing)
	private LoadingCompound loadingView;

	@InjectView(R.id.listViewGenericListing)
	private ListView listView;

	@InjectView(R.id.AdsControlGenericListing)
	private AdsControlLayout adsControl;

	private MenuItem refreshItem;

	private PlacesLoadTask placesTask;

	private ShowMoreLayout loadMoreFooter;

	private ParkPoiAdapter adapter;

	private String searchTerm;

	private boolean sortByDistance;

	private int page = 1;

	private int pageSize = 10;

	private ArrayList<Place> places = new ArrayList<Place>();

	private Bundle extraBundle;

	/**
	 * Cancels any earlier request before starting a new one, so placesTask always holds the newest
	 * task.
	 */
	private void fetchPlaces() {

		if (placesTask != null) {
			placesTask.cancel(true);
		}
		placesTask = new PlacesLoadTask();
		placesTask.setUrl(appHelper.getPlaceSearchUrl());
		AppUtils.prepareRequest(placesTask, self(), appInfo);

		// Sends the position as "lat,lng"; for example, latitude 1.3 and longitude 103.8 give
		// "1.3,103.8".
		placesTask
				.addQueryParam("near", orientationHelper.getLatitude() + "," + orientationHelper.getLongitude());
		placesTask.addQueryParam("limit", String.valueOf(pageSize));
		// page is 1-based and is advanced only by a 200 response in onResponse.
		placesTask.addQueryParam("page", String.valueOf(page));
		// searchTerm stays null until onResume finds a "term" extra in the intent.
		placesTask.addQueryParam("term", searchTerm);
		placesTask.addQueryParam("tag_type", String.valueOf(1));
		placesTask.addQueryParam("main_tag_word", "Heritage Tree");

		placesTask.start2();
	}

	@Override
	protected boolean shouldListenSensor() {
		return true;
	}

	private void setupRefreshMenu() {

		if (refreshItem != null) {
			refreshItem.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {

				@Override
				public boolean onMenuItemClick(MenuItem item) {

					// Returning false leaves the click unhandled, so refresh is not started while
					// the list is empty, such as during the first fetch or after an error.
					if (places.size() == 0) {
						return false;
					}

					return refresh();
				}
			});
		}
	}

	protected void setupItemClick() {

		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// No header views are added, so position maps straight onto places.
				Place place = places.get(position);

				Intent i = new Intent(HeritageTreeListingActivity.this, HeritageTreeDetailsActivity.class);
				i.putExtra("id", place.getId());
				i.putExtra("name", place.getName());
				i.putExtra("distance", place.getDistanceText());
				// Passes the has_menu flag on to the details screen, with true when the extra is
				// absent.
				i.putExtra("has_menu", getIntent().getBooleanExtra("has_menu", true));

				startActivity(i);
			}
		});
	}

	/**
	 * Shows progress both in the menu item and in the loading view, then empties places and resets
	 * page so the next fetch starts again from the first page. Returns true to mark the menu click
	 * as handled.
	 */
	protected boolean refresh() {
		refreshItem.setActionView(R.layout.custom_indeterminate_progress_action);
		AppUtils.showLoading(loadingView);

		places.clear();
		adapter.notifyDataSetChanged();
		page = 1;

		fetchPlaces();

		return true;
	}

	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_heritagetree_listing);

		// The adapter shares the places list, so each later change to places followed by
		// notifyDataSetChanged updates the list view.
		adapter = new ParkPoiAdapter(this, R.id.textViewPOINameListing, places, listView);

		setupItemClick();

		if (loadMoreFooter == null) {
			loadMoreFooter = new ShowMoreLayout(HeritageTreeListingActivity.this);
			loadMoreFooter.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {

					// The isLoading guard stops a second page request while one is pending.
					// onResponse calls showPrompt to re-arm the footer.
					if (!loadMoreFooter.isLoading()) {
						loadMoreFooter.showLoading();
						fetchPlaces();
					}
				}
			});
		}
		// The footer is added before setAdapter because older Android versions accept footer views
		// only before an adapter is set.
		listView.addFooterView(loadMoreFooter);
		listView.setAdapter(adapter);

		loadingView.setOnRetryListener(new LoadingCompound.OnRetryListener() {

			@Override
			public void onRetry() {
				loadingView.showRetryView();

				refresh();
			}
		});
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {

		getSupportMenuInflater().inflate(R.menu.menu_wmap_view, menu);

		// refreshItem is set only when the inflated menu contains a refresh item.
		if (menu.findItem(R.id.menu_refresh) != null) {
			refreshItem = menu.findItem(R.id.menu_refresh);

			setupRefreshMenu();
		}

		return true;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Cancels a request that is still in flight when the activity is destroyed.
		if (placesTask != null) {
			placesTask.cancel(true);
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		switch (item.getItemId()) {

			case R.id.menu_map_view:

					// Does nothing while the list is empty, but still returns true, so the click
					// counts as handled.
					if (places.size() > 0) {

						ArrayList<Store> stores = new ArrayList<Store>();

						for (Place p : places) {
							Store store = new Store(p.getId(), p.getName(), 0x09, p.getLatitude(), p.getLongitude());
							// The place note is used as the store address on the map.
							store.setAddress(p.getNote());
							stores.add(store);
						}

						Intent intent = new Intent(HeritageTreeListingActivity.this, MapActivity.class);
						intent.putExtra("multi", stores);
						intent.putExtra("from_status", "place_list");
						if (extraBundle != null) {
							// Passes on the "extra" bundle read in onResume, when one was given.
							intent.putExtra("map_static_point", extraBundle);
						}
						startActivity(intent);
					}
				return true;

			default:
				return super.onOptionsItemSelected(item);
		}
	}

	@Override
	public void onPause() {
		super.onPause();

	}

	@Override
	public void onResume() {
		super.onResume();

		Intent i = getIntent();

		extraBundle = i.getBundleExtra("extra");

		if (i.getStringExtra("term") != null) {
			// The term is trimmed, and an empty term shows "Nearby" as the title.
			searchTerm = i.getStringExtra("term").trim();
			String title = searchTerm.equals("") ? "Nearby" : searchTerm;
			getSupportActionBar().setTitle(title);
		}

		// The first fetch runs only when nothing is loaded, so coming back to this screen does not
		// reload the list.
		if (places.size() == 0) {
			fetchPlaces();
		}

		adsControl.loadAds(getCoordinates(), AppUtils.getAdsParams(this));
		adsControl.setActivityHandler(this);
	}

	private class PlacesLoadTask extends HttpRequestTask {

		@Override
		protected void onPreExecute() {}

		@Override
		protected void onPostExecute(Object result) {
			onResponse((ApiResponse) result);
		}

		@Override
		protected void onResponse(ApiResponse apiResponse) {

			// Resets every progress indicator first, whatever the outcome of the request.
			AppUtils.hideLoading(loadingView);
			if (loadMoreFooter != null) {
				loadMoreFooter.showPrompt();
			}
			if (refreshItem != null) {
				refreshItem.setActionView(null);
			}

			if (apiResponse != null) {
				JSONObject body = apiResponse.getBody();
				switch (apiResponse.getStatusCode()) {
					case 200: {
						try {
							JSONArray jArray = body.getJSONArray("results");
							int total = body.getInt("total");
							for (int i = 0; i < jArray.length(); i++) {
								JSONObject jObject = jArray.optJSONObject(i);
								if (jObject != null) {
									Place place = JsonParser.parseParkPoint(jObject);

									if (place != null) {
										// When sortByDistance is set, the distance is computed
										// locally from the device position and truncated to an
										// int.
										if (sortByDistance) {
											int distance = (int) AppUtils.getDistance(orientationHelper.getLatitude(),
													orientationHelper.getLongitude(), place.getLatitude(),
													place.getLongitude());
											place.setDistance(distance);
										}

										places.add(place);
									}
								}
							}
							// page advances after each 200 response, even one with no results.
							page++;
							// For example, with total 25 and pageSize 10, the third page brings
							// places to 25, so the footer shows that there are no more results.
							if (total <= places.size()) {
								loadMoreFooter.showNoMoreResults();
							}
							adapter.notifyDataSetChanged();

						} catch (JSONException e) {
							loadingView.showUnknownError();
							e.printStackTrace();
						}
					}
						break;
					// Any status other than 200 stops paging and shows the server's "message", or
					// an unknown error when the body has no message.
					default: {
						loadMoreFooter.showNoMoreResults();
						try {
							String errorMsg = body.getString("message");
							loadingView.showMessage(null, errorMsg);
						} catch (JSONException e) {
							loadingView.showUnknownError();
							e.printStackTrace();
						}
					}
						break;
				}

			} else {
				loadMoreFooter.showNoMoreResults();
				loadingView.showNetworkError();
			}
		}
	}
}
