/*
 * Shows help about titles, badges and points as three tabs, each a fragment added through
 * TabPagerAdapter in that order. The selected tab survives recreation: onSaveInstanceState saves
 * its tag under "tab", and the end of onCreate selects it again.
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
import com.obnomex.sparks.R;
import com.obnomex.sparks.adapters.TabPagerAdapter;
import com.obnomex.sparks.fragments.BadgeHelpFragment;
import com.obnomex.sparks.fragments.PointHelpFragment;
import com.obnomex.sparks.fragments.TitleHelpFragment;
import com.obnomex.sparks.generics.TrackedCompatActivity;

import java.util.Locale;

import roboguice.inject.InjectResource;
import roboguice.inject.InjectView;

public class RewardsHelpActivity extends TrackedCompatActivity {

    @InjectView(android.R.id.tabhost)
    private TabHost tabHost;
    @InjectView(R.id.pager)
    private CustomViewPager pager;

    @InjectResource(R.string.sparksTitles)
    private String titlesLabel;
    @InjectResource(R.string.sparksBadges)
    private String badgesLabel;
    @InjectResource(R.string.sparksPoints)
    private String pointsLabel;

    /**
     * Creates and owns the pages behind each tab; tabs are added only in onCreate.
     */
    private TabPagerAdapter tabAdapter;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_generic_tabs);

        tabAdapter = new TabPagerAdapter(this, tabHost, pager);
        tabHost.setup();
        tabAdapter.addTab(tabHost.newTabSpec("title")
                .setIndicator(titlesLabel), TitleHelpFragment.class, null);
        tabAdapter.addTab(tabHost.newTabSpec("badge")
                .setIndicator(badgesLabel), BadgeHelpFragment.class, null);
        tabAdapter.addTab(tabHost.newTabSpec("point")
                .setIndicator(pointsLabel), PointHelpFragment.class, null);

        // Each indicator gets the green background through setBackgroundDrawable on every API
        // level. Below API 14 the indicator's second child is styled as its title: upper case in
        // the English locale, centered, black.
        for (int i = 0; i < tabHost.getTabWidget().getChildCount(); i++) {
            tabHost.getTabWidget().getChildAt(i).setBackgroundDrawable(getResources().getDrawable(R.drawable.tab_indicator_ab_green));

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

        // Runs after all three tabs exist, so the saved tag can match one of them.
        if (savedInstanceState != null) {
            tabHost.setCurrentTabByTag(savedInstanceState.getString("tab"));
        }
    }

    /**
     * Writes the current tab tag that onCreate reads back after recreation.
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString("tab", tabHost.getCurrentTabTag());
    }
}
