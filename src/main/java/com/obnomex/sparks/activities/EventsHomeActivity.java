/*
 * Shows a grid of event categories with a swipeable banner strip above it, plus buttons and search
 * that open listing, map and search screens. Creation starts two independent requests: a
 * cache-flag check and a banner request near the user's coordinates. When the server flag matches
 * the stored one, categories are rebuilt from the JSON text saved in preferences. Otherwise
 * EventsFetchTask downloads them, saves the text, then saves the flag. Both category paths put an
 * "All Events" entry at index 0 and copy the rest into selectedCategories. Other screens receive
 * that list as their filter. BannerTask refills the banner lists the pager adapter shares and
 * rebuilds the page-indicator dots.
 */
package com.obnomex.sparks.activities;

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
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.widget.SearchView;
import com.obnomex.customviews.AdsControlLayout;
import com.obnomex.customviews.LoadingCompound;
import com.obnomex.helpers.AppUtils;
import com.obnomex.helpers.HttpRequestTask;
import com.obnomex.helpers.ImageLoader;
import com.obnomex.helpers.ImageUtils;
import com.obnomex.sparks.R;
import com.obnomex.sparks.adapters.DetailPagerAdapter;
import com.obnomex.sparks.adapters.ParkGridAdapter2;
import com.obnomex.sparks.models.ApiResponse;
import com.obnomex.sparks.models.Reward;
import com.obnomex.sparks.models.Store;
import com.obnomex.sparks.generics.SensorActivity;

import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import roboguice.inject.InjectResource;
import roboguice.inject.InjectView;

public class EventsHomeActivity extends SensorActivity implements ViewPager.OnPageChangeListener {

	@InjectView(R.id.GridViewNParkPOIHome)
	private GridView eventsGrid;

	@InjectView(R.id.adsControlNParkPOIHome)
	private AdsControlLayout adsControl;

	@InjectView(R.id.loadingCompoundNParkPOIHome)
	private LoadingCompound loadingView;

	@InjectView(R.id.buttonNearby)
	private Button nearbyButton;

	@InjectView(R.id.buttonMap)
	private Button mapButton;

	@InjectResource(R.string.sparksUpcomingEvents)
	private String upcomingEventsTitle;

	@InjectResource(R.string.sparksSearchEvents)
	private String searchHint;

	private ParkGridAdapter2 categoryAdapter;
	private EventsFetchTask eventsFetchTask;
	private BannerTask bannerTask;

	/**
	 * One dot per banner; the disabled dot marks the page currently shown.
	 */
	private ImageView[] bannerDots;
	private int currentBannerIndex;
	private ViewPager bannerPager;
	private DetailPagerAdapter bannerAdapter;
	private LinearLayout bannerDotsContainer;
	private ImageLoader imageLoader;

	/**
	 * Overwritten in onCreate from intent extras or orientationHelper.
	 */
	private double userLatitude = -0.00000001;
	private double userLongitude = -0.00000001;

	private String categoriesFlag;
	private ArrayList<LinkedHashMap<String, Object>> eventItems = new ArrayList<LinkedHashMap<String, Object>>();
	/**
	 * Holds the "All Events" entry at index 0 followed by fetched categories, so grid position i
	 * maps straight to index i.
	 */
	private ArrayList<Reward> categoryItems = new ArrayList<Reward>();
	private List<View> bannerViews = new ArrayList<View>();
	ArrayList<Store> stores = new ArrayList<Store>();
	/**
	 * categoryItems without its first entry; passed to listing and map screens as the category
	 * filter.
	 */
	ArrayList<Reward> selectedCategories = new ArrayList<Reward>();
	private List<String> bannerLinks = new ArrayList<String>();
	private List<String> bannerPageNames = new ArrayList<String>();

	private void setActiveBanner(int pos) {
		// Ignores out-of-range or unchanged positions. Example: three banners, current 0, page 2
		// selected: dot 2 is disabled, dot 0 enabled, and current becomes 2.
		if (pos >= 0 && pos <= bannerViews.size() - 1 && currentBannerIndex != pos) {
			bannerDots[pos].setEnabled(false);
			bannerDots[currentBannerIndex].setEnabled(true);
			currentBannerIndex = pos;
		}
	}

