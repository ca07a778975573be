/*
 * onCreate reads the intent extras, wires the click listeners and starts loadData; the listeners
 * read the fields (coordinates, website, photos, contact bundle, description) only when tapped, so
 * taps before DetailsTask has filled them find them still empty. DetailsTask fills those fields
 * and the views from the reply's "results" object. Creating the menu starts a favourite check, and
 * each favourite tap sends an add or remove whose reply sets isFavourite and the icon. Subclasses
 * change only getMapRating and getScreenName.
 */
package com.obnomex.sparks.activities;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.obnomex.customviews.LoadingCompound;
import com.obnomex.helpers.AppUtils;
import com.obnomex.helpers.HttpRequestTask;
import com.obnomex.helpers.ImageLoader;
import com.obnomex.helpers.ImageUtils;
import com.obnomex.helpers.JsonParser;
import com.obnomex.helpers.SessionManager;
import com.obnomex.sparks.R;
import com.obnomex.sparks.generics.ActionableTwoValuesActivity;
import com.obnomex.sparks.generics.ShareActivity;
import com.obnomex.sparks.models.ApiResponse;
import com.obnomex.sparks.models.Store;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import roboguice.inject.InjectResource;
import roboguice.inject.InjectView;

/**
 * Details of one point of interest (a place inside a park or along a PCN): name, distance and
 * compass, description and other attributes, photos, website, directions, map and favourite.
 * The id comes from the "id" extra, or from "ObjectID" when opened from a scanned QR code.
 */
public class POIDetailsActivity extends ShareActivity {
    @InjectView(R.id.loadingCompoundPOIDetails)
    private LoadingCompound loadingCompound;
    @InjectView(R.id.imageViewPOIPhoto)
    private ImageView photoView;
    @InjectView(R.id.imageViewCompassArrow)
    private ImageView compassArrow;
    @InjectView(R.id.textViewPOIName)
    private TextView nameView;
    @InjectView(R.id.textViewPOIDistance)
    private TextView distanceView;
    @InjectView(R.id.descriptionContainer)
    private LinearLayout descriptionContainer;
    @InjectView(R.id.textViewDesc)
    private TextView descriptionView;
    @InjectView(R.id.textViewPOILocation)
    private TextView locationView;
    @InjectView(R.id.textViewPOIAttributes)
    private TextView attributesView;
    @InjectView(R.id.textViewPOINavigation)
    private TextView navigationView;
    @InjectView(R.id.textViewPOIPhotos)
    private TextView photosView;
    @InjectView(R.id.textViewPOIWebsite)
    private TextView websiteView;
    @InjectView(R.id.buttonMapView)
    private Button mapButton;

    @InjectResource(R.string.sparksNoPhoto)
    private String noPhotoText;
    @InjectResource(R.string.sparksNoWebsite)
    private String noWebsiteText;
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

    /**
     * 0 means neither extra carried an id; the details and favourite requests are then skipped.
     */
    protected int poiId;
    protected String poiName;
    private String term;
    private boolean hasMenu;
    /**
     * Kept as the JSON strings; null until the details arrive, and every use checks both before
     * parsing.
     */
    private String latitude;
    private String longitude;
    private String description;
    private String websiteUrl;
    private String imageUrl;
    /**
     * Replaced whole by DetailsTask, never appended to; while it is empty the photos tap shows the
     * no-photo alert.
     */
    private ArrayList<String> photoUrls = new ArrayList<String>();
    /**
     * Accumulates every unrecognised attribute as key to value, plus a has_p_e flag, for
     * ActionableTwoValuesActivity.
     */
    private Bundle contactDetails = new Bundle();
    /**
     * Set only in onCreateOptionsMenu; the favourite action treats an empty value as signed out.
     */
    private String userId;
    /**
     * Driven by FavouriteTask replies; chooses between add and remove on the next tap.
     */
    private boolean isFavourite;
    private MenuItem favouriteMenuItem;
    private ImageLoader imageLoader;
    /**
     * Only the latest details request is kept, so onDestroy cancels that one.
     */
    private DetailsTask detailsTask;

