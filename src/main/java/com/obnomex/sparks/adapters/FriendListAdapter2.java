/*
 * Fills a list with one row per InterestGroup, showing name, interest-group text, a profile
 * picture and an optional badge. Rows are recycled through a holder kept in the view's tag. Every
 * bind resets each image first and then starts an ImageLoader display, so a row with no URL keeps
 * the person icon or an empty badge. The list passed in is held directly, so the adapter shows
 * whatever the caller's list currently contains.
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
import com.obnomex.sparks.models.InterestGroup;

import java.util.ArrayList;

public class FriendListAdapter2 extends BaseAdapter{
	
	private ArrayList<InterestGroup> friends = new ArrayList<InterestGroup>();
	private Context context;
	private ImageLoader imageLoader;

	public FriendListAdapter2(Context context, int resource, ArrayList<InterestGroup> items, ListView list) {
		this.context = context;
		// The loader is constructed with the park-list placeholder bitmap, decoded once per
		// adapter.
		imageLoader = new ImageLoader(BitmapFactory.decodeResource(context.getResources(), R.drawable.ic_park_list_placeholder));
		this.friends = items;
	}

	@Override
	public int getCount() {
		return friends.size();
	}

	@Override
	public Object getItem(int position) {
		return friends.get(position);
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}

	
	@Override
	public View getView(int position, View convertView, ViewGroup parent)
	{
		FriendProfileHolder holder;
		// A new row is inflated only when no recycled view is offered; the holder keeps the
		// looked-up children so later binds skip findViewById.
		if (convertView == null) {
			
			LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			convertView = inflater.inflate(R.layout.cell_profile_friend, null);
			holder = new FriendProfileHolder();
			
			holder.picture = (ImageView) convertView.findViewById(R.id.imageViewFriendProfilePict);
			holder.name = (TextView) convertView.findViewById(R.id.textViewFName);
			holder.interests = (TextView) convertView.findViewById(R.id.textViewFInterests);
			holder.badge = (ImageView) convertView.findViewById(R.id.imageViewFriendBadge);
			
			convertView.setTag(holder);
		} else {
			holder = (FriendProfileHolder) convertView.getTag();
		}
		
		InterestGroup group = (InterestGroup)friends.get(position);
		
		holder.name.setText(group.getName());
		holder.interests.setText(group.getInterests());
		// Resetting to the person icon before loading keeps a recycled row from showing the
		// previous group's picture while the new one loads; null or empty URLs leave the icon in
		// place.
		holder.picture.setImageResource(R.drawable.ic_person);
		
		if(group.getImageUrl() != null && !group.getImageUrl().equals(""))
			imageLoader.display(group.getImageUrl(), holder.picture);
		
		// The badge is cleared so a group without a badge URL shows none, even in a recycled row.
		holder.badge.setImageDrawable(null);
		if(group.getBadgeUrl() != null)
			imageLoader.display(group.getBadgeUrl(), holder.badge);
		// This replaces the text set from getInterests above, so the interests view ends up
		// showing getInterestGroups.
		holder.interests.setText(group.getInterestGroups());
		
		return convertView;
	}

	private class FriendProfileHolder {
		
		TextView name;
		TextView interests;
		ImageView picture;
		ImageView badge;
	}

}
