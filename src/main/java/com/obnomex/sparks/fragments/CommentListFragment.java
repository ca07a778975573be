/*
 * Shows a paged list of entries fetched from the comments URL for one group id, and lets the user
 * report or delete single entries. loadComments requests the current page and page size, and
 * LoadCommentsTask appends the parsed results to the comments list that the adapter shares. When
 * the server's total is reached, the task switches the footer to its no-more-results state.
 * Tapping the footer loads the next page. reload, which the loading view's start listener and a
 * successful delete also trigger, rewinds to page 1 and clears the list before fetching. Report
 * and delete each run a task that shows a cancellable progress dialog until its response arrives.
 */
package com.obnomex.sparks.fragments;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.obnomex.customviews.LoadingCompound;
import com.obnomex.customviews.ShowMoreLayout;
import com.obnomex.helpers.AppUtils;
import com.obnomex.helpers.HttpRequestTask;
import com.obnomex.helpers.JsonParser;
import com.obnomex.sparks.R;
import com.obnomex.sparks.adapters.InterestGroupCommentAdapter;
import com.obnomex.sparks.generics.BaseFragment;
import com.obnomex.sparks.models.ApiResponse;
import com.obnomex.sparks.models.Offer;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import roboguice.inject.InjectResource;
import roboguice.inject.InjectView;

public class CommentListFragment extends BaseFragment {
    @InjectView(R.id.listViewContent)
    private ListView listView;

    @InjectView(R.id.loadingCompoundContents)
    private LoadingCompound loadingView;

    @InjectResource(android.R.drawable.divider_horizontal_bright)
    private Drawable divider;

    @InjectResource(R.string.sparksReportReviewSuccess)
    private String reportSuccessMsg;

    @InjectResource(R.string.sparksComment)
    private String commentLabel;

    @InjectResource(R.string.sparksIsDeleted)
    private String deletedMsg;

    @InjectResource(R.string.sparksLoading)
    private String loadingMsg;

    /**
     * Read from the "id" argument in onViewCreated; onResume only loads when it is positive, so a
     * fragment created without arguments stays empty.
     */
    private int groupId;
    private InterestGroupCommentAdapter adapter;
    private ShowMoreLayout footerView;
    /**
     * Set once the loaded count reaches the server total; saved under the key "limit" and restored
     * in onViewCreated, so the footer keeps its no-more-results state after recreation.
     */
    private boolean hasReachedEnd;

    /**
     * These hold the latest report and delete tasks so onDestroy can cancel them; starting another
     * report or delete replaces the reference.
     */
    private ReportCommentTask reportTask;
    private DeleteCommentTask deleteTask;

    /**
     * The adapter is built over this same list instance, so every change here needs
     * notifyDataSetChanged to appear.
     */
    private ArrayList<Offer> comments = new ArrayList<>();
    /**
     * 1-based page number sent as "page"; it is advanced only after a 200 response parses, so a
     * failed request retries the same page. After two successful loads it is 3.
     */
    private int page = 1;
    private int pageSize = 10;

    private void loadComments() {
        LoadCommentsTask loadTask = new LoadCommentsTask();
        // The group id is appended straight to the URL base, so id 42 gives the base followed by
        // 42.
        loadTask.setUrl(appHelper.getCommentsUrl() + groupId);
        String pageParam = String.valueOf(page);
        String pageSizeParam = String.valueOf(pageSize);
        loadTask.addQueryParam("page", pageParam);
        loadTask.addQueryParam("limit", pageSizeParam);
        AppUtils.prepareRequest(loadTask, getActivity(), appInfo);
        loadTask.start2();
    }

