/*
 * Loads the places linked to one park or park connector, lists them under section headers, and
 * opens a detail screen when a row is tapped. onResume reads the "key" and "id" extras. While the
 * adapter is empty, startLoading builds a LinkLoadTask whose URL depends on that type. The task's
 * onResponse parses the JSON body into the shared adapter through addParks and addPcns. A pcn link
 * can yield a parks section and a connectors section; a park link yields only connectors.
 */
package com.obnomex.sparks.activities;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.obnomex.customviews.AdsControlLayout;
import com.obnomex.customviews.LoadingCompound;
import com.obnomex.helpers.AppUtils;
import com.obnomex.helpers.HttpRequestTask;
import com.obnomex.helpers.JsonParser;
import com.obnomex.sparks.R;
import com.obnomex.sparks.adapters.PoiListAdapter;
import com.obnomex.sparks.generics.SensorActivity;
import com.obnomex.sparks.models.ApiResponse;
import com.obnomex.sparks.models.JsonPlace;
import com.obnomex.sparks.models.Place;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import roboguice.inject.InjectResource;
import roboguice.inject.InjectView;

/**
 * Activity to show the corresponding linked Parks/PCN
 * Accepts type(link) and id as intent extra to start loading of results
 * 
 */
public class ParkPCNLinkActivity extends SensorActivity {
	/**
	 * Connected results appear under section headers added in onResponse, so the list holds
	 * header rows as well as places.
	 */
	@InjectView(R.id.listViewGenericListing) private ListView listView;
	@InjectView(R.id.AdsControlGenericListing) private AdsControlLayout adsControl;
	@InjectView(R.id.loadingCompoundGenericListing) private LoadingCompound loadingView;
	@InjectResource(R.string.sparksConnectedParks) private String connectedParksTitle;
	@InjectResource(R.string.sparksConnectedPCN) private String connectedPcnTitle;
	private PoiListAdapter adapter;
	private LinkLoadTask loadTask;
	/**
	 * Matched case-insensitively against "park" or "pcn"; loading starts only when this is set and
	 * linkId is above 0.
	 */
	private String linkType;
	private int linkId;

	/**
	 * parse jSON of parks and add each record to the adapter 
	 * @param results
	 * @throws JSONException
	 */
	private void addParks(JSONArray results) throws JSONException {
		JSONObject obj;
		Place p;
		for (int i = 0; i < results.length(); i++) {
			obj = results.getJSONObject(i);
			// Records that parse to null are skipped instead of being added as rows.
			p = JsonParser.parseParkPoint(obj);
			if (p != null) {
				adapter.addPoi(p);
			}
		}
	}

