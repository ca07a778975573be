/*
 * Lists the device's address-book contacts in a searchable list and offers several ways to send an
 * invitation: an SMS or e-mail to one contact from its row, a message to several contacts picked
 * in FriendsInviteActivity, or a Facebook app invite. A background ContactsLoadTask reads the
 * contacts into allContacts. displayedContacts is the list the ContactAdapter is bound to, and it
 * is refilled from allContacts when loading finishes and on every search change. inviteByEmail and
 * inviteByPhone pass a flattened list to FriendsInviteActivity, and onActivityResult turns the
 * returned selection into one SMS call or one e-mail call. onCreate must run first, because it
 * builds shareText, which the send calls use, and registers the Facebook login callback.
 */
package com.obnomex.sparks.fragments;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Email;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.actionbarsherlock.widget.SearchView;
import com.actionbarsherlock.widget.SearchView.OnQueryTextListener;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.obnomex.customviews.LoadingCompound;
import com.obnomex.helpers.AppUtils;
import com.obnomex.helpers.ImageUtils;
import com.obnomex.sparks.R;
import com.obnomex.sparks.activities.FriendsInviteActivity;
import com.obnomex.sparks.adapters.ContactAdapter;
import com.obnomex.sparks.adapters.ContactAdapter.ContactActionListener;
import com.obnomex.sparks.generics.BaseFragment;
import com.obnomex.sparks.models.Merchant;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import roboguice.inject.InjectResource;
import roboguice.inject.InjectView;

public class ContactsInviteFragment extends BaseFragment {
	/**
	 * Request codes that onActivityResult compares to route each returned result. The three values
	 * differ, so a result reaches only one branch.
	 */
	private static int facebookRequestCode = 0xface;
	private static int emailRequestCode = 12314;
	private static int phoneRequestCode = 2831;

	/**
	 * displayedContacts is the list object given to the ContactAdapter, so it is cleared and
	 * refilled in place and never reassigned. allContacts holds the full load and is replaced when
	 * loading finishes.
	 */
	private ArrayList<Merchant> displayedContacts = new ArrayList<Merchant>();
	private ArrayList<Merchant> allContacts = new ArrayList<Merchant>();

	private ContactAdapter contactsAdapter;
	private SearchView searchView;

	/**
	 * Created in initFacebook. onActivityResult feeds it, and that is how the login callback
	 * registered on it gets its result.
	 */
	CallbackManager callbackManager;

	@InjectView(R.id.listViewContent) private ListView listView;
	@InjectResource(R.string.sparksNetworkError) private String networkErrorText;
	@InjectResource(R.string.sparksSearchContacts) private String searchHint;
	@InjectView(R.id.loadingCompoundContents) private LoadingCompound loadingCompound;
	@InjectResource(R.string.sparksInvite) private String inviteTitle;
	@InjectResource(R.string.sparksInviteContent) private String inviteContent;
	@InjectResource(R.string.sparksNoContact) private String noContactText;
	@InjectResource(R.string.sparksSelectEmail) private String selectEmailTitle;
	@InjectResource(R.string.sparksSelectPhone) private String selectPhoneTitle;
	@InjectResource(R.string.sparksDownloadSparks) private String downloadSparksText;
	@InjectResource(R.string.sparksCancel) private String cancelText;
	/**
	 * Set in onCreate to the invite text with the share link appended. It is the message body of
	 * every SMS and e-mail sent from this fragment.
	 */
	private String shareText;

