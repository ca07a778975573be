/*
 * Lists Coupon objects as interest-group rows: name, a secondary line taken from getEmail, a
 * distance or code, an optional picture and a member count. Rows are recycled through a holder
 * kept in the tag, and every field is rewritten on each bind. Pictures are loaded from getWebsite
 * through an ImageLoader. The count line combines a formatted number with a plural resource chosen
 * from the same stock value.
 */
package com.obnomex.sparks.adapters;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.BitmapFactory;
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
import com.obnomex.sparks.models.Coupon;

import java.util.ArrayList;
import java.util.List;

public class InterestGroupAdapter extends BaseAdapter{

	private Context context;
	private List<Coupon> groups = new ArrayList<Coupon>();
	private ImageLoader imageLoader;
	private Resources resources;

	
	public InterestGroupAdapter(Context context, int resource, List<Coupon> groups, ListView list) {

		this.resources = context.getResources();
		this.imageLoader = new ImageLoader(BitmapFactory.decodeResource(context.getResources(), R.drawable.ic_park_list_placeholder));
		this.groups = groups;
		this.context = context;
	}

	@Override
	public int getCount() {
		return groups.size();
	}

	@Override
	public Coupon getItem(int position) {
		return groups.get(position);
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}


	@Override
	public View getView(int position, View convertView, ViewGroup parent)
	{
		GroupHolder holder;
		if (convertView == null) {
			
			holder = new GroupHolder();
			LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			convertView = inflater.inflate(R.layout.cell_interest_group, null);
			holder.name = (TextView) convertView.findViewById(R.id.textViewIGroupNameListing);
			holder.parentName = (TextView) convertView.findViewById(R.id.textViewIGroupParentName);
			holder.distance = (TextView) convertView.findViewById(R.id.textViewIGroupDistanceListing);
            holder.memberCount = (TextView)convertView.findViewById(R.id.textViewMemberCount);
			holder.picture = (ImageView) convertView.findViewById(R.id.imageViewIGroup);
			
			convertView.setTag(holder);
		} else {
			holder = (GroupHolder) convertView.getTag();
		}
		
		Coupon coupon = (Coupon)groups.get(position);
		
		holder.name.setText(coupon.getName());
		holder.parentName.setText(coupon.getEmail());
		
		// Order of choice: a positive distance shows its text, otherwise a non-null code,
		// otherwise the view is blanked so a recycled row loses its old text. A distance of 0 or
		// less never shows.
		if(coupon.getDistance() > 0)
			holder.distance.setText(coupon.getDistanceText());
		else if(coupon.getCode()!=null)
			holder.distance.setText(coupon.getCode());
		else
			holder.distance.setText("");
		
		// Visibility is reset first because a recycled row may have been set to GONE by an earlier
		// coupon without a picture.
		holder.picture.setVisibility(View.VISIBLE);
		if(coupon.getWebsite() != null && !coupon.getWebsite().equals(""))
			imageLoader.display(coupon.getWebsite(), holder.picture);
		else
			holder.picture.setVisibility(View.GONE);

        // getStock drives both parts; with a stock of 1, the plural rule for one picks the
        // singular form of R.plurals.member, placed after the AppUtils.formatNumber text with a
        // space between.
        String memberCount = AppUtils.formatNumber(coupon.getStock());
        String member = resources.getQuantityString(R.plurals.member, coupon.getStock());

        holder.memberCount.setText(memberCount + " " + member);


		return convertView;
	}

	private class GroupHolder {

		TextView name;
		TextView parentName;
		TextView distance;
		ImageView picture;
        TextView memberCount;
	}
}
