/*
 * Shows one park connector, identified by the "id" intent extra, and loads its details again on
 * every resume. Two requests run at once: LoadParkDetailsTask fills the coordinates, URLs, counts,
 * access points and texts, and LoadEventCountTask fills the event count. Click listeners are wired
 * once in onCreate and read those fields only when tapped, so taps made before a response arrives
 * see null or zero values. Favourite state is checked when the options menu is built and toggled
 * from the menu. An OK image-picker result starts a preview flow whose completion reloads the
 * details. The park id, preview flag and photo path survive recreation through the saved-instance
 * bundle.
 */
package com.obnomex.sparks.activities;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.google.inject.Inject;
import com.obnomex.customviews.LoadingCompound;
import com.obnomex.helpers.AppUtils;
import com.obnomex.helpers.BytesDownloadTask;
import com.obnomex.helpers.ImageLoadTask;
import com.obnomex.helpers.DownloadThread;
import com.obnomex.helpers.FileDownloadTask;
import com.obnomex.helpers.HttpRequestTask;
import com.obnomex.helpers.ImageLoader;
import com.obnomex.helpers.ImageUtils;
import com.obnomex.helpers.JsonParser;
import com.obnomex.helpers.SessionManager;
import com.obnomex.sparks.R;
import com.obnomex.sparks.generics.ShareActivity;
import com.obnomex.sparks.models.ApiResponse;
import com.obnomex.sparks.models.Attachment;
import com.obnomex.sparks.models.Place;
import com.obnomex.sparks.models.Store;

import java.io.File;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import roboguice.inject.InjectResource;
import roboguice.inject.InjectView;

/**
 * Holds all screen state in fields shared between the network callbacks and the click handlers.
 * onResult is the JsonParser.ResultCallback entry point that sets the header picture.
 */
public class PCNDetailsActivity extends ShareActivity implements JsonParser.ResultCallback, ImageLoadTask.DialogListener {
	/**
	 * All counts start at 0 and are replaced only by a successful response. The click handlers
	 * treat 0 (or, for photos, anything at or below 0) as "nothing to show" and show an alert
	 * instead of opening a list.
	 */
	private int parkId, interestGroupCount, mustTryCount, promotionCount, photoCount, eventCount;
	/**
	 * detailsTask is kept so onDestroy can cancel it. eventCountTask is replaced on each load.
	 */
	private LoadParkDetailsTask detailsTask;
	private LoadEventCountTask eventCountTask;
	/**
	 * Cleared at the start of every load and replaced by the parsed list when the response carries
	 * "images". The gallery receives this list as its "photo" extra.
	 */
	private ArrayList<String> photoUrls = new ArrayList<String>();
	/**
	 * Refilled from "access_points" on each response and turned into map markers by the map
	 * button.
	 */
	private ArrayList<Place> accessPoints = new ArrayList<Place>();
	private ImageLoader imageLoader;
	/**
	 * Raw "pcn_line_datas" array from the response, passed to Store.addTickets for the park marker
	 * on the map.
	 */
	private JSONArray lineDatas;
	/**
	 * All of these are null until the response sets them. Latitude and longitude stay as strings
	 * and are parsed with Double.parseDouble only where a number is needed.
	 */
	private String latitude, longitude, websiteUrl, userId, brochureUrl, parkName, description, pictureUrl;
	/**
	 * Found in onCreateOptionsMenu. The favourite tasks swap its icon. isFavourite decides whether
	 * a tap sends an add request or a delete request.
	 */
	private MenuItem  favouriteMenuItem;
	private boolean isFavourite;
	/**
	 * True from the OK image-picker result until the preview callback completes or fails. It is
	 * saved with photoFile's path so a recreated activity can restart the preview.
	 */
	private boolean isPreviewing;
	private File photoFile;
	
	/**
	 * Shown when a load starts and hidden when the details response arrives. The same view then
	 * reports network, server or parse errors and offers retry.
	 */
	@InjectView(R.id.loadingCompoundNParkPOIDetails) private LoadingCompound loadingView;
	@InjectView(R.id.disabledFriendlyContainer) private LinearLayout disabledFriendlyContainer;
	@InjectView(R.id.distanceContainer) private LinearLayout distanceContainer;
	@InjectView(R.id.announcementContainer) private LinearLayout announcementContainer;
	@InjectView(R.id.lengthContainer) private LinearLayout lengthContainer;
	@InjectView(R.id.descriptionContainer) private LinearLayout descriptionContainer;
	
