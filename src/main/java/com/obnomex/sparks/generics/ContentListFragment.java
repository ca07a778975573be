/*
 * Base for content lists loaded over HTTP, with parsing and reloading left to subclasses.
 * ContentListFragment's ContentLoadTask first takes the UI out of its loading state, restores the
 * optional footer prompt and tells the optional listener. It then hands a 200 body to the
 * subclass's handleResponse, or shows the server message or an error. The retry button on the
 * loading view calls reload.
 */
package com.obnomex.sparks.generics;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.obnomex.customviews.LoadingCompound;
import com.obnomex.customviews.ShowMoreLayout;
import com.obnomex.helpers.ActivityHandler;
import com.obnomex.helpers.AppUtils;
import com.obnomex.helpers.HttpRequestTask;
import com.obnomex.sparks.R;
import com.obnomex.sparks.models.ApiResponse;

import org.json.JSONException;
import org.json.JSONObject;

import roboguice.inject.InjectView;

public abstract class ContentListFragment extends TiltSensorFragment {

	@InjectView(R.id.listViewContent)
	protected ListView listView;
	@InjectView(R.id.loadingCompoundContents)
	protected LoadingCompound loadingView;
	/**
	 * Assigned, if at all, outside this class; onResponse shows its prompt only when it is
	 * non-null.
	 */
	protected ShowMoreLayout progressView;
	/**
	 * Optional callback told when any response arrives, whether it succeeded or failed.
	 */
	protected ActivityHandler loadListener;

	public abstract void handleResponse(JSONObject response);
	public abstract int getItemCount();

	public void setLoadListener(ActivityHandler loadListener) {
		this.loadListener = loadListener;
	}

	public class ContentLoadTask extends HttpRequestTask {

		/**
		 * Empty: starting a request changes no UI here.
		 */
		@Override
		protected void onPreExecute() {
		}

		@Override
		protected void onResponse(ApiResponse apiResponse) {
			// These three steps run before the result is inspected, so the UI leaves its loading
			// state even on a network failure or an error status.
			AppUtils.hideLoading(loadingView);
			if (progressView != null) {
				progressView.showPrompt();
			}
			if (loadListener != null) {
				loadListener.onLoadFinished();
			}
			if (apiResponse != null) {
				JSONObject response = apiResponse.getBody();
				if (apiResponse.getStatusCode() == 200) {
					// Qualified with ContentListFragment.this, so the call goes to the fragment's
					// abstract method.
					ContentListFragment.this.handleResponse(response);
	
				} else {
					String errorMessage;
					try {
						// A non-200 body without a "message" field makes getString throw, and the
						// generic error is shown.
						errorMessage = response.getString("message");
						loadingView.showMessage(null, errorMessage);
					} catch (JSONException e) {
						loadingView.showUnknownError();
						e.printStackTrace();
					}
				}
			} else {
				loadingView.showNetworkError();
			}
		}
	}

	public abstract void reload();

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.fragment_list_generic_2, null);
		return rootView;
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

		loadingView
				.setOnRetryListener(new LoadingCompound.OnRetryListener() {

					@Override
					public void onRetry() {
						reload();
					}
				});
	}

}
