/*
 * Shows the details of one trail point: name, location, description, photo, distance, weather, a
 * compass arrow and an audio guide. onViewCreated reads the point from the arguments and wires the
 * buttons. onResume builds the audio player and, unless data is already loaded, fires the details,
 * weather and audio requests. Each response handler stores its result in fields and calls
 * updateViews, which draws whatever has arrived so far. The host must be a
 * MobTrailPointDetailsActivity, which supplies the coordinates, the location helper and the bitmap
 * cache.
 */
package com.obnomex.sparks.fragments;

import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.google.inject.Inject;
import com.obnomex.customviews.LoadingCompound;
import com.obnomex.helpers.AppUtils;
import com.obnomex.helpers.AudioPlayer;
import com.obnomex.helpers.BytesDownloadTask;
import com.obnomex.helpers.HttpRequestTask;
import com.obnomex.helpers.ImageLoadTask;
import com.obnomex.helpers.ImageUtils;
import com.obnomex.helpers.JsonParser;
import com.obnomex.sparks.R;
import com.obnomex.sparks.activities.DirectionActivity;
import com.obnomex.sparks.activities.MapActivity;
import com.obnomex.sparks.activities.MobTrailPointDetailsActivity;
import com.obnomex.sparks.activities.WebActivity;
import com.obnomex.sparks.generics.TiltSensorFragment;
import com.obnomex.sparks.models.ApiResponse;
import com.obnomex.sparks.models.Attachment;
import com.obnomex.sparks.models.Place;
import com.obnomex.sparks.models.Store;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import roboguice.inject.InjectResource;
import roboguice.inject.InjectView;

public class TrailPointDetailsFragment extends TiltSensorFragment implements JsonParser.ResultCallback {

    /**
     * Parcelable passed in the arguments under "id"; loadData and the map and direction buttons
     * read its id and coordinates.
     */
    private Place trailPoint;
    /**
     * Set in onActivityCreated only when the host has this type; otherwise it stays null and
     * onResume skips loading.
     */
    private MobTrailPointDetailsActivity activity;

    @InjectView(R.id.distanceContainer)
    private LinearLayout distanceLayout;

    @InjectView(R.id.imageViewNParkPOIDetailPhoto)
    private ImageView photoView;

    @InjectView(R.id.imageViewCompassArrow)
    private ImageView compassArrow;

    @InjectView(R.id.textViewNParkPOIPhotoTitle)
    private TextView titleView;

    @InjectView(R.id.textViewNParkPOIMapView)
    private TextView mapViewButton;

    @InjectView(R.id.textViewNParkPOIPhotoTitleSmall)
    private TextView titleSmallView;

    @InjectView(R.id.textViewNParkPOIName)
    private TextView nameView;

    @InjectView(R.id.textViewDesc)
    private TextView descriptionView;

    @InjectView(R.id.textViewNParkPOIDistance)
    private TextView distanceView;

    @InjectView(R.id.textViewNParkPOIWeather)
    private TextView weatherView;

    @InjectView(R.id.textViewNparkPOINavigation)
    private TextView navigationView;

    @InjectView(R.id.progressBarWeather)
    private ProgressBar weatherProgress;

    @InjectView(R.id.imgPlay)
    private ImageView playButton;

    @Inject private Resources resources;

    @InjectResource(R.string.sparksNoWeather)
    private String noWeatherText;

    private AudioUrlTask audioUrlTask;

    @InjectView(R.id.loadingCompoundNParkPOIDetails)
    private LoadingCompound loadingView;

    private String name;

    private String description;

    private String location;

    /**
     * Kept as strings from the details response and parsed only when needed, in onAngleChanged and
     * for the distance text.
     */
    private String latitude;

    private String longitude;

    private String websiteUrl;

    private String photoUrl;

    /**
     * Empty until AudioUrlTask succeeds; the play button does nothing while it is empty.
     */
    private String audioUrl;

    /**
     * 0 means stopped, 1 playing and 2 paused; the play button, the buffering and completion
     * listeners and onStop all change it.
     */
    private int playState = 0;

    private AudioPlayer player;

    private String weather;

    private BitmapDrawable weatherIcon;

