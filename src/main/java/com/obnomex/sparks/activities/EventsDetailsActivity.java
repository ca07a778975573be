/*
 * Shows one event's details screen. On resume it fetches the event by its numeric id and fills the
 * text, photo, date and distance views. It then uses the returned remote id to fetch attendees,
 * which set the going/maybe buttons and the photo grids. The going and maybe buttons post to the
 * remote event's going or ungoing endpoint; on success they clear both photo lists and refetch
 * attendees, so the grids and myStatus follow the server's latest answer. Favourite state is
 * checked when the options menu is built and toggled by add and delete requests that update the
 * menu icon. Event latitude and longitude drive the compass arrow, navigation and map view.
 */
package com.obnomex.sparks.activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.obnomex.customviews.LoadingCompound;
import com.obnomex.helpers.AppUtils;
import com.obnomex.helpers.ImageLoadTask;
import com.obnomex.helpers.HttpRequestTask;
import com.obnomex.helpers.ImageLoader;
import com.obnomex.helpers.ImageUtils;
import com.obnomex.helpers.SessionManager;
import com.obnomex.sparks.R;
import com.obnomex.sparks.adapters.ImageGridAdapter;
import com.obnomex.sparks.generics.ShareActivity;
import com.obnomex.sparks.models.ApiResponse;
import com.obnomex.sparks.models.Store;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Random;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import roboguice.inject.InjectResource;
import roboguice.inject.InjectView;

public class EventsDetailsActivity extends ShareActivity implements ImageLoadTask.DialogListener {

	@InjectView(R.id.GoginBtn)
	private Button goingButton;
	@InjectView(R.id.MaybeBtn)
	private Button maybeButton;
	@InjectResource(R.string.sparksNoWebsite)
	private String noWebsiteMessage;
	@InjectResource(R.string.sparksNParksWebLink)
	private String nparksWebLink;
	@InjectResource(R.string.sparksEnquiriesOnEvent)
	private String enquiriesMessage;
	@InjectResource(R.string.sparksNoPhone)
	private String noPhoneMessage;
	@InjectResource(R.string.sparksNoEmail)
	private String noEmailMessage;
	/**
	 * Filled from the details response; it may hold an http link or an email address with or
	 * without a mailto: prefix, and the register button handles each form differently.
	 */
	private String registrationUrl;
	@InjectView(R.id.buttonEmail)
	private Button emailButton;
	@InjectView(R.id.buttonCall)
	private Button callButton;
	@InjectView(R.id.buttonWebsite)
	private Button websiteButton;
	@InjectView(R.id.loadingCompoundEventDetails)
	private LoadingCompound loadingCompound;
	@InjectView(R.id.imageViewEventDetailPhoto)
	private ImageView photoImageView;
	@InjectView(R.id.imageViewCompassArrow)
	private ImageView compassArrowImageView;
	@InjectView(R.id.textViewEventPhotoTitle)
	private TextView titleTextView;
	@InjectView(R.id.textViewEventPhotoTitleSmall)
	private TextView titleSmallTextView;
	@InjectView(R.id.textViewEventMoreInfo)
	private TextView moreInfoTextView;
	@InjectView(R.id.textViewEventVenue)
	private TextView venueTextView;
	@InjectView(R.id.textViewEventDistance)
	private TextView distanceTextView;
	@InjectView(R.id.textViewEventDate)
	private TextView dateTextView;
	@InjectView(R.id.textViewEventTime)
	private TextView timeTextView;
	@InjectView(R.id.textViewEventDesc)
	private TextView descTextView;
	@InjectView(R.id.textViewNparkPOINavigation)
	private TextView navigationTextView;
	@InjectView(R.id.textViewEventPark)
	private TextView parkTextView;
	@InjectView(R.id.distanceContainer)
	private LinearLayout distanceContainer;


	/**
	 * These grids, the count labels and the invite/register buttons are found by id in bindViews
	 * rather than injected.
	 */
	private GridView goingGridView, maybeGridView;

	@InjectResource(R.string.sparksFavRemoved)
	private String favouriteRemovedMessage;
	@InjectResource(R.string.sparksFavAdded)
	private String favouriteAddedMessage;


	private TextView goingTextView, maybeTextView;
	private ImageGridAdapter goingAdapter, maybeAdapter;
	/**
	 * Backing lists shared with the two grid adapters. LoadAttendeesTask appends to them and then
	 * notifies the adapters, so callers that rerun it after a status change clear both lists first
	 * to avoid duplicate photos.
	 */
	private List<String> goingPhotos = new ArrayList<String>();
	private List<String> maybePhotos = new ArrayList<String>();
	private ImageLoader imageLoader;
	private Button inviteButton, registerButton;


	/**
	 * All filled from the intent extras or the details response; email, phoneNumber and websiteUrl
	 * stay null unless the response carries a non-null value, and the buttons test for that null.
	 */
	private String imageUrl, eventName, eventDescription, websiteUrl, venue,
			email, phoneNumber;

	private MenuItem favouriteMenuItem;

	/**
	 * detailsLoaded is set only after a fully successful details parse; loadEventDetails checks it
	 * so later resumes do not fetch again. isFavourite mirrors the last favourite check, add or
	 * delete result.
	 */
	private boolean isFavourite,  detailsLoaded;

	/**
	 * Parsed from the "id" extra; it stays 0 when the extra is missing, and then no details load
	 * and no favourite check is made.
	 */
	private int eventId;


