/*
 * Binds a list of JsonPlace items to cells with an icon, a name and a distance, reusing recycled
 * rows through a holder kept in the view tag. The loader's default bitmap comes from
 * pcn_list_default, while each bind first sets ic_park_list_placeholder before any remote icon is
 * loaded from getWebsite().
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
import com.obnomex.sparks.models.JsonPlace;
import com.obnomex.sparks.models.Place;

import java.util.ArrayList;

public class ParkCellAdapter extends BaseAdapter {
	
	private Context context;	
	/**
	 * The constructor replaces this with the caller's list, which getCount, getItem and getView
	 * read directly.
	 */
	private ArrayList<JsonPlace> items = new ArrayList<JsonPlace>();
	private ImageLoader imageCache;
	
	public ParkCellAdapter(Context context, int resource,
			ArrayList<JsonPlace> objects, ListView listView) {
		super();
		this.imageCache = new ImageLoader(BitmapFactory.decodeResource(context.getResources(), R.drawable.pcn_list_default));	
		items = objects;
		this.context = context;
	}

	@Override
	public int getCount() {
		return items.size();
	}

	@Override
	public Object getItem(int position) {
		return items.get(position);
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}

	@Override
	public View getView(int position, View row, ViewGroup parent) {
		
		ParkCellHolder holder = null;
		// The row is inflated and its views looked up only when there is no row to recycle.
		if(row == null) {
			LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			row = inflater.inflate(R.layout.cell_npark_poi, null);
			holder = new ParkCellHolder();
			holder.iconView = (ImageView) row.findViewById(R.id.imageViewParkIcon);
			holder.nameView = (TextView) row.findViewById(R.id.textViewPOINameListing);
			holder.distanceView = (TextView) row.findViewById(R.id.textViewPOIDistanceListing);
			row.setTag(holder);
		}
		else {
			holder = (ParkCellHolder) row.getTag();
		}
		
		Place poi = items.get(position);
		holder.iconView.setImageResource(R.drawable.ic_park_list_placeholder);
		if(poi.getWebsite() != null && !poi.getWebsite().equals(""))
			imageCache.display(poi.getWebsite(), holder.iconView);
		// The name and distance are written only when present (a non-null name, a distance of 0 or
		// more); otherwise each view keeps its current text.
		if(poi.getName() != null) {
			holder.nameView.setText(poi.getName());
		}
		if(poi.getDistance() >=0) {
			holder.distanceView.setText(poi.getDistanceText());
		}
		
		return row;
	}
	
	private class ParkCellHolder {
		ImageView iconView;
		TextView nameView;
		TextView distanceView;
	}

}
