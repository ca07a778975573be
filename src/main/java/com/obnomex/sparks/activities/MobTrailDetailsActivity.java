/*
 * Shows one mobile trail's details and lets the user play its audio, open its brochure, photos,
 * trail points and directions, share it and mark it as a favourite. The trail is known either from
 * an "id" extra or from an "ObjectID" extra that a lookup request first turns into a trail id.
 * loadTrailDetails then starts requests for the details, for audio availability and for images.
 * Their callbacks fill the views and the fields that the click handlers and the share menu read
 * later. Playback is driven by playState and isLoading, which the play button, the buffering and
 * completion listeners and the audio task all read and write. The favourite state is checked when
 * the options menu is built and toggled by add and delete requests, which need a non-empty session
 * token.
 */
package com.obnomex.sparks.activities;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.DialogInterface.OnCancelListener;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.media.MediaPlayer;
import android.media.MediaPlayer.OnBufferingUpdateListener;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.animation.AnimationUtils;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.obnomex.customviews.LoadingCompound;
import com.obnomex.customviews.LoadingCompound.OnRetryListener;
import com.obnomex.helpers.AppUtils;
import com.obnomex.helpers.AudioPlayer;
import com.obnomex.helpers.ImageLoadTask;
import com.obnomex.helpers.DownloadThread;
import com.obnomex.helpers.HttpRequestTask;
import com.obnomex.helpers.ImageLoader;
import com.obnomex.helpers.ImageUtils;
import com.obnomex.helpers.JsonParser;
import com.obnomex.helpers.SessionManager;
import com.obnomex.sparks.R;
import com.obnomex.sparks.models.ApiResponse;
import com.obnomex.sparks.models.Attachment;
import com.obnomex.sparks.generics.ShareActivity;

import java.util.ArrayList;

import org.apache.http.HttpStatus;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import roboguice.inject.InjectResource;
import roboguice.inject.InjectView;

/**
 * Passed as the callback to JsonParser.parseUrls for the details images, so that onResult receives
 * the cover image attachment.
 */
