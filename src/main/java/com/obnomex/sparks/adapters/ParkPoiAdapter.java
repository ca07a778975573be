/*
 * Lists Place points of interest with an italic name, an optional email line, an icon and an
 * optional distance. Rows reuse a holder kept in the tag. Each optional field is shown or hidden
 * explicitly on every bind rather than left in the recycled row's earlier state. Icons come
 * through an ImageLoader built with the park-list placeholder bitmap.
 */
package com.obnomex.sparks.adapters;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.graphics.Typeface;
import android.text.SpannableString;
import android.text.style.StyleSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.obnomex.helpers.AppUtils;
import com.obnomex.helpers.ImageLoader;
import com.obnomex.sparks.R;
import com.obnomex.sparks.models.Place;

import java.util.ArrayList;
import java.util.List;

public class ParkPoiAdapter extends BaseAdapter{

	private Context context;
	private List<Place> items = new ArrayList<Place>();
	private ImageLoader imageLoader;

	public ParkPoiAdapter(Context context, int resource, List<Place> items, ListView list) {

		this.context = context;
		imageLoader = new ImageLoader(BitmapFactory.decodeResource(context.getResources(), R.drawable.ic_park_list_placeholder));
		this.items = items;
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
	public View getView(int position, View convertView, ViewGroup parent)
	{
		PoiHolder holder;
		if (convertView == null) {

			LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			convertView = inflater.inflate(R.layout.cell_npark_poi, null);
			holder = new PoiHolder();

			holder.name = (TextView) convertView.findViewById(R.id.textViewPOINameListing);
			holder.parentName = (TextView) convertView.findViewById(R.id.textViewPOIParentName);
			holder.distance = (TextView) convertView.findViewById(R.id.textViewPOIDistanceListing);
			holder.imageView = (ImageView) convertView.findViewById(R.id.imageViewParkIcon);

			convertView.setTag(holder);
		} else {
			holder = (PoiHolder) convertView.getTag();
		}

		Place poi = (Place)items.get(position);
		// The StyleSpan runs from index 0 to the name's length, so the whole name is italic; a
		// name of "Lake" gets a span over 0 to 4.
		SpannableString content = new SpannableString(poi.getName());
		content.setSpan(new StyleSpan(Typeface.ITALIC), 0, poi.getName().length(), 0);

		holder.name.setText(content);

		// The email line is shown only when hasEmail is true and hidden otherwise, so a recycled
		// row never keeps another place's email.
		if(poi.hasEmail()){

            holder.parentName.setText(poi.getEmail());
            AppUtils.showView(holder.parentName);
        }else
            AppUtils.hideView(holder.parentName);

		// The icon is loaded from the getWebsite() value. Null or empty values skip loading and show the placeholder.
		if(poi.getWebsite() != null && !poi.getWebsite().equals(""))
			imageLoader.display(poi.getWebsite(), holder.imageView);
		else
			holder.imageView.setImageResource(R.drawable.ic_park_list_placeholder);

		// Only a positive distance is shown; 0 or less hides the view.
		if(poi.getDistance() > 0)
		{
			AppUtils.showView(holder.distance);
			holder.distance.setText(poi.getDistanceText());
		}
		else
			AppUtils.hideView(holder.distance);
		return convertView;
	}

	private class PoiHolder {

		TextView name;
		TextView parentName;
		TextView distance;
		ImageView imageView;
	}
}
