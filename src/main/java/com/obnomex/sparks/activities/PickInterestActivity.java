package com.obnomex.sparks.activities;

import android.content.Intent;
import android.os.Bundle;
import android.widget.ListView;
import android.widget.Toast;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.obnomex.customviews.LoadingCompound;
import com.obnomex.helpers.AppUtils;
import com.obnomex.helpers.HttpRequestTask;
import com.obnomex.helpers.JsonParser;
import com.obnomex.sparks.R;
import com.obnomex.sparks.adapters.CheckBoxListAdapter;
import com.obnomex.sparks.generics.BitmapCacheActivity;
import com.obnomex.sparks.models.ApiResponse;
import com.obnomex.sparks.models.Option;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import roboguice.inject.InjectResource;
import roboguice.inject.InjectView;

/**
 * The activity contains a custom view with a text view for loading/retry message and <code>ListView</code> for interests
 * 
 * The {@link InterestLoadTask} requests all available interests,
 * 
 * upon responding, it parses the results and fills the interest list if successful (or show an error message, otherwise)
 * 
 * the screen also provides an option to add new interest (menu_add_interest)
 * 
 * on the action bar click add interest item. on adding new entry a toast is shown if successful, else a failure toast. the interest is added to the end of the list 
 *
 */
public class PickInterestActivity extends BitmapCacheActivity {
	private ArrayList<Option> editList;
	@InjectView(R.id.listviewInterest) private ListView interestList;
	@InjectView(R.id.loadingCompoundInterest) private LoadingCompound loadingView;
	@InjectResource(R.string.sparksAdd) private String addLabel;
	@InjectResource(R.string.sparksCancel) private String cancelLabel;
	@InjectResource(R.string.sparksAddInterest) private String addInterestLabel;
	@InjectResource(R.string.sparksFailAddInterest) private String addFailMessage;
	@InjectResource(R.string.sparksAdded) private String addedMessage;

	private CheckBoxListAdapter<Option> adapter;
	private InterestLoadTask loadTask;
	private ArrayList<Option> selectedInterests = new ArrayList<Option>();

	/*
	 * to add a new interest to the list
	 */
	private void showAddDialog() {
		AppUtils.showInputDialog(self(), addInterestLabel, addLabel, cancelLabel, new AppUtils.TextInputListener() {
			@Override
			public void onTextEntered(String value) {
				// Names containing a comma are rejected, and so are empty names.
				if (value.contains(",")) {
					Toast.makeText(PickInterestActivity.this, addFailMessage, Toast.LENGTH_SHORT).show();
				} else if (value.length() > 0) {
					// A new interest is created with id 0 and already checked, and it is appended
					// to the end of the list.
					Option o = new Option(0, value, true);
					selectedInterests.add(o);
					adapter.notifyDataSetChanged();
					Toast.makeText(PickInterestActivity.this, value + " " + addedMessage, Toast.LENGTH_SHORT).show();
				} else {
					Toast.makeText(PickInterestActivity.this, addFailMessage, Toast.LENGTH_SHORT).show();
				}
			}
		});
	}

	/*
	 * to load all interests from the ws to the list
	 */
	protected void loadInterests() {
		loadTask = new InterestLoadTask();
		loadTask.setUrl(appHelper.interestsUrl());
		AppUtils.prepareRequest(loadTask, self(), appInfo);
		loadTask.start2();
	}

	@Override
	public void onCreate(Bundle b) {
		super.onCreate(b);
		setContentView(R.layout.activity_select_interest);
		// load selected interest
		Intent i = getIntent();
		adapter = new CheckBoxListAdapter<Option>(PickInterestActivity.this, R.layout.custom_checkbox_layout, R.id.checkBoxInterest, selectedInterests);
		interestList.setAdapter(adapter);
		// A list passed in by the caller is shown as is, and no server load happens; editList is
		// applied only after a server load.
		ArrayList<Option> selected = i.getParcelableArrayListExtra("interest_list");
		if (selected != null) {
			for (Option option : selected) {
				selectedInterests.add(option);
			}
			adapter.notifyDataSetChanged();
		} else {
			// load interest from server
			loadInterests();
		}
		editList = i.getParcelableArrayListExtra("edit");
		loadingView.setOnRetryListener(new LoadingCompound.OnRetryListener() {
			@Override
			public void onRetry() {
				// Retrying shows the retry view and then sends the request again.
				loadingView.showRetryView();
				loadInterests();
			}
		});
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getSupportMenuInflater().inflate(R.menu.menu_pick_interest, menu);
		return true;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		if (loadTask != null) {
			loadTask.cancel(true);
		}
	}

	@Override
	public boolean onOptionsItemSelected(com.actionbarsherlock.view.MenuItem item) {
		boolean handled = true;
		switch (item.getItemId()) {
		case R.id.menu_done:
			Intent i = getIntent();
			// The whole list, including unchecked entries, goes back on the launching intent as
			// the result.
			i.putParcelableArrayListExtra("interest_list", selectedInterests);
			setResult(RESULT_OK, i);
			finish();
			break;
		case R.id.menu_add_interest:
			showAddDialog();
			break;
		default:
			handled = super.onOptionsItemSelected(item);
			break;
		}
		return handled;
	}

	/*
	 * to parse and stored the results from a resultset
	 */
	private class InterestLoadTask extends HttpRequestTask {
		@Override
		protected void onPreExecute() {
			AppUtils.showLoading(loadingView);
		}

		@Override
		protected void onPostExecute(Object result) {
			onResponse((ApiResponse) result);
		}

		/*
		 * to process the response according to the response received
		 * if successful, parse the results and insert them into the corresponding interest list view
		 * if not, show an appropriate error message
		 * enable previous selected interests in editList
		 */
		protected void onResponse(ApiResponse response) {
			AppUtils.hideLoading(loadingView);
			// A cancelled task leaves the list untouched.
			if (!isCancelled()) {
				if (response != null) {
					try {
						JSONArray results = response.getBody().getJSONArray("results");
						Option o;
						for (JSONObject obj : JsonParser.toObjectList(results)) {
							// Interests loaded from the server start unchecked.
							o = new Option(obj.getInt("id"), obj.getString("name"), false);
							selectedInterests.add(o);
						}
						if (editList != null) {
							int i;
							for (Option option : editList) {
								// Matching relies on Option's equals; each matching loaded
								// interest is checked.
								i = selectedInterests.indexOf(option);
								if (i >= 0) {
									selectedInterests.get(i).setChecked(true);
								}
							}
						}
						adapter.notifyDataSetChanged();
					} catch (JSONException e) {
						loadingView.showUnknownError();
						e.printStackTrace();
					}
				} else {
					loadingView.showNetworkError();
				}
			}
		}
	}
}