	private void setupNearbyButton() {
		nearbyButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = new Intent(EventsHomeActivity.this, EventsListingActivity.class);
				intent.putExtra("id", 0);
				intent.putExtra("name", "Nearby");
				intent.putParcelableArrayListExtra("CategoriesList", selectedCategories);
				startActivity(intent);
			}
		});
	}

	private void setupMapButton() {
		mapButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = new Intent(EventsHomeActivity.this, MapActivity.class);
				intent.putParcelableArrayListExtra("CategoriesList", selectedCategories);
				intent.putExtra("isCategory", true);
				intent.putExtra("IsHomeMap", true);
				intent.putExtra("from", "Event");
				startActivity(intent);

			}
		});
	}

	private void setupViews() {
		bannerDotsContainer = (LinearLayout) findViewById(R.id.ll);
		bannerPager = (ViewPager) findViewById(R.id.viewpager);
		// The adapter shares the three banner lists, and BannerTask refills them in place before
		// notifying it. Replacing the lists instead would leave the adapter holding the old ones.
		bannerAdapter = new DetailPagerAdapter(bannerViews, self(), bannerLinks, bannerPageNames);
		bannerPager.setAdapter(bannerAdapter);
		bannerPager.setOnPageChangeListener(this);
		bannerPager.setFocusable(true);
		bannerPager.setFocusableInTouchMode(true);
		bannerPager.requestFocus();
	}

	private void setupLoadingRetry() {
		loadingView.setOnStartLoadingListener(new LoadingCompound.OnStartLoadingListener() {

			@Override
			public void onStartLoading() {
				// The retry action clears the grid and starts the cache check and banner request
				// again.
				reloadCategories();

			}
		});
	}

	private void loadCategories() {

		// The flag request names the category cache module; its reply decides between cached and
		// fresh categories.
		CategoryCacheTask task = new CategoryCacheTask();
		task.setUrl(appHelper.getCacheFlagUrl());
		task.setMethod("GET");
		task.addQueryParam("module_name", "cache_module_event_category");
		AppUtils.prepareRequest(task, self(), appInfo);
		task.start2();

		bannerTask = new BannerTask();
		bannerTask.setUrl(appHelper.getBannersUrl());
		bannerTask.addQueryParam("near", getCoordinates());
		bannerTask.addQueryParam("pagename", "Events");
		AppUtils.prepareRequest(bannerTask, self(), appInfo);
		bannerTask.start2();
	}

	private void setupListClick() {
		this.eventsGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> adapterView, View view, int position, long rowId) {
				// Position 0 is the "All Events" entry; it opens the upcoming-events listing
				// filtered by every selected category.
				if (position == 0) {

					Intent intent = new Intent(EventsHomeActivity.this, EventsListingActivity.class);
					intent.putExtra("id", 0);
					intent.putExtra("name", upcomingEventsTitle);
					intent.putParcelableArrayListExtra("CategoriesList", selectedCategories);
					startActivity(intent);

				} else {
					Reward item = categoryItems.get(position);
					String id = item.getCode();
					String name = item.provideUrl();
					// Entries without a code or provideUrl value are ignored; the code must parse
					// as an int or parseInt throws NumberFormatException.
					if (id != null && name != null) {
						Intent intent = new Intent(EventsHomeActivity.this, EventsListingActivity.class);
						intent.putExtra("id", Integer.parseInt(id));
						intent.putExtra("name", name);
						startActivity(intent);
					}
				}
			}
		});

	}

	protected void reloadCategories() {
		eventItems.clear();
		categoryItems.clear();
		// Notifying after clearing empties the grid before new data arrives.
		categoryAdapter.notifyDataSetChanged();
		loadCategories();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_npark_poi_home);

		// getDoubleExtra returns -1 when an extra is absent; if either coordinate is missing, both
		// come from orientationHelper.
		userLatitude = getIntent().getDoubleExtra("lat", -1);
		userLongitude = getIntent().getDoubleExtra("lon", -1);

		if (userLatitude == -1 || userLongitude == -1) {
			userLatitude = orientationHelper.getLatitude();
			userLongitude = orientationHelper.getLongitude();
		}

		imageLoader = new ImageLoader(BitmapFactory.decodeResource(getResources(),
				R.drawable.ic_park_list_placeholder));
		// Must precede loadCategories, since BannerTask's response uses bannerDotsContainer and
		// bannerAdapter.
		setupViews();

		categoryAdapter = new ParkGridAdapter2(this, R.id.textViewCell, categoryItems, eventsGrid);
		eventsGrid.setAdapter(categoryAdapter);

		loadCategories();
		setupListClick();
		setupLoadingRetry();
		setupNearbyButton();
		setupMapButton();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {

		getSupportMenuInflater().inflate(R.menu.menu_search, menu);

		if (menu.findItem(R.id.menu_search) != null) {

			final SearchView searchView = (SearchView) menu.findItem(R.id.menu_search).getActionView();
			ImageUtils.styleSearchView(searchView);
			// customize search hint
			searchView.setQueryHint(searchHint);

			searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {

				@Override
				public boolean onQueryTextSubmit(String term) {

					ImageUtils.hideKeyboard(searchView);

					// open search results
					Intent intent = new Intent(EventsHomeActivity.this, SearchActivity.class);
					intent.putExtra("term", term);
					intent.putExtra("type", 6);
					startActivity(intent);

					return true;
				}

				@Override
				public boolean onQueryTextChange(String query) {
					// Returning false leaves text changes to default handling; only a submit opens
					// results.
					return false;
				}
			});
		}

		return true;
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Both requests are cancelled so their responses don't update a destroyed screen.
		if (eventsFetchTask != null) {
			eventsFetchTask.cancel(true);
		}

		if (bannerTask != null) {
			bannerTask.cancel(true);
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
		setActiveBanner(arg0);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Ads reload on every resume with the current coordinates.
		adsControl.loadAds(getCoordinates(), AppUtils.getAdsParams(self()));
	}

	@Override
	public void onStart() {
		super.onStart();
		AppUtils.trackScreen(this, "Event Category Listing");

	}

	private class CategoryCacheTask extends HttpRequestTask {

		@Override
		protected void onPreExecute() {

		}

		@Override
		protected void onPostExecute(final Object param) {
			onResponse((ApiResponse) param);
		}

		@Override
		protected void onResponse(ApiResponse response) {
			if (response != null) {
				JSONObject body = response.getBody();
				if (response.getStatusCode() == HttpURLConnection.HTTP_OK) {
					try {
						boolean isNew = true;
						// Kept in a field so EventsFetchTask can store it after a successful
						// fetch.
						categoriesFlag = body.getString("results");
						SharedPreferences pref = getSharedPreferences("cache_module_event_category",
								Context.MODE_PRIVATE);
						String flag = pref.getString("flag", "");
						// A stored flag equal to the server's means the cached category list is
						// current.
						if (flag.equals(categoriesFlag))
							isNew = false;

						if (isNew) {
							eventsFetchTask = new EventsFetchTask();
							eventsFetchTask.setUrl(appHelper.getEventCategoriesUrl());
							AppUtils.prepareRequest(eventsFetchTask, self(), appInfo);
							eventsFetchTask.start2();
						} else {
							// Rebuilds the same list EventsFetchTask would, from the array text it
							// saved, without showing the loading view.
							SharedPreferences sharp = getSharedPreferences("EVENTS_CATEGORY", Context.MODE_PRIVATE);
							String categories = sharp.getString("EVENTS_CATEGORY", "");
							if (!categories.equals("")) {
								Reward reward;
								Reward rw = new Reward("All Events", null, null);
								categoryItems.add(rw);
								JSONArray result = new JSONArray(categories);
								for (int i = 0; i < result.length(); i++) {

									JSONObject jsonObject = result.getJSONObject(i);
									String prtyName = jsonObject.getString("name");
									// Names containing the marker lose their first seven
									// characters, e.g. a six-letter prefix plus a space is removed
									// from the front.
									if (prtyName.contains("NParks"))
										prtyName = prtyName.substring(7);
									reward = new Reward(prtyName, jsonObject.getString("icon_url"),
											jsonObject.getString("id"));
									categoryItems.add(reward);
								}

								AppUtils.hideLoading(loadingView);

								categoryAdapter.notifyDataSetChanged();

								selectedCategories = new ArrayList<Reward>();
								// Starts at 1 to skip the "All Events" entry.
								for (int j = 1; j < categoryItems.size(); j++) {
									Reward reward2 = categoryItems.get(j);
									selectedCategories.add(reward2);
								}
							}
						}

					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
			}
		}
	}

	// get list of event categories
	private class EventsFetchTask extends HttpRequestTask {

		@Override
		protected void onPreExecute() {
			AppUtils.showLoading(loadingView);
		}

		@Override
		protected void onPostExecute(final Object param) {
			onResponse((ApiResponse) param);
		}

		@Override
		protected void onResponse(ApiResponse response) {
			AppUtils.hideLoading(loadingView);
			// A cancelled fetch only hides the loading view and leaves the lists untouched.
			if (!isCancelled()) {
				if (response != null) {
					JSONObject body = response.getBody();
					if (response.getStatusCode() == HttpURLConnection.HTTP_OK) {
						try {

							Reward reward;
							Reward rw = new Reward("All Events", null, null);
							categoryItems.add(rw);
							JSONArray items = body.getJSONArray("results");

							for (int i = 0; i < items.length(); i++) {

								JSONObject item = items.getJSONObject(i);

								String prtyName = item.getString("name");
								if (prtyName.contains("NParks"))
									prtyName = prtyName.substring(7);
								reward = new Reward(prtyName, item.getString("icon_url"),
										item.getString("id"));
								categoryItems.add(reward);
							}

							// The raw results array is saved as text for the cached path in
							// CategoryCacheTask.
							boolean add = getSharedPreferences("EVENTS_CATEGORY", Context.MODE_PRIVATE).edit()
									.putString("EVENTS_CATEGORY", items.toString()).commit();

							// The flag is written only after the category text commits, so the
							// flag is never recorded without the list it describes.
							if (add) {
								getSharedPreferences("cache_module_event_category", Context.MODE_PRIVATE).edit()
										.putString("flag", categoriesFlag).commit();
							}

							categoryAdapter.notifyDataSetChanged();

							selectedCategories = new ArrayList<Reward>();
							// Starts at 1 to skip the "All Events" entry.
							for (int i = 1; i < categoryItems.size(); i++) {
								Reward reward2 = categoryItems.get(i);
								selectedCategories.add(reward2);
							}

						} catch (JSONException e) {
							// Malformed JSON shows a generic error; the loading view's retry calls
							// reloadCategories.
							loadingView.showUnknownError();
							e.printStackTrace();
						}
					} else {
						// Non-200 replies are read for a message field; without one, the generic
						// error shows.
						try {
							String message = body.getString("message");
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

	private class BannerTask extends HttpRequestTask {

		@Override
		protected void onPreExecute() {

		}

		@Override
		protected void onPostExecute(final Object param) {
			onResponse((ApiResponse) param);
		}

		@Override
		protected void onResponse(ApiResponse response) {
			if (response != null) {
				JSONObject body = response.getBody();
				if (response.getStatusCode() == HttpURLConnection.HTTP_OK) {
					try {
						JSONArray items = body.getJSONArray("results");
						// Lists and dots are cleared first so a reload replaces banners rather
						// than appending to them.
						bannerViews.clear();
						bannerLinks.clear();
						bannerPageNames.clear();
						bannerDotsContainer.removeAllViews();
						// Sized to the result count; each loop pass fills its own slot.
						bannerDots = new ImageView[items.length()];

						for (int i = 0; i < items.length(); i++) {
							// Banner Page indicator
							ImageView imageView = new ImageView(self());
							imageView.setImageResource(R.drawable.dot);
							LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
									LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
							layoutParams.setMargins(0, 0, 15, 0); // Left, Top, Right, Bottom
							bannerDotsContainer.addView(imageView, layoutParams);
							bannerDots[i] = imageView;

							// Load all banner photos
							JSONObject item = (JSONObject) items.get(i);
							View convertView = LayoutInflater.from(EventsHomeActivity.this).inflate(
									R.layout.view_banners, null);
							TextView vwTextView = (TextView) convertView.findViewById(R.id.textViewCell);
							ImageView imageViewCell = (ImageView) convertView.findViewById(R.id.imageViewCell);

							// link and LinkPageName are read with getString, so an item lacking
							// either ends the loop through JSONException; title and photo are
							// optional.
							bannerLinks.add(item.getString("link"));
							bannerPageNames.add(item.getString("LinkPageName"));

							if (!item.isNull("title"))
								vwTextView.setText(item.getString("title"));

							if (!item.isNull("photo")) {
								// Banner photo
								String photo = item.getString("photo");
								// Empty photo strings skip the download and leave the cell's image
								// as inflated.
								if (photo.length() > 0)
									imageLoader.downloadAsync(photo, imageViewCell, 0, 0);
							}

							bannerViews.add(convertView);
						}

						// Resets to the first page and marks its dot active; with no results there
						// is no dot to disable.
						currentBannerIndex = 0;
						if (bannerDots.length > 0) {
							bannerDots[currentBannerIndex].setEnabled(false);
						}

						bannerAdapter.notifyDataSetChanged();

					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
			}
		}
	}
}
