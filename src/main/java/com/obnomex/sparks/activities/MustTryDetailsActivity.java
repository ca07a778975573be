/*
 * Shows one must-try item: its details, photo, like count, reviews and a compass arrow pointing
 * from the device to the item. onCreate reads the item id, name and optional distance from the
 * launching intent and wires the click listeners, and each onResume calls loadData, which starts a
 * details request and, while no reviews are cached, a first-page reviews request. Each request is
 * an HttpRequestTask subclass whose onPostExecute casts the result to ApiResponse and hands it to
 * onResponse, which writes the shared activity fields (name, description, coordinates, objectId,
 * poiType, liked, agreeCount, reviewCount, isFavourite) and refreshes the views. Like, favourite
 * and review actions also run as tasks, and each updates these fields only on a 200 status.
 */
package com.obnomex.sparks.activities;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.obnomex.customviews.LoadingCompound;
import com.obnomex.helpers.AppUtils;
import com.obnomex.helpers.HttpRequestTask;
import com.obnomex.helpers.ImageLoadTask;
import com.obnomex.helpers.ImageLoader;
import com.obnomex.helpers.ImageUtils;
import com.obnomex.helpers.JsonParser;
import com.obnomex.helpers.SessionManager;
import com.obnomex.sparks.R;
import com.obnomex.sparks.generics.ShareActivity;
import com.obnomex.sparks.models.ApiResponse;
import com.obnomex.sparks.models.Comment;
import com.obnomex.sparks.models.Place;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import roboguice.inject.InjectResource;
import roboguice.inject.InjectView;

/**
 * Shows details of must try item
 *
 */
public class MustTryDetailsActivity extends ShareActivity implements ImageLoadTask.DialogListener
{
	// UI //
	@InjectView(R.id.loadingCompoundMustTryDetails)			private LoadingCompound loadingView;
	@InjectView(R.id.imageViewNParkPOIDetailPhoto) 			private ImageView photoView;
	@InjectView(R.id.imageViewCompassArrow)					private ImageView compassArrowView;
	@InjectView(R.id.imageViewCreatedBy)					private ImageView createdByImageView;
	@InjectView(R.id.textViewNParkPOIPhotoTitle)			private TextView photoTitleView;
	@InjectView(R.id.textViewNParkPOIName)					private TextView nameView;
	@InjectView(R.id.textViewCreatedBy)						private TextView createdByView;
	@InjectView(R.id.textViewMustTryReviews)				private TextView reviewsView;
	@InjectView(R.id.textViewDesc)							private TextView descView;
	@InjectView(R.id.textViewNParkPOIDistance)				private TextView distanceView;
	@InjectView(R.id.textViewLikeButton)					private TextView likeButton;
	@InjectView(R.id.textViewLikeCount)						private TextView likeCountView;
	@InjectView(R.id.likeButtonContainer)					private LinearLayout likeContainer;
	@InjectView(R.id.distanceContainer)						private LinearLayout distanceContainer;
	@InjectView(R.id.progressBarLike)						private ProgressBar likeProgressBar;
	
	// STRINGS //
	@InjectResource(R.string.sparksFavAdded)			private String favAddedMessage;
	@InjectResource(R.string.sparksFavRemoved)			private String favRemovedMessage;
	@InjectResource(R.string.sparksAddReview)			private String addReviewLabel;
	@InjectResource(R.string.sparksAskiApps)			private String askiAppsLabel;
	@InjectResource(R.string.sparksReport)				private String reportLabel;
	@InjectResource(R.string.sparksNotSignedIn)			private String notSignedInMessage;
	@InjectResource(R.string.sparksLoading)				private String loadingMessage;
	@InjectResource(R.string.sparksReviewSubmitted)		private String reviewSubmittedMessage;
	@InjectResource(R.string.sparksNoReviews)			private String noReviewsMessage;
	@InjectResource(R.string.sparksMustTryLike)			private String likeLabel;	
	@InjectResource(R.string.sparksMustTryLiked)		private String likedLabel;
	@InjectResource(R.string.sparksDone)					private String doneLabel;
	@InjectResource(R.string.sparksCancel)					private String cancelLabel;
	
