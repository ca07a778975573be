package com.obnomex.sparks.activities;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;

import com.obnomex.helpers.AppUtils;
import com.obnomex.sparks.R;
import com.obnomex.sparks.adapters.GalleryAdapter;
import com.obnomex.sparks.generics.TrackedActivity;

import java.util.ArrayList;

import roboguice.inject.InjectView;

/**
 * Activity for navigation to the photo details for further details
 * 
 * used PhotoDetailsActivity which accepts an <code>ArrayList</code> of photo to show various photos with details of each one
 * 
 * clicking a photo in the grid opens PhotoDetailsActivity with the <code>ArrayList</code> of photos and the clicked position added in the intent
 * 
 */
public class PhotoGalleryActivity extends TrackedActivity {
	@InjectView(R.id.gridViewGallery) private GridView gridView;
	private GalleryAdapter adapter;
	private ArrayList<String> photoPaths = new ArrayList<String>();

	private void setupItemClick() {
		gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
				Intent intent = new Intent(PhotoGalleryActivity.this, PhotoDetailsActivity.class);
				// The full list and the clicked position are passed, so the details screen can
				// page through every photo.
				intent.putStringArrayListExtra("photo", photoPaths);
				intent.putExtra("source", arg2);
				startActivity(intent);
				// System.gc only requests a collection; the runtime may ignore it.
				System.gc();

			}
		});
	}

	@Override
	protected void onCreate(Bundle bundle) {
		super.onCreate(bundle);
		setContentView(R.layout.activity_gallery);
		// The adapter is given the photoPaths list itself, so filling the list and then notifying
		// updates the grid.
		adapter = new GalleryAdapter(this, R.id.imageViewGalleryCell, photoPaths, gridView);
		gridView.setAdapter(adapter);
		ArrayList<String> moreUrls = getIntent().getStringArrayListExtra("photo");
		if (moreUrls != null) {
			photoPaths.addAll(moreUrls);
		}
		adapter.notifyDataSetChanged();
		setupItemClick();
	}

	@Override
	public void onLowMemory() {
		super.onLowMemory();
		Log.d("activity", "low");
	}

	@Override
	public void onStart() {
		super.onStart();
		AppUtils.trackScreen(this, "Photo Views - all modules");
	}
}
