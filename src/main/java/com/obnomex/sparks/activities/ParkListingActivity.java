/*
 * Lists parks matching a search term page by page, with a tap-to-load footer, a map view and
 * refresh. The term comes from the "term" extra and also picks the action bar title. onResume
 * loads the first page when the list is empty; each ParkListingTask response appends parsed places
 * to parks, advances pageNumber, and ends paging once parks holds at least the server's total.
 * Retry and refresh both go through resetListing, which rewinds to page 1 and clears the list
 * before loading.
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
import com.obnomex.sparks.adapters.ParkListAdapter;
import com.obnomex.sparks.generics.SensorActivity;
import com.obnomex.sparks.models.ApiResponse;
import com.obnomex.sparks.models.Place;
import com.obnomex.sparks.models.Store;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import roboguice.inject.InjectResource;
import roboguice.inject.InjectView;

public class ParkListingActivity extends SensorActivity {
	@InjectView(R.id.listViewGenericListing)
	protected ListView listView;
	

	/**
	 * Tap-to-load row at the list's end; its loading state gates extra requests.
	 */
	protected ShowMoreLayout footer;
	protected ParkListAdapter adapter;
	protected ParkListingTask listingTask;
	/**
	 * Backs adapter directly, so it is changed in place and followed by notifyDataSetChanged.
	 */
	protected ArrayList<Place> parks = new ArrayList<Place>();
	@InjectView(R.id.loadingCompoundGenericListing)
	private LoadingCompound loadingCompound;
	@InjectView(R.id.AdsControlGenericListing)
	private AdsControlLayout adsControl;
	@InjectResource(R.string.sparksNearbyParks)
	private String nearbyTitle;

	/**
	 * Used when the intent has no "term" extra.
	 */
	private String searchTerm = "Nparks";
	protected MenuItem refreshItem;

	/**
	 * Next page to request, starting at 1; raised only after a 200 response, so a failed page is
	 * requested again.
	 */
	protected int pageNumber = 1;
	protected int pageSize = 10;
	
	@Override
	protected boolean shouldListenSensor(){
		return true;
	}

	@Override
	public void onCreate(Bundle bundle) {
		super.onCreate(bundle);
		setContentView(R.layout.activity_generic_listing);
		Intent intent = this.getIntent();

		if(intent.getStringExtra("term")!=null) {
			this.searchTerm = intent.getStringExtra("term");
			
			// The exact nearby term sent by ParkHomeActivity's nearby button gets the localized
			// nearby title instead of the raw term.
			if(!searchTerm.equals("NParks accesspoint")){
				this.getSupportActionBar().setTitle(searchTerm);
			}else{
				this.getSupportActionBar().setTitle(nearbyTitle);
			}
		}

		this.footer = new ShowMoreLayout(this);
		this.footer.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				// isLoading stops a second tap from starting another request while one is pending.
				if (!footer.isLoading()) {
					footer.showLoading();
					loadPage();
				} 
			}
		});
		// Added before setAdapter, which older ListView versions require for footers.
		this.listView.addFooterView(this.footer);
		adapter = new ParkListAdapter(this,R.layout.cell_npark_poi,this.parks, this.listView);
		this.listView.setAdapter(this.adapter);

		this.loadingCompound.setOnRetryListener(new LoadingCompound.OnRetryListener() {
			@Override
			public void onRetry() {
				resetListing();

			}
		});

		this.bindItemClick();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		this.getSupportMenuInflater().inflate(R.menu.menu_wmap_view, menu);
		if (menu.findItem(R.id.menu_refresh) != null) {
			this.refreshItem = menu.findItem(R.id.menu_refresh);
			bindRefreshMenu();
		}
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case R.id.menu_map_view:
				// Does nothing until at least one park is loaded; each Place is copied into a
				// Store for MapActivity.
				if(parks != null && parks.size()>0 ) {
					Intent intent = new Intent(this,MapActivity.class);
					Store store;
					ArrayList<Store> tempStores = new ArrayList<Store>();
					for(Place place:parks) {
						// The place id becomes the store id, matching the "id" extra sent to
						// ParkDetailActivity.
						store = new Store(place.getId(), place.getName(), 1, place.getLatitude(), place.getLongitude());
						tempStores.add(store);
					}
					intent.putParcelableArrayListExtra("multi",tempStores);
					intent.putExtra("from_status","park_list");
					startActivity(intent);
				}
				break;
	
			default:
				return super.onOptionsItemSelected(item);
		}
		return true;
	}
	
	@Override

	public void onResume() {
		super.onResume();
		adsControl.loadAds(this.getCoordinates(), AppUtils.getToken(self()));
		adsControl.setActivityHandler(this);
		// Loads only when empty, so returning from a detail screen keeps the loaded pages.
		if (this.parks.size() == 0) {
			this.loadPage();
		}

	}

	protected Place parseItem(JSONObject o) {
		return JsonParser.parseParkPoint(o);
	}

	protected void bindItemClick() {
		this.listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, int index,
					long arg3) {
				Intent intent = new Intent(self(), ParkDetailActivity.class);
				// No header views are added, so the list index equals the parks index.
				Place place = parks.get(index);
				// The place id is passed as the park id.
				intent.putExtra("id", place.getId());				
				intent.putExtra("name", place.getName());
				intent.putExtra("distance", place.getDistanceText());
				startActivity(intent);
			}
		});

	}

	protected void loadPage() {
		this.listingTask = new ParkListingTask();
		// Only spaces in the term are escaped, e.g. "NParks accesspoint" becomes
		// "NParks%20accesspoint".
		this.listingTask.setUrl(this.appHelper.getSearchUrl() +"term="+ this.searchTerm.replace(" ", "%20"));
		this.listingTask.addQueryParam("page", String
				.valueOf(this.pageNumber));
		this.listingTask.addQueryParam("limit", String.valueOf(this.pageSize));
		AppUtils.prepareRequest(this.listingTask, self(), this.appInfo);
		// The position is read from the sensor helper when each page is requested, not once per
		// listing.
		this.listingTask.addQueryParam("near", String.valueOf(orientationHelper.getLatitude())+ "," + String.valueOf(orientationHelper.getLongitude()));
		this.listingTask.start2();

	}
	
	protected class ParkListingTask extends HttpRequestTask {

		@Override
		protected void onPreExecute() {
		} 

		@Override
		protected void onResponse(ApiResponse response) {
			// Loading view, footer and refresh indicator are reset before the result is checked.
			AppUtils.hideLoading(loadingCompound);
			footer.showPrompt();
			if (refreshItem != null) {
				refreshItem.setActionView(null);
			}
			if (response != null) {
				JSONObject obj = response.getBody();
				if (response.getStatusCode() == 200) {
					try {
						JSONArray objArray = obj.getJSONArray("results");
						// Example: total 23 with pages of 10: after page 3 parks holds 23, so the
						// footer shows no more results.
						int totalResults = obj.getInt("total");
						for (int i = 0; i < objArray.length(); i++) {

							JSONObject jsonObj = objArray.getJSONObject(i);

							Place place = parseItem(jsonObj);
							// Entries the parser returns as null are skipped and not added to
							// parks.
							if (place != null) {
								parks.add(place);
							}
						}
						pageNumber++;
						if (totalResults <= parks.size()) {
							footer.showNoMoreResults();
						}
						adapter.notifyDataSetChanged();

					} catch (JSONException e) {
						loadingCompound.showUnknownError();
						e.printStackTrace();
					}
				} else {
					// Non-200 replies end paging and show the server's "message".
					try {
						footer.showNoMoreResults();
						String errorMsg = obj.getString("message");
						loadingCompound.showMessage(null, errorMsg);
					} catch (JSONException e) {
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
	 * Rewinds paging and empties the list before loading page 1 again; needs refreshItem, which
	 * exists only after the options menu is built.
	 */
	private void resetListing() {
		AppUtils.showLoading(loadingCompound);
		this.pageNumber = 1;
		this.parks.clear();
		this.adapter.notifyDataSetChanged();
		this.refreshItem.setActionView( R.layout.custom_indeterminate_progress_action);
		this.loadPage();
	}

	protected void bindRefreshMenu() {
		if (this.refreshItem != null) {
			this.refreshItem.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
				@Override
				public boolean onMenuItemClick(MenuItem menu) {
					
					// Refresh is refused while no parks are loaded; returning false leaves the
					// click unhandled.
					if(parks.size() == 0 ){
						return false;
					}
					resetListing();
					return true;
				}
			});
		}
	}
	
}
