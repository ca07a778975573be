/*
 * Shows the friends area as two tabs, Sparks search and contacts invite, each backed by a fragment
 * through TabPagerAdapter. A notification banner is inserted above the tabs. Each onResume
 * refreshes it from the friend-request count endpoint. Tapping the banner while requests are
 * pending opens the request list; when that returns RESULT_OK, the search tab is refreshed. The
 * selected tab survives recreation through the "tab" key in the saved state.
 */
package com.obnomex.sparks.activities;

import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.Gravity;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.LinearLayout.LayoutParams;
import android.widget.RelativeLayout;
import android.widget.TabHost;
import android.widget.TextView;

import com.google.inject.Inject;
import com.obnomex.customviews.CustomViewPager;
import com.obnomex.helpers.AppUtils;
import com.obnomex.helpers.HttpRequestTask;
import com.obnomex.helpers.SessionManager;
import com.obnomex.sparks.R;
import com.obnomex.sparks.adapters.TabPagerAdapter;
import com.obnomex.sparks.fragments.ContactsInviteFragment;
import com.obnomex.sparks.fragments.FriendsSearchFragment;
import com.obnomex.sparks.generics.SocialShareActivity;
import com.obnomex.sparks.models.ApiResponse;

import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

import roboguice.inject.InjectResource;
import roboguice.inject.InjectView;

public class FriendsActivity extends SocialShareActivity {

	@InjectResource(R.string.sparksYouHave)
	private String youHaveText;
	@InjectResource(R.string.sparksFriendNoNotification)
	private String noNotificationText;
	@InjectResource(R.string.app_name)
	private String sparksTabTitle;
	@InjectResource(R.string.sparksContacts)
	private String contactsTabTitle;
	@InjectView(R.id.pager)
	private CustomViewPager viewPager;
	@InjectView(android.R.id.tabhost)
	private TabHost tabHost;
	@InjectView(R.id.tabContainer)
	private LinearLayout tabContainer;

	@Inject
	private Resources resources;

	private TabPagerAdapter tabsAdapter;
	private TextView notificationView;
	/**
	 * Last pending-request count from the server. It is reset to 0 when each count request starts,
	 * so the banner does nothing until a new count arrives.
	 */
	private int requestCount;

	private void setNotificationText(String text) {
		// Guards calls made before setupNotificationView has created the view.
		if (notificationView != null) {
			notificationView.setText(text);
		}
	}

