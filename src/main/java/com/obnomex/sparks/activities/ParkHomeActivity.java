/*
 * Shows the parks home screen: a swipeable banner pager with page dots above a grid of park
 * categories, plus nearby, map, search and refresh actions. onCreate resolves a location and
 * builds the pager and grid, then loadCategories starts two requests. ParkCategoryTask fetches a
 * version flag and either replays cached categories from SharedPreferences or, when the flag
 * differs, starts SubCategoryTask to download and cache them; BannerTask fills the banner lists
 * and dots. The adapters hold the shared lists (categories, bannerViews, bannerLinks,
 * bannerPageNames), so the lists are changed in place and followed by notifyDataSetChanged rather
 * than reassigned, and refresh clears them all before reloading.
 */
package com.obnomex.sparks.activities;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.actionbarsherlock.widget.SearchView;
import com.obnomex.customviews.AdsControlLayout;
import com.obnomex.customviews.ConstantGridView;
import com.obnomex.customviews.LoadingCompound;
import com.obnomex.helpers.AppUtils;
import com.obnomex.helpers.HttpRequestTask;
import com.obnomex.helpers.ImageLoader;
import com.obnomex.helpers.ImageUtils;
import com.obnomex.sparks.R;
import com.obnomex.sparks.adapters.DetailPagerAdapter;
import com.obnomex.sparks.adapters.ParkGridAdapter;
import com.obnomex.sparks.generics.SensorActivity;
import com.obnomex.sparks.models.ApiResponse;
import com.obnomex.sparks.models.Reward;
import com.obnomex.sparks.models.Store;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import roboguice.inject.InjectResource;
import roboguice.inject.InjectView;

public class ParkHomeActivity extends SensorActivity implements ViewPager.OnPageChangeListener {
	/**
	 * Parallel to bannerViews and bannerPageNames: index i of each belongs to banner i, and
	 * DetailPagerAdapter receives these list objects themselves.
	 */
	private List<String> bannerLinks = new ArrayList<String>();
	private List<String> bannerPageNames = new ArrayList<String>();
	/**
	 * One inflated view per banner; its size bounds the positions highlightDot accepts.
	 */
	private List<View> bannerViews = new ArrayList<View>();
	@InjectResource(R.string.sparksSearchParks)
	private String searchHint;
	@InjectView(R.id.GridViewNParkPOIHome)
	private ConstantGridView categoryGrid;
	@InjectView(R.id.adsControlNParkPOIHome)
	private AdsControlLayout adsControl;
	@InjectView(R.id.loadingCompoundNParkPOIHome)
	private LoadingCompound loadingCompound;

	/**
	 * Filled by ParkListTask from its results and sent to MapActivity under "multi".
	 */
	ArrayList<Store> parks = new ArrayList<Store>();
	/**
	 * Backs categoryAdapter; filled from the network or from the PARK_CATEGORY cache, and its
	 * indexes match grid positions used in bindGridClick.
	 */
	ArrayList<Reward> categories = new ArrayList<Reward>();

	private ParkListTask parkTask;
	/**
	 * Version value from ParkCategoryTask's "results" field, compared with and stored under "flag"
	 * in cache_module_park_category.
	 */
	private String categoryFlag;
	private String parkFlag;
	private ParkGridAdapter categoryAdapter;
	private SubCategoryTask subCategoryTask;
	/**
	 * One dot per banner, built in BannerTask; the selected page's dot is the one set disabled,
	 * the rest enabled.
	 */
	private ImageView[] dots;
	/**
	 * Index of the banner whose dot is currently disabled.
	 */
	private int currentPage;
	private ImageLoader imageLoader;
	private BannerTask bannerTask;
	private ViewPager bannerPager;
	private LinearLayout dotsLayout;
	private DetailPagerAdapter bannerAdapter;
	ProgressDialog progressDialog;
	private double latitude = -1e-8;
	private double longitude = -1e-8;
	
	@InjectView(R.id.buttonNearby) 
	private Button nearbyButton;	
	@InjectView(R.id.buttonMap) 
	private Button mapButton;
				