	@InjectView(R.id.textViewNparkPOINavigation) private TextView navigationLabel;
	@InjectView(R.id.imgPlay) private ImageButton playButton;
	@InjectView(R.id.buttonParkConnector) private Button parkConnectorButton;
	@InjectView(R.id.textViewParkAnnouncement) private TextView announcementText;
	@InjectView(R.id.textViewNParkPOILifestyle) private TextView lifestyleText;
	@InjectView(R.id.textViewNParkPOIInterestGroups) private TextView interestGroupsText;
	@InjectView(R.id.textViewNParkPOIEvents) private TextView eventsText;
	@InjectView(R.id.textViewNParkPOIPhotos) private TextView photosText;
	@InjectView(R.id.textViewNParkPOIMustTries) private TextView mustTriesText;
	@InjectView(R.id.textViewNParkPOIPromotions) private TextView promotionsText;
	@InjectView(R.id.textViewNParkPOIMobileTrails) private TextView mobileTrailsText;
	@InjectView(R.id.textViewNParkPOIWebsite) private TextView websiteText;
	@InjectView(R.id.textViewNParkPOIBrochure) private TextView brochureText;
	@InjectView(R.id.textViewNParkPOILength) private TextView lengthText;
	@InjectView(R.id.textViewDivider4) private TextView dividerView;
	@InjectView(R.id.buttonMapView) private Button mapButton;
	@InjectView(R.id.imgWeather) private ImageView weatherIcon;
	@InjectView(R.id.imageViewNParkPOIDetailPhoto) private ImageView photoView;
	@InjectView(R.id.imageViewCompassArrow) private ImageView compassArrow;
	@InjectView(R.id.textViewNParkPOIPhotoTitle) private TextView photoTitleView;
	@InjectView(R.id.textViewNParkPOIPhotoTitleSmall) private TextView photoTitleSmallView;
	@InjectView(R.id.textViewNParkPOIName) private TextView nameView;
	@InjectView(R.id.textViewNParkPOIDistance) private TextView distanceView;
	@InjectView(R.id.textViewNParkPOIDisabledFriendly) private TextView disabledFriendlyText;
	@InjectView(R.id.textViewDesc) private TextView descriptionView;
	
	@InjectResource(R.drawable.ic_pcn_color) private Drawable pcnIcon;
	@InjectResource(R.string.sparksParkPCN) private String parkPcnString;
	@InjectResource(R.string.sparksNotSignedIn) private String notSignedInMessage;
	@InjectResource(R.string.sparksNoInterestGroup) private String noInterestGroupMessage;
	@InjectResource(R.string.sparksNoPhoto) private String noPhotoMessage;
	@InjectResource(R.string.sparksNoMustTry) private String noMustTryMessage;
	@InjectResource(R.string.sparksNoPromo) private String noPromoMessage;
	@InjectResource(R.string.sparksNoWebsite) private String noWebsiteMessage;
	@InjectResource(R.string.sparksNoBrochure) private String noBrochureMessage;
	@InjectResource(R.string.sparksNoEVENTS) private String noEventsMessage;
	@InjectResource(R.string.sparksPreview) private String previewString;
	@InjectResource(R.string.sparksLength) private String lengthLabel;
	@InjectResource(R.string.sparksFavAdded) private String favAddedMessage;
	@InjectResource(R.string.sparksFavRemoved) private String favRemovedMessage;
	@InjectResource(R.string.sparksAskiApps) private String reportRecipient;
	@InjectResource(R.string.sparksReport) private String reportString;
	@InjectResource(R.string.sparksNParksWebLink) private String nparksWebLink;
	@Inject private Resources resources;
	
	/**
	 * The upload-style file task started by the preview callback. It is kept so onDestroy can
	 * cancel it.
	 */
	protected FileDownloadTask currentTask;
	
	/**
	 * Receives the result of ImageUtils.downloadPreview. On failure it only clears the preview
	 * flag. On success it sends the file on to a FileDownloadTask.
	 */
	private AppUtils.ImageDownloadListener previewCallback = new AppUtils.ImageDownloadListener() {
		@Override
		public void onFailed() {isPreviewing = false;}

		@Override
		public void onDownloaded(File file) {
			// Built from the preview prefix followed by the park id; for example, park 42 gives
			// the prefix with "42" appended.
			String url = appHelper.getPreviewPrefix() + parkId;
			currentTask = new FileDownloadTask(self(), file, url);
			currentTask.setCompletionListener(new FileDownloadTask.CompletionListener() {
				// The flag is cleared before reloading, so a save during the reload no longer asks
				// for the preview to be restarted.
				@Override public void onComplete() {isPreviewing = false; loadParkDetails();}
			});
			currentTask.start2();
		}
	};
	
