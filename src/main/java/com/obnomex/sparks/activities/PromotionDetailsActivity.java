/*
 * Shows one promotion, fetched by the numeric id passed in the launching intent, and lets the user
 * favourite it, share it, redeem it, or reach its place, phone, email and website. onResume
 * triggers loadPromotion, whose LoadDetailsTask copies the JSON "results" into the activity's
 * fields and then calls populateViews to fill the screen. The favourite state lives in isFavourite
 * and the menu icon; CheckFavouriteTask sets them when the menu is built, and the add and delete
 * tasks flip them. When the "term" extra is "shownearby", a separate endpoint is used, the
 * favourite menu is left out, and the flag is passed on to the place screen.
 */
package com.obnomex.sparks.activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.util.Log;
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
import com.obnomex.helpers.ImageLoadTask;
import com.obnomex.helpers.HttpRequestTask;
import com.obnomex.helpers.ImageLoader;
import com.obnomex.helpers.ImageUtils;
import com.obnomex.helpers.SessionManager;
import com.obnomex.sparks.R;
import com.obnomex.sparks.generics.ShareActivity;
import com.obnomex.sparks.models.ApiResponse;

import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import roboguice.inject.InjectResource;
import roboguice.inject.InjectView;

public class PromotionDetailsActivity extends ShareActivity implements ImageLoadTask.DialogListener {

    /**
     * Read from the "id" extra, defaulting to 0; onResume loads only when it is positive, so a
     * missing extra leaves the screen unloaded.
     */
    private int promotionId;
    /**
     * Starts as the "name" extra and is replaced by the server's "main_text" after a load; it is
     * used as the title, the favourite name and the share text.
     */
    private String recentTitle;
    /**
     * Preformatted distance text from the launching screen; it is shown as given and forwarded to
     * the place screen.
     */
    private String distance;
    /**
     * Only the details request is kept, so it is the one onDestroy can cancel.
     */
    private LoadDetailsTask detailsTask;
    private MenuItem favouriteMenuItem;
    /**
     * Mirrors the favourite icon state and decides whether a tap on the favourite item deletes or
     * adds.
     */
    private boolean isFavourite;
    private String term;
    private boolean isLoading;
    private boolean isShowNearby;
    private String phoneNumber;
    private String email;
    private String website;
    private String pictureUrl;
    /**
     * Start and end dates are shown only as a pair; if either is missing, populateViews adds no
     * validity line.
     */
    private Date startDate;
    private Date endDate;
    private String details;
    private String subText;
    /**
     * Stays 0 unless the first place in the response has an id, and a value of 0 disables the
     * distance tap.
     */
    private int placeId;
    private String placeName;
    /**
     * Missing coordinates parse to NaN, which fails the positive checks in onAzimuthChanged, so
     * the compass arrow is not rotated.
     */
    private double latitude;
    private double longitude;
    private String redeemUrl;
    private String campaignId;
    /**
     * 0 means not yet redeemed; populateViews shows the redeem button only then.
     */
    private int userRedeemStatus;

    private String sessionToken;
    private ImageLoader imageLoader;

    @InjectView(R.id.loadingCompoundPromotionDetails)
    private LoadingCompound loadingCompound;
    @InjectView(R.id.promotionMoreInfoContainer)
    private LinearLayout promotionMoreInfoContainer;
    @InjectView(R.id.distanceContainer)
    private LinearLayout distanceContainer;
    @InjectView(R.id.imageViewPromotionDetailPhoto)
    private ImageView photoView;
    @InjectView(R.id.imageViewCompassArrow)
    private ImageView compassArrow;
    @InjectView(R.id.buttonRedeem)
    private Button redeemButton;
    @InjectView(R.id.textViewPromotionPhotoTitle)
    private TextView photoTitle;
    @InjectView(R.id.textViewPromotionPhotoTitleSmall)
    private TextView photoTitleSmall;
    @InjectView(R.id.textViewPromotionPlaceName)
    private TextView placeNameText;
    @InjectView(R.id.textViewPromotionDistance)
    private TextView distanceText;
    @InjectView(R.id.textViewPromotionDesc)
    private TextView descText;
    @InjectView(R.id.textViewPromotionTerms)
    private TextView termsText;
    @InjectView(R.id.buttonEmail)
    private Button emailButton;
    @InjectView(R.id.buttonCall)
    private Button callButton;
    @InjectView(R.id.buttonWebsite)
    private Button websiteButton;

