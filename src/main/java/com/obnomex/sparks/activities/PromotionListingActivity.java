/*
 * Shows promotions in two tabs, a nearby list and a search list, each a fragment added through
 * TabPagerAdapter, which links the TabHost to a pager whose swiping is turned off. The action bar
 * refresh item reloads the fragment on the current page. Its click handler finds that fragment by
 * the pager-adapter tag, swaps the icon for a spinner and registers this activity as the load
 * listener, and onLoadFinished removes the spinner again. The selected tab tag is saved under
 * "tab" and restored in onCreate, and ads are loaded on every resume with the coordinates from
 * LocationActivity.
 */
package com.obnomex.sparks.activities;

import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TabHost;
import android.widget.TabWidget;
import android.widget.TextView;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.obnomex.customviews.AdsControlLayout;
import com.obnomex.customviews.CustomViewPager;
import com.obnomex.helpers.ActivityHandler;
import com.obnomex.helpers.AppUtils;
import com.obnomex.sparks.R;
import com.obnomex.sparks.adapters.TabPagerAdapter;
import com.obnomex.sparks.fragments.NearbyPromotionFragment;
import com.obnomex.sparks.fragments.SearchPromotionFragment;
import com.obnomex.sparks.generics.LocationActivity;
import com.obnomex.sparks.generics.PagedListFragment;

import java.util.Locale;

import roboguice.inject.InjectResource;
import roboguice.inject.InjectView;

public class PromotionListingActivity extends LocationActivity implements ActivityHandler {


    @InjectView(android.R.id.tabhost)
    private TabHost tabHost;
    @InjectView(R.id.pager)
    private CustomViewPager pager;
    @InjectView(android.R.id.tabs)
    private TabWidget tabWidget;
    @InjectView(R.id.adsControlLayoutTabs)
    private AdsControlLayout adsControlLayout;

    @InjectResource(R.string.app_name)
    private String appName;
    @InjectResource(R.string.sparksNearby)
    private String nearbyTabTitle;

    private TabPagerAdapter tabAdapter;
    /**
     * Null until onCreateOptionsMenu finds the refresh item in the inflated menu, so every use
     * checks for null first.
     */
    private MenuItem refreshItem;

    /**
     * Does nothing when the menu has no refresh item. An empty list makes the handler return
     * false, so the click counts as unhandled and no spinner or reload happens. A fragment that is
     * not a PagedListFragment, or has no view, still returns true but takes no action.
     */
    private void setRefreshClickListener() {
        if (refreshItem != null) {
            refreshItem.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
                @Override
                public boolean onMenuItemClick(MenuItem menuItem) {
                    int currentIndex = pager.getCurrentItem();
                    // tag under which the pager adapter keeps the fragment at this position
                    Fragment currentFragment = getSupportFragmentManager()
                            .findFragmentByTag("android:switcher:" + pager.getId() + ":" + currentIndex);
                    // A fragment whose view is null has no list on screen, so the click is
                    // consumed and nothing reloads.
                    if (currentFragment != null && currentFragment instanceof PagedListFragment
                            && currentFragment.getView() != null) {
                        PagedListFragment listFragment = (PagedListFragment) currentFragment;
                        if (listFragment.getItemCount() == 0) {
                            return false;
                        } else {
                            // The spinner replaces the icon until onLoadFinished clears it.
                            // The listener is attached before reset so the reload can report back.
                            refreshItem.setActionView(R.layout.custom_indeterminate_progress_action);
                            listFragment.setLoadListener(PromotionListingActivity.this);
                            listFragment.reset();
                        }
                    }
                    return true;
                }
            });
        }
    }

    /**
     * Clearing the action view brings back the item's plain icon. The null check covers a load
     * that finishes before the menu exists.
     */
    @Override
    public void onLoadFinished() {
        if(refreshItem != null) {
            refreshItem.setActionView(null);
        }
    }

    /**
     * Tab order fixes pager positions: the nearby fragment is position 0 and search is position 1,
     * and these are the indexes the refresh handler puts into the fragment tag.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_tabs);

        tabAdapter = new TabPagerAdapter(this, tabHost, pager);
        tabHost.setup();
        tabAdapter.addTab(tabHost.newTabSpec("sparks")
                .setIndicator(appName), NearbyPromotionFragment.class, null);
        tabAdapter.addTab(tabHost.newTabSpec("search")
                .setIndicator(nearbyTabTitle), SearchPromotionFragment.class, null);

        // Styles each tab indicator. Below API 16 the older setBackgroundDrawable call is used.
        // Below API 14 the indicator's second child is taken as its title TextView, then
        // upper-cased with the English locale and centered in black.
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
        // Swiping between pages is off and the TabHost is disabled before AppUtils.setupTabWidget
        // styles the widget.
        pager.setPagingEnabled(false);
        tabHost.setEnabled(false);
        AppUtils.setupTabWidget(tabWidget);

        // On recreation the tab saved by onSaveInstanceState is selected again. This has to run
        // after both tabs are added, or the tag would match no tab.
        if (savedInstanceState != null) {
            tabHost.setCurrentTabByTag(savedInstanceState.getString("tab"));
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getSupportMenuInflater().inflate(R.menu.menu_refresh, menu);

        // The listener is attached here because the refresh item only exists once the menu has
        // been inflated.
        if (menu.findItem(R.id.menu_refresh) != null) {
            refreshItem = menu.findItem(R.id.menu_refresh);
            setRefreshClickListener();
        }

        return true;
    }

    @Override
    public void onResume() {
        super.onResume();

        // Ads are reloaded on each resume with the coordinates known at that moment, and this
        // activity is handed to the ad layout as its handler.
        adsControlLayout.loadAds(getCoordinates(), AppUtils.getAdsParams((Context) this));
        adsControlLayout.setActivityHandler(this);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString("tab", tabHost.getCurrentTabTag());
    }

    @Override
    public void onStart() {
        super.onStart();

        // Records the screen view each time the activity starts, including when it returns from
        // the background.
        AppUtils.trackScreen(this, "Promotion Listing");
    }

}
