/*
 * Runs the home screen: a grid of sections that opens other activities, a side drawer menu, a
 * swipeable strip of Facebook feed cards, a place search with a map panel that opens and closes,
 * and a location bar that can be dragged to resolve the current address again. onCreate binds
 * views, wires listeners and posts locally stored favourites to the server if that has not yet
 * succeeded. Each onResume reloads the profile, rebuilds the feed strip from a cached copy and
 * then requests a fresh copy, and resolves the address again if the sensor position changed.
 * Server calls are HttpRequestTask subclasses whose onResponse updates shared fields and views,
 * notably the places list with pageNumber, and the matching featuredViews and featuredActions
 * lists.
 */
package com.obnomex.sparks.activities;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.app.SearchManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.BitmapFactory;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.provider.SearchRecentSuggestions;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.DrawerLayout;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.ActionBar;
import com.app.zxing.MipcaActivityCapture;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;
import com.obnomex.customviews.BadgeView;
import com.obnomex.customviews.ShowMoreLayout;
import com.obnomex.customviews.PagerContainer;
import com.obnomex.helpers.AppUtils;
import com.obnomex.helpers.FavoritesManager;
import com.obnomex.helpers.HttpRequestTask;
import com.obnomex.helpers.ImageLoader;
import com.obnomex.helpers.LocationService;
import com.obnomex.helpers.ReverseGeocodeTask;
import com.obnomex.helpers.SessionManager;
import com.obnomex.sparks.R;
import com.obnomex.sparks.adapters.MapSearchAdapter;
import com.obnomex.sparks.adapters.WebLinkPagerAdapter;
import com.obnomex.sparks.generics.SensorActivity;
import com.obnomex.sparks.models.ApiResponse;
import com.obnomex.sparks.models.Favourite;
import com.obnomex.sparks.models.Store;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.inject.Inject;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import roboguice.inject.InjectResource;
import roboguice.inject.InjectView;

/**
 * Acts as its own page listener for the feed strip, touch listener for the location bar and
 * callback for reverse geocoding; orientationHelper, appHelper, appInfo and self() are inherited,
 * since they are not declared here.
 */
