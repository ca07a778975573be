/*
 * Couples a TabHost with a CustomViewPager so both stay on the same index: selecting a tab moves
 * the pager, and swiping the pager selects the tab. Each tab holds only an empty placeholder view.
 * The pager shows a Fragment built from the class and arguments recorded by addTab. Tabs and pages
 * match by position, so tabs must be added in page order.
 */
package com.obnomex.sparks.adapters;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TabHost;
import android.widget.TabWidget;

import com.obnomex.customviews.CustomViewPager;

import java.util.ArrayList;

public class TabPagerAdapter extends FragmentPagerAdapter implements TabHost.OnTabChangeListener, ViewPager.OnPageChangeListener {

    /**
     * Holds what getItem needs to build a page, the Fragment class and its arguments, along with
     * the tab's tag.
     */
    static final class TabInfo {
        private final String tag;
        private final Class<?> tabClass;
        private final Bundle args;

        TabInfo(String tag, Class<?> tabClass, Bundle args) {
            this.tag = tag;
            this.tabClass = tabClass;
            this.args = args;
        }
    }

    /**
     * Supplies zero-size views as tab content, since the visible content comes from the pager.
     */
    static class EmptyTabContentFactory implements TabHost.TabContentFactory {
        private final Context context;

        public EmptyTabContentFactory(Context context) {
            this.context = context;
        }

        @Override
        public View createTabContent(String tag) {
            View v = new View(context);
            v.setMinimumWidth(0);
            v.setMinimumHeight(0);
            return v;
        }
    }

    private final Context context;
    private final TabHost tabHost;
    private final CustomViewPager viewPager;
    private final ArrayList<TabInfo> tabs = new ArrayList<>();

    /**
     * Registers itself as the pager's adapter and as the listener on both widgets, so the instance
     * must exist before tabs are added.
     */
    public TabPagerAdapter(FragmentActivity activity, TabHost tabHost, CustomViewPager viewPager) {
        super(activity.getSupportFragmentManager());
        this.context = activity;
        this.tabHost = tabHost;
        this.viewPager = viewPager;
        this.tabHost.setOnTabChangedListener(this);
        this.viewPager.setAdapter(this);
        this.viewPager.setOnPageChangeListener(this);

    }

    @Override
    public Fragment getItem(int position) {
        TabInfo info = tabs.get(position);
        // A new Fragment of the recorded class is created by name, with the stored Bundle as its
        // arguments.
        return Fragment.instantiate(context, info.tabClass.getName(), info.args);
    }

    public void clearTabs() {
        tabs.clear();

        if (tabHost != null) {
            tabHost.clearAllTabs();
        }

        // Notifying after clearing lets the pager drop its pages to match the empty tab list.
        notifyDataSetChanged();
    }

    public void addTab(TabHost.TabSpec tabSpec, Class<?> clss, Bundle args) {

        // Content must be set before TabHost.addTab, which throws for a spec without a way to
        // create its content.
        tabSpec.setContent(new EmptyTabContentFactory(context));
        String tag = tabSpec.getTag();

        TabInfo info = new TabInfo(tag, clss, args);
        tabs.add(info);

        // The pager learns of the new page before the tab is added. If adding the tab selects it
        // and onTabChanged moves the pager, the index is already within the count.
        if (tabHost != null) {
            notifyDataSetChanged();
            tabHost.addTab(tabSpec);
        }

    }

    @Override
    public int getCount() {
        return tabs.size();
    }

    @Override
    public void onPageScrolled(int position, float positionOffset,
                               int positionOffsetPixels) {

    }

    @Override
    public void onPageSelected(int position) {
        TabWidget widget = tabHost.getTabWidget();
        int oldFocusability = widget.getDescendantFocusability();
        // Blocks focus from moving into the tab widget while the tab is switched, then restores
        // the previous setting.
        widget.setDescendantFocusability(ViewGroup.FOCUS_BLOCK_DESCENDANTS);
        tabHost.setCurrentTab(position);
        widget.setDescendantFocusability(oldFocusability);

    }

    @Override
    public void onPageScrollStateChanged(int state) {

    }

    @Override
    public void onTabChanged(String tabId) {

        // Maps a tab change to the pager by position, not by the tabId string.
        int position = tabHost.getCurrentTab();
        viewPager.setCurrentItem(position);

    }

}
