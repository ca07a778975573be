/*
 * Shows a paged list of places and returns the one the user picks as the "location" extra with
 * RESULT_OK. LocationsTask appends each page to the locations list that backs ParkListAdapter and
 * advances currentPage. It then compares the server's "total" with the list size to decide whether
 * the footer still offers more. The "type" extra chooses the feedback endpoints or sets the
 * must-try flag, and a search term switches to the search endpoints. A search submit or a retry
 * clears the list and restarts from page 1, while the footer fetches the next page.
 */
package com.obnomex.sparks.activities;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.widget.SearchView;
import com.obnomex.customviews.AdsControlLayout;
import com.obnomex.customviews.LoadingCompound;
import com.obnomex.customviews.ShowMoreLayout;
import com.obnomex.helpers.AppUtils;
import com.obnomex.helpers.HttpRequestTask;
import com.obnomex.helpers.ImageUtils;
import com.obnomex.helpers.JsonParser;
import com.obnomex.sparks.R;
import com.obnomex.sparks.adapters.ParkListAdapter;
import com.obnomex.sparks.generics.SensorActivity;
import com.obnomex.sparks.models.ApiResponse;
import com.obnomex.sparks.models.Place;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import roboguice.inject.InjectResource;
import roboguice.inject.InjectView;

public class LocationListingActivity extends SensorActivity {

	@InjectView(R.id.loadingCompoundGenericListing)
	private LoadingCompound loadingView;
	@InjectView(R.id.listViewGenericListing)
	private ListView listView;
	@InjectView(R.id.AdsControlGenericListing)
	private AdsControlLayout adsLayout;

	@InjectResource(R.string.sparksSearchLocation)
	private String searchHint;
	
	/**
	 * Set only when the "type" extra is "feedback"; it selects the feedback URLs in loadLocations.
	 */
	private boolean isFeedbackType;
	/**
	 * Set only when the "type" extra is "musttry"; the same extra cannot also set isFeedbackType.
	 */
	private boolean isMustTry;
	private LocationsTask loadTask;
	private ArrayList<Place> locations = new ArrayList<Place>();
	private ParkListAdapter locationsAdapter;
	private ShowMoreLayout footerView;
	/**
	 * Ten places per page. currentPage starts at 1 and grows after each successful page, so after
	 * two pages it is 3 and the list holds up to 20 places.
	 */
	private int pageSize = 10;
	private int currentPage = 1;
	/**
	 * Null until a search is submitted; after that it stays set, so footer loads continue the
	 * search.
	 */
	private String searchTerm;

