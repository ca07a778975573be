/*
 * Shows three tabs of interest group lists in a pager, with a banner above them that reports how
 * many group requests are pending. On every resume a PendingCountTask fetches the count. Its
 * response sets pendingRequestCount and the banner text, and a tap on the banner opens the request
 * listing only when that count is above zero. The menu's refresh item swaps in a spinner,
 * registers this activity as the current page's load listener and reloads that page;
 * onLoadFinished then removes the spinner. The selected tab's tag is saved in onSaveInstanceState
 * and restored in onCreate.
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
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TabHost;
import android.widget.TextView;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.actionbarsherlock.widget.SearchView;
import com.google.inject.Inject;
import com.obnomex.customviews.CustomViewPager;
import com.obnomex.helpers.ActivityHandler;
import com.obnomex.helpers.AppUtils;
import com.obnomex.helpers.HttpRequestTask;
import com.obnomex.helpers.ImageUtils;
import com.obnomex.sparks.R;
import com.obnomex.sparks.adapters.TabPagerAdapter;
import com.obnomex.sparks.fragments.InterestGroupListFragment;
import com.obnomex.sparks.fragments.NearbyInterestGroupListFragment;
import com.obnomex.sparks.fragments.ParkListFragment;
import com.obnomex.sparks.generics.ContentListFragment;
import com.obnomex.sparks.generics.LocationActivity;
import com.obnomex.sparks.models.ApiResponse;

import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

import roboguice.inject.InjectResource;
import roboguice.inject.InjectView;

/**
 * Because it implements ActivityHandler, the activity can be passed to a fragment's
 * setLoadListener, and that is how onLoadFinished gets called after a refresh.
 */
