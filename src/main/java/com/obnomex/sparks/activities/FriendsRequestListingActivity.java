/*
 * Lists pending friend requests for the signed-in account and lets the user accept or decline each
 * one. onResume starts RequestListTask when the list is empty, and its response parses the
 * "results" array into requests, which backs FriendRequestAdapter. The adapter calls
 * actionListener, which sends a RequestActionTask to the accept or decline URL; a 200 response
 * removes that request through removeRequest. Once the list runs empty, dismissing the closing
 * alert calls onBackPressed, which returns RESULT_OK if an accept was sent.
 */
package com.obnomex.sparks.activities;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.obnomex.customviews.LoadingCompound;
import com.obnomex.helpers.AppUtils;
import com.obnomex.helpers.HttpRequestTask;
import com.obnomex.helpers.JsonParser;
import com.obnomex.helpers.SessionManager;
import com.obnomex.sparks.R;
import com.obnomex.sparks.adapters.FriendRequestAdapter;
import com.obnomex.sparks.generics.TrackedActivity;
import com.obnomex.sparks.models.ApiResponse;
import com.obnomex.sparks.models.InterestGroup;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import roboguice.inject.InjectResource;
import roboguice.inject.InjectView;

public class FriendsRequestListingActivity extends TrackedActivity {

	@InjectView(R.id.listViewContent)
	private ListView listView;

	@InjectView(R.id.loadingCompoundContents)
	private LoadingCompound loadingCompound;

	@InjectView(R.id.fragmentListGenericContainer2)
	private LinearLayout container;

	@InjectResource(R.string.sparksNoMoreFriendRequest)
	private String noMoreRequestsText;

	@InjectResource(R.string.sparksRequestAccepted)
	private String requestAcceptedText;

	@InjectResource(R.string.sparksRequestDeclined)
	private String requestDeclinedText;

	@InjectResource(R.string.sparksLoading)
	private String loadingText;

	private FriendRequestAdapter adapter;
	private RequestActionTask task;
	private ArrayList<InterestGroup> requests = new ArrayList<InterestGroup>();
	/**
	 * Both callbacks replace task with a fresh one, so only the most recent action can be
	 * cancelled in onDestroy.
	 */
	private FriendRequestAdapter.RequestListener actionListener = new FriendRequestAdapter.RequestListener() {

		@Override
		public void onConfirm(InterestGroup request) {
			task = new RequestActionTask();
			task.setUrl(appHelper.getAcceptRequestUrl(SessionManager.getInstance(self())
					.getAccountId(), String.valueOf(request.getId())));
			AppUtils.prepareRequest(task, self(), appInfo);
			task.setMessageText(requestAcceptedText);
			task.setRequest(request);
			task.start2();
			// Set as soon as the accept call starts, before the server answers, so even an accept
			// that then fails makes back report RESULT_OK.
			hasAcceptedRequest = true;
		}

		@Override
		public void onCancel(InterestGroup request) {
			task = new RequestActionTask();
			task.setUrl(appHelper.getDeclineRequestUrl(SessionManager.getInstance(self())
					.getAccountId(), String.valueOf(request.getId())));
			AppUtils.prepareRequest(task, self(), appInfo);
			task.setMessageText(requestDeclinedText);
			task.setRequest(request);
			task.start2();
		}
	};

	private class RequestListTask extends HttpRequestTask {

		@Override
		protected void onPreExecute() {

		}

		/**
		 * Hides the loading view first, then handles three cases: a 200 parses the results, any
		 * other status shows the body's "message", and a null response counts as a network error.
		 */
		@Override
		protected void onResponse(ApiResponse response) {
			AppUtils.hideView(loadingCompound);
			if (response != null) {
				JSONObject json = response.getBody();
				if (response.getStatusCode() == 200) {
					try {
						json.getInt("total");
						JSONArray data = json.getJSONArray("results");
						for (int i = 0; i < data.length(); i++) {
							InterestGroup f = JsonParser.parseFriend(data
									.getJSONObject(i));
							// Entries the parser rejects come back null and are skipped instead of
							// added.
							if (f != null)
								requests.add(f);
						}
						adapter.notifyDataSetChanged();
					} catch (JSONException e) {
						loadingCompound.showUnknownError();
						e.printStackTrace();
					}
				} else {
					try {
						String message = json.getString("message");
						loadingCompound.showMessage(null, message);
					} catch (JSONException e) {
						e.printStackTrace();
						loadingCompound.showUnknownError();
					}
				}
			} else
				loadingCompound.showNetworkError();
		}

