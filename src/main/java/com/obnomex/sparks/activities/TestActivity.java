/*
 * Lists parks from a nearby-parks request in a ListView with a tap-to-load-more footer. onResume
 * calls loadParks when the list is empty, and the footer calls it again when a load is not already
 * running. LoadParksTask appends each parsed Place to parks, counts the page and refreshes
 * ParkListAdapter. Tapping a row opens ParkDetailActivity with that park's id, name and distance
 * text.
 */
package com.obnomex.sparks.activities;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.obnomex.customviews.AdsControlLayout;
import com.obnomex.customviews.ShowMoreLayout;
import com.obnomex.helpers.HttpRequestTask;
import com.obnomex.helpers.JsonParser;
import com.obnomex.sparks.R;
import com.obnomex.sparks.adapters.ParkListAdapter;
import com.obnomex.sparks.models.ApiResponse;
import com.obnomex.sparks.models.Place;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TestActivity extends Activity{

	protected ListView listView;		
	private AdsControlLayout adsLayout;
	protected LoadParksTask loadParksTask;
	protected ParkListAdapter parkAdapter;
	protected ShowMoreLayout loadMoreFooter;
	
	/**
	 * The same list is handed to ParkListAdapter, so it is appended to in place and followed by
	 * notifyDataSetChanged.
	 */
	protected ArrayList<Place> parks = new ArrayList<Place>();
	
	private String appName = "Nparks";
	/**
	 * Starts at 1 and is incremented after each successful response.
	 */
	protected int currentPage = 1;
	protected int pageSize = 10;
	
	/**
	 * Protected so a subclass can change how one result object becomes a Place; a null return
	 * skips that entry.
	 */
	protected Place parsePark(JSONObject parkObject) {
		return JsonParser.parseParkPoint(parkObject);
	}
	
	protected void setItemClickListener() {

		this.listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

				Intent intent = new Intent(TestActivity.this, ParkDetailActivity.class);
				
				// position maps straight onto parks because the items come first and the footer is
				// added after them.
				Place park = parks.get(position);
				
				intent.putExtra("id", park.getId());
				intent.putExtra("name", park.getName());
				intent.putExtra("distance", park.getDistanceText());

                startActivity(intent);
			}
		});
	}
	
	protected void loadParks() {
		
		this.loadParksTask = new LoadParksTask();
		this.loadParksTask.setUrl("http://203.0.113.10/sparks-api/index.php/npark/parks/nearby?near=33.576708,114.033704&term=%20Botanical%20Gardens&limit=10&page=1&tag_type=1&client_secret=YOUR_CLIENT_SECRET");
		this.loadParksTask.start2();
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_generic_listing);

		this.adsLayout = (AdsControlLayout) this.findViewById(R.id.AdsControlGenericListing);
		this.listView = (ListView) this.findViewById(R.id.listViewGenericListing);
		
		this.getIntent();
		
		this.loadMoreFooter = new ShowMoreLayout(this);
		
		this.loadMoreFooter.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				// isLoading stops a second request from starting while one is pending; showLoading
				// sets that state before the request starts.
				if(!loadMoreFooter.isLoading()) {
					
					loadMoreFooter.showLoading();
					loadParks();
				}
			}
		});
		
		this.listView.addFooterView(this.loadMoreFooter);
		
		this.parkAdapter = new ParkListAdapter(this, R.layout.cell_npark_poi, this.parks, this.listView);
		
		this.listView.setAdapter(this.parkAdapter);
		this.setItemClickListener();
	}
	
	@Override
	public void onResume() {
	
		super.onResume();
		this.adsLayout.setActivityHandler(this);
		
		// Loads only when nothing is listed yet, so returning to the screen keeps the loaded parks
		// without a new request.
		if(this.parks.size() == 0) {
			
			this.loadParks();
		}
	}
	
	protected class LoadParksTask extends HttpRequestTask {

		@Override
		protected void onPreExecute() {
		}
		
		@Override
		protected void onPostExecute(Object result) {

			this.onResponse((ApiResponse)result);
		}
		
		@Override
		protected void onResponse(ApiResponse response) {
			
			// The footer leaves its loading state first, whatever the outcome, which re-enables
			// the click guard.
			TestActivity.this.loadMoreFooter.showPrompt();
			
			if(response != null) {
				
				JSONObject responseBody = response.getBody();
				
				if(response.getStatusCode() == 200) {
					
					try {
						
						JSONArray parksArray = responseBody.getJSONArray("results");
						final int total = responseBody.getInt("total");
						
						for(int index = 0;index < parksArray.length();index++) {
							
							JSONObject parkObject = parksArray.getJSONObject(index);
							final Place park = TestActivity.this.parsePark(parkObject);
							
							if(park != null) {
								
								TestActivity.this.parks.add(park);
							}
						}

						TestActivity.this.currentPage += 1;
						
						// Paging ends once at least total parks are held: with total 25 and ten
						// per page, the third page brings the list to 30 and the footer shows no
						// more results.
						if(total <= TestActivity.this.parks.size()) {
							
							TestActivity.this.loadMoreFooter.showNoMoreResults();
						}
						
						TestActivity.this.parkAdapter.notifyDataSetChanged();
					}
					catch(JSONException e) {
						
						e.printStackTrace();
					}
				}
				else {
					
					try {
						
						// Any non-200 code, and below it a null response, also ends paging by
						// showing no more results.
						TestActivity.this.loadMoreFooter.showNoMoreResults();
						responseBody.getString("message");
					} catch (JSONException e1) {
						e1.printStackTrace();
					}
				}
			}
			else {
				
				TestActivity.this.loadMoreFooter.showNoMoreResults();
			}
		}
	}
}
