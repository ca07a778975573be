/*
 * Shows a checkable list of items passed in by the caller and returns the checked ones. onCreate
 * copies the "list" parcelable array from the intent's "extra" bundle into friends, which backs
 * the adapter. Each row's checkbox writes its state straight into the item's featured flag. When
 * Done is chosen, onOptionsItemSelected gathers every featured item and sends it back under "list"
 * with RESULT_OK, so the selection lives on the items themselves rather than in the adapter.
 */
package com.obnomex.sparks.activities;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.obnomex.helpers.AppUtils;
import com.obnomex.sparks.R;
import com.obnomex.sparks.generics.BitmapCacheActivity;
import com.obnomex.sparks.models.Merchant;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import roboguice.inject.InjectView;

public class FriendsInviteActivity extends BitmapCacheActivity {

	@InjectView(R.id.listViewGeneric)
	private ListView listView;
	/**
	 * Backing list shared with the adapter; onCreate fills it in place, so the adapter sees the
	 * items without being rebuilt.
	 */
	private ArrayList<Merchant> friends = new ArrayList<Merchant>();
	private InviteFriendAdapter adapter;

	public class InviteFriendAdapter extends ArrayAdapter<Merchant> {

		public InviteFriendAdapter(Context context, int textViewResId,
				List<Merchant> objects) {
			super(context, textViewResId, objects);
		}

		@SuppressWarnings("unchecked")
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder = null;
			if (convertView == null) {
				LayoutInflater vi = (LayoutInflater) getContext()
						.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				convertView = vi.inflate(R.layout.cell_invite_friend, null);
				holder = new ViewHolder();
				holder.pictureView = (ImageView) convertView
						.findViewById(R.id.imageViewFriendProfilePict);
				holder.nameView = (TextView) convertView
						.findViewById(R.id.textViewFName);
				holder.interestsView = (TextView) convertView
						.findViewById(R.id.textViewFInterests);
				holder.interestGroupsView = (TextView) convertView
						.findViewById(R.id.textViewFInterestGroups);
				holder.checkBox = (CheckBox) convertView
						.findViewById(R.id.checkBoxFriend);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}

			Merchant m = getItem(position);
			holder.nameView.setText(m.getUrl());

			Iterator<String> iter = m.getTags().iterator();
			// Joins the tags with ", " and then drops the trailing separator; tags a and b build
			// "a, b, ", which is trimmed to "a, b", while no tags leave an empty string untouched.
			String s = "";
			while (iter.hasNext()) {
				s += iter.next() + ", ";				
			}
			if(s.length() > 2) s = s.substring(0, s.length() - 2);
			holder.interestsView.setText(s);
			
			s = "";
			iter = m.getPhotos().iterator();
			while (iter.hasNext()) {
				s += iter.next() + ", ";				
			}
			if(s.length() > 2) s = s.substring(0, s.length() - 2);	
			holder.interestGroupsView.setText(s);

			// An empty collection hides its line, and the show branch is needed because a recycled
			// row may have been hidden for an earlier item.
			if (m.getTags().isEmpty())
				AppUtils.hideView(holder.interestsView);
			else
				AppUtils.showView(holder.interestsView);
			
			if(m.getPhotos().isEmpty())
				AppUtils.hideView(holder.interestGroupsView);
			else
				AppUtils.showView(holder.interestGroupsView);

			// Resets to the placeholder first so a recycled row never keeps the previous item's
			// picture; the placeholder stays when the address is empty or a load was already tried
			// and gave null.
			holder.pictureView.setImageResource(R.drawable.ic_person);
			if (!AppUtils.isEmpty(m.getAddress())) {
				if (m.getLogo() != null) {
					holder.pictureView.setImageBitmap(m.getLogo());
				} else if (!m.isOpen()) {
					// load the contact photo only once and cache it on the item
					Bitmap b = AppUtils.loadContactPhoto(getContext()
							.getContentResolver(),
							Long.parseLong(m.getName()),
							Long.parseLong(m.getAddress()));
					// The open flag records that a load was attempted, so a null photo is not
					// fetched again each time the row is bound; name and address must parse as
					// longs or parseLong throws NumberFormatException.
					m.setLogo(b);
					m.setOpen(true);
					holder.pictureView.setImageBitmap(b);
				}
			}

			// The item is stored on the checkbox at bind time because the recycled row may later
			// show another item; onClick reads the tag so it updates whichever item the row
			// currently holds.
			holder.checkBox.setTag(m);			
			holder.checkBox.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {

					CheckBox c =  (CheckBox)v;
					Merchant m = (Merchant) c.getTag();
					m.setFeatured(c.isChecked());
				}
			});

			// Runs after the listener is set; setChecked does not fire an OnClickListener, so
			// restoring the state here does not write back into the item.
			holder.checkBox.setChecked(m.isFeatured());

			return convertView;
		}

		private class ViewHolder {
			ImageView pictureView;
			TextView nameView;
			TextView interestsView;
			TextView interestGroupsView;
			CheckBox checkBox;
		}

	}

	@SuppressWarnings("unchecked")
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_generic_list);

		// getView is overridden, so the resource id given here does not decide how rows are built.
		adapter = new InviteFriendAdapter(
				this,
				R.id.checkBoxFriend,
				friends);

		listView.setAdapter(adapter);

		// get selected friends if available
		if (getIntent().getBundleExtra("extra") != null) {
			Bundle b = getIntent().getBundleExtra("extra");
			ArrayList<Merchant> list = b
					.<Merchant>getParcelableArrayList("list");
			// A bundle without "list" stops the screen with an exception; with no "extra" bundle
			// at all the list simply starts empty.
			if (list == null)
				throw new RuntimeException("List cannot be null");

			list = b.getParcelableArrayList("list");
			friends.addAll(list);
		}

		adapter.notifyDataSetChanged();

	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {

		this.getSupportMenuInflater().inflate(R.menu.menu_invite, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case R.id.menu_done:
			
			// Only items whose checkbox left featured true are returned, and the launching intent
			// is reused as the result.
			ArrayList<Merchant> selectedFriends = new ArrayList<Merchant>();
			for (Merchant friend : friends) {
				if(friend.isFeatured()) selectedFriends.add(friend);
			}
			
			Intent i = getIntent();
			i.putParcelableArrayListExtra("list", selectedFriends);
			setResult(RESULT_OK, i);
			finish();
			return true;
		case R.id.menu_cancel:
			// Cancel finishes without setResult, so the caller gets the default cancelled result
			// and no list.
			finish();
			return true;
		default:
			return super.onOptionsItemSelected(item);
		}
	}

	@Override
	public void onStart() {
		super.onStart();
		AppUtils.trackScreen(this, "Friend Selection");
	}


}