		@Override
		protected void onPostExecute(Object response) {
			onResponse((ApiResponse) response);
		}

	}

	private class RequestActionTask extends HttpRequestTask {
		private InterestGroup request;
		private String message;
		/**
		 * Created in onPreExecute and dismissed first thing in onResponse; it cannot be cancelled,
		 * so the user waits until the request returns.
		 */
		private ProgressDialog progressDialog;

		public void setRequest(InterestGroup request) {
			this.request = request;
		}

		public void setMessageText(String message) {
			this.message = message;
		}

		@Override
		protected void onResponse(ApiResponse response) {
			progressDialog.dismiss();
			if (response != null) {
				JSONObject json = response.getBody();
				if (response.getStatusCode() == 200) {
					// Only a 200 removes the request; on any error it stays in the list so the
					// user can act on it again.
					removeRequest(request);
					AppUtils.showAlert(self(), null, message);
				} else {
					try {
						String msg = json.getString("message");
						AppUtils.showAlert(self(), null, msg);
					} catch (JSONException e) {
						AppUtils.showUnknownError(self());
						e.printStackTrace();
					}
				}
			} else
				AppUtils.showNetworkError(self());

		}

		@Override
		protected void onPostExecute(Object response) {
			onResponse((ApiResponse) response);
		}

		@Override
		protected void onPreExecute() {
			progressDialog = new ProgressDialog(self());
			progressDialog.setCancelable(false);
			progressDialog.setMessage(loadingText);
			progressDialog.show();
		}
	}

	private void loadRequests() {
		RequestListTask task = new RequestListTask();
		// The account id is appended directly to the base URL; no separator is added here.
		task.setUrl(appHelper.getFriendRequestsUrl()
				+ SessionManager.getInstance(this).getAccountId());
		AppUtils.prepareRequest(task, self(), appInfo);
		task.start2();
	}

	private void removeRequest(InterestGroup request) {
		// remove matches by equals and reports whether anything was removed, so a request that is
		// already gone neither refreshes the list nor triggers the empty-list alert a second time.
		if (requests.remove(request)) {
			adapter.notifyDataSetChanged();
			// When the last request is handled, the screen closes after the user dismisses the
			// alert, going through the onBackPressed override so the result gets set.
			if (requests.size() == 0) {
				AppUtils.showAlert(self(), null, noMoreRequestsText)
						.setOnDismissListener(new DialogInterface.OnDismissListener() {

							@Override
							public void onDismiss(DialogInterface dialog) {
								onBackPressed();
							}
						});
			}
		}
	}

	// set once a request is accepted so the result reports a change
	private boolean hasAcceptedRequest;

	@Override
	public void onBackPressed() {
		// With no accept sent, the default back behaviour applies and the caller gets no OK
		// result.
		if (hasAcceptedRequest) {
			setResult(RESULT_OK, new Intent());
			finish();
		} else {
			super.onBackPressed();
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.fragment_list_generic_2);
		container.setBackgroundColor(Color.WHITE);
		adapter = new FriendRequestAdapter(this, R.id.textViewFName, requests,
				listView);
		adapter.setListener(actionListener);
		listView.setAdapter(adapter);
		loadingCompound.setOnStartLoadingListener(new LoadingCompound.OnStartLoadingListener() {

			@Override
			public void onStartLoading() {
				// Clears any earlier entries before reloading so a retry does not duplicate them.
				requests.clear();
				loadRequests();
			}
		});
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Only the last accept or decline task is cancelled; the list task is held in a local and
		// is not tracked here.
		if (task != null)
			task.cancel(true);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// The first load happens here rather than in onCreate, and since it runs only when the
		// list is empty, returning to the screen keeps what is shown, while a list that came back
		// empty is fetched again on every resume.
		if (requests.isEmpty()) {
			loadRequests();
		}
	}

	@Override
	public void onStart() {
		super.onStart();
		AppUtils.trackScreen(this, "Friend Request");
	}

}
