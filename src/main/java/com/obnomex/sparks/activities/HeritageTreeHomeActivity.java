/*
 * Shows a header with a banner pager, nearby and map buttons and ads above a list of heritage tree
 * categories grouped by initial letter, plus a side letter index that scrolls the list and briefly
 * shows a floating letter overlay. onResume calls loadHomeData while sortedItems is empty; that
 * starts a banner request if no banner links are held, and always a cache-check request. The cache
 * check compares the server's flag with the one stored in SharedPreferences: on a mismatch
 * CategoryFetchTask downloads every category and saves it, otherwise the saved JSON is parsed.
 * Both paths bucket the items A to Z into sortedItems, size sectionLabels, then build
 * HeritageTreeAdapter, whose constructor fills letterIndexMap and sectionLabels. The overlay is
 * added to the window in onCreate and removed in onDestroy.
 */
package com.obnomex.sparks.activities;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.BitmapFactory;
import android.graphics.PixelFormat;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.view.ViewPager;
import android.text.SpannableString;
import android.text.style.StyleSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.actionbarsherlock.widget.SearchView;
import com.obnomex.customviews.AdsControlLayout;
import com.obnomex.customviews.LoadingCompound;
import com.obnomex.customviews.VerticalListView;
import com.obnomex.helpers.AppUtils;
import com.obnomex.helpers.HttpRequestTask;
import com.obnomex.helpers.ImageLoader;
import com.obnomex.helpers.ImageUtils;
import com.obnomex.sparks.R;
import com.obnomex.sparks.adapters.DetailPagerAdapter;
import com.obnomex.sparks.adapters.LetterListAdapter;
import com.obnomex.sparks.generics.SensorActivity;
import com.obnomex.sparks.models.ApiResponse;
import com.obnomex.sparks.models.Place;
import com.obnomex.sparks.models.Reward;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import roboguice.inject.InjectResource;
import roboguice.inject.InjectView;

public class HeritageTreeHomeActivity extends SensorActivity implements ViewPager.OnPageChangeListener
{
	/**
	 * Index of the banner whose dot is disabled to mark it as current; reset to 0 each time
	 * banners load.
	 */
	private int currentBanner;
	/**
	 * One dot per banner result, created by BannerLoadTask in the same order as bannerViews, so a
	 * page index is also a dot index.
	 */
	private ImageView[] dotViews;

	@Override
	protected boolean shouldListenSensor()
	{
		return true;
	}

	@InjectResource(R.string.sparksSearchHT)
	private String searchHint;
	private Button nearbyButton;
	private Button mapButton;
	/**
	 * Stays null until category data arrives; each load replaces it with a new adapter over
	 * sortedItems.
	 */
	private HeritageTreeAdapter adapter;


	@InjectView(R.id.listViewGenericListing)
	private VerticalListView listView;

	@InjectView(R.id.loadingCompoundGenericListing)
	private LoadingCompound loadingView;

	private AdsControlLayout adsLayout;

	private View headerView;

	/**
	 * Floating letter label attached straight to the window manager; it becomes visible on a
	 * letter tap and is hidden 1.5 s later by hideOverlayRunnable.
	 */
	private TextView overlayText;
	/**
	 * Indexed by position in sortedItems: holds the letter at the first position of each letter
	 * group and null elsewhere. It must be allocated before the adapter constructor writes into
	 * it.
	 */
	private String[] sectionLabels;
	private Handler handler;
	HideOverlayRunnable hideOverlayRunnable;
	private BannerLoadTask bannerTask;
	private ImageLoader imageLoader;

	private LinearLayout bannerContainer;
	private  DetailPagerAdapter bannerAdapter;
	private int page = 1;
	private int pageLimit = 10;
    /**
     * Twenty-six entries, so index 25 is Z; a tap on row p of the letter index reads letters[p],
     * and the grouping loops walk this array in order.
     */
    String[] letters = {
      "A", "B", "C", "D", "E", "F", "G", "H", "I", "J", "K", "L", "M", "N", "O", "P", "Q", "R", "S", "T",
      "U", "V", "W", "X", "Y", "Z" };

