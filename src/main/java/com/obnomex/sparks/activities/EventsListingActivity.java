/*
 * Fetches events from a server and shows them in an expandable list grouped into Today, Tomorrow,
 * This weekend and Upcoming sections, or a single Nearby section, with a popup for filtering by
 * category. onCreate reads the intent extras, sets up the tab state and calls loadEvents.
 * loadEvents builds an EventsTask whose URL and query parameters depend on sourceScreen and
 * tabMode. The task's onResponse parses the JSON into Event lists, fills groupTitles and
 * groupEvents in place and then notifies the adapter. The tab buttons and the popup's Done button
 * go through TabAndFilterListener, which calls reloadForTab to reset the groups before fetching
 * again. The category selection is kept in two parallel lists, ids and list positions, where 0
 * stands for "All".
 */
package com.obnomex.sparks.activities;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.Button;
import android.widget.ExpandableListView;
import android.widget.ExpandableListView.OnChildClickListener;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.actionbarsherlock.app.ActionBar;
import com.obnomex.customviews.AdsControlLayout;
import com.obnomex.customviews.LoadingCompound;
import com.obnomex.customviews.MenuListPopup;
import com.obnomex.helpers.AppUtils;
import com.obnomex.helpers.HttpRequestTask;
import com.obnomex.helpers.JsonParser;
import com.obnomex.sparks.R;
import com.obnomex.sparks.adapters.ExpandableParkAdapter;
import com.obnomex.sparks.adapters.SelectableItemAdapter;
import com.obnomex.sparks.generics.SensorActivity;
import com.obnomex.sparks.models.ApiResponse;
import com.obnomex.sparks.models.Event;
import com.obnomex.sparks.models.Reward;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import roboguice.inject.InjectResource;
import roboguice.inject.InjectView;

public class EventsListingActivity extends SensorActivity {
	
	@InjectView(R.id.Upcoming_btn) private Button upcomingButton;
	@InjectView(R.id.Nearby_btn) private Button nearbyButton;
	@InjectView( R.id.listViewNParkPOIHome) private ExpandableListView eventsList;
	@InjectView(R.id.adsControlNParkPOIHome) private AdsControlLayout adsLayout;
	@InjectView(R.id.buttonHeader) private Button headerButton;
	@InjectView(R.id.loadingCompoundNParkPOIHome) private LoadingCompound loadingView;
	@InjectView(R.id.tvNoEvents) private TextView noEventsView;
	@InjectResource(R.string.sparksSortByDistance) private  String sortByDistanceLabel;
	@InjectResource(R.string.sparksSortByDate) private  String sortByDateLabel;
	