public class MobTrailDetailsActivity extends ShareActivity implements
		JsonParser.ResultCallback, ImageLoadTask.DialogListener {

	// layout views
	@InjectView(R.id.loadingCompoundMobTrailDetails)
	private LoadingCompound loadingView;

	@InjectView(R.id.imageViewNParkPOIDetailPhoto)
	private ImageView photoView;
	@InjectView(R.id.textViewNParkPOIPhotoTitle)
	private TextView titleView;
	@InjectView(R.id.textViewNParkPOIPhotoTitleSmall)
	private TextView parkNameView;
	@InjectView(R.id.textViewNParkPOIBrochure)
	private TextView brochureButton;
	@InjectView(R.id.textViewNParkPOIPhotos)
	private TextView photosButton;
	@InjectView(R.id.textViewDesc)
	private TextView descriptionView;
	@InjectView(R.id.textViewNParkPOIMobileTrails)
	private TextView trailPointsButton;
	@InjectView(R.id.textViewNparkPOINavigation)
	private TextView navigationButton;
	@InjectView(R.id.imgPlay)
	private ImageView playButton;

	// string resources
	@InjectResource(R.string.sparksNoBrochure)
	private String noBrochureMessage;
	@InjectResource(R.string.sparksFavAdded)
	private String favouriteAddedMessage;
	@InjectResource(R.string.sparksFavRemoved)
	private String favouriteRemovedMessage;
	/**
	 * Used as the e-mail recipient when the report menu item is chosen.
	 */
	@InjectResource(R.string.sparksAskiApps)
	private String reportRecipient;
	@InjectResource(R.string.sparksNoMobTrailPoint)
	private String noTrailPointMessage;
	/**
	 * Used as the caption in the bundle shared through the first share option.
	 */
	@InjectResource(R.string.sparksNParksWebLink)
	private String webLinkCaption;
	/**
	 * Shown as the message of the progress dialog while images load.
	 */
	@InjectResource(R.string.sparksLoading)
	private String loadingMessage;
	@InjectResource(R.string.sparksReport)
	private String reportMessage;

	// other instance fields
	private boolean detailsLoaded;
	/**
	 * trailId stays 0 until an extra or the lookup supplies it, and the requests guard on trailId
	 * > 0. imageCount holds the number of collected photos, or -1 when the images request fails or
	 * yields none. isLoading is 1 only while the spinner runs.
	 */
	private int trailId, trailPointCount, playState, imageCount, isLoading;
	/**
	 * audioUrl stays unset until the audio task gets a response other than 400, and the play
	 * button ignores taps while it is empty.
	 */
	private String sessionToken, trailName, objectId, audioUrl;
	/**
	 * Assigned in onCreateOptionsMenu, and the favourite task callbacks change its icon;
	 * isFavourite decides whether the menu sends the delete request or the add request.
	 */
	private MenuItem favouriteMenuItem;
	private boolean isFavourite;
	/**
	 * Kept as a field so that onDestroy can cancel it; it is the only task that onDestroy cancels.
	 */
	private LoadDetailsTask detailsTask;
	private ImageLoader imageLoader;
	/**
	 * The images task appends to this list, and the list is handed whole to the gallery screen.
	 */
	private ArrayList<String> photoUrls = new ArrayList<String>();
	private LoadTrailIdTask trailIdTask;
	private LoadAudioUrlTask audioUrlTask;

	/**
	 * Filled from the details response and left null until then, which is why the navigation and
	 * brochure handlers check for null.
	 */
	protected String latitude, longitude, description, brochureUrl, imageUrl;

	// audio player
	private AudioPlayer audioPlayer;
	/**
	 * Created on the first spinner start and then reused for later starts.
	 */
	private RotateAnimation spinAnimation;

	// playState: 0 = stopped, 1 = playing, 2 = paused
	{
		// 0 means the loading spinner is not running.
		playState = 0;
		isLoading = 0;
	}

	/**
	 * Each tap moves playState one step: 0 to 1 (start from audioUrl), 1 to 2 (pause), 2 to 1
	 * (resume), and the icon shows the action the next tap will take. A tap while stopped with no
	 * audioUrl changes nothing.
	 */
	private void setupPlayButton() {
		playButton.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				if (playState == 0) {
					if (!AppUtils.isEmpty(audioUrl)) {
						audioPlayer.play(audioUrl);
						playState = 1;
						playButton.setBackgroundResource(R.drawable.icn_pause);
					}
				} else if (playState == 1) {
					audioPlayer.pause();
					playState = 2;
					playButton.setBackgroundResource(R.drawable.icn_play);
				} else if (playState == 2) {
					audioPlayer.resume();
					playState = 1;
					playButton.setBackgroundResource(R.drawable.icn_pause);
				}
			}
		});
	}

	/**
	 * Setting isLoading to 1 arms the buffering listener's resume branch. The icon turns one full
	 * rotation every 2000 ms, at a steady rate and without end, until stopLoadingSpinner cancels
	 * it.
	 */
	private void startLoadingSpinner() {
		isLoading = 1;
		playButton.setBackgroundResource(R.drawable.icn_loading);
		if (spinAnimation == null) {
			spinAnimation = (RotateAnimation) AnimationUtils.loadAnimation(
					this, R.anim.rotate);
			spinAnimation.setDuration(2000);
			spinAnimation.setRepeatCount(RotateAnimation.INFINITE);
			spinAnimation.setInterpolator(new LinearInterpolator());
		}
		playButton.startAnimation(spinAnimation);
	}

	/**
	 * This does not restore the icon, so each caller sets the background afterwards: the buffering
	 * listener sets pause and the audio task sets play.
	 */
	private void stopLoadingSpinner() {
		isLoading = 0;

		if (spinAnimation != null) {
			spinAnimation.cancel();
		}
	}

	/**
	 * Opens directions only after the details response has set both coordinates.
	 */
	private void setupNavigationButton() {
		navigationButton.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				if (latitude != null && longitude != null) {
					Intent intent = new Intent(MobTrailDetailsActivity.this, DirectionActivity.class);
					intent.putExtra("latitude", latitude);
					intent.putExtra("longitude", longitude);
					startActivity(intent);
				}
			}
		});
	}

	/**
	 * Only a non-empty URL ending in ".pdf" offers a download; any other URL shows an error toast,
	 * and a missing one shows the no-brochure alert.
	 */
	private void setupBrochureButton() {
		brochureButton.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				if (brochureUrl != null && !AppUtils.isEmpty(brochureUrl)) {

					if (brochureUrl.endsWith(".pdf")) {
						AlertDialog.Builder alert = AppUtils
								.createDialogBuilder(
										self(),
										null,
										"Download park brochure?");

						alert.setPositiveButton(android.R.string.yes,
								new DialogInterface.OnClickListener() {

									@Override
									public void onClick(DialogInterface dialog,
											int which) {
										Toast toast = Toast
												.makeText(
														self(),
														"Swipe down from top to view download status.",
														Toast.LENGTH_LONG);
										toast.show();
										// The file name is the last '/' segment, so
										// "a/b/trail.pdf" gives "trail.pdf", which is saved under
										// the "sparks" folder of external storage.
										String[] urlFile = brochureUrl
												.split("[/]");
										String fileName = urlFile[urlFile.length - 1];

										new DownloadThread(
												trailId,
												brochureUrl,
												Environment
														.getExternalStorageDirectory()
														+ "/sparks",
												fileName,
												MobTrailDetailsActivity.this)
												.start();
									}
								});
						alert.setNegativeButton(android.R.string.no,
								new DialogInterface.OnClickListener() {

									@Override
									public void onClick(DialogInterface dialog,
											int which) {
										dialog.dismiss();
									}
								});
						alert.show();
					} else {
						Toast toast = Toast.makeText(self(), "error",
								Toast.LENGTH_LONG);
						toast.show();
					}
				} else {
					AppUtils.showAlert(self(), null, noBrochureMessage);
				}
			}
		});
	}

	/**
	 * Opens the trail point list with the trail's id and name when the details reported at least
	 * one point; otherwise it shows the no-point message.
	 */
	private void setupTrailPointsButton() {
		trailPointsButton.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				if (trailPointCount > 0) {
					Intent intent = new Intent(MobTrailDetailsActivity.this,
							MobTrailPointListingActivity.class);
					intent.putExtra("id", trailId);
					intent.putExtra("name", trailName);
					startActivity(intent);
				} else {
					AppUtils.showAlert(self(), null, noTrailPointMessage);
				}
			}
		});
	}

	/**
	 * Does nothing while no photo URLs have been collected.
	 */
	private void openPhotoGallery() {

		if (photoUrls.size() > 0) {
			Intent intent = new Intent(this, PhotoGalleryActivity.class);
			intent.putExtra("photo", photoUrls);
			startActivity(intent);
		}

	}

	private void setupPhotosButton() {
		photosButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				openPhotoGallery();
			}
		});
	}

	/**
	 * The label becomes imageUrl, which the cover view displays and which is later shared as the
	 * picture.
	 */
	@Override
	public void onResult(Attachment attachment, boolean successful) {
		if (successful && attachment.getLabel() != null) {
			imageUrl = attachment.getLabel();
			if (imageUrl != null)
				imageLoader.display(imageUrl, photoView);
			else
				photoView.setImageResource(R.drawable.ic_park_list_placeholder);
		}
	}

	/**
	 * Details are fetched only for a known trail id and only until one fetch succeeds, but the
	 * audio and images requests start on every call, including retries.
	 */
	protected void loadTrailDetails() {

		if (trailId > 0 && !detailsLoaded) {
			detailsTask = new LoadDetailsTask();
			detailsTask.setUrl(appHelper.getMobileTrailUrl() + trailId);
			detailsTask.addQueryParam("near", getCoordinates());
			AppUtils.prepareRequest(detailsTask, self(), appInfo);
			detailsTask.start2();
		}

		audioUrlTask = new LoadAudioUrlTask();
		// The trail id is sent as the "mobTrailId" query parameter.
		audioUrlTask.setUrl(appHelper.getAudioUrl() + "?mobTrailId=" + trailId);
		AppUtils.prepareRequest(audioUrlTask, self(), appInfo);
		audioUrlTask.start2();

		LoadImagesTask imagesTask = new LoadImagesTask();

		imagesTask.setUrl(appHelper.getMobileTrailImagesUrl() + trailId);
		imagesTask.addQueryParam("near", getCoordinates());
		AppUtils.prepareRequest(imagesTask, self(), appInfo);
		imagesTask.start2();

	}

	/**
	 * Used by the favourite menu item when there is no session token.
	 */
	protected void openFirstActivity() {
		startActivity(new Intent(this, FirstActivity.class));
	}

	/**
	 * The image loader and the audio player are built before any request starts, because the
	 * response handlers and onResult use them.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_mob_trail_details);
		ImageUtils.setupImageView(self(), photoView);
		// A missing "id" extra leaves trailId at 0, so details then load only after the object id
		// lookup.
		trailId = getIntent().getIntExtra("id", 0);
		objectId = getIntent().getStringExtra("ObjectID");

		trailName = getIntent().getStringExtra("name");
		imageLoader = new ImageLoader(BitmapFactory.decodeResource(
				getResources(), R.drawable.ic_park_list_placeholder));
		// Read here for the favourite menu, and read again in onCreateOptionsMenu.
		sessionToken = SessionManager.getInstance(this).getAccessToken();
		audioPlayer = new AudioPlayer();
		audioPlayer.getMediaPlayer().setOnBufferingUpdateListener(
				new OnBufferingUpdateListener() {

					@Override
					public void onBufferingUpdate(MediaPlayer mp, int percent) {
						// Buffering below 80 percent pauses playback and shows the spinner; from
						// 80 it resumes. isLoading makes each branch fire once per
						// transition: at 45 percent with isLoading 0 it pauses, and later at 85
						// percent with isLoading 1 it resumes.
						if (percent < 80 && isLoading == 0) {
							audioPlayer.pause();
							playState = 2;
							startLoadingSpinner();
						} else if (percent >= 80 && isLoading == 1) {
							audioPlayer.resume();
							playState = 1;
							stopLoadingSpinner();
							playButton.setBackgroundResource(R.drawable.icn_pause);
						}
					}
				});

		// Returns to the stopped state with the play icon, so the next tap calls play(audioUrl)
		// again instead of resume.
		audioPlayer.getMediaPlayer().setOnCompletionListener(
				new MediaPlayer.OnCompletionListener() {

					@Override
					public void onCompletion(MediaPlayer mediaPlayer) {
						if (!mediaPlayer.isPlaying()) {
							playState = 0;
							playButton.setBackgroundResource(R.drawable.icn_play);
						}
					}
				});

		// Reruns loadTrailDetails; the details request repeats only if no earlier fetch succeeded.
		loadingView.setOnRetryListener(new OnRetryListener() {

			@Override
			public void onRetry() {

				loadingView.showRetryView();
				loadTrailDetails();
			}
		});
		// When both the "id" and "ObjectID" extras are present, both paths run, and the lookup
		// calls loadTrailDetails a second time.
		if (trailId > 0) {
			loadTrailDetails();
		}
		if (objectId != null && !objectId.equals("")) {

			trailIdTask = new LoadTrailIdTask();
			trailIdTask.setUrl(appHelper.getObjectLookupUrl() + objectId + "/");
			AppUtils.prepareRequest(trailIdTask, self(), appInfo);
			trailIdTask.start2();
		}

		// Shows at most 3 lines of the description.
		ImageUtils.setMaxLines(descriptionView, 3);
		setupBrochureButton();
		setupNavigationButton();
		setupTrailPointsButton();
		setupPhotosButton();
		setupPlayButton();
	}

	/**
	 * The favourite check runs only when the menu has that item and both trailId and trailName are
	 * known; without a token the item shows the add icon and isFavourite is false.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getSupportMenuInflater();
		inflater.inflate(R.menu.menu_mini_details, menu);

		favouriteMenuItem = menu.findItem(R.id.menu_favourite);

		if (favouriteMenuItem != null && trailId > 0 && trailName != null) {
			sessionToken = SessionManager.getInstance(this).getAccessToken();
			if (sessionToken != null && !sessionToken.equals("")) {
				CheckFavouriteTask checkTask = new CheckFavouriteTask();
				checkTask.setUrl(appHelper.getUserUrl() + sessionToken
						+ "/checkFavourite");
				checkTask.addIntParam("favourite_id", trailId);
				checkTask
						.addQueryParam("favourite_type", "NparksBookmarkMobileTrail");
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
	 * Cancels the details request, releases the player and resets the button to the stopped state.
	 */
	@Override
	public void onDestroy() {
		super.onDestroy();
		if (detailsTask != null) {
			detailsTask.cancel(true);
		}
		audioPlayer.release();
		playState = 0;
		playButton.setBackgroundResource(R.drawable.icn_play);
	}

	/**
	 * The share dialog's item positions 0 to 3 map to the adapter from AppUtils.getShareAdapter;
	 * the other items open the main screen or a report e-mail.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {

		case R.id.menu_share:
			AlertDialog.Builder builder = AppUtils.createDialogBuilder(self(),
					"Share to", null);
			builder.setAdapter(AppUtils.getShareAdapter(self()),
					new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface arg0, int which) {

							String shareText;
							Bundle params;
							switch (which) {
							case 0:
								// Sharing with FB
								params = new Bundle();
								// Any of these values may still be null if the details or images
								// have not arrived yet.
								params.putString("name", trailName);
								params.putString("caption", webLinkCaption);
								params.putString("description", description);
								params.putString("link", brochureUrl);
								params.putString("picture", imageUrl);
								shareToFacebook(params);
								break;
							case 1:
								// share to twitter
								shareToTwitter(trailName);
								break;
							case 2:
								// share by e-mail
								shareText = AppUtils.buildShareText(trailName,
										description, brochureUrl);
								AppUtils.sendEmail(self(), null, "sParks",
										shareText, false);
								break;
							case 3:
								// copy to clipboard
								shareText = AppUtils.buildShareText(trailName,
										description, brochureUrl);
								AppUtils.copyText(self(), shareText);

								break;
							}
						}
					});
			builder.setNeutralButton(android.R.string.cancel, null);
			builder.setCancelable(true);
			builder.show();
			break;
		case R.id.menu_home:
			openMain();
			break;

		case R.id.menu_report:
			AppUtils.sendEmail(self(), reportRecipient, reportMessage, null,
					true);
			break;

		// With a session token, the current isFavourite value picks the delete request or the add
		// request; without a token it opens FirstActivity.
		case R.id.menu_favourite:
			if (sessionToken != null && !sessionToken.equals(""))

			{

				if (isFavourite) {
					DeleteFavouriteTask deleteTask = new DeleteFavouriteTask();
					deleteTask.setUrl(appHelper.getUserUrl() + sessionToken
							+ "/deleteFavourite");
					deleteTask.setMethod("POST");
					deleteTask.addPostParam("name", trailName);
					deleteTask.addDoubleParam("favourite_id", trailId);
					deleteTask.addPostParam("favourite_type",
							"NparksBookmarkMobileTrail");
					AppUtils.prepareRequest(deleteTask, self(), appInfo);
					deleteTask.start2();
				} else {

					AddFavouriteTask addTask = new AddFavouriteTask();
					addTask.setUrl(appHelper.getUserUrl() + sessionToken + "/addFavourite");
					addTask.setMethod("POST");
					addTask.addPostParam("name", trailName);
					addTask.addDoubleParam("favourite_id", trailId);
					addTask.addPostParam("favourite_type",
							"NparksBookmarkMobileTrail");
					AppUtils.prepareRequest(addTask, self(), appInfo);
					addTask.start2();
				}
			} else {
				openFirstActivity();
			}
			break;

		// Items not handled here go to the superclass; handled ones return true.
		default:
			return super.onOptionsItemSelected(item);
		}
		return true;
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public void onStart() {
		super.onStart();
		AppUtils.trackScreen(this, "Mobile Trail Details");
	}

	/**
	 * Turns objectId into a trail id: a "mobile_trail_id" string of "42" gives trailId 42, and
	 * then loadTrailDetails runs. A missing or non-numeric value is only logged, so nothing loads.
	 */
	private class LoadTrailIdTask extends HttpRequestTask {

		@Override
		protected void onPreExecute() {

		}

		@Override
		protected void onResponse(ApiResponse _response) {

			if (_response != null) {
				JSONObject response = _response.getBody();
				if (_response.getStatusCode() == HttpStatus.SC_OK) {
					try {

						trailId = Integer.parseInt(response
								.getString("mobile_trail_id"));
						loadTrailDetails();
					} catch (JSONException e) {
						e.printStackTrace();
					} catch (NumberFormatException e) {
						e.printStackTrace();
					}
				}
			}
		}

		/**
		 * Each task passes its result, cast to ApiResponse, to onResponse in the same way.
		 */
		@Override
		protected void onPostExecute(Object result) {
			onResponse((ApiResponse) result);
		}

	}

	private class LoadDetailsTask extends HttpRequestTask {

		@Override
		protected void onPreExecute() {

		}

		@Override
		protected void onPostExecute(Object result) {
			onResponse((ApiResponse) result);
		}

		/**
		 * Hides the loading view first. A null response shows a network error, a non-200 status
		 * shows the server's "message" text, and a parse failure shows an unknown error.
		 */
		@Override
		protected void onResponse(ApiResponse _response) {
			AppUtils.hideLoading(loadingView);
			if (_response != null) {
				JSONObject response = _response.getBody();
				if (_response.getStatusCode() == HttpStatus.SC_OK) {

					try {
						JSONObject results = (JSONObject) response
								.getJSONObject("results");
						String nameText, locationText;
						if (!results.isNull("name")) {
							nameText = results.optString("name");
							titleView.setText(nameText);
						}
						if (!results.isNull("park_name")) {
							nameText = results.optString("park_name");
							parkNameView.setText(nameText);
						}
						if (!results.isNull("desc")) {
							nameText = results.optString("desc");
							descriptionView.setText(nameText);
							description = nameText;
						}

						if (!results.isNull("name")) {

							nameText = results.optString("name");
							titleView.setText(nameText);
						}

						// When both keys are present, the location replaces the park name set
						// above in the same view.
						if (!results.isNull("location")) {
							locationText = results.optString("location");
							parkNameView.setText(locationText);
						}

						// The count appears as a badge on the trail points button, and a count of
						// 0 also makes the button unclickable.
						if (!results.isNull("number_of_trail_point")) {
							trailPointCount = results
									.optInt("number_of_trail_point");

							BitmapDrawable countDrawable = ImageUtils
									.countBadge(MobTrailDetailsActivity.this,
											trailPointCount);
							ImageUtils
									.setBadge(trailPointsButton, countDrawable);

							if (trailPointCount == 0) {
								trailPointsButton.setClickable(false);
							}
						}

						// If either coordinate key is present, both fields are set.
						if (!results.isNull("latitude")
								|| !results.isNull("longitude")) {

							latitude = results.optString("latitude");
							longitude = results.optString("longitude");
						}

						if (!results.isNull("brochure_url")) {

							brochureUrl = results.optString("brochure_url");
						}

						// parseUrls gets this activity as callback, which leads to onResult
						// setting the cover image.
						if (!results.isNull("images")) {

							JSONArray urlList = results.optJSONArray("images");

							JsonParser.parseUrls(urlList, MobTrailDetailsActivity.this);

						}
						// Set only after parsing succeeds, so a retry fetches the details again
						// after a failure.
						detailsLoaded = true;

					} catch (JSONException e) {
						loadingView.showUnknownError();
						e.printStackTrace();
					}

				} else {
					try {
						String errorText = response.getString("message");
						loadingView.showMessage(null, errorText);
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

	/**
	 * Spins the play icon while the request runs. A 400 status hides the play button; any other
	 * status builds audioUrl from trailId, and starts playback at once when the "auto_play" extra
	 * is true.
	 */
	private class LoadAudioUrlTask extends HttpRequestTask {

		@Override
		protected void onPreExecute() {
			startLoadingSpinner();
		}

		@Override
		protected void onPostExecute(Object result) {
			onResponse((ApiResponse) result);
		}

		@Override
		protected void onResponse(ApiResponse _response) {
			stopLoadingSpinner();
			if (_response != null) {

				playButton.setBackgroundResource(R.drawable.icn_play);

				if (_response.getStatusCode() != 400) {

					audioUrl = "http://trails.example/api/index.php/audio?mobTrailId="
							+ trailId;
					
					if(getIntent().getBooleanExtra("auto_play", false)){
						if(!AppUtils.isEmpty(audioUrl)){
							playButton.setBackgroundResource(R.drawable.icn_pause);
							audioPlayer.play(audioUrl);
							playState = 1;
						}
						
					}
				} else {
					playButton.setVisibility(View.GONE);
				}
			} else {
				loadingView.showNetworkError();
			}
		}

	}

	/**
	 * Shows a cancelable progress dialog, and cancelling the dialog cancels the request. The
	 * "images" arrays of every result object are collected into photoUrls.
	 */
	private class LoadImagesTask extends HttpRequestTask {

		private ProgressDialog progressDialog;

		@Override
		protected void onPreExecute() {
			progressDialog = new ProgressDialog(self());
			progressDialog.setMessage(loadingMessage);
			progressDialog.setOnCancelListener(new OnCancelListener() {

				@Override
				public void onCancel(DialogInterface dialog) {

					cancel(true);
				}
			});

			progressDialog.show();

		}

		@Override
		protected void onPostExecute(Object result) {
			onResponse((ApiResponse) result);
		}

		@Override
		protected void onResponse(ApiResponse _response) {
			if (progressDialog.isShowing()) {
				progressDialog.dismiss();
			}
			if (_response != null) {
				JSONObject response = _response.getBody();
				if (_response.getStatusCode() == HttpStatus.SC_OK) {

					try {

						JSONArray results = response.getJSONArray("results");

						for (int i = 0; i < results.length(); i++) {
							JSONObject parkObject = results.getJSONObject(i);
							JSONArray urlList = parkObject
									.optJSONArray("images");

							ArrayList<String> urlListArray = null;

							if (urlList != null) {
								urlListArray = JsonParser.parseUrls(urlList,
										null);

								photoUrls.addAll(urlListArray);
							}
							// Updated after each result object, so it ends equal to the total
							// number of URLs collected.
							imageCount = photoUrls.size();
						}

					} catch (JSONException e) {
						e.printStackTrace();
						imageCount = -1;
					}

				} else {
					imageCount = -1;

				}
			} else {
				imageCount = -1;
			}

			// The badge uses photoUrls.size(), so a failed request still shows any URLs collected
			// earlier.
			BitmapDrawable countDrawable = ImageUtils.countBadge(
					MobTrailDetailsActivity.this, photoUrls.size());
			ImageUtils.setBadge(photosButton, countDrawable);

			// With no photos, imageCount becomes -1 and the photos button stops taking taps.
			if (photoUrls.size() == 0) {
				imageCount = -1;
				photosButton.setClickable(false);
			} else {
				photosButton.setClickable(true);
			}
		}
	}

	/**
	 * A "results" value of "true" marks the trail as a favourite; any other value clears it.
	 * Non-200 responses and parse errors leave the menu item unchanged.
	 */
	private class CheckFavouriteTask extends HttpRequestTask {

		@Override
		protected void onPreExecute() {

		}

		@Override
		protected void onPostExecute(Object result) {
			onResponse((ApiResponse) result);
		}

		@Override
		protected void onResponse(ApiResponse _response) {

			if (_response != null) {
				JSONObject response = _response.getBody();
				if (_response.getStatusCode() == HttpStatus.SC_OK) {

					try {
						if (response.getString("results").equals("true")) {
							favouriteMenuItem
									.setIcon(R.drawable.ic_action_ic_favourited);
							isFavourite = true;
						} else {
							isFavourite = false;
							favouriteMenuItem
									.setIcon(R.drawable.ic_action_ic_addfavourite);
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
			}
		}
	}

	/**
	 * An empty "results" string means the add succeeded; any other text is shown as a toast and
	 * isFavourite becomes false.
	 */
	private class AddFavouriteTask extends HttpRequestTask {

		@Override
		protected void onPreExecute() {

		}

		@Override
		protected void onPostExecute(Object result) {
			onResponse((ApiResponse) result);
		}

		@Override
		protected void onResponse(ApiResponse _response) {

			if (_response != null) {
				JSONObject response = _response.getBody();
				if (_response.getStatusCode() == HttpStatus.SC_OK) {
					try {

						if (response.getString("results").equals("")) {
							Toast
									.makeText(MobTrailDetailsActivity.this, favouriteAddedMessage,
											Toast.LENGTH_SHORT).show();

							favouriteMenuItem
									.setIcon(R.drawable.ic_action_ic_favourited);
							isFavourite = true;
						} else {
							isFavourite = false;
							Toast.makeText(MobTrailDetailsActivity.this,
									response.getString("results"),
									Toast.LENGTH_SHORT).show();
						}

					} catch (JSONException e) {
						e.printStackTrace();
					}

				}
			}
		}
	}

	/**
	 * An empty "results" string means the removal succeeded; any other text is shown as a toast
	 * and isFavourite keeps its value.
	 */
	private class DeleteFavouriteTask extends HttpRequestTask {

		@Override
		protected void onPreExecute() {

		}

		@Override
		protected void onPostExecute(Object result) {
			onResponse((ApiResponse) result);
		}

		@Override
		protected void onResponse(ApiResponse _response) {

			if (_response != null) {
				JSONObject response = _response.getBody();
				if (_response.getStatusCode() == HttpStatus.SC_OK) {

					try {
						if (response.getString("results").equals("")) {
							Toast.makeText(MobTrailDetailsActivity.this, favouriteRemovedMessage,
									Toast.LENGTH_SHORT).show();

							favouriteMenuItem
									.setIcon(R.drawable.ic_action_ic_addfavourite);
							isFavourite = false;
						} else {
							Toast.makeText(MobTrailDetailsActivity.this,
									response.getString("results"),
									Toast.LENGTH_SHORT).show();
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
			}
		}

	}
}
