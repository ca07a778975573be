/*
 * Shows the friend list that the server returns for the SessionManager account id. Tapping a
 * friend opens their profile, a long press deletes the friend after a confirm dialog, and
 * submitting a search opens FriendsSearchActivity. FriendSearchTask appends parsed results to
 * friends, the list the FriendListAdapter shows, and DeleteFriendTask removes one entry after the
 * server accepts the delete. Every caller of startSearch except onResume clears friends first, and
 * onResume searches only while the list is empty. The running tasks are kept in fields so that
 * onDestroy can cancel them.
 */
package com.obnomex.sparks.fragments;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.widget.SearchView;
import com.actionbarsherlock.widget.SearchView.OnQueryTextListener;
import com.obnomex.customviews.LoadingCompound;
import com.obnomex.customviews.LoadingCompound.OnStartLoadingListener;
import com.obnomex.helpers.AppUtils;
import com.obnomex.helpers.HttpRequestTask;
import com.obnomex.helpers.ImageUtils;
import com.obnomex.helpers.JsonParser;
import com.obnomex.helpers.SessionManager;
import com.obnomex.helpers.SparksUrls;
import com.obnomex.sparks.R;
import com.obnomex.sparks.activities.FriendsSearchActivity;
import com.obnomex.sparks.activities.ProfileActivity;
import com.obnomex.sparks.adapters.FriendListAdapter;
import com.obnomex.sparks.adapters.FriendListAdapter.FriendActionListener;
import com.obnomex.sparks.generics.BaseFragment;
import com.obnomex.sparks.models.ApiResponse;
import com.obnomex.sparks.models.InterestGroup;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import roboguice.inject.InjectResource;
import roboguice.inject.InjectView;

public class FriendsSearchFragment extends BaseFragment {
	private FriendListAdapter friendsAdapter;
	/**
	 * Shared with FriendListAdapter, so it is changed in place and the adapter is then notified.
	 */
	private ArrayList<InterestGroup> friends = new ArrayList<InterestGroup>();
	/**
	 * The latest task of each kind, kept only so onDestroy can cancel it. Starting a new task
	 * replaces the reference.
	 */
	private FriendSearchTask searchTask;
	private SearchView searchView;
	private DeleteFriendTask deleteTask;

	@InjectView(R.id.listViewContent) private ListView listView;
	@InjectView(R.id.loadingCompoundContents) private LoadingCompound loadingCompound;
	@InjectResource(R.string.sparksSearchFriend) private String searchHint;
	@InjectResource(R.string.sparksConfirm) private String deleteConfirmTitle;
	@InjectResource(R.string.sparksDelete) private String deleteText;
	@InjectResource(R.string.sparksLoading) private String loadingText;
	@InjectResource(R.string.sparksIsDeleted) private String deletedMessage;