public class MainActivity extends SensorActivity implements
		ViewPager.OnPageChangeListener, View.OnTouchListener, ReverseGeocodeTask.AddressCallback
{

	@InjectResource(R.string.sparksFeedback)
	private String	feedbackLabel;

	@InjectResource(R.string.sparksLoading)
	private String	loadingLabel;

	@InjectResource(R.string.sparksTwitterMessage)
	private String	twitterMessage;

	@InjectResource(R.string.sparksClose)
	private String	closeLabel;

	@InjectResource(R.string.sparksLinks)
	private String	linksLabel;

	@InjectResource(R.string.sparksAuto)
	private String	autoLabel;

	@InjectResource(R.string.sparksManual)
	private String	manualLabel;

	@InjectResource(R.string.sparksSetLocation)
	private String	setLocationLabel;

	@InjectResource(R.string.sparksLocationSetTo)
	private String	locationSetToLabel;

	@InjectResource(R.string.sparksLocatingAddress)
	private String	locatingAddressLabel;

	@InjectResource(R.string.sparksConfirm)
	private String	confirmLabel;

	@InjectResource(R.string.sparksConfirmSignOut)
	private String	signOutConfirmLabel;

	@InjectView(R.id.loadingCompoundGenericListing)
	private ProgressBar	loadingProgress;

	/**
	 * Used by HomeGridAdapter to read the icon array that runs in step with sectionNames.
	 */
	@Inject
	private Resources resources;

	/**
	 * Cancelled in onDestroy, together with the feed and profile tasks, whenever it is non-null.
	 */
	private ResultMessageTask feedsTask;

	private FacebookFeedsTask facebookFeedsTask;

	private ProfileTask profileTask;

	private PlaceSearchTask	searchTask;
	private NotificationCountTask notificationTask;
	/**
	 * Read once in onCreate and reused in the profile URL and the favourites post URL.
	 */
	private String			accountId;
	private TextView		locationText;
	private ProgressBar		locationProgress;
	private ProgressBar		facebookProgress;
	private GoogleMap		map				= null;
	private MapFragment		mapFragment;
	private ViewGroup		rootView;
	/**
	 * Gap between the raw finger X and the bar's left margin at touch down; a move subtracts it so
	 * the bar shifts relative to where the finger started.
	 */
	private int				dragOffset;
	/**
	 * Left margin at touch down, put back when a drag is released.
	 */
	private float			dragStartMargin;
	private LinearLayout	locationLayout;
	private RelativeLayout	locationRelativeLayout;
	private LinearLayout	downArrowLayout;
	private ImageView		downArrowImage;

	private PagerContainer	pagerContainer;
	private ViewPager		featuredPager;
	private LinearLayout	dotsLayout;

	private WebLinkPagerAdapter featuredAdapter;
	private ImageView			searchBackground;
	private LinearLayout		mapLayout;
	private EditText			searchEdit;
	private ImageView			searchIcon;
	private ListView			searchListView;
	private MapSearchAdapter	searchAdapter;
	private ShowMoreLayout		searchFooter;

	/**
	 * One dot per feed page. The dot of the current page is the one that is disabled, and
	 * currentDot holds its index.
	 */
	private ImageView[] dotViews;
	private int			currentDot;

	private ImageLoader imageLoader;

	private DrawerLayout	drawerLayout;
	private LinearLayout	drawerPanel;
	private ImageView		userImage;
	private TextView		userNameText;
	private LinearLayout	socialFeedsLayout;
	private LinearLayout	activityLayout;
	private LinearLayout	interestGroupsLayout;
	private LinearLayout	friendsLayout;
	private LinearLayout	rewardsLayout;
	private LinearLayout	profileLayout;
	private LinearLayout	homeLayout;
	private LinearLayout	signOutLayout;
	private LinearLayout	settingsLayout;
	private LinearLayout	favouritesLayout;
	private LinearLayout	feedbackLayout;
	private TextView		signText;
	private TextView		notificationText;
	private TextView		activityText;

	private ActionBar	actionBar;
	private ImageView	menuIcon;
	private TextView	titleText;
	private ImageView	actionSearchIcon;

	/**
	 * Finger X at touch down and at release; their distance decides whether the gesture counts as
	 * a drag.
	 */
	private float	touchDownX;
	private float	touchUpX;
	/**
	 * Set on release and returned by onTouch, so a release that counted as a drag is consumed and
	 * does not also toggle the map.
	 */
	private boolean dragged;
	/**
	 * featuredViews and featuredActions run in step: index i holds a page view and the link for
	 * that page, both handed to WebLinkPagerAdapter. places is the same list the search adapter
	 * displays.
	 */
	private List<View> featuredViews = new ArrayList<View>();
	private List<Store> places = new ArrayList<Store>();
	private List<String> featuredActions = new ArrayList<String>();
	/**
	 * True when no cached feed existed, which tells FacebookFeedsTask that it must build the strip
	 * itself.
	 */
	private boolean featuredNeedFetch = false;
	@InjectView(R.id.gridViewMain)
	private GridView gridView;

	@InjectView(R.id.imgSBG)
	private ImageView sideBackground;

	/**
	 * Text of each grid cell. The same position also indexes R.array.icons, and the click handler
	 * matches this text against the labels below.
	 */
	@InjectResource(R.array.sections)
	private String[] sectionNames;

	@InjectResource(R.string.sparksParks)
	private String parksLabel;

	@InjectResource(R.string.sparksLifestyle)
	private String lifestyleLabel;

	@InjectResource(R.string.sparksPcn)
	private String pcnLabel;

	@InjectResource(R.string.sparksMobileTrails)
	private String mobileTrailsLabel;

	@InjectResource(R.string.sparksInterestGroup)
	private String interestGroupLabel;

	@InjectResource(R.string.sparksQRScanner)
	private String qrScannerLabel;

	@InjectResource(R.string.sparksEvents)
	private String eventsLabel;

	@InjectResource(R.string.sparksHeritage)
	private String heritageLabel;

	@InjectResource(R.string.sparksMustTries)
	private String mustTriesLabel;

	@InjectResource(R.string.sparksPromotions)
	private String promotionsLabel;

	@InjectResource(R.string.sparksFriends)
	private String friendsLabel;

	@InjectResource(R.string.sparksProfile)
	private String profileLabel;

	@InjectResource(R.string.sparksFavourites)
	private String favouritesLabel;

	@InjectResource(R.string.sparksRewards)
	private String rewardsLabel;

	@InjectResource(R.string.sparksSettings)
	private String settingsLabel;

	/**
	 * Position last sent for reverse geocoding, also passed as lat/lon extras to the park and
	 * events screens. refreshNearbyIfMoved resolves the address again whenever the sensor position
	 * is not exactly equal to these values.
	 */
	private double latitude = -0.00000001;
	private double longitude = -0.00000001;

	/**
	 * True while the feed pager is not idle; onPageScrolled redraws the container only in that
	 * case.
	 */
	boolean pageScrolling = false;

	/**
	 * Next page of search results to request. A new search resets it to 1, and PlaceSearchTask
	 * advances it after each page it parses.
	 */
	protected int pageNumber = 1;


    /**
     * A null or empty string does nothing; any other string opens WebActivity with it as the "url"
     * extra.
     */
    private void openUrlInWebView(String openString) {
        if (openString!=null && !openString.equals("")) {
            Intent intent = new Intent(this, WebActivity.class);
            intent.putExtra("url", openString);
            startActivity(intent);
        }
    }

    /**
     * Starts the first launcher activity found in the given package. A missing package is logged
     * and sent to openUrlInWebView with an empty string, which does nothing. A package with no
     * launcher activity also leads to no action.
     */
    private void launchAppByPackage(String pkgName)
    {
        PackageInfo packageInfo = null;
        try {
            packageInfo = getPackageManager().getPackageInfo(pkgName, 0);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();

        }
        if(packageInfo == null) {
           openUrlInWebView("");
        } else {
            // This intent is limited to the package so the query returns only that app's launcher
            // entries; the second intent is then given an explicit component taken from the first
            // match.
            Intent intentToResolve = new Intent(Intent.ACTION_MAIN, null);
            intentToResolve.addCategory(Intent.CATEGORY_LAUNCHER);
            intentToResolve.setPackage(packageInfo.packageName);

            Intent localIntent = new Intent(Intent.ACTION_MAIN);
            localIntent.addCategory(Intent.CATEGORY_LAUNCHER);

            List<ResolveInfo> ris = getPackageManager().queryIntentActivities(intentToResolve, 0);

            Iterator<ResolveInfo> it = ris.iterator();
            ResolveInfo ri = null;
            if(it.hasNext())
                ri = it.next();

            if(ri != null)
            {
                // The component is built from the resolved activity's package and class name, so
                // startActivity targets exactly that entry.
                String className = ri.activityInfo.packageName;
                String activityToLaunch = ri.activityInfo.name;

                localIntent.setComponent(new ComponentName(className, activityToLaunch));

                startActivity(localIntent);
            }
        }
    }

	/**
	 * Sets the action bar icons and title, the placeholder address text, the search overlay, the
	 * load-more footer and the result adapter. It reads fields that bindViews assigns, so it must
	 * run after bindViews.
	 */
	private void initSearchViews()
	{

		menuIcon.setImageResource(R.drawable.icn_menu);
		titleText.setText("Home");
		actionSearchIcon.setImageResource(R.drawable.ic_action_ic_search);

		locationText.setText(locatingAddressLabel);

		// Translucent black overlay, shown behind the system search dialog while it is open.
		ColorDrawable bgColor 	= new ColorDrawable(0xb0000000);
		searchBackground.setImageDrawable(bgColor);


		searchFooter 	= new ShowMoreLayout(this);


		// Loads the next page of the current search. pageNumber is kept, not reset, and the
		// isLoading guard stops a second tap from sending a duplicate request while one is
		// pending.
		searchFooter.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				if(!searchFooter.isLoading())
				{
					searchFooter.showLoading();
					// Query the server to load more items
					searchPlaces();
				}
			}
		});

		// The footer is added before setAdapter because older ListView versions accept footers
		// only before an adapter is set.
		searchListView.addFooterView(searchFooter);
		// The adapter wraps the same places list that PlaceSearchTask fills, so new results appear
		// once notifyDataSetChanged is called.
		searchAdapter 	= new MapSearchAdapter(this, places, R.layout.item_mapsearchlistview);
		searchListView.setAdapter(searchAdapter);

		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		locationProgress.setLayoutParams(params);

        // A tap on the side image hands off to launchAppByPackage; if that package is not
        // installed, nothing opens.
        sideBackground.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View arg0)
            {
                launchAppByPackage("com.obnomex.eleappz_android");
            }});
	}
	/**
	 * Wires every listener on views bound in bindViews, so it must run after bindViews and
	 * initSearchViews.
	 */
	private void setupClickListeners()
	{
		// The touch listener handles dragging the location bar, and the click listener below opens
		// or closes the map. onTouch returns true after a drag, so only a short tap reaches the
		// click listener.
		locationLayout.setOnTouchListener(this);

		menuIcon.setOnClickListener(new View.OnClickListener()
		{

			@Override
			public void onClick(View arg0)
			{
				if(drawerLayout.isDrawerOpen(drawerPanel))
				{
					drawerLayout.closeDrawer(drawerPanel);
				}
				else
				{
					drawerLayout.openDrawer(drawerPanel);
				}
			}
		});


		drawerLayout.setDrawerListener(new DrawerLayout.DrawerListener(){

			@Override
			public void onDrawerStateChanged(int arg0) {

			}

			@Override
			public void onDrawerSlide(View arg0, float arg1) {

			}

			@Override
			public void onDrawerClosed(View arg0) {

			}

			@Override
			public void onDrawerOpened(View arg0) {
				// Each time the drawer opens, a logged-in user's notification badge is refreshed.
				// The device token is read from FirstActivity's preferences and is empty if none
				// was ever stored.
				if (SessionManager.getInstance(self()).isLoggedIn()) {
					notificationTask = new NotificationCountTask();
					notificationTask.setUrl(appHelper.getNotificationCountUrl());
					SharedPreferences settings = getSharedPreferences(FirstActivity.class.getSimpleName(), Context.MODE_PRIVATE);
					String registrationId = settings.getString("registration_id", "");
					notificationTask.addQueryParam("device_token",registrationId);
					notificationTask.addQueryParam("a3_account_id", SessionManager.getInstance(self()).getAccountId());

					AppUtils.prepareRequest(notificationTask, self(), appInfo);
					notificationTask.start2();
				}
			}

		});


		((SearchManager) getSystemService(Context.SEARCH_SERVICE)).setOnDismissListener(new SearchManager.OnDismissListener() {
	            @Override
	            public void onDismiss() {
	                // Runs however the search dialog closes, so the overlay shown by the search
	                // icon never stays on screen.
	                searchBackground.setVisibility(View.GONE);
	            }
	        });

		actionSearchIcon.setOnClickListener(new View.OnClickListener()
		{

			@Override
			public void onClick(View arg0)
			{
				// The overlay is shown first and is hidden again by onDismiss or by onNewIntent
				// when a query arrives.
				searchBackground.setVisibility(View.VISIBLE);
				onSearchRequested();

			}
		});

		locationLayout.setOnClickListener(new View.OnClickListener()
		{

			@Override
			public void onClick(View arg0)
			{
				// Hides the spinner and the result list, so the tap leaves either the map alone or
				// nothing open; the arrow image follows the map's new state.
				AppUtils.hideView(loadingProgress);
				AppUtils.hideView(searchListView);
				if (mapLayout.isShown())
				{
					mapLayout.setVisibility(View.GONE);
					downArrowImage.setImageResource(R.drawable.down_arrow);
				}
				else
				{
					mapLayout.setVisibility(View.VISIBLE);
					downArrowImage.setImageResource(R.drawable.up_arrow);
				}
			}
		});

		// Each drawer row gets its own MenuClickListener, and onClick tells the rows apart by view
		// id.
		socialFeedsLayout.setOnClickListener(new MenuClickListener());
		activityLayout.setOnClickListener(new MenuClickListener());
		interestGroupsLayout.setOnClickListener(new MenuClickListener());
		friendsLayout.setOnClickListener(new MenuClickListener());
		rewardsLayout.setOnClickListener(new MenuClickListener());
		profileLayout.setOnClickListener(new MenuClickListener());
		homeLayout.setOnClickListener(new MenuClickListener());
		signOutLayout.setOnClickListener(new MenuClickListener());
        settingsLayout.setOnClickListener(new MenuClickListener());
        favouritesLayout.setOnClickListener(new MenuClickListener());


		searchIcon.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// Closes the soft keyboard, if it is active, so the results are not hidden behind
				// it.
				InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
				if(imm.isActive())
				{
					imm.toggleSoftInput(InputMethodManager.HIDE_IMPLICIT_ONLY, InputMethodManager.HIDE_NOT_ALWAYS);
				}

				// Starts a fresh search: the footer, the page number and the list are all reset
				// before searchPlaces reads pageNumber. For example, after three pages were
				// loaded, this asks for page 1 again with an empty list.
				searchFooter.reset();
				pageNumber = 1;
				places.clear();
				searchPlaces();
			}
		});


		searchListView.setOnItemClickListener(new AdapterView.OnItemClickListener()
		{

			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, int arg2,
					long arg3)
			{
				AppUtils.hideView(searchListView);
				if(map!=null)
				{
					map.clear();

					// The row position indexes places directly, because the footer comes after
					// every place row. The map is cleared, centred on the chosen place at zoom 13
					// and given a single marker; when map is null only the list is hidden.
					LatLng currentLatLng = new LatLng(places.get(arg2).getLatitude(), places.get(arg2).getLongitude());
					map.setMyLocationEnabled(true);
					map.moveCamera(CameraUpdateFactory.newLatLngZoom(currentLatLng, 13f));
					map.addMarker(new MarkerOptions().title("Location").snippet(places.get(arg2).getName())
							.position(currentLatLng));

					locationText.setText(places.get(arg2).getName());

				}
			}
		});
	}
	private void bindViews()
	{
		// actionBar must already be set, because the last three lookups read its custom view.
		locationText 		= (TextView)findViewById(R.id.LocationText);
		locationProgress 	= (ProgressBar)findViewById(R.id.LocationProgressBar);
		facebookProgress 	= (ProgressBar)findViewById(R.id.FaceBookProgressBar);

		mapFragment			= (MapFragment)getFragmentManager().findFragmentById(R.id.map);
		// getMap can return null, which is why every later use of map checks for null first.
		map					= mapFragment.getMap();

		mapLayout			= (LinearLayout)findViewById(R.id.MapLinearLayout);


		pagerContainer 		= (PagerContainer)findViewById(R.id.pager_container);
		featuredPager 			= pagerContainer.getViewPager();

		dotsLayout 			= (LinearLayout)findViewById(R.id.ll);
		searchBackground 	= (ImageView)findViewById(R.id.search_bg);
		searchEdit			= (EditText)findViewById(R.id.MapSearchEditText);
		searchIcon			= (ImageView)findViewById(R.id.MapSearchImageView);
		searchListView		= (ListView)findViewById(R.id.MapSearchListView);

		rootView			= (ViewGroup)findViewById(R.id.root);

		downArrowLayout 	= (LinearLayout)findViewById(R.id.down_arrow);
		downArrowImage 		= (ImageView)findViewById(R.id.down_arrow_imageview);

		locationLayout			= (LinearLayout)findViewById(R.id.LocationLinearLayout);
		locationRelativeLayout  = (RelativeLayout)findViewById(R.id.LocationRelativeLayout);

		// The map panel starts closed; tapping the location bar opens it.
		mapLayout.setVisibility(View.GONE);

		drawerLayout					= (DrawerLayout)findViewById(R.id.drawer_layout);
		drawerPanel						= (LinearLayout)findViewById(R.id.left_drawer);
		userImage						= (ImageView)findViewById(R.id.UserImage);
		userNameText					= (TextView)findViewById(R.id.UserName);
		signText						= (TextView)findViewById(R.id.SignText);
		socialFeedsLayout				= (LinearLayout)findViewById(R.id.SocialFeedsLinearLayout);
		activityLayout					= (LinearLayout)findViewById(R.id.ActivityLinearLayout);
		interestGroupsLayout			= (LinearLayout)findViewById(R.id.InterestGroupsLinearLayout);
		friendsLayout					= (LinearLayout)findViewById(R.id.FriendsLinearLayout);
		rewardsLayout					= (LinearLayout)findViewById(R.id.MyRewardsLinearLayout);
		profileLayout					= (LinearLayout)findViewById(R.id.MyProfileLinearLayout);
		homeLayout						= (LinearLayout)findViewById(R.id.HomeLinearLayout);
		signOutLayout					= (LinearLayout)findViewById(R.id.SignOutLinearLayout);
		settingsLayout					= (LinearLayout)findViewById(R.id.SettingsLinearLayout);
		favouritesLayout				= (LinearLayout)findViewById(R.id.FavouritesLinearLayout);

		notificationText				= (TextView)findViewById(R.id.notificationTextView);
		activityText					= (TextView)findViewById(R.id.activityTextView);


		menuIcon			= (ImageView)actionBar.getCustomView().findViewById(R.id.left_imageView);
		actionSearchIcon 	= (ImageView)actionBar.getCustomView().findViewById(R.id.right_imageView);
		titleText			= (TextView)actionBar.getCustomView().findViewById(R.id.title);
	}



    private final void refreshNearbyIfMoved() {
        // Exact double comparison: any change at all in the sensor's reading triggers a new
        // reverse geocode.
        if( latitude != orientationHelper.getLatitude() ||
                longitude != orientationHelper.getLongitude()) {
            loadNearbyPlaces();
        }
    }
	private void loadNearbyPlaces()
    {
        ReverseGeocodeTask task;
        // The position is stored before the task starts, so onAddressResolved places its marker at
        // the same coordinates that were resolved, even if the sensor has moved since.
        latitude = orientationHelper.getLatitude();
        longitude = orientationHelper.getLongitude();


        task = new ReverseGeocodeTask(this, this);
        task.setLocation(latitude, longitude);

        task.execute();
    }
	/**
	 * Builds the feed strip from the cached JSON array if one exists, then always asks the server
	 * for a fresh copy. If there is no cache, featuredNeedFetch makes the response build the strip
	 * instead. The caller must first clear dotsLayout, featuredViews and featuredActions, since
	 * this method only appends to them.
	 */
	private void loadFacebookFeeds()
	{
	    SharedPreferences settings = getSharedPreferences("FACEBOOKFEEDS_DATA",MODE_PRIVATE);
        String featuredResults = settings.getString("FACEBOOKFEEDS_DATA", "");
        if (!featuredResults.equals("")) {
            featuredNeedFetch = false;
            if(facebookProgress != null) {
                facebookProgress.setVisibility(View.GONE);
            }
            try
            {
                JSONArray results = new JSONArray(featuredResults);
                int dotsLength = 0;
                // Feed cards are capped at five, plus two fixed logo pages. For example, 3 cached
                // results give 5 pages, with cards at 0 to 2 and logos at 3 and 4; 9 results give
                // 7 pages, and only results 0 to 4 are used.
                if (results.length() > 5)
                    dotsLength = 7;
                else
                    dotsLength = results.length() + 2;
                dotViews = new ImageView[dotsLength];

                for(int i = 0; i < dotsLength; i ++)
                {
                    ImageView dotView = new ImageView(self());
                    dotView.setImageResource(R.drawable.dot);

                    LinearLayout.LayoutParams params 	= new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                    params.setMargins(0, 0, 10, 0);
                    dotsLayout.addView(dotView, params);

                    dotViews[i] = dotView;
                    View view = LayoutInflater.from(this).inflate(R.layout.view_facebookfeeds, null);
                    TextView titleTextView = (TextView)view.findViewById(R.id.title);
                    TextView messageTextView = (TextView)view.findViewById(R.id.message);
                    ImageView picImageView = (ImageView)view.findViewById(R.id.image);
                    // the last two pages are fixed logo pages
                    if (i == dotsLength - 2)
                    {
                        featuredActions.add("https://www.facebook.com/examplepageone");
                        picImageView.setVisibility(View.GONE);
                        LinearLayout linearLayout = (LinearLayout)view.findViewById(R.id.linearLayout);
                        linearLayout.setBackgroundResource(R.drawable.nparks_logo);
                    }
                    else if (i == dotsLength - 1)
                    {
                        featuredActions.add("https://www.facebook.com/examplepagetwo");
                        picImageView.setVisibility(View.GONE);
                        LinearLayout linearLayout = (LinearLayout)view.findViewById(R.id.linearLayout);
                        linearLayout.setBackgroundResource(R.drawable.botanicgarder_logo);
                    }
                    else
                    {
                        picImageView.setVisibility(View.VISIBLE);
                        // Each result needs title, message, action and picture. A missing key
                        // throws a JSONException that ends the loop, and no adapter is set, since
                        // adapter setup comes later in the same try block.
                        JSONObject object = (JSONObject)results.get(i);
                        titleTextView.setText(object.getString("title"));
                        messageTextView.setText(object.getString("message"));
                        featuredActions.add(object.getString("action"));
                        imageLoader.display(object.getString("picture"), picImageView);
                    }

                    featuredViews.add(view);
                }

                // dotsLength is at least 2 here. Page 0 starts as current, so its dot is the
                // disabled one.
                currentDot = 0;
                if (dotViews.length > 0)
                    dotViews[currentDot].setEnabled(false);

                DisplayMetrics displaymetrics = new DisplayMetrics();
                getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);
                // The pager is 65 px narrower than the screen and centred, and child clipping is
                // off, so pages beside the current one can draw outside the pager's bounds.
                FrameLayout.LayoutParams params1 = new FrameLayout.LayoutParams(displaymetrics.widthPixels-65, ViewGroup.LayoutParams.MATCH_PARENT);
                params1.gravity = Gravity.CENTER_HORIZONTAL;
                featuredPager.setLayoutParams(params1);


                featuredAdapter = new WebLinkPagerAdapter(featuredViews, self(), featuredActions, null);
                featuredPager.setAdapter(featuredAdapter);
                // The offscreen limit equals the page count, so every page view stays attached and
                // none is recreated while swiping.
                featuredPager.setOffscreenPageLimit(featuredAdapter.getCount());
                featuredPager.setPageMargin(10);
                featuredPager.setClipChildren(false);
                featuredPager.setOnPageChangeListener(this);
            }
            catch (JSONException e)
            {
                e.printStackTrace();
            }
        }
        else
        {
            // Without a cache the strip stays empty until FacebookFeedsTask builds it from the
            // response.
            featuredNeedFetch = true;
        }

		// Sent even when the cache was shown, so the stored copy is kept up to date for the next
		// resume.
		facebookFeedsTask = new FacebookFeedsTask();
		facebookFeedsTask.setUrl(appHelper.getFacebookFeedsUrl());
		AppUtils.prepareRequest(facebookFeedsTask, self(), appInfo);
		facebookFeedsTask.start2();
	}

	/**
	 * Receives the feed request. It caches every successful result array, but builds the strip
	 * only when loadFacebookFeeds found no cache.
	 */
	private class FacebookFeedsTask extends HttpRequestTask
	{
		@Override
		protected void onPreExecute()
		{

		}

		@Override
		protected void onPostExecute(Object result)
		{
			onResponse((ApiResponse)result);
		}

		@Override
		protected void onResponse(ApiResponse response)
		{
			// The spinner is hidden and the pager shown whatever the response, including a null
			// one.
			if(facebookProgress != null) {
			    facebookProgress.setVisibility(View.GONE);
			}
            if(featuredPager != null) {
                featuredPager.setVisibility(View.VISIBLE);
            }
			if(response!=null)
			{
				JSONObject body = response.getBody();
				if (response.getStatusCode()==200)
				{
					try
					{
						JSONArray results = body.getJSONArray("results");

						// The raw array is saved under the same preference file and key that
						// loadFacebookFeeds reads, so the next onResume shows this data straight
						// away.
						SharedPreferences settings = getSharedPreferences("FACEBOOKFEEDS_DATA",MODE_PRIVATE);
					    SharedPreferences.Editor editor = settings.edit();
					    editor.putString("FACEBOOKFEEDS_DATA", results.toString());
					    editor.commit();

					    // When the cache already built the strip, the new data is only stored,
					    // which avoids a second set of dots and pages on top of the first.
					    if (featuredNeedFetch) {
                            int dotsLength = 0;
                            if (results.length() > 5)
                                dotsLength = 7;
                            else
                                dotsLength = results.length() + 2;
                            dotViews = new ImageView[dotsLength];

                            for(int i = 0; i < dotsLength; i ++)
                            {
                                ImageView dotView = new ImageView(self());
                                dotView.setImageResource(R.drawable.dot);

                                LinearLayout.LayoutParams params    = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                                params.setMargins(0, 0, 10, 0);
                                dotsLayout.addView(dotView, params);

                                dotViews[i] = dotView;
                                View view = LayoutInflater.from(MainActivity.this).inflate(R.layout.view_facebookfeeds, null);
                                TextView titleTextView = (TextView)view.findViewById(R.id.title);
                                TextView messageTextView = (TextView)view.findViewById(R.id.message);
                                ImageView picImageView = (ImageView)view.findViewById(R.id.image);
                                // the last two pages are fixed logo pages
                                if (i == dotsLength - 2)
                                {
                                    featuredActions.add("https://www.facebook.com/examplepageone");
                                    picImageView.setVisibility(View.GONE);
                                    LinearLayout linearLayout = (LinearLayout)view.findViewById(R.id.linearLayout);
                                    linearLayout.setBackgroundResource(R.drawable.nparks_logo);
                                }
                                else if (i == dotsLength - 1)
                                {
                                    featuredActions.add("https://www.facebook.com/examplepagetwo");
                                    picImageView.setVisibility(View.GONE);
                                    LinearLayout linearLayout = (LinearLayout)view.findViewById(R.id.linearLayout);
                                    linearLayout.setBackgroundResource(R.drawable.botanicgarder_logo);
                                }
                                else
                                {
                                    picImageView.setVisibility(View.VISIBLE);
                                    JSONObject object = (JSONObject)results.get(i);
                                    titleTextView.setText(object.getString("title"));
                                    messageTextView.setText(object.getString("message"));
                                    featuredActions.add(object.getString("action"));
                                    imageLoader.display(object.getString("picture"), picImageView);
                                }

                                featuredViews.add(view);
                            }

                            currentDot = 0;
                            if (dotViews.length > 0)
                                dotViews[currentDot].setEnabled(false);

                            DisplayMetrics displaymetrics = new DisplayMetrics();
                            getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);
                            FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(displaymetrics.widthPixels-65, ViewGroup.LayoutParams.MATCH_PARENT);
                            params.gravity = Gravity.CENTER_HORIZONTAL;
                            featuredPager.setLayoutParams(params);


                            featuredAdapter = new WebLinkPagerAdapter(featuredViews, self(), featuredActions, null);
                            featuredPager.setAdapter(featuredAdapter);
                            featuredPager.setOffscreenPageLimit(featuredAdapter.getCount());
                            featuredPager.setPageMargin(10);
                            featuredPager.setClipChildren(false);
                            featuredPager.setOnPageChangeListener(MainActivity.this);
                        }
					}
					catch(JSONException e)
					{
						e.printStackTrace();
					}
				}
				else
				{
					try
					{
						// On any status other than 200, the body's results.message is read into a
						// freshly inflated card view.
						JSONObject resultsObject = body.getJSONObject("results");
						View view = LayoutInflater.from(MainActivity.this).inflate(R.layout.view_facebookfeeds, null);
						TextView messageTextView = (TextView)view.findViewById(R.id.message);
						messageTextView.setText(resultsObject.getString("message"));
					}
					catch (JSONException e)
					{
						e.printStackTrace();
					}

				}
			}
		}
	}

	/**
	 * Posts every locally stored favourite to the account once. The "HasPostFavourite" flag, set
	 * by FavouritesSyncTask only when the server confirms, stops later runs from posting again.
	 */
	private void syncFavourites(){
		Boolean postFav = false;
		SharedPreferences settings = getSharedPreferences("HasPostFavourite",MODE_PRIVATE);
		if (settings.getBoolean("flag", false)){
			postFav = true;
		}
		if (!postFav){
			FavoritesManager favMgr = FavoritesManager.getInstance(this);
			int[] favMap = Favourite.typeIds();
			JSONArray jsonData = new JSONArray();
			// Each type id adds one object to the array, with "key" and "favourites". A type with
			// no favourites adds an empty object. For example, two favourites with id 4 give
			// {"key":"NparksBookmarkPlace","favourites":[first, second]}.
			for (int fav : favMap) {
				JSONObject jsFav = new JSONObject();
				JSONArray jsFavourites = new JSONArray();
				ArrayList<Favourite> favorites = favMgr.getFavorites(fav);
				for(int i = 0; i < favorites.size(); i++)
				{
					int favId = favorites.get(i).getFavouriteId();
					try {
						// Favourite ids 1 to 7 each map to one key name, which is also set as the
						// favourite's type before toJson so it appears in each entry. Since the
						// key is written for every favourite, the last one decides it. Other ids
						// add no key and keep their type.
						switch (favId){
							case 1:
								favorites.get(i).setType("NparksBookmarkParks");
								jsFav.put("key", "NparksBookmarkParks");
								break;
							case 2:
								favorites.get(i).setType("NparksBookmarkPcn");
								jsFav.put("key", "NparksBookmarkPcn");
								break;
							case 3:
								favorites.get(i).setType("NparksBookmarkMobileTrail");
								jsFav.put("key", "NparksBookmarkMobileTrail");
								break;
							case 4:
								favorites.get(i).setType("NparksBookmarkPlace");
								jsFav.put("key", "NparksBookmarkPlace");
								break;
							case 5:
								favorites.get(i).setType("NparksBookmarkPromo");
								jsFav.put("key", "NparksBookmarkPromo");
								break;
							case 6:
								favorites.get(i).setType("NparksFavouriteMustTry");
								jsFav.put("key", "NparksFavouriteMustTry");
								break;
							case 7:
								favorites.get(i).setType("NparksBookmarkEvent");
								jsFav.put("key", "NparksBookmarkEvent");
								break;
							default:
								break;
						}
						jsFavourites.put(favorites.get(i).toJson());
						// The same array object is put again after every favourite, so the final
						// put holds the full list for this type.
						jsFav.put("favourites", jsFavourites);
					}catch (JSONException exp){
						exp.printStackTrace();
					}
				}
				jsonData.put(jsFav);
			}

			String jsString = jsonData.toString();
			FavouritesSyncTask sync = new FavouritesSyncTask();
			// The whole array is sent as a single "data" POST field, to the account URL followed
			// by the account id and "/postFavourites".
			sync.setUrl(appHelper.getAccountUrl() + accountId + "/postFavourites");
			sync.setMethod("POST");
			sync.addPostParam("data", jsString);
			
			AppUtils.prepareRequest(sync, self(), appInfo);
			sync.start2();
		}

	}

	/**
	 * Records the outcome of the favourites post. The flag becomes true only for status 200 with
	 * results equal to "true". In that case the local favourites preference file is cleared as
	 * well, so those entries are not posted again.
	 */
	private class FavouritesSyncTask extends HttpRequestTask
	{
		@Override
		protected void onPreExecute()
		{

		}

		@Override
		protected void onPostExecute(Object result)
		{
			onResponse((ApiResponse)result);
		}

		@Override
		protected void onResponse(ApiResponse response)
		{
			if(response!=null)
			{
				JSONObject body = response.getBody();
				SharedPreferences pref = getSharedPreferences("HasPostFavourite", MODE_PRIVATE);
				if (response.getStatusCode()==200)
				{
					try
					{
						String value = body.getString("results");
						if (value.equals("true")){
							pref.edit().putBoolean("flag", true).commit();
							SharedPreferences.Editor editor = getSharedPreferences("nparks_favs", MODE_PRIVATE).edit();
							editor.clear();
							editor.commit();
						}else{
							// Any other reply sets the flag to false, so the next onCreate posts
							// again. A null response leaves the flag as it was.
							pref.edit().putBoolean("flag", false).commit();
						}
					}catch (JSONException exp){
						exp.printStackTrace();
					}
				}else{
					pref.edit().putBoolean("flag", false).commit();
				}
			}
		}
	}

	/**
	 * Fills the drawer header with the user's first name and the photo URL stored under "m". The
	 * request is sent on every onResume.
	 */
	private class ProfileTask extends HttpRequestTask
	{

		@Override
		protected void onPreExecute() {
		}

		@Override
		protected void onPostExecute(Object result)
		{
			onResponse((ApiResponse)result);
		}

		@Override
		protected void onResponse(ApiResponse response)
		{
			if(response!=null)
			{
				JSONObject body = response.getBody();
				if (response.getStatusCode()==200)
				{
					try
					{
						JSONObject results = body.getJSONObject("results");
						// isNull is true for a key that is absent or set to JSON null, so either
						// case leaves the current name or image in place. An empty "m" string is
						// skipped as well.
						if(!results.isNull("first_name"))
						{
							userNameText.setText(results.getString("first_name"));
						}
						if(!results.isNull("photo")) {
							JSONObject photo = results.optJSONObject("photo");
	                        if(photo != null) {
	                            if(!photo.isNull("m")) {
                                    String photoM = photo.optString("m", "");
                                    if(photoM.length() > 0) {
                                        imageLoader.downloadAsync(photoM, userImage, 0, 0);
                                    }
	                            }
	                        }
	                    }
					}
					catch(JSONException e)
					{
						e.printStackTrace();
					}
				}
			}
		}
	}

	/**
	 * Moves the disabled state from the old current dot to the new one; an id outside the page
	 * range is ignored. For example, going from page 0 to page 2 disables dot 2, enables dot 0 and
	 * sets currentDot to 2.
	 */
	public void updateDots(int id)
	 {
		if(id>=0&&id<=featuredViews.size()-1) {
			if(currentDot != id)
			{
				dotViews[id].setEnabled(false);
				dotViews[currentDot].setEnabled(true);
				currentDot = id;
			}
		}

	 }

	@Override
	public void onAddressResolved(String address)
    {
        // The map is cleared, then centred at zoom 13 on the stored latitude and longitude, with
        // one marker holding the address.
        if(map != null) {
            map.clear();

            LatLng currentLatLng = new LatLng(latitude, longitude);
            map.setMyLocationEnabled(true);
            map.moveCamera(CameraUpdateFactory.newLatLngZoom(currentLatLng, 13f));
            map.addMarker(new MarkerOptions().title("MyLocation").snippet(address)
                    .position(currentLatLng));
        }
        // Shows again the location views that a drag replaced with the spinner.
        if(locationProgress != null) {
            locationProgress.setVisibility(View.GONE);
            locationRelativeLayout.setVisibility(View.VISIBLE);
            locationText.setVisibility(View.VISIBLE);
            downArrowLayout.setVisibility(View.VISIBLE);
        }

		// The address text is set whether or not the map exists.
		locationText.setText(address);
	}

	/**
	 * Opens the sign-in flow; each feature that requires login calls this when no session exists.
	 */
	protected void goToSignIn()
	{
		Intent intent = new Intent(this, FirstActivity.class);
		startActivity(intent);
    }


	/**
	 * Requests the profile using the accountId captured in onCreate.
	 */
	protected void loadUserProfile() {
		profileTask = new ProfileTask();

		profileTask.setUrl(appHelper.getProfileUrl() + accountId);

		AppUtils.prepareRequest(profileTask, self(), appInfo);
		profileTask.start2();
	}


	protected void searchPlaces() //send search request to api
	{
		AppUtils.showView(loadingProgress);
		AppUtils.hideView(searchListView);
		String q = searchEdit.getText().toString().trim();

		searchTask = new PlaceSearchTask();
		searchTask.setUrl(appHelper.getPlaceSearchUrl());
		searchTask.addQueryParam("term", q);

		// paging options
		searchTask.addIntParam("limit", 7);
		searchTask.addIntParam("page", pageNumber);

		searchTask.addQueryParam("output", "json");

		AppUtils.prepareRequest(searchTask, self(), appInfo);
		searchTask.start2();
	}

	/**
	 * Appends each returned page to places and ends paging once the server's total is reached or a
	 * request fails.
	 */
	protected class PlaceSearchTask extends HttpRequestTask
	{
		@Override
		protected void onPreExecute()
		{

		}

		@Override
		protected void onPostExecute(Object result)
		{
			onResponse((ApiResponse)result);
		}

		@Override
		protected void onResponse(ApiResponse response)
		{
			// Whatever the outcome, the spinner goes, the list comes back and the footer returns
			// to its prompt, so a later tap on it can load again.
			AppUtils.hideView(loadingProgress);
			AppUtils.showView(searchListView);

			searchFooter.showPrompt();

			if(response!=null)
			{
				JSONObject body = response.getBody();
				if (response.getStatusCode()==200)
				{
					try
					{
						JSONArray placesArray =  body.getJSONArray("results");

						int total 		= body.getInt("total");

						for(int i=0; i<placesArray.length(); i++)
						{
							JSONObject placeObject 	= placesArray.getJSONObject(i);
							// Each result needs id, name, latitude and longitude. A missing field
							// throws a JSONException, which keeps the places already added but
							// does not advance pageNumber.
							Store place 	= new Store(
									placeObject.getInt("id"),
									placeObject.getString("name"),
									8, placeObject.getDouble("latitude"), placeObject.getDouble("longitude"));

							places.add(place);
						}

						// Advances only after a page parsed, so a failed parse retries the same
						// page. For example, with a total of 15, pages 1 to 3 give 7, 14 and 15
						// places, and the footer shows no more after the third.
						pageNumber ++;
						if(total<=places.size()) {
							searchFooter.showNoMoreResults();
						}

						searchAdapter.notifyDataSetChanged();
					}
					catch (JSONException e)
					{
						e.printStackTrace();
					}
				}
				else
				{
					// A failed or missing response ends the load-more footer, so no further page
					// is requested from it.
					searchFooter.showNoMoreResults();
				}
			}
			else
			{
				searchFooter.showNoMoreResults();
			}
		}
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {

		if(v.getId()==locationLayout.getId())
		{
			if (event.getAction()==MotionEvent.ACTION_DOWN) {
				touchDownX = event.getX();
			}
			if (event.getAction()==MotionEvent.ACTION_UP) {
				touchUpX = event.getX();

				// 15 px decides between tap and drag. For example, down at 100 and up at 110 is a
				// tap that opens or closes the map; up at 120 is a drag.
				if (Math.abs(touchDownX-touchUpX) < 15) {
					dragged=false;
				}
				if (Math.abs(touchDownX-touchUpX) >= 15) {
					dragged=true;
				}
			}
			// Raw screen X is used because the view itself moves during the drag, which would
			// shift view-relative coordinates.
			final int X = (int)event.getRawX();

			switch (event.getAction() & MotionEvent.ACTION_MASK)
			{
			case MotionEvent.ACTION_DOWN:
				LinearLayout.LayoutParams lParams = (LinearLayout.LayoutParams)v.getLayoutParams();
				dragOffset = X - lParams.leftMargin;
				dragStartMargin = lParams.leftMargin;
				break;

			case MotionEvent.ACTION_UP:
				if (dragged)
				{
					LinearLayout.LayoutParams params = (LinearLayout.LayoutParams)v.getLayoutParams();
					// On a drag release the starting margin is put back, so the bar springs back
					// before the new location lookup begins.
					params.leftMargin = (int) dragStartMargin;
					locationProgress.setLayoutParams(params);

					// With a location override in force, the user picks Auto, which clears the
					// override, shows a toast and geocodes again, or Manual, which opens
					// SelectLocationActivity. Without an override the address is simply resolved
					// again.
					if (LocationService.isOverrideEnabled()) {
						AlertDialog.Builder builder = AppUtils.createDialogBuilder(self(), setLocationLabel, null);

						final String[] locationOptions = new String[] { autoLabel, manualLabel };
						builder.setItems(locationOptions,new DialogInterface.OnClickListener()
						{
							@Override
							public void onClick(DialogInterface dialog,int which)
							{
								switch(which)
								{
									case 0:
										LocationService.clearOverride();
										Toast.makeText(MainActivity.this, locationSetToLabel + " " + autoLabel, Toast.LENGTH_SHORT).show();
										loadNearbyPlaces();
										break;
									case 1:
										Intent intent = new Intent(MainActivity.this, SelectLocationActivity.class);
										startActivity(intent);
										break;
								}
							}
						});

						builder.setNeutralButton(android.R.string.cancel, null);
						builder.setCancelable(true);
						builder.show();
					} else {
                        loadNearbyPlaces();
                    }

				}
				break;

			case MotionEvent.ACTION_MOVE:
				// Once the finger has moved 15 px from touch down, the spinner replaces the
				// location views until onAddressResolved shows them again.
				if(Math.abs(event.getX()-touchDownX) >= 15)
				{
					AppUtils.showView(locationProgress);
					AppUtils.hideView(locationText);
					AppUtils.hideView(downArrowLayout);
					AppUtils.hideView(locationRelativeLayout);
				}


				LinearLayout.LayoutParams params = (LinearLayout.LayoutParams)v.getLayoutParams();
				// The bar follows the finger at half speed. For example, touch down at raw X 100
				// with margin 0 gives dragOffset 100; moving to 160 sets the margin to 30.
				params.leftMargin = (X - dragOffset)/2;
				locationProgress.setLayoutParams(params);

				break;
			}

			rootView.invalidate();
		}

		// Returning true consumes the event, so a release that counted as a drag does not also
		// fire the click listener.
		return dragged;
	}

	/**
	 * Shows the unread notification count on a badge next to the drawer's notification row.
	 */
	private class NotificationCountTask extends HttpRequestTask
	{
		@Override
		protected void onPreExecute()
		{

		}

		@Override
		protected void onPostExecute(Object result)
		{
			onResponse((ApiResponse)result);
		}

		@Override
		protected void onResponse(ApiResponse response)
		{
			if(response!=null)
			{
				JSONObject body = response.getBody();
				if (response.getStatusCode()==200)
				{
					try
					{
						JSONObject resultObject = body.getJSONObject("results");
						String notification = resultObject.getString("notification");
						String feeds = resultObject.getString("feeds");

						// The badge is created once and stored in the text view's tag, so later
						// responses reuse it rather than add another.
						BadgeView badge 	= (BadgeView)notificationText.getTag();
						if (badge == null) {
							badge 				= new BadgeView(MainActivity.this, notificationText);
							notificationText.setTag(badge);
						}

						badge.setText(notification);
						// A count of "0" hides the badge; any other value shows it.
						if (notification.equals("0")||notification==null){
							badge.hide();
						}else{
							badge.show();
						}




					}
					catch (JSONException e)
					{
						e.printStackTrace();
					}
				}
			}
		}
	}


	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
		super.onActivityResult(requestCode, resultCode, intent);

		if (resultCode == RESULT_OK && requestCode == 1234) { // returns from scanner
			Intent nextActivity = null;
			Bundle bundle = intent.getExtras();
			String result = bundle.getString("msg");
			// "object_id=" is checked first, so a code that contains both markers opens a place,
			// not a trail.
			if (result.contains("object_id=") || result.contains("mt=")) { // result is valid
				if (result.contains("object_id=")) { // result is POI id
					String[] id = result.split("object_id=", 2);
					// The text after the marker, up to any '&', must be a plain integer for
					// Integer.parseInt, for example "object_id=42" gives 42.
					int objectId;
					try {
						objectId =  Integer.parseInt(id[1].split("&")[0]);
					} catch (NumberFormatException e) {
						Toast.makeText(this, "Invalid QR Code", Toast.LENGTH_SHORT).show();
						return;
					}
					nextActivity = new Intent(this, POIDetailsActivity.class);
					nextActivity.putExtra("ObjectID", objectId);
				}else if (result.contains("mt=")) { // result is MobTrail id
					String[] id = result.split("mt=", 2);
					// The trail id, up to any '&', is passed on as a string, not parsed.
					String objectId = id[1].split("&")[0];
					nextActivity = new Intent(this, MobTrailDetailsActivity.class);
					nextActivity.putExtra("ObjectID", objectId);
				}
				// Both target screens receive auto_play set to true.
				nextActivity.putExtra("auto_play", true);
				startActivity(nextActivity);
			}
			else {
				Toast.makeText(this, "Invalid QR Code", Toast.LENGTH_SHORT).show();
			}
		}
	}

	/**
	 * The task is sent to the background rather than finished, so the home screen and its state
	 * remain.
	 */
	@Override
	public void onBackPressed() {
		moveTaskToBack(true);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);


        accountId = SessionManager.getInstance(this).getAccountId();

        actionBar = getSupportActionBar();
		AppUtils.setCustomActionBar(actionBar, R.layout.actionbar_customview);

		// The bundled placeholder bitmap is shown by ImageLoader wherever a remote image has not
		// loaded yet.
		imageLoader = new ImageLoader(BitmapFactory.decodeResource(getResources(), R.drawable.ic_park_list_placeholder));


		bindViews();
		initSearchViews();
		setupClickListeners();
		// Runs once per creation and posts only if no earlier post was confirmed.
		syncFavourites();
        gridView.setAdapter(new HomeGridAdapter(this));

        gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View v,
                    int position, long id) {
                // Dispatch goes by cell text, not by position, so every label must match an entry
                // of the sections array exactly; an unmatched text goes to handleUnknownSection.
                // Profile, rewards, favourites, friends and interest groups require a logged-in
                // session.
                if(position <= sectionNames.length) {
                    String text = sectionNames[position];
                    if (text.equals(parksLabel)) {
                        Intent i = new Intent(MainActivity.this, ParkHomeActivity.class);
                        // Parks and events receive the position last used for geocoding, not the
                        // live sensor reading.
                        i.putExtra("lat", latitude);
                        i.putExtra("lon", longitude);
                        startActivity(i);
                    } else if (text.equals(profileLabel)) {
                        if (SessionManager.getInstance(self()).isLoggedIn()) {
                            Intent i = new Intent(MainActivity.this, ProfileActivity.class);
                            startActivity(i);
                        }
                        else {
                            MainActivity.this.goToSignIn();
                        }
                    } else if (text.equals(lifestyleLabel)) {
                        Intent i = new Intent(MainActivity.this, POILifestyleActivity.class);
                        startActivity(i);
                    } else if (text.equals(pcnLabel)) {
                        Intent i = new Intent(MainActivity.this, PCNHomeActivity.class);
                        startActivity(i);
                    } else if (text.equals(mobileTrailsLabel)) {
                        Intent i = new Intent(MainActivity.this, MobTrailListingActivity.class);
                        startActivity(i);
                    } else if (text.equals(promotionsLabel)) {
                        Intent i = new Intent(MainActivity.this, PromotionListingActivity.class);
                        startActivity(i);
                    } else if (text.equals(rewardsLabel)) {
                        if (SessionManager.getInstance(self()).isLoggedIn()) {
                            Intent i = new Intent(MainActivity.this, RewardsActivity.class);
                            startActivity(i);
                        }else {
                            MainActivity.this.goToSignIn();
                        }
                    } else if (text.equals(favouritesLabel)) {
                        if (SessionManager.getInstance(self()).isLoggedIn()) {
                            Intent i = new Intent(MainActivity.this, FavouritesActivity.class);
                            startActivity(i);
                        }else {
                            MainActivity.this.goToSignIn();
                        }
                    } else if (text.equals(settingsLabel)) {
                        Intent i = new Intent(MainActivity.this, SettingsActivity.class);
                        startActivity(i);
                    } else if (text.equals(feedbackLabel)) {
                        Intent i = new Intent(MainActivity.this, FeedbackActivity.class);
                        startActivity(i);
                    } else if (text.equals(mustTriesLabel)) {
                        Intent i = new Intent(MainActivity.this, MustTryListingActivity.class);
                        startActivity(i);
                    } else if(text.equals(eventsLabel)) {
                        Intent i = new Intent(MainActivity.this, EventsHomeActivity.class);
                        i.putExtra("lat", latitude);
                        i.putExtra("lon", longitude);
                        startActivity(i);
                    } else if(text.equals(friendsLabel)) {
                        if (SessionManager.getInstance(self()).isLoggedIn()) {
                            Intent i = new Intent(MainActivity.this, FriendsActivity.class);
                            startActivity(i);
                        }
                        else {
                            MainActivity.this.goToSignIn();
                        }
                    } else if(text.equals(heritageLabel)) {
                        Intent i = new Intent(self(), HeritageTreeHomeActivity.class);
                        startActivity(i);
                    } else if(text.equals(interestGroupLabel)) {
                        if (SessionManager.getInstance(self()).isLoggedIn()) {
                            Intent i = new Intent(MainActivity.this, InterestGroupsHomeActivity.class);
                            startActivity(i);
                        } else {
                            MainActivity.this.goToSignIn();
                        }
                    } else if(text.equals(qrScannerLabel)) {
                        Intent i = new Intent(MainActivity.this, MipcaActivityCapture.class);
                        // Request code 1234 is the one onActivityResult checks for.
                        startActivityForResult(i, 1234);
                    } else {
                        AppUtils.handleUnknownSection(self());
                    }
                }
            }
        });
    }

	@Override
	protected void onDestroy()
	{
		super.onDestroy();
		if(feedsTask != null)
		{
			feedsTask.cancel(true);
		}
		if(facebookFeedsTask != null)
		{
			facebookFeedsTask.cancel(true);
		}

		if(profileTask != null)
		{
			profileTask.cancel(true);
		}

	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if ((keyCode == KeyEvent.KEYCODE_BACK) && (event.getRepeatCount() == 0) ){
			// The session count of GPS prompts is reset only on the first back press, not on key repeats.
			SessionManager.getInstance(this).setCount(0);
			// Both paths hand the key to super, so the default back handling, which calls
			// onBackPressed, still takes place.
			return super.onKeyDown(keyCode, event);
		}
		return super.onKeyDown(keyCode, event);
	}

	/**
	 * Fetches a message with a progress dialog, then shows the first result's text in a dialog
	 * with buttons for any links it contains. Every member it reads goes through the activity
	 * field.
	 */
	private class ResultMessageTask extends HttpRequestTask
	{
		MainActivity activity;
		private ProgressDialog progressDialog;
		@Override
		protected void onPreExecute()
		{
			progressDialog = new ProgressDialog(activity.self());
			progressDialog.setMessage(activity.loadingLabel);
			// Cancelling the progress dialog cancels the request itself.
			progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
			{
				@Override
				public void onCancel(DialogInterface arg0)
				{
					ResultMessageTask.this.cancel(true);
				}
			});
			progressDialog.show();

		}
		@Override
		protected void onPostExecute(Object result)
		{
			onResponse((ApiResponse)result);
		}
		@Override
		protected void onResponse(ApiResponse response)
		{
			progressDialog.dismiss();
			if(response!=null)
			{
				JSONObject body = response.getBody();
				if (response.getStatusCode()==200)
				{
					try
					{
						JSONArray results = body.getJSONArray("results");
						// Only the first result is used; its "text" is the message shown, and
						// AppUtils.extractLinks pulls the links out of it.
						JSONObject resultObject = results.getJSONObject(0);

						final String message = resultObject.getString("text");
						final ArrayList<String> links = AppUtils.extractLinks(message);

						AlertDialog.Builder builder = AppUtils.createDialogBuilder(activity.self(), activity.twitterMessage, message);
						builder.setNeutralButton(activity.closeLabel, null);

						// The Links button is added only when links exist. One link opens
						// WebActivity directly; several open a chooser list.
						if(links.size()>0)
						{
							builder.setPositiveButton(activity.linksLabel, new DialogInterface.OnClickListener()
							{
								@Override
								public void onClick(DialogInterface dialog, int which)
								{
									if(links.size()==1)
									{
										Intent intent = new Intent(activity, WebActivity.class);
										intent.putExtra("url", links.get(0));
										activity.startActivity(intent);
									}
									else if(links.size()>1)
									{
										AlertDialog.Builder alert = AppUtils.createDialogBuilder(activity.self(), activity.linksLabel, null);
										alert.setItems(links.toArray(new String[links.size()]), new DialogInterface.OnClickListener()
										{
											@Override
											public void onClick(DialogInterface f, int arg1) {
												// The index check keeps a chooser tap within the
												// list before a link is opened.
												if(arg1<links.size())
												{
													String url = links.get(arg1);

													Intent intent = new Intent(activity, WebActivity.class);
													intent.putExtra("url", url);
													activity.startActivity(intent);
												}
											}
										}).setCancelable(true).show().setCanceledOnTouchOutside(true);
									}
								}
							});
						}

						builder.show();
					}catch(JSONException e)
					{
						e.printStackTrace();
					}
				}
			}
		}
	}

    /**
     * Handles clicks on all drawer rows, telling them apart by view id. Most destinations require
     * a logged-in session and send the user to sign in otherwise.
     */
    public class MenuClickListener implements View.OnClickListener
    {

        @Override
        public void onClick(View v)
        {
            if(v.getId() == socialFeedsLayout.getId())
            {
                if (SessionManager.getInstance(self()).isLoggedIn()) {
                    Intent intent = new Intent(self(), NotificationListingActivity.class);
                    startActivity(intent);
                }
                else {
                    MainActivity.this.goToSignIn();
                }
            }
            else if(v.getId() == activityLayout.getId())
            {
                Intent intent = new Intent(self(), ActivityFeedsListActivity.class);
                startActivity(intent);
            }
            else if(v.getId() == interestGroupsLayout.getId())
            {
                if (SessionManager.getInstance(self()).isLoggedIn()) {
                    Intent intent = new Intent(MainActivity.this, InterestGroupsHomeActivity.class);
                    startActivity(intent);
                } else {
                    MainActivity.this.goToSignIn();
                }

            }
            else if(v.getId() == friendsLayout.getId())
            {
                if (SessionManager.getInstance(self()).isLoggedIn()) {
                    Intent intent = new Intent(MainActivity.this, FriendsActivity.class);
                    startActivity(intent);
                }
                else {
                    MainActivity.this.goToSignIn();
                }

            }
            else if(v.getId() == rewardsLayout.getId())
            {
                if (SessionManager.getInstance(self()).isLoggedIn()) {
                    Intent intent = new Intent(MainActivity.this, RewardsActivity.class);
                    startActivity(intent);
                }
                else {
                    MainActivity.this.goToSignIn();
                }
            }
            else if(v.getId() == profileLayout.getId())
            {
                if (SessionManager.getInstance(self()).isLoggedIn()) {
                    Intent intent = new Intent(MainActivity.this, ProfileActivity.class);
                    startActivity(intent);
                }
                else {
                    MainActivity.this.goToSignIn();
                }

            } else if(v.getId() == homeLayout.getId()) {
                // Home only closes the drawer, since this screen is already the home screen.
                drawerLayout.closeDrawer(drawerPanel);
            }
            else if(v.getId() == settingsLayout.getId())
            {
                Intent intent = new Intent(MainActivity.this, SettingsActivity.class);
                startActivity(intent);
            }
            else if(v.getId() == signOutLayout.getId())
            {
                // Compares the visible label with fixed English text. onResume sets it from
                // R.string.signOut or R.string.signIn, so this works only while those strings read
                // exactly "Sign Out" and "Sign In".
                if(signText.getText().equals("Sign Out")) {
                    AppUtils.showConfirmDialog(self(), confirmLabel, signOutConfirmLabel, new AppUtils.ConfirmListener(){
                        @Override
                        public void onConfirm()
                        {
                            // The session is cleared before openFirst so the UI updates against
                            // the logged-out state.
                            SessionManager.getInstance(self()).logout();
                            openFirst();
                        }});
                } else if(signText.getText().equals("Sign In")) {
                    goToSignIn();
                }
            }
            else if(v.getId() == favouritesLayout.getId())
            {
                if (SessionManager.getInstance(self()).isLoggedIn()) {
                    Intent intent = new Intent(MainActivity.this, FavouritesActivity.class);
                    startActivity(intent);
                }
                else {
                    MainActivity.this.goToSignIn();
                }
            }
            else if(v.getId() == feedbackLayout.getId())
            {
                Intent intent = new Intent(MainActivity.this, FeedbackActivity.class);
                startActivity(intent);
            }
        }

    }

    /**
     * Supplies one grid cell per section name, each showing the name with its icon above it.
     */
    public class HomeGridAdapter extends BaseAdapter {
        private Context context;
        public HomeGridAdapter(Context context){
            this.context = context;
        }
        @Override
        public int getCount(){
            return sectionNames.length;
        }
        @Override
        public Object getItem(int position){
            return position;
        }
        @Override
        public long getItemId(int position){
            return position;
        }
        @Override
        public View getView(int position, View convertView, ViewGroup parent){
            // Reuses convertView when given one and inflates cell_home only when it is missing.
            View view = convertView;
            if(view == null) {
                LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                view = inflater.inflate(R.layout.cell_home, null);
            }
            final TextView txtWelcome = (TextView)view.findViewById(R.id.textViewWelcome);
            if(txtWelcome != null) {
                txtWelcome.setText(sectionNames[position]);
                // The icon array is read at the same position as the section name, so the two
                // arrays must list their entries in the same order. It is recycled after each
                // cell.
                final TypedArray icons = resources.obtainTypedArray(R.array.icons);
                final Drawable drawable = icons.getDrawable(position);
                if(drawable != null) {
                    txtWelcome.setCompoundDrawablesWithIntrinsicBounds(null, drawable, null, null);
                }
                icons.recycle();
            }
            return view;
        }
    }
	@Override
	public void onNewIntent(Intent intent) {
	    super.onNewIntent(intent);
	    searchBackground.setVisibility(View.GONE);
	    String query = intent.getStringExtra(SearchManager.QUERY);

	    if(query != null) {
    	    SearchRecentSuggestions suggestions = new SearchRecentSuggestions(this, "com.obnomex.helpers.SearchSuggestionSampleProvider", com.obnomex.helpers.SearchSuggestionSampleProvider.DATABASE_MODE_QUERIES);
    		suggestions.saveRecentQuery(query, null);

    		Intent mIntent = new Intent(this, SearchActivity.class);
    		mIntent.putExtra("term", query);
    		startActivity(mIntent);
	    }
	}
	@Override
	public boolean onSearchRequested() {
	    // Opens the search dialog with no starting text and no selection, limited to this app's
	    // search.
	    startSearch(null, false, null, false);
	    return true;
	}
	@Override
    public void onStart() {
        super.onStart();
        // Records a view of this screen under the name "Home" each time it starts.
        AppUtils.trackScreen(this, "Home");
    }
    @Override
    public void onPageScrollStateChanged(int state) 
    { 
    	// The scroll state sets pageScrolling, which onPageScrolled checks before redrawing.
    	pageScrolling = (state != ViewPager.SCROLL_STATE_IDLE);
    }
    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) 
    {
        if(pageScrolling)
        {
        	// Redraws the container on each scroll step so the pages outside the pager's bounds
        	// move along with the swipe.
        	pagerContainer.invalidate();
        }
    }
    @Override
    public void onPageSelected(int position) 
    {
    	updateDots(position);
    }
    @Override
	protected void onResume()
	{
        super.onResume();

        loadUserProfile();
        if(SessionManager.getInstance(self()).isLoggedIn()) {
            signText.setText(R.string.signOut);
        } else {
            signText.setText(R.string.signIn);
        }
        if(facebookProgress != null) {
            facebookProgress.setVisibility(View.VISIBLE);
        }
        // Old dots, views and links must be cleared before loadFacebookFeeds, since it only
        // appends. Without this, each resume would add another full set of pages.
        dotsLayout.removeAllViews();
        if (featuredActions.size() > 0)
            featuredActions.clear();
        if (featuredViews.size() > 0)
            featuredViews.clear();
        loadFacebookFeeds();
        // Resolves the address only when the sensor position differs from the last geocoded one.
        refreshNearbyIfMoved();
	}

}