	/**
	 * Only a brochure URL ending in ".pdf" is offered for download, after a yes/no prompt. Any
	 * other non-empty URL shows an "error" toast. A null or empty URL shows the no-brochure alert.
	 */
	private void setupBrochureClick()
	{
		brochureText.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if (brochureUrl == null || AppUtils.isEmpty(brochureUrl)) 
					AppUtils.showAlert(self(),null, noBrochureMessage );
				else 
				{
					if (brochureUrl.endsWith(".pdf")) 
					{
						AlertDialog.Builder dialog =  AppUtils.createDialogBuilder(self(), null, "Download park brochure?");
						dialog.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
							
							@Override
							public void onClick(DialogInterface dialog, int which) {
								Toast.makeText(self(), "Swipe down from top to view download status.", Toast.LENGTH_LONG).show();
								// "[/]" is a one-character class matching a single slash, so the
								// last element is the text after the final slash; "docs/guide.pdf"
								// gives "guide.pdf".
								String[] parts = brochureUrl.split("[/]");
								String fileName = parts[parts.length-1];
								// Saves the file into a "sparks" folder under external storage,
								// with the park id and this activity passed to the thread.
								DownloadThread downloadThread = new DownloadThread(
										parkId,brochureUrl, Environment.getExternalStorageDirectory() + "/sparks", fileName, PCNDetailsActivity.this);
								downloadThread.start();
								
							}
						});
						
						dialog.setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
							
							@Override
							public void onClick(DialogInterface dialog, int which) {
								dialog.dismiss();
							}
						});
						dialog.show();
					} else Toast.makeText(self(), "error", Toast.LENGTH_LONG).show();
				}
			}
		});
	}

	/**
	 * Called from onResume, from retry and after a preview completes. With a park id of 0 or less,
	 * which is the intent default, no request is sent and the loading view stays visible.
	 */
	private void loadParkDetails() {
		AppUtils.showView(loadingView);
		photoUrls.clear();
		if (parkId > 0) 
		{
			detailsTask = new LoadParkDetailsTask();
			detailsTask.setUrl(appHelper.getParkDetailsUrl() + parkId);
			AppUtils.prepareRequest(detailsTask, self(), appInfo);
			// The details request gets the "near" value from getCoordinates, the same value the
			// event-count request uses.
			detailsTask.addQueryParam("near", getCoordinates());
			detailsTask.start2();
			
			eventCountTask = new LoadEventCountTask();
			// The events endpoint is queried with id "0", filtered by ParkName, and asked for page
			// 1 of 10. Only the "total" field of the reply is used. On the first load parkName
			// comes from the intent, and after that from the last details response.
			String url = appHelper.getEventsUrl() + "0";
			eventCountTask.setUrl(url);
			eventCountTask.addIntParam("limit", 10);
			eventCountTask.addIntParam("page", 1);
			eventCountTask.addQueryParam("ParkName",parkName);
			eventCountTask.addQueryParam("near", getCoordinates());
			AppUtils.prepareRequest(eventCountTask, self(), appInfo);
			eventCountTask.start2();
		}
	}
	
	/**
	 * Does nothing until a details response has set both coordinates. After that it starts
	 * MapActivity with the access points and the park marker as one "multi" list.
	 */
	private void setupMapButton()
	{
		mapButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if (latitude == null || longitude == null) return;
				// The park itself is added with type 2 and placed last in the list. Its access
				// points go in first with type 6, their id and a name like "North Gate
				// - <park name>".
				Store currentPoint = new Store(parkId, parkName, 2, Double.parseDouble(latitude), Double.parseDouble(longitude));
				Intent intent = new Intent(PCNDetailsActivity.this, MapActivity.class);
				// lineDatas may still be null if the response had no "pcn_line_datas".
				currentPoint.addTickets(lineDatas);
				ArrayList<Store> storeList = new ArrayList<Store>();
				for (Place place : accessPoints) {
					Store store = new Store(place.getId(), place.getName()+ " - "+ parkName, 6, place.getLatitude(), place.getLongitude());
					storeList.add(store);
				}
				storeList.add(currentPoint);
				intent.putExtra("from_status", "pcn_info");
				intent.putParcelableArrayListExtra("multi", storeList);
				startActivity(intent);
			}
		});
	}
	
	/**
	 * Starts ParkPCNLinkActivity with key "pcn" and this park's id.
	 */
	private void setupParkConnector()
	{
		parkConnectorButton.setText(parkPcnString);
		parkConnectorButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(PCNDetailsActivity.this, ParkPCNLinkActivity.class);
				intent.putExtra("key","pcn");
				intent.putExtra("id", parkId);
				startActivity(intent);
			}
		});
	}
	
	private void setupPhotoIcon()
	{
		nameView.setCompoundDrawablesWithIntrinsicBounds(pcnIcon, null, null, null);
		distanceContainer.setOnClickListener(new View.OnClickListener() {			
			@Override public void onClick(View v) {}
		});
	}
	
	private void setupLength()
	{
		AppUtils.showView(lengthContainer);
		lengthText.setOnClickListener(new View.OnClickListener() {			
			@Override public void onClick(View v) {}
		});
	}
	
	/**
	 * Tapping the weather icon opens the NParks web page in WebActivity, not the park's own
	 * website.
	 */
	private void setupWebLink()
	{
		weatherIcon.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(PCNDetailsActivity.this, WebActivity.class);
				intent.putExtra("url", appHelper.getNparksWebUrl());
				startActivity(intent);
			}
		});
	}
	
	/**
	 * Coordinates are passed to DirectionActivity as the original strings. The tap is ignored
	 * until both are known.
	 */
	private void setupDirections()
	{
		navigationLabel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (latitude != null && longitude != null) 
				{
					Intent intent = new Intent(PCNDetailsActivity.this, DirectionActivity.class);
					intent.putExtra("latitude", latitude);
					intent.putExtra("longitude", longitude);
					startActivity(intent);
				}
			}
		});
	}

	private void setupLifestyle()
	{
		lifestyleText.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(self(), POILifestyleActivity.class);
				intent.putExtra("extra", buildExtras());
				intent.putExtra("tab", "lifestyle");
				startActivity(intent);
			}
		});
	}

	/**
	 * Builds the key/value filter shared with the lifestyle tab. Latitude and longitude are null
	 * here if the details have not loaded yet.
	 */
	private Bundle buildExtras()
	{
		Bundle extra = new Bundle();
		extra.putString("key", "pcn");
		extra.putString("value", parkName);
		extra.putString("latitude", latitude);
		extra.putString("longitude", longitude);
		return extra;
	}
	
	/**
	 * Checks the count first and the sign-in second, so a signed-out user on a park with no groups
	 * sees the no-groups alert.
	 */
	private void setupInterestGroups()
	{
		interestGroupsText.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (interestGroupCount > 0) {
					SessionManager sm = SessionManager.getInstance(self());
					if (sm.isLoggedIn()) {
						Intent intent = new Intent(self(), InterestGroupListingActivity.class);
						intent.putExtra("pcnid", parkId);
						startActivity(intent);
					}
					else {
						AppUtils.showAlert(self(), null, notSignedInMessage);
					}
				}
				else {
					AppUtils.showAlert(self(), null, noInterestGroupMessage);
				}
			}
		});
	}
	
	/**
	 * eventCount comes from LoadEventCountTask. The listing is opened with id 0 and a ParkName
	 * filter, which mirrors the count request, so the two should agree.
	 */
	private void setupEvents()
	{
		eventsText.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if(eventCount==0) {AppUtils.showAlert(self(), null, noEventsMessage);} else {
					Bundle bundle = new Bundle();
					bundle.putString("key", "ParkName");
					bundle.putString("value",parkName);
					Intent intent = new Intent(PCNDetailsActivity.this, EventsListingActivity.class);
					intent.putExtra("id", 0);
					intent.putExtra("name",parkName);
					intent.putExtra("extra", bundle);
					intent.putExtra("Type", 1);
					intent.putExtra("from", "pcn");
					startActivity(intent);
				}
			}
		});
	}

	/**
	 * Gated on photoCount rather than the list size. Both are set together in the details
	 * response.
	 */
	private void setupPhotos()
	{
		photosText.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (photoUrls == null || photoCount <=0) {AppUtils.showAlert(self(), null, noPhotoMessage);}
				else {
					Intent intent = new Intent(PCNDetailsActivity.this, PhotoGalleryActivity.class);
					intent.putExtra("photo", photoUrls);
					startActivity(intent);
				}
			}
		});
	}

	/**
	 * The must-try listing is filtered by key "pcn" and the current park name.
	 */
	private void setupMustTry()
	{
		mustTriesText.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (mustTryCount > 0) 
				{
					Intent intent = new Intent(PCNDetailsActivity.this, MustTryListingActivity.class);
					Bundle extra = new Bundle();
					extra.putString("key", "pcn");
					extra.putString("value",parkName);
					intent.putExtra("extra", extra);
					startActivity(intent);
				}
				else {
					AppUtils.showAlert(self(), null, noMustTryMessage);
				}
			}
		});
	}
	
	/**
	 * Same gate and filter pattern as must-try, using promotionCount.
	 */
	private void setupPromotions()
	{
		promotionsText.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (promotionCount > 0) {
					Intent intent = new Intent(PCNDetailsActivity.this, PromotionListingActivity.class);
					Bundle extra = new Bundle();
					extra.putString("key", "pcn");
					extra.putString("value",parkName);
					intent.putExtra("extra", extra);
					startActivity(intent);
				}
				else {
					AppUtils.showAlert(self(), null, noPromoMessage);
				}
			}
		});
	}
	
	/**
	 * The mobile-trails entry is hidden on this screen whatever the response contains.
	 */
	private void setupMobileTrails()
	{ 
		AppUtils.hideView(mobileTrailsText);
	
	}
	
	/**
	 * websiteUrl is set from "website_url" in the details response. It stays null, and the tap
	 * shows an alert, when that key is absent.
	 */
	private void setupWebsite()
	{
		websiteText.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (websiteUrl == null || AppUtils.isEmpty(websiteUrl)) 
					AppUtils.showAlert(self(),null, noWebsiteMessage );
				else {
					Intent intent = new Intent(self(), WebActivity.class);
					intent.putExtra("url", websiteUrl);
					startActivity(intent);
				}
			}
		});
	}

	/**
	 * Rotates the compass arrow by the bearing from the helper's position to the park, adjusted by
	 * the device azimuth. If the park coordinates do not parse as numbers, the exception is logged
	 * and the arrow keeps its last rotation.
	 */
	@Override
	protected void onAzimuthChanged(float azimuth) 
	{
		if (latitude != null && longitude != null) 
		{
			try {
				double targetLatitude = Double.parseDouble(latitude);
				double targetLongitude = Double.parseDouble(longitude);
				ImageUtils.rotateImage(AppUtils.calculateBearing(orientationHelper.getLatitude(), orientationHelper.getLongitude(), targetLatitude, targetLongitude, azimuth), compassArrow);
			} catch (NumberFormatException e) {
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * Acts only when hasMore is true. The attachment label is used as the picture URL, which also
	 * becomes the "picture" field in Facebook sharing. A null label shows the placeholder.
	 */
	@Override
	public void onResult(Attachment attachment, boolean hasMore) {
		if (hasMore) {
			pictureUrl = attachment.getLabel();
			if (pictureUrl != null) imageLoader.display(pictureUrl, photoView);
			else photoView.setImageResource(R.drawable.ic_park_list_placeholder);
		}
	}

	/**
	 * Used by the favourite menu item when there is no account id.
	 */
	protected void openHome() {
		Intent intent = new Intent(this, FirstActivity.class);
		startActivity(intent);
	}
	
	/**
	 * Always true for this screen, because the compass arrow depends on onAzimuthChanged.
	 */
	@Override
	protected boolean shouldListenSensor() {
		return true;
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent intent) {
		super.onActivityResult(requestCode, resultCode, intent);
		// Only an OK result for request code 23123 starts the preview. Other results fall through
		// to the superclass handling only.
		if (resultCode == RESULT_OK && requestCode == 23123) {
			isPreviewing = true;
			// photoFile keeps the returned file so its path can be saved in onSaveInstanceState.
			photoFile = ImageUtils.downloadPreview(self(), previewString,previewCallback);
		}
	}
	
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The injected views are usable only after the content view is set, so every setup call
		// below must come after this line.
		setContentView(R.layout.activity_npark_poi_details);
		
		ImageUtils.setupImageView(self(),photoView);
		
		// The default of 0 means loadParkDetails sends nothing. A saved state later in this method
		// can override the value.
		parkId = getIntent().getIntExtra("id", 0);
		String distance = getIntent().getStringExtra("distance");
		parkName = getIntent().getStringExtra("name");
		userId = SessionManager.getInstance(this).getAccountId();
		playButton.setVisibility(View.GONE);
		// The placeholder bitmap is shown by the loader while a picture loads.
		imageLoader = new ImageLoader(BitmapFactory.decodeResource(getResources(), R.drawable.ic_park_list_placeholder));

		// A distance passed by the caller wins. The details response computes one only when this
		// text is still empty.
		if (distance !=null) distanceView.setText(distance);
		loadingView.setOnRetryListener(new LoadingCompound.OnRetryListener() {
			@Override
			public void onRetry() {
				// Shows the retry view and then reloads. The load then shows the loading view
				// again.
				loadingView.showRetryView();
				loadParkDetails();
			}
		});
	
		ImageUtils.setMaxLines(disabledFriendlyText,1);
		ImageUtils.setMaxLines(descriptionView,3);
		ImageUtils.setMaxLines(announcementText,3);
	
		setupMapButton();
		setupParkConnector();
		setupPhotoIcon();
		setupLength();
		setupWebLink();
		setupDirections();
		setupLifestyle();
		setupInterestGroups();
		setupPromotions();
		setupPhotos();
		setupEvents();
		setupMustTry();
		setupWebsite();
		setupBrochureClick();
		setupMobileTrails();
		
		// Restoring runs after the setup calls but before onResume, so the first load uses the
		// restored id. A preview that was in progress with a known photo path is restarted from
		// scratch.
		if (savedInstanceState != null) 
		{
			parkId = savedInstanceState.getInt("id");
			isPreviewing = savedInstanceState.getBoolean("preview");
			String path = savedInstanceState.getString("photo");
			if (path != null)photoFile = new File(path);
			if (isPreviewing && photoFile != null) 
			{
				isPreviewing = false;
				ImageUtils.downloadPreview(this,previewString,previewCallback);
			}
		}
	}
	
	
	/**
	 * The server check runs only when the menu has a favourite item, the park id is positive, the
	 * name is known and an account id exists. Without an account, the icon is set to "add"
	 * locally.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getSupportMenuInflater().inflate(R.menu.menu_details, menu);
		favouriteMenuItem = menu.findItem(R.id.menu_favourite);
		if (favouriteMenuItem != null && parkId > 0 && parkName!= null) {
			// The account id is read again here because the user may have signed in since
			// onCreate.
			userId = SessionManager.getInstance(this).getAccountId();
			if (userId != null && !userId.equals("")) {
				CheckFavouriteTask checkFavouriteTask = new CheckFavouriteTask();
				checkFavouriteTask.setUrl(appHelper.getFavouritesUrl() + userId  + "/checkFavourite");
				checkFavouriteTask.addIntParam("favourite_id", parkId);
				checkFavouriteTask.addQueryParam("favourite_type", "NparksBookmarkPcn");
				AppUtils.prepareRequest(checkFavouriteTask, self(), appInfo);
				checkFavouriteTask.start2();
			}
			else {
				favouriteMenuItem.setIcon(R.drawable.ic_action_ic_addfavourite);
				isFavourite = false;
			}
		}		
		return true;
	}
	
	/**
	 * A 200 reply with "results" equal to the string "true" marks the park as favourited. Any
	 * other value shows the add icon. A non-200 reply leaves the icon and the flag unchanged.
	 */
	private class CheckFavouriteTask extends HttpRequestTask {
		@Override
		protected void onResponse(ApiResponse response) {
			if (response != null) {
				JSONObject body = response.getBody();
				if (response.getStatusCode() == 200) {
					try {
						String results = body.getString("results");
						if (results.equals("true")) {
							favouriteMenuItem.setIcon(R.drawable.ic_action_ic_favourited);
							isFavourite = true;
						}
						else {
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
		protected void onPreExecute() {
		}
		
		@Override
		protected void onPostExecute(Object result) {
			// Casts the task's result to ApiResponse and passes it to onResponse on the UI thread.
			// The sibling tasks do the same.
			onResponse((ApiResponse) result);
		}
	}
	
	/**
	 * The server signals success with an empty "results" string. Any non-empty value is shown as a
	 * toast and the flag is set false.
	 */
	private class AddFavouriteTask extends HttpRequestTask {
		@Override
		protected void onResponse(ApiResponse response) {
			if (response != null) {
				JSONObject body = response.getBody();
				if (response.getStatusCode() == 200) {
					try {
						String results = body.getString("results");
						if (results.equals("")) {
							Toast.makeText(PCNDetailsActivity.this, favAddedMessage, Toast.LENGTH_SHORT).show();
							favouriteMenuItem.setIcon(R.drawable.ic_action_ic_favourited);
							isFavourite = true;
						}
						else {
							isFavourite = false;
							Toast.makeText(PCNDetailsActivity.this, results, Toast.LENGTH_SHORT).show();
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
			}
		}	
		@Override
		protected void onPreExecute() {
		}
		
		@Override
		protected void onPostExecute(Object result) {
			onResponse((ApiResponse) result);
		}
	}
	
	/**
	 * An empty "results" string means the favourite was removed. Otherwise the text is shown as a
	 * toast and isFavourite keeps its value, so the next tap tries to delete again.
	 */
	private class DeleteFavouriteTask extends HttpRequestTask {
		@Override
		protected void onResponse(ApiResponse response) {
			if (response != null) {
				JSONObject body = response.getBody();
				if (response.getStatusCode() == 200) {
					try {
						String results = body.getString("results");
						if (results.equals("")) {
							Toast.makeText(PCNDetailsActivity.this, favRemovedMessage, Toast.LENGTH_SHORT).show();
							favouriteMenuItem.setIcon(R.drawable.ic_action_ic_addfavourite);
							isFavourite = false;
						}
						else {
							Toast.makeText(PCNDetailsActivity.this, results, Toast.LENGTH_SHORT).show();
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
			}
		}
		
		@Override
		protected void onPreExecute() {
		}
		
		@Override
		protected void onPostExecute(Object result) {
			onResponse((ApiResponse) result);
		}
	}
	
	/**
	 * Cancels the details task and the preview file task so their callbacks do not touch this
	 * destroyed screen.
	 */
	@Override
	public void onDestroy() {
		super.onDestroy();
		if (detailsTask != null)detailsTask.cancel(true);
		if (currentTask != null) currentTask.cancel(true);
	}
	
	/**
	 * Each handled item returns true. Unknown items are passed to the superclass, whose return
	 * value is used.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result = true;
		switch (item.getItemId()) {
			case R.id.menu_report:
				AppUtils.sendEmail(self(), reportRecipient, reportString, null, true);
				break;			
			case R.id.menu_home:
				openMain();
				break;
				
			case R.id.menu_share:
				// Dialog indexes map to share targets in adapter order: 0 Facebook, 1 Twitter, 2
				// email, 3 system share.
				AlertDialog.Builder sharingDialog = AppUtils.createDialogBuilder(self(), "Share to", null);
				sharingDialog.setAdapter(AppUtils.getShareAdapter(self()), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						switch (which) {
							case 0:
								Bundle params = new Bundle();
								params.putString("name", parkName);
								params.putString("caption", nparksWebLink);
								// Optional fields are added only when known. For example, with no
								// website the Facebook "link" falls back to the NParks web link,
								// which is also used as the caption.
								if (description  != null) params.putString("description", description);
								if (websiteUrl  != null) params.putString("link", websiteUrl);
								else params.putString("link", nparksWebLink);
								if (pictureUrl != null) params.putString("picture", pictureUrl);
								shareToFacebook(params);
								break;
								
							case 1:
								shareToTwitter(parkName);
								break;
								
							case 2:
								String content = AppUtils.buildShareText(parkName, description, websiteUrl);
								AppUtils.sendEmail(self(), null, "sParks", content, false);				
								break;
								
							case 3:
								String shareData = AppUtils.buildShareText(parkName, description, websiteUrl);
								AppUtils.shareText(self(), shareData);
								break;
	
							default:
								break;
						}
					}
				});
				sharingDialog.setNeutralButton(android.R.string.cancel, null);
				sharingDialog.setCancelable(true);
				sharingDialog.show();
				break;
				
			// Adding a photo requires sign-in. The picker's OK result comes back through
			// onActivityResult.
			case R.id.menu_add_photo:
				SessionManager sm = SessionManager.getInstance(self());
				if (sm.isLoggedIn()) AppUtils.openImagePicker(self());
				else {
					AppUtils.showAlert(self(), null, notSignedInMessage);
				}
				break;
				
			case R.id.menu_add_musttry:
				sm = SessionManager.getInstance(this);
				if (sm.isLoggedIn())		
				{
					// The Place gets the coordinate strings as they are now, which can be null
					// before the details load.
					Place p = new Place(parkId, parkName, latitude, longitude, 0);
					Intent intent = new Intent(this, MustTrySubmitActivity.class);
					intent.putExtra("location", p);
					startActivity(intent);
				}
				else {
					AppUtils.showAlert(this, null, notSignedInMessage);
				}
				break;
				
			case R.id.menu_favourite:
				// userId was last read in onCreate or onCreateOptionsMenu. With no account, the
				// home screen opens instead of a request being sent.
				if (userId != null && !userId.equals("")) 
				{
					if (isFavourite) {
						DeleteFavouriteTask deleteFavouriteTask = new DeleteFavouriteTask();
						deleteFavouriteTask.setUrl(appHelper.getFavouritesUrl() + userId + "/deleteFavourite");
						deleteFavouriteTask.setMethod("POST");
						deleteFavouriteTask.addPostParam("name", parkName);
						// The int park id is sent with addDoubleParam, widened to a double.
						deleteFavouriteTask.addDoubleParam("favourite_id", parkId);
						deleteFavouriteTask.addPostParam("favourite_type", "NparksBookmarkPcn");
						AppUtils.prepareRequest(deleteFavouriteTask, self(), appInfo);
						deleteFavouriteTask.start2();
					}
					else {
						AddFavouriteTask addFavouriteTask = new AddFavouriteTask();
						addFavouriteTask.setUrl(appHelper.getFavouritesUrl() + userId + "/addFavourite");
						addFavouriteTask.setMethod("POST");
						addFavouriteTask.addPostParam("name", parkName);
						addFavouriteTask.addDoubleParam("favourite_id", parkId);
						addFavouriteTask.addPostParam("favourite_type", "NparksBookmarkPcn");
						AppUtils.prepareRequest(addFavouriteTask, self(), appInfo);
						addFavouriteTask.start2();
					}
				}
				else openHome();	
				break;
				
			default:
				result = super.onOptionsItemSelected(item);
				break;
		}
		return result;
	}
	
	@Override
	public void onResume() {
		super.onResume();
		// The details reload on every resume, including the first one right after onCreate, so
		// counts and notices refresh after returning from another screen.
		loadParkDetails();
	}
	
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// The id, the preview flag and the photo path are the only values carried across
		// recreation. Everything else comes back from the reload in onResume.
		outState.putInt("id", parkId);
		outState.putBoolean("preview", isPreviewing);
		if (photoFile != null) outState.putString("photo", photoFile.getAbsolutePath());
	}
	
	@Override
	public void onStart() {
		super.onStart();
		AppUtils.trackScreen(this, "PCN Details");
	}
	
	/**
	 * Decodes the weather icon assuming 160 dpi source pixels and scales it to the screen density;
	 * a 32 px icon on a 320 dpi screen becomes 64 px. Null bytes or an undecodable image leave the
	 * icon unchanged.
	 */
	private class LoadBitmapTask extends BytesDownloadTask {
		
		@Override
		protected void onBytesDownloaded(byte[] imageData) {
			if (imageData != null) {
	            BitmapFactory.Options options=new BitmapFactory.Options();
		        options.inDensity=160;
		        options.inTargetDensity=resources.getDisplayMetrics().densityDpi;
		        options.inScaled=true;
	            Bitmap bm = BitmapFactory.decodeByteArray(imageData, 0, imageData.length,options);
	            if (bm != null) {
	            	BitmapDrawable drawable = new BitmapDrawable(resources, bm);
					weatherIcon.setImageDrawable(drawable);
				}
			}
		}
		
		@Override
		protected void onPostExecute(byte[] result) {
			onBytesDownloaded((byte[]) result);
		}
	}
	
	/**
	 * Uses the "icon_url" of the first element in "results". An empty array makes getJSONObject(0)
	 * throw, which hides the icon, as a null response also does.
	 */
	private class LoadIconTask extends HttpRequestTask {
		
		@Override
		protected void onResponse(ApiResponse response) {
			if (response != null) {
				JSONObject body = response.getBody();
				try {
					JSONArray results = body.getJSONArray("results");
					JSONObject first = results.getJSONObject(0);
					String url = first.getString("icon_url");
					LoadBitmapTask loadBitmapTask = new LoadBitmapTask();
					loadBitmapTask.setUrl(url);
					loadBitmapTask.execute();
					
				} catch (JSONException e) {
					weatherIcon.setVisibility(View.GONE);
					e.printStackTrace();
				}
			}
			else weatherIcon.setVisibility(View.GONE);
		}
		
		@Override
		protected void onPreExecute() {
		}
		
		@Override
		protected void onPostExecute(Object result) {
			onResponse((ApiResponse) result);
		}
	}
	
	/**
	 * Hides the loading view first. Each field is applied only when its key is present and not
	 * JSON null, so absent keys keep earlier values or the layout defaults.
	 */
	private class LoadParkDetailsTask extends HttpRequestTask {
			
		@Override
		protected void onResponse(ApiResponse response) {
			AppUtils.hideView(loadingView);
			if (response != null) {
				JSONObject body = response.getBody();
				if (response.getStatusCode() == 200) {
					try {
						JSONObject results = body.getJSONObject("results");
						if (!results.isNull("name")) 
						{
							String name = results.optString("name");
							photoTitleView.setText(name);
							nameView.setText(name);
						}
						// Runs when at least one coordinate is present. It starts the weather-icon
						// lookup for the "lat,lng" point, for example "1.5,2.5", and fills the
						// distance if the caller gave none.
						if (!results.isNull("latitude") || !results.isNull("longitude")) 
						{
							latitude = results.optString("latitude");
							longitude = results.optString("longitude");
							LoadIconTask loadIconTask = new LoadIconTask();
							loadIconTask.setUrl(appHelper.getParkNearbyUrl());
							String point = latitude + "," + longitude;
							loadIconTask.addQueryParam("near", point);
							AppUtils.prepareRequest(loadIconTask, self(), appInfo);
							loadIconTask.start2();
							if (AppUtils.isEmpty(distanceView.getText().toString())) {
								String distance = AppUtils.formatDistance(latitude, longitude, orientationHelper.getLatitude(), orientationHelper.getLongitude());
								distanceView.setText(distance);
							}
						}
						// Each count gets a badge. A count of 0 makes the label non-clickable so
						// its listener does not fire.
						if (!results.isNull("pcn_interest_group_count")) 
						{
							interestGroupCount = results.optInt("pcn_interest_group_count",0);
							BitmapDrawable bmd = ImageUtils.countBadge(PCNDetailsActivity.this,interestGroupCount);
							ImageUtils.setBadge(interestGroupsText, bmd);
							if (interestGroupCount == 0)interestGroupsText.setClickable(false);
						}
						if (!results.isNull("pcn_must_try_count")) 
						{
							mustTryCount = results.optInt("pcn_must_try_count",0);
							BitmapDrawable bmd = ImageUtils.countBadge(PCNDetailsActivity.this,mustTryCount);
							ImageUtils.setBadge(mustTriesText, bmd);
							if (mustTryCount == 0)mustTriesText.setClickable(false);
						}
						if (!results.isNull("promotion_count")) 
						{
							promotionCount = results.optInt("promotion_count",0);
							BitmapDrawable bmd = ImageUtils.countBadge(PCNDetailsActivity.this,promotionCount);
							ImageUtils.setBadge(promotionsText, bmd);
							if (promotionCount == 0)promotionsText.setClickable(false);
						}
						if (!results.isNull("website_url")){websiteUrl = results.optString("website_url");}
						else {
							// no website URL
							websiteText.setVisibility(View.GONE);
						}
						if (!results.isNull("brochure_url")){brochureUrl = results.optString("brochure_url");}
						else 
						{
							brochureText.setVisibility(View.GONE);
						}
						
						// The divider is hidden only when both the brochure and the website are
						// missing.
						if (results.isNull("brochure_url") && results.isNull("website_url"))
						{
							dividerView.setVisibility(View.GONE);
						}
						
						// The server name replaces the intent name. Later event-count requests,
						// shares and listings use it.
						if (!results.isNull("name")){parkName = results.optString("name");}

						if (!results.isNull("images")) 
						{
							photoUrls = JsonParser.parseUrls(results.optJSONArray("images"), PCNDetailsActivity.this);
							photoCount = photoUrls.size();
							BitmapDrawable bmd = ImageUtils.countBadge(PCNDetailsActivity.this,photoCount);
							ImageUtils.setBadge(photosText, bmd);
							if (photoCount == 0)photosText.setClickable(false);
						}
						if (!results.isNull("pcn_line_datas")) lineDatas = results.getJSONArray("pcn_line_datas");
						if (!results.isNull("length")) lengthText.setText(lengthLabel+": " + results.getString("length") + " km");
						if (!results.isNull("desc")) {
							String descriptionString = results.optString("desc");
							description = descriptionString;
							descriptionView.setText(descriptionString);
							AppUtils.showView(descriptionContainer);
						}
						
						if (!results.isNull("disabled_friendly")) {
							// Accepts either a boolean true or the integer 1, because optBoolean
							// does not treat the number 1 as true. The text is set whenever the
							// key is present, even if the container stays hidden.
							if (results.optBoolean("disabled_friendly", false) || results.optInt("disabled_friendly", 0) == 1) {
								AppUtils.showView(disabledFriendlyContainer);
							}
							String disabledFriendlyDescription = results.optString("disabled_friendly_description", "No Description");
							String text = getString(R.string.sparksDisabledFriendly) + "\n" + disabledFriendlyDescription;
							disabledFriendlyText.setText(text);
						}
						
						if (!results.isNull("website_url")){
							String websiteUrlString = results.getString("website_url");
							websiteUrl = websiteUrlString;
						}
						if (!results.isNull("brochure_url")){
							String brochureUrlString = results.getString("brochure_url");
							brochureUrl = brochureUrlString;
						}
						if (!results.isNull("location")) {
							String locationName = results.getString("location");
							photoTitleSmallView.setText(locationName);
						}
						
						if (!results.isNull("notices")) {
							String notification = results.getString("notices");
							// A notice is shown unless it is empty or the literal string "(null)".
							// In those cases the container is hidden.
							if (!AppUtils.isEmpty(notification) && !"(null)".equals(notification)) 
							{
								AppUtils.showView(announcementContainer);
								announcementText.setText(notification);
							}
							else {
								AppUtils.hideView(announcementContainer);
							}
						}
						if (!results.isNull("access_points")) 
						{
							JSONArray accessPointArray = results.optJSONArray("access_points");
							if (accessPointArray != null) 
							{
								// details are reloaded on every resume, so drop the previous points first
								accessPoints.clear();
								for (int i = 0; i < accessPointArray.length(); i++) {
									Place place = JsonParser.parseParkPoint(accessPointArray.optJSONObject(i));
									if (place != null) accessPoints.add(place);
								}
							}
						}
					} catch (JSONException e) {
						// A parse error stops at the failing key. Fields set before it keep their
						// new values and the loading view shows an unknown error.
						loadingView.showUnknownError();
						e.printStackTrace();
					}
				}
				else {
					try {
						// A non-200 reply shows the server's "message". If that key is missing, an
						// unknown error is shown instead.
						String message = body.getString("message");
						loadingView.showMessage(null, message);
					} catch (JSONException e) {
						loadingView.showUnknownError();
						e.printStackTrace();
					}
				}
			}
			else {
				loadingView.showNetworkError();
			}
		}
		
		@Override
		protected void onPreExecute() {
            AppUtils.showView(loadingView);
		}
		
		@Override
		protected void onPostExecute(Object result) {
			onResponse((ApiResponse) result);
		}
	}
	
	/**
	 * Reads "total" as a string and parses it to the event count. A missing "total" leaves the
	 * count unchanged, while a non-200 reply, a null response or a parse error sets it to 0 and
	 * makes the events label non-clickable.
	 */
	protected class LoadEventCountTask extends HttpRequestTask {
		
		@Override
		protected void onResponse(ApiResponse response) {
			if(response!=null){
				JSONObject body = response.getBody();
				
				if(response.getStatusCode() == 200)
				{
					try {
						if(body.has("total")){
							eventCount=Integer.parseInt( body.getString("total"));
							BitmapDrawable bmd = ImageUtils.countBadge(PCNDetailsActivity.this,eventCount);
							ImageUtils.setBadge(eventsText, bmd);
							if (eventCount == 0)eventsText.setClickable(false);
						}
					} catch (JSONException e) {
						eventCount=0;
						eventsText.setClickable(false);
					}
				}
				else
				{
					eventCount=0;
					eventsText.setClickable(false);
				}
				
			}
			else
			{
				eventCount=0;
				eventsText.setClickable(false);
			}
		}
		
		@Override
		protected void onPreExecute() {}
		
		@Override
		protected void onPostExecute(Object result) {
			onResponse((ApiResponse) result);
		}
	}
}
