/*
 * Shows a user profile: onCreate picks the account from the "id" intent extra or the session, and
 * initPager starts ProfileLoadTask, which fills the header views and fields from the JSON response
 * and then builds the tabs. Both the tab set and the options menu depend on whether the profile is
 * the signed-in user's and on friendStatus, so they are rebuilt after each load. AddFriendTask
 * sends a friend request and, on success, moves friendStatus to FRIEND_REQUEST_SENT and rebuilds
 * the menu. Profile fields are saved across recreation through the instance-state bundle and are
 * replaced by results returned from ProfileEditActivity.
 */
package com.obnomex.sparks.activities;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TabHost;
import android.widget.TextView;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.obnomex.customviews.CustomViewPager;
import com.obnomex.customviews.LoadingCompound;
import com.obnomex.helpers.AppUtils;
import com.obnomex.helpers.HttpRequestTask;
import com.obnomex.helpers.ImageLoadTask;
import com.obnomex.helpers.SessionManager;
import com.obnomex.sparks.R;
import com.obnomex.sparks.adapters.TabPagerAdapter;
import com.obnomex.sparks.fragments.FeedFragment;
import com.obnomex.sparks.fragments.ProfileInfoFragment;
import com.obnomex.sparks.fragments.ProfileListFragment;
import com.obnomex.sparks.fragments.ProfileMenuFragment;
import com.obnomex.sparks.generics.TrackedCompatActivity;
import com.obnomex.sparks.models.ApiResponse;

import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

import roboguice.inject.InjectResource;
import roboguice.inject.InjectView;

public class ProfileActivity extends TrackedCompatActivity {
	/**
	 * Sends the friend request behind a cancelable progress dialog; a 200 status marks the request
	 * as sent, another status shows the server's "message" text, and a null response means a
	 * network error.
	 */
	private class AddFriendTask extends HttpRequestTask {
		/**
		 * Held in a field so onDestroy can dismiss it if the activity goes away mid-request.
		 */
		ProgressDialog progressDialog;
		
		@Override
		protected void onPostExecute(Object result) {
			onResponse((ApiResponse) result);
		}
		
