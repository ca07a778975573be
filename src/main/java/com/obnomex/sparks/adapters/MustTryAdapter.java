/*
 * Binds places to rows of two layouts: type 0 is an item cell with an icon, name, distance, email
 * and a count, and type 1 is a header that shows only the name. The layout follows
 * getItemViewType(position), and getPoi(position) supplies the Place. The type is stored in the
 * holder so that a recycled row is filled according to the layout it was built with.
 */
package com.obnomex.sparks.adapters;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.obnomex.helpers.ImageLoader;
import com.obnomex.sparks.R;
import com.obnomex.sparks.models.Place;
import com.obnomex.sparks.models.Venue;

public class MustTryAdapter extends PoiListAdapter {
	
	private ImageLoader imageCache;

	public MustTryAdapter(Context context, ListView listView) {
		super(context, listView);
		
		imageCache = new ImageLoader(BitmapFactory.decodeResource(context.getResources(), R.drawable.ic_park_list_placeholder));
	}
	
	@Override
	public View getView(int position, View row, ViewGroup parent) {
		int type = getItemViewType(position);
		MustTryHolder holder = null;
		
		if(row == null) {
			holder = new MustTryHolder();
			
			// Only the views of the chosen layout are looked up, so a header holder leaves the
			// item fields null; this is why binding switches on holder.viewType.
			switch(type) {
			case 0:
				row = inflater.inflate(R.layout.cell_must_try, null);
				holder.titleView = (TextView) row.findViewById(R.id.textViewPOINameListing);
				holder.iconView = (ImageView) row.findViewById(R.id.imageViewParkIcon);
				holder.distanceView = (TextView) row.findViewById(R.id.textViewPOIDistanceListing);
				holder.parentView = (TextView) row.findViewById(R.id.textViewPOIParentName);
				holder.likeView = (TextView) row.findViewById(R.id.textViewLike);
				holder.viewType = type;
				break;
				
			case 1:
				row = inflater.inflate(R.layout.cell_header, null);
				holder.titleView = (TextView) row.findViewById(R.id.textViewHeaderName);
				holder.viewType = type;
				break;
			}
			row.setTag(holder);
		}
		else {
			holder = (MustTryHolder) row.getTag();
		}
		
		Place poi = getPoi(position);
		
		// With no Place for this position, the row is returned as inflated or recycled, with no
		// new content.
		if(poi != null) {
			switch(holder.viewType) {
			case 0:
				// The placeholder goes first so a recycled row never keeps an old icon; the remote
				// image replaces it only when getWebsite() is non-empty.
				holder.iconView.setImageResource(R.drawable.ic_park_list_placeholder);
				if(poi.getWebsite() != null && !poi.getWebsite().equals(""))
					imageCache.display(poi.getWebsite(), holder.iconView);
				if(poi.hasEmail())
					holder.parentView.setText(poi.getEmail());
				else
					holder.parentView.setText("");
				holder.titleView.setText(poi.getName());
				holder.distanceView.setText(poi.getDistanceText());
				// Only a Venue has a capacity to show, so a capacity of 12 shows "12". Other
				// places get an empty string, which clears any recycled text.
				if(poi instanceof Venue ) {
					Venue v = (Venue) poi;
					holder.likeView.setText(String.valueOf(v.getCapacity()));
				} else {
					holder.likeView.setText("");
				}
				
				break;
				
			case 1:
				holder.titleView.setText(poi.getName());
				break;
			}
		}
		
		return row;
	}
	
	
	private class MustTryHolder {
		public int viewType;
		TextView titleView;
		ImageView iconView;
		TextView distanceView;
		TextView parentView;
		TextView likeView;
	}
	
	

}