    @InjectResource(R.string.sparksAskiApps)
    private String askiAppsText;
    @InjectResource(R.string.sparksReport)
    private String reportText;
    @InjectResource(R.string.sparksValidFrom)
    private String validFromText;
    @InjectResource(R.string.sparksTo)
    private String toText;
    @InjectResource(R.string.sparksSorry)
    private String sorryText;
    @InjectResource(R.string.sparksCantRedeem)
    private String cantRedeemText;
    @InjectResource(R.string.sparksNoWebsite)
    private String noWebsiteText;
    @InjectResource(R.string.sparksFavAdded)
    private String favAddedText;
    @InjectResource(R.string.sparksFavRemoved)
    private String favRemovedText;
    @InjectResource(R.string.sparksNParksWebLink)
    private String nparksWebLink;

    protected boolean shouldShowUpButton() {
        return true;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_promotion_details);

        ImageUtils.fitToScreen(self(), photoView);

        // All four extras are read once here; only promotionId and term drive later branching.
        promotionId = getIntent().getIntExtra("id", 0);
        recentTitle = getIntent().getStringExtra("name");
        distance = getIntent().getStringExtra("distance");
        term = getIntent().getStringExtra("term");

        // The placeholder bitmap is decoded once and handed to the loader as its default image
        // while remote pictures load.
        imageLoader = new ImageLoader(BitmapFactory.decodeResource(this.getResources(),
                R.drawable.ic_park_list_placeholder));

        // Re-read in onCreateOptionsMenu, so the favourite calls use the token present when the
        // menu was built.
        sessionToken = SessionManager.getInstance(this).getAccessToken();

        // Only the exact lowercase value "shownearby" selects nearby mode; null or any other term
        // means the regular promotion API.
        if (term != null && term.equals("shownearby")) {
            isShowNearby = true;
        } else {
            isShowNearby = false;
        }

        // A retry shows the retry state and issues a fresh details request; the response handler
        // hides the loading view again.
        loadingCompound.setOnRetryListener(new LoadingCompound.OnRetryListener() {
            @Override
            public void onRetry() {
                loadingCompound.showRetryView();
                loadPromotion();
            }
        });

        // Description and terms start clipped to three lines.
        ImageUtils.setMaxLines(descText, 3);
        ImageUtils.setMaxLines(termsText, 3);

        setupDistanceClick();
        setupCallButton();
        setupEmailButton();
        setupRedeemButton();
        setupWebsiteButton();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Nearby promotions get a menu without the favourite item, so no favourite check runs for
        // them.
        if (!isShowNearby) {
            getSupportMenuInflater().inflate(R.menu.menu_mini_details, menu);

            favouriteMenuItem = menu.findItem(R.id.menu_favourite);
            if (favouriteMenuItem != null) {
                sessionToken = SessionManager.getInstance(this).getAccessToken();

                // Without a non-empty session token no check request is sent, and the item shows
                // the "add" icon with isFavourite false.
                if (sessionToken != null && !sessionToken.equals("")) {
                    CheckFavouriteTask checkTask = new CheckFavouriteTask();
                    // The token is part of the URL path, and the promotion is identified by id
                    // plus the fixed type "NparksBookmarkPromo".
                    checkTask.setUrl(appHelper.getUserUrl() + sessionToken + "/checkFavourite");
                    checkTask.addIntParam("favourite_id", promotionId);
                    checkTask.addQueryParam("favourite_type", "NparksBookmarkPromo");
                    AppUtils.prepareRequest(checkTask, self(), appInfo);
                    checkTask.start2();
                } else {
                    favouriteMenuItem.setIcon(R.drawable.ic_action_ic_addfavourite);
                    isFavourite = false;
                }
            }
        } else {
            getSupportMenuInflater().inflate(R.menu.menu_mini_details_wo_favourite, menu);
        }

