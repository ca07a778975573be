/*
 * Shows the reviews of one must-try in pages and lets the user report a review. The reviews list
 * is shared with the adapter: ReviewPageTask appends each page to it, advances page and compares
 * its size with totalCount to decide whether the footer offers more. A caller may pass the first
 * page in an "extra" bundle, holding "total" and a parcelable "list"; onCreate then shows it and
 * the next request asks for page 2. Without that bundle, onResume loads page 1 because the list is
 * empty. Reports go through ReportTask, which shows a cancelable progress dialog while the request
 * runs.
 */
package com.obnomex.sparks.activities;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.widget.ListView;

import com.obnomex.customviews.AdsControlLayout;
import com.obnomex.customviews.LoadingCompound;
import com.obnomex.customviews.ShowMoreLayout;
import com.obnomex.helpers.JsonParser;
import com.obnomex.helpers.HttpRequestTask;
import com.obnomex.helpers.AppUtils;
import com.obnomex.sparks.R;
import com.obnomex.sparks.adapters.ReviewListAdapter;
import com.obnomex.sparks.generics.TrackedActivity;
import com.obnomex.sparks.models.ApiResponse;
import com.obnomex.sparks.models.Comment;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import roboguice.inject.InjectResource;
import roboguice.inject.InjectView;

public class MustTryReviewListingActivity extends TrackedActivity {
	
	@InjectView (R.id.loadingCompoundGenericListing) private LoadingCompound loadingView;
	@InjectView (R.id.AdsControlGenericListing) private AdsControlLayout adsLayout;
	@InjectView(R.id.listViewGenericListing) private ListView listView;	
	@InjectResource(R.string.sparksLoading) private String loadingText;
	@InjectResource(R.string.sparksReportReviewSuccess) private String reportSuccessText;
	private ShowMoreLayout footerView;
	private ReviewListAdapter adapter;
	private ReviewPageTask pageTask;
	private ReportTask reportTask;
	/**
	 * Read from the "id" extra, defaulting to 0. It builds both the reviews URL and the report
	 * URL.
	 */
	private int mustTryId;
	private int page=1;
	private int limit=10;
	/**
	 * Set from the server's "total" on each page, or from the extra bundle.
	 */
	private int totalCount;
	/**
	 * The same list instance is handed to the adapter. It must be changed in place and followed by
	 * notifyDataSetChanged, never reassigned.
	 */
	private ArrayList<Comment> reviews = new ArrayList<Comment>();
	
	/**
	 * reviews counts only parsed comments. Example: total 10 with 10 reviews loaded shows no more
	 * results. If one entry failed to parse, the size stays at 9 and the footer keeps its prompt.
	 */
	private void checkHasMore() {
		if(reviews.size()>=totalCount)
			footerView.showNoMoreResults();
	}
	

	/**
	 * The list is cleared and the adapter notified before the reload, so stale rows disappear at
	 * once.
	 */
	protected void reload() {
		reviews.clear();
		adapter.notifyDataSetChanged();
		page=1;
		loadPage();
	}
	
	protected void loadPage() {
		pageTask = new ReviewPageTask();
		pageTask.setUrl(appHelper.getMustTryReviewsUrl(mustTryId));
		pageTask.addQueryParam("page",String.valueOf(page));
		pageTask.addQueryParam("limit", String.valueOf(limit));
		AppUtils.prepareRequest(pageTask, self(), appInfo);
		pageTask.start2();
		
		
	}
	private class ReviewPageTask extends HttpRequestTask {
		@Override
		protected void onPostExecute(Object result) {
			onResponse((ApiResponse) result);
		}