    public void reload() {
        AppUtils.showLoading(loadingView);
        // Rewinding to page 1 and clearing first makes the first page replace the old entries
        // instead of appending to them.
        page = 1;
        comments.clear();
        loadComments();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_list_generic_2, container, false);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if(reportTask != null){
            reportTask.cancel(true);
        }
        if(deleteTask != null){
            deleteTask.cancel(true);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Loads only when a group id is known and nothing is loaded yet, so returning to the
        // fragment keeps the current list rather than fetching page 1 again.
        if(groupId > 0 && comments.isEmpty()){
            loadComments();
        }
        else{
            AppUtils.hideLoading(loadingView);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putBoolean("limit", hasReachedEnd);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        Bundle b = getArguments();
        if(b != null){
            groupId = b.getInt("id");
        }
        footerView = new ShowMoreLayout(getActivity());
        footerView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The isLoading guard stops repeated taps from sending several requests for the
                // same page.
                if(!footerView.isLoading()){
                    footerView.showLoading();
                    loadComments();
                }
            }
        });

        if(savedInstanceState != null){
            hasReachedEnd = savedInstanceState.getBoolean("limit");
        }

        // After restoring hasReachedEnd, the fresh footer is put straight into its final state.
        if(hasReachedEnd){
            footerView.showNoMoreResults();
        }

        loadingView.setOnStartLoadingListener(new LoadingCompound.OnStartLoadingListener() {
            @Override
            public void onStartLoading() {
                reload();
            }
        });
        // The adapter reads from comments directly; the listener below starts a report or delete
        // task for the tapped entry.
        adapter = new InterestGroupCommentAdapter(getActivity(), R.id.textViewIGroupCommentName, comments, listView);
        adapter.setListener(new InterestGroupCommentAdapter.CommentListener() {
            @Override
            public void onReport(Offer comment) {
                reportTask = new ReportCommentTask();
                reportTask.setUrl(appHelper.getReportCommentUrl(comment.getId()));
                AppUtils.prepareRequest(reportTask, getActivity(), appInfo);
                reportTask.start2();
            }

            @Override
            public void onDelete(Offer comment) {
                deleteTask = new DeleteCommentTask();
                deleteTask.setUrl(appHelper.getDeleteCommentUrl(comment.getId()));
                AppUtils.prepareRequest(deleteTask, getActivity(), appInfo);
                deleteTask.start2();
            }
        });
        // The footer is added before setAdapter, which older ListView versions require.
        listView.addFooterView(footerView);
        listView.setAdapter(adapter);
        listView.setDivider(divider);
    }

    /**
     * Deletes one entry; on a 200 it shows the label and deleted message joined by a space, then
     * reloads from page 1 so the list reflects the deletion.
     */
    private class DeleteCommentTask extends HttpRequestTask {
        ProgressDialog dialog;

        @Override
        protected void onResponse(ApiResponse apiResponse) {
            dialog.dismiss();
            if(apiResponse != null){
                if(apiResponse.getStatusCode() == 200){
                    String msg = commentLabel + " " + deletedMsg;
                    AppUtils.showAlert(getActivity(), null, msg);
                    reload();
                }
                else{
                    AppUtils.showUnknownError(getActivity());
                }
            }
            else{
                AppUtils.showNetworkError(getActivity());
            }
        }

        @Override
        protected void onPostExecute(Object o) {
            // The result is expected to be an ApiResponse, or null when the network fails.
            // onResponse treats null as a network error.
            onResponse((ApiResponse) o);
        }

        /**
         * The dialog created here is dismissed in onResponse, so onResponse relies on this having
         * run first; cancelling the dialog cancels the task.
         */
        @Override
        protected void onPreExecute() {
            dialog = new ProgressDialog(getActivity());
            dialog.setMessage(loadingMsg);
            dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    cancel(true);
                }
            });
            dialog.show();
        }
    }

    /**
     * Same dialog and error flow as the delete task, but success only shows the report message and
     * leaves the list as it is.
     */
    private class ReportCommentTask extends HttpRequestTask {
        ProgressDialog dialog;

        @Override
        protected void onResponse(ApiResponse apiResponse) {
            dialog.dismiss();
            if(apiResponse != null){
                if(apiResponse.getStatusCode() == 200){
                    AppUtils.showAlert(getActivity(), null, reportSuccessMsg);
                }
                else{
                    AppUtils.showUnknownError(getActivity());
                }
            }
            else{
                AppUtils.showNetworkError(getActivity());
            }
        }

        @Override
        protected void onPostExecute(Object o) {
            onResponse((ApiResponse) o);
        }

        @Override
        protected void onPreExecute() {
            dialog = new ProgressDialog(getActivity());
            dialog.setMessage(loadingMsg);
            dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    cancel(true);
                }
            });
            dialog.show();
        }
    }

    /**
     * Page load with no progress dialog; progress shows through the loading view and the footer
     * instead.
     */
    private class LoadCommentsTask extends HttpRequestTask {
        @Override
        protected void onResponse(ApiResponse apiResponse) {
            // Both indicators are reset before the outcome is handled, so the footer returns to
            // its prompt even on errors.
            AppUtils.hideLoading(loadingView);
            footerView.showPrompt();
            if(apiResponse != null){
                JSONObject body = apiResponse.getBody();
                if(apiResponse.getStatusCode() == 200){
                    try {
                        int total = body.getInt("total");
                        JSONArray jsonArray = body.getJSONArray("results");
                        for(int x=0; x < jsonArray.length(); x++){
                            JSONObject object = jsonArray.getJSONObject(x);
                            // Entries that parse to null are skipped and not counted in
                            // comments.size().
                            Offer offer = JsonParser.parseProfile(object);
                            if(offer != null){
                                comments.add(offer);
                            }
                        }
                        page++;
                        adapter.notifyDataSetChanged();
                        // With total 25 and page size 10, the third load brings the list to 25,
                        // and 25 <= 25 marks the end.
                        if(total <= comments.size()){
                            footerView.showNoMoreResults();
                            hasReachedEnd = true;
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
                else{
                    // For a non-200 status the body's "message" is shown in the loading view, and
                    // the unknown-error state is shown when that key is missing.
                    try {
                        String message = body.getString("message");
                        loadingView.showMessage(null, message);
                    } catch (JSONException e) {
                        loadingView.showUnknownError();
                        e.printStackTrace();
                    }
                }
            }
            else{
                // A null response stands for a network failure.
                loadingView.showNetworkError();
            }
        }

        @Override
        protected void onPostExecute(Object o) {
            onResponse((ApiResponse) o);
        }

        @Override
        protected void onPreExecute() {}
    }
}