	/**
	 * setup on item click listener
	 */
	private void setupItemClick() {
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
				Intent intent;
				Place p = adapter.getPoi(arg2);
				// Connector rows are JsonPlace values from parseLocation, so they open PCN
				// details; any other place opens park details.
				if (p instanceof JsonPlace) {
					intent = new Intent(ParkPCNLinkActivity.this, PCNDetailsActivity.class);
				} else {
					intent = new Intent(ParkPCNLinkActivity.this, ParkDetailActivity.class);

				}
				// The detail screen receives the place id under the "id" key.
				intent.putExtra("id", p.getId());
				intent.putExtra("name", p.getName());
				intent.putExtra("distance", p.getDistanceText());
				startActivity(intent);
			}
		});
	}

	/**
	 * parse jSON of PCNs and add each record to the adapter 
	 * @param results
	 * @throws JSONException
	 */
	private void addPcns(JSONArray results) throws JSONException {
		JSONObject obj;
		JsonPlace p;
		for (int i = 0; i < results.length(); i++) {
			obj = results.getJSONObject(i);
			p = JsonParser.parseLocation(obj);
			if (p != null) {
				adapter.addPoi(p);
			}
		}
	}

	private void startLoading() {
		if (linkType != null && linkId > 0) {
			loadTask = new LinkLoadTask();
			if (linkType.equalsIgnoreCase("park")) {
				// The id is appended straight to the details URL, e.g. id 42 gives
				// parkDetailsUrl() followed by "42".
				loadTask.setUrl(appHelper.parkDetailsUrl() + linkId);
			} else if (linkType.equalsIgnoreCase("pcn")) {
				loadTask.setUrl(appHelper.pcnDetailsUrl() + linkId);
			}
			loadTask.addQueryParam("near", getCoordinates());
			// Only the first page of at most 10 linked places is requested; no later page is
			// fetched here.
			loadTask.addIntParam("limit", 10);
			loadTask.addIntParam("page", 1);
			AppUtils.prepareRequest(loadTask, self(), appInfo);
			loadTask.start2();
		}
	}

	@Override
	protected boolean shouldListenSensor() {
		return true;
	}

	@Override
	public void onCreate(Bundle b) {
		super.onCreate(b);
		setContentView(R.layout.activity_generic_listing);
		AppUtils.setupAds(adsControl);
		adapter = new PoiListAdapter(this, listView);
		listView.setAdapter(adapter);
		setupItemClick();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		if (loadTask != null) {
			loadTask.cancel(true);
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		// Extras are read only while the link is unset, so later resumes keep the values already
		// read.
		if (linkType == null || linkId == 0) {
			linkType = getIntent().getStringExtra("key");
			linkId = getIntent().getIntExtra("id", 0);
		}
		// Loading only when the list is empty means returning to this screen does not request
		// again or add duplicate rows.
		if (adapter.isEmpty()) {
			startLoading();
		}
	}

	@Override
	public void onStart() {
		super.onStart();
		AppUtils.trackScreen(this, "Park/PCN Linkages");
	}

	private class LinkLoadTask extends HttpRequestTask {

		@Override
		protected void onPreExecute() {
		}

		@Override
		protected void onPostExecute(Object result) {
			onResponse((ApiResponse) result);
		}

		protected void onResponse(ApiResponse result) {
			// Hidden first so that either the list or one of the messages below replaces the
			// loading view.
			AppUtils.hideLoading(loadingView);
			if (result != null) {
				JSONObject jResult = result.getBody();
				if (result.getStatusCode() == 200) {
					try {
						JSONArray results;
						if (linkType.equalsIgnoreCase("pcn")) {
							JSONObject parkCollection;
							// A pcn response nests "park" and "park_connector" objects; a header
							// is added only for a section that has a results array.
							if (!jResult.isNull("park")) {
								parkCollection = jResult.getJSONObject("park");
								if (!parkCollection.isNull("results")) {
									adapter.addHeader(connectedParksTitle);
									results = parkCollection.getJSONArray("results");
									addParks(results);
								}
							}
							if (!jResult.isNull("park_connector")) {
								parkCollection = jResult.getJSONObject("park_connector");
								if (!parkCollection.isNull("results")) {
									adapter.addHeader(connectedPcnTitle);
									results = parkCollection.getJSONArray("results");
									addPcns(results);
								}
							}
						} else if (linkType.equalsIgnoreCase("park")) {
							// A park response carries a flat results array, all treated as
							// connectors under one header.
							adapter.addHeader(connectedPcnTitle);
							results = jResult.getJSONArray("results");
							addPcns(results);
						}
					} catch (JSONException e) {
						// Rows and headers added before the failing record stay in the list.
						loadingView.showUnknownError();
						e.printStackTrace();
					}
				} else {
					// Error
					try {
						// A non-200 body is expected to carry a "message" string; without one the
						// generic error shows instead.
						String message = jResult.getString("message");
						loadingView.showMessage(null, message);
					} catch (JSONException e) {
						loadingView.showUnknownError();
						e.printStackTrace();
					}
				}

			} else {
				// A null response is treated as a network failure.
				loadingView.showNetworkError();
			}
		}
	}
}
