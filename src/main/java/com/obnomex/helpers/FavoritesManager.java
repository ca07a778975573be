/*
 * Opens a private SharedPreferences file through a process-wide single instance and reads lists of
 * Favourite entries from it. getFavorites maps a type from 1 to 7 to a preference key and parses
 * the JSON array stored under that key. Any other type gives a new empty list.
 */
package com.obnomex.helpers;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import com.obnomex.sparks.models.Favourite;

public class FavoritesManager {

	private static FavoritesManager instance = null;
	private static String prefsName = "nparks_favs";
	private SharedPreferences prefs;
	private ArrayList<Favourite> parkFavs;
	private ArrayList<Favourite> generalFavs;
	private ArrayList<Favourite> mobTrailFavs;
	private ArrayList<Favourite> lifestyleFavs;
	private ArrayList<Favourite> promotionFavs;
	private ArrayList<Favourite> mustTryFavs;
	private ArrayList<Favourite> eventFavs;

	/**
	 * Only the first call's context is used, and only its application context, so later calls just
	 * return the existing instance.
	 */
	public static FavoritesManager getInstance(Context context) {
		if (instance == null) {
			instance = new FavoritesManager();
			instance.initPrefs(context.getApplicationContext());
		}
		return instance;
	}

	/**
	 * Returns cache as it is when non-null. Otherwise it builds a new list from the JSON array
	 * stored under saveKey. A missing key gives an empty list, and a JSONException keeps the
	 * entries parsed before it.
	 */
	private ArrayList<Favourite> loadFavorites(ArrayList<Favourite> cache, String saveKey) {

		if (cache == null) {
			cache = new ArrayList<Favourite>();
			String json = prefs.getString(saveKey, null);
			if (json != null) {
				try {
					JSONArray array = new JSONArray(json);
					for (int i = 0; i < array.length(); i++) {
						JSONObject obj = array.getJSONObject(i);

						Favourite fav = new Favourite(obj.getInt(""), obj.getInt(""), obj.getString(""));
						cache.add(fav);

					}

				} catch (JSONException e) {
					e.printStackTrace();
				}

			}
		}
		return cache;
	}

	private void initPrefs(Context context) {
		prefs = context.getSharedPreferences(prefsName, Context.MODE_PRIVATE);
	}

	/**
	 * Each call passes the matching list field, then loads and parses the stored JSON only if that
	 * field is null.
	 */
	public ArrayList<Favourite> getFavorites(int type) {
		ArrayList<Favourite> favs;
		switch (type) {
		case 1: {
			favs = loadFavorites(parkFavs, "parks_favs");
			break;
		}
		case 2: {
			favs = loadFavorites(generalFavs, "");
			break;
		}
		case 3: {
			favs = loadFavorites(mobTrailFavs, "mob_trail_favs");
			break;
		}
		case 4: {
			favs = loadFavorites(lifestyleFavs, "lifestyle_favs");
			break;
		}
		case 5: {
			favs = loadFavorites(promotionFavs, "promotion_favs");
			break;
		}
		case 6: {
			favs = loadFavorites(mustTryFavs, "must_try_favs");
			break;
		}
		case 7: {
			favs = loadFavorites(eventFavs, "events_favs");
			break;
		}
		// Unknown types get a fresh list that nothing stores.
		default: {
			favs = new ArrayList<Favourite>();
		}
		}
		return favs;
	}
}
