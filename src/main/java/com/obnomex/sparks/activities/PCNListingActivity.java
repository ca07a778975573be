/*
 * Lists the places for one category, whose id and title come from the launching intent, ten per
 * page, with a footer that fetches the next page. Each ListingLoader response appends the parsed
 * places to items, advances page and compares the server's total with the item count to decide
 * whether the footer offers more. Refresh resets page to 1 and clears items before it reloads.
 * From the menu, the loaded places can be shown on a map, and a brochure URL taken from a listing
 * response can be downloaded as a PDF.
 */
package com.obnomex.sparks.activities;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.Toast;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.obnomex.customviews.AdsControlLayout;
import com.obnomex.customviews.LoadingCompound;
import com.obnomex.customviews.ShowMoreLayout;
import com.obnomex.helpers.AppUtils;
import com.obnomex.helpers.DownloadThread;
import com.obnomex.helpers.HttpRequestTask;
import com.obnomex.helpers.JsonParser;
import com.obnomex.sparks.R;
import com.obnomex.sparks.adapters.ParkCellAdapter;
import com.obnomex.sparks.generics.SensorActivity;
import com.obnomex.sparks.models.ApiResponse;
import com.obnomex.sparks.models.JsonPlace;
import com.obnomex.sparks.models.Store;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import roboguice.inject.InjectResource;
import roboguice.inject.InjectView;

public class PCNListingActivity extends SensorActivity
{

	//adapter
	private ParkCellAdapter adapter;

	//classes
	private ShowMoreLayout loadMoreFooter;
	private ListingLoader listingLoader;

	//views
	@InjectView(R.id.AdsControlGenericListing)
	private AdsControlLayout adsControl;
	@InjectView(R.id.listViewGenericListing)
	private ListView listView;
	@InjectView(R.id.loadingCompoundGenericListing)
	private LoadingCompound loadingCompound;

	@InjectResource(R.string.sparksNoBrochure)
	private String noBrochureText;

	//menus
	private MenuItem refreshItem;
	/**
	 * Set from a listing response's brochure_url, and null until a response carries that field.
	 */
	private String brochureUrl;

	//id
	private String categoryId;

	//pagination
	private int page = 1;
	/**
	 * page starts at 1 and is the next page to request. With a total of 23, pages 1 to 3 bring 10,
	 * 10 and 3 items, and the footer stops offering more after the third.
	 */
	private int pageSize = 10;

	//listing items
	private ArrayList<JsonPlace> items = new ArrayList<JsonPlace>();

	/**
	 * Stays empty when the intent has no term; otherwise it becomes the title and is sent to the
	 * map as CyclingType.
	 */
	String searchTerm = "";


	@Override
	protected boolean shouldListenSensor()
	{
		// Returns true to the SensorActivity hook for this screen.
		return true;
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_generic_listing); 

		//get data
		categoryId = getIntent().getStringExtra("id");
		if(getIntent().getStringExtra("term") != null)
		{
			searchTerm = getIntent().getStringExtra("term");
			getSupportActionBar().setTitle(searchTerm);
		}

		//setup pagination
		loadMoreFooter = new ShowMoreLayout(this);
		loadMoreFooter.setOnClickListener(new View.OnClickListener()
		{

			public void onClick(View v)
			{
				// Taps are ignored while a page request is running, so the same page is not
				// requested twice.
				if(!loadMoreFooter.isLoading())
				{
					loadMoreFooter.showLoading();
					loadPage();
				}
			}
		});

		listView.addFooterView(loadMoreFooter);

		//set up adapter 
		adapter = new ParkCellAdapter(this, R.layout.cell_npark_poi, items, listView);
		listView.setAdapter(adapter);

		//setup loading compound
		loadingCompound.setOnRetryListener(new LoadingCompound.OnRetryListener()
		{
			public void onRetry()
			{
				loadingCompound.showRetryView();
				refresh();
			}
		});

