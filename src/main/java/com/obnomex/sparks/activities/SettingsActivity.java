/*
 * Shows the settings menu as a list built from two parallel resource arrays, labels and icons, and
 * acts on a tapped row by matching its label text. The account row starts ProfileFetchTask while a
 * session exists, and its response fills a Bundle and opens ProfileEditActivity. The options menu
 * offers sign-out only to a signed-in user, and onDestroy cancels any profile request still
 * pending.
 */
package com.obnomex.sparks.activities;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.obnomex.customviews.LoadingCompound;
import com.obnomex.helpers.AppUtils;
import com.obnomex.helpers.HttpRequestTask;
import com.obnomex.helpers.SessionManager;
import com.obnomex.sparks.R;
import com.obnomex.sparks.adapters.MapArrayAdapter;
import com.obnomex.sparks.generics.TrackedActivity;
import com.obnomex.sparks.models.ApiResponse;

import java.util.ArrayList;
import java.util.LinkedHashMap;

import javax.inject.Inject;

import org.json.JSONException;
import org.json.JSONObject;

import roboguice.inject.InjectResource;
import roboguice.inject.InjectView;

public class SettingsActivity extends TrackedActivity {

	@InjectView(R.id.listViewContent)
	private ListView listView;
	@InjectView(R.id.loadingCompoundContents)
	private LoadingCompound loadingCompound;

	private MapArrayAdapter adapter;
	/**
	 * Each row maps "value" to a label and "photo" to its icon, in the same order as
	 * settingsItems, so a click position leads back to its label.
	 */
	private ArrayList<LinkedHashMap<String, Object>> items = new ArrayList<LinkedHashMap<String, Object>>();
	private ProfileFetchTask profileTask;
	@Inject
	private Resources resources;
	@InjectResource(R.array.settingsContent)
	private String[] settingsItems;
	@InjectResource(R.string.sparksAccount)
	private String accountLabel;
	@InjectResource(R.string.sparksLocation)
	private String locationLabel;
	@InjectResource(R.string.app_name)
	private String appNameLabel;
	@InjectResource(R.string.sparksLoading)
	private String loadingMessage;
	@InjectResource(R.string.sparksNotSignedIn)
	private String notSignedInMessage;
	@InjectResource(R.string.sparksConfirm)
	private String confirmTitle;
	@InjectResource(R.string.sparksConfirmSignOut)
	private String signOutMessage;

