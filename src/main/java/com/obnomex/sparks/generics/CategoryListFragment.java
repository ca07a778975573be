/*
 * Shows a list of categories fetched over HTTP and reports the one a user taps to a subclass.
 * Subclasses start the request in loadCategories. CategoryLoadTask's onResponse hides the loading
 * view and passes a non-null response to handleResponse. handleResponse appends parsed entries to
 * the shared items list, which the adapter built in onViewCreated displays. Loading runs from
 * onResume only while items is empty, and again whenever the loading view's retry calls onRetry.
 */
package com.obnomex.sparks.generics;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import com.obnomex.customviews.LoadingCompound;
import com.obnomex.helpers.AppUtils;
import com.obnomex.helpers.HttpRequestTask;
import com.obnomex.sparks.R;
import com.obnomex.sparks.adapters.PhotoListAdapter;
import com.obnomex.sparks.models.ApiResponse;

import java.util.ArrayList;
import java.util.LinkedHashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import roboguice.inject.InjectView;

public abstract class CategoryListFragment extends BaseFragment implements
		LoadingCompound.OnRetryListener {

	protected String appName = "Nparks";
	@InjectView(R.id.listViewListGeneric)
	protected ListView listView;
	@InjectView(R.id.loadingCompoundListGeneric)
	protected LoadingCompound loadingView;
	/**
	 * Each entry maps "value" to the display name and "icon_url" to an icon address. The adapter
	 * and the click listener both read this same list, so entries are appended to it and then
	 * followed by notifyDataSetChanged.
	 */
	protected ArrayList<LinkedHashMap<String, Object>> items = new ArrayList<LinkedHashMap<String, Object>>();
	protected PhotoListAdapter categoryAdapter;
	protected Bundle extras;

	protected abstract void onCategorySelected(String category);

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.fragment_list_generic, null);
		return rootView;
	};

	@Override
	public void onResume() {
		super.onResume();

		// The list is a field and outlives view recreation. Returning with data already loaded
		// therefore only hides the spinner, because a new fetch would append a second copy of
		// every entry.
		if (items.size() == 0) {
			loadCategories();
		} else {
			AppUtils.hideLoading(loadingView);
		}
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

		// set adapter
		categoryAdapter = new PhotoListAdapter(getActivity(),
				R.id.textViewCell, items, listView);
		listView.setAdapter(categoryAdapter);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// The click position is used directly as an index into items, the same list the
				// adapter was built over.
				LinkedHashMap<String, Object> item = items.get(position);
				if (item.get("value") != null) {
					String category = item.get("value").toString();
					onCategorySelected(category);
				}

			}
		});

		loadingView.setOnRetryListener(this);
		// extras is null when the launching intent carries no bundle under "extra".
		extras = getActivity().getIntent().getBundleExtra("extra");

	}

	@Override
	public void onRetry() {
		loadCategories();
	}

	protected abstract void loadCategories();

	protected void handleResponse(ApiResponse apiResponse) {
		JSONObject responseJson = apiResponse.getBody();
		if (apiResponse.getStatusCode() == 200) {
			JSONArray sub_categories;
			try {
				sub_categories = responseJson.getJSONArray("sub_categories");

				for (int i = 0; i < sub_categories.length(); i++) {
					JSONObject childCat = sub_categories.optJSONObject(i);
					if (childCat != null) {
						LinkedHashMap<String, Object> item = new LinkedHashMap<String, Object>();
						String value = childCat.optString("name");
						// Names are cut at the first space, and that space is kept: "12 Parks"
						// becomes " Parks". A name with no space, or one starting with a space
						// (index 0), stays whole.
						int delimIndex = value.indexOf(" ");
						if (delimIndex > 0) {
							value = value.substring(delimIndex);
						}
						// Because the leading space is kept, the exclusion compares against "
						// Heritage Tree" with its space. Only names whose remainder from the first
						// space is exactly that are skipped.
						if (!value.equals(" Heritage Tree")) {
							item.put("value", value);
							item.put("icon_url", childCat.optString("icon_url"));
							items.add(item);

						}

					}
				}

				// Notified once after the loop, so the adapter redraws all appended rows together.
				categoryAdapter.notifyDataSetChanged();
			} catch (JSONException e) {
				loadingView.showUnknownError();
				e.printStackTrace();
			}
		} else {
			// A non-200 body is read for a "message" field. If that field is absent, getString
			// throws and the generic error is shown instead.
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

	public class CategoryLoadTask extends HttpRequestTask {

		@Override
		protected void onPreExecute() {
			AppUtils.showLoading(loadingView);
		}

		@Override
		protected void onResponse(ApiResponse apiResponse) {
			// The spinner is hidden before the null check, so a network failure leaves only the
			// error state visible.
			AppUtils.hideLoading(loadingView);
			if (apiResponse != null) {
				handleResponse(apiResponse);
			} else {
				loadingView.showNetworkError();
			}
		}

	}

}
