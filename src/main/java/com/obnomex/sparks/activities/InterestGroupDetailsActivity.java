/*
 * Shows one interest group, identified by the integer "id" intent extra, in three tabs (feed,
 * info, members), and lets the user join, leave, comment, share, edit, transfer or delete it. Two
 * HTTP tasks are started together: one fills the activity's fields, the member list and the header
 * views, and one appends image URLs. Only after the details response has been parsed do `loaded`,
 * the tabs and the options menu become active. Later actions run their own request tasks, and most
 * of them end by reloading the group or refreshing the feed. Fields are written to the saved-state
 * bundle and restored in onCreate under the same keys.
 */
package com.obnomex.sparks.activities;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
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
import com.obnomex.helpers.FileDownloadTask;
import com.obnomex.helpers.HttpRequestTask;
import com.obnomex.helpers.ImageLoadTask;
import com.obnomex.helpers.ImageUtils;
import com.obnomex.helpers.JsonParser;
import com.obnomex.helpers.SessionManager;
import com.obnomex.sparks.R;
import com.obnomex.sparks.adapters.LabeledItemAdapter;
import com.obnomex.sparks.adapters.TabPagerAdapter;
import com.obnomex.sparks.fragments.CommentListFragment;
import com.obnomex.sparks.fragments.InterestGroupDetailsFragment;
import com.obnomex.sparks.fragments.InterestGroupMembersFragment;
import com.obnomex.sparks.generics.LocationActivity;
import com.obnomex.sparks.models.ApiResponse;
import com.obnomex.sparks.models.InterestGroup;

import java.io.File;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import roboguice.inject.InjectResource;
import roboguice.inject.InjectView;

public class InterestGroupDetailsActivity extends LocationActivity {

	@InjectResource(R.string.sparksNoVenue)
	private String noVenueText;

	@InjectResource(R.string.sparksNoDate)
	private String noDateText;

	@InjectResource(R.string.sparksLoading)
	private String loadingText;

	@InjectResource(R.string.sparksJoin)
	private String joinLabel;

	@InjectResource(R.string.sparksLeave)
	private String leaveLabel;

	@InjectResource(R.string.sparksWebsiteLink)
	private String websiteLink;

	@InjectResource(R.string.sparksAskiApps)
	private String supportContact;

	@InjectResource(R.string.sparksReport)
	private String reportText;

	@InjectResource(R.string.sparksComment)
	private String commentHint;

	@InjectResource(R.string.sparksSubmit)
	private String submitText;

	@InjectResource(R.string.sparksNotAMember)
	private String notAMemberText;

	@InjectResource(R.string.sparksSorry)
	private String sorryText;

	@InjectResource(R.string.sparksConfirm)
	private String confirmText;

	@InjectResource(R.string.sparksDeleteIGroup)
	private String deleteGroupText;

	@InjectResource(R.string.sparksCommentAdded)
	private String commentAddedText;

	/**
	 * Rebuilt on every successful details load; setupTabs clears the previous adapter's tabs
	 * before replacing it.
	 */
	private TabPagerAdapter tabAdapter;

	private int groupId;
	
	private String groupName;

	private String venue;

	private String date;

	private String time;

	private String organizerFirstName;

	private String description;

	private String notes;

	private String interestKeywords;

	private String imageUrl;
	
	/**
	 * Kept from onCreate so that setupTabs, which runs only after the details response arrives,
	 * can reselect the tab saved under "tab".
	 */
	private Bundle savedState;

	/**
	 * Set to true only after a successful details parse. Until then onPrepareOptionsMenu returns
	 * false, and onResume keeps trying to load.
	 */
	private boolean loaded;

	/**
	 * Recomputed from the "member" array on each details load, and flipped by MembershipTask on a
	 * successful join or leave. It gates invite, add-photo and comment.
	 */
	private boolean isMember;
	
	private MembershipTask membershipTask;

	/**
	 * Filled by LoadDetailsTask, which appends to it. reloadGroup clears it first, and the
	 * transfer dialog indexes into it by the clicked position.
	 */
	private ArrayList<InterestGroup> members = new ArrayList<InterestGroup>();

	/**
	 * Appended by LoadImagesTask, and cleared in reloadGroup before the images are fetched again.
	 */
	private ArrayList<String> imageUrls = new ArrayList<String>();

	/**
	 * True when the response's owner id matches the session account id. It selects which menu
	 * resource is inflated.
	 */
	private boolean isOwner;

