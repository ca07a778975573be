/*
 * Turns a latitude and longitude into a readable address, first with the platform Geocoder on a
 * background thread. If that yields the error text, it tries an HTTP request whose JSON "results"
 * array supplies a formatted_address. Call setLocation before execute. Addresses, placeholders and
 * errors all reach the caller as strings through AddressCallback. deliverResult picks the next
 * step by comparing the result with the string resources.
 */
package com.obnomex.helpers;

import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.os.AsyncTask;

import com.obnomex.sparks.R;
import com.obnomex.sparks.models.ApiResponse;

import java.io.IOException;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Uses Reverse Geocoding to find the user's address based on lat and long
 */
public class ReverseGeocodeTask extends AsyncTask<String, Integer, String> {
	private Context context;
	private double latitude = 0d;
	private double longitude = 0d;

	private AddressCallback callback;

	public interface AddressCallback {
		public void onAddressResolved(String address);
	}

	public ReverseGeocodeTask(Context c, AddressCallback cback) {
		context = c;
		callback = cback;
	}

	public String getErrorMessage() {
		return context.getResources().getString(R.string.sparksUnableLocate);
	}

	protected String reverseGeocode(String... params) {
		String ret = getErrorMessage();
		// A coordinate of exactly 0 counts as no location.
		if (context == null || latitude == 0 || longitude == 0) {
			return ret;
		}

		Geocoder g = new Geocoder(context, Locale.getDefault());
		// This placeholder remains the result only when the Geocoder's first Address is null.
		ret = context.getResources().getString(R.string.sparksLocatingAddress);

		try {
			List<Address> addresses = g.getFromLocation(latitude, longitude, 1);
			if (addresses != null && addresses.size() > 0) {
				Address a = addresses.get(0);
				if (a != null) {
					ret = a.getAddressLine(0);
					// With no first address line, it falls back to the locality, then the country
					// name.
					if (ret == null) {
						ret = a.getLocality() != null ? a.getLocality() : a.getCountryName();
					}
				}
			} else {
				ret = getErrorMessage();
			}

		} catch (IOException e) {
			ret = getErrorMessage();
			e.printStackTrace();
		}

		return ret;
	}

	public void setLocation(double lat, double lon) {
		latitude = lat;
		longitude = lon;
	}

	public void deliverResult(String result) {
		// For the placeholder, reverseGeocode runs again synchronously on this thread, its return
		// value is dropped, and the callback receives the placeholder text.
		if (result.equals(context.getString(R.string.sparksLocatingAddress))) {
			reverseGeocode();
			if (callback != null) {
				callback.onAddressResolved(result);
			}
		} else {
			// The error text starts the online lookup, whose own callbacks deliver the final
			// string.
			if (result.equals(getErrorMessage())) {
				// Retrieve address online
				AddressRequestTask task = new AddressRequestTask();

				task.setUrl(LatLngUrlBuilder.build(latitude, longitude));

				task.start2();

			} else {
				if (callback != null) {
					callback.onAddressResolved(result);
				}
			}

		}
	}

	@Override
	protected String doInBackground(String... params) {
		return reverseGeocode(params);
	}

	@Override
	public void onPostExecute(String results) {
		deliverResult(results);
	}

	private class AddressRequestTask extends HttpRequestTask {
		@Override
		protected void onResponse(ApiResponse response) {
			if (response != null) {
				String address = "";
				JSONObject result = response.getBody();
				try {
					JSONArray results = result.getJSONArray("results");
					// Only the first result is used. An empty array throws JSONException, and the
					// callback then gets the error text.
					JSONObject addresses = results.getJSONObject(0);
					address = addresses.getString("formatted_address");
					if (callback != null) {
						callback.onAddressResolved(address);
					}
				} catch (JSONException e) {
					if (callback != null) {
						callback.onAddressResolved(getErrorMessage());
					}
					e.printStackTrace();
				}
			} else {
				if (callback != null) {
					callback.onAddressResolved(getErrorMessage());
				}
			}
		}

		@Override
		protected void onPostExecute(Object result) {
			onResponse((ApiResponse) result);
		}

		@Override
		protected void onPreExecute() {
			if (callback != null) {
				// The caller sees the placeholder while the request runs.
				callback.onAddressResolved(context.getResources().getString(R.string.sparksLocatingAddress));
			}
		}
	}
}
