/*
 * Pages a fixed list of prebuilt views in a ViewPager, with no click handling and no saved state.
 */
package com.obnomex.sparks.adapters;

import android.os.Parcelable;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;

import java.util.List;

public class ViewListPagerAdapter extends PagerAdapter{
	
	private List<View> views;

	
	public ViewListPagerAdapter(List<View> views) {
		
		this.views = views;
	}

	@Override
	public void destroyItem(View arg0, int arg1, Object arg2)
	{
		 ((ViewPager) arg0).removeView(views.get(arg1));
		
	}

	@Override
	public void finishUpdate(View arg0)
	{
		
		
	}

	@Override
	public int getCount()
	{		
		// A null list yields an empty pager rather than an exception.
		return views!= null ? views.size() : 0;
	}

	/**
	 * Adds the page's view to the pager and returns that same view as the key, which
	 * isViewFromObject matches by identity; destroyItem removes it by the same position.
	 */
	@Override
	public Object instantiateItem(View arg0, int arg1)
	{
		 ((ViewPager) arg0).addView(views.get(arg1), 0);
	       
	        return views.get(arg1);
	}

	@Override
	public boolean isViewFromObject(View arg0, Object arg1)
	{	
		return arg0 == arg1;
	}

	@Override
	public void restoreState(Parcelable arg0, ClassLoader arg1)
	{
	
		
	}

	@Override
	public Parcelable saveState()
	{	
		return null;
	}

	@Override
	public void startUpdate(View arg0)
	{	
		
	}

}