	// DATA //
	private int placeId;
	private String name;
	private String distance;
	/**
	 * Item coordinates, filled by DetailsFetchTask; until then they stay 0 and the compass bearing
	 * is computed toward 0,0.
	 */
	private double latitude;
	private double longitude;
	/**
	 * Like count from "agree_count"; LikeTask adds its likeDelta of +1 or -1 on success.
	 */
	private int agreeCount;
	/**
	 * Id of the place the item belongs to, read from the details response and passed as "id" by
	 * openPlaceDetails, unlike placeId which identifies the must-try item itself.
	 */
	private int objectId;
	/**
	 * Paging values sent with the reviews request; only page 1 with 10 items is asked for here.
	 */
	private int page = 1;
	private int limit = 10;
	/**
	 * Place kind from the details "type" field; openPlaceDetails maps 1 to 4 to specific screens
	 * and anything else, including the default 0, to POIDetailsActivity.
	 */
	private int poiType;
	private ArrayList<Comment> reviews = new ArrayList<Comment>();
	private String photoUrl;
	private String parkPcnName; 
	private String description;
	/**
	 * Total reviews on the server, from the reviews response "total"; SubmitReviewTask adds 1
	 * after a successful post, while reviews keeps only the fetched page.
	 */
	private int reviewCount;
	private String placeName;
	private String userId;
	/**
	 * Set after a successful review post so openReviews stops passing the cached page, which lacks
	 * the new review.
	 */
	private boolean reviewSubmitted;
	private boolean liked;
	private boolean isFavourite;
	private boolean loading;
	private MenuItem favouriteMenuItem;
	
	private ReviewsFetchTask reviewsTask;
	private DetailsFetchTask detailsTask;
	private ImageLoader placeholderBitmapHelper;

	@Override
	protected void onAzimuthChanged(float azimuth) 
	{
		try
		{
			// Bearing from the device position to the item, adjusted by the sensor azimuth so the
			// arrow turns with the phone as well as with movement.
			float heading = AppUtils.calculateBearing(orientationHelper.getLatitude(), orientationHelper.getLongitude(), latitude, longitude, azimuth);
			ImageUtils.rotateImage(heading, compassArrowView);
		}
		catch(NumberFormatException e) {
			e.printStackTrace();
		}
	}
	
	@Override
	protected boolean shouldListenSensor()
	{
		// Opting in to sensor updates is what makes onAzimuthChanged fire and drive the compass
		// arrow.
		return true;
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_must_try_details);
		
		// set up photo view //
		ImageUtils.setupImageView(self(), photoView);
		
		// get place id //
		placeId = getIntent().getIntExtra("id", 0);
		// Name and distance come from the launcher; name is used as the photo title until
		// DetailsFetchTask replaces it with the server "title".
		name = getIntent().getStringExtra("name");
		distance = getIntent().getStringExtra("distance");
		
		// set up placeholder //
		placeholderBitmapHelper = new ImageLoader(BitmapFactory.decodeResource(getResources(), R.drawable.ic_park_list_placeholder));
		
		// logged in user id //
		userId = SessionManager.getInstance(this).getAccountId();
		
		// set distance if passed //
		if(distance != null)
			distanceView.setText(distance);
		
		// bind retry listener //
		loadingView.setOnRetryListener(new LoadingCompound.OnRetryListener() {
			@Override
			public void onRetry() {
				// Retry just reruns loadData, which starts new details and reviews requests under
				// the same placeId and loading checks.
				loadData();
			}
		});
		
		photoTitleView.setText(name);
		
		// description collapsed to 3 lines
		ImageUtils.setMaxLines(descView, 3);
		
		// like button listener
		bindLikeClick();
		
		bindDistanceClick();
		