    /**
     * Marker type of this place on MapActivity (8 = point of interest).
     */
    protected int getMapRating() {
        return 8;
    }

    protected String getScreenName() {
        return "POI Details";
    }

    @Override
    protected boolean shouldListenSensor() {
        return true;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_poi_details);
        ImageUtils.setupImageView(self(), photoView);

        poiId = getIntent().getIntExtra("id", 0);
        // A scanned QR code carries the place id as "ObjectID" instead of "id".
        if (poiId == 0) {
            poiId = getIntent().getIntExtra("ObjectID", 0);
        }
        poiName = getIntent().getStringExtra("name");
        term = getIntent().getStringExtra("term");
        // Defaults to true, so the menu shows unless a caller passes false.
        hasMenu = getIntent().getBooleanExtra("has_menu", true);
        String distance = getIntent().getStringExtra("distance");

        if (poiName != null) {
            nameView.setText(poiName);
        }
        // Shown at once, before any request, so the distance appears while the details load.
        if (distance != null) {
            distanceView.setText(distance);
        }

        // Decodes the list placeholder once and passes it to ImageLoader.
        imageLoader = new ImageLoader(BitmapFactory.decodeResource(getResources(), R.drawable.ic_park_list_placeholder));

        // Retry shows the retry view and repeats the same request; loadData builds a fresh
        // DetailsTask each time.
        loadingCompound.setOnRetryListener(new LoadingCompound.OnRetryListener() {
            public void onRetry() {
                loadingCompound.showRetryView();
                loadData();
            }
        });

        // The listeners are bound before any data exists; each reads the fields at tap time.
        bindDirections();
        bindPhotos();
        bindWebsite();
        bindMapButton();

