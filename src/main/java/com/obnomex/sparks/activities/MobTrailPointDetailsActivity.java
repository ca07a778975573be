/*
 * Shows trail points as a swipeable pager with one TrailPointDetailsFragment per Place from the
 * "list" extra, starting at the "source" index. currentIndex is the shared cursor: swipes, the
 * prev/next menu items and restored state all change it and then call updateNavigation.
 * updateNavigation moves the pager, sets the title and shows or hides prev and next. The share
 * item reads the fragment at currentIndex and offers four channels, and report opens an email. The
 * shown page survives recreation through the "tab" key.
 */
package com.obnomex.sparks.activities;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.obnomex.customviews.CustomViewPager;
import com.obnomex.helpers.AppUtils;
import com.obnomex.helpers.ImageLoadTask;
import com.obnomex.sparks.R;
import com.obnomex.sparks.adapters.FragmentListAdapter;
import com.obnomex.sparks.fragments.TrailPointDetailsFragment;
import com.obnomex.sparks.generics.LocationActivity;
import com.obnomex.sparks.models.Place;

import java.util.ArrayList;

import roboguice.inject.InjectResource;
import roboguice.inject.InjectView;

/***
 * Activity for displaying park point details as pager
 */
public class MobTrailPointDetailsActivity extends LocationActivity implements ImageLoadTask.DialogListener {

	@InjectView(R.id.customViewPager)
	private CustomViewPager pager;
	@InjectResource(R.string.sparksReport)
	private String reportLabel;
	@InjectResource(R.string.sparksAskiApps)
	private String askiAppsLabel;
	@InjectResource(R.string.sparksNParksWebLink)
	private String webLink;

	/**
	 * Holds fragments in the same order as points, so a page index is also an index into points.
	 */
	private FragmentListAdapter pagerAdapter;
	private ArrayList<Place> points;
	/**
	 * Page in view; it also picks the Place whose name becomes the action-bar title.
	 */
	private int currentIndex;

