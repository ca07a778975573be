/*
 * Loads the signed-in account's profile and, once it arrives, builds three tabs: a feed, rewards
 * to redeem and past redemptions. onCreate starts a ProfileLoadTask for the account id from
 * SessionManager. Its onResponse fills in the name, points, title, badge image and profile photo,
 * then calls setupTabs. The loading view shows network, server-message or parsing errors, and its
 * retry action starts the load again. getPoints and deductPoints expose the balance held in
 * points, and refreshFragments asks each RewardListFragment that has a view to retry.
 */
package com.obnomex.sparks.activities;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TabHost;
import android.widget.TextView;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.obnomex.customviews.CustomViewPager;
import com.obnomex.customviews.LoadingCompound;
import com.obnomex.helpers.AppUtils;
import com.obnomex.helpers.HttpRequestTask;
import com.obnomex.helpers.ImageLoadTask;
import com.obnomex.helpers.SessionManager;
import com.obnomex.sparks.R;
import com.obnomex.sparks.adapters.TabPagerAdapter;
import com.obnomex.sparks.fragments.InfoFragment;
import com.obnomex.sparks.fragments.NearbyFeedFragment;
import com.obnomex.sparks.fragments.RewardsFragment;
import com.obnomex.sparks.generics.LocationActivity;
import com.obnomex.sparks.generics.RewardListFragment;
import com.obnomex.sparks.models.ApiResponse;

import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

import roboguice.inject.InjectResource;
import roboguice.inject.InjectView;

public class RewardsActivity extends LocationActivity {


    @InjectView(android.R.id.tabhost)
    private TabHost tabHost;
    @InjectView(R.id.pager)
    private CustomViewPager pager;

    @InjectView(R.id.loadingCompoundProfile)
    private LoadingCompound loadingView;
    @InjectView(R.id.textViewName)
    private TextView nameView;
    @InjectView(R.id.textViewSubText1)
    private TextView subText1View;
    @InjectView(R.id.textViewSubText2)
    private TextView subText2View;
    @InjectView(R.id.imageViewBadge)
    private ImageView badgeView;
    @InjectView(R.id.imageViewProfilePict)
    private ImageView profileImageView;

    @InjectResource(R.string.sparksMyParkPoints)
    private String pointsLabel;
    @InjectResource(R.string.sparksTitleEarned)
    private String titleEarnedLabel;
    @InjectResource(R.string.app_name)
    private String appNameLabel;
    @InjectResource(R.string.sparksRedeem)
    private String redeemLabel;
    @InjectResource(R.string.sparksMyRedemption)
    private String myRedemptionLabel;

    /**
     * Kept from onCreate because the tabs are built later, when the profile response arrives, and
     * only then can the saved tab tag be applied.
     */
    private Bundle savedState;

    private String userId;
    private String firstName;
    private String title;
    private String imageUrl;
    /**
     * Balance read from the response's "point" field, 0 when that field is absent. deductPoints
     * changes it locally without a new request.
     */
    private int points;

    private TabPagerAdapter tabAdapter;
    /**
     * Replaced by a new task on every load or retry.
     */
    private ProfileLoadTask profileTask;
    /**
     * Set only after a 200 response has parsed far enough to build the tabs.
     */
    private boolean profileLoaded;

    /**
     * Called from onResponse after a 200 response. Each call adds three more tabs to the
     * adapter.
     */
    private void setupTabs() {
        tabHost.setup();
        tabAdapter.addTab(tabHost.newTabSpec("feed")
                .setIndicator(appNameLabel), NearbyFeedFragment.class, null);
        tabAdapter.addTab(tabHost.newTabSpec("redeem")
                .setIndicator(redeemLabel), RewardsFragment.class, null);
        tabAdapter.addTab(tabHost.newTabSpec("my_redemption")
                .setIndicator(myRedemptionLabel), InfoFragment.class, null);

        // Same indicator styling per API level as the other tab screens: the older background call
        // below API 16, and an upper-cased, centered, black title below API 14.
        for (int i = 0; i < tabHost.getTabWidget().getChildCount(); i++) {
            if(Build.VERSION.SDK_INT < 16) {
                tabHost.getTabWidget().getChildAt(i).setBackgroundDrawable(getResources().getDrawable(R.drawable.tab_indicator_ab_green));
            } else {
                tabHost.getTabWidget().getChildAt(i).setBackgroundResource(R.drawable.tab_indicator_ab_green);
            }
            if(Build.VERSION.SDK_INT < 14) {
                ViewGroup tabItem = (ViewGroup) tabHost.getTabWidget().getChildAt(i);
                TextView textView = (TextView) tabItem.getChildAt(1);
                textView.setText(textView.getText().toString().toUpperCase(Locale.ENGLISH));

                RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
                lp.addRule(RelativeLayout.CENTER_IN_PARENT);
                textView.setLayoutParams(lp);
                textView.setTextColor(getResources().getColor(R.color.Black));
                textView.setGravity(Gravity.CENTER);
            }
        }

        // The tab tag kept from onCreate is applied here, the first point at which the tabs exist.
        if (savedState != null) {
            tabHost.setCurrentTabByTag(savedState.getString("tab"));
        }
    }