	/**
	 * remoteEventId comes from the details response's id field and is part of every going,
	 * ungoing, attendee and invite request, so those only work after details have loaded.
	 */
	private String accountId , remoteEventId, source;

	/**
	 * Event position from the details response; it stays 0.0 until then, and the compass,
	 * navigation and map code treats 0.0 as no position.
	 */
	private double latitude;
	private double longitude;


	ProgressDialog progressDialog;


	/**
	 * Each field holds the most recently started request of its kind; a new tap or reload replaces
	 * the reference.
	 */
	private LoadAttendeesTask attendeesTask;
	private LoadDetailsTask loadDetailsTask;
	private GoingTask goingTask;
	private JoinEventTask unGoingTask;

	// Number of retries already made for a failed "going" request
	private int retryCount = 0;

	/**
	 * The going_or_maybe value of the last going request: "0" for going, "1" for maybe.
	 * GoingTask's retry resends this value so the repeated request carries the same answer.
	 */
	private String goingOrMaybe = "0";

	// 0 = no answer, 1 = going, 2 = maybe
	private int myStatus = 0;

	private double rawLatitude, rawLongitude;

	/**
	 * Opens the URL inside WebActivity. A null and an empty URL both show the no-website alert
	 * instead, so callers can pass websiteUrl before details have loaded.
	 */
	private void openUrl(String url) {
		if (url != null) {
			if (!url.equals("")) {
				Intent intent = new Intent(this, WebActivity.class);
				intent.putExtra("url", url);
				startActivity(intent);
			} else {
				AppUtils.showAlert(this, null, noWebsiteMessage);
			}
		} else {
			AppUtils.showAlert(this, null, noWebsiteMessage);
		}
	}

	/**
	 * Must run before setupAdapters and setupButtons, which use the views found here; onCreate
	 * calls them in that order.
	 */
	private void bindViews() {
		inviteButton = (Button) findViewById(R.id.InviteButton);
		registerButton = (Button) findViewById(R.id.RegisterBtn);
		goingTextView = (TextView) findViewById(R.id.GoingTextView);
		maybeTextView = (TextView) findViewById(R.id.MaybeTextView);
		goingGridView = (GridView) findViewById(R.id.GoingGridView);
		maybeGridView = (GridView) findViewById(R.id.MaybeGridView);

	}

	/**
	 * Each adapter wraps the live photo list, so later add and clear calls on goingPhotos and
	 * maybePhotos show up after notifyDataSetChanged without creating new adapters.
	 */
	private void setupAdapters() {
		goingAdapter = new ImageGridAdapter(self(), goingPhotos,
				R.layout.item_imagegridview);
		maybeAdapter = new ImageGridAdapter(self(), maybePhotos,
				R.layout.item_imagegridview);
		goingGridView.setAdapter(goingAdapter);
		maybeGridView.setAdapter(maybeAdapter);

	}