		@Override
		protected void onPreExecute() {
			progressDialog = new ProgressDialog(self());
			progressDialog.setMessage(loadingText);
			progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					// Cancelling the dialog, for example with the back button, also cancels the
					// HTTP task.
					AddFriendTask.this.cancel(true);
				}
			});
			progressDialog.show();
		}
		
		@Override
		protected void onResponse(ApiResponse response) {
			progressDialog.dismiss();
			String message;
			// Stays null, so every alert here is shown without a title.
			String title = null;
			if (response != null) {
				JSONObject body = response.getBody();
				int code = response.getStatusCode();
				if (code == 200) {
					// Value 1 matches neither case 0 nor FRIENDS_CONFIRMED in
					// onPrepareOptionsMenu, so after the invalidate below the add-friend menu is
					// replaced by the default menu.
					friendStatus = FRIEND_REQUEST_SENT;
					AppUtils.showAlert(self(), title, friendRequestSentText);
					supportInvalidateOptionsMenu();
				} else {
					try {
						message = body.getString("message");
						AppUtils.showAlert(self(), title, message);
					
					} catch (JSONException e) {
						AppUtils.showUnknownError(self());
						e.printStackTrace();
					}
				}
			} else {
				AppUtils.showNetworkError(self());
			}
		}
	}
	
	/**
	 * Fetches the profile, drives loadingView through loading, error and retry states, and on
	 * success fills the fields, then rebuilds the menu and the tabs.
	 */
	private class ProfileLoadTask extends HttpRequestTask {
		
		@Override
		protected void onPostExecute(Object result) {
			onResponse((ApiResponse) result);
		}
		
		@Override
		protected void onPreExecute() {
			AppUtils.showLoading(loadingView);
		}
		
		@Override
		protected void onResponse(ApiResponse result) {
			// Loading is hidden before the result is checked, so each branch below must show its
			// own outcome on loadingView.
			AppUtils.hideLoading(loadingView);
			if (result != null) {
				JSONObject body = result.getBody();
				int code = result.getStatusCode();
				
				if (code == 200) {
					try {
						JSONObject profileJson = body.getJSONObject("results");

						// Reused for both the badge and the profile photo; each is loaded
						// separately, so one image never replaces the other.
						String photoUrl = "";
						
						// getString throws on a missing key, so first_name, email, gender and
						// postal are required; fields set before the failing key keep their new
						// values.
						firstName = profileJson.getString("first_name");
						nameView.setText(firstName);
						email = profileJson.getString("email");
						gender = profileJson.getString("gender");
						// A JSON null is stored as a Java null rather than the text "null".
						dateOfBirth = profileJson.isNull("date_of_birth") ? null : profileJson.optString("date_of_birth", null);
						postal = profileJson.getString("postal");
						// When mobile_no is null, the previous value of mobileNo is kept.
						if (!profileJson.isNull("mobile_no")) {
							mobileNo = profileJson.optString("mobile_no");
						}
						description = profileJson.optString("desc");
						interest = profileJson.optString("interest");
						privacy = profileJson.optString("privacy");
						
						// Both check-in keys must be present, or both subtext views are left as
						// they were.
						if (!profileJson.isNull("last_checkin_at") && !profileJson.isNull("last_checkin_time")) {
							lastCheckinAt = profileJson.optString("last_checkin_at", "");
							lastCheckinTime = profileJson.optString("last_checkin_time", "");
							subText1View.setText(lastCheckinAt);
							subText2View.setText(AppUtils.formatDate(AppUtils.parseDate(lastCheckinTime)));
						}
						
						if (!profileJson.isNull("reward_photo")) {
							photoUrl = profileJson.getString("reward_photo");
							new ImageLoadTask(badgeView).execute(photoUrl);
						}
						
						if (!profileJson.isNull("photo")) {
							JSONObject photoJson = profileJson.optJSONObject("photo");
							if (photoJson != null) {
								// Only the "m" entry of the photo object is used, and an empty URL
								// skips the image load.
								if (!photoJson.isNull("m")) {
									photoUrl = photoJson.optString("m", "");
									if (photoUrl.length() > 0) {
										ImageLoadTask task = new ImageLoadTask(profilePictureView);
										task.execute(photoUrl);
									}
								}
							}
						}
						
						if (!profileJson.isNull("relationship")) {
							// Without a relationship key, friendStatus keeps its previous value,
							// which starts as FRIENDS_CONFIRMED.
							friendStatus = profileJson.getInt("relationship");
						}
						
						// Gates the edit menu item and the relationship-based menus in
						// onPrepareOptionsMenu.
						profileLoaded = true;

						supportInvalidateOptionsMenu();
						// Must run after friendStatus is set, because setupTabs chooses the tabs
						// from it.
						setupTabs();
					} catch (JSONException e) {
						loadingView.showUnknownError();
						e.printStackTrace();
					}
				} else {
					try {
						String message = body.getString("message");
						loadingView.showMessage(null, message);
					} catch (JSONException e) {
						loadingView.showUnknownError();
						e.printStackTrace();
					}
				}
			} else {
				loadingView.showNetworkError();
			}
		}
	}

	/**
	 * The friendStatus values tested here are 0 (no relation, a bare literal), FRIEND_REQUEST_SENT
	 * and FRIENDS_CONFIRMED.
	 */
	protected static final int FRIEND_REQUEST_SENT = 1;
	/**
	 * Request code that links startActivityForResult in the edit menu to onActivityResult.
	 */
	protected static final int REQUEST_EDIT_PROFILE = 8273;

	protected static final int FRIENDS_CONFIRMED = 3;
	
	@InjectView(android.R.id.tabhost)
	private TabHost tabHost;
	@InjectView(R.id.pager)
	private CustomViewPager pager;
	@InjectView(R.id.loadingCompoundProfile)
	private LoadingCompound loadingView;
	
	@InjectView(R.id.textViewName)
	private TextView nameView;
	@InjectView(R.id.textViewSubText1)
	private TextView subText1View;
	@InjectView(R.id.textViewSubText2)
	private TextView subText2View;
	
	@InjectView(R.id.imageViewBadge)
	private ImageView badgeView;
	@InjectView(R.id.imageViewProfilePict)
	private ImageView profilePictureView;
	
	private TabPagerAdapter tabAdapter;

	@InjectResource(R.string.sparksFeeds)
	private String feedsLabel;
	@InjectResource(R.string.sparksInfo)
	private String infoLabel;
	@InjectResource(R.string.sparksFriends)
	private String friendsLabel;
	@InjectResource(R.string.sparksContent)
	private String contentLabel;
	
	private String accountId;
	private String firstName;
	private String email;
	private String gender;
	private String dateOfBirth;
	private String postal;
	private String mobileNo;
	private String description;
	private String interest;
	private String lastCheckinAt;
	private String lastCheckinTime;
	
	@InjectResource(R.string.sparksAskiApps)
	private String askiAppsLabel;
	@InjectResource(R.string.sparksReport)
	private String reportLabel;
	
	@InjectResource(R.string.sparksLoading)
	private String loadingText;
	
	private ProfileLoadTask loadTask;
	private AddFriendTask addFriendTask;
	
	private boolean profileLoaded;
	@InjectResource(R.string.sparksFriendRequestSent)
	private String friendRequestSentText;
	@InjectResource(R.string.sparksProfile)
	private String profileLabel;
	/**
	 * Kept because setupTabs runs later, after the asynchronous load, and still needs the saved
	 * tab tag.
	 */
	private Bundle savedState;
	
	/**
	 * Until the server reports a relationship, the full tab set and the confirmed-friend menu
	 * apply.
	 */
	private int friendStatus = FRIENDS_CONFIRMED;
	private String privacy;
	
	public String getEmail() {
		return email;
	}
	
	public String getDateOfBirth() {
		return dateOfBirth;
	}
	
	public String getGender() {
		return gender;
	}
	
	public String getMobileNo() {
		return mobileNo;
	}
	
	public String getDescription() {
		return description;
	}
	
	public String getInterest() {
		return interest;
	}
	
	public String getAccountId() {
		return accountId;
	}

	/**
	 * Process fragments and tabs
	 */
	protected void initPager() {
		// A second call reuses the adapter but clears its tabs, so the ones added by setupTabs are
		// not duplicated.
		if (tabAdapter != null) {
			tabAdapter.clearTabs();
		} else {
			tabAdapter = new TabPagerAdapter(this, tabHost, pager);
		}
		
		loadProfile();
	}
	protected void loadProfile() {
		loadTask = new ProfileLoadTask();
		// The account id is appended directly to the profile URL with no separator.
		loadTask.setUrl(appHelper.getProfileUrl() + accountId);
		AppUtils.prepareRequest(loadTask, self(), appInfo);
		loadTask.start2();
	}
	private void setupTabs() {
		// TabHost.setup() must run before tabs are added.
		tabHost.setup();
		String sparkId = SessionManager.getInstance(this).getAccountId();
		
		// Another user's profile with friendStatus 1 gets only the info tab; your own profile, or
		// a confirmed friend (status 3), gets feed, info, friends and content.
		if (!accountId.equals(sparkId) && (friendStatus != FRIENDS_CONFIRMED)) {
			tabAdapter.addTab(tabHost.newTabSpec("info").setIndicator(infoLabel), 
					ProfileInfoFragment.class, null);
		} else {
			tabAdapter.addTab(tabHost.newTabSpec("feed").setIndicator(feedsLabel),
					FeedFragment.class, null);
			
			tabAdapter.addTab(tabHost.newTabSpec("info").setIndicator(infoLabel),
					ProfileInfoFragment.class, null);

			tabAdapter.addTab(tabHost.newTabSpec("friend").setIndicator(friendsLabel),
					ProfileListFragment.class, null);
			
			tabAdapter.addTab(tabHost.newTabSpec("content").setIndicator(contentLabel),
					ProfileMenuFragment.class, null);
		}
	
		for(int i=0;i<tabHost.getTabWidget().getChildCount();i++) {
			final int sdkVersion = Build.VERSION.SDK_INT;
			// setBackgroundDrawable is used below API 16, and setBackgroundResource on newer
			// releases.
			if (sdkVersion < 16) {
				tabHost.getTabWidget().getChildAt(i).setBackgroundDrawable(getResources().getDrawable(R.drawable.tab_indicator_ab_green));
			} else {
				tabHost.getTabWidget().getChildAt(i).setBackgroundResource(R.drawable.tab_indicator_ab_green);
			}
			if (sdkVersion< 14){
				// restyle the tab label on older platforms

				ViewGroup vg = (ViewGroup)tabHost.getTabWidget().getChildAt(i);
				TextView tv = null;
				try {
					// Treats the tab's second child as its label; if the cast or the color lookup
					// fails, the exception is caught and that tab keeps its default style.
					tv = (TextView)vg.getChildAt(1);
					tv.setText(tv.getText().toString().toUpperCase(Locale.ENGLISH));
					
					RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
					params.addRule(RelativeLayout.CENTER_IN_PARENT);
					tv.setLayoutParams(params);
					
					tv.setTextColor(getResources().getColor(R.color.Black));
					tv.setGravity(Gravity.CENTER);
				} catch (Resources.NotFoundException e) {
					e.printStackTrace();
				} catch (ClassCastException e) {
					e.printStackTrace();
				}
			}
		}
		
		// set initial tab if saved instance state is not null
		if (savedState != null) {
			// The tag was written under "tab" by onSaveInstanceState.
			tabHost.setCurrentTabByTag(savedState.getString("tab"));
		}
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Only a successful edit result counts; email is not among the returned extras, so it
		// keeps its loaded value.
		if (resultCode == RESULT_OK && requestCode == REQUEST_EDIT_PROFILE) {
			// refresh profile data from result
			firstName = data.getStringExtra("first_name");
			gender = data.getStringExtra("gender");
			dateOfBirth = data.getStringExtra("date_of_birth");
			description = data.getStringExtra("desc");
			postal = data.getStringExtra("postal");
			interest = data.getStringExtra("interest");
			mobileNo = data.getStringExtra("mobile_no");
			privacy = data.getStringExtra("privacy");
		}
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.activity_profile_home);
		
		this.savedState = savedInstanceState;

		// With no "id" extra the signed-in user's own profile is shown.
		if (getIntent().getStringExtra("id") != null) {
			accountId = getIntent().getStringExtra("id");
		} else {
			accountId = SessionManager.getInstance(this).getAccountId();
		}
		
		// Only another user's profile gets the generic profile title.
		if (!TextUtils.equals(accountId, SessionManager.getInstance(this).getAccountId())) {
			getSupportActionBar().setTitle(profileLabel);
		}
		
		// This starts the profile request with the accountId chosen above, before the saved-state
		// values are restored below.
		initPager();
		
		loadingView.setOnRetryListener(new LoadingCompound.OnRetryListener() {
			
			@Override
			public void onRetry() {
				// The retry view is shown first, then a new ProfileLoadTask is started.
				loadingView.showRetryView();
				loadProfile();
			}
		});
		
		if (savedState != null) {
			accountId = savedState.getString("account_id");
			email = savedState.getString("email");
			firstName = savedState.getString("name");
			gender = savedState.getString("gender");
			dateOfBirth = savedState.getString("date_of_birth");
			description = savedState.getString("desc");
			postal = savedState.getString("postal");
			interest = savedState.getString("interest");
			mobileNo = savedState.getString("mobile_no");
			// Bundle.getInt yields 0 for a missing key, which the menu treats as "not friends".
			friendStatus = savedState.getInt("friend_status");
			privacy = savedState.getString("privacy");
		}
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Returns true without inflating anything; onPrepareOptionsMenu builds the real menu each
		// time it is invalidated.
		return true;
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		// The profile load and any pending add-friend request are cancelled here.
		if (loadTask != null) {
			loadTask.cancel(true);
		}
		if (addFriendTask != null) {
			addFriendTask.cancel(true);
			// Dismissing here keeps the dialog from outliving its activity window.
			if (addFriendTask.progressDialog != null) {
				addFriendTask.progressDialog.dismiss();
			}
		}
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean ret = true;
		Intent intent;
		switch (item.getItemId()) {
		case R.id.menu_home:
			openMain();
			break;
		case R.id.menu_call:
			AppUtils.makeCall(self(), mobileNo);
			break;
		case R.id.menu_email:
			AppUtils.sendEmail(self(), email, null, null, null);
			break;
		case R.id.menu_sms:
			AppUtils.sendSms(self(), null, mobileNo);
			break;
		case R.id.menu_report:
			AppUtils.sendEmail(self(), askiAppsLabel, reportLabel, null, true);
			break;
		case R.id.menu_add_friend:
			AddFriendTask task = new AddFriendTask();
			addFriendTask = task;
			// The URL is addFriendUrl, then the signed-in account id, a slash, and the viewed
			// account id.
			task.setUrl(appHelper.addFriendUrl() + SessionManager.getInstance(self()).getAccountId() + "/" + accountId);
			AppUtils.prepareRequest(task, self(), appInfo);
			task.start2();
			break;
		case R.id.menu_broadcast:
			startActivity(new Intent(this, BroadcastActivity.class));
			break;
		case R.id.menu_add_musttry:
			startActivity(new Intent(this, MustTrySubmitActivity.class));
			break;
		case R.id.menu_edit:
			// Ignored until the profile has loaded; the fields go to the editor in one bundle
			// under "profile".
			if (profileLoaded) {
				intent = new Intent(this, ProfileEditActivity.class);
				Bundle extras = new Bundle();
				
				extras.putString("name", firstName);
				extras.putString("email", email);
				extras.putString("gender", gender);
				extras.putString("mobile_no", mobileNo);
				extras.putString("date_of_birth", dateOfBirth);
				extras.putString("postal", postal);
				extras.putString("interest", interest);
				extras.putString("desc", description);
				extras.putString("privacy", privacy);
				intent.putExtra("profile", extras);
				startActivityForResult(intent, REQUEST_EDIT_PROFILE);
			}
			break;
		default:
			ret = super.onOptionsItemSelected(item);
			break;
		}
		return ret;
	}
	
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		boolean ret = true;
		// The menu is cleared first so each invalidate rebuilds it from the current state.
		menu.clear();
		
		// Your own profile always gets menu_profile, even before the load finishes.
		if (accountId.equals(SessionManager.getInstance(this).getAccountId())) {
			getSupportMenuInflater().inflate(R.menu.menu_profile, menu);
		} else {
			if (profileLoaded) {
				switch (friendStatus) {
				// Status 0 offers add-friend and 3 gives the confirmed-friend actions; any other
				// status, or a profile not yet loaded, falls back to the superclass menu.
				case 0:
					getSupportMenuInflater().inflate(R.menu.menu_add_friend, menu);
					break;
				case FRIENDS_CONFIRMED:
					getSupportMenuInflater().inflate(R.menu.menu_friend_confirmed, menu);
					break;
				default:
					ret = super.onCreateOptionsMenu(menu);
				}
			} else {
				ret = super.onCreateOptionsMenu(menu);
			}
		}
		
		return ret;
	}
	
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// These keys match the ones read back in onCreate and setupTabs.
		outState.putString("tab", tabHost.getCurrentTabTag());
		outState.putString("account_id", accountId);
		outState.putString("email", email);
		outState.putString("gender", gender);
		outState.putString("date_of_birth", dateOfBirth);
		outState.putString("desc", description);
		outState.putString("postal", postal);
		outState.putString("interest", interest);
		outState.putString("privacy", privacy);
		outState.putString("mobile_no", mobileNo);
		outState.putInt("friend_status", friendStatus);
	}
	
	@Override
	public void onStart() {
		super.onStart();
		// Reported under the "Profile Home" screen name each time the activity starts.
		AppUtils.trackScreen(this, "Profile Home");
	}
}