	/**
	 * A new task is created on each loadEvents call, and this field is overwritten each time.
	 */
	private EventsTask eventsTask;
	private Bundle extras;
	private ActionBar actionBar;
	private MenuListPopup categoryPopup;
	private ImageView leftImage, rightImage;
	private TextView titleView;
	private Button doneButton, filterButton;
	private ListView categoryListView;
	private SelectableItemAdapter categoryAdapter;
	private ExpandableParkAdapter eventsAdapter;
	/**
	 * tabMode is only ever "Upcoming" or "Nearby". It selects both the request built in loadEvents
	 * and the parsing branch in onResponse.
	 */
	private String listingName,titleText,tabMode;
	/**
	 * When this is 1, loadEvents adds a ParkName query parameter taken from listingName.
	 */
	private int listingType;
	private boolean  sortByDateFlag;
	/**
	 * The most recently picked category id, appended to the events-by-category URL; it is 0 when
	 * "All" is selected.
	 */
	private int categoryId;
	private ArrayList<Event> nearbyEvents = new ArrayList<Event>();
	private ArrayList<Event> nearbyFiltered = new ArrayList<Event>();
	/**
	 * Selected category ids sent to the server. The popup logic keeps 0 ("All") either alone or
	 * absent, so onResponse can test only the first entry for "All".
	 */
	private List<Integer> selectedCategoryIds = new ArrayList<Integer>();
	private ArrayList<Reward> categories = new ArrayList<Reward>();
	/**
	 * Positions in categories that match selectedCategoryIds one for one; position 0 is the
	 * synthetic "All" row. This list is handed to the popup adapter to mark which rows are
	 * checked.
	 */
	private List<Integer> selectedCategoryPositions = new ArrayList<Integer>();
	/**
	 * groupTitles and groupEvents are read by the adapter as parallel lists, so the event list at
	 * index n must belong to the title at index n.
	 */
	private List<String> groupTitles = new ArrayList<String>();
	private List<List<Event>> groupEvents = new ArrayList<List<Event>>();
	/**
	 * The date buckets only ever grow as responses arrive; reloadForTab is the place that clears
	 * them before a new Upcoming fetch.
	 */
	List<Event> todayEvents = new ArrayList<Event>();
	List<Event> tomorrowEvents = new ArrayList<Event>();
	List<Event> weekendEvents = new ArrayList<Event>();
	List<Event> upcomingFiltered = new ArrayList<Event>();
	/**
	 * Holds the last unfiltered upcoming list. onResponse filters this stored list by category
	 * instead of reading the response's "upcoming" array whenever a specific category is selected.
	 */
	List<Event> upcomingEvents = new ArrayList<Event>();
	/**
	 * Set to "park" or "pcn" when opened from those screens, which hides the tabs and switches to
	 * the park request and response format.
	 */
	private String sourceScreen = "";
	
	private void initActionBarViews(){ 
	  leftImage = (ImageView) actionBar.getCustomView().findViewById(R.id.left_imageView);
	  rightImage = (ImageView) actionBar.getCustomView().findViewById(R.id.right_imageView);
	  titleView = (TextView) actionBar.getCustomView().findViewById(R.id.title);
	 }

	/**
	 * Closes the popup on any click inside it; the switch has only a default branch, so no view id
	 * gets special handling.
	 */
	private OnClickListener popupClickListener = new OnClickListener() {

		@Override
		public void onClick(View v) {
			categoryPopup.dismiss();
			switch (v.getId()) {
			default:
				break;
			}
		}
	};

	
	
	/**
	 * Makes SensorActivity keep listening to the sensor while this screen is active.
	 */
	@Override
	protected boolean shouldListenSensor() {
		return true;
	}
	
