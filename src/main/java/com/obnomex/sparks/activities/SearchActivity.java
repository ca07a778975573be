/*
 * Shows a paged list of search results for one term, either across all modules or within one place
 * category, and opens the matching detail screen when a row is tapped. onCreate reads the category
 * and term from the launching intent and picks the adapter, and onResume starts the first request
 * while nothing is loaded. loadResults builds a SearchTask whose URL and filters depend on the
 * category, and its onResponse appends parsed rows, advances page and updates the footer. The
 * footer and the retry view both call loadResults again, so page and items carry paging state
 * between requests.
 */
package com.obnomex.sparks.activities;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;

import com.obnomex.customviews.AdsControlLayout;
import com.obnomex.customviews.LoadingCompound;
import com.obnomex.customviews.ShowMoreLayout;
import com.obnomex.helpers.AppUtils;
import com.obnomex.helpers.HttpRequestTask;
import com.obnomex.helpers.JsonParser;
import com.obnomex.sparks.R;
import com.obnomex.sparks.adapters.MustTryAdapter;
import com.obnomex.sparks.adapters.ParkListAdapter;
import com.obnomex.sparks.generics.SensorActivity;
import com.obnomex.sparks.models.ApiResponse;
import com.obnomex.sparks.models.Place;
import com.obnomex.sparks.models.Venue;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import roboguice.inject.InjectView;

public class SearchActivity extends SensorActivity {

	@InjectView(R.id.listViewGenericListing)
	private ListView resultList;

	@InjectView(R.id.AdsControlGenericListing)
	private AdsControlLayout adsControl;
	@InjectView(R.id.loadingCompoundGenericListing)
	private LoadingCompound loadingCompound;

	private BaseAdapter adapter;
	private ArrayList<Place> items = new ArrayList<Place>();
	private ShowMoreLayout footer;

	/**
	 * Category from the "type" extra: 1 to 8 select one module, and 0 (used when the extra is
	 * absent) or any other value selects the all-module search URL.
	 */
	private int type;
	private String term;
	/**
	 * page is the next page to request and advances only after a successful response, so a failed
	 * request is repeated with the same page number; pageSize is sent as the limit.
	 */
	private int page = 1, pageSize = 10;
	private SearchTask task;

