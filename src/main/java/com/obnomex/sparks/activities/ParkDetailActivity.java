/*
 * Shows one park's detail screen for the integer park id passed in the starting intent, and lets
 * the user act on that park. onCreate sets up the audio player listeners and every click handler,
 * then loadData starts three HTTP requests: park details, an event count and audio info. Their
 * onResponse callbacks fill shared fields such as the coordinates, the counts and the URLs. The
 * click handlers read those fields only when tapped, so taps made before a reply still see the
 * defaults: zero counts and null coordinates. Favourite state is fetched while the options menu is
 * built, and the add and delete requests flip the same isFavourite flag and menu icon. refresh
 * reruns all the requests after a must-try submission or after the preview file task completes.
 */
package com.obnomex.sparks.activities;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.google.inject.Inject;
import com.obnomex.customviews.LoadingCompound;
import com.obnomex.helpers.FileDownloadTask;
import com.obnomex.helpers.ImageUtils;
import com.obnomex.helpers.SessionManager;
import com.obnomex.helpers.BytesDownloadTask;
import com.obnomex.helpers.DownloadThread;
import com.obnomex.helpers.HttpRequestTask;
import com.obnomex.helpers.ImageLoadTask;
import com.obnomex.helpers.AppUtils;
import com.obnomex.helpers.AudioPlayer;
import com.obnomex.helpers.ImageLoader;
import com.obnomex.helpers.JsonParser;
import com.obnomex.sparks.R;
import com.obnomex.sparks.models.Attachment;
import com.obnomex.sparks.models.Favourite;
import com.obnomex.sparks.models.Place;
import com.obnomex.sparks.models.Store;
import com.obnomex.sparks.models.ApiResponse;
import com.obnomex.sparks.generics.ShareActivity;

import java.io.File;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import roboguice.inject.InjectResource;
import roboguice.inject.InjectView;

/**
 * Views and strings are filled by RoboGuice injection, so the injected fields can be used only
 * after setContentView in onCreate. onResult is the JsonParser.ResultCallback entry point that
 * sets the header photo.
 */
public class ParkDetailActivity extends ShareActivity implements JsonParser.ResultCallback, ImageLoadTask.DialogListener {
    @InjectView(R.id.loadingCompoundNParkPOIDetails)
    private LoadingCompound loadingCompound;
    @InjectView(R.id.disabledFriendlyContainer)
    private LinearLayout disabledContainer;
    @InjectView(R.id.distanceContainer)
    private LinearLayout distanceContainer;
    @InjectView(R.id.announcementContainer)
    private LinearLayout announcementContainer;
    @InjectView(R.id.descriptionContainer)
    private LinearLayout descriptionContainer;
    @InjectView(R.id.buttonParkConnector)
    private Button connectorButton;
    @InjectView(R.id.buttonMapView)
    private Button mapButton;
    @InjectView(R.id.buttonCheckIn)
    private Button checkInButton;
    @InjectView(R.id.imageViewNParkPOIDetailPhoto)
    private ImageView photoView;
    @InjectView(R.id.imageViewCompassArrow)
    private ImageView compassArrow;
    @InjectView(R.id.imgWeather)
    private ImageView weatherIcon;
    @InjectView(R.id.textViewNParkPOIPhotoTitle)
    private TextView photoTitleView;
    @InjectView(R.id.textViewNParkPOIPhotoTitleSmall)
    private TextView photoTitleSmallView;
    @InjectView(R.id.textViewNParkPOIName)
    private TextView nameView;
    @InjectView(R.id.textViewNParkPOIDistance)
    private TextView distanceView;
    @InjectView(R.id.textViewNParkPOIDisabledFriendly)
    private TextView disabledFriendlyView;
    @InjectView(R.id.textViewDesc)
    private TextView descriptionView;
    @InjectView(R.id.textViewNparkPOINavigation)
    private TextView navigationView;
    @InjectView(R.id.textViewNParkPOILifestyle)
    private TextView lifestyleView;
    @InjectView(R.id.textViewNParkPOIInterestGroups)
    private TextView interestGroupsView;
    @InjectView(R.id.textViewNParkPOIEvents)
    private TextView eventsView;
    @InjectView(R.id.textViewParkAnnouncement)
    private TextView announcementView;
    @InjectView(R.id.textViewNParkPOIPhotos)
    private TextView photosView;
    @InjectView(R.id.textViewNParkPOIMustTries)
    private TextView mustTriesView;
    @InjectView(R.id.textViewNParkPOIPromotions)
    private TextView promotionsView;
    @InjectView(R.id.textViewNParkPOIMobileTrails)
    private TextView mobileTrailsView;
    @InjectView(R.id.textViewNParkPOIWebsite)
    private TextView websiteView;
    @InjectView(R.id.textViewNParkPOIBrochure)
    private TextView brochureView;
    @InjectView(R.id.textViewDivider4)
    private TextView dividerView;

    /**
     * Created once, on the first showLoading call, and reused for every later spinner run.
     */
    private RotateAnimation rotateAnimation;

    /**
     * Latitude and longitude are kept as the strings the park reply gave. Both stay null until
     * that reply arrives, and every place that needs numbers parses them and guards against
     * NumberFormatException.
     */
    private String latitude;
	private String longitude;
	/**
	 * Mirrors the server's favourite flag for this park. onOptionsItemSelected uses it to choose
	 * between a delete request and an add request.
	 */
	private boolean isFavourite;
	private ProgressDialog progressDialog;
	/**
	 * Read from the intent extra "id", with 0 as the default. loadData and the favourite check do
	 * nothing unless it is greater than 0.
	 */
	private int parkId;
	private int eventCount;
	private String parkName;
	private MenuItem favouriteMenuItem;
	private int interestGroupCount;
	private String userId;
	private int mustTryCount;
	private int photoCount;
	private int promotionCount;
	private String websiteUrl;
	private String brochureUrl;
	private int mobTrailCount;
	private int linkedPcnCount;
	private String imageUrl;
	/**
	 * Set when a preview download starts and cleared when it fails. It is saved with the instance
	 * state so that a recreated activity can restart the preview.
	 */
	private boolean previewPending;
	private File photoFile;

    @InjectResource(R.string.sparksLoading)
    private String loadingText;

	@InjectResource(R.string.sparksNotSignedIn)
	private String notSignedInText;

	@InjectResource(R.string.sparksNoPcn)
	private String noPcnText;

	@InjectResource(R.string.sparksNoInterestGroup)
	private String noInterestGroupText;

	@InjectResource(R.string.sparksNoPhoto)
	private String noPhotoText;

