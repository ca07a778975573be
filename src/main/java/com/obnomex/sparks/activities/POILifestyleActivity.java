/*
 * Shows place categories in two swipeable tabs, amenities and lifestyle, each backed by its own
 * list fragment. TabPagerAdapter ties the TabHost to the CustomViewPager, and both fragments get
 * the same "extra" bundle from the intent. In onCreate the tabs are added, then styled, and then
 * one is selected. The selected tab's tag is saved in onSaveInstanceState and read back when the
 * screen is recreated.
 */
package com.obnomex.sparks.activities;

import android.os.Build;
import android.os.Bundle;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TabHost;
import android.widget.TextView;

import com.obnomex.customviews.CustomViewPager;
import com.obnomex.helpers.AppUtils;
import com.obnomex.sparks.R;
import com.obnomex.sparks.adapters.TabPagerAdapter;
import com.obnomex.sparks.fragments.AmenitiesListFragment;
import com.obnomex.sparks.fragments.LifestyleListFragment;
import com.obnomex.sparks.generics.TrackedCompatActivity;

import java.util.Locale;

import roboguice.inject.InjectResource;
import roboguice.inject.InjectView;

/**
 * Two tabs of place categories: amenities and lifestyle. The "tab" extra ("amenities" or
 * "lifestyle") picks the tab shown first; the "extra" bundle (park or PCN filter) is handed to both
 * fragments, which pass it on to POIListingActivity.
 */
public class POILifestyleActivity extends TrackedCompatActivity {

    @InjectView(android.R.id.tabhost)
    private TabHost tabHost;
    @InjectView(R.id.pager)
    private CustomViewPager pager;

    @InjectResource(R.string.sparksParksAmenities)
    private String amenitiesLabel;
    @InjectResource(R.string.sparksParksLifestyle)
    private String lifestyleLabel;

    /**
     * Built in onCreate with this activity, the tab host and the pager, so tab changes and page
     * swipes drive each other.
     */
    private TabPagerAdapter tabAdapter;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_generic_tabs);

        // May be null when the caller sends no filter; it is passed to both tabs as it is.
        Bundle extra = getIntent().getBundleExtra("extra");

        tabAdapter = new TabPagerAdapter(this, tabHost, pager);
        // Must run before addTab, because a TabHost found by id has no tab widget or content until
        // setup() is called.
        tabHost.setup();
        tabAdapter.addTab(tabHost.newTabSpec("amenities")
                .setIndicator(amenitiesLabel), AmenitiesListFragment.class, extra);
        tabAdapter.addTab(tabHost.newTabSpec("lifestyle")
                .setIndicator(lifestyleLabel), LifestyleListFragment.class, extra);

        // Restyles every indicator that addTab created, so it has to come after both tabs are
        // added.
        for (int i = 0; i < tabHost.getTabWidget().getChildCount(); i++) {
            // Below API 16 the background is set from a Drawable object; from 16 on it is set from
            // the resource id.
            if (Build.VERSION.SDK_INT < 16) {
                tabHost.getTabWidget().getChildAt(i).setBackgroundDrawable(getResources().getDrawable(R.drawable.tab_indicator_ab_green));
            } else {
                tabHost.getTabWidget().getChildAt(i).setBackgroundResource(R.drawable.tab_indicator_ab_green);
            }
            // Below API 14 the code treats the indicator's second child as its title TextView and
            // restyles it by hand.
            if (Build.VERSION.SDK_INT < 14) {
                ViewGroup tabItem = (ViewGroup) tabHost.getTabWidget().getChildAt(i);
                TextView textView = (TextView) tabItem.getChildAt(1);
                // Locale.ENGLISH keeps the upper-casing the same on any device locale; under a
                // Turkish locale, for example, "i" would otherwise become a dotted capital.
                textView.setText(textView.getText().toString().toUpperCase(Locale.ENGLISH));

                // RelativeLayout params with CENTER_IN_PARENT centre the title within the
                // indicator.
                RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
                lp.addRule(RelativeLayout.CENTER_IN_PARENT);
                textView.setLayoutParams(lp);
                textView.setTextColor(getResources().getColor(R.color.Black));
                textView.setGravity(Gravity.CENTER);
            }
        }

        // A recreated screen keeps its tab; otherwise the caller's "tab" extra is selected.
        if (savedInstanceState != null) {
            // Reads the tag that onSaveInstanceState stored under "tab".
            tabHost.setCurrentTabByTag(savedInstanceState.getString("tab"));
        } else if (getIntent().getStringExtra("tab") != null) {
            tabHost.setCurrentTabByTag(getIntent().getStringExtra("tab"));
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The current tag, "amenities" or "lifestyle", is restored in onCreate.
        outState.putString("tab", tabHost.getCurrentTabTag());
    }

    @Override
    public void onStart() {
        super.onStart();
        // Reports this screen under a fixed name each time it starts.
        AppUtils.trackScreen(this, "POI Lifestyle");
    }
}