	/**
	 * Set in onCreateOptionsMenu; updateNavigation changes their visibility to match the page.
	 */
	private MenuItem prevItem;
	private MenuItem nextItem;

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_pager);

		pagerAdapter = new FragmentListAdapter(getSupportFragmentManager());

		pager.setAdapter(pagerAdapter);
		// Defaults to 0 when the caller passed no "source".
		currentIndex = getIntent().getIntExtra("source", 0);
		points = getIntent().getParcelableArrayListExtra("list");

		// reset index to 0 to prevent out of bound exception
		if(points != null && currentIndex > points.size()) {
			currentIndex = 0;
		}

		// load poi objects to pager
		if (points != null) {
			for (Place poi : points) {
				TrailPointDetailsFragment destFrag = new TrailPointDetailsFragment();
				Bundle args = new Bundle();
				// Each fragment gets its whole Place under the "id" argument key.
				args.putParcelable("id", poi);
				destFrag.setArguments(args);

				pagerAdapter.addFragment(destFrag);
			}
		}

		pager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
			@Override
			public void onPageScrollStateChanged(int state) {}
			@Override
			public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {}

			@Override
			public void onPageSelected(int position) {
				// Swipes move the cursor so that the title and the prev/next items follow the
				// page.
				currentIndex = position;
				updateNavigation();
			}
		});

		// restore previously stored index
		if (savedInstanceState != null) {
			// Set last so the saved page overrides "source"; it only reaches the pager when
			// updateNavigation next runs, such as from onCreateOptionsMenu.
			currentIndex = savedInstanceState.getInt("tab", 0);
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		MenuInflater inflater = getSupportMenuInflater();
		inflater.inflate(R.menu.menu_mob_trail_points, menu);

		prevItem = menu.findItem(R.id.menu_prev);
		nextItem = menu.findItem(R.id.menu_next);
		// First call that applies currentIndex to the pager and title, since onCreate only stores
		// it.
		updateNavigation();
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		boolean success;

		switch (item.getItemId()) {
			case R.id.menu_home:
				openMain();
				success = true;
				break;
			case R.id.menu_share:
				// Share acts on the page at currentIndex; if its fragment has not finished
				// loading, no dialog appears, though the item is still reported handled.
				Fragment fragment = pagerAdapter.getItem(currentIndex);
				if(fragment instanceof TrailPointDetailsFragment) {
					TrailPointDetailsFragment pointFragment = (TrailPointDetailsFragment) fragment;
					// proceed only if fragment is valid
					if(pointFragment.isLoaded()) {
						AlertDialog.Builder ab = AppUtils.createDialogBuilder(this, "Share to", null);
						ab.setAdapter(AppUtils.getShareAdapter(this), new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog, int which) {
										// which is the tapped row of the share adapter: 0 posts a
										// parameter bundle to Facebook, 1 tweets just the name, 2
										// sends email and 3 sends SMS; any other index does
										// nothing.
										switch (which) {
											case 0:
												Bundle params = new Bundle();
												params.putString("name", pointFragment.getName());
												params.putString("caption", webLink);
												params.putString("description", pointFragment.getDescription());
												params.putString("link", pointFragment.getWebsiteUrl());
												params.putString("picture", pointFragment.getPhotoUrl());
												shareToFacebook(params);
												break;
											case 1:
												shareToTwitter(pointFragment.getName());
												break;
											case 2:
												// Email and SMS both carry the same text, built from
												// name, description and website URL.
												String mailMessage = AppUtils.buildShareText(pointFragment.getName(), pointFragment.getDescription(), pointFragment.getWebsiteUrl());
												AppUtils.sendEmail(MobTrailPointDetailsActivity.this,
														null, "sParks", mailMessage , false);
												break;
											case 3:
												String smsMessage = AppUtils.buildShareText(pointFragment.getName(), pointFragment.getDescription(), pointFragment.getWebsiteUrl());
												AppUtils.sendSms(MobTrailPointDetailsActivity.this, smsMessage);
												break;
										}
									}
								});

						ab.setNeutralButton(android.R.string.cancel, null);
						ab.setCancelable(true);
						ab.show();
					}
				}
				success = true;
				break;

			case R.id.menu_next:
				// No bounds check here; updateNavigation hides next on the last page and prev on
				// the first, and an index still outside points is caught there.
				currentIndex++;
				updateNavigation();
				success = true;
				break;

			case R.id.menu_prev:
				currentIndex--;
				updateNavigation();
				success = true;
				break;

			case R.id.menu_report:
				// Opens an email built from the two injected labels with no body text.
				AppUtils.sendEmail(this, askiAppsLabel, reportLabel, null, true);
				success = true;
				break;

			default:
				success = super.onOptionsItemSelected(item);
				break;
		}

		return success;
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Saved from the pager itself rather than from currentIndex; onCreate reads it back under
		// the same "tab" key.
		outState.putInt("tab", pager.getCurrentItem());
	}

	@Override
	public void onStart() {
		super.onStart();
		AppUtils.trackScreen(this, "Mobile Trail Point Details");
	}

	/**
	 * Example with 3 points: at index 2 both items are shown first, then next is hidden because 2
	 * equals size minus 1; at index 0 with a single page, both are hidden. If the index is outside
	 * points, points.get throws after setCurrentItem has already run, and the catch leaves the
	 * title and items unchanged.
	 */
	private void updateNavigation()
	{
		try {
			pager.setCurrentItem(currentIndex);

			getSupportActionBar().setTitle(points.get(currentIndex).getName());
			prevItem.setVisible(true);
			nextItem.setVisible(true);
			if (currentIndex == 0) {
				prevItem.setVisible(false);

				if (pagerAdapter.getCount() <= 1) {
					nextItem.setVisible(false);
				}
			} else if (currentIndex == points.size() - 1) {
				nextItem.setVisible(false);
			}

		} catch (IndexOutOfBoundsException e) {
			e.printStackTrace();
		}
	}
}
