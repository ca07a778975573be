/*
 * Builds a home screen with a swipeable banner strip, a grid of categories and buttons that open a
 * nearby listing or a map. Each load sends two requests: a banner request, which adds one page
 * view and one indicator dot per banner, and a cache-check request, which returns a flag to
 * compare with a stored flag. A matching flag makes the categories come from JSON kept in shared
 * preferences. A different flag starts a remote request that stores fresh JSON and then the new
 * flag. The names, ids and categories lists grow in step, so one grid position indexes all three.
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
import com.obnomex.helpers.JsonParser;
import com.obnomex.sparks.R;
import com.obnomex.sparks.adapters.DetailPagerAdapter;
import com.obnomex.sparks.adapters.SingleParkAdapter;
import com.obnomex.sparks.generics.SensorActivity;
import com.obnomex.sparks.models.ApiResponse;
import com.obnomex.sparks.models.Polygon2;
import com.obnomex.sparks.models.Reward;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import roboguice.inject.InjectResource;
import roboguice.inject.InjectView;

public class PCNHomeActivity extends SensorActivity implements ViewPager.OnPageChangeListener
{
	
	@InjectView(R.id.GridViewNParkPOIHome)
	private ConstantGridView gridView;
	@InjectView(R.id.adsControlNParkPOIHome)
	private AdsControlLayout adsControl;
	@InjectView(R.id.loadingCompoundNParkPOIHome)
	private LoadingCompound loadingCompound;
	@InjectView(R.id.buttonNearby)
	private Button nearbyButton;
	@InjectView(R.id.buttonMap)
	private Button mapButton;
	@InjectResource(R.string.sparksSearchPCN)
	private String searchHint;
	private MenuItem refreshItem;
	/**
	 * Flag returned by the latest cache check; PcnRemoteLoader writes it to preferences only after
	 * the fetched JSON has been stored.
	 */
	private String cacheFlag;

	//adapters
	private SingleParkAdapter adapter;
	private BannerLoader bannerLoader;
	/**
	 * The only request cancelled in onDestroy; it stays null when the categories come from the
	 * stored copy.
	 */
	private PcnRemoteLoader remoteLoader;

	//banner-related
	private ViewPager viewPager;
	private LinearLayout dotsLayout;
	private DetailPagerAdapter bannerAdapter;
	/**
	 * One indicator dot per banner, rebuilt by BannerLoader; the disabled dot marks the banner on
	 * screen.
	 */
	private ImageView[] dots;
	private List<View> bannerViews = new ArrayList<View>();	
	private ImageLoader imageLoader;
	/**
	 * Index of the banner whose dot is disabled; reset to 0 each time banners load.
	 */
	private int currentPage;

	//cat list
	ArrayList<Reward> categories = new ArrayList<Reward>();
	/**
	 * Banner link targets and page names, kept index-aligned with bannerViews and given to the
	 * pager adapter.
	 */
	private List<String> links = new ArrayList<String>();
	private List<String> linkPageNames = new ArrayList<String>();
	/**
	 * Category names and ids, filled in the same order as categories, so a grid position addresses
	 * all three.
	 */
	private ArrayList<String> names = new ArrayList<String>();
	private ArrayList<String> ids = new ArrayList<String>();


	//pcn
	public ArrayList<Polygon2> pcnLines = new ArrayList<Polygon2>();

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_npark_poi_home); 

		// Placeholder bitmap shown in banner images until their downloads finish.
		imageLoader = new ImageLoader(BitmapFactory.decodeResource(getResources(), R.drawable.ic_park_list_placeholder));

		//setup banners
		setupViewPager();

		//setup grid
		adapter = new SingleParkAdapter(PCNHomeActivity.this, R.id.textViewCell, categories, gridView);
		gridView.setAdapter(adapter);

		//setup loading compound
		loadingCompound.setOnRetryListener(new LoadingCompound.OnRetryListener()
		{
			public void onRetry()
			{
				refresh();
			}
		});

		// Runs after the pager and grid adapters exist, because its responses fill the lists those
		// adapters display.
		loadData();
		setupGridClicks();
		setupNearbyButton();
		setupMapButton();
	}
	
	/*
	 *setup banner
	 */
	private void selectPage(int pageIndex)
	{
		// Positions outside the loaded banners are ignored. With currentPage 0 and pageIndex 2,
		// dot 2 is disabled, dot 0 is enabled again and currentPage becomes 2. Selecting the page
		// already shown changes nothing.
		if(pageIndex >= 0 && pageIndex <= this.bannerViews.size()-1)
		{

			if(this.currentPage != pageIndex)
			{
				this.dots[pageIndex].setEnabled(false);
				this.dots[this.currentPage].setEnabled(true);
				this.currentPage = pageIndex;
			}
		}
	}

	private void setupNearbyButton()
	{
		nearbyButton.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View arg0)
			{
				Intent intent = new Intent(PCNHomeActivity.this, PCNAccessPointListingActivity.class);
				startActivity(intent);
			}
		});
	}

	private void setupMapButton()
	{
		mapButton.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View arg0)
			{
				Intent intent = new Intent(PCNHomeActivity.this, MapActivity.class);
				intent.putExtra("IsHomeMap", true);
				intent.putExtra("from", "PCN");
				// Passes the categories loaded so far, which is an empty list if no load has
				// finished yet.
				intent.putParcelableArrayListExtra("CategoriesList", categories);
				intent.putExtra("isCategory", true);
				intent.putExtra("from_status", "pcn_list");
				startActivity(intent);
			}
		});
	}

	private void setupViewPager()
	{
		dotsLayout = (LinearLayout) findViewById(R.id.ll);
		viewPager = (ViewPager)findViewById(R.id.viewpager);
		bannerAdapter = new DetailPagerAdapter(bannerViews, self(), links, linkPageNames);
		viewPager.setAdapter(bannerAdapter);
		viewPager.setOnPageChangeListener(this);

		//focus
		viewPager.setFocusable(true);
		viewPager.setFocusableInTouchMode(true);
		viewPager.requestFocus();
	}

	private void setupGridClicks()
	{
		gridView.setOnItemClickListener(new AdapterView.OnItemClickListener()
		{
			public void onItemClick(AdapterView<?> parent, View arg1, int pos, long arg3)
			{
				// pos indexes names and ids, which are filled in the same order as the grid's
				// categories.
				String gname = names.get(pos);
				String fname = ids.get(pos);

				Intent intent = new Intent(PCNHomeActivity.this, PCNListingActivity.class);

				intent.putExtra("id", fname);
				intent.putExtra("term", gname);
				startActivity(intent);

			}        					
		});
	}

	/* 
	 * data loading
	 */
	
	private void loadData()
	{
		PcnCacheLoader cacheLoader = new PcnCacheLoader();
		// The cache check decides whether categories come from stored JSON or from a new remote
		// request; see PcnCacheLoader.
		cacheLoader.setUrl(appHelper.getCacheCheckUrl());
		cacheLoader.setMethod("GET");
		cacheLoader.addQueryParam("module_name", "cache_module_key_pcn");
		AppUtils.prepareRequest(cacheLoader, self(), appInfo);
		cacheLoader.start2();

		bannerLoader = new BannerLoader();
		bannerLoader.setUrl(appHelper.getBannersUrl());
		// Banners are requested for the current coordinates and the PCN page, separately from the
		// category load.
		bannerLoader.addQueryParam("near", getCoordinates());
		bannerLoader.addQueryParam("pagename", "PCN");
		AppUtils.prepareRequest(bannerLoader, self(), appInfo);
		bannerLoader.start2();

		System.out.println("this.getNear()  " + getCoordinates());
	}

	private void setupRefreshItem()
	{
		if(refreshItem != null)
		{
			refreshItem.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener()
			{
				public boolean onMenuItemClick(MenuItem menuItem)
				{
					// Refresh from the menu is refused while no categories are loaded.
					if(names.size() == 0 || ids.size() == 0)
					{
						return false;
					}
					return refresh();
				}
			});
		}
	}

	protected boolean refresh()
	{
		refreshItem.setActionView(R.layout.custom_indeterminate_progress_action);
		// Everything the loaders append to is cleared first; otherwise a reload would add every
		// category, line, banner and dot a second time. The spinner set above is cleared by
		// whichever loader ends the category load.
		names.clear();
		ids.clear();
		categories.clear();
		pcnLines.clear();
		links.clear();
		linkPageNames.clear();
		bannerViews.clear();
		// The pager is told after its views are removed, so it stops showing pages that no longer
		// exist.
		bannerAdapter.notifyDataSetChanged();
		dotsLayout.removeAllViews();
		AppUtils.showLoading(loadingCompound);
		loadData();
		return true;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		getSupportMenuInflater().inflate(R.menu.menu_pcn_category, menu);

		if(menu.findItem(R.id.menu_search) != null) 
		{

			final SearchView searchView = (SearchView)menu.findItem(R.id.menu_search).getActionView();
			ImageUtils.styleSearchView((View) searchView);
			searchView.setQueryHint(searchHint);
			searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener()
			{

				public boolean onQueryTextSubmit(String query)
				{
					ImageUtils.hideKeyboard(searchView);
					Intent intent = new Intent(PCNHomeActivity.this, SearchActivity.class);
					intent.putExtra("term", query);
					// The search screen is opened with type 2 and the submitted text as its term.
					intent.putExtra("type", 2);
					startActivity(intent);
					return true;
				}

				public boolean onQueryTextChange(String newText)
				{
					return false;
				}
			});
		}

		if(menu.findItem(R.id.menu_refresh) != null)
		{
			// Kept so the loaders can remove the progress view when a category load ends.
			refreshItem = menu.findItem(R.id.menu_refresh);
			setupRefreshItem();
		}
		return true;
	}

	/*
	 * lifecycle-related
	 */

	public void onDestroy()
	{
		super.onDestroy();

		if(remoteLoader != null)
		{
			// Only the category request is cancelled; PcnRemoteLoader checks isCancelled after it
			// resets its loading views.
			remoteLoader.cancel(true);
		}
	}

	public boolean onOptionsItemSelected(MenuItem item)
	{
		boolean handled = true;

		switch(item.getItemId())
		{

		case R.id.menu_map_view:

			Intent intent = new Intent(this, MapActivity.class);
			intent.putExtra("IsHomeMap", true);
			intent.putExtra("from", "PCN");
			intent.putParcelableArrayListExtra("CategoriesList", categories);
			intent.putExtra("isCategory", true);
			intent.putExtra("from_status", "pcn_list");
			startActivity(intent);

			break;
		case R.id.menu_refresh:
			// The refresh itself runs in the click listener set in setupRefreshItem; this case
			// only reports the item as handled.
			handled = true;
			break;
		default:

			handled = super.onOptionsItemSelected(item);
			break;
		}
		return handled;
	}

	public void onPageScrollStateChanged(int arg0) 
	{	

	}

	public void onPageScrolled(int arg0, float arg1, int arg2) 
	{

	}

	public void onPageSelected(int position) 
	{
		// Keeps the dots in step with the page the user swiped to.
		selectPage(position);
	}

	public void onResume()
	{
		super.onResume();

		//set up ads
		adsControl.loadAds(getCoordinates(), AppUtils.getAdsParams((Context) self()));
		adsControl.setActivityHandler(this);
	}

	@Override
	public void onStart() 
	{
		super.onStart();
		//analytics
		AppUtils.trackScreen(this, "PCN Loop Listing");
	}

	/*
	 * handlers and loaders
	 */
	
	private class BannerLoader extends HttpRequestTask
	{

		protected void onPreExecute()
		{

		}

		@Override
		protected void onResponse(ApiResponse apiResponse)
		{
			// A missing response leaves the banner strip empty and shows no error, unlike the
			// category loaders.
			if(apiResponse == null)
			{
				return;
			}
			JSONObject object = apiResponse.getBody();
			if(apiResponse.getStatusCode() == 200)
			{
				try
				{
					JSONArray array = object.getJSONArray("results");
					// Sized to the result count, so dot i and banner view i share an index.
					dots = new ImageView[array.length()];

					for (int i = 0; i < array.length(); i++)
					{
						ImageView dot = new ImageView(self());
						dot.setImageResource(R.drawable.dot);

						LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
						params.setMargins(0, 0, 15, 0);
						dotsLayout.addView(dot, params);

						dots[i] = dot;

						JSONObject banner = (JSONObject) array.get(i);

						View view = LayoutInflater.from(PCNHomeActivity.this).inflate(R.layout.view_banners, null);
						TextView textViewName = (TextView) view.findViewById(R.id.textViewCell);
						ImageView imageView = (ImageView) view.findViewById(R.id.imageViewCell);
						
						// link and LinkPageName must be present. A missing one throws
						// JSONException, and the rest of the loop is skipped.
						links.add(banner.getString("link"));
						linkPageNames.add(banner.getString("LinkPageName"));

						// title and photo are optional, and an empty photo string also skips the
						// image download.
						if(!banner.isNull("title"))
						{
							textViewName.setText(banner.getString("title"));
						}

						if(!banner.isNull("photo"))
						{
							String banner_url = banner.getString("photo");
							if(banner_url.length()>0)
							{
								imageLoader.downloadAsync(banner_url, imageView, 0, 0);
							}
						}

						bannerViews.add(view);		
					}

					// The first banner starts selected, which matches the pager's first page.
					currentPage = 0;
					if(dots.length > 0)
					{
						dots[currentPage].setEnabled(false);
					}
					bannerAdapter.notifyDataSetChanged();

				}
				catch(JSONException e)
				{
					e.printStackTrace();
				}
			}

		}
	}
	
	private class PcnRemoteLoader extends HttpRequestTask
	{

		protected void onPreExecute()
		{
			AppUtils.showLoading(loadingCompound);
		}

		@Override
		protected void onResponse(ApiResponse apiResponse)
		{	
			// Loading and refresh views are reset before the cancel check, so they stop spinning
			// even for a cancelled request.
			AppUtils.hideLoading(loadingCompound);

			//reset refresh
			if(refreshItem != null)
			{
				refreshItem.setActionView(null);
			}

			if(isCancelled())
			{
				return;
			}

			if(apiResponse == null)
			{
				loadingCompound.showNetworkError();
				return;
			}

			JSONObject object = apiResponse.getBody();

			if(apiResponse.getStatusCode() == 200)
			{
				//save to setting
				try
				{
					// The whole response body is stored first, and the new flag is saved only when
					// that commit succeeds, so the flag is not advanced past JSON that failed to
					// save.
					SharedPreferences settings = getSharedPreferences("PCN_DATA", 0);
					SharedPreferences.Editor editor = settings.edit();
					Boolean flagPref = editor.putString("PCN_DATA", object.toString()).commit();

					if(flagPref)
					{
						SharedPreferences settings2 = getSharedPreferences("cache_module_key_pcn", 0);
						SharedPreferences.Editor editor2 = settings2.edit();
						editor2.putString("flag", cacheFlag).commit();
					}

					// Each result adds its id, its name and a Reward built from name and icon_url,
					// keeping the three lists aligned.
					JSONArray array = object.getJSONArray("results");

					for(int i = 0; i < array.length() ; i++)
					{
						JSONObject singlePark = array.getJSONObject(i);
						ids.add(singlePark.getString("id"));
						names.add(singlePark.getString("name"));

						Reward reward = new Reward(singlePark.getString("name"), singlePark.getString("icon_url"), null);
						categories.add(reward);
					}

					adapter.notifyDataSetChanged();


					//pcn line data
					JSONArray PCNLinedataArray = object.optJSONArray("pcn_line_data");

					if(PCNLinedataArray != null)
					{
						for(int i = 0; i < PCNLinedataArray.length(); i++)
						{
							JSONObject singlePCNData = PCNLinedataArray.optJSONObject(i);
							Polygon2 pcnPolygon = JsonParser.parsePcnLine(singlePCNData);
							pcnLines.add(pcnPolygon);
						}
					}
				}
				catch(JSONException e)
				{
					loadingCompound.showUnknownError();
					e.printStackTrace();
				}

			}
			else
			{
				try
				{
					// A non-200 response shows the server's message; a body without a message
					// falls through to the unknown-error view.
					String message = object.getString("message");
					loadingCompound.showMessage(null, message);
					return;

				}
				catch(JSONException e)
				{
					loadingCompound.showUnknownError();
					e.printStackTrace();
				}			
			}
		}
	}

	private class PcnCacheLoader extends HttpRequestTask
	{
		protected void onPreExecute()
		{

		}

		@Override
		protected void onResponse(ApiResponse apiResponse)
		{	
			if(apiResponse == null)
			{
				AppUtils.hideLoading(loadingCompound);
				if(refreshItem != null)
				{
					refreshItem.setActionView(null);
				}
				loadingCompound.showNetworkError();
				return;
			}
			JSONObject object = apiResponse.getBody();
			if(apiResponse.getStatusCode() == 200)
			{
				try
				{
					// results holds the server's current cache flag. It is kept in cacheFlag so
					// PcnRemoteLoader can store it after saving fresh data.
					String moduleFlagcAcheCheck = object.getString("results");
					cacheFlag = moduleFlagcAcheCheck;

					SharedPreferences sharedPreferences = getSharedPreferences("cache_module_key_pcn", 0);

					String moduleFlag = sharedPreferences.getString("flag", "");

					// For example, a stored flag "a" and a server flag "b" start a remote fetch,
					// while equal flags read the stored JSON instead.
					if(!moduleFlag.equals(moduleFlagcAcheCheck))
					{
						remoteLoader = new PcnRemoteLoader();
						remoteLoader.setUrl(appHelper.getPcnCategoriesUrl());
						AppUtils.prepareRequest(remoteLoader, self(), appInfo);
						remoteLoader.start2();
					}
					else
					{
						SharedPreferences sharedPreference = getSharedPreferences("PCN_DATA", 0);
						String StringJsonObject = sharedPreference.getString("PCN_DATA", "");

						// The stored body is parsed the same way PcnRemoteLoader parses a fresh
						// one, and loading views are cleared only after the lists are filled.
						if(!StringJsonObject.equals(""))
						{
							JSONObject jsonObject = new JSONObject(StringJsonObject);
							JSONArray array = jsonObject.getJSONArray("results");

							for(int i = 0; i < array.length() ; i++)
							{
								JSONObject singlePark = array.getJSONObject(i);
								ids.add(singlePark.getString("id"));
								names.add(singlePark.getString("name"));

								Reward reward = new Reward(singlePark.getString("name"), singlePark.getString("icon_url"), null);
								categories.add(reward);
							}

							AppUtils.hideLoading(loadingCompound);

							//reset refresh
							if(refreshItem != null)
							{
								refreshItem.setActionView(null);
							}

							adapter.notifyDataSetChanged();

							//pcn line data
							JSONArray PCNLinedataArray = jsonObject.optJSONArray("pcn_line_data");

							if(PCNLinedataArray != null)
							{
								for(int i = 0; i < PCNLinedataArray.length(); i++)
								{
									JSONObject singlePCNData = PCNLinedataArray.optJSONObject(i);
									Polygon2 pcnPolygon = JsonParser.parsePcnLine(singlePCNData);
									pcnLines.add(pcnPolygon);
								}
							}
						}
					}

				}
				catch(JSONException e)
				{
					// Drop the stored flag so the next load fetches from the server.
					getSharedPreferences("cache_module_key_pcn", 0).edit().remove("flag").commit();
					AppUtils.hideLoading(loadingCompound);
					if(refreshItem != null)
					{
						refreshItem.setActionView(null);
					}
					loadingCompound.showUnknownError();
					e.printStackTrace();
				}
			}
			else
			{
				// A non-200 cache check ends the load with the unknown-error view.
				AppUtils.hideLoading(loadingCompound);
				if(refreshItem != null)
				{
					refreshItem.setActionView(null);
				}
				loadingCompound.showUnknownError();
			}
		}
	}
}