	private String categoryName;

	private boolean privacy;
	
	private String parkName;
	
	private String pcnName;

	private int parkId;
	
	private int pcnId;

	private int categoryId;

	/**
	 * True while a picked photo is being prepared for upload. It is saved, so the upload can be
	 * restarted after recreation.
	 */
	private boolean preview;

	private File photoFile;
	
	protected FileDownloadTask photoUploader;

	@InjectView(android.R.id.tabhost)
	private TabHost tabHost;

	@InjectView(R.id.pager)
	private CustomViewPager pager;

	@InjectView(R.id.loadingCompoundIGroup)
	private LoadingCompound loadingView;

	@InjectView(R.id.textViewName)
	private TextView nameView;

	@InjectView(R.id.textViewSubText1)
	private TextView descriptionView;

	@InjectView(R.id.textViewSubText2)
	private TextView locationView;

	@InjectView(R.id.textViewSubText3)
	private TextView organizerView;

	@InjectView(R.id.imageViewIGroupPict)
	private ImageView pictureView;

	@InjectResource(R.string.sparksFeeds)
	private String feedsLabel;

	@InjectResource(R.string.sparksInfo)
	private String infoLabel;

	@InjectResource(R.string.sparksMembers)
	private String membersLabel;

	@InjectResource(R.string.sparksCreatedBy)
	private String createdByLabel;

	@InjectResource(R.string.sparksPreview)
	private String previewLabel;

	@InjectResource(R.string.sparksJoinSuccess)
	private String joinSuccessText;

	@InjectResource(R.string.sparksLeaveSuccess)
	private String leaveSuccessText;
	
	/**
	 * Bridges the image picker to the upload. The prepared file is sent to the group photo upload
	 * URL with the group id appended, and when the upload completes the whole group is reloaded.
	 */
	private AppUtils.ImageDownloadListener imageDownloadListener = new AppUtils.ImageDownloadListener() {

		@Override
		public void onFailed() {
			// A failed preview clears the flag, so a later onSaveInstanceState does not restart
			// the upload.
			preview = false;
		}

		@Override
		public void onDownloaded(File downloadedFile) {
			String url = appHelper.getGroupPhotoUploadUrl() + groupId;
			photoUploader = new FileDownloadTask(InterestGroupDetailsActivity.this, downloadedFile, url);
			photoUploader.setCompletionListener(new FileDownloadTask.CompletionListener() {

				@Override
				public void onComplete() {
					reloadGroup();
				}
				
			});
			photoUploader.start2();
		}

	};

	/**
	 * Builds the three tabs only after the details are parsed. Only the feed tab is given the
	 * group id as an argument; the info and members tabs get null.
	 */
	private void setupTabs() {

		// Clears the old adapter's tabs first, so a reload does not add a second set of tabs to
		// the same TabHost.
		if (tabAdapter != null)
			tabAdapter.clearTabs();

		tabAdapter = new TabPagerAdapter(this, tabHost, pager);
		tabHost.setup();

		Bundle args = new Bundle();
		args.putInt("id", groupId);
		tabAdapter.addTab(tabHost.newTabSpec("feed").setIndicator(feedsLabel), CommentListFragment.class, args);
		tabAdapter.addTab(tabHost.newTabSpec("info").setIndicator(infoLabel), InterestGroupDetailsFragment.class, null);
		tabAdapter.addTab(tabHost.newTabSpec("member").setIndicator(membersLabel), InterestGroupMembersFragment.class, null);

		for (int i = 0; i < tabHost.getTabWidget().getChildCount(); i++) {
			tabHost.getTabWidget().getChildAt(i).setBackgroundDrawable(getResources().getDrawable(R.drawable.tab_indicator_ab_green));
			// Before API level 14 the tab label is taken to be the indicator's second child. It is
			// upper-cased, centred and set to black so it matches the newer tab look.
			if (android.os.Build.VERSION.SDK_INT < 14) {
				TextView tv = (TextView) ((ViewGroup) tabHost.getTabWidget().getChildAt(i)).getChildAt(1);
				tv.setText(tv.getText().toString().toUpperCase(Locale.ENGLISH));
				RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
				params.addRule(RelativeLayout.CENTER_IN_PARENT);
				tv.setLayoutParams(params);
				tv.setTextColor(getResources().getColor(R.color.Black));
				tv.setGravity(Gravity.CENTER);
			}
		}

		// Opens on the info tab (pager position 1). A tab saved in the instance state then
		// overrides this default.
		tabHost.setCurrentTabByTag("info");
		pager.setCurrentItem(1);

		if (savedState != null)
			tabHost.setCurrentTabByTag(savedState.getString("tab"));
	}
	