	private void setupNotificationView() {
		notificationView = new TextView(this);

		notificationView.setBackgroundResource(R.drawable.bg_friend_notification);
		notificationView.setTextAppearance(this, android.R.style.TextAppearance_Medium);
		notificationView.setTextColor(Color.WHITE);

		LayoutParams params = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		notificationView.setPadding(resources.getDimensionPixelSize(R.dimen.mainLRMargin), resources.getDimensionPixelSize(R.dimen.mainTBMargin), resources.getDimensionPixelSize(R.dimen.mainLRMargin), resources.getDimensionPixelSize(R.dimen.mainTBMargin));
		// Index 0 places the banner above everything already in tabContainer.
		tabContainer.addView(notificationView, 0, params);

		notificationView.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// With no pending requests the tap is ignored.
				if (requestCount > 0) {
					Intent intent = new Intent(
							FriendsActivity.this,
							FriendsRequestListingActivity.class);
					startActivityForResult(intent, 7841);
				}
			}
		});
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// Only the request-list result with RESULT_OK triggers a refresh; other results and
		// cancellations are ignored.
		if (requestCode == 7841 && resultCode == RESULT_OK) {
			/*
			Note: FriendsSearchFragment is the first tab of the pager
			 */
			Fragment fragment = getSupportFragmentManager()
					.findFragmentByTag("android:switcher:" + viewPager.getId()
							+ ":" + 0);

			if (fragment != null && fragment instanceof FriendsSearchFragment) {
				// The fragment's view must exist before refresh is called, since a fragment that
				// is found may not have its view created yet.
				if (fragment.getView() != null) {
					((FriendsSearchFragment) fragment).refresh();
				}
			}
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_generic_tabs);
		tabContainer.setBackgroundColor(Color.WHITE);
		setupNotificationView();

		tabsAdapter = new TabPagerAdapter(this, tabHost, viewPager);
		// setup() must run before tabs are added, because newTabSpec content needs an initialised
		// TabHost.
		tabHost.setup();

		tabsAdapter.addTab(tabHost.newTabSpec("sparks").setIndicator(sparksTabTitle), FriendsSearchFragment.class, null);
		tabsAdapter.addTab(tabHost.newTabSpec("contacts").setIndicator(contactsTabTitle), ContactsInviteFragment.class, null);

		// Styles every tab added above: the background call depends on the API level, and on
		// releases before Ice Cream Sandwich the title (child 1) is uppercased, centred and turned
		// black.
		for (int i = 0; i < tabHost.getTabWidget().getChildCount(); i++) {
			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
				tabHost.getTabWidget().getChildAt(i).setBackgroundDrawable(getResources().getDrawable(R.drawable.tab_indicator_ab_green));
			} else {
				tabHost.getTabWidget().getChildAt(i).setBackgroundResource(R.drawable.tab_indicator_ab_green);
			}

			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
				TextView tv = (TextView) ((ViewGroup) tabHost.getTabWidget().getChildAt(i)).getChildAt(1);

				tv.setText(tv.getText().toString().toUpperCase(Locale.ENGLISH));
				RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
						LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
				params.addRule(RelativeLayout.CENTER_IN_PARENT);
				tv.setLayoutParams(params);
				tv.setTextColor(getResources().getColor(R.color.Black));
				tv.setGravity(Gravity.CENTER);
			}
		}

		// Restores the tab saved in onSaveInstanceState; on first launch the first tab stays
		// selected.
		if (savedInstanceState != null) {
			tabHost.setCurrentTabByTag(savedInstanceState.getString("tab"));
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Runs on every resume, so the count also updates after returning from the request list.
		// The account id is appended to the URL.
		FriendRequestCountTask friendRequestCountTask = new FriendRequestCountTask();
		friendRequestCountTask.setUrl(appHelper.friendRequestCountUrl()
				+ SessionManager.getInstance(
						FriendsActivity.this).getAccountId());
		AppUtils.prepareRequest(friendRequestCountTask, self(), appInfo);
		friendRequestCountTask.start2();
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putString("tab", tabHost.getCurrentTabTag());
	}

	@Override
    public void onStart() {
        super.onStart();
        AppUtils.trackScreen(this, "Friend Home");
    }

	private class FriendRequestCountTask extends HttpRequestTask {
		@Override
		protected void onPreExecute() {
			requestCount = 0;
		}

		@Override
		protected void onPostExecute(Object result) {
			onResponse((ApiResponse) result);
		}

		@Override
		protected void onResponse(ApiResponse response) {
			if (response != null) {
				if (response.getStatusCode() == 200) {
					JSONObject responseBody = response.getBody();

					try {
						// Example: a "total" of 3 gives youHaveText + " 3 " + the plural form of
						// friend_request chosen for 3.
						requestCount = responseBody.getInt("total");
						String requestText = "";
						String friendRequestText = "";

						requestText = AppUtils.formatNumber(requestCount);
						friendRequestText = resources.getQuantityString(R.plurals.friend_request, requestCount);
						requestText = youHaveText + " " + requestText + " " + friendRequestText;

						setNotificationText(requestText);
					} catch (JSONException e) {
						setNotificationText(noNotificationText);
						e.printStackTrace();
					}

				} else {
					// Non-200 replies and network failures both fall back to the no-notification
					// text.
					setNotificationText(noNotificationText);
				}
			} else {
				setNotificationText(noNotificationText);
			}
		}
	}
}