    /**
     * No lower bound is enforced: points 50 minus 80 gives -30, and that is what the text then
     * shows.
     */
    public void deductPoints(int deductAmount) {
        points -= deductAmount;
        updatePointsText();
    }

    /**
     * The URL is the profile base URL, a slash and the account id, for example base/42 for id 42.
     * The request is prepared through AppUtils with this activity before start2 runs it.
     */
    protected void loadProfile() {
        SessionManager sm = SessionManager.getInstance(this);
        userId = sm.getAccountId();

        profileTask = new ProfileLoadTask();
        profileTask.setUrl(appHelper.getProfileUrl() + "/" + userId);
        // The task is attached before it starts.
        AppUtils.prepareRequest(profileTask, self(), appInfo);
        profileTask.start2();
    }

    public int getPoints() {
        return points;
    }

    /**
     * Looks up the fragment at each pager position by the pager-adapter tag. Fragments without a
     * view, or of any other type, are skipped.
     */
    public void refreshFragments() {
        for (int i = 0; i < pager.getChildCount(); i++) {
            Fragment currentFragment = getSupportFragmentManager()
                    .findFragmentByTag("android:switcher:" + pager.getId() + ":" + i);
            if (currentFragment != null && currentFragment.getView() != null
                    && currentFragment instanceof RewardListFragment) {
                ((RewardListFragment) currentFragment).retry();
            }
        }
    }


    /**
     * Text is the label, a space and the balance, for example the label followed by 120.
     */
    protected void updatePointsText() {
        subText1View.setText(pointsLabel + " " + points);
    }

    /**
     * Tabs are not built here; setupTabs runs only after a successful profile response.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_profile_home);
        savedState = savedInstanceState;

        tabAdapter = new TabPagerAdapter(this, tabHost, pager);
        loadProfile();

        // Retry switches the loading view to its retry state and starts a fresh request through
        // loadProfile.
        loadingView.setOnRetryListener(new LoadingCompound.OnRetryListener() {
            @Override
            public void onRetry() {
                loadingView.showRetryView();
                loadProfile();
            }
        });
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getSupportMenuInflater().inflate(R.menu.menu_help, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result;

        // The help item opens RewardsHelpActivity; every other item goes to the superclass.
        switch (item.getItemId()) {
            case R.id.menu_help:
                Intent helpIntent = new Intent(this, RewardsHelpActivity.class);
                startActivity(helpIntent);
                result = true;
                break;
            default:
                result = super.onOptionsItemSelected(item);
                break;
        }

        return result;
    }

    /**
     * Adds nothing beyond the superclass state.
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onStart() {
        super.onStart();

        AppUtils.trackScreen(this, "Reward Home");
    }

    /**
     * Runs the profile request. onPreExecute is left empty, and onPostExecute hands the result to
     * onResponse as an ApiResponse.
     */
    private class ProfileLoadTask extends HttpRequestTask {

        @Override
        protected void onPreExecute() {
            // do nothing
        }

        @Override
        protected void onPostExecute(Object response) {
            onResponse((ApiResponse) response);
        }

        @Override
        protected void onResponse(ApiResponse response) {
            // The loading view is hidden first for every outcome; each error branch then shows its
            // own message on it.
            AppUtils.hideLoading(loadingView);

            // A null response is treated as a network failure.
            if (response != null) {
                JSONObject responseBody = response.getBody();

                if (response.getStatusCode() == 200) {
                    try {
                        // A missing "results" object or "first_name" throws JSONException and ends
                        // in the unknown-error view before any tabs are built. Values set before
                        // the throw stay set.
                        JSONObject results = responseBody.getJSONObject("results");

                        firstName = results.getString("first_name");
                        nameView.setText(firstName);

                        points = results.optInt("point", 0);
                        updatePointsText();

                        // Title, image and photo are optional. isNull is true both for an absent
                        // key and for a JSON null, so in either case nothing is changed or loaded.
                        if (!results.isNull("title")) {
                            title = results.getString("title");
                            subText2View.setText(titleEarnedLabel + " " + title);
                        }

                        if (!results.isNull("image")) {
                            imageUrl = results.getString("image");
                            ImageLoadTask loadTask = new ImageLoadTask(badgeView);
                            loadTask.execute(imageUrl);
                        }

                        // The profile photo comes from the "m" entry of the photo object. A photo
                        // that is not an object, or that lacks "m", starts no image load.
                        if (!results.isNull("photo")) {
                            JSONObject prof = results.optJSONObject("photo");
                            if (prof != null && !prof.isNull("m")) {
                                String photoURL = prof.optString("m", "");
                                ImageLoadTask loadTask = new ImageLoadTask(profileImageView);
                                loadTask.execute(photoURL);
                            }
                        }

                        // Tabs are built last, only once every field above has parsed.
                        profileLoaded = true;
                        setupTabs();
                    } catch (JSONException e) {
                        loadingView.showUnknownError();
                        e.printStackTrace();
                    }
                } else {
                    // Non-200 responses show the body's "message". A body without it falls back to
                    // the unknown-error view.
                    try {
                        String errMsg = responseBody.getString("message");
                        loadingView.showMessage(null, errMsg);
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
}
