/*
 * Activity base that combines a LocationService with the orientation sensor. onCreate marks the
 * window secure, looks up the orientation sensor and creates the location helper. onResume
 * requests a location, shows the GPS settings dialog only while the session counter is zero, and
 * starts the sensor when shouldListenSensor allows. onPause stops both. Sensor readings are
 * thinned so that onAzimuthChanged sees only large heading changes.
 */
package com.obnomex.sparks.generics;

import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Bundle;
import android.view.WindowManager;

import com.obnomex.helpers.LocationService;
import com.obnomex.helpers.SessionManager;

public class SensorActivity extends TrackedActivity implements
		SensorEventListener {

	/**
	 * Set in onCreate. getDefaultSensor returns null on devices without an orientation sensor, and
	 * startSensor then does nothing.
	 */
	private SensorManager sensorManager;
	private Sensor sensor;
	protected LocationService orientationHelper;
	/**
	 * Last azimuth passed to onAzimuthChanged; it starts at 0.
	 */
	private float lastAzimuth;

	// called when the azimuth changes by more than 10 degrees
	protected void onAzimuthChanged(float azimuth) {

	}

	public void startSensor() {
		if (sensorManager != null && sensor != null) {
			// sampling period in microseconds
			sensorManager.registerListener(this, sensor, 80000);
		}
	}

	public void stopSensor() {
		if (sensorManager != null) {
			sensorManager.unregisterListener(this);
		}
	}

	/**
	 * Defaults to false, so the sensor is registered only if a subclass overrides this.
	 */
	protected boolean shouldListenSensor() {
		return false;
	}

	protected String getCoordinates() {
		// Created on demand when absent.
		if (orientationHelper == null) {

			orientationHelper = new LocationService(this);
		}
		return orientationHelper.getLatitude() + ","
				+ orientationHelper.getLongitude();
	}

	/**
	 * Requires orientationHelper to be non-null, which onCreate guarantees.
	 */
	protected String getSecondaryCoordinates() {
		return orientationHelper.getLastLatitude() + ","
				+ orientationHelper.getLastLongitude();
	}

	@Override
	public void onAccuracyChanged(Sensor sensor, int accuracy) {
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// FLAG_SECURE keeps the window content out of screenshots and non-secure displays.
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_SECURE,
				WindowManager.LayoutParams.FLAG_SECURE);

		sensorManager = (SensorManager) getSystemService(SENSOR_SERVICE);
		sensor = sensorManager.getDefaultSensor(Sensor.TYPE_ORIENTATION);
		// Subclasses read the location in their onCreate, before the first onResume.
		orientationHelper = new LocationService(this);

	}

	@Override
	protected void onPause() {
		super.onPause();
		if (orientationHelper != null) {
			orientationHelper.stopUpdates();

		}
		stopSensor();

	}

	@Override
	protected void onResume() {

		super.onResume();

		if (orientationHelper == null) {

			orientationHelper = new LocationService(this);

		} else {

			orientationHelper.requestLocation();
		}
		// After the dialog is shown, the session counter is set to 1, which blocks this branch
		// while it stays 1. LocationActivity instead shows the dialog on every resume.
		if (!orientationHelper.hasLocation()
				&& SessionManager.getInstance(self())
						.getCount() == 0) {

			orientationHelper.showGpsSettingsDialog();
			SessionManager.getInstance(self())
					.setCount(1);
		}

		if (shouldListenSensor()) {
			startSensor();
		}
	}

	@Override
	public void onSensorChanged(SensorEvent event) {
		float azimuth = event.values[0]; // orientation contains: azimuth,
											// pitch and roll
		if (Math.abs(azimuth - lastAzimuth) > 10) {
			lastAzimuth = azimuth;
			// The modulo keeps the reported value below 360.
			onAzimuthChanged(azimuth % (float) 360);
		}
	}

}