	/**
	 * Builds the list for FriendsInviteActivity from the values kept by addPhoto, which
	 * readContacts fills with phone numbers, so that each entry carries exactly one value. A
	 * contact with one value goes in as is, and one with none is left out. A contact with several
	 * values is split into copies built from its getName() and getUrl() values, for example
	 * numbers A and B give one entry holding A and another holding B. If no entries result, an
	 * alert shows noContactText instead.
	 */
	private void inviteByEmail() {

		ArrayList<Merchant> list = new ArrayList<Merchant>();
		for (Merchant c : allContacts) {

			if (c.getPhotos().size() > 0) {

				if (c.getPhotos().size() == 1) {
					list.add(c);
				}
				else if (c.getPhotos().size() > 1) {
					// one entry per value when a contact has several
					ArrayList<String> emails = c.getPhotos();
					for (String email : emails) {
						Merchant m = new Merchant(c.getName(), c.getUrl());
						m.addPhoto(email);
						list.add(m);
					}
				}
			}
		}

		if (list.size() > 0) {
			Intent intent = new Intent(getActivity(), FriendsInviteActivity.class);
			Bundle b = new Bundle();
			// The activity receives the list under key "list" inside a Bundle stored as extra
			// "extra". onActivityResult reads the picked entries back from a top-level "list"
			// extra.
			b.putParcelableArrayList("list", list);

			intent.putExtra("extra", b);
			startActivityForResult(intent, emailRequestCode);
		}
		else {
			AppUtils.showAlert(getActivity(), null, noContactText);
		}
	}

	/**
	 * Same flattening as inviteByEmail, but over the values kept by addTag, which readContacts
	 * fills with addresses that passed AppUtils.isValidEmail. The picked entries come back under
	 * phoneRequestCode.
	 */
	private void inviteByPhone() {

		ArrayList<Merchant> list = new ArrayList<Merchant>();
		for (Merchant c : allContacts) {
			if (c.getTags().size() > 0) {
				if (c.getTags().size() == 1) {
					list.add(c);
				}
				else if (c.getTags().size() > 1) {
					// one entry per value when a contact has several
					ArrayList<String> phones = c.getTags();
					for (String phone : phones) {
						Merchant m = new Merchant(c.getName(), c.getUrl());
						m.addTag(phone);
						list.add(m);
					}
				}
			}
		}

		if (list.size() > 0) {
			Intent intent = new Intent(getActivity(), FriendsInviteActivity.class);
			Bundle b = new Bundle();
			b.putParcelableArrayList("list", list);

			intent.putExtra("extra", b);
			startActivityForResult(intent, phoneRequestCode);
		}
		else {
			AppUtils.showAlert(getActivity(), null, noContactText);
		}

	}

	/**
	 * When AccessToken.getCurrentAccessToken() returns null, a login is started asking for "email" and
	 * "user_birthday". On success, the callback registered in initFacebook calls this method again
	 * to reach the share branch. The share dialog carries inviteContent and is shown only when
	 * AppInviteDialog.canShow() is true.
	 */
	private void shareOnFacebook() {

		if (com.facebook.AccessToken.getCurrentAccessToken() == null) {
			List<String> requestPermissions = Arrays.asList("email", "user_birthday");
			LoginManager.getInstance().logInWithReadPermissions(getActivity(), requestPermissions);
		}
		else {
			if (com.facebook.share.widget.AppInviteDialog.canShow()) {

				com.facebook.share.model.AppInviteContent content = new com.facebook.share.model.AppInviteContent.Builder().setApplinkUrl(inviteContent).build();

				// When canShow() is false, nothing is shown and no message tells the user.
				com.facebook.share.widget.AppInviteDialog.show(this, content);
			}

		}
	}

	/**
	 * Initialises the Facebook SDK and registers the login callback on a new CallbackManager.
	 * Login results reach the callback only through the forwarding in onActivityResult. A
	 * cancelled login does nothing, and a failure shows the error's message under the
	 * networkErrorText title.
	 */
	public void initFacebook() {
		com.facebook.FacebookSdk.sdkInitialize(getActivity());
		callbackManager = CallbackManager.Factory.create();
		LoginManager.getInstance().registerCallback(callbackManager, new FacebookCallback<LoginResult>() {

			@Override
			public void onSuccess(LoginResult result) {
				shareOnFacebook();

			}

			@Override
			public void onCancel() {

			}

			@Override
			public void onError(FacebookException error) {

				AppUtils.showAlert(getActivity(), networkErrorText, error.getMessage());
			}
		});
	}