	private void setupItemClicks() {
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				if (position <= settingsItems.length) {
					// Rows are told apart by comparing their text with the injected labels, so a
					// settings entry must equal one of those strings exactly to get an action; any
					// other row shows the unavailable notice.
					String itemText = settingsItems[position];
					if (itemText.equals(appNameLabel)) {
						Intent intent = new Intent(SettingsActivity.this, SParksHelpActivity.class);
						startActivity(intent);
					} else if (itemText.equals(accountLabel)) {
						if (!SessionManager.getInstance(self()).isLoggedIn()) {
							AppUtils.showAlert(self(), null, notSignedInMessage);
						} else {
							profileTask = new ProfileFetchTask();
							// The request URL is the profile endpoint with the session's account
							// id appended.
							profileTask.setUrl(appHelper.getProfileUrl() + SessionManager.getInstance(self()).getAccountId());
							AppUtils.prepareRequest(profileTask, self(), appInfo);
							profileTask.start2();
						}
					} else if (itemText.equals(locationLabel)) {
						Intent intent = new Intent(SettingsActivity.this, SelectLocationActivity.class);
						startActivity(intent);
					} else
						AppUtils.showUnavailable(self());
				}
			}
		});
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		setContentView(R.layout.fragment_list_generic_2);

		AppUtils.hideView(loadingCompound);
		((View) loadingCompound.getParent()).setBackgroundColor(Color.WHITE);

		adapter = new MapArrayAdapter(this, R.id.textViewCell, items);
		listView.setAdapter(adapter);

		// Rows are built only while the list is empty, one per index until either array runs out;
		// 5 labels with 4 icons give 4 rows.
		if (items.size() == 0) {

			TypedArray icons = resources.obtainTypedArray(R.array.settingsIcons);

			for (int i = 0; i < settingsItems.length && i<icons.length(); i++) {
				LinkedHashMap<String, Object> map = new LinkedHashMap<String, Object>();
				map.put("value", settingsItems[i]);
				map.put("photo", icons.getDrawable(i));
				items.add(map);
			}

			// The typed array is recycled once its drawables have been read.
			icons.recycle();

			adapter.notifyDataSetChanged();
		}

		setupItemClicks();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {

		// The sign-out item is added only for a signed-in user, and returning true shows the menu
		// either way.
		if (SessionManager.getInstance(self()).isLoggedIn())
			getSupportMenuInflater().inflate(R.menu.menu_sign_out, menu);

		return true;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// A profile request still pending when the screen is destroyed is cancelled here.
		if (profileTask != null)
			profileTask.cancel(true);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		boolean result = false;

		switch (item.getItemId()) {

		case R.id.menu_logout:

			// Sign-out happens only after the user confirms, while the item is reported as handled
			// right away.
			AppUtils.showConfirmDialog(self(), confirmTitle, signOutMessage, new AppUtils.ConfirmListener() {

				@Override
				public void onConfirm() {
					SessionManager.getInstance(self()).logout();
					openFirst();
				}
			});

			result = true;
			break;

		default:
			result = super.onOptionsItemSelected(item);
			break;
		}

		return result;
	}

	private class ProfileFetchTask extends HttpRequestTask {

		private ProgressDialog progressDialog;

		@Override
		protected void onPreExecute() {
			progressDialog = new ProgressDialog(SettingsActivity.this);
			progressDialog.setMessage(loadingMessage);
			progressDialog.show();
			// Cancelling the dialog, for example with the back key, cancels the request as well.
			progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					cancel(true);
				}
			});
		}

		@Override
		protected void onResponse(ApiResponse apiResponse) {

			// progressDialog is created in onPreExecute, so this relies on that having run first.
			progressDialog.dismiss();

			if (apiResponse != null) {
				JSONObject body = apiResponse.getBody();

				if (apiResponse.getStatusCode() == 200) {
					try {
						// first_name, email, gender, date_of_birth and postal are read with
						// getString, so a missing one shows the parse error; mobile_no is added
						// only when present and not null, and desc and interest fall back to
						// optString's empty string.
						JSONObject results = body.getJSONObject("results");
						Intent intent = new Intent(self(), ProfileEditActivity.class);
						Bundle profile = new Bundle();
						intent.putExtra("profile", profile);
						profile.putString("name", results.getString("first_name"));
						profile.putString("email", results.getString("email"));
						profile.putString("gender", results.getString("gender"));
						profile.putString("date_of_birth", results.getString("date_of_birth"));
						profile.putString("postal", results.getString("postal"));
						if (!results.isNull("mobile_no"))
							profile.putString("mobile_no", results.optString("mobile_no"));
						profile.putString("desc", results.optString("desc"));
						profile.putString("interest", results.optString("interest"));
						startActivity(intent);
					} catch (JSONException ex) {
						AppUtils.showParseError(self());
						ex.printStackTrace();
					}
				} else {
					// Non-200 answers show the server's "message" text, or the parse error when
					// the body has none.
					try {
						String error = body.getString("message");
						AppUtils.showAlert(self(), null, error);
					} catch (JSONException e) {
						AppUtils.showParseError(self());
						e.printStackTrace();
					}
				}

			} else {
				AppUtils.showNetworkError(self());
			}
		}

		@Override
		protected void onPostExecute(Object result) {
			onResponse((ApiResponse) result);
		}
	}
	
	@Override
	public void onStart(){
		super.onStart();
		AppUtils.trackScreen(this, "Setting Home");
	}

}
