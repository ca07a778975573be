/*
 * Lists the user's friends so they can be invited to the event whose id arrives in the "event_id"
 * extra. FriendsTask fills the friends list that backs InviteFriendAdapter. Tapping a row toggles
 * its check image and adds or removes that friend's id in selectedFriendIds. Done joins the ids
 * with commas and sends them with InviteTask, which shows a progress dialog and reports the
 * outcome with a toast. Friends load on resume only while the list is empty, and the loading
 * view's start callback clears the list and reloads it.
 */
package com.obnomex.sparks.activities;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Toast;

import com.actionbarsherlock.app.ActionBar;
import com.obnomex.customviews.LoadingCompound;
import com.obnomex.helpers.AppUtils;
import com.obnomex.helpers.HttpRequestTask;
import com.obnomex.helpers.JsonParser;
import com.obnomex.helpers.SessionManager;
import com.obnomex.sparks.R;
import com.obnomex.sparks.adapters.InviteFriendAdapter;
import com.obnomex.sparks.generics.SensorActivity;
import com.obnomex.sparks.models.ApiResponse;
import com.obnomex.sparks.models.InterestGroup;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import roboguice.inject.InjectView;

public class InviteFriendsListActivity extends SensorActivity {

	@InjectView(R.id.listViewContent)
	private ListView contentList;
	private ProgressDialog progressDialog;
	@InjectView(R.id.loadingCompoundContents)
	private LoadingCompound loadingView;
	private FriendsTask friendsTask;
	private InviteTask inviteTask;
	private InviteFriendAdapter friendsAdapter;
	private String eventId;
	/**
	 * The same list instance is handed to the adapter, so notifyDataSetChanged shows additions,
	 * and row positions index into it.
	 */
	private ArrayList<InterestGroup> friends = new ArrayList<InterestGroup>();

	private ActionBar actionBar;
	private ImageView leftImage, rightImage;
	private Button doneButton;
	/**
	 * Rebuilt from selectedFriendIds on each Done click.
	 */
	private String selectedIds = "";
	/**
	 * Ids are kept as strings, so a toggle-off removes the same string that the toggle-on added.
	 */
	private List<String> selectedFriendIds = new ArrayList<String>();

	private class FriendsTask extends HttpRequestTask {

		@Override
		protected void onPreExecute() {
		}

		@Override
		protected void onPostExecute(Object result) {

			onResponse((ApiResponse) result);

		}

		@Override
		protected void onResponse(final ApiResponse response) {

			// The loading view is hidden before any outcome is handled.
			AppUtils.hideLoading(loadingView);

			if (response != null) {

				JSONObject body = response.getBody();
				if (response.getStatusCode() == 200) {
					try {
						JSONArray results = body.getJSONArray("results");

						for (int i = 0; i < results.length(); i++) {

							InterestGroup newContent = JsonParser.parseFriend(results.getJSONObject(i));

							// Entries that parseFriend returns as null are skipped.
							if (newContent != null) {
								friends.add(newContent);
							}
						}

						// Notifies the adapter once, after the whole page has been added.
						friendsAdapter.notifyDataSetChanged();
					} catch (JSONException e) {
						loadingView.showUnknownError();
						e.printStackTrace();
					}

				} else {

					try {
						// A non-200 response shows the server's "message"; if that field is
						// missing, the generic error is shown.
						String message = body.getString("message");
						loadingView.showMessage(null, message);
					} catch (JSONException e) {
						e.printStackTrace();
						loadingView.showUnknownError();
					}

				}

			} else {
				// A null response is reported as a network error.
				loadingView.showNetworkError();
			}

		}

	}

	private class InviteTask extends HttpRequestTask {

		@Override
		protected void onPreExecute() {
			showProgress("loading...");
		}

		@Override
		protected void onPostExecute(Object result) {
			onResponse((ApiResponse) result);
		}