public class InterestGroupsHomeActivity extends LocationActivity implements
ActivityHandler {

	@InjectResource(R.string.sparksCategories)
	private String categoriesTitle;
	@InjectResource(R.string.sparksNearby)
	private String nearbyTitle;
	@InjectResource(R.string.sparksTodayActivities)
	private String todayTitle;
	@InjectResource(R.string.sparksSearchInterestGroups)
	private String searchHint;
	@InjectResource(R.string.sparksNoInterestGroupNotif)
	private String noGroupsMessage;
	@InjectView(android.R.id.tabhost)
	private TabHost tabHost;
	@InjectView(R.id.pager)
	private CustomViewPager viewPager;
	@InjectView(R.id.tabContainer)
	private LinearLayout tabContainer;
	@Inject
	private Resources resources;
	/**
	 * Created in createNotificationView during onCreate and inserted above the tabs; it is null
	 * until then.
	 */
	private TextView notificationView;
	private TabPagerAdapter tabsAdapter;
	/**
	 * Passed to startActivityForResult when the banner opens the group request listing.
	 */
	public static int REQUEST_CODE_GROUP_REQUESTS = 8623;
	/**
	 * Reset to 0 when each count request starts and set from the response's "total", so the banner
	 * tap does nothing until a positive count arrives.
	 */
	protected int pendingRequestCount;
	/**
	 * Assigned in onCreateOptionsMenu only when the menu has a refresh entry.
	 */
	private MenuItem refreshItem;

	private class PendingCountTask extends HttpRequestTask {

		@Override
		protected void onPreExecute() {
			// Clearing the count first means a failed or unparsable response leaves it at 0, which
			// keeps the banner tap inert.
			pendingRequestCount = 0;
		}

		@Override
		protected void onPostExecute(Object result) {
			onResponse((ApiResponse) result);
		}

		@Override
		protected void onResponse(final ApiResponse response) {

			if (response != null) {
				if (response.getStatusCode() == 200) {

					JSONObject body = response.getBody();

					try {
						// For example, a total of 3 yields the formatted number, a space and the
						// plural form of R.plurals.group_request that getQuantityString picks for
						// 3.
						pendingRequestCount = body.getInt("total");
						String message = AppUtils.formatNumber(pendingRequestCount) + " "
								+ resources.getQuantityString(R.plurals.group_request,
										pendingRequestCount);
						showNotification(message);
					} catch (JSONException e) {
						// A missing or non-integer "total" falls back to the no-groups message,
						// with the count still 0.
						showNotification(noGroupsMessage);
						e.printStackTrace();
					}
				}
				else {
					// A non-200 status and a null response both show the same no-groups message.
					showNotification(noGroupsMessage);
				}
			}
			else {
				showNotification(noGroupsMessage);
			}
		}

	}

	/**
	 * Does nothing while the banner view has not been created.
	 */
	private void showNotification(final String message) {
		if (notificationView != null) {
			notificationView.setText(message);
		}
	}

	/**
	 * Only wires the listener when onCreateOptionsMenu found a refresh entry.
	 */
	private void setupRefreshItem() {
		if (refreshItem != null) {
			refreshItem.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {

				@Override
				public boolean onMenuItemClick(MenuItem item) {
					final int pagerPosition = viewPager.getCurrentItem();
					// FragmentPagerAdapter tags its pages as "android:switcher:<pager id>:<position>"
					Fragment currentFragment = getSupportFragmentManager().findFragmentByTag(
							"android:switcher:" + viewPager.getId() + ":" + pagerPosition);

					// Pages that are not ContentListFragments cannot reload, so the click is
					// consumed with no action.
					if ((currentFragment != null) && (currentFragment instanceof ContentListFragment)) {
						ContentListFragment fragment = (ContentListFragment) currentFragment;

						// A page whose view has not been created yet is skipped without showing a
						// spinner.
						if (fragment.getView() != null) {
							// An empty list returns false, so the click is not consumed and no
							// spinner is shown.
							if (fragment.getItemCount() == 0) {
								return false;
							}

							// The spinner stays in place until onLoadFinished clears it. That only
							// happens because this activity is registered as the fragment's load
							// listener.
							refreshItem.setActionView(R.layout.custom_indeterminate_progress_action);
							fragment.setLoadListener(InterestGroupsHomeActivity.this);
							fragment.reload();
						}
					}

					return true;
				}
			});
		}

	}

	@SuppressWarnings("deprecation")
	private void createNotificationView() {
		notificationView = new TextView(this);
		notificationView.setBackgroundResource(R.drawable.bg_friend_notification);
		notificationView.setTextAppearance(this, android.R.style.TextAppearance_Medium);
		notificationView.setTextColor(Color.WHITE);
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
				LinearLayout.LayoutParams.WRAP_CONTENT);
		notificationView.setPadding(resources.getDimensionPixelSize(R.dimen.mainLRMargin),
				resources.getDimensionPixelSize(R.dimen.mainTBMargin),
				resources.getDimensionPixelSize(R.dimen.mainLRMargin),
				resources.getDimensionPixelSize(R.dimen.mainTBMargin));
		// Index 0 places the banner before every other child of the tab container.
		tabContainer.addView(notificationView, 0, params);

		notificationView.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// With a count of 0 the tap is ignored.
				if (pendingRequestCount > 0) {
					Intent intent = new Intent(InterestGroupsHomeActivity.this,
							InterestGroupRequestListingActivity.class);
					startActivityForResult(intent, REQUEST_CODE_GROUP_REQUESTS);
				}

			}
		});
	}

	@Override
	public void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// The injected views, such as tabContainer, tabHost and viewPager, are bound by
		// setContentView, so this call must come before any of them is used.
		setContentView(R.layout.activity_generic_tabs);
		tabContainer.setBackgroundColor(Color.WHITE);
		createNotificationView();

		tabsAdapter = new TabPagerAdapter(this, tabHost, viewPager);
		// A TabHost taken from a layout must be set up before tabs are added to it.
		tabHost.setup();

		// The tags "categories", "nearby" and "today" are what onSaveInstanceState stores and
		// setCurrentTabByTag restores. Each tag is paired with the fragment class passed alongside
		// it.
		tabsAdapter
				.addTab(tabHost.newTabSpec("categories").setIndicator(categoriesTitle), ParkListFragment.class, null);
		tabsAdapter.addTab(tabHost.newTabSpec("nearby").setIndicator(nearbyTitle), InterestGroupListFragment.class,
				null);
		tabsAdapter.addTab(tabHost.newTabSpec("today").setIndicator(todayTitle), NearbyInterestGroupListFragment.class,
				null);

		// Styles every tab indicator that the three addTab calls created.
		for (int i = 0; i < tabHost.getTabWidget().getChildCount(); i++) {

			// Below Jelly Bean the drawable is set through the deprecated setBackgroundDrawable;
			// newer versions use setBackgroundResource.
			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
				tabHost.getTabWidget().getChildAt(i).setBackgroundDrawable(getResources().getDrawable(R.drawable.tab_indicator_ab_green));
			}
			else {
				tabHost.getTabWidget().getChildAt(i).setBackgroundResource(R.drawable.tab_indicator_ab_green);
				}
			// Assumes the indicator is a ViewGroup whose second child is the title TextView.
			TextView title = (TextView) ((ViewGroup) tabHost.getTabWidget().getChildAt(i)).getChildAt(1);
			// Below Ice Cream Sandwich the title is upper-cased in the English locale, centred in
			// its RelativeLayout parent and coloured black.
			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
				title.setText(title.getText().toString().toUpperCase(Locale.ENGLISH));
				RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,
						RelativeLayout.LayoutParams.WRAP_CONTENT);
				params.addRule(RelativeLayout.CENTER_IN_PARENT);
				title.setLayoutParams(params);
				title.setTextColor(getResources().getColor(R.color.Black));
				title.setGravity(Gravity.CENTER);
			}
			// Applies on every version; setTextSize with a bare number uses scaled pixels.
			title.setTextSize(11);
		}

		// Only a recreated activity has a saved tab tag to restore.
		if (savedInstanceState != null) {
			tabHost.setCurrentTabByTag(savedInstanceState.getString("tab"));
		}
	}

	@Override
	public boolean onCreateOptionsMenu(final Menu menu) {
		getSupportMenuInflater().inflate(R.menu.menu_interest_home, menu);

		if (menu.findItem(R.id.menu_search) != null) {
			final SearchView searchView = (SearchView) menu.findItem(R.id.menu_search).getActionView();
			ImageUtils.styleSearchView(searchView);

			searchView.setQueryHint(searchHint);

			searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {

				@Override
				public boolean onQueryTextSubmit(final String query) {
					ImageUtils.hideKeyboard(searchView);
					// The submitted query goes to SearchActivity as "term", together with the
					// "type" value 7.
					Intent intent = new Intent(InterestGroupsHomeActivity.this, SearchActivity.class);
					intent.putExtra("term", query);
					intent.putExtra("type", 7);
					startActivity(intent);
					return true;
				}

				@Override
				public boolean onQueryTextChange(final String newText) {
					// Returning false leaves per-keystroke changes to the SearchView's default
					// handling.
					return false;
				}
			});
		}
		// refreshItem stays null when the menu lacks a refresh entry. onLoadFinished then has
		// nothing to reset.
		if (menu.findItem(R.id.menu_refresh) != null) {
			refreshItem = menu.findItem(R.id.menu_refresh);
			setupRefreshItem();
		}

		return true;
	}

	@Override
	public boolean onOptionsItemSelected(final MenuItem item) {

		boolean returnValue = false;

		switch (item.getItemId()) {
		// The add item opens the group creation screen; every other item goes to the superclass.
		case R.id.menu_add:
			Intent intent = new Intent(this, InterestGroupCreateActivity.class);
			startActivity(intent);
			returnValue = true;
			break;
		default:
			returnValue = super.onOptionsItemSelected(item);
			break;
		}

		return returnValue;
	}

	@Override
	protected void onResume() {
		super.onResume();
		// A new task is built on each resume, so the count is refreshed whenever the activity
		// returns, for example from the request listing.
		PendingCountTask task = new PendingCountTask();
		task.setUrl(appHelper.getGroupRequestsUrl());
		AppUtils.prepareRequest(task, self(), appInfo);
		task.start2();
	}

	@Override
	protected void onSaveInstanceState(final Bundle outState) {
		super.onSaveInstanceState(outState);
		// Saves the tag that onCreate passes to setCurrentTabByTag.
		outState.putString("tab", tabHost.getCurrentTabTag());
	}

	@Override
	public void onStart() {
		super.onStart();
		AppUtils.trackScreen(this, "Interest Group Home");
	}

	@Override
	public void onLoadFinished() {
		if (refreshItem != null) {
			refreshItem.setActionView(null);
		}
	}

}