	private MenuItem refreshItem;
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_npark_poi_home);
		// A missing extra reads as -1; if either coordinate is -1, both come from the sensor
		// helper instead. Example: lat 1.35 with no lon gives longitude -1, so both are replaced.
		latitude = this.getIntent().getDoubleExtra("lat", -1);
		longitude = this.getIntent().getDoubleExtra("lon", -1);
		if(latitude==-1||longitude==-1) {

			latitude = this.orientationHelper.getLatitude();
			longitude = this.orientationHelper.getLongitude();
		}
		
		imageLoader = new ImageLoader(BitmapFactory.decodeResource(getResources(), R.drawable.ic_park_list_placeholder));
		
		// The pager, dotsLayout and bannerAdapter must exist before loadCategories starts
		// BannerTask, which adds to them.
		initPager();
		// The adapter wraps the categories list itself, so later adds and clears appear after
		// notifyDataSetChanged.
		categoryAdapter = new ParkGridAdapter(this, R.id.textViewCell, categories, this.categoryGrid);
		categoryGrid.setAdapter(categoryAdapter);
		this.loadCategories();

		loadingCompound.setOnRetryListener(new LoadingCompound.OnRetryListener() {
			@Override
			public void onRetry() {
				// Retry goes through refreshData, which clears all lists before reloading.
				loadingCompound.showRetryView();
				refreshData();
			}
		});
		bindGridClick();
		bindNearbyButton();
		bindMapButton();

	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		this.getSupportMenuInflater().inflate(R.menu.menu_wsearch_refresh, menu);
		if (menu.findItem(R.id.menu_search) != null) {
			final SearchView searchView = (SearchView) menu.findItem(
					R.id.menu_search).getActionView();
			ImageUtils.hideKeyboard((View) searchView);
			searchView.setQueryHint(searchHint);
			searchView
					.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
						public boolean onQueryTextChange(String newText) {
							return false;
						}

						// Submitting opens SearchActivity with the query as "term" and type 1;
						// returning true marks the submit as handled.
						public boolean onQueryTextSubmit(String query) {
							ImageUtils.hideKeyboard(searchView);
							Intent intent = new Intent(ParkHomeActivity.this,
									SearchActivity.class);
							intent.putExtra("term", query);
							intent.putExtra("type", 1);
							startActivity(intent);
							return true;
						}
					});
		}
		if (menu.findItem(R.id.menu_refresh) != null) {
			// Kept so the task callbacks can remove its progress action view once loading ends.
			this.refreshItem = menu.findItem(R.id.menu_refresh);
			bindRefreshMenu();
		} 
		return true;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Pending requests are cancelled; SubCategoryTask and ParkListTask check isCancelled
		// before using the result.
		if (this.subCategoryTask != null) {
			this.subCategoryTask.cancel(true);
		}
		if (this.bannerTask != null) {
			this.bannerTask.cancel(true);
		}
		if (this.parkTask != null) {
			this.parkTask.cancel(true);
		}
	}


	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			// Only consumes the selection; the reload runs through the click listener set in
			// bindRefreshMenu.
			case R.id.menu_refresh:
				return true;
	
			default:
				return super.onOptionsItemSelected(item);
		}
	}

	@Override
	public void onPageScrollStateChanged(int arg0) {

	}

	@Override
	public void onPageScrolled(int arg0, float arg1, int arg2) {

	}

	@Override
	public void onPageSelected(int arg0) {
		// Keeps the dot row in step with the pager.
		this.highlightDot(arg0);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Ads are requested again on every resume with the current coordinates and token.
		adsControl.loadAds(this.getCoordinates(), AppUtils.getToken(self()));
		adsControl.setActivityHandler(this);
	}


	@Override
	public void onStart() {
		super.onStart();
		AppUtils.trackScreen(this, "Park Category List");
	}
	
	/**
	 * Fetches banners near the current coordinates and appends one view, link, page name and dot
	 * per result, then notifies the pager.
	 */
	private class BannerTask extends HttpRequestTask {
		@Override
		protected void onResponse(ApiResponse response) {

			// A null response, a non-200 status or a JSON error leave the banners as they are,
			// with no error view.
			if (response != null) {
				JSONObject obj = response.getBody();
				if (response.getStatusCode() == 200) {

					try {
						JSONArray objArray = obj.getJSONArray("results");

						// Sized to the result count; views and dots are appended, so a reload must
						// clear dotsLayout and the lists first or banners would repeat.
						dots = new ImageView[objArray.length()];
						// page
						for (int i = 0; i < objArray.length(); i++) {
							ImageView dot = new ImageView(self());
							dot.setImageResource(R.drawable.dot);
							LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
									LinearLayout.LayoutParams.WRAP_CONTENT,
									LinearLayout.LayoutParams.WRAP_CONTENT);
							params.setMargins(0, 0, 15, 0);
							dotsLayout.addView(dot, params);

							dots[i] = dot;

							JSONObject jsonObj = (JSONObject) objArray.get(i);
							LayoutInflater inflater = LayoutInflater
									.from(ParkHomeActivity.this);
							View v = inflater.inflate(
									R.layout.view_banners, null);
							TextView title = (TextView) v
									.findViewById(R.id.textViewCell);
							ImageView img = (ImageView) v
									.findViewById(R.id.imageViewCell);

							// link and LinkPageName are read with getString, so a missing key
							// throws and ends the loop with earlier banners kept; title and photo
							// below are optional.
							bannerLinks.add(jsonObj.getString("link"));
							bannerPageNames.add(jsonObj.getString("LinkPageName"));

							if (!jsonObj.isNull("title")) {
								title.setText(jsonObj.getString("title"));
							}
							if (!jsonObj.isNull("photo")) {
								String imgPath = jsonObj.getString("photo");
								// An empty photo path skips the download and leaves the
								// placeholder.
								if (imgPath.length() > 0) {
									imageLoader.downloadAsync(imgPath, img,0,0);
								}
							}
							bannerViews.add(v);
						}

						// Page 0 starts selected; with zero results the array is empty and no dot
						// is marked.
						currentPage = 0;
						if (dots.length > 0) {
							dots[currentPage].setEnabled(false);
						}

						// refresh
						bannerAdapter.notifyDataSetChanged();

					} catch (JSONException e) {
						e.printStackTrace();
					}
				}

			}
		}

		@Override
		protected void onPostExecute(Object result) {
			// Delegates to onResponse on the UI thread with the request result.
			onResponse((ApiResponse) result);
		}

		@Override
		protected void onPreExecute() {

		}

	}
	
	/**
	 * Fetches parks, caches the raw array under PARK_DATA and opens MapActivity with them; it
	 * reads and writes through its activity field rather than the enclosing instance, so that
	 * field must be set before the task runs.
	 */
	private class ParkListTask extends HttpRequestTask {
		ParkHomeActivity activity;

		@Override
		protected void onPreExecute() {
			// The dialog shown here is dismissed first thing in onResponse, before the cancel
			// check.
			activity.progressDialog = ProgressDialog.show(activity, "operation", "wait a moment..");
		}

		@Override
		protected void onResponse(ApiResponse response) {
			activity.progressDialog.dismiss();
			if (!this.isCancelled() && response != null) {
				JSONObject obj = response.getBody();
				if (response.getStatusCode() == 200) {
					try {
						JSONArray objArray = obj.getJSONArray("results");
						for (int i = 0; i < objArray.length(); i++) {
							JSONObject jsonObj = objArray.getJSONObject(i);
							Store park = new Store(jsonObj.getInt("id"), jsonObj.getString("name"), 1,
									jsonObj.getDouble("latitude"), jsonObj.getDouble("longitude"),
									jsonObj.getString("tag_word"));
							activity.parks.add(park);
						}
						// The flag is saved only when the PARK_DATA commit succeeds, so a stored
						// flag has matching data behind it.
						if (activity.getSharedPreferences("PARK_DATA", Context.MODE_PRIVATE).edit()
								.putString("PARK_DATA", objArray.toString()).commit()) {
							activity.getSharedPreferences("cache_module_park", Context.MODE_PRIVATE).edit()
									.putString("flag", activity.parkFlag).commit();
						}
						// categories after the first two
						ArrayList<Reward> mapCategories = new ArrayList<Reward>();
						// Skips the first two categories: with five, indexes 2 to 4 go to the map;
						// with two or fewer the list is empty.
						for (int i = 2; i < activity.categories.size(); i++) {
							mapCategories.add(activity.categories.get(i));
						}
						Intent intent = new Intent(activity, MapActivity.class);
						intent.putParcelableArrayListExtra("multi", activity.parks);
						intent.putParcelableArrayListExtra("CategoriesList", mapCategories);
						intent.putExtra("isCategory", true);
						activity.startActivity(intent);
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
			}
		}

		@Override
		protected void onPostExecute(Object result) {
			onResponse((ApiResponse) result);
		}

	}
	
	/**
	 * Downloads park subcategories near the resolved location, caches them with their flag and
	 * appends them to the grid.
	 */
	private class SubCategoryTask extends HttpRequestTask {

		@Override
		protected void onPreExecute() {
			AppUtils.showLoading(loadingCompound);

		}

		@Override
		protected void onResponse(ApiResponse response) {
			// Loading UI is cleared before the cancel check, so it resets even when the result is
			// discarded.
			AppUtils.hideLoading(loadingCompound);
			if (refreshItem != null) {
				refreshItem.setActionView(null);
			}
			if (!this.isCancelled()) {
				if (response != null) {
					JSONObject obj = response.getBody();
					if (response.getStatusCode() == 200) {

						try {
							JSONArray objArray = obj.getJSONArray("sub_categories");
							
							SharedPreferences settings = getSharedPreferences("PARK_CATEGORY",Context.MODE_PRIVATE);
							SharedPreferences.Editor editor = settings.edit();	
							// The category flag is stored only after the data commit succeeds, so
							// a matching flag in ParkCategoryTask implies cached data exists.
							if(editor.putString("PARK_CATEGORY", objArray.toString()).commit())
							{
								SharedPreferences settings2 = getSharedPreferences("cache_module_park_category",Context.MODE_PRIVATE);
								SharedPreferences.Editor editor2 = settings2.edit();
								editor2.putString("flag", categoryFlag).commit();
							}
							for (int i = 0; i < objArray.length(); i++) {

								JSONObject jsonObj = objArray.getJSONObject(i);
								
								String name = jsonObj.getString("name");
								// Drops the first seven characters, e.g. "NParks Gardens" becomes
								// "Gardens".
								if(name.contains("NParks")){
									name = name.substring(7);
								}
								Reward storeCategory = new Reward(name,jsonObj.getString("icon_url"), null);
								categories.add(storeCategory);
							}
							categoryAdapter.notifyDataSetChanged();

						} catch (JSONException e) {
							loadingCompound.showUnknownError();
							e.printStackTrace();
						}
					} else {
						try {
							String errorMsg = obj.getString("message");
							loadingCompound.showMessage(null, errorMsg);
						} catch (JSONException e) {
							loadingCompound.showUnknownError();
							e.printStackTrace();
						}

					}
				} else {
					// A null response means the request itself failed.
					loadingCompound.showNetworkError();
				}

				

			}
		}

		@Override
		protected void onPostExecute(Object result) {
			onResponse((ApiResponse) result);
		}

	}
	
	/**
	 * Starts the category version check and the banner request at once; they run independently and
	 * either may finish first. Callers reloading data must clear the shared lists beforehand, as
	 * refreshData does.
	 */
	protected void loadCategories(){
	
			ParkCategoryTask categoryTask = new ParkCategoryTask();
			categoryTask.setUrl(this.appHelper.getParkCategoryUrl());
			categoryTask.setMethod("GET");
			// Names the cache module whose current flag the server returns in "results".
			categoryTask.addQueryParam("module_name", "cache_module_park_category");
			AppUtils.prepareRequest(categoryTask, self(),this.appInfo);
			categoryTask.start2();
			/** for banners **/
			this.bannerTask = new BannerTask();
			// set task property
			this.bannerTask.setUrl(this.appHelper.getParkBannerUrl());
			this.bannerTask.addQueryParam("near", getCoordinates());
			this.bannerTask.addQueryParam("pagename", "Parks");
			// execute
			AppUtils.prepareRequest(this.bannerTask, self(), this.appInfo);
			// start
			this.bannerTask.start2();		
	}
	
	/**
	 * Binds the shared banner lists to the pager adapter and registers this activity so page
	 * changes move the highlighted dot.
	 */
	private void initPager() {
		// nav
		this.dotsLayout = (LinearLayout) findViewById(R.id.ll);
		// pager
		this.bannerPager = (ViewPager) findViewById(R.id.viewpager);
		// adapter
		this.bannerAdapter = new DetailPagerAdapter(this.bannerViews, self(),
				this.bannerLinks,this.bannerPageNames);
		// assign adapter
		this.bannerPager.setAdapter(this.bannerAdapter);
		// set listener
		this.bannerPager.setOnPageChangeListener(this);

		this.bannerPager.setFocusable(true);
		this.bannerPager.setFocusableInTouchMode(true);

		this.bannerPager.requestFocus();
	}
	
	private void bindNearbyButton() {
		nearbyButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(self(),ParkListingActivity.class);
				// ParkListingActivity compares against this exact term to show its nearby title.
				intent.putExtra("term","NParks accesspoint");
				startActivity(intent);
			}
		});
	}
	

	private void bindMapButton() {
		mapButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(ParkHomeActivity.this, MapActivity.class);					
				// Passes every loaded category, unlike ParkListTask, which drops the first two.
				intent.putParcelableArrayListExtra("CategoriesList", categories);
				intent.putExtra("isCategory", true);
				intent.putExtra("IsHomeMap",true);
				intent.putExtra("from", "Park");
				intent.putExtra("from_status", "park_list");
				startActivity(intent);
			}
		});
	
	}
	
	private void highlightDot(int position) {
		// Positions outside 0 to bannerViews.size() - 1 are ignored. Example: moving from page 0
		// to 2 disables dot 2, re-enables dot 0 and sets currentPage to 2.
		if (position >= 0 && position <= this.bannerViews.size() - 1) {
			if (this.currentPage != position) {
				this.dots[position].setEnabled(false);
				this.dots[this.currentPage].setEnabled(true);
				this.currentPage = position;
			}
		}

	}
	
	private void bindRefreshMenu() {
		if (this.refreshItem != null) {
			this.refreshItem.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
				@Override
				public boolean onMenuItemClick(MenuItem menu) {
					
					// Refresh is refused while no categories are loaded; returning false leaves
					// the click unhandled.
					if(categories.size() == 0 ){
						return false;
					}
					return refreshData();
				}
			});
		}
	}
	

	/**
	 * Shows progress on the menu item and loading view, clears the dots and all four shared lists
	 * in place, then reloads; clearing first stops the tasks from appending onto stale entries.
	 * Needs refreshItem, which is set only once the options menu exists.
	 */
	private boolean refreshData() {
		this.refreshItem.setActionView(R.layout.custom_indeterminate_progress_action);
		AppUtils.showLoading(loadingCompound);
		this.dotsLayout.removeAllViews();
		this.categories.clear();
		this.bannerLinks.clear();
		this.bannerPageNames.clear();
		this.bannerViews.clear();
		this.bannerAdapter.notifyDataSetChanged();
		this.loadCategories();
		return true;
	}
	

	
	private void bindGridClick() {
		categoryGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// The grid position indexes categories directly; its provideUrl value becomes the
				// listing search term.
				String term = categories.get(position).provideUrl();
				Intent intent = new Intent(self(),ParkListingActivity.class);
				intent.putExtra("term", term);
				startActivity(intent);
			}
		});
	}

	
	/**
	 * Compares the server's category flag with the stored one: a match rebuilds the grid from the
	 * PARK_CATEGORY cache, any difference starts SubCategoryTask for fresh data.
	 */
	private class ParkCategoryTask extends HttpRequestTask {

		@Override
		protected void onPreExecute() {
		
		}

		@Override
		protected void onResponse(ApiResponse response) {
			if (response != null) {
				JSONObject obj = response.getBody();
				if (response.getStatusCode() == 200) {
					
					try {
						categoryFlag = obj.getString("results");
						SharedPreferences settings1 = getSharedPreferences("cache_module_park_category",Context.MODE_PRIVATE);
						String getFlag = settings1.getString("flag", "");
						if(!getFlag.equals(categoryFlag)){
							subCategoryTask = new SubCategoryTask();
							// Uses the coordinates resolved in onCreate.
							subCategoryTask.setUrl(appHelper.getNearbyUrl(latitude,longitude));
							AppUtils.prepareRequest(subCategoryTask, self(), appInfo);
							subCategoryTask.start2();
						}else{
							// get data from previous search
							SharedPreferences settings = getSharedPreferences("PARK_CATEGORY",Context.MODE_PRIVATE);
							String categorydata = settings.getString("PARK_CATEGORY", "");
							JSONArray objArray = new JSONArray(categorydata);
							if(!categorydata.equals("")){
								for (int i = 0; i < objArray.length(); i++) {
									JSONObject jsonObj = objArray.getJSONObject(i);
									String name = jsonObj.getString("name");
									if(name.contains("NParks")){
										name = name.substring(7);
									}
									Reward storeCategory = new Reward(name,jsonObj.getString("icon_url"),null);
									categories.add(storeCategory);
								}
								AppUtils.hideLoading(loadingCompound);
								if (refreshItem != null) {
									refreshItem.setActionView(null);
								}

								categoryAdapter.notifyDataSetChanged();
							}
						}
					} catch (JSONException e) {
						e. printStackTrace();
					}	
				} else {
					// Non-200 and null responses both hide the loading view and stop the refresh
					// indicator, differing only in the error shown.
					AppUtils.hideLoading(loadingCompound);
					loadingCompound.showUnknownError();
					if (refreshItem != null) {
						refreshItem.setActionView(null);
					}
				}
			} else {
				AppUtils.hideLoading(loadingCompound);
				loadingCompound.showNetworkError();
				if (refreshItem != null) {
					refreshItem.setActionView(null);
				}
			}
		}

		@Override
		protected void onPostExecute(Object result) {
			onResponse((ApiResponse) result);
		}

	}
	
}
