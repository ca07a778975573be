/*
 * Backs a ViewPager with a fixed list of prebuilt page views and makes each page tappable. The
 * views, ids and types lists run in parallel and are indexed by page position. When a page is
 * instantiated it is added to the pager, and its R.id.linearLayout gets a click listener. On a
 * click, the type at that position picks a detail screen that receives the id as an integer.
 * Otherwise the id is treated as a web address for WebActivity. Pages are removed by position in
 * destroyItem, and no pager state is saved or restored.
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
import com.obnomex.sparks.activities.HeritageTreeDetailsActivity;
import com.obnomex.sparks.activities.PCNDetailsActivity;
import com.obnomex.sparks.activities.ParkDetailActivity;
import com.obnomex.sparks.activities.WebActivity;

import java.util.ArrayList;
import java.util.List;

public class DetailPagerAdapter extends PagerAdapter{

    private List<View> views;
    private Context context;
    private List<String> ids = new ArrayList<String>();
    private List<String> types = new ArrayList<String>();

    public DetailPagerAdapter(List<View> views, Context context, List<String> ids, List<String> types) {
        super();
        this.views = views;
        this.context = context;
        this.ids = ids;
        this.types = types;
    }

    @Override
    public void destroyItem(View arg0, int arg1, Object arg2) {
        ((ViewPager) arg0).removeView(views.get(arg1));
    }

    @Override
    public void finishUpdate(View arg0) {}

    @Override
    public int getCount() {
        return views != null ? views.size() : 0;
    }

    /**
     * The listener is attached each time the page is instantiated, so a page that is destroyed and
     * rebuilt gets a fresh one; position is captured as final for use when the click happens.
     */
    @Override
    public Object instantiateItem(View arg0, final int position) {
        ((ViewPager) arg0).addView(views.get(position), 0);
        ((LinearLayout)views.get(position).findViewById(R.id.linearLayout)).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if(types != null)
                    if(types.get(position).equals("Park")){
                        Intent intent = new Intent(context, ParkDetailActivity.class);
                        intent.putExtra("id", Integer.parseInt(ids.get(position)));
                        context.startActivity(intent);
                    }
                    else if(types.get(position).equals("PCN")){
                        Intent intent = new Intent(context, PCNDetailsActivity.class);
                        intent.putExtra("id", Integer.parseInt(ids.get(position)));
                        context.startActivity(intent);
                    }
                    else if(types.get(position).equals("Heritage Trees")){
                        Intent intent = new Intent(context, HeritageTreeDetailsActivity.class);
                        intent.putExtra("id", Integer.parseInt(ids.get(position)));
                        context.startActivity(intent);
                    }else
                        openWebsite(ids.get(position));
                else
                    openWebsite(ids.get(position));
            }
        });
        return views.get(position);
    }

    @Override
    public boolean isViewFromObject(View arg0, Object arg1) {
        // instantiateItem returns the page view itself as its key, so identity comparison is
        // enough to match a page to its key.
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
     * Opens the URL in WebActivity under the extra "url"; a null URL instead shows an untitled
     * alert with the sparksNoWebsite string.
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