		setupItemClicks();
	}

	private void setupItemClicks()
	{
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener()
		{
			public void onItemClick(AdapterView<?> parent, View view, int pos, long id)
			{
				// The chosen place's id, name and distance are passed to the details screen.
				JsonPlace item = (JsonPlace) adapter.getItem(pos);

				Intent intent = new Intent(PCNListingActivity.this, PCNDetailsActivity.class);
				intent.putExtra("id", item.getId());
				intent.putExtra("name", item.getName());
				intent.putExtra("distance", item.getDistance());

				startActivity(intent);
			}        					
		});
	}

	/*
	 * menus
	 */

	@Override
	public boolean onCreateOptionsMenu(Menu menu) 
	{

		getSupportMenuInflater().inflate(R.menu.menu_pcn_list, menu);

		if(menu.findItem(R.id.menu_refresh) != null)
		{
			refreshItem = menu.findItem(R.id.menu_refresh);
			setupRefreshMenu();
		}
		return true;
	}

	private void setupRefreshMenu()
	{
		if(refreshItem != null)
		{
			refreshItem.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener()
			{
				public boolean onMenuItemClick(MenuItem menuItem)
				{
					// Refresh from the menu is refused while the list is empty.
					if(items.size() == 0)
					{
						return false;
					}
					return refresh();
				}
			});
		}
	}

	public boolean onOptionsItemSelected(MenuItem item) 
	{

		switch(item.getItemId()) 
		{

		case R.id.menu_map_view:

			// With nothing loaded the map is not opened, but the item is still reported as
			// handled.
			if(items != null && items.size() > 0)
			{
				Intent intent = new Intent(PCNListingActivity.this, MapActivity.class);

				ArrayList<Store> stores = new ArrayList<Store>();

				for(JsonPlace place: items)
				{
					// Each place becomes a Store of type 2 that carries its coordinates and the
					// tickets from its JSON array.
					Store store = new Store(place.getId(), place.getName(), 2, place.getLatitude(), place.getLongitude());
					store.addTickets(place.getJsonArray());
					stores.add(store);
				}

				intent.putParcelableArrayListExtra("multi", stores);
				intent.putExtra("CyclingType", searchTerm);
				intent.putExtra("from_status", "pcn_list");
				startActivity(intent);
			}

			return true;
		case R.id.menu_brochure:

			if(brochureUrl!= null && !AppUtils.isEmpty(brochureUrl))
			{
				// Only URLs ending in .pdf are offered. Others show an error toast, and the item
				// is reported as unhandled.
				if(!brochureUrl.endsWith(".pdf"))
				{
					Toast.makeText(self(), "error", Toast.LENGTH_LONG).show();
					return false;

				}

				AlertDialog.Builder builder = AppUtils.createDialogBuilder(self(), null, "Download park brochure?");
				builder.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener()
				{
					public void onClick(DialogInterface dialog, int which)
					{
						Toast.makeText(self(), "Swipe down from top to view download status.", Toast.LENGTH_LONG).show();
						// The file name is the last path segment, so .../docs/park.pdf gives
						// park.pdf, saved under the sparks folder of external storage. categoryId
						// must parse as an int here.
						String fileNameParts[] = brochureUrl.split("[/]");
						String fileNamePart = fileNameParts[fileNameParts.length - 1];

						DownloadThread db = new DownloadThread(Integer.parseInt(categoryId), brochureUrl, Environment.getExternalStorageDirectory()+"/sparks", fileNamePart, PCNListingActivity.this);
						db.start();
					}
				});
				builder.setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener()
				{
					public void onClick(DialogInterface dialog, int which)
					{
						dialog.dismiss();
					}
				});
				builder.show();

			}
			else
			{
				AppUtils.showAlert((Context) self(), null, noBrochureText);
			}
			break;
		}
		return super.onOptionsItemSelected(item);
	}

	/*
	 * data related
	 */

	protected boolean refresh()
	{
		AppUtils.showLoading(loadingCompound);

		refreshItem.setActionView(R.layout.custom_indeterminate_progress_action);
		// Pagination restarts at page 1 with an empty list, so the reload does not append to old
		// items.
		page = 1;
		items.clear();
		adapter.notifyDataSetChanged();

		loadPage();

		return true;
	}

	private void loadPage()
	{
		listingLoader = new ListingLoader();
		listingLoader.setUrl(appHelper.getPcnListingUrl() + categoryId);
		listingLoader.addQueryParam("page", String.valueOf(page));
		listingLoader.addQueryParam("limit", String.valueOf(pageSize));
		AppUtils.prepareRequest(listingLoader, self(), appInfo);
		// near is added after prepareRequest, together with page and limit.
		listingLoader.addQueryParam("near",getCoordinates());
		listingLoader.start2();

	}

	/*
	 * lifecycle-related
	 */

	public void onResume()
	{
		super.onResume();

		// The first page loads on resume only while nothing is loaded, so returning from a details
		// screen keeps the list and its page.
		if(categoryId != null && items.size() == 0)
		{
			loadPage();
		}

		//set up ads
		adsControl.loadAds(getCoordinates(), AppUtils.getAdsParams((Context) self()));
		adsControl.setActivityHandler(this);
	}

	@Override
	public void onStart() 
	{
		super.onStart();
		//analytics
		AppUtils.trackScreen(this, "PCN Nearby Access Point");

	}

	/*
	 * handlers and loaders
	 */

	private class ListingLoader extends HttpRequestTask
	{

		protected void onPreExecute()
		{
		}

		@Override
		protected void onResponse(ApiResponse apiResponse)
		{
			AppUtils.hideLoading(loadingCompound);
			// The footer goes back to its prompt first; the branches below switch it to
			// no-more-results when needed.
			loadMoreFooter.showPrompt();
			// The menu, and so refreshItem, may not be built yet when the first page arrives.
			if(refreshItem != null)
			{
				refreshItem.setActionView(null);
			}

			if(apiResponse == null)
			{
				loadMoreFooter.showNoMoreResults();
				loadingCompound.showNetworkError();
				return;
			}

			JSONObject object = apiResponse.getBody();

			if(apiResponse.getStatusCode() == 200)
			{
				try
				{
					JSONArray array = object.getJSONArray("results");
					// total is the server's count of all matching places, and once items reaches
					// it the footer stops offering more. Entries for which parseLocation returns
					// null are skipped.
					int total = object.getInt("total");
					for(int i = 0; i < array.length(); i++)
					{
						JSONObject singleObject = array.getJSONObject(i);
						JsonPlace place = JsonParser.parseLocation(singleObject);
						if(place != null)
						{
							items.add(place);
						}
					}

					// page advances after every parsed 200 response, even one that brings no
					// items.
					page++;
					if(total <= items.size())
					{
						loadMoreFooter.showNoMoreResults();
					}

					adapter.notifyDataSetChanged();

				}
				catch(JSONException e)
				{
					loadingCompound.showUnknownError();
					e.printStackTrace();
				}

				// Read after the try, so the brochure URL is taken from any 200 response, whether
				// or not its results parsed.
				if(!object.isNull("brochure_url"))
				{
					brochureUrl = object.optString("brochure_url");
				}
			}
			else
			{
				try
				{
					// Any non-200 response ends pagination and shows the server's message.
					loadMoreFooter.showNoMoreResults();
					String message = object.getString("message");
					loadingCompound.showMessage(null, message);
				}
				catch(JSONException e)
				{
					loadingCompound.showUnknownError();
					e.printStackTrace();
				}
			}
		}
	}
}