	@InjectResource(R.string.sparksNoMustTry)
	private String noMustTryText;

	@InjectResource(R.string.sparksNoPromo)
	private String noPromoText;

	@InjectResource(R.string.sparksNoMobTrail)
	private String noMobTrailText;

	@InjectResource(R.string.sparksNoWebsite)
	private String noWebsiteText;

	@InjectResource(R.string.sparksNoBrochure)
	private String noBrochureText;

	@InjectResource(R.string.sparksNoEVENTS)
	private String noEventsText;

	@InjectResource(R.string.sparksFavAdded)
	private String favAddedText;

	@InjectResource(R.string.sparksFavRemoved)
	private String favRemovedText;

	@InjectResource(R.string.sparksAskiApps)
	private String askObnoMexText;

	@InjectResource(R.string.sparksReport)
	private String reportText;

	@InjectResource(R.string.sparksNParksWebLink)
	private String nParksWebLinkText;

	@InjectResource(R.string.sparksPreview)
	private String previewText;

	@Inject
	private Resources resources;

	/**
	 * These task handles are kept only so onDestroy can cancel whichever of them were started.
	 */
	private PoiCountTask countTask;
	private ParkDetailTask parkTask;
	private CheckInTask checkInTask;
	private AudioPlayer audioPlayer;
	private AudioTask audioTask;
	private ArrayList<String> photoUrls;
	/**
	 * 0 means idle and 1 means the rotating loading icon is showing. The buffering listener checks
	 * it so it pauses or resumes only once for each change of state.
	 */
	private int loadingState = 0;
	private int playState = 0;
	private ImageLoader imageLoader;
	private String description;
	private String audioUrl;
	@InjectResource(R.string.sparksHaveEarned)
	private String haveEarnedText;

	@InjectResource(R.string.sparksAnd)
	private String andText;
	private FileDownloadTask shareFileTask;

