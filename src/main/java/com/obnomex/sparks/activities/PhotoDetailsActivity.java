package com.obnomex.sparks.activities;

import android.content.res.Configuration;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.obnomex.customviews.CustomViewPager;
import com.obnomex.helpers.ImageLoadTask;
import com.obnomex.sparks.R;
import com.obnomex.sparks.adapters.FragmentListAdapter;
import com.obnomex.sparks.fragments.PhotoDetailsFragment;
import com.obnomex.sparks.generics.TrackedCompatActivity;

import java.util.ArrayList;

import roboguice.inject.InjectView;

/**
 * class to show Photo details of each photo
 * 
 * use fragment pager adapter to load and switch single fragments each fragment loaded with a photo path inserted in a bundle
 * 
 * enable and disable previous and next menu items according to the current position in the list of fragments
 * 
 * User can switch between photos using previous and next menu items or by swiping
 * 
 */
public class PhotoDetailsActivity extends TrackedCompatActivity implements ImageLoadTask.DialogListener {
	@InjectView(R.id.customViewPager) private CustomViewPager pager;
	private FragmentListAdapter pagerAdapter;
	private ArrayList<String> photoPaths;
	private MenuItem nextItem;
	private MenuItem prevItem;
	private int currentIndex;

	/**
	 * pager listener to listen for position change after swipe
	 */
	private void setupPageListener() {
		pager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
			@Override
			public void onPageScrollStateChanged(int arg0) {
			}

			@Override
			public void onPageScrolled(int arg0, float arg1, int arg2) {
			}

			@Override
			public void onPageSelected(int position) {
				currentIndex = position;
				updateView();
			}
		});
	}

	/**
	 * set next item and previous item visibility according to current photo
	 * 
	 */
	private void updateView() {
		// This can run before onCreateOptionsMenu sets the menu items, or with no photo list, so
		// the null and index exceptions are caught here.
		try {
			pager.setCurrentItem(currentIndex);
			// The title counts from one, e.g. index 2 of 5 photos shows "3 of 5".
			int current = currentIndex + 1;
			getSupportActionBar().setTitle(current + " of " + photoPaths.size());
			prevItem.setVisible(true);
			nextItem.setVisible(true);
			// On the first photo, previous is hidden, and next is hidden too when there is only
			// one photo.
			if (currentIndex == 0) {
				prevItem.setVisible(false);
				if (pagerAdapter.getCount() <= 1) {
					nextItem.setVisible(false);
				}
			} else if (currentIndex == photoPaths.size() - 1) {
				nextItem.setVisible(false);
			}
		} catch (IndexOutOfBoundsException e) {
			e.printStackTrace();
		} catch (NullPointerException e) {
			e.printStackTrace();
		}
	}

	@Override
	protected void onBitmapCached() {
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}

	@Override
	public void onCreate(Bundle b) {
		super.onCreate(b);
		setContentView(R.layout.activity_pager);
		pagerAdapter = new FragmentListAdapter(getSupportFragmentManager());
		pager.setAdapter(pagerAdapter);
		currentIndex = getIntent().getIntExtra("source", 0);
		photoPaths = getIntent().getStringArrayListExtra("photo");
		// A start index greater than the list size falls back to the first photo.
		if (photoPaths != null && currentIndex > photoPaths.size()) {
			currentIndex = 0;
		}
		if (photoPaths != null) {
			Fragment f;
			for (String url : photoPaths) {
				f = new PhotoDetailsFragment();
				Bundle args = new Bundle();
				args.putString("photo", url);
				f.setArguments(args);
				pagerAdapter.addFragment(f);
			}
		}
		// restore current index (changes on orientation changes)
		if (b != null) {
			// After recreation, the saved pager position overrides the start index from the
			// intent.
			currentIndex = b.getInt("tab", 0);
		}
		setupPageListener();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getSupportMenuInflater().inflate(R.menu.menu_photo_details, menu);
		prevItem = menu.findItem(R.id.menu_prev);
		nextItem = menu.findItem(R.id.menu_next);
		// The first updateView call happens here because it needs the menu items, and it also
		// moves the pager to the start index.
		updateView();
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(com.actionbarsherlock.view.MenuItem item) {
		boolean handled = true;
		switch (item.getItemId()) {
		case R.id.menu_prev:
			// The menu buttons only change the index; updateView moves the pager, which then fires
			// onPageSelected with the same index.
			currentIndex--;
			updateView();
			break;
		case R.id.menu_next:
			currentIndex++;
			updateView();
			break;
		default:
			handled = super.onOptionsItemSelected(item);
			break;
		}
		return handled;
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// The pager's own position is saved, so a swipe is kept even though currentIndex is not
		// read here.
		outState.putInt("tab", pager.getCurrentItem());
	}
}