		@Override
		protected void onPreExecute() {
			
		}
		@Override
		protected void onResponse(ApiResponse response) {
			AppUtils.hideLoading(loadingView);
			footerView.showPrompt();
			if(response!=null) {
				JSONObject responseBody = response.getBody();
				if(response.getStatusCode() == 200) {
					try {
						totalCount = responseBody.getInt("total");
						JSONArray array = responseBody.getJSONArray("results");
						for(int x=0;x<array.length();x++) {							
							Comment comment = JsonParser.parseComment(array.getJSONObject(x));
							if(comment != null) {
								reviews.add(comment);
							}
						}
						// page advances only after a 200 response whose body parsed.
						page+=1;
						adapter.notifyDataSetChanged();
						checkHasMore();
					}catch(JSONException e) {
						loadingView.showUnknownError();
						e.printStackTrace();
					}
				}else {
					try {
						String message = responseBody.getString("message");
						loadingView.showMessage(null,message);
					}catch(JSONException e) {
						loadingView.showUnknownError();
						e.printStackTrace();
					}
				}
			}else{
				loadingView.showNetworkError();
			}
		}
	}


	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_generic_listing);
		AppUtils.hideAds(adsLayout);
		footerView = new ShowMoreLayout(this);
		footerView.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if(!footerView.isLoading()){
					footerView.showLoading();
					loadPage();
				}
			}
			
		});
		// The footer is added before setAdapter, because ListView on older Android versions
		// requires that order.
		listView.addFooterView(footerView);
		loadingView.setOnRetryListener(new LoadingCompound.OnRetryListener() {

			@Override
			public void onRetry() {
				reload();
			}
			
		});		
		adapter = new ReviewListAdapter(this, R.layout.cell_review,
				reviews,reviewListener);
		listView.setAdapter(adapter);
		// A preloaded list counts as page 1, so page++ makes the first footer request ask for page
		// 2. The loading view is hidden because nothing is fetched. The bundle must contain
		// "list", since addAll on a null list throws.
		if(getIntent().getBundleExtra("extra")!=null){
			AppUtils.hideLoading(loadingView);
			Bundle bundle = getIntent().getBundleExtra("extra");
			totalCount = bundle.getInt("total");
			ArrayList<Comment> list = bundle.getParcelableArrayList("list");
			reviews.addAll(list);
			page++;
			adapter.notifyDataSetChanged();
			checkHasMore();
		}else{
			reviews.clear();
		}
		// mustTryId is read last, which still comes before any request starts in onResume.
		mustTryId = getIntent().getIntExtra("id", 0);
	}
	
	/**
	 * As a field initializer, this listener is assigned during construction, so it is already set
	 * when onCreate passes it to the adapter.
	 */
	private ReviewListAdapter.ReviewListener reviewListener = new ReviewListAdapter.ReviewListener() {
		@Override
		public void onReport(Comment comment) {
			ReportTask report = new ReportTask();
			report.setUrl(appHelper.getReportMustTryReviewUrl(mustTryId,comment.getId()));
			report.setMethod("POST");
			// The report sends an empty message with a fixed subject. Only the latest report task
			// is kept in reportTask for cancellation in onDestroy.
			report.addPostParam("message", "");
			report.addPostParam("subject", "Report Must Try Review");
			report.addPostParam(appInfoHelper.getDeviceIdKey(),AppUtils.getDeviceId(self()));
			AppUtils.prepareRequest(report, self(), appInfo);
			reportTask = report;
			report.start2();
		}
	};
	
	private class ReportTask extends HttpRequestTask {
		ProgressDialog progressDialog;

		@Override
		protected void onPostExecute(Object result) {
			onResponse((ApiResponse) result);
		}

		@Override
		protected void onPreExecute() {
			progressDialog = new ProgressDialog(
					MustTryReviewListingActivity.this);
			progressDialog.setMessage(loadingText);
			progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

				@Override
				public void onCancel(DialogInterface arg0) {
					// Cancelling the progress dialog also cancels the report request.
					cancel(true);
				}
				
			});
			progressDialog.show();
		}	
		@Override
		protected void onResponse(ApiResponse response) {
			progressDialog.dismiss();
			if(response!=null) {
				if(response.getStatusCode() == 200) {
					AppUtils.showAlert(self(), null, reportSuccessText);
				}else {
					AppUtils.showServerError(self());
				}
			}else{
				AppUtils.showNetworkError(self());
			}
		}
		

	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		if(pageTask != null)
			pageTask.cancel(true);
		if(reportTask != null) {
			reportTask.cancel(true);
			// The progress dialog is dismissed as well, so it does not outlive the activity.
			if(reportTask.progressDialog != null)
				reportTask.progressDialog.dismiss();
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Loads page 1 only when nothing is shown yet, whether the list was never preloaded or the
		// reload emptied it.
		if(reviews.isEmpty())
			loadPage();
	}


	
	@Override
	public void onStart(){
		super.onStart();
		AppUtils.trackScreen(this, "Must Try Comment");
	}
}