	private void bindItemClicks() {
		resultList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long itemId) {

				// The tapped row's index chooses the detail screen; an index outside 1 to 8 leaves
				// intent null and the tap does nothing.
				Place place = (Place) adapter.getItem(position);

				Intent intent = null;

				switch (place.getIndex()) {
				case 1:
					intent = new Intent(SearchActivity.this, ParkDetailActivity.class);
					break;
				case 2:
					intent = new Intent(SearchActivity.this, PCNDetailsActivity.class);
					break;
				case 3:
					intent = new Intent(SearchActivity.this, MobTrailDetailsActivity.class);
					break;
				case 4:
					intent = new Intent(SearchActivity.this, POIDetailsActivity.class);
					break;
				case 5:
					intent = new Intent(SearchActivity.this, MustTryDetailsActivity.class);
					break;
				case 6:
					intent = new Intent(SearchActivity.this, EventsDetailsActivity.class);
					break;
				case 7:
					intent = new Intent(SearchActivity.this, InterestGroupDetailsActivity.class);
					break;
				case 8:
					intent = new Intent(SearchActivity.this, HeritageTreeDetailsActivity.class);
					break;
				}
				if (intent != null) {
					
					// The events detail screen (index 6) receives the id as a String; every other
					// screen receives getId() unconverted, so each receiver must read the
					// matching extra type.
					if(place.getIndex() == 6)	
						intent.putExtra("id",  ""+place.getId());
					else
						intent.putExtra("id",  place.getId());
					
					intent.putExtra("name", place.getName());
					intent.putExtra("distance", place.getDistanceText());
					startActivity(intent);
				}
			}
		});
	}

	private void loadResults() {

		task = new SearchTask();

		// Categories 5, 6 and 8 add a fixed filter parameter to their endpoint, and the events URL
		// gets "0" appended.
		switch (type) {
		case 6:
			task.setUrl(appHelper.getEventsUrl() + "0");
			task.addQueryParam("sort", "distance");
			break;
		case 5:
			task.setUrl(appHelper.getMustTryUrl());
			task.addQueryParam("app", "Nparks");
			break;
		case 8:
			task.setUrl(appHelper.getTaggedPointsUrl());
			task.addQueryParam("main_tag_word", "Heritage Tree");
			break;
		case 2:
			task.setUrl(appHelper.getPcnUrl());
			break;
		case 7:
			task.setUrl(appHelper.getInterestGroupsUrl());
			break;
		case 1:
			task.setUrl(appHelper.getParksUrl());
			break;
		case 3:
			task.setUrl(appHelper.getMobTrailsUrl());
			break;
		case 4:
			task.setUrl(appHelper.getPoiUrl());
			break;
		default:
			task.setUrl(appHelper.getSearchUrl());
			break;
		}

		// Each request carries the term, the current coordinates, the page size and the page, so
		// one call fetches exactly the next page.
		task.addQueryParam("term", term);
		task.addQueryParam("near", getCoordinates());
		task.addQueryParam("limit", String.valueOf(pageSize));
		task.addQueryParam("page", String.valueOf(page));

		AppUtils.prepareRequest(task, self(), appInfo);
		task.start2();
	}

	@Override
	protected boolean shouldListenSensor() {
		return true;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_generic_listing);

		AppUtils.hideView(adsControl);

		type = getIntent().getIntExtra("type", 0);
		term = getIntent().getStringExtra("term");
		if (term != null)
			getSupportActionBar().setTitle(term);

		// Must-try rows are held by MustTryAdapter and fed through addPoi in onResponse; every
		// other category shares items with ParkListAdapter.
		if (type == 5)
			adapter = new MustTryAdapter(this, resultList);
		else
			adapter = new ParkListAdapter(this, R.layout.cell_npark_poi, items, resultList);

		footer = new ShowMoreLayout(this);
		footer.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// The loading check keeps repeated taps from requesting the same page twice before
				// the first answer arrives.
				if (!footer.isLoading()) {
					footer.showLoading();
					loadResults();
				}
			}
		});

		loadingCompound.setOnRetryListener(new LoadingCompound.OnRetryListener() {

			@Override
			public void onRetry() {
				loadingCompound.showRetryView();
				// A retry requests the page that failed, and restarts from the first page only
				// while no rows have been loaded.
				if (items.isEmpty())
					page = 1;
				loadResults();
			}
		});

		resultList.addFooterView(footer);
		resultList.setAdapter(adapter);

		bindItemClicks();
		
	}

	private class SearchTask extends HttpRequestTask {

		@Override
		protected void onPreExecute() {
		}

		@Override
		protected void onResponse(ApiResponse response) {

			AppUtils.hideView(loadingCompound);
			footer.showPrompt();

			if (response != null) {

				JSONObject body = response.getBody();

				if (response.getStatusCode() == 200) {

					try {

						JSONArray results = body.getJSONArray("results");

						for (int i = 0; i < results.length(); i++) {

							JSONObject json = results.getJSONObject(i);

							// Must-try rows go into items as well as the adapter, because
							// items.size() is what the paging check compares against total.
							if (type == 5) {

								Venue post = JsonParser.parseIssue(json);
								post.setIndex(5);
								items.add(post);
								((MustTryAdapter) adapter).addPoi(post);

							} else {

								Place place = JsonParser.parseParkPoint(json);
								if (place != null) {
									// A row's own "type" field overrides the screen's category, so
									// all-module results open the detail screen of the module each
									// row came from.
									if (!json.isNull("type"))
										place.setIndex(json.optInt("type"));
									else
										place.setIndex(type);
								
									
									items.add(place);
										
								}
							}
						}

						page++;
						adapter.notifyDataSetChanged();

						// With total 23 and pageSize 10, items holds 10, 20 and 23 rows after
						// pages 1, 2 and 3, and only the third check (23 <= 23) ends paging.
						if (body.getInt("total") <= items.size()) {
							footer.showNoMoreResults();

						}

					} catch (JSONException e) {
						footer.showNoMoreResults();
						loadingCompound.showUnknownError();
						e.printStackTrace();

					}

				} else {

					try {
						String error = body.getString("message");
						loadingCompound.showMessage(null, error);
						footer.showNoMoreResults();
					} catch (JSONException e) {
						footer.showNoMoreResults();
						loadingCompound.showUnknownError();
						e.printStackTrace();
					}
				}

			} else {

				footer.showNoMoreResults();
				loadingCompound.showNetworkError();
			}
		}

		@Override
		protected void onPostExecute(Object result) {
			onResponse((ApiResponse) result);
		}
	}

	/**
	 * Fetches only while nothing is loaded, so returning from a detail screen keeps the loaded
	 * pages.
	 */
	@Override
	public void onResume() {
		super.onResume();

		// Execute the search here
		if (items.size() == 0)
			loadResults();
		else
			AppUtils.hideView(loadingCompound);

	}

	@Override
	public void onStart() {
		super.onStart();
		AppUtils.trackScreen(this, "Search View - all modules");
	}

}
