/*
 * Renders a list of Place objects as rows with a name, email, distance, phone, icon and audio
 * marker. Every call inflates a new row and a new holder, so nothing carries over from an earlier
 * position. The icon comes from getWebsite() when that is present. Otherwise getNote() is loaded,
 * but only for places whose getAddress() is one of seven fixed category names.
 */
package com.obnomex.sparks.adapters;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.ListView;
import android.widget.TextView;

import com.obnomex.helpers.AppUtils;
import com.obnomex.helpers.ImageLoader;
import com.obnomex.sparks.R;
import com.obnomex.sparks.models.Place;

import java.util.ArrayList;
import java.util.List;

public class ParkListAdapter extends BaseAdapter {

	private Context context;
	private List<Place> items = new ArrayList<Place>();
	private ImageLoader imageCache;

	public ParkListAdapter(Context context, int resource, List<Place> objects,
			ListView listView) {
		super();
		this.context = context;

		this.imageCache = new ImageLoader(BitmapFactory.decodeResource(
				context.getResources(), R.drawable.ic_park_list_placeholder));
		this.items = objects;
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

		LayoutInflater inflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		row = inflater.inflate(R.layout.cell_npark_poi, null);
		ParkListHolder holder = new ParkListHolder();
		holder.nameView = (TextView) row
				.findViewById(R.id.textViewPOINameListing);
		holder.parentView = (TextView) row
				.findViewById(R.id.textViewPOIParentName);
		holder.distanceView = (TextView) row
				.findViewById(R.id.textViewPOIDistanceListing);
		holder.dateView = (TextView) row.findViewById(R.id.textViewPOIDate);
		holder.iconView = (ImageView) row
				.findViewById(R.id.imageViewParkIcon);
		holder.audioIcon = (ImageView) row.findViewById(R.id.imgAudio);

		Place poi = items.get(position);
		// The audio marker is shown when isSelected() is true and removed from the layout (GONE)
		// otherwise.
		if (poi.isSelected())
			holder.audioIcon.setVisibility(View.VISIBLE);
		else
			holder.audioIcon.setVisibility(View.GONE);

		holder.nameView.setText(poi.getName());
		if (poi.hasEmail()) {
			holder.parentView.setText(poi.getEmail());
			AppUtils.showView(holder.parentView);
		} else {
			AppUtils.hideView(holder.parentView);
		}

		String note = poi.getAddress();
		// A null address becomes "" so the category comparisons below can call equals safely on
		// note.
		if (note == null) {
			note = "";
		}
		// A website image fills the icon with CENTER_CROP. A note image is centered instead and
		// fetched through downloadAsync, with both size arguments set to 0.
		if (poi.getWebsite() != null && !poi.getWebsite().equals("")) {
			holder.iconView.setScaleType(ScaleType.CENTER_CROP);
			imageCache.display(poi.getWebsite(), holder.iconView);
		} else if (poi.getNote() != null && !poi.getNote().equals("")) {
			holder.iconView.setScaleType(ScaleType.CENTER);
			// For any other address, a non-empty note changes only the icon's scale type and
			// leaves its image as inflated.
			if (note.equals("NParks Toilet") || note.equals("NParks BBQ Pit")
					|| note.equals("NParks Water Points")
					|| note.equals("NParks Shelter")
					|| note.equals("NParks Carpark")
					|| note.equals("NParks Bicycle Service Shop")
					|| note.equals("NParks Bicycle Rental Shop")) {
				if (poi.getNote() != null && !poi.getNote().equals(""))
					imageCache.downloadAsync(poi.getNote(), holder.iconView, 0,
							0);
			}

		}

		// The distance shows only when 0 < distance < 100000: a distance of 250 shows
		// getDistanceText(), while 0, negative values and 100000 or more hide the view.
		if (poi.getDistance() > 0) {
			if (poi.getDistance() >= 100000) {
				AppUtils.hideView(holder.distanceView);
			} else {
				AppUtils.showView(holder.distanceView);
				holder.distanceView.setText(poi.getDistanceText());
			}
		} else {
			AppUtils.hideView(holder.distanceView);
		}

		// The phone number goes in the date view and appears only when AppUtils.isEmpty reports it
		// non-empty.
		if (!AppUtils.isEmpty(poi.getPhone())) {
			holder.dateView.setVisibility(View.VISIBLE);
			holder.dateView.setText(poi.getPhone());
		} else {
			holder.dateView.setVisibility(View.GONE);
		}
		return row;
	}

	private class ParkListHolder {
		ImageView iconView;
		TextView nameView;
		TextView parentView;
		TextView distanceView;
		TextView dateView;
		ImageView audioIcon;
	}

}
