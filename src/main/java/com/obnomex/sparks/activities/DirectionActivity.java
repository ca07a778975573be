/*
 * Shows a route from the device's last known position to coordinates passed as intent extras, in a
 * map tab and a directions tab that can't be swiped between. Each resume creates a location helper
 * and, once a fix exists, builds a directions request URL and starts a background task behind a
 * blocking progress dialog. The first route of a successful response goes to every registered
 * DirectionsListener. The origin and destination set when the request starts are exposed through
 * getters, and the button hands them to a maps app. The selected tab is saved by tag and restored
 * on recreation.
 */
package com.obnomex.sparks.activities;

import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TabHost;
import android.widget.TextView;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.maps.MapsInitializer;
import com.google.android.gms.maps.model.LatLng;
import com.obnomex.customviews.CustomViewPager;
import com.obnomex.helpers.AppUtils;
import com.obnomex.helpers.HttpRequestTask;
import com.obnomex.helpers.LatLngUrlBuilder;
import com.obnomex.helpers.LocationService;
import com.obnomex.sparks.R;
import com.obnomex.sparks.adapters.TabPagerAdapter;
import com.obnomex.sparks.fragments.DirectionInfoFragment;
import com.obnomex.sparks.fragments.DirectionMapFragment;
import com.obnomex.sparks.models.ApiResponse;
import com.obnomex.sparks.generics.TrackedCompatActivity;

import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

import roboguice.inject.InjectView;

public class DirectionActivity extends TrackedCompatActivity {

	@InjectView(android.R.id.tabhost)
	private TabHost tabHost;

	@InjectView(R.id.pager)
	private CustomViewPager pager;

	@InjectView(R.id.buttonGMaps)
	private Button directionsButton;

	private TabPagerAdapter tabAdapter;
	private DirectionMapFragment mapFragment;
	private LocationService locationHelper;
	/**
	 * Held so onDestroy can cancel a request still in flight.
	 */
	private DirectionsTask directionsTask;

	// Input
	private String latitude;
	/**
	 * Raw strings from the intent extras; they go into the request URL as given and are parsed
	 * separately into destination.
	 */
	private String longitude;

	// Output
	private LatLng origin;
	private LatLng destination;
	/**
	 * Fragments register here through addDirectionsListener; each one receives the same
	 * first-route object, in registration order.
	 */
	private ArrayList<DirectionsListener> directionsListeners = new ArrayList<DirectionActivity.DirectionsListener>();

