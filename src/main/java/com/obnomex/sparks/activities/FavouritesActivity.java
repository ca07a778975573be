/*
 * Fetches the signed-in account's favourites over HTTP, keeps them in a list, and shows them in a
 * sectioned list where a header row is inserted each time the type code changes between
 * consecutive items. Tapping an item opens a detail screen chosen by its type code. Submitting a
 * search query rebuilds the list from the stored favourites, keeping names that contain the query
 * regardless of case. The load task and the filter share lastType to track the previous item's
 * type while inserting headers, so each pass resets it to -1 first. Headers only group adjacent
 * items, so one type forms a single section only when its items arrive next to each other.
 */
package com.obnomex.sparks.activities;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.widget.SearchView;
import com.obnomex.customviews.LoadingCompound;
import com.obnomex.helpers.AppUtils;
import com.obnomex.helpers.HttpRequestTask;
import com.obnomex.helpers.ImageUtils;
import com.obnomex.helpers.SessionManager;
import com.obnomex.sparks.R;
import com.obnomex.sparks.adapters.SectionedListAdapter;
import com.obnomex.sparks.generics.TrackedActivity;
import com.obnomex.sparks.models.ApiResponse;
import com.obnomex.sparks.models.Favourite;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import roboguice.inject.InjectResource;
import roboguice.inject.InjectView;

public class FavouritesActivity extends TrackedActivity
{
	/**
	 * Unfiltered set filled by the load task; applyFilter always rebuilds from it, so a narrow
	 * search never discards items.
	 */
	private List<Favourite> favourites = new ArrayList<Favourite>();

	/**
	 * Holds both header rows and favourites, so list positions count headers too.
	 */
	private SectionedListAdapter adapter;

	@InjectView(R.id.listViewGeneric)
	protected ListView listView;

	@InjectView(R.id.loadingCompoundNParkPOIDetails)
	private LoadingCompound loadingView;
	@InjectResource(R.string.sparksParks)
	private String parksTitle;
	@InjectResource(R.string.sparksLifestyle)
	private String lifestyleTitle;
	@InjectResource(R.string.sparksPcn)
	private String pcnTitle;
	@InjectResource(R.string.sparksMobileTrails)
	private String mobileTrailsTitle;
	@InjectResource(R.string.sparksPromotions)
	private String promotionsTitle;
	@InjectResource(R.string.sparksMustTries)
	private String mustTriesTitle;
	@InjectResource(R.string.sparksEvents)
	private String eventsTitle;
	@InjectResource(R.string.sparksSearchFavourites)
	private String searchHint;

	/**
	 * -1 matches no type code, so the first item of every pass gets a header.
	 */
	private int lastType = -1;

