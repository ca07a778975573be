/*
 * Turns the generic key/value list into an actionable one when launched with the boolean "action"
 * extra set. A tap on a row whose key matches the phone, address, website or email label string
 * (ignoring case) dials the number, opens a map search, opens WebActivity or starts an email. A
 * long press on a phone or email row asks for confirmation, then opens the contact editor
 * prefilled with term as the name. Both listeners rely on listView, adapter and term, which the
 * parent's onCreate sets up.
 */
package com.obnomex.sparks.generics;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Toast;

import com.obnomex.helpers.AppUtils;
import com.obnomex.sparks.R;
import com.obnomex.sparks.activities.WebActivity;

import java.util.LinkedHashMap;

import roboguice.inject.InjectResource;

public class ActionableTwoValuesActivity extends GenericTwoValuesListActivity {
	/**
	 * Read from the "action" extra in onCreate; when it is false no listeners are attached and
	 * rows do nothing when tapped.
	 */
	private boolean actionMode;
	
	/**
	 * Each row's "key" is compared case-insensitively with these label strings; a row whose key
	 * matches none of them gets no action.
	 */
	@InjectResource(R.string.sparksWebsite)
	private String websiteKey;

	@InjectResource(R.string.sparksPhone)
	private String phoneKey;

	@InjectResource(R.string.sparksAddress)
	private String addressKey;
	
	@InjectResource(R.string.sparksEmailAddress)
	private String emailKey;
	@InjectResource(R.string.sparksConfirm)
	private String confirmText;
	@InjectResource(R.string.sparksAdd)
	private String addText;
	@InjectResource(R.string.sparksTo)
	private String toText;
	@InjectResource(R.string.sparksContacts)
	private String contactsText;

	/**
	 * Call only after super.onCreate has bound listView and created adapter, or both are still
	 * null here.
	 */
	private void setupItemListeners() {
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, int arg2,
					long arg3) {
				// The adapter holds the LinkedHashMaps that the parent built from the extras, each
				// with "key" and "value" entries, and arg2 is the row position.
				@SuppressWarnings("unchecked")
				LinkedHashMap<String, Object> currentItem = (LinkedHashMap<String, Object>) adapter
						.getItem(arg2);
				// Both entries are checked so the toString calls below cannot hit null.
				if (currentItem.get("key") != null
						&& currentItem.get("value") != null) {
					String key = currentItem.get("key").toString();
					String value = currentItem.get("value").toString();
					if (key.equalsIgnoreCase(phoneKey)) {
						AppUtils.makeCall(self(), value);
					}
					else if(key.equalsIgnoreCase(addressKey)) {
						// The "geo:0,0?q=" form asks a map app to search for the address text
						// rather than centre on fixed coordinates.
						String location = "geo:0,0?q=" + value;
						Intent mapIntent = new Intent(Intent.ACTION_VIEW, Uri
								.parse(location));
						startActivity(mapIntent);
					}
					else if (key.equalsIgnoreCase(websiteKey)) {
						// Websites open inside the app's own WebActivity, which gets the address
						// through the "url" extra.
						Intent webIntent = new Intent(self(), WebActivity.class);
						webIntent.putExtra("url", value);
						startActivity(webIntent);
					}
					else if (key.equalsIgnoreCase(emailKey)){
						AppUtils.sendEmail(self(), value, null, null, null);
					}
				}
			}
		});

		listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {

			@Override
			public boolean onItemLongClick(AdapterView<?> arg0, View arg1,
					int arg2, long arg3) {
				// Stays false for keys other than phone and email, so those long presses are
				// reported as unhandled.
				boolean consumed = false;
				@SuppressWarnings("unchecked")
				LinkedHashMap<String, Object> currentItem = (LinkedHashMap<String, Object>) adapter
						.getItem(arg2);
				if (currentItem.get("key") != null
						&& currentItem.get("value") != null) {
					String key = currentItem.get("key").toString();
					// Declared final so the confirm listener below can capture it.
					final String value = currentItem.get("value").toString();
					if (key.equalsIgnoreCase(phoneKey)) {
						AppUtils.showConfirmDialog(self(), confirmText, addText + " " + value
								+ " " + toText + " " + contactsText + "?",
								new AppUtils.ConfirmListener() {

									@Override
									public void onConfirm() {
										// ACTION_INSERT with the Contacts content type opens the
										// contact editor; the list title term becomes the contact
										// name and value the phone number.
										Intent intent = new Intent(
												Intent.ACTION_INSERT);
										intent.setType(ContactsContract.Contacts.CONTENT_TYPE);
										intent.putExtra(
												ContactsContract.Intents.Insert.NAME,
												term);
										intent.putExtra(
												ContactsContract.Intents.Insert.PHONE,
												value);
										startActivityForResult(intent, 211);
									}
								});
						// Set as soon as the dialog is shown, whether or not the user goes on to
						// confirm.
						consumed = true;
					}
					else if(key.equalsIgnoreCase(emailKey)){
						final String emailExtra = value;
						AppUtils.showConfirmDialog(self(), confirmText, addText + " " + value
								+ " " + toText + " " + contactsText + "?",
								new AppUtils.ConfirmListener() {

									@Override
									public void onConfirm() {
										Intent intent = new Intent(
												Intent.ACTION_INSERT);
										intent.setType(ContactsContract.Contacts.CONTENT_TYPE);
										intent.putExtra(
												ContactsContract.Intents.Insert.NAME,
												term);
										// Same insert as the phone branch, but the value fills the
										// email field instead.
										intent.putExtra(
												ContactsContract.Intents.Insert.EMAIL,
												emailExtra);
										startActivityForResult(intent, 211);
									}
								});
						consumed = true;
					}
				}
				
				return consumed;
			}
		});
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// The parent reads the extras here and sets term and showPhoneHint, so that must happen
		// before either is used below.
		super.onCreate(savedInstanceState);
		actionMode = getIntent().getBooleanExtra("action", false);

		// The parent reads this flag from the extras; the hint toast is shown whether or not
		// action mode is on.
		if(showPhoneHint){
			Toast.makeText(self(), getString(R.string.sparksPhoneHint), Toast.LENGTH_LONG).show();
		}
		
		if (actionMode) {
			setupItemListeners();
		}
	}
}
