/*
 * Base for reward lists loaded over HTTP. onViewCreated builds the adapter over rewards, passes
 * the list view to onListReady, wires retry and calls loadInitialRewards. onResume then calls
 * loadRewards whenever rewards is empty. RewardLoadTask passes non-null responses to
 * handleResponse, which appends parsed rewards and refreshes the adapter. retry clears the list
 * before loading again.
 */
package com.obnomex.sparks.generics;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.obnomex.customviews.LoadingCompound;
import com.obnomex.helpers.AppUtils;
import com.obnomex.helpers.HttpRequestTask;
import com.obnomex.helpers.JsonParser;
import com.obnomex.sparks.R;
import com.obnomex.sparks.adapters.RewardListAdapter;
import com.obnomex.sparks.models.ApiResponse;
import com.obnomex.sparks.models.Reward2;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import roboguice.inject.InjectView;

public abstract class RewardListFragment extends BaseFragment {

	/**
	 * Shared by the adapter, handleResponse and retry. Entries are only appended, until retry
	 * clears the list.
	 */
	protected ArrayList<Reward2> rewards = new ArrayList<Reward2>();
	@InjectView(R.id.listViewContent)
	protected ListView listView;
	private RewardListAdapter adapter;
	@InjectView(R.id.loadingCompoundContents)
	private LoadingCompound loadingView;
	


	public class RewardLoadTask extends HttpRequestTask {

		@Override
		protected void onPreExecute() {

		}

		@Override
		protected void onResponse(ApiResponse apiResponse) {
			// The loading view is hidden only for a non-null response; a null response shows the
			// network error instead.
			if (apiResponse != null) {
				AppUtils.hideLoading(loadingView);
				handleResponse(apiResponse);
			} else {
				loadingView.showNetworkError();
			}
		};

	}

	public void handleResponse(ApiResponse apiResponse) {
		JSONObject responseJson = apiResponse.getBody();
		if (apiResponse.getStatusCode() == 200) {
			JSONArray campaigns;
			try {
				campaigns = responseJson.getJSONArray("results");

				for (int i = 0; i < campaigns.length(); i++) {
					Reward2 reward = JsonParser
							.parseReward(campaigns.getJSONObject(i));
					if (reward != null) {
						rewards.add(reward);
					}

				}
				adapter.notifyDataSetChanged();
			} catch (JSONException e) {
				loadingView.showUnknownError();
				e.printStackTrace();
			}
		} else {
			String errorMessage;
			try {
				errorMessage = responseJson.getString("message");
				// A non-200 body without a "message" field makes getString throw, and the generic
				// error is shown.
				loadingView.showMessage(null, errorMessage);

			} catch (JSONException e) {
				loadingView.showUnknownError();
				e.printStackTrace();
			}
		}
	};

	protected abstract void loadInitialRewards();
	
	protected abstract void loadRewards();
	
	/**
	 * Called with the list after the adapter is created and before setAdapter; empty by default.
	 */
	protected void onListReady(ListView listView){
		
	}
	
	

	/**
	 * Clears rewards and notifies the adapter before reloading, so old rows are dropped and
	 * loadRewards fills an empty list.
	 */
	public void retry() {
		loadingView.showRetryView();
		rewards.clear();
		adapter.notifyDataSetChanged();
		loadRewards();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// Inflated with attachToRoot false, since the fragment framework attaches the returned
		// view itself.
		View rootView = inflater.inflate(R.layout.fragment_list_generic_2,
				container, false);

		return rootView;
	};

	@Override
	public void onResume() {
		super.onResume();

		// onViewCreated runs loadInitialRewards before this, so if rewards is still empty here,
		// loadRewards runs as well.
		if (rewards.size() == 0) {

			loadRewards();

		} else {
			AppUtils.hideLoading(loadingView);
		}

	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

		// setup adapter
		adapter = new RewardListAdapter(getActivity(), R.layout.cell_reward,
				rewards, listView);
		
		onListReady(listView);
		
		listView.setAdapter(adapter);

		loadingView.setOnRetryListener(new LoadingCompound.OnRetryListener() {

			@Override
			public void onRetry() {
				retry();

			}
		});

		loadInitialRewards();

	}

}