	/**
	 * Reads the contacts off the main thread. The list and the loading view are updated in
	 * onPostExecute.
	 */
	public void loadContacts() {
		new ContactsLoadTask().execute();
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// Needed so that onCreateOptionsMenu is called, which adds the search and invite items.
		setHasOptionsMenu(true);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		Activity mm = getActivity();
		if (requestCode == emailRequestCode) {
			if (resultCode == Activity.RESULT_OK) {
				if (data != null && data.getParcelableArrayListExtra("list") != null) {
					ArrayList<Merchant> temp = data.getParcelableArrayListExtra("list");
					// Each returned entry with exactly one value adds that value plus the
					// separator, so the string ends with a separator. For example, numbers 555 and
					// 777 on a non-Samsung device give "555; 777; ".
					String emailsTxt = "";
					
					// Samsung devices expect a comma between recipients
					String separator = "; ";
					if(Build.MANUFACTURER.toLowerCase(Locale.US).contains("samsung")) {
						separator = ", ";
					}
					
					for (Merchant m : temp) {
						if (m.getPhotos().size() == 1) {
							emailsTxt += m.getPhotos().get(0) + separator;
						}
					}
					AppUtils.sendSms(getActivity(), shareText, emailsTxt);
				}
			}
		}
		else if (requestCode == phoneRequestCode) {
			if (resultCode == Activity.RESULT_OK) {

				if (data != null && data.getParcelableArrayListExtra("list") != null) {
					ArrayList<Merchant> temp = data.getParcelableArrayListExtra("list");
					// Collects the single value of each returned entry into the array passed to
					// sendEmails. Entries with zero or several values are skipped.
					ArrayList<String> phones = new ArrayList<String>();
					for (Merchant m : temp) {
						if (m.getTags().size() == 1) {
							phones.add(m.getTags().get(0));
						}
					}

					AppUtils.sendEmails(getActivity(), phones.toArray(new String[phones.size()]), downloadSparksText, shareText, false);
				}
			}

		}
		else if (requestCode == facebookRequestCode) {
			if (resultCode == Activity.RESULT_OK) {

				// Reached only for facebookRequestCode with RESULT_OK. Other result codes for this
				// request are not passed to the callback manager.
				callbackManager.onActivityResult(requestCode, resultCode, data);
			}
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Appends the share link to the injected invite text and stores the result in both
		// inviteContent and shareText. This way the Facebook invite and the SMS and e-mail bodies
		// start from the same string.
		shareText = inviteContent = (inviteContent + "\n\nlink: " + AppUtils.getShareLink(getActivity()));
		initFacebook();
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		inflater.inflate(R.menu.menu_contacts, menu);

		if (menu.findItem(R.id.menu_search) != null) {

			// Kept in a field so that onDestroyOptionsMenu can clear its query and hide the
			// keyboard.
			searchView = (SearchView) menu.findItem(R.id.menu_search).getActionView();
			ImageUtils.styleSearchView(searchView);
			searchView.setQueryHint(searchHint);
			searchView.setOnQueryTextListener(new OnQueryTextListener() {

				@Override
				public boolean onQueryTextSubmit(String query) {
					// Not Required
					return false;
				}

				@Override
				public boolean onQueryTextChange(String query) {
					// Rebuilds displayedContacts in place from allContacts. A non-blank query
					// keeps the contacts whose getUrl() value contains the untrimmed query, with
					// both compared in lower case using the default locale. For example, "an"
					// keeps values "Anna" and "Dan". A blank or whitespace-only query restores
					// every contact. Returning true marks the change as handled.
					displayedContacts.clear();
					if (query.trim().length() > 0) {

						for (Merchant c : allContacts) {
							if (c.getUrl().toLowerCase(Locale.getDefault()).contains(query.toLowerCase(Locale.getDefault()))) {
								displayedContacts.add(c);
							}
						}

						contactsAdapter.notifyDataSetChanged();
					}
					else {
						displayedContacts.addAll(allContacts);
					}
					contactsAdapter.notifyDataSetChanged();
					return true;
				}
			});
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.fragment_list_generic_2, container, false);
	}

	@Override
	public void onDestroyOptionsMenu() {

		super.onDestroyOptionsMenu();
		if (searchView != null) {
			searchView.setQuery("", false);
			ImageUtils.hideKeyboard(searchView);
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean callSuper = true;
		switch (item.getItemId()) {
			case R.id.menu_invite:
				callSuper = false;
				// Row 0 picks phone numbers for an SMS (inviteByEmail) and row 1 addresses for an
				// e-mail (inviteByPhone), and row 2 sends the message with no recipient. This order
				// must match the adapter from getInviteOptionsAdapter.
				// callSuper false makes the method report the item as handled.
				AlertDialog.Builder ab = AppUtils.createDialogBuilder(getActivity(), inviteTitle, null);
				ab.setAdapter(AppUtils.getInviteOptionsAdapter(getActivity()), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						switch (which) {
							case 0:
								inviteByEmail();
								break;
							case 1:
								inviteByPhone();
								break;
							case 2:
								AppUtils.sendEmail(getActivity(), (String) null, downloadSparksText, shareText, false);
								break;
						}
					}
				});
				ab.setNeutralButton(android.R.string.cancel, null);
				ab.setCancelable(true);
				ab.show();
				break;
		}
		if (callSuper) {
			return super.onOptionsItemSelected(item);
		}
		return true;
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		// The adapter is bound to displayedContacts, which is still empty at this point, and
		// contacts appear once ContactsLoadTask finishes and notifies it. The listener set after
		// loadContacts is in place before any results arrive, because onPostExecute runs on a
		// later main-thread message.
		contactsAdapter = new ContactAdapter(getActivity(), R.id.textViewFName, displayedContacts);
		listView.setAdapter(contactsAdapter);
		loadContacts();
		contactsAdapter.setListener(new ContactActionListener() {
			@Override
			public void onSmsClicked(ArrayList<String> numbers) {
				// One number sends the SMS right away. Several numbers open a chooser, and the
				// tapped entry is sent. An empty list does nothing.
				if (numbers.size() == 1) {
					String number = numbers.get(0);

					AppUtils.sendSms(getActivity(), shareText, number);
				}
				else if (numbers.size() > 1) {
					final String[] temps = new String[numbers.size()];
					numbers.toArray(temps);

					AlertDialog.Builder builder = AppUtils.createDialogBuilder(getActivity(), selectPhoneTitle, null);
					builder.setItems(temps, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							String number = null;
							if (temps.length >= which) {
								number = temps[which];

								AppUtils.sendSms(getActivity(), shareText, number);
							}

						}
					});
					builder.setNeutralButton(cancelText, null);
					builder.setCancelable(true);

					AlertDialog alert = builder.show();
					alert.setCanceledOnTouchOutside(true);
				}

			}

			@Override
			public void onEmailsClicked(ArrayList<String> emails) {

				// Same rules as onSmsClicked, but through sendEmail with downloadSparksText and
				// shareText.
				if (emails.size() == 1) {
					String email = emails.get(0);
					AppUtils.sendEmail(getActivity(), email, downloadSparksText, shareText, false);
				}
				else if (emails.size() > 1) {
					final String[] temps = new String[emails.size()];
					emails.toArray(temps);

					AlertDialog.Builder builder = AppUtils.createDialogBuilder(getActivity(), selectEmailTitle, null);
					builder.setItems(temps, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							String email = null;
							if (temps.length >= which) {
								email = temps[which];
								AppUtils.sendEmail(getActivity(), email, downloadSparksText, shareText, false);
							}

						}
					});

					builder.setNeutralButton(cancelText, null);
					builder.setCancelable(true);
					AlertDialog alert = builder.show();
					alert.setCanceledOnTouchOutside(true);
				}
			}
		});
	}

	/**
	 * Reads contacts in doInBackground and hands them to the main thread in onPostExecute. It is
	 * started with no parameters and publishes no progress.
	 */
	private class ContactsLoadTask extends AsyncTask<String, ArrayList<Merchant>, ArrayList<Merchant>> {

		/**
		 * Queries all contacts sorted by display name. For each contact it runs a phone query when
		 * HAS_PHONE_NUMBER is above zero, and it always runs an e-mail query, both filtered by
		 * contact id. Non-empty phone numbers go in through addPhoto, addresses that pass
		 * AppUtils.isValidEmail go in through addTag, and PHOTO_ID is stored through setAddress. A
		 * contact with an empty name is still queried but is not added. If the fragment is
		 * detached, an empty list is returned.
		 */
		protected ArrayList<Merchant> readContacts(String... paths) {

			ArrayList<Merchant> contacts = new ArrayList<Merchant>();
			if (getActivity() != null) {

				ContentResolver cr = getActivity().getContentResolver();
				String[] projection = new String[] {
						ContactsContract.Contacts._ID,
						ContactsContract.Contacts.DISPLAY_NAME,
						ContactsContract.Contacts.HAS_PHONE_NUMBER,
						ContactsContract.Contacts.PHOTO_ID };
				Cursor cursContacts = cr.query(ContactsContract.Contacts.CONTENT_URI, projection, null, null,
						ContactsContract.Contacts.DISPLAY_NAME + " ASC");

				while (cursContacts.moveToNext()) {
					Merchant contact = null;

					String contact_id = cursContacts.getString(cursContacts.getColumnIndex(ContactsContract.Contacts._ID));

					String contact_name = cursContacts.getString(cursContacts.getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME));
					String photo_id = cursContacts.getString(cursContacts.getColumnIndex(ContactsContract.Contacts.PHOTO_ID));

					if (!AppUtils.isEmpty(contact_name)) {
						contact = new Merchant(contact_id, contact_name);
						contact.setAddress(photo_id);
					}

					// HAS_PHONE_NUMBER is read as a string and parsed. A value of 1 runs the phone
					// query, and 0 skips it.
					if (Integer.parseInt(cursContacts.getString(cursContacts.getColumnIndex(ContactsContract.Contacts.HAS_PHONE_NUMBER))) > 0) {
						// Query and loop for every phone number of the contact
						String[] projMobile = new String[] { Phone.NUMBER };
						Cursor cursorPhone = cr.query(Phone.CONTENT_URI, projMobile, Phone.CONTACT_ID + " = ?", new String[] { contact_id }, null);

						while (cursorPhone.moveToNext()) {
							String phoneNumber = cursorPhone.getString(cursorPhone.getColumnIndex(Phone.NUMBER));

							if (phoneNumber.length() > 0 && contact != null) {
								contact.addPhoto(phoneNumber);
							}
						}

						cursorPhone.close();
					}

					String[] projEmail = new String[] { Email.ADDRESS, Email.TYPE };
					Cursor cursorEmail = cr.query(Email.CONTENT_URI, projEmail, Email.CONTACT_ID + " = ?", new String[] { contact_id }, null);
					while (cursorEmail.moveToNext()) {
						String email = cursorEmail.getString(cursorEmail.getColumnIndex(Email.ADDRESS));
						if (AppUtils.isValidEmail(email)) {

							if (contact != null) {
								contact.addTag(email);
							}
						}
					}

					cursorEmail.close();

					if (contact != null) {
						contacts.add(contact);
					}
				}
				cursContacts.close();
			}
			return contacts;
		}

		/**
		 * Replaces allContacts, appends it to displayedContacts, and then replaces the loading
		 * view with the list. If nothing was loaded, noContactText is shown with retry turned off.
		 * A null list leaves the loading view unchanged.
		 */
		public void onContactsLoaded(ArrayList<Merchant> temp) {
			if (temp != null) {
				allContacts = temp;
				displayedContacts.addAll(allContacts);
				contactsAdapter.notifyDataSetChanged();

				AppUtils.hideLoading(loadingCompound);
				if (displayedContacts.isEmpty()) {
					loadingCompound.showMessage(null, noContactText);
					loadingCompound.setRetryEnabled(false);
				}
			}
		}

		@Override
		protected ArrayList<Merchant> doInBackground(String... params) {
			return readContacts(params);
		}

		@Override
		public void onPostExecute(ArrayList<Merchant> temp) {
			onContactsLoaded(temp);
		}
	}

}