        return true;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        if (detailsTask != null) {
            detailsTask.cancel(true);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.menu_home: {
                openMain();
                break;
            }
            case R.id.menu_favourite: {
                // A logged-out user is sent to FirstActivity instead of calling the favourite API.
                if (sessionToken != null && !sessionToken.equals("")) {
                    // isFavourite picks the call: a favourited promotion is deleted, any other is
                    // added. The icon and flag change only when the response reports success.
                    if (isFavourite) {
                        DeleteFavouriteTask deleteTask = new DeleteFavouriteTask();
                        deleteTask.setUrl(appHelper.getUserUrl() + sessionToken + "/deleteFavourite");
                        deleteTask.setMethod("POST");
                        deleteTask.addPostParam("name", recentTitle);
                        // The int id is widened to a double parameter; the add call below sends it
                        // the same way.
                        deleteTask.addDoubleParam("favourite_id", promotionId);
                        deleteTask.addPostParam("favourite_type", "NparksBookmarkPromo");
                        AppUtils.prepareRequest(deleteTask, self(), appInfo);
                        deleteTask.start2();
                    } else {
                        AddFavouriteTask addTask = new AddFavouriteTask();
                        addTask.setUrl(appHelper.getUserUrl() + sessionToken + "/addFavourite");
                        addTask.setMethod("POST");
                        addTask.addPostParam("name", recentTitle);
                        addTask.addDoubleParam("favourite_id", promotionId);
                        addTask.addPostParam("favourite_type", "NparksBookmarkPromo");
                        AppUtils.prepareRequest(addTask, self(), appInfo);
                        addTask.start2();
                    }
                } else {
                    openFirstActivity();
                }
                break;
            }
            case R.id.menu_report: {
                AppUtils.sendEmail(self(), askiAppsText, reportText, null, true);
                break;
            }
            case R.id.menu_share: {
                AlertDialog.Builder builder = AppUtils.createDialogBuilder(self(), "Share to", null);
                builder.setAdapter(AppUtils.getShareAdapter(self()), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // The description is read from the view, so it includes the validity-date
                        // prefix that populateViews put in front of the details.
                        String description = descText.getText().toString();

                        // The index must match the order of entries returned by
                        // AppUtils.getShareAdapter: 0 Facebook, 1 Twitter, 2 email, 3 SMS.
                        switch (which) {
                            case 0: {
                                Bundle params = new Bundle();
                                params.putString("name", recentTitle);
                                params.putString("caption", nparksWebLink);
                                params.putString("description", description);
                                // website is set only from a non-empty response value, so null
                                // means none was loaded and the fixed web link is shared instead.
                                if (website != null) {
                                    params.putString("link", website);
                                } else {
                                    params.putString("link", nparksWebLink);
                                }

                                // The picture key is added only when a non-empty image URL came
                                // back.
                                if (pictureUrl != null) {
                                    params.putString("picture", pictureUrl);
                                }

                                shareToFacebook(params);
                                break;
                            }
                            case 1: {
                                shareToTwitter(recentTitle);
                                break;
                            }
                            case 2: {
                                String message = AppUtils.buildShareText(recentTitle, description, website);
                                AppUtils.sendEmail((Activity) self(), null, "sParks",
                                        message, false);
                                break;
                            }
                            case 3: {
                                String message = AppUtils.buildShareText(recentTitle, description, website);
                                AppUtils.sendSms(self(), message);
                                break;
                            }
                        }
                    }
                });
                builder.setNeutralButton(android.R.string.cancel, null);
                builder.setCancelable(true);
                builder.show();
                break;
            }
            default: {
                return super.onOptionsItemSelected(item);
            }
        }

        return true;
    }

    @Override
    public void onResume() {
        super.onResume();

        // When isLoading is false, every resume re-fetches the promotion, so coming back to the
        // screen refreshes the fields and views.
        if (promotionId > 0) {
            if (!isLoading) {
                loadPromotion();
            } else {
                AppUtils.hideLoading(loadingCompound);
            }
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        AppUtils.trackScreen(this, "Promotion Details");
    }

    /**
     * Opens the address in the in-app WebActivity; null and empty strings both show the "no
     * website" alert instead.
     */
    private void openUrl(String url) {
        if (url != null) {
            if (!url.equals("")) {
                Intent webIntent = new Intent(PromotionDetailsActivity.this, WebActivity.class);
                webIntent.putExtra("url", url);
                startActivity(webIntent);
            } else {
                AppUtils.showAlert(PromotionDetailsActivity.this, null, noWebsiteText);
            }
        } else {
            AppUtils.showAlert(PromotionDetailsActivity.this, null, noWebsiteText);
        }
    }

    private void setupEmailButton() {
        emailButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The address comes from the last successful load and is only replaced by
                // non-empty values, so before any load it is still its initial value.
                AppUtils.sendEmail(self(), email, null, null, false);
            }
        });
    }

    private void setupWebsiteButton() {
        websiteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                openUrl(website);
            }
        });
    }

    private void setupCallButton() {
        callButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                AppUtils.makeCall(self(), phoneNumber);
            }
        });
    }

    private void setupDistanceClick() {
        distanceContainer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Both a positive place id and a place name are needed; a promotion whose response
                // had no places ignores taps here.
                if (placeId > 0 && placeName != null) {
                    Intent intent = new Intent(self(), POIDetailsActivity.class);
                    intent.putExtra("id", placeId);
                    intent.putExtra("name", placeName);

                    if (distance != null) {
                        intent.putExtra("distance", distance);
                    }

                    // The nearby flag is forwarded as "SNB", and in nearby mode the place screen
                    // is also told to hide its menu.
                    intent.putExtra("SNB", isShowNearby);

                    if (isShowNearby) {
                        intent.putExtra("has_menu", false);
                    }

                    startActivity(intent);
                }
            }
        });
    }

    protected void openFirstActivity() {
        Intent intent = new Intent(this, FirstActivity.class);
        startActivity(intent);
    }

    @Override
    protected void onAzimuthChanged(float azimuth) {
        // Only strictly positive latitude and longitude pass, so unset (0) or NaN coordinates skip
        // the update.
        if (latitude > 0 && longitude > 0) {
            try {
                // The bearing runs from the device position in orientationHelper to the
                // promotion's place, corrected by the current azimuth, and the arrow is rotated to
                // it.
                ImageUtils.rotateImage(AppUtils.calculateBearing(orientationHelper.getLatitude(),
                        orientationHelper.getLongitude(), latitude, longitude, azimuth), compassArrow);
            } catch (NumberFormatException e) {
                e.printStackTrace();
            }
        }
    }

    private void loadPromotion() {
        // A new task replaces the field each time, so onDestroy can cancel only the latest
        // request.
        detailsTask = new LoadDetailsTask();

        // Regular promotions append the id to the configured details URL and get the shared
        // request setup. Nearby promotions use their own endpoint with the API key and device id
        // added as query parameters.
        if (!isShowNearby) {
            detailsTask.setUrl(appHelper.getPromotionDetailsUrl() + promotionId);
            AppUtils.prepareRequest(detailsTask, self(), appInfo);
        } else {
            detailsTask.setUrl("https://api.example/api/index.php/show_nearby/promotions/find/" + promotionId);
            detailsTask.addQueryParam(appInfoHelper.getApiKeyName(), "YOUR_API_KEY");
            detailsTask.addQueryParam(appInfoHelper.getDeviceIdKey(),
                    AppUtils.getDeviceId(self()));
        }
        detailsTask.start2();
    }

    private void setupRedeemButton() {
        redeemButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // With no redeem URL from the server the user gets the "can't redeem" alert and no
                // request is sent.
                if (redeemUrl != null) {
                    RedeemTask redeemTask = new RedeemTask();
                    redeemTask.setMethod("POST");
                    redeemTask.setUrl(appHelper.getRedeemUrl());
                    AppUtils.prepareRequest(redeemTask, self(), appInfo);
                    // The redeem call sends the current coordinates, the promotion id and, if
                    // present, the campaign id under key names supplied by appInfoHelper.
                    redeemTask.addPostParam("near", getCoordinates());
                    redeemTask.addDoubleParam(appInfoHelper.getPromotionIdKey(), promotionId);

                    if (campaignId != null) {
                        redeemTask.addPostParam(appInfoHelper.getCampaignIdKey(), campaignId);
                    }

                    // The request is started and the redeem page opens at once; RedeemTask only
                    // logs the reply, so the page never waits for it.
                    redeemTask.start2();

                    Intent webIntent = new Intent(self(), WebActivity.class);
                    webIntent.putExtra("url", redeemUrl);
                    startActivity(webIntent);
                } else {
                    AppUtils.showAlert(PromotionDetailsActivity.this.self(),
                            sorryText, cantRedeemText);
                }
            }
        });
    }

    private void populateViews() {
        // Stays empty unless both dates parsed, so the description may show the details alone.
        String activeDatesText = "";

        if (startDate != null && endDate != null) {
            // The "d MMM yy" pattern gives an unpadded day, an abbreviated month and a two-digit
            // year.
            String fromDate = AppUtils.formatDate(startDate, "d MMM yy");
            String toDate = AppUtils.formatDate(endDate, "d MMM yy");
            activeDatesText =
                    validFromText + " " + fromDate + " " + toText + " " + toDate + ".\n\n";
        }

        // The date line is shown only together with details; without details the description keeps
        // its previous text.
        if (details != null) {
            descText.setText(activeDatesText + details);
        }

        if (placeName != null) {
            placeNameText.setText(placeName);
        }

        // Distance and title are set without null checks, so a missing distance extra clears the
        // distance text.
        distanceText.setText(distance);
        photoTitle.setText(recentTitle);

        if (subText != null) {
            photoTitleSmall.setText(subText);
        }

        // The button is shown only when a redeem URL exists and the user has not redeemed (status
        // 0). Otherwise it is hidden, so a later reload that reports status 1 hides it.
        if (redeemUrl != null && userRedeemStatus == 0) {
            AppUtils.showView(redeemButton);
        } else {
            AppUtils.hideView(redeemButton);
        }
    }

    /**
     * Parses the promotion details response into the activity's fields and then redraws the views;
     * the loading view is hidden first on every outcome.
     */
    private class LoadDetailsTask extends HttpRequestTask {

        @Override
        protected void onPreExecute() {

        }

        @Override
        protected void onResponse(ApiResponse response) {
            AppUtils.hideLoading(loadingCompound);

            if (response != null) {
                JSONObject json = response.getBody();

                // A non-200 reply shows the body's "message" text; a null response is treated as a
                // network error.
                if (response.getStatusCode() == 200) {
                    try {
                        JSONObject data = json.getJSONObject("results");

                        recentTitle = data.optString("main_text");

                        // optString returns an empty string, not null, for a missing key, so the
                        // terms view and the more-info container are shown even when there are no
                        // terms.
                        String terms = data.optString("terms");
                        if (terms != null) {
                            termsText.setText(terms);
                            AppUtils.showView(termsText);
                            AppUtils.showView(promotionMoreInfoContainer);
                        }

                        // Phone, email, image and website replace the stored values only when
                        // non-empty, so an empty value keeps whatever an earlier load stored.
                        String phoneNo = data.optString("phone_no");
                        if (phoneNo != null) {
                            if (phoneNo.length() > 0) {
                                phoneNumber = phoneNo;
                            }
                        }

                        String emailAddress = data.optString("email");
                        if (emailAddress != null) {
                            if (emailAddress.length() > 0) {
                                email = emailAddress;
                            }
                        }

                        String imageUrl = data.optString("image");
                        if (imageUrl != null) {
                            if (imageUrl.length() > 0) {
                                pictureUrl = imageUrl;

                                if (pictureUrl != null) {
                                    // The loader shows the placeholder it was built with until the
                                    // remote image is ready.
                                    imageLoader.display(pictureUrl, photoView);
                                } else {
                                    photoView.setImageResource(R.drawable.ic_park_list_placeholder);
                                }
                            }
                        }

                        String websiteUrl = data.optString("website");
                        if (websiteUrl != null) {
                            if (websiteUrl.length() > 0) {
                                website = websiteUrl;
                            }
                        }

                        // Keys that are missing or JSON null leave the previous field value
                        // unchanged.
                        if (!data.isNull("start_date")) {
                            String startDateText = data.optString("start_date");
                            startDate = AppUtils.parseDate(startDateText);
                        }

                        if (!data.isNull("end_date")) {
                            String endDateText = data.optString("end_date");
                            endDate = AppUtils.parseDate(endDateText);
                        }

                        if (!data.isNull("details")) {
                            details = data.optString("details");
                        }

                        if (!data.isNull("sub_text")) {
                            subText = data.optString("sub_text");
                        }

                        // Only the first entry in "places" is used; missing id or name default to
                        // 0 and an empty string, and missing coordinates become NaN.
                        if (!data.isNull("places")) {
                            JSONArray places = data.optJSONArray("places");
                            if (places != null) {
                                JSONObject place = places.optJSONObject(0);
                                if (place != null) {
                                    placeId = place.optInt("place_id");
                                    placeName = place.optString("place_name");
                                    latitude = place.optDouble("latitude");
                                    longitude = place.optDouble("longitude");
                                }
                            }
                        }

                        if (!data.isNull("redeem_url")) {
                            // Passing null as the default keeps redeemUrl null when the key exists
                            // but has no usable string, which keeps the redeem button hidden.
                            redeemUrl = data.optString("redeem_url", null);
                        }

                        if (!data.isNull("user_redeem_status")) {
                            // A missing or unreadable status counts as 0, which makes the redeem
                            // button visible.
                            userRedeemStatus = data.optInt("user_redeem_status", 0);
                        }

                        if (!data.isNull("campaign_id")) {
                            campaignId = data.optString("campaign_id", null);
                        }

                        // populateViews runs only after every field is parsed; a JSONException,
                        // such as a missing "results" object, shows the unknown-error view
                        // instead.
                        populateViews();
                    } catch (JSONException e) {
                        loadingCompound.showUnknownError();
                        e.printStackTrace();
                    }
                } else {
                    try {
                        String message = json.getString("message");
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
    }

    /**
     * Handles the add-favourite reply. Success switches the icon and flag to favourited, and
     * failure shows the server text and clears the flag.
     */
    private class AddFavouriteTask extends HttpRequestTask {

        @Override
        protected void onPreExecute() {

        }

        @Override
        protected void onResponse(ApiResponse response) {
            if (response != null) {
                JSONObject json = response.getBody();

                if (response.getStatusCode() == 200) {
                    try {
                        String sResults = json.getString("results");

                        // An empty "results" string is treated as success; any other text is shown
                        // to the user as the reason.
                        if (sResults.equals("")) {
                            Toast.makeText(PromotionDetailsActivity.this,
                                    favAddedText, Toast.LENGTH_SHORT).show();

                            favouriteMenuItem.setIcon(R.drawable.ic_action_ic_favourited);
                            isFavourite = true;
                        } else {
                            isFavourite = false;
                            Toast.makeText(PromotionDetailsActivity.this, sResults, Toast.LENGTH_SHORT).show();
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }
        }
    }

    /**
     * Sets the favourite icon and flag from the server check made when the menu was built.
     */
    private class CheckFavouriteTask extends HttpRequestTask {

        @Override
        protected void onPreExecute() {

        }

        @Override
        protected void onResponse(ApiResponse response) {
            if (response != null) {
                JSONObject json = response.getBody();

                if (response.getStatusCode() == 200) {
                    try {
                        String sResults = json.getString("results");

                        // Only the exact string "true" marks the promotion as favourited; any
                        // other value shows the "add" icon.
                        if (sResults.equals("true")) {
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
    }

    /**
     * Handles the remove-favourite reply. Unlike adding, a failure leaves isFavourite unchanged
     * and only shows the server text.
     */
    private class DeleteFavouriteTask extends HttpRequestTask {

        @Override
        protected void onPreExecute() {

        }

        @Override
        protected void onResponse(ApiResponse response) {
            if (response != null) {
                JSONObject json = response.getBody();

                if (response.getStatusCode() == 200) {
                    try {
                        String sResults = json.getString("results");

                        if (sResults.equals("")) {
                            Toast.makeText(PromotionDetailsActivity.this,
                                    favRemovedText, Toast.LENGTH_SHORT).show();

                            favouriteMenuItem.setIcon(R.drawable.ic_action_ic_addfavourite);
                            isFavourite = false;
                        } else {
                            Toast.makeText(PromotionDetailsActivity.this, sResults, Toast.LENGTH_SHORT).show();
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }
        }
    }

    /**
     * The redeem reply is only logged; the redeem page has already been opened by the button
     * handler.
     */
    private class RedeemTask extends HttpRequestTask {

        @Override
        protected void onPreExecute() {

        }

        @Override
        protected void onResponse(ApiResponse response) {
            if (response != null) {
                Log.d("redeem", response.getBody().toString());
            }
        }
    }
}
