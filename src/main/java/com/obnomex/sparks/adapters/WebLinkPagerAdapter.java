/*
 * Backs a ViewPager with prebuilt pages whose R.id.linearLayout, when tapped, opens either a park
 * detail screen or a web page. The ids and types lists run parallel to the pages by position. Type
 * "Park" sends the id as an integer to ParkDetailActivity. Any other type, or a null types list,
 * sends the id to WebActivity as a URL. destroyItem leaves pages attached to the pager, and no
 * state is saved.
 */
package com.obnomex.sparks.adapters;

import android.content.Context;
import android.content.Intent;
import android.os.Parcelable;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.LinearLayout;

import com.obnomex.helpers.AppUtils;
import com.obnomex.sparks.R;
import com.obnomex.sparks.activities.ParkDetailActivity;
import com.obnomex.sparks.activities.WebActivity;

import java.util.ArrayList;
import java.util.List;

public class WebLinkPagerAdapter extends PagerAdapter{
	
	private List<View> pages;
	private Context context;
    private List<String> ids = new ArrayList<String>();
    private List<String> types = new ArrayList<String>();
	
	public WebLinkPagerAdapter(List<View> pages,Context context, List<String> ids, List<String> types) {
		super();
		this.pages = pages;
		this.context = context;
        this.ids = ids;
        this.types = types;
	}
	
	@Override
	public void destroyItem(View arg0, int arg1, Object arg2) {}
	
	@Override
	public void finishUpdate(View arg0) {}
	
	@Override
	public int getCount() {
		return pages != null ? pages.size() : 0;
	}
	
	/**
	 * The click listener is reattached on each instantiation and captures position as final. For
	 * example, type "Park" with id "7" starts ParkDetailActivity with the int extra id 7, while a
	 * non-numeric id makes Integer.parseInt throw NumberFormatException.
	 */
	@Override
	public Object instantiateItem(View arg0, final int position) {
		((ViewPager) arg0).addView(pages.get(position), 0);
        ((LinearLayout)pages.get(position).findViewById(R.id.linearLayout)).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if(types != null)
                    if(types.get(position).equals("Park")){
                        Intent intent = new Intent(context, ParkDetailActivity.class);
                        intent.putExtra("id", Integer.parseInt(ids.get(position)));
                        context.startActivity(intent);
                    }else
                        openWebsite(ids.get(position));
                else
                    openWebsite(ids.get(position));
            }
        });
		return pages.get(position);
	}
	
	@Override
	public boolean isViewFromObject(View arg0, Object arg1) {
		// Pages are their own keys, so identity comparison is enough.
		return arg0 == arg1;
	}
	
	@Override
	public void restoreState(Parcelable arg0, ClassLoader arg1) {}
	
	@Override
	public Parcelable saveState() {
		return null;
	}
	
	@Override
	public void startUpdate(View arg0) {}

    /**
     * A null URL shows the sparksNoWebsite alert instead of starting WebActivity; any non-null
     * value, even an empty one, is passed on under the "url" extra.
     */
    private void openWebsite(String url)
    {
        if(url != null){
            Intent intent = new Intent(context,WebActivity.class);
            intent.putExtra("url", url);
            context.startActivity(intent);
        }else{
            AppUtils.showAlert(context, null, context.getString(R.string.sparksNoWebsite));
        }
    }
}