	/**
	 * The must-try, promotion and mob-trail listings all get a Bundle under "extra" with "key" set
	 * to "park" and "value" set to the park name.
	 */
	private void bindMustTries() {
		mustTriesView.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if(mustTryCount > 0) {
					Intent i = new Intent(ParkDetailActivity.this, MustTryListingActivity.class);
					Bundle extras = new Bundle();
					extras.putString("key", "park");
					extras.putString("value", parkName);
					i.putExtra("extra", extras);
					startActivity(i);
				} else {
					// mustTryCount stays 0 until the park reply arrives, so an early tap shows
					// this alert instead of opening the listing.
					AppUtils.showAlert(self(), null, noMustTryText);
				}
			}
		});
	}

	private void bindPromotions() {
		promotionsView.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if(promotionCount > 0) {
					Intent i = new Intent(ParkDetailActivity.this, PromotionListingActivity.class);
					Bundle extras = new Bundle();
					extras.putString("key", "park");
					extras.putString("value", parkName);
					i.putExtra("extra", extras);
					startActivity(i);
				} else {
					AppUtils.showAlert(ParkDetailActivity.this.self(), null, noPromoText);
				}
			}
		});
	}

	private void bindMobTrails() {
		mobileTrailsView.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if(mobTrailCount > 0) {
					Intent i = new Intent(ParkDetailActivity.this, MobTrailListingActivity.class);
					Bundle extras = new Bundle();
					extras.putString("key", "park");
					extras.putString("value", parkName);
					i.putExtra("extra", extras);
					startActivity(i);
				} else {
					AppUtils.showAlert(self(), null, noMobTrailText);
				}
			}
		});
	}

	private void bindWebsite() {
		websiteView.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// The null check runs first, so AppUtils.isEmpty is only ever given a non-null URL
				// here.
				if(websiteUrl == null || AppUtils.isEmpty(websiteUrl)) {
					AppUtils.showAlert(self(), null, noWebsiteText);
				} else {
					Intent i = new Intent(self(), WebActivity.class);
					i.putExtra("url", websiteUrl);
					startActivity(i);
				}
			}
		});
	}
	
	private void bindBrochure() {
		brochureView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if(brochureUrl == null || AppUtils.isEmpty(brochureUrl)) {
					AppUtils.showAlert(self(), null, noBrochureText);
				} else {
					// Only URLs ending in lowercase ".pdf" reach the download prompt, because the
					// check is case-sensitive. Anything else, including ".PDF", shows the error
					// toast.
					if(!brochureUrl.endsWith(".pdf")){
						Toast.makeText(self(), "error", Toast.LENGTH_LONG).show();	
					} else {
						AlertDialog.Builder builder = AppUtils.createDialogBuilder(self(), null, "Download park brochure?");
						builder.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
			    			public void onClick(DialogInterface dialog, int id) {
			    				Toast.makeText(self(), "Swipe down from top to view download status.", 1).show();
			    				
			    				String s = brochureUrl;
			    				// The file name is the last path segment. For example,
			    				// "a/b/map.pdf" splits on "/" into ["a", "b", "map.pdf"], which
			    				// gives "map.pdf".
			    				String[] tokens = s.split("[/]");
			    				String fileName = tokens[tokens.length -1];
			    				
			    				// The brochure is saved under a "sparks" folder in external
			    				// storage, and the download runs on its own thread.
			    				new DownloadThread(parkId, brochureUrl, Environment.getExternalStorageDirectory() + "/sparks",fileName, ParkDetailActivity.this).start();
			    			}
			    		});
			    		builder.setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
			    			public void onClick(DialogInterface dialog, int id) {
			    				dialog.dismiss();
			    			}
			    		});
			    		builder.show();
					}
					
				}
			}
		});
	}

	// Cycles the audio state: 0 = stopped, 1 = playing, 2 = paused
	private void bindPlayButton() {
		// Starting from stopped works only once AudioTask has set audioUrl. Before that, a tap in
		// state 0 changes nothing.
		playImage.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if(playState == 0) {
					if(!AppUtils.isEmpty(audioUrl)) {
						audioPlayer.play(audioUrl);
						playState = 1;
						playImage.setBackgroundResource(R.drawable.icn_pause);
					}
				} else if(playState == 1) {
					audioPlayer.pause();
					playState = 2;
					playImage.setBackgroundResource(R.drawable.icn_play);
				} else if(playState == 2) {
					audioPlayer.resume();
					playState = 1;
					playImage.setBackgroundResource(R.drawable.icn_pause);
				}
			}
		});
	}

    /**
     * Puts the play button into its loading look: the loading icon spins endlessly at one turn
     * every 2000 ms with linear speed.
     */
    private void showLoading() {
        loadingState = 1;
        playImage.setBackgroundResource(R.drawable.icn_loading);
        if(rotateAnimation == null) {
            rotateAnimation = (RotateAnimation) AnimationUtils.loadAnimation(this, R.anim.rotate);
            rotateAnimation.setDuration(2000);
            rotateAnimation.setRepeatCount(Animation.INFINITE);
            rotateAnimation.setInterpolator(new LinearInterpolator());
        }
        playImage.startAnimation(rotateAnimation);
    }

    /**
     * Only the animation is cancelled here. Callers must set the play or pause icon themselves,
     * because the loading drawable stays in place otherwise.
     */
    private void hideLoading() {
        loadingState = 0;
        if(rotateAnimation != null) {
            rotateAnimation.cancel();
        }
    }

    /**
     * This field is declared after the methods that use it, which is fine because injection fills
     * it before any click or buffering callback can run.
     */
    @InjectView(R.id.imgPlay)
    private ImageView playImage;

	private void bindMapButton() {
		mapButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Does nothing until the park request has filled in both coordinates as numbers.
				if(latitude == null || longitude == null) {
					return;
				}
				Store location;
				// If either coordinate string is not a number, the error is logged and the map is
				// not opened.
				try {
					location = new Store(parkId, parkName, 1, Double.parseDouble(latitude), Double.parseDouble(longitude));
				} catch(NumberFormatException e) {
					e.printStackTrace();
					return;
				}

				Intent i = new Intent(ParkDetailActivity.this, MapActivity.class);
				i.putExtra("isCategory", true);
				i.putExtra("from_status", "park_info");
				i.putExtra("single", location);
				startActivity(i);
			}
		});
	}
	
	/**
	 * Empties the photo list in place, shows the loading view again, and reissues the park, count
	 * and audio requests.
	 */
	private void refresh() {
		if(this.photoUrls != null) {
			this.photoUrls.clear();
		}
		AppUtils.showView(this.loadingCompound);
		loadData();
	}

	/**
	 * Unlike the listing screens, the PCN screen gets "key" and "id" as top-level intent extras
	 * rather than inside a Bundle.
	 */
	private void bindPcnButton() {
		connectorButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if(linkedPcnCount > 0) {
					Intent pcnLink = new Intent(ParkDetailActivity.this, ParkPCNLinkActivity.class);
					pcnLink.putExtra("key", "park");
					pcnLink.putExtra("id", parkId);
					startActivity(pcnLink);
				} else {
					AppUtils.showAlert(self(), null, noPcnText);
				}
			}
		});
	}
	
	private void bindCheckInButton() {
		// The button is shown at first. The park reply then hides it or keeps it according to the
		// reported distance.
		AppUtils.showView(checkInButton);
		checkInButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
                // A check-in needs both a logged-in session and a location fix from
                // orientationHelper. Without a fix, the tap does nothing and shows no message.
                if(SessionManager.getInstance(self()).isLoggedIn()) {
                    if(orientationHelper != null) {
                        if(orientationHelper.hasLocation()) {
                            checkInTask = new CheckInTask();
                            checkInTask.setUrl(appHelper.getCheckInUrl() + SessionManager.getInstance(self()).getAccountId());
                            // The check-in sends the device position as "near" and the park id
                            // under the key that appInfoHelper supplies.
                            checkInTask.addQueryParam("near", getSecondaryCoordinates());
                            checkInTask.addQueryParam(appInfoHelper.getParkIdKey(), String.valueOf(parkId));
                            AppUtils.prepareRequest(checkInTask, self(), appInfo);
                            checkInTask.start2();
                        }
                    }
                } else {
                    AppUtils.showAlert(self(), null, notSignedInText);
                }
			}
		});
	}
	
	private void bindDistanceNoOp() {
		// Consumes taps on the distance row without doing anything.
		distanceContainer.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// noop
			}
		});
	}
	
	private void bindWeatherIcon() {
		weatherIcon.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Intent webView = new Intent(ParkDetailActivity.this, WebActivity.class);
				webView.putExtra("url", appHelper.getWeatherUrl());
				startActivity(webView);
			}
		});
	}
	
	private void bindDirections() {
		navigationView.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Taps are ignored until the park reply has supplied both coordinates.
				if(latitude != null && longitude != null) {
					Intent direction = new Intent(ParkDetailActivity.this, DirectionActivity.class);
					direction.putExtra("latitude", latitude);
					direction.putExtra("longitude", longitude);
					startActivity(direction);
				}
				
			}
		});					
	}
	
	private void bindLifestyleView() {
		lifestyleView.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Intent lifestyleIntent = new Intent(self(),POILifestyleActivity.class);
				lifestyleIntent.putExtra("extra", buildExtras());
				lifestyleIntent.putExtra("tab", "lifestyle");
				startActivity(lifestyleIntent);
			}

		});
	}
	
	/**
	 * The coordinates are passed as strings and are null if the park reply has not arrived yet.
	 */
	private Bundle buildExtras() {
		Bundle extras = new Bundle();
		extras.putString("key", "park");
		extras.putString("value", parkName);
		extras.putString("latitude", latitude);
		extras.putString("longitude", longitude);
		return extras;
	}
	
	private void bindInterestGroups() {
		interestGroupsView.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				// The count is checked before login, so a park with no groups shows the "no
				// groups" alert even to a logged-out user.
				if(interestGroupCount > 0) {
					if(SessionManager.getInstance(ParkDetailActivity.this.self()).isLoggedIn()) {
						Intent groupsIntent = new Intent(ParkDetailActivity.this.self(), InterestGroupListingActivity.class);
						groupsIntent.putExtra("parkid", parkId);
						startActivity(groupsIntent);
					} else {
						AppUtils.showAlert(ParkDetailActivity.this.self(), null, notSignedInText);
					}					
				} else {
					AppUtils.showAlert(ParkDetailActivity.this.self(), null, noInterestGroupText);
				}
			}
		});
	}
	
	private void bindEvents() {
		eventsView.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
			    if(eventCount == 0) {
			        AppUtils.showAlert(self(), null, noEventsText);
                } else {
                    Bundle extras = new Bundle();
                    // Events use "ParkName" as the key, which matches the filter parameter that
                    // loadData sends with the count request, instead of "park".
                    extras.putString("key", "ParkName");
                    extras.putString("value", parkName);

                    Intent eventsIntent = new Intent(ParkDetailActivity.this, EventsListingActivity.class);
                    eventsIntent.putExtra("id", 0);
                    eventsIntent.putExtra("name", parkName);
                    eventsIntent.putExtra("from", "park");
                    eventsIntent.putExtra("extra", extras);
                    startActivity(eventsIntent);
                }
			}
		});
	}

	private void bindPhotos() {
		photosView.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Requires both a parsed URL list and a positive count; otherwise the "no photos"
				// alert is shown.
				if(photoUrls != null && photoCount > 0) {
					Intent photoIntent = new Intent(ParkDetailActivity.this, PhotoGalleryActivity.class);
					photoIntent.putExtra("photo", photoUrls);
					startActivity(photoIntent);
				} else {
					AppUtils.showAlert(ParkDetailActivity.this.self(), null, noPhotoText);
				}
			}
		});
	}

    @Override
    protected void onAzimuthChanged(float azimuth) {
        // Each sensor update recomputes the bearing from the device's current position to the
        // park, corrected by the azimuth, and rotates the compass arrow to it. Nothing happens
        // until the coordinates are known.
        if(latitude != null && longitude != null) {
            try {
                double destLat = Double.parseDouble(latitude);
                double destLon = Double.parseDouble(longitude);
                ImageUtils.rotateImage(AppUtils.calculateBearing(orientationHelper.getLatitude(), orientationHelper.getLongitude(), destLat, destLon, azimuth), compassArrow);
            } catch(NumberFormatException e) {
                e.printStackTrace();
            }

        }
    }

	@Override
	public void onResult(Attachment loadedItem, boolean loaded) {
		// The attachment's label is used as the image URL. It is also kept in imageUrl, which
		// later serves as the "picture" in Facebook shares. A null label shows the placeholder
		// image.
		if(loaded) {
			imageUrl = loadedItem.getLabel();
			if(imageUrl != null) {
				imageLoader.display(imageUrl, photoView);
			} else {
				photoView.setImageResource(R.drawable.ic_park_list_placeholder);
			}
		}
	}

	protected void loadData() {
		// The three requests run in parallel, and nothing orders their replies. The count request
		// uses parkName as it stands now, which is the intent's name on the first load.
		if(parkId > 0) {
			parkTask = new ParkDetailTask();
			parkTask.setUrl(appHelper.getParkUrl() + parkId);
			parkTask.addQueryParam("near", getCoordinates());
			AppUtils.prepareRequest(parkTask, self(), appInfo);
			parkTask.start2();
			countTask = new PoiCountTask();
			// The count URL ends in "0", asks for page 1 with limit 10, and filters by park name
			// and the device position.
			String eventUrl = appHelper.getPoiCountUrl() + "0";
			countTask.setUrl(eventUrl);
			countTask.addIntParam("limit", 10);
			countTask.addIntParam("page", 1);
			countTask.addQueryParam("ParkName", parkName);
			countTask.addQueryParam("near", getCoordinates());
			AppUtils.prepareRequest(countTask, self(), appInfo);
			countTask.start2();
			audioTask = new AudioTask();
			audioTask.setUrl(appHelper.getAudioInfoUrl() + "?id=" + parkId);
			AppUtils.prepareRequest(audioTask, self(), appInfo);
			audioTask.start2();
		}
	}

	protected void openLogin() {
		Intent login = new Intent(this, FirstActivity.class);
		startActivity(login);
	}

	@Override
	protected boolean shouldListenSensor() {
		return true;
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Request code 5522 matches the must-try submission started in onOptionsItemSelected, so a
		// successful submission reloads the page. Request code 23123 starts the preview download
		// and remembers the returned file.
		if (resultCode == RESULT_OK && requestCode == 23123) {
			previewPending = true;
			photoFile = ImageUtils.downloadPreview(self(), previewText, previewCallback);
		} else if(resultCode == RESULT_OK && requestCode == 5522) {
			refresh();			
		}
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The layout must be set before any injected view is touched.
		setContentView(R.layout.activity_npark_poi_details);
		ImageUtils.setupImageView(self(), photoView);
		parkId = getIntent().getIntExtra("id", 0);
		String distance = getIntent().getStringExtra("distance");
		parkName = getIntent().getStringExtra("name");
		userId = SessionManager.getInstance(this).getAccountId();

		if(distance != null) {
			distanceView.setText(distance);
		}

		audioPlayer = new AudioPlayer();
		// Returning false leaves every info event unhandled by this listener.
		audioPlayer.getMediaPlayer().setOnInfoListener(new MediaPlayer.OnInfoListener() {
			public boolean onInfo(MediaPlayer mp, int what, int extra) {
				return false;
			}
		});
		audioPlayer.getMediaPlayer().setOnBufferingUpdateListener(new MediaPlayer.OnBufferingUpdateListener() {
			public void onBufferingUpdate(MediaPlayer mp, int percent) {
				// Playback pauses behind the spinner while less than 80 percent is buffered and
				// resumes at 80 or more. For example, updates of 50, 70 and 85 pause at 50, change
				// nothing at 70 because loadingState is already 1, and resume at 85 with the pause
				// icon.
				if(percent < 80 && loadingState == 0) {
					audioPlayer.pause();
					playState = 2;
					showLoading();
				} else if(percent >= 80 && loadingState == 1) {
					audioPlayer.resume();
					playState = 1;
					hideLoading();
					playImage.setBackgroundResource(R.drawable.icn_pause);
				}
			}
		});
		audioPlayer.getMediaPlayer().setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
			public void onCompletion(MediaPlayer mp) {
				// Resets to the stopped state, so the next tap on the play button starts playback
				// from the beginning through play().
				if(!mp.isPlaying()) {
					playState = 0;
					playImage.setBackgroundResource(R.drawable.icn_play);
				}
			}
		});

		// The ImageLoader receives this placeholder bitmap when it is constructed.
		Bitmap placeholder = BitmapFactory.decodeResource(getResources(), R.drawable.ic_park_list_placeholder);
		imageLoader = new ImageLoader(placeholder);

		loadData();

		loadingCompound.setOnRetryListener(new LoadingCompound.OnRetryListener() {
			public void onRetry() {
				// A retry shows the retry view and reissues all three requests.
				loadingCompound.showRetryView();
				loadData();
			}
		});

		// The description and announcement are shown up to 3 lines, and the disabled-friendly text
		// up to 1 line.
		ImageUtils.setMaxLines(descriptionView, 3);

		ImageUtils.setMaxLines(announcementView, 3);

		ImageUtils.setMaxLines(disabledFriendlyView, 1);

		bindMapButton();
		bindPcnButton();
		bindCheckInButton();
		bindDistanceNoOp();
		bindWeatherIcon();
		bindDirections();
		bindLifestyleView();
		bindInterestGroups();
		bindEvents();
		bindPhotos();
		bindMustTries();
		bindPromotions();
		bindMobTrails();
		bindWebsite();
		bindBrochure();
		bindPlayButton();
		
		if(savedInstanceState != null) {
			// The saved id replaces the one read from the intent. If a preview was pending and a
			// photo path was saved, the preview download is started again with the flag cleared.
			this.parkId = savedInstanceState.getInt("id");
			String photoPath = savedInstanceState.getString("photo");
			if(photoPath != null) {
				photoFile = new File(photoPath);
			}
			previewPending = savedInstanceState.getBoolean("preview");
			if(previewPending && photoFile != null) {
				previewPending = false;
				ImageUtils.downloadPreview(this, previewText, previewCallback);
			}
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getSupportMenuInflater().inflate(R.menu.menu_details, menu);
		favouriteMenuItem = menu.findItem(R.id.menu_favourite);
		if(favouriteMenuItem != null && parkId > 0) {
			// The account id is read again here, so logging in on another screen is picked up
			// whenever the menu is rebuilt.
			userId = SessionManager.getInstance(this).getAccountId();
			if(userId != null && !userId.equals("")) {
				CheckFavouriteTask checkTask = new CheckFavouriteTask();
				checkTask.setUrl(appHelper.getFavouriteUrl() + userId + "/checkFavourite");
				checkTask.addIntParam("favourite_id", parkId);
				checkTask.addQueryParam("favourite_type", "NparksBookmarkParks");
				AppUtils.prepareRequest(checkTask, self(), appInfo);
				checkTask.start2();
			} else {
				// Without an account the icon is shown as "add", and a tap then opens the login
				// screen.
				favouriteMenuItem.setIcon(R.drawable.ic_action_ic_addfavourite);
				isFavourite = false;
			}
		}
		return(true);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	    // Cancels each task this activity kept a handle to, then releases the audio player and
	    // resets the play button to stopped.
	    if(parkTask != null) {
			parkTask.cancel(true);
		}
		if(audioTask != null) {
			audioTask.cancel(true);
		}
		if(countTask != null) {
			countTask.cancel(true);
		}
		if(checkInTask != null) {
			checkInTask.cancel(true);
		}
		if(shareFileTask != null) {
			shareFileTask.cancel(true);
		}
		audioPlayer.release();
		playState = 0;
		playImage.setBackgroundResource(R.drawable.icn_play);
	}

	/**
	 * On failure this only clears the pending flag. On success it builds a FileDownloadTask from
	 * the image and the park's download URL, and reloads the page once that task completes.
	 */
	private AppUtils.ImageDownloadListener previewCallback = new AppUtils.ImageDownloadListener() {
		public void onFailed() {
			previewPending = false;
		}
		public void onDownloaded(File image) {
			String shareUrl = appHelper.getDownloadUrl() + parkId;
			shareFileTask = new FileDownloadTask(self(), image, shareUrl);
			shareFileTask.setCompletionListener(new FileDownloadTask.CompletionListener() {
				public void onComplete() {
					refresh();
				}
			});
			shareFileTask.start2();
		}
	};

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch(item.getItemId()) {
			case R.id.menu_home:
				openMain();
				return(true);

			case R.id.menu_favourite:
				// An empty or null account id sends the user to the login screen instead of
				// toggling the favourite.
				if(userId != null && !userId.equals("")) {
					if(isFavourite) {
						DeleteFavouriteTask deleteTask = new DeleteFavouriteTask();
						deleteTask.setUrl(appHelper.getFavouriteUrl() + userId + "/deleteFavourite");
						deleteTask.setMethod("POST");
                        deleteTask.addPostParam("name", parkName);
						// The park id is sent as a double parameter, and the add branch does the
						// same.
						deleteTask.addDoubleParam("favourite_id", parkId);
						deleteTask.addPostParam("favourite_type", "NparksBookmarkParks");
						AppUtils.prepareRequest(deleteTask, self(), appInfo);
						deleteTask.start2();
					} else {
						AddFavouriteTask addTask = new AddFavouriteTask();
						addTask.setUrl(appHelper.getFavouriteUrl() + userId + "/addFavourite");
						addTask.setMethod("POST");
                        addTask.addPostParam("name", parkName);
						addTask.addDoubleParam("favourite_id", parkId);
						addTask.addPostParam("favourite_type", "NparksBookmarkParks");
						AppUtils.prepareRequest(addTask, self(), appInfo);
						addTask.start2();
					}
				} else {
					openLogin();
				}
				return(true);
				
			case R.id.menu_add_musttry:
				if(SessionManager.getInstance(this).isLoggedIn()) {
					// The Place carries the coordinate strings, which may still be null, and the
					// result comes back to onActivityResult as request code 5522.
					Place place = new Place(parkId, parkName, latitude, longitude, 0);
					Intent mustTryIntent = new Intent(this, MustTrySubmitActivity.class);
					mustTryIntent.putExtra("location", place);
					startActivityForResult(mustTryIntent, 5522);
				} else {
					AppUtils.showAlert(this, null,notSignedInText);
				}
				return true;
				
			case R.id.menu_add_photo:
				if(SessionManager.getInstance(self()).isLoggedIn()) {
					AppUtils.openImagePicker(ParkDetailActivity.this.self());
				}
				else{					
					AppUtils.showAlert(ParkDetailActivity.this.self(),null,notSignedInText);
				}
				return true;
				
			case R.id.menu_share:
                AlertDialog.Builder builder = AppUtils.createDialogBuilder(ParkDetailActivity.this.self(), "Share to", null);
				builder.setAdapter(AppUtils.getShareAdapter(ParkDetailActivity.this.self()), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						// The cases follow the order of entries in AppUtils.getShareAdapter;
						// reordering that list changes which action each row runs.
						switch (which) {
							case 0: {
								// The Facebook post uses the park name, the web-link caption, the
								// description, the website URL and the photo URL, so any of these
								// not yet loaded are passed as null.
								Bundle params = new Bundle();
								params.putString("name", parkName);
								params.putString("caption", nParksWebLinkText);
                                params.putString("description", description);
								params.putString("link", websiteUrl);
								params.putString("picture", imageUrl);
								shareToFacebook(params);
								break;
							} case 1: {
								shareToTwitter(parkName);
								break;
							} case 2: {
                                // Email and plain-text sharing use the same body built from the
                                // name, description and website URL.
                                String body = AppUtils.buildShareText(parkName, description, websiteUrl);
                                AppUtils.sendEmail(ParkDetailActivity.this.self(), null, "sParks", body, false);
								break;
							} case 3: {
                                String body = AppUtils.buildShareText(parkName, description, websiteUrl);
                                AppUtils.shareText(ParkDetailActivity.this.self(), body);
								break;
							} default: {}
						}
					}
				});
				builder.setNeutralButton(android.R.string.cancel, null);
				builder.setCancelable(true);
				builder.show();
				return true;
				
			case R.id.menu_report:
				// Opens an email built from the ask and report strings, with the final flag set to
				// true, unlike the share email.
				AppUtils.sendEmail(self(), askObnoMexText, reportText, null, true);
				return(true);
				
			default:
				return(super.onOptionsItemSelected(item));
		}
	}
	
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// These three values are what the end of onCreate reads back to resume a pending preview.
		outState.putInt("id", parkId);
		outState.putBoolean("preview", previewPending);
		if(photoFile != null) {
			outState.putString("photo", photoFile.getAbsolutePath());
		}
	}

	@Override
	public void onStart() {
		super.onStart();
		// On the first start, parkName is still the intent's name, because the park reply has not
		// arrived yet.
		AppUtils.trackScreen(this, "Park Detail: " + parkName);
	}

    /**
     * Shows a modal, non-cancellable progress dialog from the moment the request starts until its
     * reply is handled.
     */
    private class CheckInTask extends HttpRequestTask {
		@Override
		protected void onPreExecute() {
			progressDialog = new ProgressDialog(ParkDetailActivity.this);
			progressDialog.setMessage(loadingText);
			progressDialog.setCancelable(false);
			progressDialog.show();
		}
		
		@Override
		protected void onResponse(ApiResponse result) {
			progressDialog.dismiss();
			if(result != null) {
				JSONObject json = result.getBody();
				if(result.getStatusCode() == 200) {
					try {
						// A 200 reply without "message" throws JSONException here and ends in the
						// parse-error alert.
						String message = json.getString("message");
						String badge = null;
						String title = null;
						JSONObject nearestPoint = json.optJSONObject("nearest_point");
						// The isNull checks leave JSON null values as Java null instead of reading
						// them as strings.
						if(!json.isNull("badge")) {
							badge = json.optString("badge");
						}
						if(!json.isNull("title")) {
							title = json.optString("title");
						}
						// A "nearest_point" object in the reply switches to a dialog that offers
						// directions to those coordinates. Without it, the reply's message is
						// shown with a prompt to share on Facebook.
						if(nearestPoint != null) { // show-nearest case
							final String lat = nearestPoint.getString("latitude");
							final String lng = nearestPoint.getString("longitude");
							AlertDialog.Builder builder = AppUtils.createDialogBuilder(ParkDetailActivity.this.self(), null, message);
							builder.setPositiveButton(R.string.sparksShowNearest, new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int which) {
									Intent direction = new Intent(ParkDetailActivity.this, DirectionActivity.class);
									direction.putExtra("latitude", lat);
									direction.putExtra("longitude", lng);
									startActivity(direction);
								}
							});
							builder.setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int which) {
									// noop
								}
							});
							builder.show();
						} else {
							if(title != null || badge != null) {
								// For example, title "Explorer" and badge "Gold" give
								// haveEarnedText followed by " Explorer ", andText and " Gold". If
								// only one is present, only that one is appended.
								String shareable = haveEarnedText + " ";
								if(title != null && badge != null) {
									shareable = shareable + title + " " + andText + " " + badge;
								} else if(title != null) {
									shareable = shareable + title;
								} else if(badge != null) {
									shareable = shareable + badge;
								}
							}

							AlertDialog.Builder b = AppUtils.createDialogBuilder(ParkDetailActivity.this, null, message + ".Share on Facebook?");
							b.setPositiveButton(getResources().getString(R.string.sparksYes), new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int which) {
                                    Bundle params = new Bundle();
									params.putString("name", parkName);
									params.putString("caption", nParksWebLinkText);
                                    params.putString("description", description);
									params.putString("link", websiteUrl);
									params.putString("picture", imageUrl);
									shareToFacebook(params);

								}
							});
							b.setNegativeButton(getString(R.string.sparksNo), new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int which) {
									dialog.dismiss();
								}
							});
							AlertDialog d = b.create();
							d.show();
						}
					} catch(JSONException e) {
                        AppUtils.showParseError(ParkDetailActivity.this.self());
						e.printStackTrace();
					}
				} else {
					// Any reply other than 200 is expected to carry a "message", which is shown as
					// a plain alert.
					try {
						String message = json.getString("message");
                        AppUtils.showAlert(ParkDetailActivity.this.self(), null, message);
					} catch(JSONException e) {
                        AppUtils.showParseError(ParkDetailActivity.this.self());
						e.printStackTrace();
					}
				}
			} else {
                AppUtils.showNetworkError(ParkDetailActivity.this.self());
			}
		}
	}
  
	/**
	 * Fills the screen from the "results" object of the park reply, and shows the loading view
	 * while the request is in flight.
	 */
	private class ParkDetailTask extends HttpRequestTask {
		@Override
		protected void onPreExecute() {
			AppUtils.showView(ParkDetailActivity.this.loadingCompound);
		}
		
		@Override
		protected void onResponse(ApiResponse result) {
			AppUtils.hideView(ParkDetailActivity.this.loadingCompound);
			if(result != null) {
				JSONObject json = result.getBody();
				if(result.getStatusCode() == 200) {
					try {
						JSONObject parkObj = json.getJSONObject("results");
						if(!parkObj.isNull("name")) {
							String name = parkObj.optString("name");
                            // The server's name replaces the intent's name, so later shares,
                            // favourites and listings use it.
                            ParkDetailActivity.this.parkName = parkObj.optString("name");
							photoTitleView.setText(name);
							nameView.setText(name);
						}
                        new Favourite(1, parkId, parkName);
						// The coordinates are read if either one is present. A missing one becomes
						// a string that will not parse, and the map and compass code catch the
						// NumberFormatException this causes.
						if(!parkObj.isNull("latitude") || !parkObj.isNull("longitude")) {
							latitude = parkObj.optString("latitude");
							longitude = parkObj.optString("longitude");

							// The weather icon lookup starts only once coordinates are known, and
							// it sends them as "lat,lng".
							IconFetchTask iconTask = new IconFetchTask();
							iconTask.setUrl(appHelper.getPlaceIconUrl());
							iconTask.addQueryParam("near", latitude + "," + longitude);
							AppUtils.prepareRequest(iconTask, self(), appInfo);
							iconTask.start2();
							
							String distance = distanceView.getText().toString();
							// A distance passed in the intent is kept. Otherwise it is computed
							// from the park's coordinates and the current device position.
							if(AppUtils.isEmpty(distance)) {
								distance = AppUtils.formatDistance(latitude, longitude, orientationHelper.getLatitude(), orientationHelper.getLongitude());
								distanceView.setText(distance);
							}
							String checkInDis = ""; 
							if(!parkObj.isNull("distance")) {
								checkInDis = parkObj.optString("distance");
								
								// The check-in button stays visible only for a server distance
								// from 0 to 100 inclusive. For example, "85" keeps it visible,
								// while "150" or "-1" hides it.
								if(Integer.parseInt(checkInDis) <= 100 && Integer.parseInt(checkInDis) >= 0) {
									checkInButton.setVisibility(View.VISIBLE);
								} else {
									checkInButton.setVisibility(View.GONE);
								}
							}
						}
						// Each count present in the reply sets its field and badge. A count of
						// zero also makes the row unclickable, so a tap then does nothing instead
						// of showing the empty alert.
						if(!parkObj.isNull("park_interest_group_count")) {
							interestGroupCount = parkObj.optInt("park_interest_group_count", 0);
							BitmapDrawable d1 = ImageUtils.countBadge(ParkDetailActivity.this, interestGroupCount);
							ImageUtils.setBadge(interestGroupsView, d1);
							if(interestGroupCount == 0)
								interestGroupsView.setClickable(false);

						}
						if(!parkObj.isNull("park_must_try_count")) {
							mustTryCount = parkObj.optInt("park_must_try_count", 0);
							BitmapDrawable d2 = ImageUtils.countBadge(ParkDetailActivity.this, mustTryCount);
							ImageUtils.setBadge(mustTriesView, d2);
							if(mustTryCount == 0)
								mustTriesView.setClickable(false);

						}
						
						if(!parkObj.isNull("promotion_count")) {
							promotionCount = parkObj.optInt("promotion_count", 0);
							BitmapDrawable d2 = ImageUtils.countBadge(ParkDetailActivity.this, promotionCount);
							ImageUtils.setBadge(promotionsView, d2);
							if(promotionCount == 0)
								promotionsView.setClickable(false);
						}
						if(!parkObj.isNull("mobile_trail_count")) {
							mobTrailCount = parkObj.optInt("mobile_trail_count", 0);
							BitmapDrawable d2 = ImageUtils.countBadge(ParkDetailActivity.this, mobTrailCount);
							ImageUtils.setBadge(mobileTrailsView, d2);
							if(mobTrailCount == 0)
								mobileTrailsView.setClickable(false);
						}
						// The PCN count gets no badge and only controls what the connector button
						// does.
						if(!parkObj.isNull("linked_pcn_count")) {
							linkedPcnCount = parkObj.optInt("linked_pcn_count");
						}
						// A null top-level URL hides its row, and the divider is hidden only when
						// both the website and brochure URLs are null. The attributes below can
						// override these values later.
						if(!parkObj.isNull("website_url")) {
							websiteUrl = parkObj.optString("website_url");
						} else {
							websiteView.setVisibility(View.GONE);
						}
						if(!parkObj.isNull("brochure_url")) {
							brochureUrl =  parkObj.optString("brochure_url");
						} else {
							brochureView.setVisibility(View.GONE);
						}
						if(parkObj.isNull("brochure_url") && parkObj.isNull("website_url")) {
							dividerView.setVisibility(View.GONE);
						}
                        if(!parkObj.isNull("images")) {
                            // Replaces photoUrls with a new list, and its size becomes the photo
                            // badge count.
                            photoUrls = JsonParser.parseUrls(parkObj.optJSONArray("images"), ParkDetailActivity.this);
                            photoCount = photoUrls.size();
                            BitmapDrawable d2 = ImageUtils.countBadge(ParkDetailActivity.this, photoCount);
                            ImageUtils.setBadge(photosView, d2);
                            if(photoCount == 0)
                                photosView.setClickable(false);
                        }
						if(!parkObj.isNull("attributes")) {
							JSONArray infoArray = parkObj.optJSONArray("attributes");
							// Attributes are key/value pairs matched case-insensitively. Entries
							// missing either field are skipped, unknown keys are ignored, and a
							// repeated key overwrites the earlier value.
							for(int i = 0; i < infoArray.length(); i++) {
								JSONObject data = infoArray.optJSONObject(i);
								if(data != null && !data.isNull("attribute_key") && !data.isNull("attribute_value")) {
									String key = data.optString("attribute_key");
									String value = data.optString("attribute_value");
									if(key.equalsIgnoreCase("location")) {
										photoTitleSmallView.setText(value);
									} else if(key.equalsIgnoreCase("notice")) {
                                        announcementView.setText(value);
                                        AppUtils.showView(announcementContainer);
									} else if(key.equalsIgnoreCase("description")) {
										AppUtils.showView(descriptionContainer);
										description = value;
										descriptionView.setText(description);
									} else if(key.equalsIgnoreCase("website_url")){
                                        websiteUrl = value;
                                        if(AppUtils.isEmpty(websiteUrl)){
                                            websiteView.setVisibility(View.GONE);
                                        } else {
                                            websiteView.setVisibility(View.VISIBLE);
                                        }
                                    } else if(key.equalsIgnoreCase("brochure_url")){
										brochureUrl = value;
									} else if(key.equalsIgnoreCase("disabled_friendly")) {
                                        // optBoolean accepts a JSON boolean or the string "true",
                                        // and any other value leaves the container hidden.
                                        if(data.optBoolean("attribute_value", false)) {
                                            AppUtils.showView(disabledContainer);
                                        }
									} else if(key.equalsIgnoreCase("disabled_friendly_description")) {
                                        AppUtils.showView(disabledContainer);
										value = getString(R.string.sparksDisabledFriendly) + "\n" + value;
										disabledFriendlyView.setText(value);
									}
								}
							}
						}
					} catch(JSONException e) {
						// A JSON error stops parsing partway through, and fields already set
						// before it stay as they are.
						loadingCompound.showUnknownError();
						e.printStackTrace();
					}
				} else {
					try {
						String message = json.getString("message");
						loadingCompound.showMessage(null, message);
					} catch(JSONException e) {
						loadingCompound.showUnknownError();
						e.printStackTrace();
					}
				}
			} else {
				loadingCompound.showNetworkError();
			}
		}
	}
	
	protected class PoiCountTask extends HttpRequestTask {
		@Override
		protected void onPreExecute() {
		}

		@Override
		protected void onResponse(ApiResponse result) {
			if(result != null) {
				JSONObject json = result.getBody();
				if(result.getStatusCode() == 200) {
					try {
						// "total" is read as a string and parsed, so "12" gives a badge of 12. A
						// failed or empty reply resets the count to 0, which makes the events tap
						// show the "no events" alert.
						if(json.has("total")){
							eventCount = Integer.parseInt(json.getString("total"));
							BitmapDrawable d1 = ImageUtils.countBadge(ParkDetailActivity.this, eventCount);
							ImageUtils.setBadge(eventsView, d1);
							if(eventCount == 0)
								eventsView.setClickable(false);
						}
					} catch(JSONException e) {
						eventCount = 0;
					}
				} else {
					 eventCount = 0;
				}
			} else {
				 eventCount = 0;
			}
		}
	}

    /**
     * Keeps the play button spinning while the request runs. Any non-null reply stops the spinner,
     * and a status of 400 hides the button entirely.
     */
    private class AudioTask extends HttpRequestTask {
        @Override
        protected void onPreExecute() {
            showLoading();
        }
        @Override
        protected void onResponse(ApiResponse result) {
            if(result != null) {
                hideLoading();
                playImage.setBackgroundResource(R.drawable.icn_play);
                if(result.getStatusCode() != 400) {
                    // For any other status, the stream URL is built from the park id. It plays at
                    // once only when the intent's "auto_play" extra is true.
                    audioUrl = "http://www.trailguide.example/guide-api/index.php/audio?id=" + parkId;
                    boolean auto = getIntent().getBooleanExtra("auto_play", false);
                    if(auto && !AppUtils.isEmpty(audioUrl)) {
                        audioPlayer.play(audioUrl);
                        playState = 1;
                    }
                } else {
                    playImage.setVisibility(View.GONE);
                }
            } else {
                loadingCompound.showNetworkError();
            }
        }
    }

	/**
	 * An empty "results" string means the favourite was added, and the icon and flag change. A
	 * non-empty value is shown as a toast, while other statuses and failed replies leave
	 * everything unchanged.
	 */
	private class AddFavouriteTask extends HttpRequestTask {
		@Override
		protected void onPreExecute() {
			
		}
		
		@Override
		protected void onResponse(ApiResponse result) {
			if(result != null) {
				JSONObject json = result.getBody();
				if(result.getStatusCode() == 200) {
					try {
						String favouriteResult = json.getString("results");
						if(favouriteResult.equals("")) {
							Toast.makeText(ParkDetailActivity.this, favAddedText, Toast.LENGTH_SHORT).show();
							favouriteMenuItem.setIcon(R.drawable.ic_action_ic_favourited);
							isFavourite = true;
						} else {
							isFavourite = false;
							Toast.makeText(ParkDetailActivity.this, favouriteResult, Toast.LENGTH_SHORT).show();
						}
					} catch(JSONException e) {
						e.printStackTrace();
					}
				}
			}
		}
	}
	
	/**
	 * Same contract as adding, except that a non-empty "results" leaves isFavourite unchanged.
	 */
	private class DeleteFavouriteTask extends HttpRequestTask {
		@Override
		protected void onPreExecute() {
			
		}
		
		@Override
		protected void onResponse(ApiResponse result) {
			if(result != null) {
				JSONObject json = result.getBody();
				if(result.getStatusCode() == 200) {
					try {
						String favouriteResult = json.getString("results");
						if(favouriteResult.equals("")) {
							Toast.makeText(ParkDetailActivity.this, favRemovedText, Toast.LENGTH_SHORT).show();
							favouriteMenuItem.setIcon(R.drawable.ic_action_ic_addfavourite);
							isFavourite = false;
						} else {
							Toast.makeText(ParkDetailActivity.this, favouriteResult, Toast.LENGTH_SHORT).show();
						}
					} catch(JSONException e) {
						e.printStackTrace();
					}
				}
			}
		}
	}

	/**
	 * Only the exact string "true" in "results" marks the park as favourited, and any other string
	 * shows the "add" icon.
	 */
	private class CheckFavouriteTask extends HttpRequestTask {
		@Override
		protected void onPreExecute() {
			
		}
		
		@Override
		protected void onResponse(ApiResponse result) {
			if(result !=null) {
				JSONObject json = result.getBody();
				if(result.getStatusCode() == 200) {
					try {
						String resultValue = json.getString("results");
						if(resultValue.equals("true")) {
							favouriteMenuItem.setIcon(R.drawable.ic_action_ic_favourited);
							isFavourite = true;
						} else {
							isFavourite = false;
							favouriteMenuItem.setIcon(R.drawable.ic_action_ic_addfavourite);
						}
					} catch(JSONException e){
						e.printStackTrace();
					}
				}
			}
		}
	}
	
	/**
	 * Takes the "icon_url" from the first entry of "results". An empty array or a missing field
	 * throws JSONException and hides the weather icon.
	 */
	private class IconFetchTask extends HttpRequestTask {
		@Override
		protected void onPreExecute() {
		}
		
		@Override
		protected void onResponse(ApiResponse result) {
			if(result != null) {
				JSONObject json = result.getBody();
				try {
					JSONArray results = json.getJSONArray("results");
					JSONObject first = results.getJSONObject(0);
					String url = first.getString("icon_url");
					IconBytesTask iconTask = new IconBytesTask();
					iconTask.setUrl(url);
					iconTask.execute();
				} catch(JSONException e) {
					weatherIcon.setVisibility(View.GONE);
					e.printStackTrace();
				}
			} else {
				weatherIcon.setVisibility(View.GONE);
			}
		}
	}
	
	private class IconBytesTask extends BytesDownloadTask {
		@Override
		protected void onBytesDownloaded(byte[] iconData) {
			if(iconData != null) {
				BitmapFactory.Options options = new BitmapFactory.Options();
				// The bytes are treated as a 160 dpi image and scaled to the screen density. For
				// example, a 32 px icon becomes 32 × 480 / 160 = 96 px on a 480 dpi screen.
				options.inDensity = 160;
				options.inTargetDensity = resources.getDisplayMetrics().densityDpi;
				options.inScaled = true;

				Bitmap bitmapImg = BitmapFactory.decodeByteArray(iconData, 0, iconData.length, options);

				if(bitmapImg != null) {
					BitmapDrawable d = new BitmapDrawable(resources, bitmapImg);
					weatherIcon.setImageDrawable(d);
				}
			}
		}
	}
}