		@Override
		protected void onResponse(final ApiResponse response) {
			// The dialog is hidden before every outcome below.
			hideProgress();
			if (response != null) {

				JSONObject body = response.getBody();

				if (response.getStatusCode() == 200) {
					try {
						// Only a "results" value of true gives the success toast; a false value, a
						// parse error, a non-200 status and a null response all give the failure
						// toast.
						if (body.getBoolean("results")) {
							Toast.makeText(InviteFriendsListActivity.this,
									getString(R.string.sparksInviteSuccess), Toast.LENGTH_LONG).show();
						} else {
							Toast.makeText(InviteFriendsListActivity.this,
									getString(R.string.sparksInviteFailed), Toast.LENGTH_LONG).show();
						}
					} catch (JSONException e) {
						e.printStackTrace();
						Toast.makeText(InviteFriendsListActivity.this,
								getString(R.string.sparksInviteFailed), Toast.LENGTH_LONG).show();
					}
				} else {
					Toast.makeText(InviteFriendsListActivity.this,
							getString(R.string.sparksInviteFailed), Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(InviteFriendsListActivity.this,
						getString(R.string.sparksInviteFailed), Toast.LENGTH_LONG).show();
			}
		}
	}

	/**
	 * Builds the dialog on first use and reuses it until hideProgress discards it.
	 */
	private void showProgress(final String message) {
		if (progressDialog == null) {
			progressDialog = new ProgressDialog(this);
			// The dialog cannot be cancelled, so the user waits for the invite response.
			progressDialog.setCancelable(false);
			progressDialog.setCanceledOnTouchOutside(false);
			WindowManager.LayoutParams wlp = progressDialog.getWindow().getAttributes();
			wlp.gravity = Gravity.CENTER;
			wlp.width = WindowManager.LayoutParams.WRAP_CONTENT;
			wlp.height = WindowManager.LayoutParams.WRAP_CONTENT;
			progressDialog.getWindow().setAttributes(wlp);
		}

		progressDialog.setMessage(message);

		if (!(progressDialog.isShowing())) {
			progressDialog.show();
		}
	}

	private void hideProgress() {
		if (progressDialog != null) {
			if (progressDialog.isShowing()) {
				try {
					// Any exception thrown by dismiss is ignored.
					progressDialog.dismiss();
				} catch (Exception e) {

				}

			}
		}
		// Discarding the dialog makes the next showProgress build a fresh one.
		progressDialog = null;
	}

	/**
	 * Needs the custom action bar view installed by setCustomActionBar in onCreate. It assigns
	 * leftImage and doneButton, so it must run before setupClickListeners.
	 */
	private void setupActionBarView() {
		leftImage = (ImageView) actionBar.getCustomView().findViewById(R.id.left_imageView);
		rightImage = (ImageView) actionBar.getCustomView().findViewById(R.id.right_imageView);
		leftImage.setImageResource(R.drawable.ic_action_ic_left);
		doneButton = (Button) actionBar.getCustomView().findViewById(R.id.right_button);
		// The right-hand image is hidden and the Done button takes its place.
		rightImage.setVisibility(View.GONE);
		doneButton.setVisibility(View.VISIBLE);
		doneButton.setText(getString(R.string.Done));
	}

	private void setupClickListeners() {
		leftImage.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {
				finish();

			}
		});

		doneButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {

				inviteTask = new InviteTask();
				// For example, an event id of "42" gives the events URL followed by
				// "42/inviteFriends".
				inviteTask.setUrl(appHelper.getEventsUrl() + eventId + "/inviteFriends");

				// An empty selection shows a toast and sends no request.
				if (selectedFriendIds.size() > 0) {
					// For the ids "5" and "9", index 0 sets "5" and index 1 appends ",9", giving
					// "5,9". The assignment at index 0 replaces the value left from an earlier
					// click.
					for (int i = 0; i < selectedFriendIds.size(); i++) {
						if (!selectedFriendIds.get(i).equals("") && (selectedFriendIds.get(i) !=null)) {
							if (i == 0) {
								selectedIds = selectedFriendIds.get(i);
							} else {

								selectedIds = (selectedIds + "," + selectedFriendIds.get(i));

							}
						}
					}

					inviteTask.addQueryParam("friends", selectedIds);
					inviteTask.addQueryParam("a3_account_id", SessionManager.getInstance(self()).getAccountId());
					AppUtils.prepareRequest(inviteTask, self(), appInfo);
					inviteTask.start2();

				} else {
					Toast.makeText(self(), "Please make a selection.", Toast.LENGTH_LONG).show();
				}

			}
		});
	}

	private void setupListClicks() {

		contentList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// Selection state is read from whether the row's SelectImage is shown. A shown
				// image means the tap deselects.
				ImageView imageView = (ImageView) view.findViewById(R.id.SelectImage);

				if (imageView.isShown()) {
					imageView.setVisibility(View.GONE);
					// remove(Object) drops the first string equal to this id.
					selectedFriendIds.remove("" + friends.get(position).getId());
				} else {
					imageView.setVisibility(View.VISIBLE);
					selectedFriendIds.add("" + friends.get(position).getId());
				}
			}

		});
	}

	private void loadFriends() {
		friendsTask = new FriendsTask();
		// The current account id is appended directly to the friends URL.
		friendsTask.setUrl(appHelper.getFriendsUrl() + SessionManager.getInstance(self()).getAccountId());
		AppUtils.prepareRequest(friendsTask, self(), appInfo);
		friendsTask.start2();
	}

	@Override
	protected void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_invitefriendslist);

		actionBar = getSupportActionBar();
		AppUtils.setCustomActionBar(actionBar, R.layout.actionbar_customview);
		// Used to build the invite URL when Done is pressed.
		eventId = getIntent().getStringExtra("event_id");

		friendsAdapter = new InviteFriendAdapter(InviteFriendsListActivity.this, R.id.textViewFName, friends,
				contentList);
		loadingView.setOnStartLoadingListener(new LoadingCompound.OnStartLoadingListener() {

			@Override
			public void onStartLoading() {
				// Clearing first stops a reload from appending duplicates to the list.
				friends.clear();
				loadFriends();
			}
		});

		contentList.setAdapter(friendsAdapter);
		setupListClicks();
		setupActionBarView();
		setupClickListeners();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();

		if (friendsTask != null) {
			// Cancels any friends request still running when the screen is destroyed.
			friendsTask.cancel(true);
		}
	}

	@Override
	public void onResume() {
		super.onResume();

		// An already filled list is kept when the user returns, so the friends are not fetched
		// again.
		if (friends.isEmpty()) {
			loadFriends();
		}
	}

}