	/**
	 * Staging list for parsed categories; grouping moves matching items out of it and into
	 * sortedItems.
	 */
	private ArrayList<Reward> allItems = new ArrayList<Reward>();
    /**
     * Display order of the list; list position p maps to sortedItems.get(p - 1) because position 0
     * is the header.
     */
    private ArrayList<Reward> sortedItems = new ArrayList<Reward>();
  	private ArrayList<Place> banners = new ArrayList<Place>();
    private ViewPager viewPager;
  	/**
  	 * bannerViews, bannerLinks and bannerPageNames are filled in step, one entry per banner, and
  	 * are handed to DetailPagerAdapter by reference, so later additions show up after
  	 * notifyDataSetChanged.
  	 */
  	private List<View> bannerViews = new ArrayList<View>();
                   private	List<String> bannerLinks = new ArrayList<String>();
                   private	List<String> bannerPageNames = new ArrayList<String>();
    private	ListView letterListView;
    /**
     * Maps a letter to the first index of that letter in sortedItems; letters with no entry make a
     * tap on the index do nothing.
     */
    private HashMap<String, Integer> letterIndexMap = new HashMap<String, Integer>();
    /**
     * Flag from the last cache check; CategoryFetchTask persists it only after the category JSON
     * has been saved.
     */
    private String cacheFlag;
    private CategoryFetchTask categoryTask;
	/**
	 * Out-of-range indexes are ignored and re-selecting the current page changes nothing. Moving
	 * from 0 to 2 disables dot 2, re-enables dot 0 and sets currentBanner to 2.
	 */
	private void selectBanner(final int n)
	{
		if (n < 0 || n > bannerViews.size() - 1)
		{
			return;
		}
		if (currentBanner != n)
		{
			dotViews[n].setEnabled(false);
			dotViews[currentBanner].setEnabled(true);
			currentBanner = n;
		}
	}
	/**
	 * Posted with a delay; the letter-tap handler removes any pending copy first, so rapid taps
	 * restart the 1.5 s timer instead of hiding early.
	 */
	private class HideOverlayRunnable implements Runnable
	{