	/**
	 * Fires the details request and the images request independently, with no ordering between
	 * them. Both append into shared lists, so callers that reload must clear those lists first.
	 */
	private void loadGroupDetails() {
		LoadDetailsTask loadDetails = new LoadDetailsTask();
		loadDetails.setUrl(appHelper.getGroupDetailsUrl() + groupId);
		AppUtils.prepareRequest(loadDetails, self(), appInfo);
		loadDetails.start2();
		
		LoadImagesTask loadImages = new LoadImagesTask();
		// The images URL inserts a "/" before the id, while the details URL appends the id
		// directly.
		loadImages.setUrl(appHelper.getGroupImagesUrl() + "/" + groupId);
		AppUtils.prepareRequest(loadImages, self(), appInfo);
		loadImages.start2();
	}
	
	/**
	 * Empties the lists both tasks append to, so the items are not duplicated. It then shows the
	 * loading view and fetches everything again.
	 */
	private void reloadGroup() {
		imageUrls.clear();
		members.clear();
		AppUtils.showLoading(loadingView);
		loadingView.showRetryView();
		loadGroupDetails();
	}

	public String getDate() {
		return date;
	}

	public void setDate(String date) {
		this.date = date;
	}

	public String getTime() {
		return time;
	}

	public void setTime(String time) {
		this.time = time;
	}

	public String getOrganizerFirstName() {
		return organizerFirstName;
	}

	public void setOrganizerFirstName(String organizerFirstName) {
		this.organizerFirstName = organizerFirstName;
	}