    /**
     * 1 while the spinning loading icon is shown and 0 otherwise, so the buffering listener starts
     * the spinner only once per stall.
     */
    private int loadingState = 0;

    /**
     * Set after a successful details parse; onResume then redraws from the fields instead of
     * requesting again.
     */
    private boolean loaded;

    private RotateAnimation rotateAnimation;



    /**
     * A 200 response fills the fields from "results". Any other status shows the body's "message"
     * in the loading view. A missing key in either case shows the generic error.
     */
    private void handleDetailsResponse(ApiResponse apiResponse) {
        JSONObject body = apiResponse.getBody();
        if(apiResponse.getStatusCode() == 200) {
            try {
                JSONObject results = body.getJSONObject("results");

                // Each field is overwritten only when its key holds a non-null value, so a value
                // stored by an earlier response is kept.
                if(!results.isNull("name"))
                    name = results.optString("name");

                if(!results.isNull("location"))
                    location = results.optString("location");

                if(!results.isNull("latitude"))
                    latitude = results.optString("latitude");

                if(!results.isNull("longitude"))
                    longitude = results.optString("longitude");

                if(!results.isNull("desc"))
                    description = results.optString("desc");

                if(!results.isNull("website_url"))
                    websiteUrl = results.optString("website_url");

                JSONArray imageResults = results.optJSONArray("images");
                // Image URLs come back through onResult, which stores the photo URL and redraws.
                if(imageResults != null)
                    JsonParser.parseUrls(imageResults, this);

                loaded = true;
                updateViews();
            } catch (JSONException e) {
                loadingView.showUnknownError();
                e.printStackTrace();
            }
        } else {
            try {
                String message = body.getString("message");
                loadingView.showMessage(null, message);
            } catch (JSONException e) {
                loadingView.showUnknownError();
                e.printStackTrace();
            }
        }
    }

