/*
 * Runs a paged friend search for the signed-in account and lets the user open a result's profile
 * or send a friend request. The term comes from the intent or saved state and from the action bar
 * SearchView; submitting a query calls resetSearch, which cancels the running search, returns to
 * page 1 and calls loadPage. Each SearchTask response appends parsed results, advances page and
 * sets the list footer to offer more or report the end. Adding a result runs an InviteTask whose
 * success updates the matching result's status and refreshes the adapter.
 */
package com.obnomex.sparks.activities;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.widget.SearchView;
import com.obnomex.customviews.LoadingCompound;
import com.obnomex.customviews.ShowMoreLayout;
import com.obnomex.helpers.AppUtils;
import com.obnomex.helpers.HttpRequestTask;
import com.obnomex.helpers.ImageUtils;
import com.obnomex.helpers.JsonParser;
import com.obnomex.helpers.SessionManager;
import com.obnomex.sparks.R;
import com.obnomex.sparks.adapters.FriendSearchAdapter;
import com.obnomex.sparks.generics.BitmapCacheActivity;
import com.obnomex.sparks.models.ApiResponse;
import com.obnomex.sparks.models.InterestGroup;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import roboguice.inject.InjectResource;
import roboguice.inject.InjectView;

public class FriendsSearchActivity extends BitmapCacheActivity {

	@InjectView(R.id.listViewContent)
	private ListView listView;

	@InjectView(R.id.loadingCompoundContents)
	private LoadingCompound loadingCompound;

	@InjectView(R.id.fragmentListGenericContainer2)
	private LinearLayout container;

	@InjectResource(R.string.sparksSearchFriend)
	private String searchHint;

	@InjectResource(R.string.sparksLoading)
	private String loadingText;
	
	@InjectResource(R.string.sparksFriendRequestSent)
	private String inviteSentText;

	protected ShowMoreLayout footer;
	private FriendSearchAdapter adapter;
	private ArrayList<InterestGroup> results = new ArrayList<InterestGroup>();
	/**
	 * Next page to request, starting at 1; it advances only after a successful response and
	 * resetSearch sets it back to 1.
	 */
	private int page = 1;
	private int pageSize = 10;
	private SearchTask task;
	/**
	 * Current search term, kept across recreation through onSaveInstanceState.
	 */
	private String term;