	public String getNotes() {
		return notes;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public String getInterestKeywords() {
		return interestKeywords;
	}
	
	public void setNotes(String notes) {
		this.notes = notes;
	}

	public String getVenue() {
		return venue;
	}

	public void setVenue(String venue) {
		this.venue = venue;
	}

	/**
	 * Returns the live list rather than a copy, so readers see later appends and the clear done in
	 * reloadGroup.
	 */
	public ArrayList<InterestGroup> getMembers() {
		return members;
	}

	public ArrayList<String> getImageUrls() {
		return imageUrls;
	}

	/**
	 * Looks up the feed fragment under the tag built from the pager id and position 0, where the
	 * feed tab was added first. The reload runs only when that fragment exists, is a
	 * CommentListFragment and already has a view.
	 */
	public void refreshFeed() {
		Fragment feedFragment = getSupportFragmentManager().findFragmentByTag("android:switcher:" + pager.getId() + ":0");
		if (feedFragment != null && feedFragment instanceof CommentListFragment && feedFragment.getView() != null)
			((CommentListFragment) feedFragment).reload();
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// A successful edit reloads the group. A successfully picked photo marks preview and
		// prepares the image, and the upload then continues in imageDownloadListener.
		super.onActivityResult(requestCode, resultCode, data);

		// 49203: group edited, 23123: photo picked
		if (requestCode == 49203 && resultCode == RESULT_OK)
			reloadGroup();
		else if (resultCode == RESULT_OK && requestCode == 23123) {
			// Set before downloadPreview so the pending upload is recorded in the saved state even
			// if the activity is recreated mid-way.
			preview = true;
			photoFile = ImageUtils.downloadPreview(this, previewLabel, imageDownloadListener);
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_interest_group_details);
		this.savedState = savedInstanceState;
		
		// The loading view's retry hook re-runs the two load requests without clearing the lists
		// first.
		loadingView.setOnStartLoadingListener(new LoadingCompound.OnStartLoadingListener() {
			
			@Override
			public void onStartLoading() {
				loadGroupDetails();
			}
			
		});
		
		// Defaults to 0 when the extra is missing, and onResume then never loads anything.
		groupId = getIntent().getIntExtra("id", 0);
		
		// Restores the values written in onSaveInstanceState. Members, images and the loaded flag
		// are not restored, so onResume fetches the details again.
		if (savedInstanceState != null) {
			venue = savedInstanceState.getString("venue");
			date = savedInstanceState.getString("date");
			time = savedInstanceState.getString("time");
			interestKeywords = savedInstanceState.getString("interest_keywords");
			organizerFirstName = savedInstanceState.getString("first_name");
			isMember = savedInstanceState.getBoolean("member",isMember);
			isOwner = savedInstanceState.getBoolean(appInfoHelper.getOwnerIdKey(), isOwner);
			categoryName = savedInstanceState.getString("category_name");
			imageUrl = savedInstanceState.getString("image");
			if (imageUrl != null) {
				ImageLoadTask imageTask = new ImageLoadTask(pictureView);
				imageTask.execute(imageUrl);
			}
			
			this.preview = savedInstanceState.getBoolean("preview");
			String photoFilePath = savedInstanceState.getString("photo");
			if (photoFilePath != null)
				photoFile = new File(photoFilePath);
			
			// A restored pending preview is restarted once, with the flag cleared first. The
			// listener's callbacks then drive the upload, and the restored photoFile path is kept.
			if (preview && photoFile != null) {
				preview = false;
				ImageUtils.downloadPreview(this, previewLabel, imageDownloadListener);
			}
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		return true;
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		
		// Only the join/leave task is cancelled here; the other request tasks keep running.
		if (membershipTask !=null)
			membershipTask.cancel(true);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		// join group
		case 429193:
			
			// Join and leave share MembershipTask. The action value decides the resulting
			// membership: 3 marks the user as not a member, and any other nonzero value marks them
			// as a member.
			membershipTask =  new MembershipTask();
			membershipTask.setAction(5);
			membershipTask.setSuccessMessage(joinSuccessText);
			membershipTask.setUrl(appHelper.getJoinGroupUrl(groupId));
			AppUtils.prepareRequest(membershipTask, self(), appInfo);
			membershipTask.start2();
			
			break;
		// leave group
		case 429195:
			
			membershipTask =  new MembershipTask();
			membershipTask.setAction(3);
			membershipTask.setSuccessMessage(leaveSuccessText);
			membershipTask.setUrl(appHelper.getLeaveGroupUrl(groupId));
			AppUtils.prepareRequest(membershipTask, self(), appInfo);
			membershipTask.start2();
			
			break;
		// Invite, add-photo and comment all check isMember and show the same not-a-member alert
		// otherwise.
		case R.id.menu_invite:
			if (isMember) {
				Intent intent = new Intent(this, InterestGroupInviteActivity.class);
				intent.putExtra("id", groupId);
				startActivity(intent);
			} else
				AppUtils.showAlert(this, sorryText, notAMemberText);
			break;
		case R.id.menu_home:
			openMain();
			break;
		case R.id.menu_add_photo:
			if (isMember)
				AppUtils.openImagePicker(this);
			else
				AppUtils.showAlert(this, sorryText, notAMemberText);
			break;
		case R.id.menu_share:
			// The share dialog's positions map to Facebook, Twitter, email and SMS in that order.
			AlertDialog.Builder builder = AppUtils.createDialogBuilder(this, "Share to", null);
			builder.setAdapter(AppUtils.getShareAdapter(this), new DialogInterface.OnClickListener() {
				
				@Override
				public void onClick(DialogInterface dialog, int postion) {
					switch (postion) {
					case 0:{
						
						Bundle fbParams = new Bundle();
						fbParams.putString("name", groupName);
						// The caption prefers "park, pcn" when both names are known, then either
						// one alone, and falls back to the fixed app label when both are null. For
						// example, a park name with no pcn name gives just the park name.
						String _location = "sParks for Android App";
						if(parkName!=null && pcnName!=null){
							_location=parkName + ", " + pcnName;
						}else if(parkName!=null){
							_location=parkName;
						}else if(pcnName!=null){
							_location=pcnName;
						}
						
						fbParams.putString("caption", _location);
						
						fbParams.putString("description", description);
						fbParams.putString("link", websiteLink);
						fbParams.putString("picture","https://lh5.ggpht.com/IRWv_lRTe0JnAThUWDyHH_aOHXumxRHjfIbDM9PpKeeIqbzAxRwns5tF1icz6mAWHbQ=w124");
						
						shareToFacebook(fbParams);
					}break;
					case 1:
						// Twitter receives only the park name; email and SMS build their text from
						// park name, description and website link.
						shareToTwitter(parkName);
						break;
					case 2:{
						String shareText = AppUtils.buildShareText(parkName, description, websiteLink);
						AppUtils.sendEmail(InterestGroupDetailsActivity.this, null, "sParks", shareText, false);
					}break;
					case 3:{
						String shareText = AppUtils.buildShareText(parkName, description, websiteLink);
						AppUtils.sendSms(InterestGroupDetailsActivity.this, shareText);
					}break;
					}
					
				}
			});
			builder.setNeutralButton(android.R.string.cancel, null);
			builder.setCancelable(true);
			builder.show();
			break;
		case R.id.menu_report:
			AppUtils.sendEmail(this, supportContact, reportText, null, true);
			break;
		case R.id.menu_comment:
			if (isMember) {
				// The entered text is posted as the "desc" parameter to the group's comment URL.
				// On success CommentTask refreshes the feed tab.
				AppUtils.showInputDialog(this, commentHint, submitText, cancelLabel, new AppUtils.TextInputListener() {
					
					@Override
					public void onTextEntered(String result) {
						CommentTask commentTask = new CommentTask();
						commentTask.setUrl(appHelper.getPostCommentUrl(groupId));
						commentTask.setMethod("POST");
						AppUtils.prepareRequest(commentTask, self(), appInfo);
						commentTask.addPostParam("desc", result);
						commentTask.start2();
					}
				});
			} else
				AppUtils.showAlert(this, sorryText, notAMemberText);
			break;
		case R.id.menu_edit:
			// Passes the current group values in a nested "edit" bundle. The 49203 request code
			// makes onActivityResult reload the group after a successful edit.
			Intent intent = new Intent(this, InterestGroupEditActivity.class);

			Bundle b = new Bundle();
			b.putInt("id", groupId);
			b.putString("category_name", categoryName);
			b.putInt(appInfoHelper.getCategoryIdKey(), categoryId);
			b.putString("park_name", parkName);
			b.putInt(appInfoHelper.getParkIdKey(), parkId);
			b.putString("pcn_name", pcnName);
			b.putInt(appInfoHelper.getPcnIdKey(), pcnId);
			b.putString("name", groupName);
			b.putString("desc", description);
			b.putString("interest_keywords", interestKeywords);
			b.putBoolean("privacy", privacy);

			// This is a reference comparison. LoadDetailsTask stores the injected noVenueText
			// instance itself when the venue is null, so that placeholder is left out. The same
			// applies to the date check below.
			if (venue != noVenueText)
				b.putString("venue", venue);

			if (date != noDateText)
				b.putString("date", date);

			b.putString("time", time);

			b.putString("notes", notes);

			intent.putExtra("edit", b);

			startActivityForResult(intent, 49203);
			break;
		case R.id.menu_transfer:
			AlertDialog.Builder transferBuilder = AppUtils.createDialogBuilder(this, "Transfer to", null);
			// The adapter and the click handler both use `members`, so the dialog position `which`
			// indexes the same member that was shown.
			transferBuilder.setAdapter(new LabeledItemAdapter<InterestGroup>(this, R.id.textViewCell, members), new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog, int which) {

					InterestGroup member = members.get(which);
					TransferOwnerTask ownerTransferTask = new TransferOwnerTask();
					ownerTransferTask.setUrl(appHelper.getTransferOwnerUrl(groupId, member.getUserId()));
					AppUtils.prepareRequest(ownerTransferTask, self(), appInfo);
					ownerTransferTask.start2();

				}

			});
			transferBuilder.setNeutralButton(android.R.string.cancel, null);
			transferBuilder.show();
			break;
		case R.id.menu_delete:
			// The delete request is sent only after the user confirms in the dialog.
			AppUtils.showConfirmDialog(this, confirmText, deleteGroupText, new AppUtils.ConfirmListener() {

				@Override
				public void onConfirm() {
					DeleteGroupTask deleteGroupTask = new DeleteGroupTask();
					deleteGroupTask.setUrl(appHelper.getDeleteGroupUrl(groupId));
					AppUtils.prepareRequest(deleteGroupTask, self(), appInfo);
					deleteGroupTask.start2();
				}

			});

			break;
		default:
			return super.onOptionsItemSelected(item);
		}

