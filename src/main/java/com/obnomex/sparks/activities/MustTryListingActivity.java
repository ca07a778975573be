/*
 * Shows a paged list of must-try venues, with sponsored venues ahead of the nearby ones unless the
 * screen is opened as a profile listing. The first load happens in onResume while the adapter is
 * empty. For a non-profile listing, loadListing fetches a sponsored page, and SponsoredTask's
 * response handler then calls loadUserListing whatever the outcome; profile listings go straight
 * to loadUserListing. The adapter, page and loadedCount are shared state: each successful
 * MustTryPageTask response advances page and loadedCount, and refresh resets both before
 * reloading. The show-more footer calls loadListing, while the retry view and refresh menu item
 * call refresh.
 */
package com.obnomex.sparks.activities;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.actionbarsherlock.widget.SearchView;
import com.obnomex.customviews.AdsControlLayout;
import com.obnomex.customviews.LoadingCompound;
import com.obnomex.customviews.ShowMoreLayout;
import com.obnomex.helpers.ImageUtils;
import com.obnomex.helpers.SessionManager;
import com.obnomex.helpers.JsonParser;
import com.obnomex.helpers.HttpRequestTask;
import com.obnomex.helpers.AppUtils;
import com.obnomex.sparks.R;
import com.obnomex.sparks.adapters.MustTryAdapter;
import com.obnomex.sparks.generics.SensorActivity;
import com.obnomex.sparks.models.ApiResponse;
import com.obnomex.sparks.models.Place;
import com.obnomex.sparks.models.Venue;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import roboguice.inject.InjectResource;
import roboguice.inject.InjectView;

public class MustTryListingActivity extends SensorActivity {
	
	@InjectView (R.id.AdsControlGenericListing) private AdsControlLayout adsLayout;
	@InjectView (R.id.loadingCompoundGenericListing) private LoadingCompound loadingView;
	@InjectResource (R.string.sparksSponsoredMustTries) private String sponsoredTitle;
	@InjectResource (R.string.sparksNearbyMustTries) private String nearbyTitle;
	@InjectResource (R.string.sparksSearchMustTry) private String searchHint;
	@InjectResource (R.string.sparksNotSignedIn) private String notSignedInMessage;
	@InjectView (R.id.listViewGenericListing) protected ListView listView;
	protected ShowMoreLayout footerView;
	protected MenuItem refreshItem;
	protected MustTryAdapter adapter;
	/**
	 * Starts at 1 and is the page number sent by both requests. MustTryPageTask advances it after
	 * each successful response, and refresh resets it.
	 */
	protected int page = 1;
	protected int limit = 10;
	/**
	 * Counts every result entry received, including entries JsonParser could not turn into a
	 * venue. It is compared with the server's "total" to decide when the footer shows no more
	 * results.
	 */
	protected int loadedCount;
	/**
	 * Set from the "profile" intent extra. When true, the sponsored request is skipped and the
	 * page request carries isFromUser and the user id.
	 */
	protected boolean isProfile;
	protected Bundle extraBundle;
	private String userId;
	protected SponsoredTask sponsoredTask;
	protected MustTryPageTask pageTask;
	