	private void setListeners() {
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int pos, long position) {
				InterestGroup f = (InterestGroup) friendsAdapter.getItem(pos);
				Intent i = new Intent(getActivity(), ProfileActivity.class);
				// The friend's id is passed to ProfileActivity as the string extra "id".
				i.putExtra("id", String.valueOf(f.getId()));
				startActivity(i);

			}
		});
		listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {

			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view, int pos, long id) {
				// Returning true consumes the long press, so it is not also handled as a click. On
				// confirm, a DeleteFriendTask is built for this friend, its URL is built from the
				// account id and the friend id, and it is started.
				final InterestGroup f = (InterestGroup) friendsAdapter.getItem(pos);
				AppUtils.showConfirmDialog(getActivity(),
						deleteConfirmTitle,
						deleteText + " " + f.getName() + "?",
						new AppUtils.ConfirmListener() {

							@Override
							public void onConfirm() {
								SparksUrls urls = new SparksUrls(appInfo);
								deleteTask = new DeleteFriendTask();
								deleteTask.setFriend(f);
								deleteTask.setUrl(urls.friendRequestDeleteUrl(SessionManager.getInstance(getActivity()).getAccountId(), String.valueOf(f.getId())));
								AppUtils.prepareRequest(deleteTask, getActivity(), appInfo);
								deleteTask.start2();

							}
						});

				return true;
			}
		});
	}

	private void startSearch() {
		searchTask = new FriendSearchTask();
		// The URL is appHelper.friendUrl() with the account id appended directly.
		searchTask.setUrl(appHelper.friendUrl() + SessionManager.getInstance(getActivity()).getAccountId());

		AppUtils.prepareRequest(searchTask, getActivity(), appInfo);
		searchTask.start2();
	}

	/**
	 * Shows the loading view, clears the list and fetches it again. Results are appended, so
	 * clearing first keeps entries from being doubled.
	 */
	public void refresh() {
		AppUtils.showLoading(loadingCompound);
		loadingCompound.showRetryView();
		friends.clear();
		startSearch();
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		setHasOptionsMenu(true);
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {

		inflater.inflate(R.menu.menu_search, menu);

		if (menu.findItem(R.id.menu_search) != null) {

			searchView = (SearchView) menu.findItem(R.id.menu_search).getActionView();
			ImageUtils.styleSearchView(searchView);
			searchView.setQueryHint(searchHint);
			searchView.setOnQueryTextListener(new OnQueryTextListener() {

				@Override
				public boolean onQueryTextSubmit(String query) {
					ImageUtils.hideKeyboard(searchView);
					Intent i = new Intent(getActivity(), FriendsSearchActivity.class);
					i.putExtra("term", query);
					startActivity(i);
					return true;
				}

				@Override
				public boolean onQueryTextChange(String query) {
					return false;
				}
			});
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.fragment_list_generic_2, container, false);
	}

	@Override
	public void onDestroy() {

		super.onDestroy();
		if (deleteTask != null) {
			deleteTask.cancel(true);
		}
		if (searchTask != null) {
			searchTask.cancel(true);
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		// Searches only while the list is empty, so coming back to the screen does not refetch a
		// loaded list. A failed or empty result leaves the list empty, and the next resume tries
		// again.
		if (friends.isEmpty()) {
			startSearch();
		}
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		// The adapter gets the same friends list object, so later changes show once
		// notifyDataSetChanged is called.
		friendsAdapter = new FriendListAdapter(getActivity(), R.id.textViewFName, friends, listView);
		friendsAdapter.setListener(new FriendActionListener() {

			@Override
			public void onSmsClick(String number) {
				AppUtils.sendSms(getActivity(), null, number);

			}

			@Override
			public void onEmailClick(String email) {
				AppUtils.sendEmail(getActivity(), email, null, null, false);
			}
		});
		loadingCompound.setOnStartLoadingListener(new OnStartLoadingListener() {

			@Override
			public void onStartLoading() {
				// The loading view's retry clears the list and fetches it again, like refresh but
				// without resetting the loading view.
				friends.clear();
				startSearch();
			}
		});
		listView.setAdapter(friendsAdapter);
		setListeners();
	}

	/**
	 * Deletes one friend on the server while a non-cancelable progress dialog is shown. setFriend
	 * must be called before the task starts, because onResponse removes and names that friend.
	 * Status 200 removes the friend from friends, matched by equals, and shows the deleted
	 * message. Any other status shows the body's "message" field, or an unknown-error alert if
	 * that field is missing. A null response shows a network error.
	 */
	private class DeleteFriendTask extends HttpRequestTask {
		private ProgressDialog progressDialog;
		private InterestGroup friend;

		public void setFriend(InterestGroup friend) {
			this.friend = friend;
		}

		@Override
		protected void onResponse(ApiResponse response) {
			// The dialog created in onPreExecute is dismissed before any outcome is shown.
			progressDialog.dismiss();
			if (response != null) {
				JSONObject successObj = response.getBody();
				if (response.getStatusCode() == 200) {

					friends.remove(friend);
					friendsAdapter.notifyDataSetChanged();
					String message = friend.getName() + " " + deletedMessage;
					AppUtils.showAlert(getActivity(), null, message);

				}
				else {
					try {
						String messageStr = successObj.getString("message");
						AppUtils.showAlert(getActivity(), null, messageStr);
					} catch (JSONException e) {
						AppUtils.showUnknownError(getActivity());
						e.printStackTrace();
					}
				}
			}
			else {
				AppUtils.showNetworkError(getActivity());
			}
		}

		@Override
		protected void onPreExecute() {
			progressDialog = new ProgressDialog(getActivity());
			progressDialog.setMessage(loadingText);
			progressDialog.setCancelable(false);
			progressDialog.show();
		}

		@Override
		protected void onPostExecute(Object result) {
			onResponse((ApiResponse) result);

		}
	}

	/**
	 * On status 200, parses each element of the "results" array with JsonParser.parseFriend, skips
	 * null results and appends the rest to friends. A JSON error shows the unknown-error state.
	 * Any other status shows the body's "message" text in the loading view, and a null response
	 * shows the network-error state.
	 */
	private class FriendSearchTask extends HttpRequestTask {

		@Override
		protected void onPreExecute() {

		}

		@Override
		protected void onPostExecute(Object result) {
			onResponse((ApiResponse) result);
		}

		@Override
		protected void onResponse(ApiResponse response) {
			// The loading view is hidden first in every case, and the branches below may show it
			// again with a message.
			AppUtils.hideLoading(loadingCompound);
			if (response != null) {
				JSONObject successObj = response.getBody();
				if (response.getStatusCode() == 200) {
					try {
						JSONArray friendArray = successObj.getJSONArray("results");
						for (int i = 0; i < friendArray.length(); i++) {
							InterestGroup f = JsonParser.parseFriend(friendArray.getJSONObject(i));
							if (f != null) {
								friends.add(f);
							}
						}
						friendsAdapter.notifyDataSetChanged();

					} catch (JSONException e) {
						loadingCompound.showUnknownError();
						e.printStackTrace();
					}

				}
				else {
					try {
						String messageStr = successObj.getString("message");
						loadingCompound.showMessage(null, messageStr);
						
						
					} catch (JSONException e) {
						e.printStackTrace();
						loadingCompound.showUnknownError();
					}

				}
			}
			else {
				loadingCompound.showNetworkError();
			}

		}

	}

}