        loadData();
    }

    protected void loadData() {
        // An id of 0 sends no request.
        if (poiId > 0) {
            detailsTask = new DetailsTask();
            // For poiId 42 the path becomes getPoiUrl() + "/42"; "near" carries the current
            // coordinates from getCoordinates.
            detailsTask.setUrl(appHelper.getPoiUrl() + "/" + poiId);
            detailsTask.addQueryParam("near", getCoordinates());
            if (term != null) {
                detailsTask.addQueryParam("term", term);
            }
            AppUtils.prepareRequest(detailsTask, self(), appInfo);
            detailsTask.start2();
        }
    }

    private void bindDirections() {
        navigationView.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Until the details arrive the coordinates are null, and a tap does nothing.
                if (latitude != null && longitude != null) {
                    Intent direction = new Intent(self(), DirectionActivity.class);
                    direction.putExtra("latitude", latitude);
                    direction.putExtra("longitude", longitude);
                    startActivity(direction);
                }
            }
        });
    }

    private void bindPhotos() {
        photosView.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if (photoUrls.size() > 0) {
                    Intent photoIntent = new Intent(self(), PhotoGalleryActivity.class);
                    photoIntent.putExtra("photo", photoUrls);
                    startActivity(photoIntent);
                } else {
                    AppUtils.showAlert(self(), null, noPhotoText);
                }
            }
        });
    }

    private void bindWebsite() {
        // The other attributes (phone, e-mail, address, opening hours) open as a list whose phone,
        // e-mail, address and website rows call, mail or open them.
        attributesView.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Intent i = new Intent(self(), ActionableTwoValuesActivity.class);
                // Passes the bundle as it stands at tap time, so before the details arrive the
                // list is empty.
                i.putExtra("extra", contactDetails);
                i.putExtra("term", poiName);
                i.putExtra("action", true);
                startActivity(i);
            }
        });
        websiteView.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // websiteUrl stays null until a top-level or attribute website arrives.
                if (AppUtils.isEmpty(websiteUrl)) {
                    AppUtils.showAlert(self(), null, noWebsiteText);
                } else {
                    Intent i = new Intent(self(), WebActivity.class);
                    i.putExtra("url", websiteUrl);
                    startActivity(i);
                }
            }
        });
    }

    private void bindMapButton() {
        mapButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Same guard as directions: no coordinates, no map.
                if (latitude != null && longitude != null) {
                    // Double.parseDouble runs on the stored strings; the marker type comes from
                    // getMapRating, so a subclass changes the marker without touching this code.
                    Store location = new Store(poiId, poiName, getMapRating(), Double.parseDouble(latitude), Double.parseDouble(longitude));
                    Intent i = new Intent(self(), MapActivity.class);
                    i.putExtra("from_status", "place_info");
                    i.putExtra("single", location);
                    startActivity(i);
                }
            }
        });
    }

    @Override
    protected void onAzimuthChanged(float azimuth) {
        if (latitude != null && longitude != null) {
            try {
                // The bearing from the current position to the place, combined with the device
                // azimuth, sets the arrow's rotation; an unparsable coordinate is logged and the
                // arrow stays as it was.
                ImageUtils.rotateImage(AppUtils.calculateBearing(orientationHelper.getLatitude(), orientationHelper.getLongitude(),
                        Double.parseDouble(latitude), Double.parseDouble(longitude), azimuth), compassArrow);
            } catch (NumberFormatException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // "has_menu" false (amenities such as toilets, places of partner promotions) shows no menu.
        if (!hasMenu) {
            // Returning true without inflating shows an empty menu.
            return true;
        }
        getSupportMenuInflater().inflate(R.menu.menu_mini_details, menu);
        favouriteMenuItem = menu.findItem(R.id.menu_favourite);
        // Runs every time the menu is created, so the icon is refreshed from the server then.
        if (favouriteMenuItem != null && poiId > 0) {
            // userId is cached here for the favourite tap; a user who signs in later is seen the
            // next time the menu is created.
            userId = SessionManager.getInstance(this).getAccountId();
            if (!AppUtils.isEmpty(userId)) {
                FavouriteTask checkTask = new FavouriteTask(0);
                // Example: user "7" checks getFavouriteUrl() + "7/checkFavourite" with
                // favourite_id 42 and favourite_type NparksBookmarkPlace; no method is set, unlike
                // the add or remove call.
                checkTask.setUrl(appHelper.getFavouriteUrl() + userId + "/checkFavourite");
                checkTask.addIntParam("favourite_id", poiId);
                checkTask.addQueryParam("favourite_type", "NparksBookmarkPlace");
                AppUtils.prepareRequest(checkTask, self(), appInfo);
                checkTask.start2();
            } else {
                // Signed out: the icon shows the add state without any request.
                favouriteMenuItem.setIcon(R.drawable.ic_action_ic_addfavourite);
                isFavourite = false;
            }
        }
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.menu_home:
                openMain();
                return true;

            case R.id.menu_favourite:
                // Without a signed-in user the favourite item opens the sign-in screen.
                if (!AppUtils.isEmpty(userId)) {
                    // Worked toggle: isFavourite true gives action 2 and "/deleteFavourite"; a
                    // reply of "" then sets isFavourite to false and shows the removed toast.
                    FavouriteTask task = new FavouriteTask(isFavourite ? 2 : 1);
                    task.setUrl(appHelper.getFavouriteUrl() + userId + (isFavourite ? "/deleteFavourite" : "/addFavourite"));
                    task.setMethod("POST");
                    task.addPostParam("name", poiName);
                    task.addDoubleParam("favourite_id", poiId);
                    task.addPostParam("favourite_type", "NparksBookmarkPlace");
                    AppUtils.prepareRequest(task, self(), appInfo);
                    task.start2();
                } else {
                    startActivity(new Intent(this, FirstActivity.class));
                }
                return true;

            case R.id.menu_share:
                // The dialog lists share targets from getShareAdapter; the case numbers below must
                // follow that adapter's row order.
                AlertDialog.Builder builder = AppUtils.createDialogBuilder(self(), "Share to", null);
                builder.setAdapter(AppUtils.getShareAdapter(self()), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // Rows: 0 Facebook, 1 Twitter, 2 e-mail, 3 SMS.
                        switch (which) {
                            case 0: {
                                Bundle params = new Bundle();
                                params.putString("name", poiName);
                                params.putString("caption", nParksWebLinkText);
                                params.putString("description", description);
                                // Without a website the link falls back to nParksWebLinkText,
                                // which is also the caption.
                                params.putString("link", websiteUrl != null ? websiteUrl : nParksWebLinkText);
                                if (imageUrl != null) {
                                    params.putString("picture", imageUrl);
                                }
                                shareToFacebook(params);
                                break;
                            }
                            case 1: {
                                shareToTwitter(poiName);
                                break;
                            }
                            case 2: {
                                // E-mail and SMS share the same text built from name, description
                                // and website.
                                String body = AppUtils.buildShareText(poiName, description, websiteUrl);
                                AppUtils.sendEmail(self(), null, "sParks", body, false);
                                break;
                            }
                            case 3: {
                                String body = AppUtils.buildShareText(poiName, description, websiteUrl);
                                AppUtils.sendSms(self(), body);
                                break;
                            }
                            default:
                                break;
                        }
                    }
                });
                builder.setNeutralButton(android.R.string.cancel, null);
                builder.setCancelable(true);
                builder.show();
                return true;

            case R.id.menu_report:
                AppUtils.sendEmail(self(), askObnoMexText, reportText, null, true);
                return true;

            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // detailsTask is null when poiId was 0, since loadData never created one.
        if (detailsTask != null) {
            detailsTask.cancel(true);
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // Runs before the details reply, so the name is the "name" extra; without one, string
        // concatenation yields "...: null".
        AppUtils.trackScreen(this, getScreenName() + ": " + poiName);
    }

    private class DetailsTask extends HttpRequestTask {
        @Override
        protected void onPreExecute() {
            // Shows the loading view for each attempt, including retries.
            AppUtils.showLoading(loadingCompound);
        }

        @Override
        protected void onResponse(ApiResponse result) {
            // A null result means no response at all, shown as a network error.
            if (result == null) {
                loadingCompound.showNetworkError();
                return;
            }
            // The body is read before the status check so the error branch can show its message.
            JSONObject json = result.getBody();
            if (result.getStatusCode() != 200) {
                try {
                    // Non-200 replies show the server's "message"; if it is missing, getString
                    // throws and the unknown-error view appears instead.
                    loadingCompound.showMessage(null, json.getString("message"));
                } catch (JSONException e) {
                    loadingCompound.showUnknownError();
                    e.printStackTrace();
                }
                return;
            }
            try {
                JSONObject poi = json.getJSONObject("results");
                // Loading is hidden only after "results" is found, so a body without it goes
                // straight to the unknown-error view.
                AppUtils.hideLoading(loadingCompound);
                if (!poi.isNull("name")) {
                    // The server name replaces the "name" extra and is what the map marker and
                    // shares use.
                    poiName = poi.optString("name");
                    nameView.setText(poiName);
                }
                if (!poi.isNull("latitude") && !poi.isNull("longitude")) {
                    latitude = poi.optString("latitude");
                    longitude = poi.optString("longitude");
                    // A distance passed in the intent wins; otherwise it is computed here.
                    if (AppUtils.isEmpty(distanceView.getText().toString())) {
                        // formatDistance takes the place first and the current position second.
                        distanceView.setText(AppUtils.formatDistance(latitude, longitude,
                                orientationHelper.getLatitude(), orientationHelper.getLongitude()));
                    }
                } else {
                    // Without coordinates the place can't be mapped or routed, so both actions are
                    // hidden and the compass never turns.
                    AppUtils.hideView(mapButton);
                    AppUtils.hideView(navigationView);
                }
                if (!poi.isNull("website_url")) {
                    websiteUrl = poi.optString("website_url");
                }
                if (!poi.isNull("images")) {
                    photoUrls = JsonParser.parseUrls(poi.optJSONArray("images"), null);
                    // The first photo is the header image.
                    if (photoUrls.size() > 0) {
                        imageUrl = photoUrls.get(0);
                        imageLoader.display(imageUrl, photoView);
                    }
                }
                // Collects the display text of the leftover attributes while the loop fills
                // contactDetails.
                StringBuilder attributes = new StringBuilder();
                JSONArray infoArray = poi.optJSONArray("attributes");
                if (infoArray != null) {
                    for (int i = 0; i < infoArray.length(); i++) {
                        JSONObject data = infoArray.optJSONObject(i);
                        // Entries that aren't objects or lack either field are skipped.
                        if (data == null || data.isNull("attribute_key") || data.isNull("attribute_value")) {
                            continue;
                        }
                        String key = data.optString("attribute_key");
                        String value = data.optString("attribute_value");
                        // Keys match case-insensitively; any other attribute is listed as
                        // "key: value" under the description.
                        if (key.equalsIgnoreCase("description")) {
                            // A "Description" or "LOCATION" key matches as well, and such keys are
                            // not listed among the attributes.
                            description = value;
                        } else if (key.equalsIgnoreCase("location")) {
                            // A location attribute is shown in its own row, made visible only
                            // here.
                            locationView.setText(value);
                            AppUtils.showView(locationView);
                        } else if (key.equalsIgnoreCase("website_url")) {
                            // The loop runs after the top-level website_url read, so a website_url
                            // attribute overrides it.
                            websiteUrl = value;
                        } else {
                            if (attributes.length() > 0) {
                                attributes.append("\n");
                            }
                            // Worked: attributes Hours=9-5 and Fee=2 give the text "Hours:
                            // 9-5\nFee: 2"; the separator goes only between entries.
                            attributes.append(key).append(": ").append(value);
                            contactDetails.putString(key, value);
                            if (key.equalsIgnoreCase(getString(R.string.sparksPhone))
                                    || key.equalsIgnoreCase(getString(R.string.sparksEmailAddress))) {
                                // has_p_e marks that a phone or e-mail key, compared with the
                                // localised resource strings, is present.
                                contactDetails.putBoolean("has_p_e", true);
                            }
                        }
                    }
                }
                // A description attribute wins; the top-level description is read only when none
                // was found.
                if (description == null && !poi.isNull("description")) {
                    description = poi.optString("description");
                }
                if (!AppUtils.isEmpty(description)) {
                    // The description row appears only when text exists; it stays hidden
                    // otherwise.
                    descriptionView.setText(description);
                    AppUtils.showView(descriptionContainer);
                }
                if (attributes.length() > 0) {
                    attributesView.setText(attributes.toString());
                    AppUtils.showView(attributesView);
                }
                // Checked after both sources, so the website row hides only if neither gave a URL.
                if (AppUtils.isEmpty(websiteUrl)) {
                    AppUtils.hideView(websiteView);
                }
            } catch (JSONException e) {
                // A malformed field in "results" stops the rest of the filling; views set earlier
                // keep their values.
                loadingCompound.showUnknownError();
                e.printStackTrace();
            }
        }
    }

    /**
     * 0 checks, 1 adds, 2 removes the favourite. The reply's "results" string is "true"/other for
     * a check, and "" for a successful add or remove (any other text is shown).
     */
    private class FavouriteTask extends HttpRequestTask {
        private final int action;

        FavouriteTask(int action) {
            this.action = action;
        }

        /**
         * Empty, so favourite requests show no loading view.
         */
        @Override
        protected void onPreExecute() {
        }

        @Override
        protected void onResponse(ApiResponse result) {
            // Failed replies, and replies arriving when the menu has no favourite item, change
            // nothing.
            if (result == null || result.getStatusCode() != 200 || favouriteMenuItem == null) {
                return;
            }
            try {
                // getString throws when "results" is absent; the catch leaves the state and icon
                // unchanged.
                String value = result.getBody().getString("results");
                if (action == 0) {
                    isFavourite = value.equals("true");
                } else if (value.equals("")) {
                    // Action 1 leaves isFavourite true, action 2 false.
                    isFavourite = action == 1;
                    Toast.makeText(self(), isFavourite ? favAddedText : favRemovedText, Toast.LENGTH_SHORT).show();
                } else {
                    // Any other text is a server message; the state stays and the icon is redrawn
                    // unchanged.
                    Toast.makeText(self(), value, Toast.LENGTH_SHORT).show();
                }
                // The icon is redrawn after every handled reply, including checks.
                favouriteMenuItem.setIcon(isFavourite ? R.drawable.ic_action_ic_favourited : R.drawable.ic_action_ic_addfavourite);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }
}
