/*
 * Shows a grid of images from a list of URLs. Each cell inflates the layout chosen by the caller
 * and loads its URL into that layout's R.id.image view.
 */
package com.obnomex.sparks.adapters;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.obnomex.helpers.ImageLoader;
import com.obnomex.sparks.R;

import java.util.ArrayList;
import java.util.List;

public class ImageGridAdapter extends BaseAdapter {

    private List<String> urls = new ArrayList<String>();
    private Context context;
    private int layoutId;
    private ImageLoader imageLoader;

    /**
     * lId is the layout resource inflated for every cell; it must contain an ImageView with id
     * image for loading to work.
     */
    public ImageGridAdapter(Context context, List<String> imgs, int lId){
        super();
        this.context = context;
        this.urls = imgs;
        this.layoutId = lId;
        this.imageLoader = new ImageLoader(BitmapFactory.decodeResource(context.getResources(), R.drawable.ic_park_list_placeholder));
    }

    @Override
    public int getCount() {
        return urls.size();
    }

    @Override
    public Object getItem(int position) {
        return null;
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {

        // A new view is inflated on every call and convertView is ignored, so no cell state
        // carries over between positions, at the cost of one inflation per bind.
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View view = inflater.inflate(layoutId, null);

        ImageView imageView = (ImageView) view.findViewById(R.id.image);

        // Empty strings are skipped, leaving whatever image the layout itself defines.
        if(urls.get(position).length() > 0)
            imageLoader.display(urls.get(position), imageView);


        return view;
    }
}