		return true;
	}

	/**
	 * Before loading finishes it returns false, so no menu is shown. A non-owner gets a join or
	 * leave item, added with the same ids onOptionsItemSelected matches, plus the regular menu. An
	 * owner gets only the owner menu, with no join or leave item.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		if (loaded) {
			menu.clear();
			if (!isOwner) {
				int groupMembershipAction;
				String label;
				if (isMember) {
					groupMembershipAction = 429195;
					label = leaveLabel;
				} else {
					groupMembershipAction = 429193;
					label = joinLabel;
				}
				menu.add(131072, groupMembershipAction, Menu.NONE, label).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

				getSupportMenuInflater().inflate(R.menu.menu_interest_group_details, menu);
			} else
				getSupportMenuInflater().inflate(R.menu.menu_interest_group_details_owner, menu);
			return true;
		}

		return false;
	}

	@Override
	protected void onResume() {
		super.onResume();

		// Loads only when a valid id was given and no successful load has happened yet, so
		// returning to the activity does not refetch.
		if (groupId > 0 && !loaded)
			loadGroupDetails();
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Keys here must match those read back in onCreate. The owner flag uses the key name
		// supplied by appInfoHelper.
		outState.putString("tab", tabHost.getCurrentTabTag());
		outState.putString("venue", venue);
		outState.putString("date", date);
		if (time != null)
			outState.putString("time", time);
		outState.putString("image", imageUrl);
		outState.putString("interest_keywords", interestKeywords);
		outState.putString("first_name", organizerFirstName);
		outState.putBoolean("member", isMember);
		outState.putBoolean(appInfoHelper.getOwnerIdKey(), isOwner);
		outState.putString("category_name", categoryName);
		outState.putBoolean("preview", preview);
		if (photoFile != null)
			outState.putString("photo", photoFile.getPath());
	}

	@Override
	public void onStart() {
		super.onStart();
		AppUtils.trackScreen(this, "Interest Group Details");
	}

	/**
	 * Parses the group details into the activity's fields and header views, then enables the tabs
	 * and the menu. A non-200 response shows the server's "message", a null response shows a
	 * network error, and a parse failure shows an unknown error.
	 */
	private class LoadDetailsTask extends HttpRequestTask {

		@Override
		protected void onPreExecute() {

		}

		@Override
		protected void onResponse(ApiResponse response) {
			AppUtils.hideLoading(loadingView);
			if (response != null) {
				JSONObject body = response.getBody();
				if (response.getStatusCode() == HttpURLConnection.HTTP_OK) {
					try {
						JSONObject results = body.getJSONObject("results");

						String name = results.getString("name");
						groupName=name;
						nameView.setText(name);

						String desc = results.getString("desc");
						setDescription(desc);
						descriptionView.setText(desc);

						String firstName = results.getString("first_name");
						setOrganizerFirstName(firstName);
						organizerView.setText(createdByLabel + " " + firstName);

						// Ownership compares the response's owner id text with the session account
						// id, ignoring case.
						if (results.getString(appInfoHelper.getOwnerIdKey()).equalsIgnoreCase(SessionManager.getInstance(InterestGroupDetailsActivity.this).getAccountId()))
							isOwner = true;
						else
							isOwner = false;

						if (!results.isNull("notes")) {
							String notes = results.getString("notes");
							setNotes(notes);
						}

						// Any nonzero privacy value, or a missing one defaulting to 0, maps to a
						// boolean: 0 gives false and, for example, 1 gives true.
						privacy = results.optInt("privacy", 0) == 0 ? false : true;

						categoryName = results.optString("category_name", null);
						categoryId = results.optInt(appInfoHelper.getCategoryIdKey(), 0);
						parkName = results.optString("park_name", null);
						parkId = results.optInt(appInfoHelper.getParkIdKey(), 0);
						pcnName = results.optString("pcn_name", null);
						pcnId = results.optInt(appInfoHelper.getPcnIdKey(), 0);
						// The location line uses "park / pcn" when both are present, else
						// whichever one exists, and is left unchanged when both are null.
						if(parkName!=null && pcnName!=null){
							locationView.setText(parkName + " / " + pcnName);
						}else if(parkName!=null){
							locationView.setText(parkName);
						}else if(pcnName!=null){
							locationView.setText(pcnName);
						}						
						

						if (!results.isNull("venue")) {
							String venue = results.optString("venue");
							setVenue(venue);
						}
						else 
							setVenue(noVenueText);
						
						
						// A missing date, an unparseable "yyyy-MM-dd" string, or a date not after
						// the epoch all fall back to noDateText. Otherwise the date is reformatted
						// as "d MMM, yyyy".
						if (!results.isNull("date")) {
							Date dateGot = AppUtils.parseDate(results.optString("date"), "yyyy-MM-dd");
							if (dateGot != null && dateGot.after(new Date(0))) {							
								String dateVal = AppUtils.formatDate(dateGot, "d MMM, yyyy");
								setDate(dateVal);
							} else
								setDate(noDateText);
						} else
							setDate(noDateText);

						if (!results.isNull("time"))
						{
							String time = results.optString("time");
							setTime(time);
						}

						// Empty keyword strings are ignored, so a previously held value is not
						// overwritten with an empty one.
						if (!results.isNull("interest_keywords")) {
							String interestKeywords = results.optString("interest_keywords");
							if (!AppUtils.isEmpty(interestKeywords))
								InterestGroupDetailsActivity.this.interestKeywords = interestKeywords;
						}

						if (!results.isNull("image")) {
							imageUrl = results.getString("image");
							ImageLoadTask imageTask = new ImageLoadTask(pictureView);
							imageTask.execute(imageUrl);
						}

						// Reset before the scan so a user who left is not still treated as a
						// member. It becomes true once any parsed member's user id text equals the
						// session account id.
						isMember = false;
						if (!results.isNull("member")) {
							JSONArray memberArray = results.getJSONArray("member");
							for (int i = 0; i < memberArray.length(); i++) {
								InterestGroup member = JsonParser.parseFriend(memberArray.getJSONObject(i));

								if (member != null) {
									if (!isMember && String.valueOf(member.getUserId()).equals(SessionManager.getInstance(InterestGroupDetailsActivity.this).getAccountId()))
										isMember = true;

									members.add(member);
								}
							}
						}

						// These steps come last, so a JSONException earlier leaves `loaded` false
						// and the menu and tabs unbuilt.
						loaded = true;
						setupTabs();
						supportInvalidateOptionsMenu();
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
			} else
				loadingView.showNetworkError();
		}

		@Override
		protected void onPostExecute(Object result) {
			// The generic result is cast to ApiResponse and routed to onResponse; the other tasks
			// do the same.
			onResponse((ApiResponse) result);
		}

	}

	/**
	 * Sends a join or leave request behind a modal progress dialog. Its action value decides how
	 * isMember changes on success, and the menu is then rebuilt to swap the join and leave items.
	 */
	private class MembershipTask extends HttpRequestTask {

		private ProgressDialog progressDialog;
		private String successMessage = "Success";
		/**
		 * Left at 0 when setAction is not called, and onPreExecute asks for cancellation in that
		 * case.
		 */
		private int action = 0;

		public void setAction(int action) {
			this.action = action;
		}

		@Override
		protected void onResponse(ApiResponse response) {

			if (progressDialog.isShowing())
				progressDialog.dismiss();

			if (response != null) {
				if (response.getStatusCode() == HttpURLConnection.HTTP_OK) {
					AppUtils.showAlert(InterestGroupDetailsActivity.this, null, successMessage);
					if(action == 3) isMember = false;
					else isMember = true;
					supportInvalidateOptionsMenu();
				} else {
					AppUtils.showUnknownError(InterestGroupDetailsActivity.this);
				}
			} else {
				AppUtils.showNetworkError(InterestGroupDetailsActivity.this);
			}

		}

		public void setSuccessMessage(String successMessage) {
			this.successMessage = successMessage;
		}

		@Override
		protected void onPostExecute(Object result) {
			onResponse((ApiResponse) result);
		}

		@Override
		protected void onPreExecute() {
			if (action == 0)
				cancel(true);

			progressDialog = new ProgressDialog(InterestGroupDetailsActivity.this);
			progressDialog.setCancelable(false);
			progressDialog.setMessage(loadingText);
			progressDialog.show();
		}

	}

	/**
	 * Deletes the group. On success it shows the server's message and closes the activity only
	 * when that alert is dismissed.
	 */
	private class DeleteGroupTask extends HttpRequestTask {

		ProgressDialog progressDialog;

		@Override
		protected void onResponse(ApiResponse response) {

			if (progressDialog.isShowing())
				progressDialog.dismiss();

			if (response != null) {
				if (response.getStatusCode() == HttpURLConnection.HTTP_OK) {
					try {
						String message = response.getBody().getString("message");
						AppUtils.showAlert(InterestGroupDetailsActivity.this, null, message).setOnDismissListener(new DialogInterface.OnDismissListener() {

							@Override
							public void onDismiss(DialogInterface dialog) {
								finish();
							}

						});
					} catch (JSONException e) {
						AppUtils.showUnknownError(InterestGroupDetailsActivity.this);
						e.printStackTrace();
					}
				} else {
					try {
						String message = response.getBody().getString("message");
						AppUtils.showAlert(InterestGroupDetailsActivity.this, null, message);
					} catch (JSONException e) {
						AppUtils.showUnknownError(InterestGroupDetailsActivity.this);
						e.printStackTrace();
					}
				}
			} else {
				AppUtils.showNetworkError(InterestGroupDetailsActivity.this);
			}

		}

		@Override
		protected void onPostExecute(Object result) {
			onResponse((ApiResponse) result);
		}

		@Override
		protected void onPreExecute() {
			progressDialog = new ProgressDialog(InterestGroupDetailsActivity.this);
			progressDialog.setCancelable(false);
			progressDialog.setMessage(loadingText);
			progressDialog.show();
		}

	}

	/**
	 * Transfers ownership to the chosen member. On success it reloads the whole group, so isOwner
	 * and the menu are recomputed from fresh data.
	 */
	private class TransferOwnerTask extends HttpRequestTask {

		ProgressDialog progressDialog;

		@Override
		protected void onResponse(ApiResponse response) {

			if (progressDialog.isShowing())
				progressDialog.dismiss();

			if (response != null) {
				if (response.getStatusCode() == HttpURLConnection.HTTP_OK) {
					reloadGroup();
				} else {
					try {
						String message = response.getBody().getString("message");
						AppUtils.showAlert(InterestGroupDetailsActivity.this, null, message);
					} catch (JSONException e) {
						AppUtils.showUnknownError(InterestGroupDetailsActivity.this);
						e.printStackTrace();
					}
				}
			} else {
				AppUtils.showNetworkError(InterestGroupDetailsActivity.this);
			}

		}

		@Override
		protected void onPostExecute(Object result) {
			onResponse((ApiResponse) result);
		}

		@Override
		protected void onPreExecute() {
			progressDialog = new ProgressDialog(InterestGroupDetailsActivity.this);
			progressDialog.setCancelable(false);
			progressDialog.setMessage(loadingText);
			progressDialog.show();
		}

	}

	/**
	 * Posts a comment. On success it shows a confirmation and reloads the feed tab, if that tab's
	 * view exists.
	 */
	private class CommentTask extends HttpRequestTask {

		ProgressDialog progressDialog;

		@Override
		protected void onResponse(ApiResponse response) {

			if (progressDialog.isShowing())
				progressDialog.dismiss();

			if (response != null) {
				if (response.getStatusCode() == HttpURLConnection.HTTP_OK) {
					AppUtils.showAlert(InterestGroupDetailsActivity.this, null, commentAddedText);
					refreshFeed();
				} else {
					try {
						String message = response.getBody().getString("message");
						AppUtils.showAlert(InterestGroupDetailsActivity.this, null, message);
					} catch (JSONException e) {
						AppUtils.showUnknownError(InterestGroupDetailsActivity.this);
						e.printStackTrace();
					}
				}
			} else {
				AppUtils.showNetworkError(InterestGroupDetailsActivity.this);
			}

		}

		@Override
		protected void onPostExecute(Object result) {
			onResponse((ApiResponse) result);
		}

		@Override
		protected void onPreExecute() {
			progressDialog = new ProgressDialog(InterestGroupDetailsActivity.this);
			progressDialog.setCancelable(false);
			progressDialog.setMessage(loadingText);
			progressDialog.show();
		}

	}

	/**
	 * Appends the "url" of each entry in results.images to imageUrls. Non-200 responses, null
	 * responses and parse errors are ignored without any message to the user.
	 */
	private class LoadImagesTask extends HttpRequestTask {

		@Override
		protected void onPreExecute() {

		}

		@Override
		protected void onResponse(ApiResponse response) {
			if (response != null) {
				if (response.getStatusCode() == HttpURLConnection.HTTP_OK) {
					JSONObject body = response.getBody();
					try {
						JSONObject results = body.getJSONObject("results");
						JSONArray images = results.getJSONArray("images");
						ArrayList<String> urls = JsonParser.parseStringList(images, null, "url");
						if (!urls.isEmpty())
							imageUrls.addAll(urls);
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
			}
		}

		@Override
		protected void onPostExecute(Object result) {
			onResponse((ApiResponse) result);
		}

	}

}