		@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_event_listing);
		actionBar = this.getSupportActionBar();
        AppUtils.setCustomActionBar(actionBar,R.layout.actionbar_customview); 
        initActionBarViews();  
        
        AppUtils.setupAds(adsLayout);
        // These starting titles match the Upcoming defaults that reloadForTab sets, so the first
        // response can remove the empty ones in the same way.
        groupTitles.add("Today");
        groupTitles.add("Tomorrow");
        groupTitles.add("This weekend");
        eventsAdapter = new ExpandableParkAdapter(this, R.id.textViewPOINameListing, groupTitles, groupEvents, eventsList);

        eventsList.setAdapter(eventsAdapter);
        eventsList.setGroupIndicator(null);
		
		// When the intent carries a category list, a copy gets an "All" row with a null code
		// inserted at index 0. Every position in the popup is therefore one higher than in the
		// intent list. Without the extra, categories stays empty.
		ArrayList<Reward> tempList = new ArrayList<Reward>();
		if(getIntent().<Reward>getParcelableArrayListExtra("CategoriesList") != null) {
			tempList = getIntent().getParcelableArrayListExtra("CategoriesList");
			categories = new ArrayList<Reward>(tempList);
			categories.add(0, new Reward("All", null, null));
		}
		categoryId = getIntent().getIntExtra("id", 0);
		// The selection starts as the intent's id paired with its list position, or position 0
		// if it is not in the list. An id of 0 from a missing extra means "All".
		int selectedPosition = 0;
		// The loop starts at 1 because the "All" row has a null code. For example, with categoryId
		// 5 and "5" as the code at position 3, the selection becomes id 5 at position 3.
		for (int i = 1; i < categories.size(); i++) {
			if (String.valueOf(categoryId).equals(categories.get(i).getCode()))
				selectedPosition = i;
		}
		selectedCategoryIds.add(categoryId);
		selectedCategoryPositions.add(selectedPosition);
		listingName = getIntent().getStringExtra("name");
		// The name "Upcoming" is shown as "All Events"; any other name is shown as it is.
		titleText = listingName;
		if (listingName.equals("Upcoming"))
			titleText = "All Events";
		listingType = getIntent().getIntExtra("Type", 0);
		sourceScreen = getIntent().getStringExtra("from");
		// A missing "from" extra becomes an empty string, so the equals checks here and in
		// loadEvents and onResponse can run on a non-null value.
		if( sourceScreen == null ) {
			sourceScreen = "";
		}
		// Park and pcn listings are a single list, so both tab buttons are hidden.
		if( sourceScreen.equals("park") || sourceScreen.equals("pcn")) {
			upcomingButton.setVisibility(View.GONE);
			nearbyButton.setVisibility(View.GONE);
		}
		
		// The filter icon is shown only for the Upcoming and Nearby listings. The chosen name
		// decides which tab is highlighted. Any other name falls back to the Upcoming tab with the
		// filter hidden.
		if (listingName.equals("Upcoming") || listingName.equals("Nearby")){
			rightImage.setVisibility(View.VISIBLE);	
			if(listingName.equals("Upcoming")){
				tabMode = "Upcoming";
				upcomingButton.setBackgroundResource(R.drawable.tab_green);
				upcomingButton.setTextColor(Color.rgb(255,255,255));
				nearbyButton.setBackgroundResource(R.drawable.tab_white);
				nearbyButton.setTextColor(Color.rgb(0,0,0));
			}
	        if(listingName.equals("Nearby")){
	        	tabMode ="Nearby";
	        	nearbyButton.setBackgroundResource(R.drawable.tab_green);
	        	nearbyButton.setTextColor(Color.rgb(255,255,255));
	        	upcomingButton.setBackgroundResource(R.drawable.tab_white);
	        	upcomingButton.setTextColor(Color.rgb(0,0,0));
	        }
		}
		else {
			rightImage.setVisibility(View.GONE);
			tabMode = "Upcoming";
        	upcomingButton.setBackgroundResource(R.drawable.tab_green);
        	upcomingButton.setTextColor(Color.rgb(255,255,255));
        	nearbyButton.setBackgroundResource(R.drawable.tab_white);
        	nearbyButton.setTextColor(Color.rgb(0,0,0));
		}
        
        
        setupHeader();
        setupClickListeners();
		extras = getIntent().getBundleExtra("extra");
		setupListListeners();
		// The loading view's retry callback clears nearbyEvents and starts a fresh request.
		loadingView.setOnStartLoadingListener(new LoadingCompound.OnStartLoadingListener() {
			
			@Override
			public void onStartLoading() {
				nearbyEvents.clear();
				loadEvents();
			}
		});
		
		setupSortButton();
		
		// Starts the first request once all listeners and state are in place.
		loadEvents(); 
	}

	/**
	 * Hides the sort header button, sets the title and sets the back and filter icons of the
	 * custom action bar.
	 */
	private void setupHeader() {
		headerButton.setVisibility(View.GONE);
		titleView.setText(titleText);
		leftImage.setImageResource(R.drawable.icn_backarrow);
		rightImage.setImageResource(R.drawable.icn_filter);
	}
	
	
	private void setupClickListeners(){
		upcomingButton.setOnClickListener(new TabAndFilterListener());
		nearbyButton.setOnClickListener(new TabAndFilterListener());
		
		leftImage.setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		
	
		// The popup itself is created only once. Its Done and Filter buttons, its list and a new
		// adapter seeded with selectedCategoryPositions are wired again on every open, so the
		// checks always reflect the current selection.
		rightImage.setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View v) {
				if (categoryPopup==null)
					categoryPopup=new MenuListPopup(EventsListingActivity.this, popupClickListener, R.layout.view_popup_eventscatergroy, R.id.CategoryListView);
				
				doneButton=(Button) categoryPopup.getContentView().findViewById(R.id.DoneButton);
				filterButton=(Button) categoryPopup.getContentView().findViewById(R.id.FilterByCategoriesButton);
				doneButton.setOnClickListener(new TabAndFilterListener());
				filterButton.setOnClickListener(new TabAndFilterListener());
				
				categoryListView=(ListView) categoryPopup.getContentView().findViewById(R.id.CategoryListView);
				categoryAdapter = new SelectableItemAdapter(EventsListingActivity.this,categories,R.layout.item_categorylistview);
				categoryAdapter.setSelectedPositions(selectedCategoryPositions);
				categoryListView.setAdapter(categoryAdapter);
				categoryPopup.showAsDropDown(rightImage);
				
				// Uses the row's check image to toggle the selection. Tapping a checked category
				// unchecks it, and an empty selection falls back to "All". Tapping a checked "All"
				// does nothing. Tapping an unchecked "All" resets to only "All". Tapping an
				// unchecked category adds it and drops "All". Example: starting from [0], tapping
				// position 2 with code "7" gives ids [7], positions [2] and categoryId 7.
				categoryListView.setOnItemClickListener(new OnItemClickListener() {

					@Override
					public void onItemClick(AdapterView<?> parent, View view,int position, long id) {
				
						ImageView getImage= (ImageView) view.findViewById(R.id.image);
						if(getImage.isShown()){
							if (position!=0){
								getImage.setVisibility(View.GONE);
								// Wrapping the value in Integer.valueOf makes List.remove match by
								// value instead of treating the int as an index.
								selectedCategoryIds.remove(Integer.valueOf(Integer.parseInt(categories.get(position).getCode())));
								selectedCategoryPositions.remove(Integer.valueOf(position));
								if (selectedCategoryPositions.size()==0){
									selectedCategoryIds.add(0);
									selectedCategoryPositions.add(0);
									categoryId = 0;
								}
								
							}
						}
						else{
							getImage.setVisibility(View.VISIBLE);
							if (position==0){
								selectedCategoryIds.clear();
								selectedCategoryPositions.clear();
								selectedCategoryPositions.add(0);
								selectedCategoryIds.add(0);
								categoryId =0;
							}
							else{
							// Category codes are parsed as integers, so a code that is not numeric
							// throws NumberFormatException here.
							categoryId = Integer.parseInt(categories.get(position).getCode());
							selectedCategoryIds.add(Integer.parseInt(categories.get(position).getCode()));
							selectedCategoryIds.remove(Integer.valueOf(0));
							selectedCategoryPositions.add(position);
							selectedCategoryPositions.remove(Integer.valueOf(0));
							}
						}
						// Redraws the rows after the selection lists change.
						categoryAdapter.notifyDataSetChanged();
					}
				});
			}
		});
	}
	
	/**
	 * A single listener serves the two tab buttons, the popup's Done button and its Filter button,
	 * and tells them apart by view id. A tab click restyles both tabs and reloads. Done reloads
	 * with the current selection and closes the popup. Filter only closes the popup.
	 */
	public class  TabAndFilterListener implements OnClickListener {
		@Override
		public void onClick(View v) {
			if (v.getId()==upcomingButton.getId() || v.getId()==nearbyButton.getId() ) {  
				if (v.getId()==upcomingButton.getId()){
						tabMode = "Upcoming";
			        	upcomingButton.setBackgroundResource(R.drawable.tab_green);
			        	upcomingButton.setTextColor(Color.rgb(255,255,255));
			        	nearbyButton.setBackgroundResource(R.drawable.tab_white);
			        	nearbyButton.setTextColor(Color.rgb(0,0,0));
						}
					else if (v.getId()==nearbyButton.getId()){
						tabMode = "Nearby";
			        	nearbyButton.setBackgroundResource(R.drawable.tab_green);
			        	nearbyButton.setTextColor(Color.rgb(255,255,255));
			        	upcomingButton.setBackgroundResource(R.drawable.tab_white);
			        	upcomingButton.setTextColor(Color.rgb(0,0,0));
					}
				reloadForTab();	
			}
			
			// The null checks are needed because doneButton and filterButton are only assigned
			// once the filter popup has been opened.
			if (doneButton!=null){
				if(v.getId()==doneButton.getId()){
					reloadForTab();
					categoryPopup.dismiss();
				}
			}
			
			if (filterButton!=null){
				if (v.getId()==filterButton.getId()){
					categoryPopup.dismiss();
				}
			}
			
		// Restores the title after every click.
		titleView.setText(titleText);
		}
	}
	
	/**
	 * Group titles are reset to the tab's defaults before fetching. onResponse then removes
	 * the ones that come back empty.
	 */
	private void reloadForTab(){  
		if(tabMode.equals("Upcoming")){
			groupTitles.clear();
			groupEvents.clear();
			groupTitles.add("Today");
	        groupTitles.add("Tomorrow");
	        groupTitles.add("This weekend");
	        todayEvents.clear();
	    	tomorrowEvents.clear();
	    	weekendEvents.clear();
			loadEvents();
		}
		else if(tabMode.equals("Nearby")){
			// The Nearby tab always has exactly one group, titled "Nearby".
			groupTitles.clear();
			groupEvents.clear();
			groupTitles.add("Nearby");
			nearbyFiltered.clear();
			loadEvents();
		}
	}
	
	/**
	 * Each click switches the sort of nearbyEvents between name order and date order, changes the
	 * header label and asks the adapter to redraw.
	 */
	private void setupSortButton() {
		
		headerButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if(sortByDateFlag) {
					headerButton.setText(sortByDistanceLabel);
					sortByDateFlag = false;
					Collections.sort(nearbyEvents, new NameComparator());
				} else {
					headerButton.setText(sortByDateLabel);
					sortByDateFlag = true;
					Collections.sort(nearbyEvents, new DateComparator());
					
				}
				eventsAdapter.notifyDataSetChanged();
			}
		});
	}
		
	private void loadEvents() {
		// Resets the header label to the distance text on every load.
		headerButton.setText(sortByDistanceLabel);
			eventsTask = new EventsTask();
				String parkUrl = appHelper.getEventsByCategoryUrl()+categoryId; 
	
			// There are three request shapes. Park and pcn use the events-by-category URL plus
			// categoryId, limit 10, page 1 and ParkName. Upcoming uses the upcoming URL with
			// sortByDate=Yes and category_id. Nearby uses the events-by-category URL with
			// sort=distance, the categories list, limit and page.
			if( sourceScreen.equals("park") || sourceScreen.equals("pcn")) {
				eventsTask.setUrl(parkUrl);
				eventsTask.addIntParam("limit", 10);
				eventsTask.addIntParam("page", 1);
				eventsTask.addQueryParam("ParkName", listingName);
			}
			else {
			   if (tabMode.equals("Upcoming")){
				   String upcomingUrl = appHelper.getUpcomingEventsUrl();
			       eventsTask.setUrl(upcomingUrl);
			       eventsTask.addQueryParam("sortByDate", "Yes");
			       String categoryEvents = "";
			       // Joins the ids with commas and trims the trailing comma. For example, ids [3,
			       // 7] give "3,7," and then "3,7", and [0] gives "0".
			       for(int i=0;i<selectedCategoryIds.size();i++){
			    	categoryEvents+=selectedCategoryIds.get(i)+",";
			       }
			       if (categoryEvents.endsWith(","))
			    	   categoryEvents = categoryEvents.substring(0,categoryEvents.length()-1);
			       eventsTask.addQueryParam("category_id", categoryEvents);
			   }
			   else {
				   String categoryEvents = "";
				   for(int i=0;i<selectedCategoryIds.size();i++){
				    	categoryEvents+=selectedCategoryIds.get(i)+",";
				       }
				   if (categoryEvents.endsWith(","))
					   categoryEvents = categoryEvents.substring(0,categoryEvents.length()-1);
					String nearbyUrl = appHelper.getEventsByCategoryUrl()+categoryId;
					eventsTask.setUrl(nearbyUrl);
					eventsTask.addQueryParam("sort", "distance");
					eventsTask.addQueryParam("categories", categoryEvents);
					eventsTask.addIntParam("limit", 10);
					eventsTask.addIntParam("page", 1);
			    }				
			}
			// The current coordinates are sent with every request shape.
			eventsTask.addQueryParam("near", getCoordinates());
			if(listingType==1)
				eventsTask.addQueryParam("ParkName", listingName);
			// The task is prepared with this activity and appInfo before start2 begins the
			// request.
			AppUtils.prepareRequest(eventsTask, self(), appInfo);
			eventsTask.start2();
	}
	
	/**
	 * Orders events by the natural ordering of their names.
	 */
	private class NameComparator implements Comparator<Event> {
		public int compareByName(Event event1, Event event2) { 
			return event1.getName().compareTo(event2.getName());
		}

		@Override
		public int compare(Event object1, Event object2) {
			return compareByName(object1, object2);
		}
	}
	
	/**
	 * Delegates compare to compareByDate.
	 */
	private class DateComparator implements Comparator<Event> {
		public int compareByDate(Event event1, Event event2) { 
			// Events are ordered ascending by their start date.
			return event1.getStartDate().compareTo(event2.getStartDate());
		}

		@Override
		public int compare(Event object1, Event object2) {
			return compareByDate(object1, object2);
		}
	}
	
	/**
	 * A child click opens EventsDetailsActivity with the event's id as a string, its name and its
	 * distance. Returning true marks the click as handled.
	 */
	private void setupListListeners() {
		eventsList.setOnChildClickListener(new OnChildClickListener() {
			@Override
			public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition, long id) {
				Event currentObcect=null;
				currentObcect = (Event) eventsAdapter.getChild(groupPosition, childPosition);
					Intent i = new Intent(EventsListingActivity.this, EventsDetailsActivity.class);
					i.putExtra("id", String.valueOf(currentObcect.getId()));
					i.putExtra("name", currentObcect.getName());
					i.putExtra("distance", currentObcect.getDistance());
					startActivity(i);
				return true;
			}
	    });
		
		eventsList.setOnItemClickListener(new OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
			}
		});
	}
	
	/**
	 * Runs a single request. onPostExecute casts the result to ApiResponse and passes it on to
	 * onResponse.
	 */
	protected class EventsTask extends HttpRequestTask {
		@Override
		protected void onPreExecute() {
		}

		@Override
		protected void onPostExecute(Object result) {
			onResponse((ApiResponse) result);
		}

		@Override
		protected void onResponse(ApiResponse apiResponse) {
			// The loading view is hidden first. A null response then shows a network error, and a
			// status other than 200 shows the server's "message", or an unknown error if there is
			// none.
			AppUtils.hideLoading(loadingView);
			if (apiResponse != null) {
				JSONObject response = apiResponse.getBody();

				if (apiResponse.getStatusCode() == 200) {
					try {
						// A "total" value of "0" swaps the list for the empty-state text. Any
						// other value shows the list, and a missing "total" leaves the visibility
						// unchanged.
						if (response.has("total")){
								if(response.getString("total").equals("0")){
									noEventsView.setVisibility(View.VISIBLE);
									eventsList.setVisibility(View.GONE);
								}
								else{
									noEventsView.setVisibility(View.GONE);
									eventsList.setVisibility(View.VISIBLE);
								}
						}
						
						// Park and pcn responses have "results" as a flat array. It replaces
						// upcomingEvents, the date titles are removed and the events form a single
						// group.
						if (sourceScreen.equals("park") || sourceScreen.equals("pcn")){
							upcomingEvents = new ArrayList<Event>();
							JSONArray resultsArray = response.getJSONArray("results");
							for (int i = 0; i < resultsArray.length(); i++) {
								JSONObject eventObj = (JSONObject) resultsArray.get(i);
								Event event = JsonParser.parseEvent(eventObj);
								upcomingEvents.add(event);
							} 
							groupTitles.remove("Today");
							groupTitles.remove("Tomorrow");
							groupTitles.remove("This weekend");
							upcomingFiltered.clear();
							upcomingFiltered.addAll(upcomingEvents);
							if (upcomingFiltered.size()>0){
								if (tabMode.equals("Upcoming"))
									groupTitles.add("Upcoming");
								groupEvents.add(upcomingFiltered);
							}
								else {
								// An empty result removes the current tab's title so that no empty
								// section is shown.
								if (tabMode.equals("Upcoming"))
										groupTitles.remove("Upcoming");
								else 
										groupTitles.remove("Nearby");
								}
							eventsAdapter.notifyDataSetChanged();
							// Every group is expanded so events are visible without tapping a
							// header.
							int groupCount = eventsAdapter.getGroupCount();
							for (int i = 0; i < groupCount; i++) {
								eventsList.expandGroup(i);
							}
						}
						else{
							// Upcoming responses have "results" as an object with optional
							// "today", "tomorrow", "weekend" and "upcoming" arrays.
							if(tabMode.equals("Upcoming")){
							upcomingFiltered.clear();
						if (response.has("results")){
							JSONObject object = response.getJSONObject("results");
							if (object.has("today")){
								
								JSONArray resultsArray = object.getJSONArray("today");
								for (int i = 0; i < resultsArray.length(); i++) {
									JSONObject eventObj = (JSONObject) resultsArray.get(i);
									Event event = JsonParser.parseEvent(eventObj);
									todayEvents.add(event);
								} 
							}
							if (object.has("tomorrow")){
								JSONArray resultsArray = object.getJSONArray("tomorrow");
								for (int i = 0; i < resultsArray.length(); i++) {
									JSONObject eventObj = (JSONObject) resultsArray.get(i);
									Event event = JsonParser.parseEvent(eventObj);
									tomorrowEvents.add(event);
								} 
							}
							if (object.has("weekend")){
								JSONArray resultsArray = object.getJSONArray("weekend");
								for (int i = 0; i < resultsArray.length(); i++) {
									JSONObject eventObj = (JSONObject) resultsArray.get(i);
									Event event = JsonParser.parseEvent(eventObj);
									weekendEvents.add(event);
								} 
							}
						

							// Empty buckets lose their title, while non-empty ones are added to
							// groupEvents in the same order. Example: with 2, 0 and 1 events, the
							// titles become [Today, This weekend] and the groups become [today,
							// weekend].
							if (todayEvents.size()==0)
							groupTitles.remove("Today");
							else
							groupEvents.add(todayEvents);
							
							if (tomorrowEvents.size()==0)
							groupTitles.remove("Tomorrow");
							else
							groupEvents.add(tomorrowEvents);
							
							if (weekendEvents.size()==0)
							groupTitles.remove("This weekend");
							else
							groupEvents.add(weekendEvents);
							
							// Reuse the cached upcoming events, keeping only the selected categories
							if (upcomingEvents.size() > 0 && ( !selectedCategoryIds.contains(0) ) ){
								// An event is added once for each selected id that equals its
								// category id.
								for (int i=0;i<upcomingEvents.size();i++){
									for (int k=0;k<selectedCategoryIds.size();k++){
										if (selectedCategoryIds.get(k)==upcomingEvents.get(i).getCategoryId())
										  upcomingFiltered.add(upcomingEvents.get(i));
				
									 }
								}
								
								if (upcomingFiltered.size()>0){
								groupTitles.add("Upcoming");
								groupEvents.add(upcomingFiltered);
								}
								 else
									 groupTitles.remove("Upcoming");
								 
								eventsAdapter.notifyDataSetChanged();
								int groupCount = eventsAdapter.getGroupCount();
								for (int i = 0; i < groupCount; i++) {
									eventsList.expandGroup(i);
								}
							}
									
							else{
								// With "All" selected or no stored list, the stored list is
								// replaced from the response's "upcoming" array and shown without
								// filtering. A missing "upcoming" key leaves both the stored list
								// and the Upcoming group empty.
								upcomingEvents = new ArrayList<Event>();
								if (object.has("upcoming")){
									JSONArray resultsArray = object.getJSONArray("upcoming");
									for (int i = 0; i < resultsArray.length(); i++) {
										JSONObject eventObj = (JSONObject) resultsArray.get(i);
										Event event = JsonParser.parseEvent(eventObj);
										upcomingEvents.add(event);
									} 
									upcomingFiltered.addAll(upcomingEvents);
									if (upcomingFiltered.size()>0){
										groupTitles.add("Upcoming");
										groupEvents.add(upcomingFiltered);
									}
										else
										groupTitles.remove("Upcoming");	
								}
								eventsAdapter.notifyDataSetChanged();
								int groupCount = eventsAdapter.getGroupCount();
								for (int i = 0; i < groupCount; i++) {
									eventsList.expandGroup(i);
								}
							}
						}
							}
							else if (tabMode.equals("Nearby")){
								// The Nearby tab is rebuilt from scratch on every response, so
								// earlier results never carry over.
								groupTitles.clear();
								groupTitles.add("Nearby");
								groupEvents.clear();
								nearbyEvents.clear();
								nearbyFiltered.clear();
								JSONArray resultsArray = response.getJSONArray("results");
								for (int i = 0; i < resultsArray.length(); i++) {
									JSONObject eventObj = (JSONObject) resultsArray.get(i);
									Event event = JsonParser.parseEvent(eventObj);
									nearbyEvents.add(event);
								} 
							
								// A first id of 0 means "All", so every event is kept. Otherwise
								// only events whose category id matches a selected id are kept.
								if (selectedCategoryIds.get(0)!=0)
								{
									for (int i=0;i<nearbyEvents.size();i++){
										for (int k=0;k<selectedCategoryIds.size();k++){
											if (selectedCategoryIds.get(k)==nearbyEvents.get(i).getCategoryId())
												nearbyFiltered.add(nearbyEvents.get(i));
										}
									}
								}
								else
									nearbyFiltered.addAll(nearbyEvents);
								groupEvents.add(nearbyFiltered);
								eventsAdapter.notifyDataSetChanged();
								int groupCount = eventsAdapter.getGroupCount();
								for (int i = 0; i < groupCount; i++) {
									eventsList.expandGroup(i);
								}
							}
						}

					} catch (JSONException e) {
						e.printStackTrace();
						// A malformed body shows the loading view again with the no-events
						// message.
						AppUtils.showLoading(loadingView);
						loadingView.showMessage(null, getString(R.string.sparksNoEVENTS));
					}
				} else {
					try {
						String responseMsg = response.getString("message");
						loadingView.showMessage(null, responseMsg);
					} catch (JSONException e) {
						loadingView.showUnknownError();
						e.printStackTrace();
					}
				}
			} else {
				loadingView.showNetworkError();
			}
		}
	}
	
		@Override
	protected void onResume() {
		super.onResume();
	}
	
	@Override
	public void onStart() {
		super.onStart();
		// Reports the screen name "Event Listing" each time the activity starts.
		AppUtils.trackScreen(this, "Event Listing");
	}
}