	private void setupItemClick() {
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				InterestGroup result = results.get(position);
				Intent profile = new Intent(FriendsSearchActivity.this,
						ProfileActivity.class);
				// Opens the profile screen, passing the result's id as a string under "id".
				profile.putExtra("id", String.valueOf(result.getId()));

				startActivity(profile);
			}
		});
	}

	private void loadPage() {

		// Stored in the field so resetSearch and onDestroy can cancel it; limit, term and page go
		// out as query parameters, for example limit=10 and page=2 for the second request.
		task = new SearchTask();
		task.setUrl(appHelper.getSearchFriendsUrl()
				+ SessionManager.getInstance(this).getAccountId());

		task.addQueryParam("limit", String.valueOf(pageSize));
		task.addQueryParam("term", term);
		task.addQueryParam("page", String.valueOf(page));
		AppUtils.prepareRequest(task, self(), appInfo);
		task.start2();

	}

	protected void resetSearch() {
		if (task != null)
			task.cancel(true);
		page = 1;
		// Clearing results before loadPage matters because the end check compares total with
		// results.size(); stale items from an earlier term would make the footer report the end
		// too early.
		results.clear();
		adapter.notifyDataSetChanged();
		loadPage();
	}

	private class SearchTask extends HttpRequestTask {

		@Override
		protected void onPreExecute() {

		}

		@Override
		protected void onResponse(ApiResponse response) {
			AppUtils.hideView(loadingCompound);
			// The footer goes back to its prompt before any outcome is handled, so it leaves its
			// loading state even when the request fails.
			footer.showPrompt();
			if (response != null) {
				JSONObject json = response.getBody();
				if (response.getStatusCode() == 200) {
					try {
						int total = json.getInt("total");
						JSONArray data = json.getJSONArray("results");
						for (int i = 0; i < data.length(); i++) {
							InterestGroup g = JsonParser.parseFriend(data
									.getJSONObject(i));
							if (g != null)
								results.add(g);
						}
						// Example with 23 matches and a page size of 10: after page 1 results
						// holds 10 and page becomes 2, after page 2 it holds 20, and after page 3
						// it holds 23, which is not below total, so the footer shows no more
						// results.
						page++;
						if (total <= results.size())
							footer.showNoMoreResults();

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

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.fragment_list_generic_2);
		container.setBackgroundColor(Color.WHITE);

		footer = new ShowMoreLayout(this);
		footer.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// A click while a page is still loading is ignored, so the same page is not
				// requested twice.
				if (!footer.isLoading()) {
					footer.showLoading();
					loadPage();
				}
			}
		});
		listView.addFooterView(footer);

		adapter = new FriendSearchAdapter(this, R.id.textViewFName, results,
				listView);
		listView.setAdapter(adapter);

		term = getIntent().getStringExtra("term");

		// Saved state wins over the intent, so a recreated screen keeps the last submitted term
		// rather than the one it was opened with.
		if (savedInstanceState != null) {
			term = savedInstanceState.getString("term");
		}

		loadingCompound.setOnStartLoadingListener(new LoadingCompound.OnStartLoadingListener() {

			@Override
			public void onStartLoading() {
				resetSearch();
			}
		});
		setupItemClick();

		adapter.setListener(new FriendSearchAdapter.AddListener() {

			@Override
			public void onAdd(InterestGroup beacon) {

				// Kept in a local rather than the task field, so neither resetSearch nor onDestroy
				// cancels a pending invite.
				InviteTask task = new InviteTask();
				task.setFriend(beacon);
				task.setUrl(appHelper.getSendRequestUrl()
						+ SessionManager.getInstance(self()).getAccountId()
						+ "/" + beacon.getId());
				AppUtils.prepareRequest(task, self(), appInfo);
				task.start2();

			}
		});
	}

	private class InviteTask extends HttpRequestTask {

		ProgressDialog progressDialog;
		private InterestGroup friend;

		public void setFriend(InterestGroup friend) {
			this.friend = friend;
		}

		@Override
		protected void onPreExecute() {
			progressDialog = new ProgressDialog(self());
			progressDialog.setMessage(loadingText);
			// Cancelling the dialog, for example with back, also cancels the request.
			progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

				@Override
				public void onCancel(DialogInterface dialog) {
					InviteTask.this.cancel(true);
				}
			});
			progressDialog.show();
		}

		@Override
		protected void onResponse(ApiResponse response) {
			progressDialog.dismiss();
			if (response != null) {
				JSONObject json = response.getBody();
				if (response.getStatusCode() == 200) {				
					// The result is found with indexOf, which uses equals; if the item is no
					// longer in results, for instance after a new search cleared them, only the
					// alert is shown.
					int index = results.indexOf(friend);
					if(friend != null && index > -1)
					try {
						results.get(index).setStatus(1);
						adapter.notifyDataSetChanged();
					} catch (Exception e) {
					e.printStackTrace();
					}
					AppUtils.showAlert(self(), null, inviteSentText);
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

	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getSupportMenuInflater().inflate(R.menu.menu_search, menu);

		if (menu.findItem(R.id.menu_search) != null) {
			SearchView sv = (SearchView) menu.findItem(R.id.menu_search)
					.getActionView();
			ImageUtils.focusView(sv);
			// The view is expanded and filled with the current term; passing false to setQuery
			// sets the text without submitting it, so opening the menu does not start a search.
			sv.onActionViewExpanded();
			sv.setQueryHint(searchHint);
			sv.setQuery(term, false);
			sv.clearFocus();
			sv.setOnQueryTextListener(new SearchView.OnQueryTextListener() {

				@Override
				public boolean onQueryTextSubmit(String query) {

					term = query;
					AppUtils.showView(loadingCompound);
					loadingCompound.showRetryView();
					resetSearch();

					return true;
				}

				@Override
				public boolean onQueryTextChange(String newText) {
					// Returning false leaves typing to the default handling; only a submitted
					// query starts a search.
					return false;
				}
			});
		}
		return true;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		if (task != null)
			task.cancel(true);
	}

	@Override
	public void onResume() {
		super.onResume();

		// Page and results are not saved, so after recreation the search starts again from page 1
		// with the restored term.
		if (results.isEmpty())
			loadPage();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		outState.putString("term", term);
	}

}