    private void setupPlayButton() {
        playButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The transitions are 0 to 1 (play the URL from the start), 1 to 2 (pause) and 2
                // to 1 (resume), and each one swaps the icon.
                if(playState == 0) {
                    if(!AppUtils.isEmpty(audioUrl)) {
                        player.play(audioUrl);
                        playState = 1;
                        playButton.setBackgroundResource(R.drawable.icn_pause);
                    }
                } else if(playState == 1) {
                    player.pause();
                    playState = 2;
                    playButton.setBackgroundResource(R.drawable.icn_play);
                } else if(playState == 2) {
                    player.resume();
                    playState = 1;
                    playButton.setBackgroundResource(R.drawable.icn_pause);
                }
            }
        });
    }

    private void startLoadingAnimation() {
        loadingState = 1;
        playButton.setBackgroundResource(R.drawable.icn_loading);

        // The animation is loaded and configured once and then reused: a 2000 ms linear rotation
        // that repeats until it is cancelled.
        if(rotateAnimation == null) {
            rotateAnimation =
                    (RotateAnimation) AnimationUtils.loadAnimation(getActivity(), R.anim.rotate);

            rotateAnimation.setDuration(2000);
            rotateAnimation.setRepeatCount(Animation.INFINITE);
            rotateAnimation.setInterpolator(new LinearInterpolator());
        }

        playButton.startAnimation(rotateAnimation);
    }

    private void stopLoadingAnimation() {
        loadingState = 0;
        // Cancelling only stops the rotation; callers set the next icon themselves.
        if(rotateAnimation != null)
            rotateAnimation.cancel();
    }

    private class TrailPointDetailsTask extends HttpRequestTask {

        @Override
        protected void onPreExecute() {
            // The loading view covers the content while the details request runs.
            AppUtils.showView(loadingView);
        }

        @Override
        protected void onPostExecute(Object result) {
            // The result is cast to ApiResponse and handed to onResponse; a null result means no
            // response arrived and is shown as a network error.
            onResponse((ApiResponse) result);
        }

        @Override
        protected void onResponse(ApiResponse apiResponse) {
            AppUtils.hideView(loadingView);
            if(apiResponse != null) {
                handleDetailsResponse(apiResponse);
            } else {
                loadingView.showNetworkError();
            }
        }
    }

    private class AudioUrlTask extends HttpRequestTask {

        @Override
        protected void onPreExecute() {
            startLoadingAnimation();
        }

        @Override
        protected void onPostExecute(Object result) {
            onResponse((ApiResponse) result);
        }

        @Override
        protected void onResponse(ApiResponse apiResponse) {
            if(apiResponse != null) {
                stopLoadingAnimation();
                playButton.setBackgroundResource(R.drawable.icn_play);
                // Only a 400 status means the point has no audio, and it hides the play button;
                // any other status builds the audio URL from the point's id.
                if(apiResponse.getStatusCode() != 400) {
                    audioUrl = "http://www.parkguide.example/parkguide-api/index.php/audio?id=" +
                            trailPoint.getId();
                } else {
                    playButton.setVisibility(View.GONE);
                }
            } else {
                // A missing response reports a network error in the main loading view.
                loadingView.showNetworkError();
            }
        }
    }

    private class PhotoBitmapTask extends BytesDownloadTask {

        @Override
        protected void onPostExecute(byte[] result) {
            onBytesDownloaded((byte[]) result);
        }

        @Override
        protected void onBytesDownloaded(byte[] response) {
            if (response != null) {
                // Decoding treats the icon as default 160 dpi and scales it to the screen density,
                // so a 32 px icon becomes 64 px on a 320 dpi screen.
                BitmapFactory.Options opt = new BitmapFactory.Options();
                opt.inDensity = DisplayMetrics.DENSITY_DEFAULT;
                opt.inTargetDensity = resources.getDisplayMetrics().densityDpi;
                opt.inScaled = true;

                Bitmap image = BitmapFactory.decodeByteArray(response, 0, response.length, opt);

                if (image != null) {
                    // The icon is kept as a drawable for updateViews to place; if decoding returns
                    // null, nothing is redrawn.
                    weatherIcon = new BitmapDrawable(resources, image);
                    updateViews();
                }
            } else {
                // With no bytes, the redraw still shows the weather text stored by WeatherTask.
                updateViews();
            }
        }
    }

    private void setupDirectionsButton() {
        navigationView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Directions open only when both coordinates are greater than zero, so a point at
                // latitude 0 or with any negative coordinate gets no action.
                if(trailPoint != null && trailPoint.getLatitude() > 0 &&
                        trailPoint.getLongitude() > 0) {

                    Intent intent = new Intent(getActivity(), DirectionActivity.class);

                    String lat = String.valueOf(trailPoint.getLatitude());
                    String lng = String.valueOf(trailPoint.getLongitude());
                    intent.putExtra("latitude", lat);
                    intent.putExtra("longitude", lng);

                    startActivity(intent);
                }
            }
        });
    }

    private void setupMapButton() {
        mapViewButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The point is wrapped in a Store with a fixed third argument of 4 and shown alone
                // on the map, marked as coming from place info.
                Store store =
                        new Store(trailPoint.getId(), trailPoint.getName(),
                                4, trailPoint.getLatitude(), trailPoint.getLongitude());

                Intent intent = new Intent(getActivity(), MapActivity.class);
                intent.putExtra("single", store);
                intent.putExtra("from_status", "place_info");

                startActivity(intent);
            }
        });
    }

    private void setupWebsiteButton() {
        // This listener is on the weather text: tapping it opens the weather page URL in
        // WebActivity.
        weatherView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getActivity(), WebActivity.class);
                intent.putExtra("url", appHelper.getWeatherPageUrl());
                startActivity(intent);
            }
        });
    }

    private void setupDistanceClick() {
        // Consumes clicks on the distance container without any action
        distanceLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            }
        });
    }

    /**
     * Fires three independent requests. They can finish in any order, so each handler only stores
     * its fields and calls updateViews. The details URL ends in the id. The weather "near" value
     * is "lat,lng", for example "1.35,103.8". A retry sends all three again.
     */
    private void loadData() {
        String detailsUrl = appHelper.getTrailPointDetailsUrl();
        TrailPointDetailsTask detailsTask = new TrailPointDetailsTask();
        detailsTask.setUrl(detailsUrl + trailPoint.getId());
        // The details request sends the activity's current coordinates as "near", while the
        // weather request uses the point's own position.
        detailsTask.addQueryParam("near", activity.getCoordinates());

        AppUtils.prepareRequest(detailsTask, getActivity(), appInfo);
        detailsTask.start2();

        WeatherTask weatherTask = new WeatherTask();
        weatherTask.setUrl(appHelper.getWeatherUrl());
        weatherTask.addQueryParam("near", (trailPoint.getLatitude() + "," + trailPoint.getLongitude()));

        AppUtils.prepareRequest(weatherTask, getActivity(), appInfo);
        weatherTask.start2();

        // The audio request only checks whether audio exists; the playable URL is built from the
        // id when it answers.
        audioUrlTask = new AudioUrlTask();
        audioUrlTask.setUrl(appHelper.getAudioUrl() + "?id=" + trailPoint.getId());

        AppUtils.prepareRequest(audioUrlTask, getActivity(), appInfo);
        audioUrlTask.start2();

    }



    /**
     * Every block checks its own data, so calling this after any single response draws what has
     * arrived and leaves the rest untouched.
     */
    private void updateViews() {
        if(name != null)
            titleView.setText(name);

        if(location != null)
            titleSmallView.setText(location);

        if(description != null)
            descriptionView.setText(description);

        // The weather progress bar stays until some weather text exists, either a condition or the
        // fallback text.
        if(weather != null) {
            AppUtils.hideView(weatherProgress);

            weatherView.setText(weather);
        }

        if(weatherIcon != null) {
            // Only the left slot (index 0) is replaced; the top, right and bottom drawables are
            // passed back unchanged.
            Drawable[] areaDrawables = weatherView.getCompoundDrawables();

            areaDrawables[0] = weatherIcon;
            weatherView.setCompoundDrawablesWithIntrinsicBounds(areaDrawables[0], areaDrawables[1],
                    areaDrawables[2], areaDrawables[3]);
        }

        if(photoUrl != null) {
            // The activity's bitmap cache is checked first; on a miss, an ImageLoadTask downloads
            // into the view with the activity set as its bitmap cache.
            Bitmap photoBitmap = activity.getCachedBitmap(photoUrl);
            if(photoBitmap != null) {
                photoView.setImageBitmap(photoBitmap);
            } else {
                ImageLoadTask task = new ImageLoadTask(photoView);
                task.setBitmapCache(activity);
                task.execute( new String[] { photoUrl });
            }
        }

        // The distance text from the arguments takes priority; a distance computed from the point
        // and the device location fills the text only while it is empty.
        if(AppUtils.isEmpty(distanceView.getText().toString())) {
            if (latitude != null && longitude != null) {
                String distance = AppUtils.formatDistance(latitude, longitude,
                        activity.getLocationHelper().getLatitude(),
                        activity.getLocationHelper().getLongitude());

                distanceView.setText(distance);
            }
        }
    }

    /**
     * These getters let the host read the loaded fields; they return null until the details
     * arrive.
     */
    public String getDescription() {
        return description;
    }

    @Override
    protected void onAngleChanged(float angle) {
        // The update is skipped when a coordinate, the host or the location helper is missing, or
        // when the fragment is not visible to the user.
        if(latitude != null && longitude != null && activity != null && activity.getLocationHelper() != null) {
            if (isShowingToUser()) {
                try {
                    double parkLatitude = Double.parseDouble(latitude);
                    double parkLongitude = Double.parseDouble(longitude);

                    double centerLatitude = activity.getLocationHelper().getLatitude();
                    double centerLongitude = activity.getLocationHelper().getLongitude();
                    // The bearing from the device to the point is adjusted by the sensor angle and
                    // applied as the arrow's rotation; coordinates that fail to parse leave the
                    // arrow as it was.
                    double bearing = AppUtils.calculateBearing(centerLatitude, centerLongitude,
                            parkLatitude, parkLongitude, angle);

                    ImageUtils.rotateImage(bearing, compassArrow);
                } catch(NumberFormatException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    @Override
    public void onResult(Attachment attachment, boolean loaded) {
        // Only loaded attachments count; the label holds the URL, and if several arrive, the last
        // one becomes the photo.
        if(loaded) {
            photoUrl = attachment.getLabel();
            updateViews();
        }
    }

    private class WeatherTask extends HttpRequestTask {

        @Override
        protected void onPreExecute() {
            AppUtils.showView(weatherProgress);
        }

        @Override
        protected void onPostExecute(Object result) {
            onResponse((ApiResponse) result);
        }

        @Override
        protected void onResponse(ApiResponse apiResponse) {
            if(apiResponse != null) {
                // The fallback text is set first so that a malformed body still shows something
                // once updateViews runs.
                weather = noWeatherText;

                JSONObject body = apiResponse.getBody();
                try {
                    JSONObject data = body.getJSONArray("results").getJSONObject(0);
                    String condition = data.getString("weather_condition");
                    String icon = data.getString("icon_url");

                    weather = condition;

                    // On success the redraw waits for PhotoBitmapTask, which calls updateViews
                    // after the icon decodes or when no bytes arrive.
                    PhotoBitmapTask task = new PhotoBitmapTask();
                    task.setUrl(icon);
                    task.execute(new String[]{});
                } catch (JSONException e) {
                    updateViews();
                    e.printStackTrace();
                }
            } else {
                // With no response the weather field is left as it was, so the progress bar stays
                // visible if no text was stored earlier.
                updateViews();
            }
        }
    }

    public String getName() {
        return name;
    }

    public String getWebsiteUrl() {
        return websiteUrl;
    }

    public String getPhotoUrl() {
        return photoUrl;
    }

    public boolean isLoaded() {
        return loaded;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        if(getActivity() instanceof MobTrailPointDetailsActivity)
            activity = (MobTrailPointDetailsActivity) getActivity();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_mob_trail_point_details, container, false);
        return v;
    }

    @Override
    public void onResume() {
        super.onResume();

        // A new player is made on each resume and stopped in onStop, so its listeners are attached
        // again every time.
        player = new AudioPlayer();

        player.getMediaPlayer().setOnInfoListener(new MediaPlayer.OnInfoListener() {
            @Override
            public boolean onInfo(MediaPlayer mediaPlayer, int i, int i2) {
                return false;
            }
        });

        player.getMediaPlayer().setOnBufferingUpdateListener(
                new MediaPlayer.OnBufferingUpdateListener() {
            @Override
            public void onBufferingUpdate(MediaPlayer mediaPlayer, int i) {
                // Pause while less than 80% is buffered and resume once enough has arrived
                if(i < 80 && loadingState == 0) {
                    player.pause();
                    playState = 2;

                    startLoadingAnimation();
                } else if(i >= 80) {
                    // The loadingState check makes the resume happen once per stall: 60% pauses
                    // and spins, 85% resumes and shows pause, and 90% then does nothing.
                    if(loadingState == 1) {
                        player.resume();
                        playState = 1;

                        stopLoadingAnimation();
                        playButton.setBackgroundResource(R.drawable.icn_pause);
                    }
                }
            }
        });

        player.getMediaPlayer().setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mediaPlayer) {
                // The state resets to stopped only if the player reports that it is no longer
                // playing.
                if(!mediaPlayer.isPlaying()) {
                    playState = 0;
                    playButton.setBackgroundResource(R.drawable.icn_play);
                }
            }
        });

        // The first resume with a known host loads the data; later resumes, or a host of another
        // type, only hide the loading view and redraw the stored fields.
        if(activity != null && !loaded) {
            loadData();
        } else {
            AppUtils.hideView(loadingView);
            updateViews();
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        // Playback stops here, so a returning user starts the audio from the beginning with the
        // new player.
        player.stop();
        playState = 0;
        playButton.setBackgroundResource(R.drawable.icn_play);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        ImageUtils.fitToScreen(getActivity(), photoView);


        Bundle bundle = getArguments();
        if(bundle != null) {
            // The point arrives under the "id" key and fills the title, the name and the initial
            // distance text before any request answers.
            trailPoint = bundle.getParcelable("id");

            titleView.setText(String.valueOf(trailPoint.getName()));
            distanceView.setText(trailPoint.getDistanceText());

            nameView.setText(trailPoint.getName());
        }

        loadingView.setOnRetryListener(new LoadingCompound.OnRetryListener() {
            @Override
            public void onRetry() {
                loadData();
            }
        });

        ImageUtils.setMaxLines(descriptionView,3);

        setupDistanceClick();

        setupWebsiteButton();

        setupMapButton();

        setupDirectionsButton();

        setupPlayButton();

    }

}