	private void setupItemClick() {
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				Place place = adapter.getPoi(position);
				// The details screen receives the tapped venue's id, name and distance as extras.
				Intent intent = new Intent(MustTryListingActivity.this,MustTryDetailsActivity.class);
				intent.putExtra("id", place.getId());
				intent.putExtra("name",place.getName());
				intent.putExtra("distance",place.getDistance());
				startActivity(intent);
			}
			
		});
	}
	
	protected void setupRefreshMenu() {
		if(refreshItem != null) {
			refreshItem.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {

				@Override
				public boolean onMenuItemClick(MenuItem item) {
					// Refresh does nothing while the adapter is empty and returns false, so the
					// click is not consumed. An empty list is loaded by onResume or by the retry
					// view instead.
					boolean success = false;
					if(adapter.getCount() == 0)
						success=false;
					else {
						refresh();
						success=true;
					}
					return success;
				}
			
			});
		
		}
	}
	
	/**
	 * Every call, including one from the show-more footer, requests the sponsored page for the
	 * current page number before the nearby page. Within each page, sponsored rows are therefore
	 * added ahead of nearby ones.
	 */
	protected void loadListing() {
		if(!isProfile) {
			sponsoredTask = new SponsoredTask();
			sponsoredTask.setUrl(appHelper.getSponsoredMustTriesUrl());
			sponsoredTask.addQueryParam("near", getCoordinates());
			sponsoredTask.addQueryParam("app", "Greenway");
			sponsoredTask.addQueryParam("page", String.valueOf(page));
			sponsoredTask.addQueryParam("limit", String.valueOf(limit));
			sponsoredTask.addQueryParam(appInfoHelper.getDeviceIdKey(), AppUtils.getDeviceId(self()));
			AppUtils.prepareRequest(sponsoredTask, self(), appInfo);
			if(extraBundle != null) {
				// The extra bundle adds one query parameter, and only when both "key" and "value"
				// are present.
				if(extraBundle.getString("key")!=null&&extraBundle.getString("value")!=null){
					sponsoredTask.addQueryParam(extraBundle.getString("key"),extraBundle.getString("value"));
				}
			}
			sponsoredTask.start2();
		}
		else {
			loadUserListing();
		} 
		
	}
	protected void loadUserListing() {
		pageTask = new MustTryPageTask();
		pageTask.setUrl(appHelper.getMustTriesUrl());
		pageTask.addQueryParam("near", getCoordinates());
		pageTask.addQueryParam("app", "Greenway");
		pageTask.addQueryParam("page", String.valueOf(page));
		pageTask.addQueryParam("limit", String.valueOf(limit));
		pageTask.addQueryParam(appInfoHelper.getDeviceIdKey(), AppUtils.getDeviceId(self()));
		AppUtils.prepareRequest(pageTask, self(), appInfo);
		if(extraBundle != null) {
			if(extraBundle.getString("key")!=null&&extraBundle.getString("value")!=null){
				pageTask.addQueryParam(extraBundle.getString("key"),extraBundle.getString("value"));
			}
		}
		if(isProfile){
			pageTask.addQueryParam("isFromUser","1");
			pageTask.addQueryParam(appInfoHelper.getUserIdKey(), userId);
		}
		
		pageTask.start2();
	}
	@Override
	protected boolean shouldListenSensor() {
		return true;
	}

	/**
	 * Network failures, non-200 statuses and JSON errors are all ignored here. loadUserListing
	 * runs in every case, so the main listing still loads without sponsored rows.
	 */
	protected class SponsoredTask extends HttpRequestTask {

		@Override
		protected void onPostExecute(Object result) {
			onResponse((ApiResponse) result);
		}

		@Override
		protected void onPreExecute() {
			
		}
		
		@Override
		protected void onResponse(ApiResponse response) {
			if(response!=null) {
				JSONObject responseBody = response.getBody();
				if(response.getStatusCode() == 200) {
					try {
						JSONArray array = responseBody.getJSONArray("results");
						// The sponsored header is added once a 200 body has a "results" array,
						// even if that array is empty.
						adapter.addHeader(sponsoredTitle);
						for(int x=0;x<array.length();x++) {							
							Venue venue = JsonParser.parseIssue(array.getJSONObject(x));
							if(venue!=null)
								adapter.addPoi(venue);
						}
						adapter.notifyDataSetChanged();							
					}catch(JSONException e) {
						e.printStackTrace();
					}
				}
			}
			loadUserListing();
		}	
	}
	
	protected class MustTryPageTask extends HttpRequestTask {

		@Override
		protected void onPostExecute(Object result) {
			onResponse((ApiResponse) result);
		}

		@Override
		protected void onPreExecute() {
			
		}
		
		@Override
		protected void onResponse(ApiResponse response) {
			// The loading view, footer prompt and refresh spinner are reset before the outcome is
			// checked. This takes the screen out of its loading state on success and on every
			// error path.
			AppUtils.hideLoading(loadingView);
			footerView.showPrompt();
			if(refreshItem != null) 
				refreshItem.setActionView(null);
			
			if(response!=null) {
				JSONObject responseBody = response.getBody();
				if(response.getStatusCode() == 200) {
					try {
						int total = responseBody.getInt("total");
						JSONArray array = responseBody.getJSONArray("results");
						if(!isProfile)
							adapter.addHeader(nearbyTitle);
						
						for(int x=0;x<array.length();x++) {							
							Venue venue = JsonParser.parseIssue(array.getJSONObject(x));
							// Incremented before the null check, so entries that could not be
							// parsed still count toward the total.
							loadedCount++;
							if(venue!=null)
								adapter.addPoi(venue);
						}
						// page advances only after a 200 response whose body parsed. After an
						// error, the next footer tap or retry asks for the same page again.
						page+=1;
						adapter.notifyDataSetChanged();
						// Example: with total 25 and limit 10, loadedCount reaches 10, 20 and then
						// 25 after the third page. 25 >= 25 switches the footer to no more
						// results.
						if(loadedCount >= total)
							footerView.showNoMoreResults();
						
					}catch(JSONException e) {
						loadingView.showUnknownError();
						e.printStackTrace();
					}
				}else {
					// On a non-200 status, the body's "message" is shown in the loading view. If
					// the body has no message, an unknown error is shown instead.
					try {
						String message = responseBody.getString("message");
						loadingView.showMessage(null,message);
					}catch(JSONException e) {
						loadingView.showUnknownError();
						e.printStackTrace();
					}
				}
			}else{
				loadingView.showNetworkError();
			}
		}
		
	}
	
	
	/**
	 * Resets page to 1 and loadedCount to 0 after clearing the adapter. Without this, fresh
	 * results would be appended to the old count and the footer could stop early.
	 */
	protected void refresh() {
		if(adapter != null)
			adapter.clear();
		
		AppUtils.showLoading(loadingView);
		page=1;
		loadedCount=0;
		loadListing();
	}
	

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_generic_listing);
		footerView = new ShowMoreLayout(this);
		footerView.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// The isLoading guard stops a second request from starting while the footer is
				// already loading. MustTryPageTask puts the footer back to its prompt when the
				// response arrives.
				if(!footerView.isLoading()) {
					footerView.showLoading();
					loadListing();
				}
			}
		});
		// The footer is added before setAdapter, because ListView on older Android versions only
		// accepts footers added before the adapter is set.
		listView.addFooterView(footerView);
		adapter = new MustTryAdapter(this, listView);
		listView.setAdapter(adapter);
		loadingView.setOnRetryListener(new LoadingCompound.OnRetryListener() {

			@Override
			public void onRetry() {
				loadingView.showRetryView();
				refresh();
			}		
		});
		// The extras are read after setContentView and adapter setup, but before any request can
		// start in onResume.
		isProfile = getIntent().getBooleanExtra("profile",false);
		extraBundle = getIntent().getBundleExtra("extra");
		// The user id comes from the "id" extra when present, otherwise from the signed-in
		// account. It is only sent by profile listings.
		if(getIntent().getStringExtra("id") != null){
			userId = getIntent().getStringExtra("id");
		}else{
			userId = SessionManager.getInstance(this.self()).getAccountId();
		}
		setupItemClick();
	
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getSupportMenuInflater().inflate(R.menu.menu_must_try_list, menu);
		// The refresh item is wired only when the inflated menu defines it. refreshItem stays null
		// otherwise, which is why every use checks it for null.
		if(menu.findItem(R.id.menu_refresh) != null) {
			refreshItem = menu.findItem(R.id.menu_refresh);
			setupRefreshMenu();
		}
		if(menu.findItem(R.id.menu_search) != null) {
			final SearchView searchView = (SearchView) menu.findItem(R.id.menu_search).getActionView();
			ImageUtils.hideKeyboard(searchView);
			searchView.setQueryHint(searchHint);
			SearchView.OnQueryTextListener listener = new SearchView.OnQueryTextListener() {

				@Override
				public boolean onQueryTextChange(String newText) {
					return false;
				}

				@Override
				public boolean onQueryTextSubmit(String query) {
					ImageUtils.hideKeyboard(searchView);
					Intent intent = new Intent(MustTryListingActivity.this,SearchActivity.class);
					intent.putExtra("term", query);
					intent.putExtra("type",5);
					startActivity(intent);
					// Returning false lets the SearchView also run its default submit handling
					// after the search screen is started.
					return false;
				}
				
			};
			searchView.setOnQueryTextListener(listener);
		}
		return true;
	}
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Cancels any request tasks still outstanding when the activity is destroyed.
		if(pageTask != null)
			pageTask.cancel(true);
		if(sponsoredTask!=null)
			sponsoredTask.cancel(true);
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean success = false;
		switch(item.getItemId()) {
			case R.id.menu_add_musttry:
				// Adding a must-try requires a signed-in session, otherwise an alert is shown. In
				// both cases the item counts as handled.
				if(SessionManager.getInstance(this).isLoggedIn()) {
					Intent intent = new Intent(MustTryListingActivity.this, MustTrySubmitActivity.class);
					startActivity(intent);
				}else {
					AppUtils.showAlert(this,null, notSignedInMessage);
				}
				success = true;
			break;
			default:
				success = super.onOptionsItemSelected(item);
		
		}
		return success;
	}
	

	@Override
	protected void onResume() {
		super.onResume();
		// Ads are reloaded on every resume with the current coordinates.
		adsLayout.loadAds(getCoordinates(),AppUtils.getDeviceId(self()));
		adsLayout.setActivityHandler(this);
		// The listing loads only while the adapter is empty. Returning from a details screen
		// therefore keeps the pages already loaded.
		if(adapter!=null && adapter.getCount() == 0)
			loadListing();
	}

	@Override
	public void onStart(){
		super.onStart();
		AppUtils.trackScreen(this, "Must Try Listing");
	}
}
