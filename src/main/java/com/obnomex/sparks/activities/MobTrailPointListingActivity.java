/*
 * Fetches and lists the points of one trail, named by the "id" extra, and opts into sensor
 * listening. onResume starts a PointListLoader when nothing is loaded and no request is pending.
 * Its response handler clears loadTask, appends parsed points to the list the adapter shows and
 * collects image URLs into photoUrls, or shows an error in loadingView. Tapping a row opens the
 * point pager with the whole list, and the menu shows the points on a map or their photos in a
 * gallery.
 */
package com.obnomex.sparks.activities;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.obnomex.customviews.AdsControlLayout;
import com.obnomex.customviews.LoadingCompound;
import com.obnomex.helpers.AppUtils;
import com.obnomex.helpers.HttpRequestTask;
import com.obnomex.helpers.JsonParser;
import com.obnomex.sparks.R;
import com.obnomex.sparks.adapters.ParkListAdapter;
import com.obnomex.sparks.generics.SensorActivity;
import com.obnomex.sparks.models.ApiResponse;
import com.obnomex.sparks.models.Place;
import com.obnomex.sparks.models.Store;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import roboguice.inject.InjectResource;
import roboguice.inject.InjectView;

/***
 * Activity for displaying mobile trail point listing
 */
public class MobTrailPointListingActivity extends SensorActivity {

	@InjectResource(R.string.sparksNoPhoto) private String noPhotoText;

	@InjectView(R.id.listViewGenericListing) private ListView listView;
	@InjectView(R.id.AdsControlGenericListing) private AdsControlLayout adsLayout;
	@InjectView(R.id.loadingCompoundGenericListing) private LoadingCompound loadingView;

	/**
	 * Non-null only while a request runs; onResponse sets it back to null, which lets onResume
	 * start another load.
	 */
	private PointListLoader loadTask;
	private ParkListAdapter pointAdapter;

	/**
	 * 0 when the extra is absent, and then onResume never loads.
	 */
	private int parkId;
	private String trailName;
	/**
	 * Shared with pointAdapter, so points added here appear after notifyDataSetChanged.
	 */
	private ArrayList<Place> points = new ArrayList<Place>();
	/**
	 * Image URLs from all points in the response, gathered into one list for the gallery.
	 */
	private ArrayList<String> photoUrls = new ArrayList<String>();

	@Override
	protected boolean shouldListenSensor()
	{
		return true;
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_generic_listing);
		AppUtils.setupAds(adsLayout);

		parkId = getIntent().getIntExtra("id", 0);
		trailName = getIntent().getStringExtra("name");

		// The title is set only when a name was passed and an action bar exists.
		if(trailName != null && getSupportActionBar() != null) {
			getSupportActionBar().setTitle(trailName);
		}

		pointAdapter = new ParkListAdapter(this, R.layout.cell_npark_poi, points, listView);
		listView.setAdapter(pointAdapter);

		loadingView.setOnRetryListener(new LoadingCompound.OnRetryListener() {
			@Override
			public void onRetry() {
				loadingView.showRetryView();
				// Points are cleared before reloading so that the new response is not appended to
				// what was already listed.
				points.clear();
				loadPoints();
			}
		});

		setupItemClickListener();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		MenuInflater inflater = getSupportMenuInflater();
		inflater.inflate(R.menu.menu_mob_trail_point_list, menu);

		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		boolean success;

