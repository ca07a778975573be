/*
 * Shows a help screen for one reward type: header and help text come from four abstract hooks, and
 * a list is filled from a rewards request. onViewCreated binds the adapter to the shared rewards
 * list. onResume starts a load only while that list is empty. HelpLoadTask passes the response to
 * handleRewards, which appends the parsed entries and refreshes the adapter.
 */
package com.obnomex.sparks.generics;

import android.content.res.Resources;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.google.inject.Inject;
import com.obnomex.customviews.LoadingCompound;
import com.obnomex.helpers.AppUtils;
import com.obnomex.helpers.HttpRequestTask;
import com.obnomex.helpers.JsonParser;
import com.obnomex.sparks.R;
import com.obnomex.sparks.adapters.VoucherRewardListAdapter;
import com.obnomex.sparks.models.ApiResponse;
import com.obnomex.sparks.models.Reward2;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import roboguice.inject.InjectResource;
import roboguice.inject.InjectView;

@SuppressWarnings("ConstantConditions")
public abstract class RewardHelpFragment extends BaseFragment
{
	@Inject protected Resources resources;
	private @InjectView(R.id.loadingCompoundHelp) LoadingCompound loadingView;
	private @InjectView(R.id.listViewHelp) ListView listView;
	private @InjectView(R.id.textViewHeaderHelp) TextView headerView;
	private @InjectView(R.id.textViewHeaderHelp2) TextView subHeaderView;
	private @InjectView(R.id.textViewHelpWhat) TextView helpWhatView;

	private @InjectResource(R.string.sparksWhatAre) String whatAreLabel;
	private @InjectResource(R.string.sparksHowToEarn) String howToEarnLabel;


	/**
	 * Shared with the adapter; the code here only appends to it, and onResume fetches only while
	 * it is empty.
	 */
	protected ArrayList<Reward2> rewards = new ArrayList<>();


	protected abstract String getSubjectName();
	protected abstract String getHelpText();
	protected abstract String getEarnName();
	protected abstract String getRewardType();


	private VoucherRewardListAdapter adapter;

	/**
	 * The type query parameter comes from getRewardType; the reply arrives through
	 * HelpLoadTask.onResponse.
	 */
	protected void loadRewards()
	{
		HelpLoadTask loadTask = new HelpLoadTask();
		loadTask.setUrl(appHelper.getRewardsUrl());
		loadTask.addQueryParam("type", getRewardType());
		AppUtils.prepareRequest(loadTask, getActivity(), appInfo);
		loadTask.start2();
	}

	/**
	 * On status 200, each results element is parsed and added unless the parser returns null,
	 * while other statuses show the body's message. A malformed body falls back to the
	 * unknown-error view, and entries added before a bad one stay in the list without a refresh.
	 */
	protected void handleRewards(ApiResponse response)
	{
		JSONObject object = response.getBody();
		if(response.getStatusCode() == 200)
		{
			try
			{
				JSONArray results = object.getJSONArray("results");

				for(int i = 0; i < results.length(); i++)
				{
					Reward2 reward = JsonParser.parseReward(results.getJSONObject(i));
					if(reward != null)
						rewards.add(reward);
				}

				adapter.notifyDataSetChanged();
			}
			catch (JSONException e)
			{
				loadingView.showUnknownError();
				e.printStackTrace();
			}
		}
		else
		{
			try
			{
				String message = object.getString("message");
				loadingView.showMessage(null, message);
			}
			catch (JSONException e)
			{
				loadingView.showUnknownError();
				e.printStackTrace();
			}
		}
	}



	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		return inflater.inflate(R.layout.fragment_reward_help, container, false);
	}


	@Override
	public void onResume()
	{
		super.onResume();
		// Otherwise only the loading overlay is hidden, over the entries already fetched.
		if(rewards.size() == 0) loadRewards();
		else AppUtils.hideLoading(loadingView);
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState)
	{
		super.onViewCreated(view, savedInstanceState);
		// Wrapping the same list lets handleRewards refresh the rows with notifyDataSetChanged
		// alone.
		adapter = new VoucherRewardListAdapter(getActivity(), R.layout.cell_reward, rewards, listView);
		listView.setAdapter(adapter);

		// With label X and subject Y the header reads "X Y?"; the sub-header joins the earn label
		// and getEarnName the same way.
		headerView.setText(whatAreLabel + " " + getSubjectName() + "?");
		subHeaderView.setText(howToEarnLabel + " " + getEarnName() + "?");
		helpWhatView.setText(getHelpText());
	}





	protected class HelpLoadTask extends HttpRequestTask
	{
		public HelpLoadTask(){}

		@Override
		protected void onResponse(ApiResponse response)
		{
			// A null response counts as a network failure; otherwise the overlay is hidden before
			// handleRewards may show a message on it.
			if(response != null)
			{
				AppUtils.hideLoading(loadingView);
				handleRewards(response);
			}
			else
			{
				loadingView.showNetworkError();
			}
		}

		@Override
		protected void onPreExecute(){}

		/**
		 * Routes the task result, cast to ApiResponse, through onResponse.
		 */
		@Override
		protected void onPostExecute(Object response)
		{
			this.onResponse((ApiResponse) response);
		}
	}
}
