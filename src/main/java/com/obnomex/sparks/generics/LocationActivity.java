/*
 * Activity base that owns a LocationService for its subclasses. The service is created on the
 * first resume, asked for a fresh location on later resumes and has its updates stopped on pause.
 */
package com.obnomex.sparks.generics;

import com.obnomex.helpers.LocationService;

public class LocationActivity extends TrackedCompatActivity {

	protected LocationService locationHelper;

	/**
	 * Returns "latitude,longitude". locationHelper is null until the first onResume, so this must
	 * not be called before then.
	 */
	public String getCoordinates() {
		return locationHelper.getLatitude() + ","
				+ locationHelper.getLongitude();
	}

	public LocationService getLocationHelper() {
		return locationHelper;
	}

	@Override
	protected void onPause() {
		super.onPause();
		if (locationHelper != null) {
			locationHelper.stopUpdates();
		}

	}

	@Override
	protected void onResume() {
		super.onResume();

		if (locationHelper == null) {

			locationHelper = new LocationService(this);

		} else {

			locationHelper.requestLocation();
		}
		// The GPS settings dialog appears on every resume while no location is known.
		if (!locationHelper.hasLocation()) {

			locationHelper.showGpsSettingsDialog();

		}

	}
}
