/*
 * Lists search results as rows that offer to add each InterestGroup as a friend. Each row shows
 * picture, name, interests (hidden when empty), interest groups and a gender-specific add icon. A
 * request status decides whether the add button or a "sent" label appears. Tapping add hands the
 * row's group to the AddListener registered through setListener; no request is sent from here.
 * Rows are recycled through a holder kept in the tag, so every bind resets visibility and
 * listeners.
 */
package com.obnomex.sparks.adapters;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.obnomex.helpers.AppUtils;
import com.obnomex.helpers.ImageLoader;
import com.obnomex.sparks.R;
import com.obnomex.sparks.models.InterestGroup;

import java.util.ArrayList;

public class FriendSearchAdapter extends BaseAdapter{

	private Context context;
	private ArrayList<InterestGroup> friends = new ArrayList<InterestGroup>();

	private AddListener listener;
	private ImageLoader imageLoader;

	public FriendSearchAdapter(Context context, int resource, ArrayList<InterestGroup> items, ListView list) {
		this.imageLoader = new ImageLoader(BitmapFactory.decodeResource(context.getResources(), R.drawable.ic_park_list_placeholder));
		this.friends = items;
		this.context = context;
	}

	/**
	 * Can be called before or after rows are shown, since each click reads this field when it
	 * happens.
	 */
	public void setListener(AddListener listener)
	{
		this.listener = listener;
	}

	@Override
	public int getCount() {
		return friends.size();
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
	public View getView(int position, View convertView, ViewGroup parent)
	{
		FriendCellHolder holder;
		if (convertView == null) {

			LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			convertView = inflater.inflate(R.layout.cell_add_friend, null);
			holder = new FriendCellHolder();

			holder.picture = (ImageView) convertView.findViewById(R.id.imageViewFriendProfilePict);
			holder.name = (TextView) convertView.findViewById(R.id.textViewFName);
			holder.interests = (TextView) convertView.findViewById(R.id.textViewFInterests);
			holder.interestGroups = (TextView) convertView.findViewById(R.id.textViewFInterestGroups);
            holder.addButton = (ImageButton) convertView.findViewById(R.id.imageButtonAdd);
            holder.status = (TextView) convertView.findViewById(R.id.textViewStatus);

			convertView.setTag(holder);
		} else {
			holder = (FriendCellHolder) convertView.getTag();
		}

		// Declared final so the click listener below keeps the group of this bind, not that of a
		// later reuse of the row.
		final InterestGroup group = (InterestGroup)friends.get(position);
        holder.picture.setImageResource(R.drawable.ic_person);
		if(group.getImageUrl() != null && !group.getImageUrl().equals("")){
			imageLoader.display(group.getImageUrl(), holder.picture);
		}
		holder.name.setText(group.getName());

        if(AppUtils.isEmpty(group.getInterests()))
            AppUtils.hideView(holder.interests);
        else{
            holder.interests.setText(group.getInterests());
            AppUtils.showView(holder.interests);
        }
		holder.interestGroups.setText(group.getInterestGroups());

        // Only "m", in either case, gives the male icon; any other value, including an empty
        // string, gives the female one.
        if(group.getGender().equalsIgnoreCase("m"))
            holder.addButton.setImageResource(R.drawable.ic_add_male);
        else
            holder.addButton.setImageResource(R.drawable.ic_add_female);

        // 0: no request, 1: request sent
        if(group.getStatus() != 0)
        {
            // Status 1 shows the sent label in place of the button; any other non-zero status,
            // such as 2, hides both, so the row offers no action.
            if(group.getStatus() == 1)
            {
                holder.status.setText(R.string.sparksSent);
                AppUtils.showView(holder.status);
                AppUtils.hideView(holder.addButton);
            }
            else
            {
                AppUtils.hideView(holder.addButton);
                AppUtils.hideView(holder.status);
            }
        }
        else
        {
            // Status 0 restores the button and hides the label, which matters when a recycled row
            // last showed a different status.
            AppUtils.showView(holder.addButton);
            AppUtils.hideView(holder.status);
        }

		// A fresh listener is set on every bind so the captured group matches the row now shown.
		holder.addButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if(listener != null)
                    listener.onAdd(group);
			}
		});
		return convertView;
	}

	private class FriendCellHolder {

		TextView name;
		TextView interests;
        TextView interestGroups;
		ImageView picture;
		ImageButton addButton;
        TextView status;
	}

    /**
     * Callback for the add button; receives the tapped row's group.
     */
    public interface AddListener {
        public void onAdd(InterestGroup group);
    }
}