	private void bindButtonClick() {
		directionsButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				openGoogleMaps();
			}
		});
	}

	private void loadDirections() {
		// All three must be set: onCreate reads the extras first, and onResume creates
		// locationHelper just before calling this.
		if (locationHelper != null && latitude != null && longitude != null) {

			double currentLatitude = locationHelper.getLastLatitude();
			double currentLongitude = locationHelper.getLastLongitude();

			// Set objects
			origin = new LatLng(currentLatitude, currentLongitude);
			// If parsing fails, destination keeps its earlier value, and openGoogleMaps returns
			// early while it is null.
			try {
				double lat = Double.parseDouble(latitude);
				double lng = Double.parseDouble(longitude);
				destination = new LatLng(lat, lng);
			} catch (NumberFormatException e) {
				e.printStackTrace();
			}

			// Setup and start task
			directionsTask = new DirectionsTask();
			// Origin comes from the current fix and destination from the untouched extras, e.g.
			// "1.3,103.8" and "1.35,103.9".
			String url = LatLngUrlBuilder.buildDirectionsUrl(String.valueOf(currentLatitude) + ","
					+ String.valueOf(currentLongitude), latitude + "," + longitude);
			directionsTask.setUrl(url);
			directionsTask.start2();
		}
	}

	private void openGoogleMaps() {
		// Both points are set only once loadDirections has run, so a tap before that does nothing.
		if (origin == null || destination == null) {
			return;
		}
		Intent intent = new Intent(android.content.Intent.ACTION_VIEW, Uri.parse("http://maps.google.com/maps?saddr="
				+ origin.latitude + "," + origin.longitude + "&daddr=" + destination.latitude + "," + destination.longitude));
		try {
			// Targets the maps app's activity by name; if that app is absent, startActivity throws
			// ActivityNotFoundException.
			intent.setClassName("com.google.android.apps.maps", "com.google.android.maps.MapsActivity");
			startActivity(intent);
		} catch (ActivityNotFoundException e) {
			e.printStackTrace();
			// Fall back to any app that can show the maps link
			intent.setComponent(null);
			startActivity(intent);
		}
	}

	public LatLng getOrigin() {
		return origin;
	}

	public void addDirectionsListener(DirectionsListener listener) {
		this.directionsListeners.add(listener);
	}

	public LatLng getDestination() {
		return destination;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_direction);

		// Ready map for use
		try {
			MapsInitializer.initialize(this);
		} catch (GooglePlayServicesNotAvailableException e1) {
			e1.printStackTrace();
		}

		pager.setPagingEnabled(false); // disable swiping
		tabAdapter = new TabPagerAdapter(this, tabHost, pager);

		// Set up the tabs
		tabHost.setup();
		tabAdapter.addTab(tabHost.newTabSpec("map").setIndicator("Map"), DirectionMapFragment.class, null);
		tabAdapter.addTab(tabHost.newTabSpec("dir").setIndicator("Directions"), DirectionInfoFragment.class, null);

		// Theme the tabs
		for (int i = 0; i < tabHost.getTabWidget().getChildCount(); i++) {
			tabHost.getTabWidget().getChildAt(i)
					.setBackgroundDrawable(getResources().getDrawable(R.drawable.tab_indicator_ab_green));
			// Before Ice Cream Sandwich, the title view (child 1 of each tab indicator) is
			// uppercased, centred and coloured black by hand.
			if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
				TextView title = (TextView) ((ViewGroup) tabHost.getTabWidget().getChildAt(i)).getChildAt(1);
				title.setText(title.getText().toString().toUpperCase(Locale.ENGLISH));
				RelativeLayout.LayoutParams rlp = new RelativeLayout.LayoutParams(
						RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
				rlp.addRule(RelativeLayout.CENTER_IN_PARENT);
				title.setLayoutParams(rlp);
				title.setTextColor(getResources().getColor(R.color.Black));
				title.setGravity(Gravity.CENTER);
			}
		}

		// Restore previous tab selection
		if (savedInstanceState != null) {
			// Uses the tag written by onSaveInstanceState, either "map" or "dir".
			tabHost.setCurrentTabByTag(savedInstanceState.getString("tab"));
		}

		// Fetch from intent
		latitude = getIntent().getStringExtra("latitude");
		longitude = getIntent().getStringExtra("longitude");

		bindButtonClick();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		if (directionsTask != null) {
			directionsTask.cancel(true);
		}
	}

	@Override
	public void onPause() {
		super.onPause();
		if (locationHelper != null) {
			// Paired with onResume, which builds a new LocationService each time.
			locationHelper.stopUpdates();
		}
	}

	@Override
	protected void onResume() {
		super.onResume();

		// Prepare location
		locationHelper = new LocationService(this);
		if (locationHelper.hasLocation()) {
			loadDirections();
		} else {
			locationHelper.showGpsSettingsDialog();
		}

		// Reuse the same map fragment object each time
		if (GooglePlayServicesUtil.isGooglePlayServicesAvailable(this) == ConnectionResult.SUCCESS) {
			if (mapFragment != null) {
				mapFragment.setRetainInstance(true); // tell the system not to destroy the map fragment
			}
		}
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putString("tab", tabHost.getCurrentTabTag());
	}

	@Override
	public void onStart() {
		super.onStart();
		AppUtils.trackScreen(this, "Google Map - Get Direction");

	}

	public static interface DirectionsListener {
		void onDirectionsReady(JSONObject data);
	}

	private class DirectionsTask extends HttpRequestTask {

		/**
		 * Created in onPreExecute and dismissed at the end of onResponse.
		 */
		ProgressDialog progressDialog;

		@Override
		protected void onPreExecute() {
			progressDialog = new ProgressDialog(DirectionActivity.this);
			// Not cancelable, so the user waits until a response is handled.
			progressDialog.setCancelable(false);
			progressDialog.setMessage("Calculating directions...");
			progressDialog.show();
		}

		@Override
		protected void onPostExecute(Object param) {
			onResponse((ApiResponse) param);
		}

		@Override
		protected void onResponse(ApiResponse response) {
			if (response != null) {
				JSONObject body = response.getBody();
				if (response.getStatusCode() == HttpURLConnection.HTTP_OK) {
					try {
						// Only the first route is used; a missing or empty routes array raises
						// JSONException and shows an alert instead.
						JSONObject route = body.getJSONArray("routes").getJSONObject(0);
						for (DirectionsListener listener : directionsListeners) {
							listener.onDirectionsReady(route);
						}
					} catch (JSONException e) {
						AppUtils.showAlert(DirectionActivity.this, "Error", "Unable to get directions");
						e.printStackTrace();
					}
				}
			}
			// Dismissed on every outcome, including null responses and non-200 statuses, which
			// show nothing else.
			progressDialog.dismiss();
		}
	}

}
