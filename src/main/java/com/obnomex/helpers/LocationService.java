/*
 * Finds the device location by choosing a provider, reading its last known fix and subscribing for
 * updates, then serves latitude and longitude to callers. The constructor makes this request at
 * once, and onProviderEnabled repeats it. Each update replaces lastLocation and goes to an
 * optional LocationCallback. Static override coordinates, shared by all instances, win in
 * getLatitude and getLongitude when enabled and non-zero.
 */
package com.obnomex.helpers;

import android.app.AlertDialog;
import android.app.Service;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.IBinder;
import android.provider.Settings;
import android.util.Log;

import com.obnomex.sparks.R;

import java.util.Date;

/**
 * Tracks the location of the current user's device
 */
public class LocationService extends Service implements LocationListener {

	private final Context context;
	protected LocationManager locationManager;
	private boolean locationAvailable = false;
	private Location lastLocation;
	private double longitude, latitude;
	private String provider;
	private LocationCallback callback;
	/**
	 * Static, so one setOverride call changes what every instance reports.
	 */
	private static double overrideLatitude, overrideLongitude;
	private static boolean useOverride = false;

	public static void setOverride(boolean override, double lat, double lon) {
		useOverride = override;
		overrideLatitude = lat;
		overrideLongitude = lon;
	}

	public static boolean isOverrideEnabled() {
		return useOverride;
	}

	public static void clearOverride() {
		// Keeps the stored coordinates, which stay unused until override is enabled again.
		useOverride = false;
	}

	public LocationService(Context context) {
		this.context = context;
		requestLocation();
	}

	public Location requestLocation() {
		try {
			locationManager = (LocationManager) context.getSystemService(LOCATION_SERVICE);
			Criteria criteria = new Criteria();
			criteria.setAltitudeRequired(false);
			criteria.setBearingRequired(false);
			criteria.setCostAllowed(true);
			criteria.setPowerRequirement(Criteria.POWER_LOW);
			// Passing false lets a disabled provider be chosen. The isProviderEnabled check below
			// then skips subscribing to it.
			provider = locationManager.getBestProvider(criteria, false);
			// A GPS fix 840,000 ms old gives 14 minutes and switches to GPS. One 900,000 ms old
			// gives 15 and keeps the chosen provider.
			if (provider != LocationManager.GPS_PROVIDER && locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
				if (locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER) != null) {
					long time = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER).getTime();
					Date past = new Date(time);
					Date now = new Date();
					long mins = (now.getTime() - past.getTime()) / 1000L / 60L; // convert from millis to minutes
					// if the age is less than 15 mins then we use the gps
					if (mins < 15) {
						provider = LocationManager.GPS_PROVIDER;
					}

				}
			}
			if (locationManager.isProviderEnabled(provider)) {
				this.locationAvailable = true;
				lastLocation = locationManager.getLastKnownLocation(provider);
				long minTime = 100;
				if (lastLocation != null) {
					latitude = lastLocation.getLatitude();
					longitude = lastLocation.getLongitude();
					long time = lastLocation.getTime();
					Date past = new Date(time);
					Date now = new Date();
					long sec = (now.getTime() - past.getTime()) / 1000L;
					long mins = sec / 60L; // convert from seconds to minutes
					// A fix 16 minutes old cuts minTime from 100 ms to 25 ms. One exactly 15
					// minutes old keeps 100.
					if (mins > 15) {
						minTime = minTime / 4;
						Log.d("NParks", "Faster location update");
					}
				}

				// A minimum distance of 0 means updates are not filtered by distance, and they
				// arrive in onLocationChanged.
				locationManager.requestLocationUpdates(provider, minTime, 0, this);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		// Null when no last fix exists, the provider is disabled, or a step threw.
		return lastLocation;
	}

	public void setCallback(LocationCallback lc) {
		callback = lc;
	}

	public Location getLastLocation() {
		return lastLocation;
	}

	public void stopUpdates() {

		if (locationManager != null) {
			locationManager.removeUpdates(LocationService.this);
		}
		LocationService.this.stopSelf();

	}

	public double getLatitude() {
		// An override of exactly 0 counts as unset and falls back to the device fix.
		if (useOverride && overrideLatitude != 0) {
			return overrideLatitude;
		}
		// return location latitude
		return getLastLatitude();
	}

	public double getLastLatitude() {
		if (lastLocation != null) {
			// Refreshes the field from the latest fix. With no fix yet it returns the previous
			// value, which starts at 0.
			latitude = lastLocation.getLatitude();
		}
		// return location latitude
		return latitude;
	}

	public double getLongitude() {
		if (useOverride && overrideLongitude != 0d) {
			return overrideLongitude;
		}

		// return location longitude
		return getLastLongitude();
	}

	public double getLastLongitude() {
		if (lastLocation != null) {
			longitude = lastLocation.getLongitude();
		}
		// return location longitude
		return longitude;
	}

	public boolean hasLocation() {
		// true once an enabled provider has been found
		return locationAvailable;
	}

	public void showGpsSettingsDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		// The dialog closes only through its buttons. Building and showing it needs a context that
		// can display a dialog, such as an Activity.
		builder.setCancelable(false);
		builder.setTitle(context.getResources().getString(R.string.sparksGPSAlertTitle));
		builder.setMessage(context.getResources().getString(R.string.sparksShowGPSSetting));
		builder.setPositiveButton(context.getResources().getString(R.string.sparksSettings), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
				context.startActivity(intent);
			}
		});
		builder.setNegativeButton(context.getResources().getString(R.string.sparksCancel), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.cancel();
			}
		});
		builder.show();
	}

	@Override
	public IBinder onBind(Intent arg0) {
		return null;
	}

	@Override
	public void onLocationChanged(Location location) {
		// Later getLatitude and getLongitude calls read this fix.
		lastLocation = location;
		if (this.callback != null) {
			callback.onLocationUpdate(location);
		}
	}

	@Override
	public void onProviderDisabled(String provider) {
	}

	@Override
	public void onProviderEnabled(String provider) {
		// Re-running selection lets a newly enabled provider be chosen and subscribed.
		requestLocation();
	}

	@Override
	public void onStatusChanged(String provider, int status, Bundle extras) {
	}

	public interface LocationCallback {
		/**
		 * Called every time onLocationChanged is triggered
		 */
		public void onLocationUpdate(Location location);
	}
}