	/**
	 * Going and maybe act as toggles driven by myStatus. Tapping the button that matches the
	 * current answer posts to ungoing; any other tap posts to going with going_or_maybe "0" for
	 * going or "1" for maybe. Users without a session are sent to the login screen instead.
	 */
	private void setupButtons() {
		goingButton.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				if (SessionManager.getInstance(self()).isLoggedIn()) {
						// myStatus 1 means already going, so this tap withdraws; from 0 (no
						// answer) or 2 (maybe), it switches the answer to going.
						if (myStatus != 1) {
							goingOrMaybe = "0";
							goingTask = new GoingTask();
							goingTask
									.setUrl(appHelper.getEventBaseUrl() + remoteEventId + "/going");
							goingTask.setMethod("POST");
							goingTask.addPostParam("a3_account_id", accountId);
							goingTask.addPostParam("going_or_maybe", "0");
							AppUtils.prepareRequest(goingTask, self(), appInfo);
							goingTask.start2();
						} else {
							unGoingTask = new JoinEventTask();
							unGoingTask.setUrl(appHelper.getEventBaseUrl()
									+ remoteEventId + "/ungoing");
							unGoingTask.setMethod("POST");
							unGoingTask.addPostParam("a3_account_id", accountId);
							unGoingTask.addPostParam("going_or_maybe", "0");
							AppUtils.prepareRequest(unGoingTask, self(), appInfo);
							unGoingTask.start2();
						}

				} else {
					openLogin();
				}

			}
		});

		maybeButton.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				if (SessionManager.getInstance(self()).isLoggedIn()) {

						// myStatus 2 means already maybe, so this tap withdraws; from 0 or 1 it
						// switches the answer to maybe.
						if (myStatus != 2) {
							goingOrMaybe = "1";
							goingTask = new GoingTask();
							goingTask
									.setUrl(appHelper.getEventBaseUrl() + remoteEventId + "/going");
							goingTask.setMethod("POST");
							goingTask.addPostParam("a3_account_id", accountId);
							goingTask.addPostParam("going_or_maybe", "1");
							AppUtils.prepareRequest(goingTask, self(), appInfo);
							goingTask.start2();
						} else {
							// The ungoing request carries the same going_or_maybe value as its
							// button, "1" here and "0" for the going button.
							unGoingTask = new JoinEventTask();
							unGoingTask.setUrl(appHelper.getEventBaseUrl() + remoteEventId + "/ungoing");
							unGoingTask.setMethod("POST");
							unGoingTask.addPostParam("a3_account_id", accountId);
							unGoingTask.addPostParam("going_or_maybe", "1");
							AppUtils.prepareRequest(unGoingTask, self(), appInfo);
							unGoingTask.start2();
						}
				} else {
					openLogin();
				}

			}
		});

		inviteButton.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				if (SessionManager.getInstance(self()).isLoggedIn()) {
					Intent intent = new Intent(self(), InviteFriendsListActivity.class);
					intent.putExtra("event_id", remoteEventId);
					startActivity(intent);
				} else {
					openLogin();
				}
			}
		});

		// A registration value starting with http opens in the web view. Any other non-empty value
		// is treated as an email address: a mailto: prefix is stripped and an email is composed
		// with the event name in the subject. An empty value shows a toast instead.
		registerButton.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				if (!AppUtils.isEmpty(registrationUrl)) {
					if (registrationUrl.startsWith("http")) {
						openUrl(registrationUrl);
					} else {
						// The stripped value is written back to registrationUrl, so a later tap
						// finds no prefix left to strip.
						registrationUrl = registrationUrl.replace("mailto:", "");
						AppUtils.sendEmail(EventsDetailsActivity.this, registrationUrl, "Register<" + eventName + ">", "", (Uri) null);
					}
				} else {
					Toast.makeText(self()," Please contact NParks for further information",Toast.LENGTH_LONG).show();
				}
			}
		});
	}

	private void setupPhotoClick() {
		photoImageView.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				openUrl(websiteUrl);
			}
		});
	}

	private void setupTimeClick() {
		timeTextView.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
			}
		});
	}

	private void setupDateClick() {
		dateTextView.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {

			}
		});
	}

	private void setupDistanceClick() {
		distanceContainer.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
			}
		});
	}

	private void setupMoreInfoClick() {
		moreInfoTextView.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
			}
		});
	}

	/**
	 * phoneNumber stays null when the details had no non-null Phone Number field; that case, and
	 * any tap before details load, shows the no-phone alert.
	 */
	private void setupCallButton() {
		callButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (phoneNumber != null) {
					AppUtils.makeCall(EventsDetailsActivity.this, phoneNumber);
				} else {
					AppUtils.showAlert(EventsDetailsActivity.this, null,
							noPhoneMessage);
				}
			}
		});
	}

	/**
	 * Composes an enquiry email to the event's address; a null email shows the no-email alert.
	 */
	private void setupEmailButton() {
		emailButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (email != null) {
					AppUtils.sendEmail(self(), email, enquiriesMessage, null, false);

				} else {
					AppUtils.showAlert(EventsDetailsActivity.this, null, noEmailMessage);
				}
			}
		});
	}

	private void setupWebsiteButton() {
		websiteButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				openUrl(websiteUrl);
			}
		});
	}

	/**
	 * Starts DirectionActivity with the coordinates as strings only when both are nonzero. Before
	 * details load, or when the event has no position, the tap does nothing.
	 */
	private void setupNavigation() {
		navigationTextView.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {

					if(latitude!= 0.0 && longitude != 0)
					{
						Intent intent = new Intent(EventsDetailsActivity.this, DirectionActivity.class);
						intent.putExtra("latitude", String.valueOf(latitude));
						intent.putExtra("longitude", String.valueOf(longitude));
						startActivity(intent);
					}

			}
		});
	}

	/**
	 * Called from onResume and from the loading view's start-loading callback. It needs a positive
	 * eventId and is skipped once detailsLoaded is set, so returning to the screen does not
	 * refetch. The near parameter carries the value from getCoordinates.
	 */
	private void loadEventDetails() {

		if (eventId > 0 && !detailsLoaded) {
			loadDetailsTask = new LoadDetailsTask();
			loadDetailsTask.setUrl(appHelper.getEventDetailsUrl() + eventId);
			AppUtils.prepareRequest(loadDetailsTask, self(), appInfo);
			loadDetailsTask.addQueryParam("near", getCoordinates());
			loadDetailsTask.start2();

		}
	}

	/**
	 * After the details response imageUrl is never null, because optString returns a string, so
	 * the placeholder branch only covers the time before details load.
	 */
	private void loadPhoto() {
		if (imageUrl != null) {
			imageLoader.display(imageUrl, photoImageView);
		} else {
			photoImageView.setImageResource(R.drawable.ic_park_list_placeholder);
		}
	}

	/**
	 * Rotates the compass arrow to the bearing from the device position to the event, adjusted by
	 * the current azimuth. It is skipped while the event has no position. A NumberFormatException
	 * from the bearing calculation is only logged, and the arrow keeps its last rotation.
	 */
	@Override
	protected void onAzimuthChanged(float azimuth) {
		if (latitude != 0.0 && longitude != 0.0) {
			try {
				ImageUtils.rotateImage(AppUtils.calculateBearing(
						orientationHelper.getLatitude(),
						orientationHelper.getLongitude(), latitude, longitude,
						azimuth), compassArrowImageView);
			} catch (NumberFormatException e) {
				e.printStackTrace();
			}

		}

	}


	protected void openLogin() {
		startActivity(new Intent(this, FirstActivity.class));
	}

	/**
	 * Returns true so this screen listens to the sensor; the compass arrow depends on the
	 * resulting onAzimuthChanged calls.
	 */
	@Override
	protected boolean shouldListenSensor() {
		return true;
	}

	/**
	 * setContentView must come before any view access, because both the injected views and the
	 * findViewById calls in bindViews need the layout. The intent may carry id, name and distance,
	 * and any of them may be missing.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_event_details);
		ImageUtils.setupImageView(self(), photoImageView);

		// Integer.parseInt throws on a non-numeric id extra; with no extra, eventId stays 0 and
		// details never load.
		if (getIntent().getStringExtra("id") != null) {
			eventId = Integer.parseInt(getIntent().getStringExtra("id"));
		}
		eventName = getIntent().getStringExtra("name");
		String distance = getIntent().getStringExtra("distance");

		accountId = SessionManager.getInstance(this).getAccountId();
		imageLoader = new ImageLoader(BitmapFactory.decodeResource(
				getResources(), R.drawable.ic_park_list_placeholder));

		// A distance from the intent is shown at once; the details response computes one only when
		// this text is still empty.
		if (distance != null) {
			distanceTextView.setText(distance);
		}
		// A name from the intent is shown before details arrive; the response fills the title only
		// when eventName is still null.
		if (eventName != null) {
			titleTextView.setText(eventName);
			moreInfoTextView.setText(eventName);
		}
		loadingCompound
				.setOnStartLoadingListener(new LoadingCompound.OnStartLoadingListener() {
					@Override
					public void onStartLoading() {
						loadEventDetails();
					}
				});

		photoImageView.setFocusable(true);
		photoImageView.setFocusableInTouchMode(true);
		photoImageView.requestFocus();

		bindViews();
		setupAdapters();
		setupButtons();
		// The description starts clipped to three lines.
		ImageUtils.setMaxLines(descTextView, 3);
		setupMoreInfoClick();
		setupPhotoClick();
		setupDistanceClick();
		setupDateClick();
		setupTimeClick();
		setupCallButton();
		setupEmailButton();
		setupWebsiteButton();
		setupNavigation();
	}

	/**
	 * The favourite check runs only when the menu has the item and the event has both an id and a
	 * name. With an account it asks the server, and CheckFavouriteTask sets the icon later;
	 * without one the icon shows not-favourited straight away.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getSupportMenuInflater().inflate(R.menu.menu_event_details, menu);
		favouriteMenuItem = menu.findItem(R.id.menu_favourite);

		if (favouriteMenuItem != null && eventId > 0 && eventName != null) {

			// accountId is read again here so that a login completed after onCreate is used.
			accountId = SessionManager.getInstance(EventsDetailsActivity.this).getAccountId();
			if (accountId != null && !accountId.equals("")) {
				CheckFavouriteTask checkTask = new CheckFavouriteTask();
				checkTask.setUrl(appHelper.getFavouriteBaseUrl() + accountId + "/checkFavourite");
				checkTask.addIntParam("favourite_id", eventId);
				checkTask.addQueryParam("favourite_type", "NparksBookmarkEvent");

				AppUtils.prepareRequest(checkTask, self(), appInfo);
				checkTask.start2();

			} else {
				favouriteMenuItem
						.setIcon(R.drawable.ic_action_ic_addfavourite);
				isFavourite = false;
			}

		}

		return true;
	}

	/**
	 * Items not matched in the switch fall through to the superclass handler.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		boolean isHandled = false;
		switch (item.getItemId()) {
			case R.id.menu_share:
				AlertDialog.Builder builder = AppUtils.createDialogBuilder(self(),
						"Share to", null);
				builder.setAdapter(AppUtils.getShareAdapter(self()), new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						// Each index follows the order of AppUtils.getShareAdapter: 0 Facebook, 1
						// Twitter, 2 email, 3 SMS; 4 does nothing.
						switch (which) {
							case 0:
								// The Facebook share links to websiteUrl when the event has one,
								// otherwise to the fallback web link, which is also used as the
								// caption.
								Bundle params = new Bundle();
								params.putString("name", eventName);
								params.putString("caption", nparksWebLink);
								params.putString("description", eventDescription);
								if (websiteUrl != null) {
									params.putString("link", websiteUrl);
								} else {
									params.putString("link", nparksWebLink);
								}
								params.putString("picture", imageUrl);
								shareToFacebook(params);
								break;
							case 1:
								if (websiteUrl != null) {
									shareToTwitter(eventName + "\n" + websiteUrl);
								} else {
									shareToTwitter(eventName);
								}
								break;
							case 2:
								// Email and SMS share the same text built from the name,
								// description and website.
								String emailBody = AppUtils.buildShareText(eventName, eventDescription, websiteUrl);
								AppUtils.sendEmail((Activity) self(), (String) null, "sParks", emailBody, false);
								break;
							case 3:
								String smsBody = AppUtils.buildShareText(eventName, eventDescription, websiteUrl);
								AppUtils.sendSms(self(), smsBody);
								break;
							case 4:

								break;
						}
					}
				});

				builder.setNeutralButton(android.R.string.cancel, null);
				builder.setCancelable(true);
				builder.show();

				isHandled = true;
				break;
			case R.id.menu_home:
				openMain();
				isHandled = true;
				break;
			// isFavourite decides between delete and add; it only reflects the last check, add or
			// delete result. Without an account the user is sent to login instead.
			case R.id.menu_favourite:
				if (accountId != null && !accountId.equals("")) {
					if (isFavourite) {
						DeleteFavouriteTask deleteTask = new DeleteFavouriteTask();
						deleteTask.setUrl(appHelper.getFavouriteBaseUrl() + accountId + "/deleteFavourite");
						deleteTask.setMethod("POST");
						deleteTask.addPostParam("name", eventName);
						deleteTask.addDoubleParam("favourite_id", eventId);
						deleteTask.addPostParam("favourite_type","NparksBookmarkEvent");
						AppUtils.prepareRequest(deleteTask, self(), appInfo);
						deleteTask.start2();
					} else {
						AddFavouriteTask addTask = new AddFavouriteTask();
						addTask.setUrl(appHelper.getFavouriteBaseUrl() + accountId + "/addFavourite");
						addTask.setMethod("POST");
						addTask.addPostParam("name", eventName);
						addTask.addDoubleParam("favourite_id", eventId);
						addTask.addPostParam("favourite_type","NparksBookmarkEvent");
						AppUtils.prepareRequest(addTask, self(), appInfo);
						addTask.start2();
					}
				} else {
					openLogin();
				}
				isHandled = true;
				break;
			// Wraps the event in a Store passed as the single extra; before details load its
			// coordinates are 0.0.
			case R.id.menu_map_view:
				Store store = new Store(eventId, eventName, 7, latitude, longitude);

				Intent intent = new Intent(this, MapActivity.class);
				intent.putExtra("single", store);
				startActivity(intent);
				isHandled = true;
				break;
		}

		if (!isHandled) {
			isHandled = super.onOptionsItemSelected(item);
		}

		return isHandled;
	}

	/**
	 * accountId is reread on every resume so that a login made through openLogin is used by later
	 * requests; loadEventDetails then fetches only if details are not yet loaded.
	 */
	@Override
	protected void onResume() {
		super.onResume();
		accountId = SessionManager.getInstance(this).getAccountId();
		loadEventDetails();

	}

	@Override
	public void onStart() {
		super.onStart();
		// Reports the screen name on every start, including returns from other screens.
		AppUtils.trackScreen(this, "Event Details");
	}

	/**
	 * Handles the details response. A 200 fills the fields and views and starts LoadAttendeesTask.
	 * Any other status shows the body's message, and a null response shows the network error.
	 * detailsLoaded is set only when the whole parse succeeds, so after a JSONException the next
	 * onResume tries again.
	 */
	protected class LoadDetailsTask extends HttpRequestTask {
		@Override
		protected void onResponse(ApiResponse response) {
			// The loading view is hidden first so that each outcome below can replace it with
			// content or an error message.
			AppUtils.hideLoading(loadingCompound);
			if (response != null) {
				JSONObject body = response.getBody();
				if (response.getStatusCode() == 200) {
					try {
						JSONObject result = body.getJSONObject("results");


						// The isNull guards keep email and phoneNumber null when the field is
						// absent or JSON null, which the email and call buttons test for;
						// optString alone would give a non-null string.
						if(!result.isNull("email")) {
							email = result.optString("email");
						}
						if(!result.isNull("Phone Number")) {
							phoneNumber = result.optString("Phone Number");
						}

						registrationUrl = result.optString("registration_url");
						source = result.optString("source");
						remoteEventId = result.optString("id");

						// The attendee request needs remoteEventId, so it can only start here,
						// after the details supply that id.
						attendeesTask = new LoadAttendeesTask();
						attendeesTask.setUrl(appHelper.getEventsJoinUrl() + remoteEventId+"/join");
						attendeesTask.addQueryParam("a3_account_id",SessionManager.getInstance(self()).getAccountId());
						AppUtils.prepareRequest(attendeesTask, self(), appInfo);
						attendeesTask.start2();

						eventDescription = result.optString("description");
						// optString returns "" for a missing description; that empty case is
						// replaced by a fixed fallback text, which also becomes the description
						// used for sharing.
						if (eventDescription == null || eventDescription.equals("")) {
							eventDescription = "No further information";
							descTextView.setText(eventDescription);
						} else {
							descTextView.setText(eventDescription);
						}

						imageUrl = result.optString("image");
						loadPhoto();

						// The event_time text is shown first and is overwritten below when both
						// dates are present and parse.
						if(!result.isNull("event_time")) {
							String timeEvents = result.optString("event_time");
							timeTextView.setText(timeEvents);
						}

						// Both dates are parsed as yyyy-MM-dd HH:mm:ss, reformatted as "dd MMM
						// yyyy , h:mm a" and split at the comma into date and time parts. Example:
						// two timestamps on the same day at 09:00:00 and 17:00:00 give equal date
						// parts, so one date is shown, and time parts " 9:00 AM" and " 5:00 PM",
						// so the time view shows " 9:00 AM -  5:00 PM".
						if (!result.isNull("from_date") && !result.isNull("to_date")) {
							String fromDate = result.optString("from_date");
							String toDate = result.optString("to_date");
							Date fromDateDate = null;
							Date toDateDate = null;
							SimpleDateFormat incomingFormat = new SimpleDateFormat(
									"yyyy-MM-dd HH:mm:ss");

							// A ParseException leaves one or both dates null; the check below then
							// skips the reformatting and the event_time text stays.
							try {
								fromDateDate = incomingFormat.parse(fromDate);
								toDateDate = incomingFormat.parse(toDate);
							} catch (ParseException e) {
								e.printStackTrace();
							}

							if (fromDateDate != null && toDateDate != null) {
							SimpleDateFormat outGoingFormat = new SimpleDateFormat(
									"dd MMM yyyy , h:mm a");
							String fromDateString = outGoingFormat
									.format(fromDateDate);
							String toDateString = outGoingFormat
									.format(toDateDate);
							String fromDateD = fromDateString.split("[,]")[0];
							String fromDateT = fromDateString.split("[,]")[1];
							String toDateD = toDateString.split("[,]")[0];
							String toDateT = toDateString.split("[,]")[1];

							if (fromDateD.equals(toDateD)) {
								dateTextView.setText(fromDateD);
							} else {
								dateTextView.setText(fromDateD + " - " + toDateD);
							}

							if (fromDateT.equals(toDateT)) {
								timeTextView.setText(fromDateT);
							} else {
								timeTextView.setText(fromDateT + " - " + toDateT);
							}
							}
						}

						// websiteUrl is only assigned for a non-null field, so the share and open
						// code can rely on its null check.
						if(!result.isNull("website_url")) {
							websiteUrl = result.optString("website_url");
						}

						// optString gives "" for a missing venue; the small title then shows empty
						// text and the venue row is hidden.
						venue = result.optString("venue");
						titleSmallTextView.setText(venue);
						if (AppUtils.isEmpty(venue)) {
							venueTextView.setVisibility(View.GONE);
						} else {
							venueTextView.setText(venue);
						}


						// Without a park name the whole distance container is hidden, not just the
						// park text.
						if (!AppUtils.isEmpty(result.optString("park_name"))) {
							parkTextView.setText((result.optString("park_name")));
						} else {
							distanceContainer.setVisibility(View.GONE);
						}

						if (eventName == null) {
							titleTextView.setText(result.optString("name"));
							eventName = result.optString("name");
						}

						if(!result.isNull("latitude") && !result.isNull("longitude")) {
							rawLatitude = result.optDouble("latitude");
							rawLongitude = result.optDouble("longitude");
						}

						// Navigation is hidden when the event has no park_id, even if it has
						// coordinates.
						if (result.isNull("park_id")) {
							navigationTextView.setVisibility(View.GONE);
						}

						// A distance is computed from the event and device positions only when no
						// distance came in the intent, so a value passed by the caller is kept.
						if(!result.isNull("latitude") && !result.isNull("longitude")) {
							latitude = result.optDouble("latitude");
							longitude = result.optDouble("longitude");

							if (AppUtils.isEmpty(distanceTextView.getText().toString())) {
								String distance = AppUtils.formatDistance(
										latitude, longitude,
										orientationHelper.getLatitude(),
										orientationHelper.getLongitude());
								distanceTextView.setText(distance);
							}

						}
						// Set last, so it stays false if any required field above threw.
						detailsLoaded = true;
					} catch (JSONException e) {
						loadingCompound.showUnknownError();
						e.printStackTrace();
					}

				} else {
					// Non-200 responses show the server's message; a body without a message shows
					// the generic error.
					try {
						String message = body.getString("message");
						loadingCompound.showMessage(null, message);
					} catch (JSONException e) {
						loadingCompound.showUnknownError();
						e.printStackTrace();
					}

				}
			} else {
				loadingCompound.showNetworkError();
			}
		}

		@Override
		protected void onPreExecute() {
		}

		/**
		 * The task result is cast to ApiResponse and handed to onResponse, where null means the
		 * request got no response.
		 */
		@Override
		protected void onPostExecute(Object result) {
			onResponse((ApiResponse) result);
		}

	}

	/**
	 * Maps my_status to the buttons and myStatus: "1" marks maybe (myStatus 2), "0" marks going
	 * (myStatus 1), and any other value clears both. It then appends up to six photos from each of
	 * the going and maybe arrays and notifies the adapters. Only 200 responses are parsed; a 500
	 * shows the server error, and a null or other response changes nothing.
	 */
	private class LoadAttendeesTask extends HttpRequestTask {
		@Override
		protected void onResponse(ApiResponse response) {
			if (response != null) {
				if (response.getStatusCode() == 200) {
					JSONObject body = response.getBody();
					try {
						String myStatusResult = body.getString("my_status");
						if(myStatusResult.equals("1"))
						{
							maybeButton.setBackgroundResource(R.drawable.btn_selected);
							maybeButton.setText("Maybe");
							goingButton.setBackgroundResource(R.drawable.btn_going);
							goingButton.setText("Going?");
							goingButton.setTextColor(Color.WHITE);
							myStatus = 2;

						}
						else if(myStatusResult.equals("0")) {
							goingButton.setBackgroundResource(R.drawable.btn_selected);
							goingButton.setText("Going");
							goingButton.setTextColor(Color.BLACK);
							maybeButton.setBackgroundResource(R.drawable.btn_maybe);
							maybeButton.setText("Maybe?");
							myStatus = 1;
						}else {
							myStatus = 0;
							goingButton.setText("Going?");
							maybeButton.setText("Maybe?");
							maybeButton.setBackgroundResource(R.drawable.btn_maybe);
							goingButton.setBackgroundResource(R.drawable.btn_going);
							goingButton.setTextColor(Color.WHITE);
						}

						JSONObject result = body.getJSONObject("results");
						JSONArray goingArray = result.getJSONArray("going");

						// The count label is hidden for no attendees; otherwise it shows the count
						// followed by the label string, for example "3 " plus the going text.
						if(goingArray.length() == 0)
						{
							AppUtils.hideView(goingTextView);
						}
						else
						{
							AppUtils.showView(goingTextView);
							goingTextView.setText(goingArray.length()+" "+getResources().getString(R.string.GOING));
						}

					    // Six or fewer attendees are all shown in array order. More are sampled:
					    // random indexes go into a set until it holds six distinct ones. With 10
					    // attendees, for example, six different photos are added in the set's
					    // iteration order, not array order.
					    if(goingArray.length() <= 6)
						{
							for(int i = 0; i < goingArray.length();i++)
							{
								JSONObject going = goingArray.getJSONObject(i);
								goingPhotos.add(going.getString("photo"));
							}
						}
					     else
						{
							 // pick 6 distinct random attendees
							 HashSet<Integer> generated = new HashSet<Integer>();
							 Random rand = new Random();
							// The loop ends because this branch only runs with more than six
							// entries, so six distinct indexes always exist.
							while (generated.size() < 6)
							{
								int rInt = rand.nextInt(goingArray.length());
								generated.add(rInt);
							}
							for (Integer integer : generated)
							{
								JSONObject going = goingArray.getJSONObject(integer);
								goingPhotos.add(going.getString("photo"));
							}
						}

					  JSONArray maybeArray = result.getJSONArray("maybe");

						if(maybeArray.length() == 0)
						{
							AppUtils.hideView(maybeTextView);
						}
						else
						{
							AppUtils.showView(maybeTextView);
							maybeTextView.setText(maybeArray.length()+" "+getResources().getString(R.string.MAYBE));
						}

					  // Same display rule as for going: at most six photos, sampled at random when
					  // there are more.
					  if(maybeArray.length() <=6)
					  {
						  for(int i = 0; i < maybeArray.length();i++) {
							  JSONObject maybe = maybeArray.getJSONObject(i);
							  maybePhotos.add(maybe.getString("photo"));
						  }
					  }
					  	else
						{
							HashSet<Integer> generated = new HashSet<Integer>();
							Random rand = new Random();
							while (generated.size() < 6)
							{
								int rInt = rand.nextInt(maybeArray.length());
								generated.add(rInt);
							}
							for (Integer integer : generated)
							{
								JSONObject going = maybeArray.getJSONObject(integer);
								maybePhotos.add(going.getString("photo"));
							}
						}
					goingAdapter.notifyDataSetChanged();
					maybeAdapter.notifyDataSetChanged();
					} catch (JSONException e) {
						AppUtils.showNetworkError(EventsDetailsActivity.this);
						e.printStackTrace();
					} catch (NullPointerException e) {
						e.printStackTrace();
					}
				} else if (response.getStatusCode() == 500) {
					AppUtils.showServerError(EventsDetailsActivity.this);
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
	 * Reads results as a string; only "true" marks the event favourited, and any other value sets
	 * the add icon. Non-200 and null responses leave both the icon and isFavourite unchanged.
	 */
	private class CheckFavouriteTask extends HttpRequestTask {

		@Override
		protected void onResponse(ApiResponse response) {
			if (response != null) {
				JSONObject body = response.getBody();
				if (response.getStatusCode() == 200) {
					try {
						if (body.getString("results").equals("true")) {
							favouriteMenuItem.setIcon(R.drawable.ic_action_ic_favourited);
							isFavourite = true;
						} else {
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
			onResponse((ApiResponse) result);
		}

	}

	/**
	 * Sends the ungoing request. onPreExecute shows the shared progress dialog, and onResponse
	 * dismisses it. When results is true both photo lists are cleared and attendees reload, so the
	 * buttons and grids show the withdrawn answer. The status code is not checked, and a false
	 * result or a parse error leaves the screen as it was.
	 */
	private class JoinEventTask extends HttpRequestTask {

		@Override
		protected void onResponse(ApiResponse response) {
			progressDialog.dismiss();
			if (response != null) {
				JSONObject body = response.getBody();

				try {
					boolean state = body.getBoolean("results");
					if (state) {
						goingPhotos.clear();
						maybePhotos.clear();
						progressDialog.dismiss();
						attendeesTask = new LoadAttendeesTask();
						attendeesTask.setUrl(appHelper.getEventsJoinUrl() + remoteEventId+"/join");
						attendeesTask.addQueryParam("a3_account_id",SessionManager.getInstance(self()).getAccountId());
						AppUtils.prepareRequest(attendeesTask, self(), appInfo);
						attendeesTask.start2();
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}

		@Override
		protected void onPostExecute(Object result) {
			onResponse((ApiResponse) result);
		}

		@Override
		public void onPreExecute() {
			// Stored in the field shared with GoingTask, so whichever request finishes dismisses
			// the current dialog.
			progressDialog = ProgressDialog.show(EventsDetailsActivity.this,
					"operation", getResources().getText(R.string.WAITAMOMENT));
		}

	}

	/**
	 * Sends a going or maybe answer. A null response triggers up to two resends with the same URL
	 * and goingOrMaybe value, counted in retryCount. On a 200 with results true it reloads
	 * attendees and offers a Facebook share. With results false it shows the failed-to-submit
	 * reminder, and a 500 shows the server error.
	 */
	private class GoingTask extends HttpRequestTask {

		@Override
		protected void onResponse(ApiResponse response) {
			// Example: with retryCount at 0, a first null response resends and sets it to 1, and a
			// second null does the same to reach 2. A third null goes to the else branch and
			// dismisses the dialog, which stays up while a resend is pending.
			if (response == null && retryCount < 2) {
				retryCount++;
				GoingTask event = new GoingTask();
		 		event.setUrl(appHelper.getEventBaseUrl() + remoteEventId +"/going");
				event.setMethod("POST");
				event.addPostParam("a3_account_id",accountId);
				event.addPostParam("going_or_maybe", goingOrMaybe);
				AppUtils.prepareRequest(event, self(), appInfo);
				event.start2();
			} else {
				progressDialog.dismiss();
			}

			if (response != null) {
        if(response.getStatusCode() == 200) {
					JSONObject body = response.getBody();
					try {
						boolean state = body.getBoolean("results");
						if(state)
						{
							// Both lists are cleared because the answer may have moved from one
							// list to the other, and LoadAttendeesTask only appends.
							goingPhotos.clear();
							maybePhotos.clear();
							attendeesTask = new LoadAttendeesTask();
							attendeesTask.setUrl(appHelper.getEventsJoinUrl() + remoteEventId +"/join");
							attendeesTask.addQueryParam("a3_account_id",SessionManager.getInstance(self()).getAccountId());
							AppUtils.prepareRequest(attendeesTask, self(), appInfo);
							attendeesTask.start2();

							AlertDialog.Builder builder = AppUtils.createDialogBuilder(EventsDetailsActivity.this,"Reminder","Hooray!Why not tell your friends  you are going for this event?");


							builder.setPositiveButton(getResources().getString(R.string.SHAREONFACEBOOK), new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
									Bundle params = new Bundle();
									params.putString("name", eventName);
									params.putString("caption", nparksWebLink);
									params.putString("description", eventDescription);
									if(websiteUrl != null)
									{
										params.putString("link", websiteUrl);
									}
									else
									{
										params.putString("link", nparksWebLink);
									}
									params.putString("picture", imageUrl);
									shareToFacebook(params);
								}
							});
							builder.setNegativeButton(getString(R.string.sparksCancel), new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
									dialog.dismiss();
								}
							});
							AlertDialog dialog = builder.create();
							dialog.show();
						}
						else
						{
							AlertDialog.Builder builder = AppUtils.createDialogBuilder(EventsDetailsActivity.this,"Reminder",getResources().getString(R.string.FaiedTOSUBMIT));
							builder.setPositiveButton(getResources().getString(R.string.OK), new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
									dialog.dismiss();
								}
							});
							AlertDialog dialog = builder.create();
							dialog.show();

						}

					} catch (JSONException e) {
						AppUtils.showNetworkError(EventsDetailsActivity.this);
						e.printStackTrace();
					} catch (NullPointerException e) {
						e.printStackTrace();
					}
        }
				else if (response.getStatusCode() == 500) {
					AppUtils.showServerError(EventsDetailsActivity.this);
				}

			}

		}

		@Override
		protected void onPostExecute(Object result) {
			onResponse((ApiResponse) result);
		}

		@Override
		public void onPreExecute()
		{
			// A dialog already showing is reused rather than stacking another, which is the case
			// when a retry starts while the first dialog is still up.
			if(progressDialog != null) {
				if (!progressDialog.isShowing()) {
					progressDialog = ProgressDialog.show(EventsDetailsActivity.this, "operation", getResources().getText(R.string.WAITAMOMENT));
				}
			}else {
					progressDialog = ProgressDialog.show(EventsDetailsActivity.this, "operation", getResources().getText(R.string.WAITAMOMENT));
			}


		}

	}
	/***
	 * Removes this event from the user's favourites.
	 */
	private class DeleteFavouriteTask extends HttpRequestTask {

		/**
		 * An empty results string means success: it shows a toast, switches to the add icon and
		 * sets isFavourite to false. Any other string is the server's message, shown as a toast
		 * with isFavourite unchanged. Non-200 and null responses are ignored.
		 */
		@Override
		protected void onResponse(ApiResponse response) {
			if (response != null) {
				JSONObject body = response.getBody();
				if (response.getStatusCode() == 200) {
					try {
						if (body.getString("results").equals("")) {
							Toast.makeText(EventsDetailsActivity.this, favouriteRemovedMessage, Toast.LENGTH_SHORT).show();
							favouriteMenuItem.setIcon(R.drawable.ic_action_ic_addfavourite);
							isFavourite = false;
						} else {
							Toast.makeText(EventsDetailsActivity.this, body.getString("results"), Toast.LENGTH_SHORT).show();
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

	/***
	 * Adds this event to the user's favourites.
	 */
	private class AddFavouriteTask extends HttpRequestTask {

		/**
		 * An empty results string means success and sets the favourited icon and isFavourite. Any
		 * other string is toasted as the server's message, and isFavourite is set to false while
		 * the icon is left as it was.
		 */
		@Override
		protected void onResponse(ApiResponse response) {
			if (response != null) {
				JSONObject body = response.getBody();
				if (response.getStatusCode() == 200) {
					try {
						if (body.getString("results").equals("")) {
							Toast.makeText(EventsDetailsActivity.this, favouriteAddedMessage, Toast.LENGTH_SHORT).show();
							favouriteMenuItem.setIcon(R.drawable.ic_action_ic_favourited);
							isFavourite = true;
						} else {
							isFavourite = false;
							Toast.makeText(EventsDetailsActivity.this, body.getString("results"), Toast.LENGTH_SHORT).show();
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
}
