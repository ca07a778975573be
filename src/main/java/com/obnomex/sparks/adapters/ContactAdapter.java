/*
 * Renders Merchant rows with a picture, a URL line and two comma-joined lists from getTags and
 * getPhotos. Each list is paired with a button that passes that list to an optional
 * ContactActionListener. Rows are recycled through a holder kept in the view tag. When the address
 * is non-empty, the picture is cached on the Merchant itself: the first bind without a logo loads
 * a thumbnail and records the attempt with setOpen(true).
 */
package com.obnomex.sparks.adapters;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.obnomex.helpers.AppUtils;
import com.obnomex.sparks.R;
import com.obnomex.sparks.models.Merchant;

import java.util.ArrayList;
import java.util.List;

public class ContactAdapter extends ArrayAdapter<Merchant> {

	private class ContactCellHolder {
		ImageView picture;
		TextView name;
		TextView interests;
		TextView interestGroups;
		ImageButton email;
		ImageButton sms;
	}

	/**
	 * Callbacks receive the row's whole list: the tags for the email button and the photos for the
	 * SMS button.
	 */
	public interface ContactActionListener {
		public void onEmailsClicked(ArrayList<String> contactIds);

		public void onSmsClicked(ArrayList<String> contactIds);
	}

	private ContactActionListener listener;

	public ContactAdapter(Context context, int resource, List<Merchant> objects) {
		super(context, resource, objects);
	}

	public void setListener(ContactActionListener listener) {
		this.listener = listener;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		ContactCellHolder holder;

		if (convertView == null) {

			LayoutInflater vi = (LayoutInflater) getContext().getSystemService(
					Context.LAYOUT_INFLATER_SERVICE);
			convertView = vi.inflate(R.layout.cell_contact_friend,
					null);

			holder = new ContactCellHolder();

			holder.picture = (ImageView) convertView
					.findViewById(R.id.imageViewFriendProfilePict);
			holder.name = (TextView) convertView
					.findViewById(R.id.textViewFName);
			holder.interests = (TextView) convertView
					.findViewById(R.id.textViewFInterests);
			holder.interestGroups = (TextView) convertView
					.findViewById(R.id.textViewFInterestGroups);
			holder.email = (ImageButton) convertView
					.findViewById(R.id.imageButtonFEmail);
			holder.sms = (ImageButton) convertView
					.findViewById(R.id.imageButtonFSMS);

			convertView.setTag(holder);

		} else
			holder = (ContactCellHolder) convertView.getTag();

		// Now set the contents of the view
		final Merchant rowItem = (getItem(position));

		holder.name.setText(rowItem.getUrl());

		// Tags are joined with ", " and the trailing separator is trimmed. For tags a and b the
		// loop builds "a, b, " and the trim leaves "a, b"; an empty list leaves "" untouched.
		String s = "";
		for(String tag: rowItem.getTags()){
			s+=tag + ", ";
		}
		if(s.length()>2){
			s=s.substring(0, s.length()-2);
		}
		holder.interests.setText(s);

		String s2 = "";
		for(String photo: rowItem.getPhotos()){
			s2+=photo + ", ";
		}
		if(s2.length()>2){
			s2=s2.substring(0, s2.length()-2);
		}

		holder.interestGroups.setText(s2);

		// Visibility is set in both branches because a recycled row may still carry the previous
		// merchant's state.
		if(rowItem.getTags().isEmpty()){
			AppUtils.concealView(holder.email);
			AppUtils.hideView(holder.interests);
		}else{
			AppUtils.showView(holder.email);
			AppUtils.showView(holder.interests);
		}

		if(rowItem.getPhotos().isEmpty()){
			AppUtils.concealView(holder.sms);
			AppUtils.hideView(holder.interestGroups);
		}else{
			AppUtils.showView(holder.sms);
			AppUtils.showView(holder.interestGroups);
		}


		// Contact picture
		holder.picture.setImageResource(R.drawable.ic_person);
		// The default icon is set first, so a recycled row never shows another merchant's picture.
		// It stays when the address is empty or when a load was already attempted without a logo.
		if (!AppUtils.isEmpty(rowItem.getAddress())) {

			if (rowItem.getLogo() != null) {
				holder.picture.setImageBitmap(rowItem.getLogo());

			} else if (!rowItem.isOpen()) {

				// Both getName and getAddress must parse as long here, or Long.parseLong throws
				// NumberFormatException during binding.
				Bitmap thumb = AppUtils.loadContactPhoto(getContext()
						.getContentResolver(), Long.parseLong(rowItem
						.getName()), Long.parseLong(rowItem.getAddress()));
				// Storing the thumbnail and marking the merchant open makes the load run once per
				// merchant, even when it returns null.
				rowItem.setLogo(thumb);
				rowItem.setOpen(true);
				holder.picture.setImageBitmap(thumb);

			}

		}

		// Listeners are reattached on each bind so they capture the current final rowItem, not the
		// one a recycled row first showed.
		holder.email.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				// Clicks do nothing until setListener has been called.
				if (listener != null)
					listener.onEmailsClicked(rowItem.getTags());
			}
		});

		holder.sms.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				if (listener != null)
					listener.onSmsClicked(rowItem.getPhotos());
			}
		});

		return convertView;

	}

}