		switch (item.getItemId()) {
			case R.id.menu_map_view:
				if(points.size() > 0) {
					ArrayList<Store> points_ = new ArrayList<Store>();
					for (Place poi : points) {
						// Markers use type 4, and the website field carries the name and email
						// joined by a newline.
						Store e = new Store(poi.getId(), poi.getName(), 4,
								poi.getLatitude(), poi.getLongitude());
						e.setWebsite(poi.getName() + "\n" + poi.getEmail());
						points_.add(e);
					}

					Intent intent = new Intent(this, MapActivity.class);
					intent.putExtra("multi", points_);
					startActivity(intent);
				}
				success = true;
				break;

			case R.id.menu_photos:
				// With no photos collected, an alert with noPhotoText is shown instead of the
				// gallery.
				if(photoUrls != null && photoUrls.size() > 0) {
					Intent intent = new Intent(this, PhotoGalleryActivity.class);
					intent.putExtra("photo", photoUrls);
					startActivity(intent);
				} else {
					AppUtils.showAlert((Context) self(), null, noPhotoText);
				}

				success = true;
				break;

			default:
				success = super.onOptionsItemSelected(item);
				break;
		}

		return success;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();

		if (loadTask != null) {
			// Cancels a request that is still running when the screen is destroyed.
			loadTask.cancel(true);
		}
	}

	@Override
	public void onResume() {
		super.onResume();

		// Points are loaded only while the list is empty and no request is pending, so coming back
		// to this screen does not fetch them again.
		if (parkId > 0 && points.size() == 0 && loadTask == null) {
			loadPoints();
		}
	}

	@Override
	public void onStart() {
		super.onStart();
		AppUtils.trackScreen(this, "Mobile Trail Points Listing");
	}

	private void setupItemClickListener()
	{
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id)
			{
				Intent intent = new Intent(MobTrailPointListingActivity.this, MobTrailPointDetailsActivity.class);
				// The details screen gets the full list plus the tapped position as "source", so
				// it can page to neighbouring points.
				intent.putParcelableArrayListExtra("list", points);
				intent.putExtra("source", position);
				startActivity(intent);
			}
		});
	}

	private void loadPoints()
	{
		loadTask = new PointListLoader();
		// The trail id is appended directly to the points URL; for example, id 12 gives that URL
		// ending in 12.
		loadTask.setUrl(appHelper.getMobTrailPointsUrl() + parkId);

		loadTask.addQueryParam("near", getCoordinates());
		AppUtils.prepareRequest(loadTask, self(), appInfo);
		loadTask.start2();
	}

	private class PointListLoader extends HttpRequestTask {

		@Override
		protected void onPreExecute() {
		}

		@Override
		protected void onPostExecute(Object result) {
			// A null result reaches onResponse as null and shows the network error.
			onResponse((ApiResponse) result);
		}

		@Override
		protected void onResponse(ApiResponse response)
		{
			loadTask = null;
			AppUtils.hideLoading(loadingView);

			if (response != null) {
				JSONObject json = response.getBody();

				// Status 200 reads the body's "results" array; any other status shows the body's
				// "message" instead.
				if (response.getStatusCode() == 200) {
					try {
						JSONArray pointObjects = json.getJSONArray("results");

						for (int i = 0; i < pointObjects.length(); i++) {
							JSONObject jsonObject = pointObjects.getJSONObject(i);
							Place point = JsonParser.parseParkPoint(jsonObject);
							// Entries the parser returns null for are not listed, but their images
							// are still collected below.
							if (point != null) {
								points.add(point);
							}

							// parse photos
							JSONArray photoObjects = jsonObject.optJSONArray("images");
							if (photoObjects != null) {
								ArrayList<String> tempList = JsonParser.parseUrls(photoObjects, null);
								photoUrls.addAll(tempList);
							}
						}

						pointAdapter.notifyDataSetChanged();
					} catch (JSONException e) {
						// Points added before the failing entry stay in the list, but
						// notifyDataSetChanged is skipped and the error view is shown.
						loadingView.showUnknownError();
						e.printStackTrace();
					}
				} else {
					try {
						String message = json.getString("message");
						loadingView.showMessage(null, message);
					} catch (JSONException e) {
						loadingView.showUnknownError();
						e.printStackTrace();
					}
				}
			} else {
				// A null response is treated as a network failure.
				loadingView.showNetworkError();
			}
		}

	}

}