		bindReviewClick();
		
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) 
	{
	    // Inflate the menu items for use in the action bar
	    MenuInflater inflater = getSupportMenuInflater();
	    inflater.inflate(R.menu.menu_must_try_details, menu);
	    
	    // favourite menu item
	    favouriteMenuItem = menu.findItem(R.id.menu_favourite);
	    
	    // The favourite check needs the menu item, a valid id and a name, because the result sets
	    // this item's icon.
	    if(favouriteMenuItem != null && placeId > 0 && name != null)
	    {
	    	// The account id is reread here so a login since onCreate is picked up;
	    	// onOptionsItemSelected later reads this field to choose between opening home and
	    	// toggling the favourite.
	    	userId = SessionManager.getInstance(this).getAccountId();
	    	// A missing or empty account id counts as signed out: the add icon is shown and no
	    	// request is sent.
	    	if(userId == null || userId.equals("")) {
	    		favouriteMenuItem.setIcon(R.drawable.ic_action_ic_addfavourite);
	    		isFavourite = false;
	    	}
	    	else
	    	{
		    	// check if nparks is favourite if it is logged in
		    	CheckFavouriteTask checkFavouriteTask = new CheckFavouriteTask();
		    	checkFavouriteTask.setUrl(appHelper.getUserUrl() + userId + "/checkFavourite");
		    	checkFavouriteTask.addIntParam("favourite_id", placeId);
		    	checkFavouriteTask.addQueryParam("favourite_type", "NparksFavouriteMustTry");
		    	AppUtils.prepareRequest(checkFavouriteTask, self(), appInfo);
		    	checkFavouriteTask.start2();
	    	}
	    }
	 
	    return true;
	}
	
	@Override
	protected void onDestroy() 
	{
		super.onDestroy();
		if(detailsTask != null)
			detailsTask.cancel(true);
		if(reviewsTask != null)
			reviewsTask.cancel(true);
	}
	
	protected void openHome()
	{
		startActivity(new Intent(this, FirstActivity.class));
	}
	
    @Override
    public boolean onOptionsItemSelected(MenuItem item) 
    {
        // Handle item selection
        switch (item.getItemId()) 
        {
	        // The home item calls openMain, while the favourite item below uses openHome for
	        // signed-out users.
	        case R.id.menu_home: { openMain(); } break;
	        case R.id.menu_add_review: {
	        	// Only signed-in users get the input dialog; the entered text goes to postReview,
	        	// which ignores null or empty input.
	        	if(SessionManager.getInstance(self()).isLoggedIn())
	        		AppUtils.showInputDialog(self(), addReviewLabel, doneLabel, cancelLabel, new AppUtils.TextInputListener() {
						@Override
						public void onTextEntered(String input) {
							postReview(input);
						}
					});
	        	else
	        		AppUtils.showAlert(self(), null, notSignedInMessage);
	        } break;
	        case R.id.menu_report : {
	        	AppUtils.sendEmail(self(), askiAppsLabel, reportLabel, null, true);
	        } break;
	        case R.id.menu_share: {
	        	// show share dialog
	        	AlertDialog.Builder dialog = AppUtils.createDialogBuilder(self(), "Share to", null);
	        	dialog.setAdapter(AppUtils.getShareAdapter(self()), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) 
					{
						String pkgName = getApplicationInfo().packageName;
						// Position in the share adapter picks the target: 0 posts to Facebook, 1
						// tweets the name, 2 emails share text and 3 shares the same text through
						// the system.
						switch(which)
						{
							case 0: {
								  String title = placeName;
								  // With placeName "A" and parkPcnName "B" the caption becomes "A/
								  // B"; without a park or PCN name it is just the place name.
								  if(parkPcnName != null)
									  title = placeName + "/ " + parkPcnName;
								 Bundle params = new Bundle();
						            params.putString("name", name);
						            params.putString("caption", title);
						            params.putString("description", description);
						            params.putString("link", "http://play.google.com/store/apps/details?id=" + pkgName);
						            params.putString("picture", photoUrl);
                                shareToFacebook(params);
							} break;
							case 1: {
								shareToTwitter(name);
							} break;
							case 2: {
								String subject = name;
								String desc = description;
								String link = "http://play.google.com/store/apps/details?id=" + pkgName;
								String text = AppUtils.buildShareText(subject, desc, link);
								AppUtils.sendEmail(self(), null, "sParks", text, false);
							} break;
							case 3: {
								String subject = name;
								String desc = description;
								String link = "http://play.google.com/store/apps/details?id=" + pkgName;
								String text = AppUtils.buildShareText(subject, desc, link);
								AppUtils.shareText(self(), text);
							} break;
						}
					}
				});
	        	
	        	dialog.setNeutralButton(android.R.string.cancel, null);
	        	dialog.setCancelable(true);
	        	dialog.show();
	        } break;
	        case R.id.menu_favourite:
	        {
	        	// Signed-out users are sent home instead of having a request fail; userId is the
	        	// value set in onCreate or refreshed in onCreateOptionsMenu.
	        	if(userId == null || userId.equals("")) 
	        	{
	        		openHome();
	        	}
	        	else
	        	{
		        	// isFavourite, set by the check, add and delete tasks, decides the action, so
		        	// a tap before the check returns always tries to add.
		        	if(isFavourite)
		        	{
		        		// delete it
		        		DeleteFavouriteTask deleteFavouriteTask = new DeleteFavouriteTask();
		        		deleteFavouriteTask.setUrl(appHelper.getUserUrl() + userId + "/deleteFavourite");
		        		deleteFavouriteTask.setMethod("POST");
		        		deleteFavouriteTask.addPostParam("name", name);
				    	deleteFavouriteTask.addDoubleParam("favourite_id", placeId);
				    	deleteFavouriteTask.addPostParam("favourite_type", "NparksFavouriteMustTry");
				    	AppUtils.prepareRequest(deleteFavouriteTask, self(), appInfo);
				    	deleteFavouriteTask.start2();
		        	}
		        	else
		        	{
		        		// add it
		        		AddFavouriteTask addFavouriteTask = new AddFavouriteTask();
		        		addFavouriteTask.setUrl(appHelper.getUserUrl() + userId + "/addFavourite");
		        		addFavouriteTask.setMethod("POST");
		        		addFavouriteTask.addPostParam("name", name);
		        		addFavouriteTask.addDoubleParam("favourite_id", placeId);
		        		addFavouriteTask.addPostParam("favourite_type", "NparksFavouriteMustTry");
		        		AppUtils.prepareRequest(addFavouriteTask, self(), appInfo);
		        		addFavouriteTask.start2();
		        	}
	        	}
	        } break;
	        default: return super.onOptionsItemSelected(item);
        }
        
        return true;
    }
	
	@Override
	protected void onResume() 
	{
		super.onResume();
		// Runs on every resume, so details and like state are fetched again after returning from
		// another screen; reviews are only fetched while the cached list is empty.
		loadData();
	}
	
	private void postReview(String text)
	{
		// Empty input sends nothing; otherwise the comment goes to the reviews URL with the token
		// added after prepareRequest.
		if(text != null && text.length() > 0)
		{
			SubmitReviewTask task = new SubmitReviewTask();
			task.setUrl(appHelper.getReviewsUrl(placeId));
			task.setMethod("POST");
			task.addPostParam("comment", text);
			AppUtils.prepareRequest(task, self(), appInfo);
			task.addPostParam(appInfoHelper.getTokenKey(), AppUtils.getToken(this));
			task.start2();
		}
	}
	
	private void bindReviewClick() {
		reviewsView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				openReviews();
			}
		});
	}
	
	private void bindDistanceClick() {
		distanceContainer.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				openPlaceDetails();
			}
		});
	}
	
	/**
	 * Picks the screen for the item's place from poiType; every branch ends with objectId and
	 * placeName as the "id" and "name" extras.
	 */
	private void openPlaceDetails() {
		Intent intent = null;
		switch(poiType)
		{
			case 1: {
				intent = new Intent(this, ParkDetailActivity.class);
			} break;
			case 2: {
				intent = new Intent(this, PCNDetailsActivity.class);
			} break;
			case 3:{
				intent = new Intent(this, MobTrailDetailsActivity.class);
			} break;
			case 4:{
				intent = new Intent(this, MobTrailPointDetailsActivity.class);
				
				// The trail-point screen expects a list, so a one-element list is built with the
				// distance computed from the current device position.
				Place place = new Place(objectId, placeName, latitude, longitude, Place.UNSET);
				place.computeDistance(orientationHelper.getLatitude(), orientationHelper.getLongitude());
				ArrayList<Place> list = new ArrayList<Place>();
				list.add(place);
				intent.putExtra("source", 0);
				intent.putParcelableArrayListExtra("list", list);
			} break;
			default: {
				intent = new Intent(this, POIDetailsActivity.class);
				intent.putExtra("term", "Nparks");
			} break;
		}
		
		if(intent != null) {
			intent.putExtra("id", objectId);
			intent.putExtra("name", placeName);
			startActivity(intent);
		}
	}
	
	private void bindLikeClick()
	{
		likeContainer.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The sign-in state is checked at tap time, so signing in later enables liking
				// without recreating the screen.
				if(SessionManager.getInstance(MustTryDetailsActivity.this).isLoggedIn())
					toggleLike();
				else
					AppUtils.showAlert(MustTryDetailsActivity.this, null, notSignedInMessage);
			}
		});
	}
	
	private void loadData()
	{
		// A zero id, for example when the "id" extra was missing, or a set loading flag, skips
		// both requests.
		if(placeId > 0 && !loading)
        {
			detailsTask = new DetailsFetchTask();
			detailsTask.setUrl(appHelper.getMustTryUrl() + placeId);
			AppUtils.prepareRequest(detailsTask, self(), appInfo);
			detailsTask.start2();
			
			// Fetching reviews only while the list is empty keeps resumes from reloading them;
			// ReviewsFetchTask clears the list before it fills it again.
			if(reviews.isEmpty())
			{
				reviewsTask = new ReviewsFetchTask();
				reviewsTask.setUrl(appHelper.getReviewsUrl(placeId));
				reviewsTask.addQueryParam("page", String.valueOf(page));
				reviewsTask.addQueryParam("limit", String.valueOf(limit));
				AppUtils.prepareRequest(reviewsTask, self(), appInfo);
				reviewsTask.start2();
			}
        }
	}
	
	private void loadPhoto()
	{
		if(photoUrl != null)
		if (photoUrl != null) {
			// The loader built in onCreate with the placeholder bitmap fetches photoUrl into the
			// photo view.
			placeholderBitmapHelper.display(photoUrl,
					photoView);
		} else
			photoView.setImageResource(R.drawable.ic_park_list_placeholder);
	}
	
	private void openReviews()
	{
		// With no reviews counted, an alert is shown instead of opening the listing.
		if(reviewCount != 0)
		{
			Bundle args = new Bundle();
			args.putInt("total", reviewCount);
			args.putParcelableArrayList("list", reviews);
			Intent intent = new Intent(this, MustTryReviewListingActivity.class);
			// The cached first page and total go along only while no review was submitted here;
			// after a post, reviewCount has grown but reviews has not, so only the id is sent.
			if(!reviewSubmitted)
				intent.putExtra("extra", args);
			intent.putExtra("id", placeId);
			startActivity(intent);
		}
		else
			AppUtils.showAlert(MustTryDetailsActivity.this, null, noReviewsMessage);
	}
	
	/**
	 * The current liked flag selects the endpoint and the delta; only a like sends the device
	 * coordinates as "near".
	 */
	private void toggleLike()
	{
		LikeTask likeTask = new LikeTask();
		if(liked) 
		{
			likeTask.setUrl(appHelper.getUnlikeUrl(placeId));
			likeTask.likeDelta = -1;
		}
		else
		{
			likeTask.setUrl(appHelper.getLikeUrl(placeId));
			likeTask.addQueryParam("near", getCoordinates());
			likeTask.likeDelta = 1;
		}
		
		
		likeTask.setMethod("POST");
		likeTask.addPostParam(appInfoHelper.getTokenKey(), AppUtils.getToken(this));
		AppUtils.prepareRequest(likeTask, self(), appInfo);
		likeTask.start2();
	}
	
	protected void updateLikeUi() 
	{
		// The count is formatted by AppUtils before display; liked selects both the button colour
		// and its label.
		String formattedCount = AppUtils.formatNumber(agreeCount);
		likeCountView.setText(formattedCount);
		if (liked) {
			likeButton.setBackgroundColor(getResources().getColor(
					R.color.transparent_lime_green));
			likeButton.setText(likedLabel);
		} else {
			likeButton.setBackgroundColor(getResources().getColor(
					R.color.dark_transparent_grey));
			likeButton.setText(likeLabel);
		}
	}
	
	private class LikeTask extends HttpRequestTask
	{
		/**
		 * +1 for a like and -1 for an unlike, applied to agreeCount only on a 200 response.
		 */
		int likeDelta;
		@Override
		protected void onPreExecute() 
		{
			AppUtils.showView(likeProgressBar);
			// The container stays unclickable until onResponse, so a second tap cannot send a second
			// like or unlike while one is in flight.
			likeContainer.setClickable(false);
		}

		@Override
		protected void onResponse(ApiResponse result) 
		{
			AppUtils.hideView(likeProgressBar);
			// The container is clickable again on any outcome, including a null response, so a
			// failed request can be retried.
			likeContainer.setClickable(true);
			if(result != null && result.getStatusCode() == 200)
			{
				agreeCount = agreeCount + likeDelta;
				// The delta tells which request ran: starting from agreeCount 4 and not liked, a
				// successful like gives 5 and liked true, and an unlike then brings it back to 4.
				if (likeDelta == 1)
					liked = true;
				else
					liked = false;
				updateLikeUi();
			}
		}

		@Override
		protected void onPostExecute(Object result) {
			onResponse((ApiResponse) result);
		}
		
	};
	
	/**
	 * Check fav task.
	 *
	 */
	private class CheckFavouriteTask extends HttpRequestTask
	{
		@Override
		protected void onPreExecute() {}

		@Override
		protected void onResponse(ApiResponse apiResponse) 
		{
			// A null response or a non-200 status leaves the icon and isFavourite as they were.
			if(apiResponse != null)
			{
				JSONObject result = apiResponse.getBody();
				if(apiResponse.getStatusCode() == 200) 
				{
					try 
					{
						String resultStr = result.getString("results");
						// The server answers with the string "true" when the item is already a
						// favourite; any other value shows the add icon.
						if(resultStr.equals("true"))
						{
							favouriteMenuItem.setIcon(R.drawable.ic_action_ic_favourited);
							isFavourite = true;
						}
						else
						{
							isFavourite = false;
							favouriteMenuItem.setIcon(R.drawable.ic_action_ic_addfavourite);
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
			}
		}

		@Override
		protected void onPostExecute(Object result) 
		{
			onResponse((ApiResponse) result);
		}
	};
	
	/**
	 * Add fav task.
	 *
	 */
	private class AddFavouriteTask extends HttpRequestTask
	{
		@Override
		protected void onPreExecute() {}

		@Override
		protected void onResponse(ApiResponse apiResponse) 
		{
			if(apiResponse != null)
			{
				JSONObject result = apiResponse.getBody();
				if(apiResponse.getStatusCode() == 200) 
				{
					try
					{
						String resultStr = result.getString("results");
						// An empty "results" string is treated as success; any other value is
						// shown to the user as the server's message, and isFavourite stays false.
						if(resultStr.equals(""))
						{
							Toast.makeText(MustTryDetailsActivity.this, favAddedMessage, Toast.LENGTH_SHORT).show();
							
							// change icon
							favouriteMenuItem.setIcon(R.drawable.ic_action_ic_favourited);
							isFavourite = true;
						}
						else
						{
							isFavourite = false;
							Toast.makeText(MustTryDetailsActivity.this, result.getString("results"), Toast.LENGTH_SHORT).show();
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
			}
		}

		@Override
		protected void onPostExecute(Object result) 
		{
			onResponse((ApiResponse) result);
		}
	};
	
	private class DeleteFavouriteTask extends HttpRequestTask
	{
		@Override
		protected void onPreExecute() {}

		@Override
		protected void onResponse(ApiResponse apiResponse) 
		{
			if(apiResponse != null)
			{
				JSONObject result = apiResponse.getBody();
				if(apiResponse.getStatusCode() == 200) 
				{
					try
					{
						String resultStr = result.getString("results");
						// An empty "results" string counts as removed; otherwise the message is
						// shown as a toast and isFavourite stays true.
						if(resultStr.equals(""))
						{
							Toast.makeText(MustTryDetailsActivity.this, favRemovedMessage, Toast.LENGTH_SHORT).show();
							
							// change icon
							favouriteMenuItem.setIcon(R.drawable.ic_action_ic_addfavourite);
							isFavourite = false;
						}
						else
							Toast.makeText(MustTryDetailsActivity.this, result.getString("results"), Toast.LENGTH_SHORT).show();
						
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
			}
		}

		@Override
		protected void onPostExecute(Object result) 
		{
			onResponse((ApiResponse) result);
		}
	};
	
	private class DetailsFetchTask extends HttpRequestTask
	{
		@Override
		protected void onPreExecute() {}

		@Override
		protected void onResponse(ApiResponse apiResponse) 
		{
			// The loading view is hidden before parsing, and the error branches below can show it
			// again with a message.
			AppUtils.hideView(loadingView);
			if(apiResponse != null)
			{
				JSONObject result = apiResponse.getBody();
				if(apiResponse.getStatusCode() == 200) 
				{
					try 
					{
						JSONObject obj = result.getJSONObject("results");
						
						name = obj.getString("title");
						
						description = obj.getString("description");
						
						descView.setText(description);
						
						placeName = obj.getString("place_name");
						nameView.setText(placeName);
						
						// The id field name comes from appInfoHelper, and this id is the one
						// openPlaceDetails passes on.
						objectId = obj.getInt(appInfoHelper.getIdKey());
						
						if(obj.getString("park_pcn_name") != null)
							parkPcnName = obj.getString("park_pcn_name");
						
						// Coordinates are used only when both are present; otherwise the previous
						// values, 0 on the first load, stay.
						if(!obj.isNull("latitude") && !obj.isNull("longitude"))
						{
							latitude = obj.optDouble("latitude");
							longitude = obj.optDouble("longitude");
							// A distance is computed from the device position only when none came
							// with the intent.
							if(AppUtils.isEmpty(distanceView.getText().toString()))
							{
								String formattedDistance = AppUtils.formatDistance(orientationHelper.getLatitude(), orientationHelper.getLongitude(), latitude, longitude);
								distanceView.setText(formattedDistance);
							}
						}
							
						if(!obj.isNull("account_name"))
						{
							String createdBy = obj.getString("account_name");
							createdByView.setText(createdBy);
						}
						
						if(!obj.isNull("photo"))
						{
							// The item photo URL is taken from the photo object and shown through
							// loadPhoto.
							JSONObject photo = obj.optJSONObject("photo");
							if(!photo.isNull("b"))
							{
								photoUrl = photo.optString("o");
								loadPhoto();
							}
						}
						
						if(!obj.isNull("vote"))
						{
							// A non-null "vote" marks the item as liked by this user; the like
							// count defaults to 0 when absent.
							liked = true;
						}
						
						agreeCount = obj.optInt("agree_count", 0);
						updateLikeUi();

						// place type
						if(!obj.isNull("type"))
							poiType = obj.optInt("type");
						
						// account photo
						if(!obj.isNull("account_photo"))
						{
							JSONObject accountPhoto = obj.optJSONObject("account_photo");
							if(!accountPhoto.isNull("s"))
							{
								String accountPhotoUrl = accountPhoto.optString("s");
								// The creator's small avatar is loaded into its own view by a
								// separate ImageLoadTask.
								new ImageLoadTask(createdByImageView).execute(accountPhotoUrl);
							}
						}
						
					} catch (JSONException e) {
						// A missing required field such as "title" or "description" throws and
						// shows a generic error.
						loadingView.showUnknownError();
						e.printStackTrace();
					}
				}
				else
				{
					// For a non-200 status the server's "message" is shown in the loading view,
					// with a generic error if it is missing.
					try 
					{
						String error = result.getString("message");
						loadingView.showMessage(null, error);
					} catch (JSONException e) {
						loadingView.showUnknownError();
						e.printStackTrace();
					}
				}
			}
			else
				loadingView.showNetworkError();
		}

		@Override
		protected void onPostExecute(Object result) 
		{
			onResponse((ApiResponse) result);
		}
	};
	
	private class ReviewsFetchTask extends HttpRequestTask
	{
		@Override
		protected void onPreExecute() {
			// Clearing here, before the request runs, keeps a refetch from appending the same
			// reviews twice.
			reviews.clear();
		}

		@Override
		protected void onResponse(ApiResponse apiResponse) 
		{	
			if(apiResponse != null)
			{
				JSONObject result = apiResponse.getBody();
				if(apiResponse.getStatusCode() == 200) 
				{
					try 
					{
						int total = result.getInt("total");
						// The total is stored as reviewCount, which openReviews checks and passes
						// as "total".
						reviewCount = total;
						
						JSONArray list = result.getJSONArray("results");
						for(int i = 0; i < list.length(); i++)
						{
							JSONObject obj = list.getJSONObject(i);
							Comment review = JsonParser.parseComment(obj);
							// Entries that JsonParser cannot turn into a Comment are skipped.
							if(review != null)
								reviews.add(review);
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
			}
		}

		@Override
		protected void onPostExecute(Object result) 
		{
			onResponse((ApiResponse) result);
		}
	};
	
	/**
	 * Task to submit a review
	 * 
	 *
	 */
	private class SubmitReviewTask extends HttpRequestTask
	{
		private ProgressDialog progressDialog;
		
		@Override
		protected void onPreExecute() 
		{
			// Cancelling the progress dialog cancels the request itself.
			progressDialog = new ProgressDialog(MustTryDetailsActivity.this);
			
			progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface arg0) {
					cancel(true);
				}
			});
			
			progressDialog.setMessage(loadingMessage);
			progressDialog.show();
		}

		@Override
		protected void onResponse(ApiResponse apiResponse) 
		{
			progressDialog.dismiss();
			if(apiResponse != null)
			{
				JSONObject result = apiResponse.getBody();
				if(apiResponse.getStatusCode() == 200) 
				{
					AppUtils.showAlert(self(), null, reviewSubmittedMessage);
					// The count grows locally so openReviews still opens the listing after the
					// first review, and reviewSubmitted tells it to drop the cached page.
					reviewCount++;
					reviewSubmitted = true;
				}
				else
				{
					try 
					{
						String error = result.getString("message");
						AppUtils.showAlert(self(), null, error);
					} catch (JSONException e) {
						AppUtils.showUnknownError(self());
						e.printStackTrace();
					}
				}
			}
			else
				AppUtils.showNetworkError(self());
		}

		@Override
		protected void onPostExecute(Object result) 
		{
			onResponse((ApiResponse) result);
		}
	};
	
	@Override
	public void onStart() {
		super.onStart();
	      // Logs each start of this screen under the name "Must Try Details".
	      AppUtils.trackScreen(this, "Must Try Details");
	}
}