		@Override
		public void run()
		{

				overlayText.setVisibility(View.GONE);
		}

	}
	private void setupNearbyButton()
	{

		// Opens the listing screen with an empty term.
		nearbyButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{

				Intent i =  new Intent(self(),HeritageTreeListingActivity.class);
	            i.putExtra("term","");
	            startActivity(i);
			}
		});
	}

	private void setupMapButton()
	{
		// Opens the map in home mode, passing where the request came from.
		mapButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				Intent i = new Intent(HeritageTreeHomeActivity.this, MapActivity.class);
				i.putExtra("IsHomeMap", true);

				i.putExtra("from", "Heritage Tree");
				i.putExtra("from_status", "place_list");
				startActivity(i);
			}
		});
	}

	/**
	 * The overlay lives in its own window above the activity; FLAG_NOT_TOUCHABLE and
	 * FLAG_NOT_FOCUSABLE let touches and keys pass through to the list beneath. It starts
	 * invisible.
	 */
	private void setupOverlay()
	{
		overlayText = (TextView) LayoutInflater.from(this).inflate(R.layout.overlay, null);
		overlayText.setVisibility(View.INVISIBLE);
		WindowManager.LayoutParams lp = new WindowManager.LayoutParams(WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.TYPE_APPLICATION, WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE | WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
			PixelFormat.TRANSLUCENT);
		WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
		wm.addView(overlayText, lp);
	}

	/**
	 * The buttons, ads, pager and dot row are looked up in the separately inflated header, while
	 * the letter index is in the content view, so setContentView must run first.
	 */
	private void initViews()
	{
		headerView = LayoutInflater.from(this).inflate(R.layout.view_ht_listview_header, null);
		nearbyButton = (Button) headerView.findViewById(R.id.buttonNearby);
		mapButton = (Button) headerView.findViewById(R.id.buttonMap);
		adsLayout = (AdsControlLayout) headerView.findViewById(R.id.AdsControlGenericListing);
		viewPager = (ViewPager)headerView.findViewById(R.id.viewpager);
        letterListView = (ListView) findViewById(R.id.LetterListView);
		letterListView.setAdapter(new LetterListAdapter(this));
		bannerContainer = (LinearLayout)headerView.findViewById(R.id.ll);
		// The banner lists are still empty here; BannerLoadTask fills them later and notifies this
		// adapter.
		bannerAdapter = new DetailPagerAdapter(bannerViews,self(),bannerLinks,bannerPageNames);
		viewPager.setAdapter(bannerAdapter);

		viewPager.setOnPageChangeListener(this);
		viewPager.setFocusable(true);
        viewPager.setFocusableInTouchMode(true);
        viewPager.requestFocus();
	}

	private void loadHomeData()
	{

        // Banners are requested only when none are held, so a resume after a successful load does
        // not duplicate pages; refreshData clears the lists to force a reload.
        if(bannerLinks.size() == 0 ){
           bannerTask = new BannerLoadTask();
           bannerTask.setUrl(appHelper.getBannersUrl());
           bannerTask.addQueryParam("near", getCoordinates());
           bannerTask.addQueryParam("pagename", "Heritage Trees");
           AppUtils.prepareRequest(bannerTask, self(), appInfo);
           bannerTask.start2();
       }

           // The cache check is sent on every call and decides whether categories come from the
           // server or from local storage.
           CacheCheckTask task = new CacheCheckTask();
           task.setUrl(appHelper.getCacheCheckUrl());
           task.setMethod("GET");
           task.addQueryParam("module_name", "cache_module_heritage_tree");
           AppUtils.prepareRequest(task, self(), appInfo);
           task.start2();

	}

	/**
	 * Clears the dot row, the staged items and all banner lists before reloading, so the banner
	 * request in loadHomeData is sent again.
	 */
	protected boolean refreshData()
	{
		AppUtils.showLoading(loadingView);
		bannerContainer.removeAllViews();
		allItems.clear();
		page = 1;
        bannerLinks.clear();
        bannerPageNames.clear();
        bannerViews.clear();
		loadHomeData();
		return true;
	}
	protected void setupListeners()
	{
     letterListView.setOnItemClickListener(new AdapterView.OnItemClickListener(){
     	@Override
     	public void onItemClick(AdapterView<?> parent, View view, int position, long id)
     	{
           // The letter index rows follow the letters array, so the tapped position selects the
           // letter directly.
           String s = letters[position];
            if(letterIndexMap.get(s) != null){
            	// i is the first index of the letter in sortedItems; it picks the overlay label
            	// and is the scroll target.
            	int i = letterIndexMap.get(s);
            	overlayText.setText(sectionLabels[i]);
            	overlayText.setVisibility(View.VISIBLE);
            	handler.removeCallbacks(hideOverlayRunnable);
            	handler.postDelayed(hideOverlayRunnable, 1500);
            	listView.smoothScrollToPositionFromTop(i,0);
              }
     	}

     	});

		listView.setOnItemClickListener(new AdapterView.OnItemClickListener()
		{
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id)
			{

					// Position 0 is the header view, which has no item behind it.
					if (position < 1)
					{
						return;
					}
					// Row 3 maps to sortedItems.get(2); that item's provideUrl value is sent to
					// the listing screen as the search term.
					String s = sortedItems.get(position - 1).provideUrl();
					Intent i = new Intent(self(), HeritageTreeListingActivity.class);
					i.putExtra("term", s);
					startActivity(i);


	        }
        });
    }

  @Override
   public void onCreate(Bundle savedInstanceState)
   {
       super.onCreate(savedInstanceState);
       setContentView(R.layout.activity_heritagetree_home);
       // The placeholder bitmap is handed to the loader for banner thumbnails.
       imageLoader = new ImageLoader(BitmapFactory.decodeResource(getResources(), R.drawable.ic_park_list_placeholder));
       initViews();
       setupListeners();
       // adapter is still null at this point; a populated one is set once category data is parsed.
       listView.setAdapter(adapter);
       listView.addHeaderView(headerView);
       handler = new Handler();
       hideOverlayRunnable = new HideOverlayRunnable();
       setupOverlay();
       // A retry switches to the retry view and reruns the full load.
       loadingView.setOnRetryListener(new LoadingCompound.OnRetryListener()
       {
           @Override
           public void onRetry()
           {


               loadingView.showRetryView();
               refreshData();
           }
       });

       setupNearbyButton();
       setupMapButton();

	}
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {

       // The search box only acts on submit; text changes return false and are left to the default
       // handling.
       getSupportMenuInflater().inflate(R.menu.menu_search, menu);
       if(menu.findItem(R.id.menu_search)!=null)
       {
       final SearchView sView = (SearchView) menu.findItem(R.id.menu_search).getActionView();
       ImageUtils.styleSearchView((View) sView);
       sView.setQueryHint(searchHint);
       sView.setOnQueryTextListener(new SearchView.OnQueryTextListener()
      {
           @Override
           public boolean onQueryTextChange(String newText)
           {
               return false;
           }


            @Override
            public boolean onQueryTextSubmit(String query) {

             // Submitting hides the keyboard and opens SearchActivity with the query and a type
             // value of 8.
             ImageUtils.hideKeyboard(sView);
             Intent i = new Intent(HeritageTreeHomeActivity.this,
                 	SearchActivity.class);
                 i.putExtra("term", query);
                 i.putExtra("type",
                 	8);
                 startActivity(i);

             return true;
            }
      });
       }
          return true;
    }

  @Override
  public void onDestroy(){
    super.onDestroy();
    ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).removeView(overlayText);
    // A category download still in flight is cancelled; categoryTask is only set when the cache
    // flags differed.
    if(categoryTask != null)
    {
        categoryTask.cancel(true);
    }
  }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {

        boolean invoked;
        switch (item.getItemId())
        {
            case R.id.menu_refresh:
                invoked = true;

                break;

            default:
                invoked = super.onOptionsItemSelected(item);
                break;
        }
        return invoked;
    }

  @Override
  public void onPageScrollStateChanged(int arg0)
  {
  }

  @Override
  public void onPageScrolled(int arg0, float arg1, int arg2)
  {
  }

  @Override
  public void onPageSelected(int arg0)
  {
    // Keeps the dot row in step with the swiped page.
    selectBanner(arg0);

  }

  @Override
  public void onPause()
  {
   super.onPause();
  }

  @Override
  public void onResume()
  {
   super.onResume();
   // Data is loaded only while the list is empty, so returning to this screen reuses what is
   // already shown; ads are reloaded on every resume.
   if(sortedItems.size() == 0)
   {
       loadHomeData();
   }

       adsLayout.loadAds(getCoordinates(), AppUtils.getAdsParams((Context) this));
       adsLayout.setActivityHandler(this);

  }

  @Override
  public void onStart()
  {
    super.onStart();
    // Records a screen view under the name used for the banner request.
    AppUtils.trackScreen(this, "Heritage Trees");
  }


	/**
	 * Renders one category per row, showing a letter header on the first row of each letter group.
	 */
	public class HeritageTreeAdapter extends BaseAdapter{
	     private List<Reward> items = new ArrayList<Reward>();
	     private Context context;
         	/**
         	 * Besides storing the list, the constructor scans it once to fill the activity's
         	 * letterIndexMap and sectionLabels. For items whose provideUrl values are "Acacia",
         	 * "Apple" and "Banyan", it maps A to 0 and B to 2, and sets sectionLabels[0] to "A"
         	 * and sectionLabels[2] to "B".
         	 */
         	public HeritageTreeAdapter(Context ctx,
    			int textViewResourceId,List<Reward> list,ListView listView) {
            super();
            this.context = ctx;
            this.items = list;

        // Remember the first position of every initial letter
        for (int i = 0; i < list.size(); i++) {
    			  String curr = sectionLetter(list.get(i).provideUrl());

    			String prev;
    				if (i - 1 >= 0)
    				{
    					prev = sectionLetter(list.get(i - 1).provideUrl());
    				}
    				else
    				{
    					// A single space never equals a section letter, so position 0 always
    					// starts a section.
    					prev = " ";
    				}
    			if (!prev.equals(curr))
    				{
    					String sect = sectionLetter(list.get(i).provideUrl());
    			         letterIndexMap.put(sect, i);
    				     sectionLabels[i] = sect;
    				}
    			}
    	}

         /**
          * Returns the uppercased first character of the trimmed text, or "#" for null, blank text
          * or a first character outside A–Z and a–z; " oak" gives "O" and "9 trees" gives "#".
          */
         private String sectionLetter(String name)
    	{
    		String curr = "#";
    		if (name == null)
    		{
    			curr = "#";
    		}
    		else if (name.trim().length() == 0)
    		{
    			curr = "#";
    		}
    		else
    		{
    			char hi = name.trim().substring(0, 1).charAt(0);
    			Pattern pat = Pattern.compile("^[A-Za-z]+$");
    			Matcher mat = pat.matcher("" + hi);

    			if (mat.matches())
    			{
    				curr = ("" + hi).toUpperCase();
    			}
    			else
    			{
    				curr = "#";
    			}
    		}
    		return curr;
    	}
	     @Override
        public int getCount() {
                return items.size();
        }
        @Override
        public Object getItem(int position) {
                return items.get(position);
        }
        @Override
        public long getItemId(int position) {
                // Every row reports id 0.
                return 0;
        }
        /**
         * Caches the three child views so recycled rows skip findViewById.
         */
        private class ViewHolder {
        TextView nameView;
        TextView detailView;
        TextView letterView;

        }
       @Override
        public View getView(int position, View convertView, ViewGroup parent) {
               ViewHolder holder;
                if (convertView == null) {
                       holder = new ViewHolder();
                 LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                        convertView = inflater.inflate(R.layout.item_heritagetreehome, null);
       holder.nameView = (TextView) convertView.findViewById(R.id.textViewCell1);
       holder.detailView = (TextView) convertView.findViewById(R.id.textViewCell2);
       holder.letterView = (TextView) convertView.findViewById(R.id.alpha);

       convertView.setTag(holder);
        }
         else{
                holder = (ViewHolder) convertView.getTag();
        }

		// Same rule as the constructor: a row shows its letter header only when its letter differs
		// from the previous row's.
		String curr = sectionLetter(items.get(position).provideUrl());
		String prev;

			if (position - 1 >= 0)
			{
				prev = sectionLetter(items.get(position - 1).provideUrl());
			}
			else
			{
				prev = " ";
			}

    	if (!prev.equals(curr))
			{
				holder.letterView.setVisibility(View.VISIBLE);
				holder.letterView.setText(curr);
			}
			else
			{

    			holder.letterView.setVisibility(View.GONE);
	        }
        	Reward reward = items.get(position);
            String aString = reward.provideUrl();
            // For provideUrl "Ficus" and count 4 the detail reads "Ficus  (4)", with only the
            // first five characters italic.
            SpannableString span = new SpannableString(aString + "  (" + reward.getCount() + ")");
            span.setSpan(new StyleSpan(Typeface.ITALIC), 0, aString.length(), 0);
            // The name line shows the item's note, which the tasks fill from common_name.
            holder.nameView.setText(reward.getNote());
            holder.detailView.setText(span);

        return convertView;
    }
}
    /**
     * Asks the server for the heritage-tree cache flag and chooses between refetching categories
     * and reading the stored copy.
     */
    private class CacheCheckTask extends HttpRequestTask{

    @Override
     protected void onPreExecute()
     {
     }
    @Override
     protected void onPostExecute(Object h)
     {
         // The result goes to onResponse on the main thread, where views may be updated.
         onResponse((ApiResponse) h);
     }
    @Override
     protected void onResponse(ApiResponse response)
     {
         if (response != null)
         {
            JSONObject body = response.getBody();
              if (response.getStatusCode() == 200)
              {

                   try
                   {

                   // The results field holds the flag string; it is kept in cacheFlag for
                   // CategoryFetchTask to store later.
                   final String flag = body.getString("results");
                   cacheFlag = flag;
                 boolean isFlagEqual = false;
                   // The stored flag is read with a default, so a missing value never matches the
                   // server's flag unless both are the same string.
                   String homeFlag = getSharedPreferences("cache_module_heritage_tree", MODE_PRIVATE).getString(
                           "flag", "");
                   isFlagEqual = homeFlag.equals(flag);

                   // A differing flag means the stored categories are out of date; all of them are
                   // requested as one page with a limit of 99999.
                   if(!isFlagEqual){

                                   // Cached categories are outdated: fetch them again
                                   categoryTask = new CategoryFetchTask();
                                   categoryTask.setUrl(appHelper.getHeritageTreeCategoriesUrl());
                                   categoryTask.addIntParam("page", 1);
                                   categoryTask.addQueryParam("limit", "99999");
                                   AppUtils.prepareRequest(categoryTask, self(), appInfo);
                                   categoryTask.start2();

                   }else{
                         // The stored value is the raw JSON array saved by CategoryFetchTask.
                         String locData = getSharedPreferences("HERITAGETREE_CATEGORY", MODE_PRIVATE).getString("HERITAGETREE_CATEGORY", "");
                         JSONArray allCities = new JSONArray(locData);

                          if(!locData.equals("")){
                           for (int i = 0; i < allCities.length(); i++)
                           {
                               JSONObject city = allCities.optJSONObject(i);
                               if (city != null)
                               {
                               // Each entry needs name, icon_url, id, common_name and count; a
                               // missing key throws and stops parsing, caught below.
                               Reward r = new Reward(city.getString("name"),city.getString("icon_url"),city.getString("id"));
                               r.setNote(city.getString("common_name"));
                               r.setCount(city.getInt("count"));
                               allItems.add(r);
                               }

                           }
                               AppUtils.hideLoading(loadingView);


           // Group items by initial letter, A to Z
           int loop2 = 0;
           // Each pass adds the items whose first character matches letters[loop2] ignoring case,
           // then removes everything already placed from allItems. For "banyan", "Acacia" and
           // "9x", pass A places Acacia and pass B places banyan; "9x" never matches and stays in
           // allItems until the loop stops after Z.
           while (allItems.size() > 0)
           {
           for (Reward site : allItems)
           {
               if((""+site.provideUrl().charAt(0)).equalsIgnoreCase(letters[loop2]))
               {
                 sortedItems.add(site);
               }
           }
           loop2++;
           allItems.removeAll(sortedItems);
           if(loop2 > 25 ){
           break;}
           }


           // Sized before the adapter is built because its constructor writes labels by position.
           sectionLabels = new String[sortedItems.size()];
           adapter = new HeritageTreeAdapter(HeritageTreeHomeActivity.this,  R.id.textViewPOINameListing,
                                                	sortedItems, listView);

           listView.setAdapter(adapter);

              }
               }




                   }
                   catch (JSONException e)
                   {
                       e.printStackTrace();
                   }
               }
               else
               {
                   loadingView.showUnknownError();
               }
           }
           else
           {
               loadingView.showNetworkError();
           }
       }
  }

    /**
     * Downloads all heritage tree categories, stores them with the current cache flag and builds
     * the grouped list.
     */
    private class CategoryFetchTask extends HttpRequestTask{
        @Override
         protected void onPreExecute()
        {
        }
        @Override
         protected void onPostExecute(Object h)
        {
            onResponse((ApiResponse) h);
        }

        @Override
         protected void onResponse(ApiResponse response)
        {

            // The loading view is hidden before the response is inspected; errors below replace it
            // with a message.
            AppUtils.hideLoading(loadingView);
            if (response != null)
            {

               JSONObject body = response.getBody();

                if (response.getStatusCode() == 200)
                {

                     try
                     {

                       final JSONArray result = body.getJSONArray("results");
                      // The raw array is saved first; the new flag is written only if that commit
                      // returns true, so a failed save leaves the old flag and the next cache
                      // check refetches.
                      SharedPreferences.Editor e = getSharedPreferences("HERITAGETREE_CATEGORY",MODE_PRIVATE).edit();
                      e.putString("HERITAGETREE_CATEGORY", result.toString());
            // Store the new cache flag only once the categories are saved
            if (Boolean.valueOf(e.commit()))
            {
          SharedPreferences.Editor edt = getSharedPreferences("cache_module_heritage_tree",
                  MODE_PRIVATE)
                  .edit();
          edt.putString("flag", cacheFlag);
          edt.commit();
      }
                       for(int i = 0;i<result.length();i++){

                        JSONObject object =  result.optJSONObject(i);
                        if (object != null)
                        {
                        Reward r = new Reward(object.getString("name"),object.getString("icon_url"),object.getString("id"));
                        r.setNote(object.getString("common_name"));
                        r.setCount(object.getInt("count"));
                        allItems.add(r);
                        }
                 }

                int loop = 0;
                // Same A-to-Z grouping as the cached path: items are appended to sortedItems
                // letter by letter, and anything not starting with a letter is left in allItems.
                while (allItems.size() > 0)
           {
           for (Reward site : allItems)
           {
               if((""+site.provideUrl().charAt(0)).equalsIgnoreCase(letters[loop]))
               {
                   sortedItems.add(site);
               }
           }
           loop++;
           allItems.removeAll(sortedItems);
           if(loop > 25 ){
           break;
           }
           }
           // Allocated before the adapter for the same reason as in the cached path.
           sectionLabels = new String[sortedItems.size()];
           adapter = new HeritageTreeAdapter(HeritageTreeHomeActivity.this,  R.id.textViewPOINameListing, sortedItems, listView);
           listView.setAdapter(adapter);





                       }
                       catch (JSONException e)
                       {
                           loadingView.showUnknownError();
                           e.printStackTrace();
                       }
                   }
                   else
                   {

                      // A non-200 reply shows the server's message field, or the generic error if
                      // that field is absent.
                      String msg;
                      try
                       {
                           msg = body.getString("message");
                           loadingView.showMessage(null,msg);
                       }
                       catch (JSONException e)
                       {
                           loadingView.showUnknownError();
                           e.printStackTrace();
                       }


                   }
               }
               else
               {

                   loadingView.showNetworkError();
               }

            }

    }

	/**
	 * Builds one dot and one banner page per result and records each banner's link and page name
	 * in matching order.
	 */
	private class BannerLoadTask extends HttpRequestTask
	{
		@Override
		protected void onPreExecute()
		{

		}

		@Override
		protected void onPostExecute(Object n)
		{
			onResponse((ApiResponse) n);
		}

		@Override
		protected void onResponse(ApiResponse response)
		{
			if (response != null)
			{
				final JSONObject body = response.getBody();
				if (response.getStatusCode() == 200)
				{
					try
					{
						JSONArray results = body.getJSONArray("results");
						// Sized to the result count so dot indexes match page indexes.
						dotViews = new ImageView[results.length()];
						for (int i = 0; i < results.length(); i++)
						{

							ImageView dot = new ImageView(self());
							dot.setImageResource(R.drawable.dot);

							LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
							// A 15-pixel right margin spaces the dots in the row.
							params.setMargins(0, 0, 15, 0);
							bannerContainer.addView(dot, params);
							dotViews[i] = dot;

							JSONObject banner = (JSONObject) results.get(i);
							View view = LayoutInflater.from(HeritageTreeHomeActivity.this).inflate(R.layout.view_banners, null);
							TextView nameView = (TextView) view.findViewById(R.id.textViewCell);
							ImageView thumbnailView = (ImageView) view.findViewById(R.id.imageViewCell);
                            // link and LinkPageName are required; a missing one throws and ends
                            // the loop, while title and photo are optional and checked with
                            // isNull.
                            bannerLinks.add(banner.getString("link"));
                            bannerPageNames.add(banner.getString("LinkPageName"));
							if (!banner.isNull("title"))
							{
								nameView.setText(banner.getString("title"));
							}
							if (!banner.isNull("photo"))
							{
								String urlThumb = banner.getString("photo");
								// An empty photo URL leaves the thumbnail unloaded.
								if (urlThumb.length() > 0)
								{
									imageLoader.downloadAsync(urlThumb, thumbnailView, 0, 0);
								}
							}
							bannerViews.add(view);
						}

							// The first banner becomes current and its dot is disabled; the length
							// check covers an empty result array.
							currentBanner=0;
							if (dotViews.length > 0)
							{
					        dotViews[currentBanner].setEnabled(false);
							}

						// The pager is notified once, after every page has been appended to the
						// shared lists.
						bannerAdapter.notifyDataSetChanged();

					}
					catch (JSONException e)
					{
						e.printStackTrace();
					}
				}
			}
		}

	}

}