	private void setupItemClick() {
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(final AdapterView<?> parent, final View view, final int position,
					final long id) {

				// The chosen Place is returned to the caller instead of opening a detail screen.
				Place location = (Place) locationsAdapter.getItem(position);

				Intent intent = new Intent();
				intent.putExtra("location", location);

				setResult(RESULT_OK, intent);

				finish();
			}
		});
	}

	private class LocationsTask extends HttpRequestTask {

		@Override
		protected void onPreExecute() {

		}

		@Override
		protected void onPostExecute(final Object result) {

			onResponse((ApiResponse) result);

		}

		@Override
		protected void onResponse(final ApiResponse response) {

			// Every outcome first hides the loading view and resets the footer to its prompt; the
			// error paths then switch the footer to no more results.
			AppUtils.hideLoading(loadingView);
			footerView.showPrompt();

			if (response != null) {

				JSONObject body = response.getBody();

				if (response.getStatusCode() == 200) {
					try {
						JSONArray results = body.getJSONArray("results");

						for (int i = 0; i < results.length(); i++) {

							Place newContent = JsonParser.parseParkPoint(results.getJSONObject(i));

							if (newContent != null) {

								// A distance of 0 is treated as not supplied and is computed
								// locally. This needs orientationHelper to be set.
								if (newContent.getDistance() == 0) {
									newContent.computeDistance(orientationHelper.getLatitude(), orientationHelper.getLongitude());
								}

								locations.add(newContent);
							}

						}
						locationsAdapter.notifyDataSetChanged();

						// The page advances only after a successfully parsed 200 response, so a
						// failed page is requested again.
						currentPage++;

						// With a total of 25, the third page brings the list to 25 and the footer
						// reports no more results; at 20 the prompt stays.
						if (body.getInt("total") <= locations.size()) {

							footerView.showNoMoreResults();

						}

					} catch (JSONException e) {
						loadingView.showUnknownError();
						footerView.showNoMoreResults();
						e.printStackTrace();
					}

				} else {

					// A non-200 response with a "message" shows it and leaves the footer at its
					// prompt.
					try {
						String message = body.getString("message");

						loadingView.showMessage(null, message);

					} catch (JSONException e) {
						loadingView.showUnknownError();
						footerView.showNoMoreResults();

						e.printStackTrace();
					}

				}

			} else {
				// A null response is reported as a network error and stops further paging.
				footerView.showNoMoreResults();
				loadingView.showNetworkError();
			}

		}
	}

	private void loadLocations() {
		loadTask = new LocationsTask();

		// Four URL choices: feedback search or feedback locations, and location search or plain
		// locations. The plain locations URL always gets the fixed term "Nparks".
		if (isFeedbackType) {
			if (searchTerm != null) {

				loadTask.setUrl(appHelper.getFeedbackSearchUrl());
				loadTask.addQueryParam("term", searchTerm);

			} else {
				loadTask.setUrl(appHelper.getFeedbackLocationsUrl());
			}
		} else {
			if (searchTerm != null) {

				loadTask.setUrl(appHelper.getLocationSearchUrl());
				loadTask.addQueryParam("term", searchTerm);

			} else {
				loadTask.setUrl(appHelper.getLocationsUrl());
				loadTask.addQueryParam("term", "Nparks");
			}
		}
		if (isMustTry) {
			loadTask.addQueryParam("is_musttry", "1");
		} else {
			loadTask.addQueryParam("is_musttry", "0");
		}

		loadTask.addQueryParam("tag_type", String.valueOf(1));
		// Every request sends the device coordinates from getCoordinates as "near".
		loadTask.addQueryParam("near", getCoordinates());

		loadTask.addQueryParam("page", String.valueOf(currentPage));
		loadTask.addQueryParam("limit", String.valueOf(pageSize));
		AppUtils.prepareRequest(loadTask, self(), appInfo);
		// The token parameter is added after prepareRequest.
		loadTask.addQueryParam(appInfoHelper.getTokenKey(), AppUtils.getToken((Context) self()));
		loadTask.start2();

	}

	@Override
	public void onCreate(final Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_generic_listing);

		AppUtils.setupAds(adsLayout);

		if ((getIntent().getStringExtra("type") != null) && getIntent().getStringExtra("type").equals("feedback")) {
			isFeedbackType = true;
		}

		if ((getIntent().getStringExtra("type") != null) && getIntent().getStringExtra("type").equals("musttry")) {
			isMustTry = true;
		}

		locationsAdapter = new ParkListAdapter(this, R.layout.cell_npark_poi, locations, listView);

		footerView = new ShowMoreLayout(this);
		footerView.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(final View v) {

				// Clicks are ignored while a page is loading, which prevents duplicate page
				// requests.
				if (!(footerView.isLoading())) {
					footerView.showLoading();
					loadLocations();
				}
			}
		});

		// The footer is added before setAdapter, which older Android versions require.
		listView.addFooterView(footerView);
		listView.setAdapter(locationsAdapter);

		loadingView.setOnRetryListener(new LoadingCompound.OnRetryListener() {

			@Override
			public void onRetry() {
				// A retry empties the list and starts again from page 1 with the current search
				// term.
				loadingView.showRetryView();
				locations.clear();
				locationsAdapter.notifyDataSetChanged();
				currentPage = 1;
				loadLocations();

			}
		});

		setupItemClick();
	}

	@Override
	public boolean shouldListenSensor() {
		return true;
	}

	@Override
	public boolean onCreateOptionsMenu(final Menu menu) {
		getSupportMenuInflater().inflate(R.menu.menu_search, menu);

		if (menu.findItem(R.id.menu_search) != null) {
			final SearchView searchView = (SearchView) menu.findItem(R.id.menu_search).getActionView();
			ImageUtils.styleSearchView(searchView);

			searchView.setQueryHint(searchHint);

			searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {

				@Override
				public boolean onQueryTextSubmit(final String query) {
					// A new search starts again from page 1 with an empty list before the request
					// is sent.
					currentPage = 1;
					locations.clear();
					locationsAdapter.notifyDataSetChanged();
					loadingView.showRetryView();
					AppUtils.showLoading(loadingView);
					searchTerm = query;
					loadLocations();
					return true;
				}

				@Override
				public boolean onQueryTextChange(final String newText) {
					return false;
				}
			});
		}

		return true;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();

		if (loadTask != null) {
			// Cancels any page request still running when the screen is destroyed.
			loadTask.cancel(true);
		}

	}

	@Override
	public void onResume() {
		super.onResume();

		// Loads only when the list is empty, so returning keeps the pages already fetched.
		if (locations.size() == 0) {
			loadLocations();
		}
	}

}
