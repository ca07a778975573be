/*
 * Shows a paged list of campaigns with a "show more" footer; the request itself is left to
 * subclasses through loadNextPage. Each PagedLoadTask response goes to handleResponse, which
 * appends parsed campaigns to items and advances currentPage. handleResponse also switches the
 * footer to its no-more state once the server total is reached. onResume loads a page only while
 * items is empty. The footer, the retry button and reset all call loadNextPage again; reset first
 * clears items and goes back to page one.
 */
package com.obnomex.sparks.generics;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import com.obnomex.customviews.LoadingCompound;
import com.obnomex.customviews.ShowMoreLayout;
import com.obnomex.helpers.ActivityHandler;
import com.obnomex.helpers.AppUtils;
import com.obnomex.helpers.HttpRequestTask;
import com.obnomex.helpers.JsonParser;
import com.obnomex.sparks.R;
import com.obnomex.sparks.adapters.PromotionListAdapter;
import com.obnomex.sparks.models.ApiResponse;
import com.obnomex.sparks.models.Campaign;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import roboguice.inject.InjectView;

public abstract class PagedListFragment extends TiltSensorFragment implements
		LoadingCompound.OnRetryListener {

	/**
	 * Read in onActivityCreated from the "key" and "value" entries of the intent's "extra" bundle.
	 * Both stay null when the host is not a LocationActivity or has no such bundle.
	 */
	protected String filterValue, filterKey;
	@InjectView(R.id.listViewListGeneric)
	protected ListView listView;
	@InjectView(R.id.loadingCompoundListGeneric)
	protected LoadingCompound loadingView;
	/**
	 * Null unless the host activity is a LocationActivity.
	 */
	protected LocationActivity hostActivity;
	protected ArrayList<Campaign> items = new ArrayList<Campaign>();
	/**
	 * currentPage is the next page to request. It starts at 1 and goes up by one after each parsed
	 * page.
	 */
	protected int currentPage = 1, pageSize = 10;
	protected PromotionListAdapter adapter;
	private ShowMoreLayout footerView;
	protected ActivityHandler loadListener;

	private void setupItemClick() {
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				Campaign selectedCampaign = (Campaign) adapter.getItem(position);
				onItemSelected(selectedCampaign);
			}
		});
	}

	protected abstract void onItemSelected(Campaign offer);

	@Override
	public void onRetry() {
		loadNextPage();
	}

	public void setLoadListener(ActivityHandler loadListener) {
		this.loadListener = loadListener;
	}

	public class PagedLoadTask extends HttpRequestTask {

		@Override
		protected void onPreExecute() {

		}

		@Override
		protected void onResponse(ApiResponse apiResponse) {

			// The listener is told before the null check, so it hears about failures too. The
			// loading view and the footer prompt are reset only for a non-null response.
			if (loadListener != null) {
				loadListener.onLoadFinished();
			}
			if (apiResponse != null) {
				AppUtils.hideLoading(loadingView);
				footerView.showPrompt();
				handleResponse(apiResponse);
			} else {
				loadingView.showNetworkError();
			}
		}

	}

	protected void handleResponse(ApiResponse apiResponse) {
		JSONObject responseJson = apiResponse.getBody();
		if (apiResponse.getStatusCode() == 200) {
			JSONArray campaigns;
			int total = 0;
			try {
				// total is the server's count across all pages. If it is missing, getInt throws
				// before any campaign is added or the page is advanced.
				total = responseJson.getInt("total");
				campaigns = responseJson.getJSONArray("results");

				for (int i = 0; i < campaigns.length(); i++) {
					// Entries that parseOffer turns into null are dropped, so items can grow by
					// fewer than the page length.
					Campaign campaign = JsonParser
							.parseOffer(campaigns.getJSONObject(i));
					if (campaign != null) {
						items.add(campaign);
					}
				}

				// Example: with total 23 and 10 per page, items holds 23 after the third page, so
				// 23 <= 23 and the footer stops offering more. If parsing dropped entries, items
				// never reaches total and the footer keeps offering more.
				if (total <= items.size()) {
					footerView.showNoMoreResults();
				}
				// An empty list also shows the no-more state. This covers a positive total that
				// yielded no parsable entries.
				if(items.size() == 0){
					footerView.showNoMoreResults();
				}
				// Incremented only after a successful parse, so a page whose parse failed is
				// requested again on retry.
				currentPage++;
				adapter.notifyDataSetChanged();
			} catch (JSONException e) {
				loadingView.showUnknownError();
				e.printStackTrace();
			}

		} else {
			String errorMessage;
			try {
				errorMessage = responseJson.getString("message");
				loadingView.showMessage(null, errorMessage);

			} catch (JSONException e) {
				loadingView.showUnknownError();
				e.printStackTrace();
			}
		}

	}

	protected abstract void loadNextPage();

	public int getItemCount() {
		return items.size();
	}

	/**
	 * Order matters: items is emptied and the adapter notified before loading starts. currentPage
	 * is also set back to 1 before loadNextPage, so the first page is requested.
	 */
	public void reset() {
		items.clear();
		adapter.notifyDataSetChanged();
		loadingView.showRetryView();
		AppUtils.showLoading(loadingView);
		currentPage = 1;
		loadNextPage();
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// Without a LocationActivity host, hostActivity and both filter fields stay null.
		if (getActivity() instanceof LocationActivity) {
			hostActivity = (LocationActivity) getActivity();
			Bundle extras = hostActivity.getIntent().getBundleExtra("extra");
			if (extras != null) {
				filterKey = extras.getString("key");
				filterValue = extras.getString("value");
			}
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.fragment_list_generic, null);
		return rootView;
	}

	@Override
	public void onResume() {
		super.onResume();
		// Data is kept across view recreation, so a reload runs only while nothing has been loaded
		// yet.
		if (items.size() == 0) {
			loadNextPage();
		} else {
			AppUtils.hideLoading(loadingView);
		}
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		// The footer is created here, so onResponse and handleResponse depend on onViewCreated
		// having run first.
		footerView = new ShowMoreLayout(getActivity());
		footerView.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// The footer shows its own loading state during the fetch; onResponse restores its
				// prompt.
				footerView.showLoading();
				loadNextPage();
			}
		});
		// This empty listener is replaced by setupItemClick at the end of this method.
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {

			}
		});
		// Added before setAdapter, which ListView on older platforms requires for footer views.
		listView.addFooterView(footerView);
		loadingView.setOnRetryListener(this);
		// setup the adapter
		adapter = new PromotionListAdapter(this.getActivity(),
				R.layout.cell_promotion, items, listView);
		listView.setAdapter(adapter);
		setupItemClick();
	}
}