	private void bindItemClicks()
	{
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id)
			{
				Favourite favourite = adapter.getItemAt(position);
				// Only positive type codes open anything; a favourite left at type 0 by an
				// unrecognised server type does nothing when tapped.
				if (favourite.getFavouriteId() > 0) {

					Log.d("favourite", favourite.getName() + " " + favourite.getFavouriteId());
					Intent intent = null;
					// Codes match those assigned in onResponse, e.g. "NparksBookmarkMobileTrail"
					// becomes 3, which opens MobTrailDetailsActivity.
					switch (favourite.getFavouriteId()) {
						case 1: // nparks parks
							intent = new Intent(FavouritesActivity.this, ParkDetailActivity.class);
							break;
						case 2: // pcn
							intent = new Intent(FavouritesActivity.this, PCNDetailsActivity.class);
							break;
						case 3: // mobile trails
							intent = new Intent(FavouritesActivity.this, MobTrailDetailsActivity.class);
							break;
						case 4: // poi
							intent = new Intent(FavouritesActivity.this, POIDetailsActivity.class);
							break;
						case 5: // promos
						{
							intent = new Intent(FavouritesActivity.this, PromotionDetailsActivity.class);
							intent.putExtra("term", "Nparks");
							break;
						}
						case 6: // must-tries
							intent = new Intent(FavouritesActivity.this, MustTryDetailsActivity.class);
							break;
						case 7: // events
							intent = new Intent(FavouritesActivity.this, EventsDetailsActivity.class);
							break;
						case 0:
						default:
							break;
					}

					if (intent != null) {
						// Events get the id as a String extra and all other types as an int, e.g.
						// item 42 is sent as "42" for events.
						if (favourite.getFavouriteId() == 7) { // events - id is string
							intent.putExtra("id", "" + favourite.getItemId());
						}
						else {
							intent.putExtra("id", favourite.getItemId());
						}

						intent.putExtra("name", favourite.getName());
						startActivity(intent);
					}
				}
			}
		});
	}

	private void applyFilter(String query)
	{
		// Without this reset, a first match whose type equals the last item of the previous pass
		// would get no header.
		lastType = -1;
		adapter.clear();
		List<Favourite> filteredFavourites = new ArrayList<Favourite>();

		// find matches
		if (query == null || query.equals(getString(R.string.sparksSearchFavourites))) {
			filteredFavourites.addAll(favourites);
		}
		else {
			// A fixed locale keeps lower-casing the same on every device, e.g. the Turkish dotted
			// i.
			String lowerQuery = query.toLowerCase(Locale.ENGLISH);
			for (Favourite favourite : favourites) {
				if (favourite.getName().toLowerCase(Locale.ENGLISH).contains(lowerQuery)) {
					filteredFavourites.add(favourite);
				}
			}
		}

		// rebuild the sectioned list, adding a header whenever the type changes
		for (int i = 0; i < filteredFavourites.size(); i++) {

			Favourite current = filteredFavourites.get(i);
			int type = current.getFavouriteId();
			// Example: filtered types 1, 1, 4 produce the parks header, two items, the lifestyle
			// header, then one item. Type 0 gets a header with an empty title.
			if (lastType != type) {
				String headerName = "";
				switch (type) {
					case 1:
						headerName = parksTitle;
						break;
					case 2:
						headerName = pcnTitle;
						break;
					case 3:
						headerName = mobileTrailsTitle;
						break;
					case 4:
						headerName = lifestyleTitle;
						break;
					case 5:
						headerName = promotionsTitle;
						break;
					case 6:
						headerName = mustTriesTitle;
						break;
					case 7:
						headerName = eventsTitle;
						break;
					default:
						break;
				}

				adapter.addHeader(headerName);
			}

			adapter.add(current);
			lastType = type;
		}

		adapter.notifyDataSetChanged();
	}

	private void loadFavourites()
	{
		FavouritesLoadTask task = new FavouritesLoadTask();
		// The account id sits in the path: base URL, then account id, then "/getFavourites".
		task.setUrl(appHelper.getBaseUrl() + SessionManager.getInstance(this).getAccountId() + "/getFavourites");
		task.setMethod("GET");

		// The request must be prepared with app info before start2 runs it.
		AppUtils.prepareRequest(task, this.self(), appInfo);
		task.start2();
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_generic_list);
		// The adapter exists before the load starts because the task adds rows to it directly.
		adapter = new SectionedListAdapter(this);
		listView.setAdapter(adapter);
		// Shows the loading view before the request starts. onResponse hides it.
		AppUtils.showView(loadingView);
		loadFavourites();
		bindItemClicks();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		getSupportMenuInflater().inflate(R.menu.menu_search, menu);

		if (menu.findItem(R.id.menu_search) != null) {
			SearchView searchView = (SearchView) menu.findItem(R.id.menu_search).getActionView();

			ImageUtils.hideKeyboard(searchView);
			searchView.setQueryHint(searchHint);
			searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {

				@Override
				public boolean onQueryTextChange(String newText)
				{
					// Typing does nothing here; the filter runs only on submit.
					return false;
				}

				@Override
				public boolean onQueryTextSubmit(String query)
				{
					applyFilter(query);
					return false;
				}
			});

		}

		return true;
	}

	@Override
	public void onResume()
	{
		super.onResume();
	}

	@Override
	public void onStart()
	{
		super.onStart();
		AppUtils.trackScreen(this, "Favourites");
	}

	private class FavouritesLoadTask extends HttpRequestTask
	{
		@Override
		protected void onPreExecute()
		{
			// Resets header tracking before rows arrive, so the first result always gets a header.
			lastType = -1;
			AppUtils.showView(loadingView);
		}

		@Override
		protected void onPostExecute(Object result)
		{
			onResponse((ApiResponse) result);
		}

		@Override
		protected void onResponse(ApiResponse result)
		{
			// The loader is hidden for every outcome; a null or non-200 response leaves the list
			// empty and shows no message.
			AppUtils.hideView(loadingView);

			if (result != null) {
				JSONObject response = result.getBody();

				if (result.getStatusCode() == 200) {
					try {
						JSONArray jsonResorts = response.getJSONArray("results");

						for (int i = 0; i < jsonResorts.length(); i++) {
							JSONObject jsonResort = jsonResorts.getJSONObject(i);

							// An unrecognised favourite_type keeps 0, so the item is still listed
							// but under an empty header and cannot be opened.
							int type = 0;
							if (jsonResort.getString("favourite_type").equals("NparksBookmarkParks"))
								type = 1;
							else if (jsonResort.getString("favourite_type").equals("NparksBookmarkPcn"))
								type = 2;
							else if (jsonResort.getString("favourite_type").equals("NparksBookmarkMobileTrail"))
								type = 3;
							else if (jsonResort.getString("favourite_type").equals("NparksBookmarkPlace"))
								type = 4;
							else if (jsonResort.getString("favourite_type").equals("NparksBookmarkPromo"))
								type = 5;
							else if (jsonResort.getString("favourite_type").equals("NparksFavouriteMustTry"))
								type = 6;
							else if (jsonResort.getString("favourite_type").equals("NparksBookmarkEvent"))
								type = 7;

							// The server sends the id as a string, which is parsed to an int here.
							Favourite favourite = new Favourite(type, Integer.parseInt(jsonResort.getString("id")),
									jsonResort.getString("name"));

							// Stored in favourites so later filters can see it, and added to the
							// adapter in the same pass instead of calling applyFilter.
							favourites.add(favourite);

							if (lastType != type) {
								String headerName = "";
								switch (type) {
									case 1:
										headerName = parksTitle;
										break;
									case 2:
										headerName = pcnTitle;
										break;
									case 3:
										headerName = mobileTrailsTitle;
										break;
									case 4:
										headerName = lifestyleTitle;
										break;
									case 5:
										headerName = promotionsTitle;
										break;
									case 6:
										headerName = mustTriesTitle;
										break;
									case 7:
										headerName = eventsTitle;
										break;
									default:
										break;
								}

								adapter.addHeader(headerName);
							}

							adapter.add(favourite);
							lastType = type;
						}

						adapter.notifyDataSetChanged();
					}
					catch (JSONException e) {
						// Malformed JSON brings the loading view back showing an error; items
						// parsed before the failure stay in favourites and in the adapter.
						AppUtils.showView(loadingView);
						loadingView.showUnknownError();
						e.printStackTrace();
					}
				}
			}
		}
	}
}
