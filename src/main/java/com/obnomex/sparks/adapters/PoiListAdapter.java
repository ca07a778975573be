/*
 * Shows Place objects in a ListView with section headers. Headers are stored as Place instances
 * named after the header, and their indexes are kept in headerPositions. addPoi and addHeader only
 * append, and clear empties both collections, so the recorded header indexes stay aligned with
 * pois; each of these methods calls notifyDataSetChanged itself. getView chooses cell_npark_poi or
 * cell_header by view type and records that type in the holder. Entries get their icon, name and
 * distance filled in, while headers get only their name.
 */
package com.obnomex.sparks.adapters;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.obnomex.helpers.ImageLoader;
import com.obnomex.sparks.R;
import com.obnomex.sparks.models.Place;

import java.util.ArrayList;
import java.util.TreeSet;

/**
 * Adapter for displaying a list of POIs with section headers
 *
 */
public class PoiListAdapter extends BaseAdapter {

    private ArrayList<Place> pois = new ArrayList<Place>();
    private TreeSet<Integer> headerPositions = new TreeSet<Integer>();
    protected LayoutInflater inflater;
    private ImageLoader imageLoader;

    public PoiListAdapter(Context context, ListView listView) {
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        // Entry icons start as the park placeholder set in getView, and the loader is given the
        // same placeholder bitmap.
        imageLoader = new ImageLoader(BitmapFactory.decodeResource(context.getResources(), R.drawable.ic_park_list_placeholder));
    }

    public Place getPoi(int position) {
        return pois.get(position);
    }

    public void clear() {
        pois.clear();
        // Both collections are cleared together so that stale header indexes cannot mark rows
        // added later.
        headerPositions.clear();
        notifyDataSetChanged();
    }

    public void addPoi(Place item) {
        this.pois.add(item);
        notifyDataSetChanged();
    }

    public void addHeader(String headerName) {
        // Headers reuse Place with zeroed numbers so that pois can hold both kinds of row; only
        // the name is read when binding a header.
        Place header = new Place(0, headerName, 0, 0, 0);
        pois.add(header);

        headerPositions.add(pois.size() - 1);
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return pois.size();
    }

    @Override
    public Object getItem(int position) {
        return getPoi(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public int getItemViewType(int position) {
        // 1 marks a header and 0 an entry, matching the two cases in getView and the count of 2 in
        // getViewTypeCount.
        return (headerPositions.contains(position) ? 1 : 0);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        PoiHolder h = null;
        int type = getItemViewType(position);
        if (convertView == null) {
            h = new PoiHolder();

            switch (type) {
                case 0:
                    convertView = inflater.inflate(R.layout.cell_npark_poi, null);
                    h.nameView = (TextView) convertView.findViewById(R.id.textViewPOINameListing);
                    h.iconView = (ImageView) convertView.findViewById(R.id.imageViewParkIcon);
                    h.distanceView = (TextView) convertView.findViewById(R.id.textViewPOIDistanceListing);
                    // The type is stored so that binding below uses the layout this view was
                    // actually inflated with.
                    h.viewType = type;
                    break;
                case 1:
                    convertView = inflater.inflate(R.layout.cell_header, null);
                    h.nameView = (TextView) convertView.findViewById(R.id.textViewHeaderName);
                    h.viewType = type;
                    break;
            }
            convertView.setTag(h);
        } else {
            h = (PoiHolder) convertView.getTag();
        }

        Place place = pois.get(position);
        if (place != null) {
            switch (h.viewType) {
                case 0:
                    // Reset to the placeholder before loading so a recycled row never keeps
                    // another place's icon. The website value is passed to imageLoader.display as
                    // the image address, and a null or empty value leaves the placeholder.
                    h.iconView.setImageResource(R.drawable.ic_park_list_placeholder);
                    if (place.getWebsite() != null && !place.getWebsite().equals("")) {
                        imageLoader.display(place.getWebsite(), h.iconView);
                    }
                    if (place.getName() != null) {
                        h.nameView.setText(place.getName());
                    }
                    // A negative distance leaves the distance text unchanged; zero or more is
                    // shown through getDistanceText.
                    if (place.getDistance() >= 0) {
                        h.distanceView.setText(place.getDistanceText());
                    }
                    break;
                case 1:
                    // The nameView check covers a cell_header layout that lacks
                    // textViewHeaderName.
                    if (place.getName() != null && h.nameView != null) {
                        h.nameView.setText(place.getName());
                    }
                    break;
            }
        }

        return convertView;
    }

    @Override
    public int getViewTypeCount() {
        return 2;
    }

    private class PoiHolder {
        TextView nameView;
        ImageView iconView;
        TextView distanceView;
        public int viewType;
    }
}
