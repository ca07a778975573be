/*
 * Lists pending interest group requests and lets the user accept or ignore each one.
 * RequestListTask loads the requests into the requests list behind InterestGroupRequestAdapter.
 * The adapter reports each accept or ignore through requestListener, which starts a
 * RespondRequestTask aimed at the accept or decline URL for that request. On success the request
 * is removed from the list; when none remain, an alert is shown, and dismissing it leaves the
 * screen through onBackPressed. The loading view's start-loading callback, and onResume while the
 * list is empty, both trigger a fresh load.
 */
package com.obnomex.sparks.activities;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Bundle;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.obnomex.customviews.LoadingCompound;
import com.obnomex.helpers.AppUtils;
import com.obnomex.helpers.HttpRequestTask;
import com.obnomex.sparks.R;
import com.obnomex.sparks.adapters.InterestGroupRequestAdapter;
import com.obnomex.sparks.generics.BitmapCacheActivity;
import com.obnomex.sparks.models.ApiResponse;
import com.obnomex.sparks.models.Coupon;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import roboguice.inject.InjectResource;
import roboguice.inject.InjectView;

/**
 * Activity that is used to show and manage interest group requests from other users.
 */
public class InterestGroupRequestListingActivity extends BitmapCacheActivity {
    @InjectView(R.id.loadingCompoundContents) private LoadingCompound loadingCompound;
    @InjectView(R.id.fragmentListGenericContainer2) private LinearLayout container;
    @InjectView(R.id.listViewContent) private ListView listView;
    @InjectResource(R.string.sparksRequestDeclined) private String declinedMessage;
    @InjectResource(R.string.sparksRequestAccepted) private String acceptedMessage;
    @InjectResource(R.string.sparksLoading) private String loadingMessage;
    @InjectResource(R.string.sparksNoMoreIGroupRequest) private String noMoreRequestsMessage;

    private InterestGroupRequestAdapter adapter;
    /**
     * Holds only the most recent answer task; each confirm or ignore replaces it with a new one.
     */
    private RespondRequestTask responseTask;
    /**
     * Backs the adapter. Entries are removed one by one as they are answered, and the list is
     * cleared before each reload started from the loading view.
     */
    private ArrayList<Coupon> requests = new ArrayList<Coupon>();

    /**
     * The two callbacks differ only in the URL and in the message shown on success. The group is
     * kept on the task so that its row can be removed once the server accepts the answer.
     */
    private InterestGroupRequestAdapter.RequestListener requestListener = new InterestGroupRequestAdapter.RequestListener() {
        @Override
        public void onIgnore(Coupon group) {
            responseTask = new RespondRequestTask();
            responseTask.setUrl(appHelper.getDeclineRequestUrl(group.getId()));
            AppUtils.prepareRequest(responseTask, self(), appInfo);
            responseTask.setMessage(declinedMessage);
            responseTask.setRequest(group);
            responseTask.start2();
        }

        @Override
        public void onConfirm(Coupon group) {
            responseTask = new RespondRequestTask();
            responseTask.setUrl(appHelper.getAcceptRequestUrl(group.getId()));
            AppUtils.prepareRequest(responseTask, self(), appInfo);
            responseTask.setMessage(acceptedMessage);
            responseTask.setRequest(group);
            responseTask.start2();
        }
    };

    private void removeRequest(Coupon group) {
        // List.remove compares with equals and returns false when the request is no longer
        // present; in that case nothing changes and no alert is shown.
        if (requests.remove(group)) {
            adapter.notifyDataSetChanged();
            // Only reaching zero here, after a removal, triggers the final alert; an empty first
            // load never takes this path.
            if (requests.size() == 0) {
                AppUtils.showAlert(self(), null, noMoreRequestsMessage)
                        .setOnDismissListener(new DialogInterface.OnDismissListener() {
                            @Override
                            public void onDismiss(DialogInterface dialog) {
                                // onBackPressed runs when the user dismisses the alert, not when
                                // it appears.
                                onBackPressed();
                            }
                        });
            }
        }
    }

    protected void loadRequests() {
        RequestListTask task = new RequestListTask();
        task.setUrl(appHelper.getInterestGroupRequestsUrl());
        AppUtils.prepareRequest(task, self(), appInfo);
        task.start2();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.fragment_list_generic_2);
        container.setBackgroundColor(Color.WHITE);
        adapter = new InterestGroupRequestAdapter(self(), R.id.textViewIGroupNameListing, requests, listView);
        adapter.setListener(requestListener);
        listView.setAdapter(adapter);
        loadingCompound.setOnStartLoadingListener(new LoadingCompound.OnStartLoadingListener() {
            @Override
            public void onStartLoading() {
                // The list is cleared first so the response does not append duplicates to stale
                // entries.
                requests.clear();
                loadRequests();
            }
        });
    }

    @Override
    public void onResume() {
        super.onResume();
        // An empty list, including after a load that returned nothing, triggers a new load on
        // every resume.
        if (requests.isEmpty()) {
            loadRequests();
        }
    }

    /**
     * Async task that is used to show list of user interest group requests.
     */
    private class RequestListTask extends HttpRequestTask {
        @Override
        protected void onPreExecute() {
        }

        @Override
        protected void onPostExecute(Object o) {
            onResponse((ApiResponse)o);
        }

        @Override
        protected void onResponse(ApiResponse response) {
            AppUtils.hideLoading(loadingCompound);
            if (response != null) {
                JSONObject body = response.getBody();
                if (response.getStatusCode() == 200) {
                    try {
                        JSONArray results = body.getJSONArray("results");
                        for (int i=0; i<results.length(); i++) {
                            JSONObject resultObject = results.getJSONObject(i);
                            // Each entry is parsed in its own try, so one malformed entry is
                            // skipped without dropping the others; the outer catch handles only a
                            // missing or invalid results array.
                            try {
                                int id = resultObject.getInt("id");
                                String name = resultObject.getString("interest_name");
                                JSONObject ownerObject = resultObject.getJSONObject("interest_owner");
                                String owner = ownerObject.getString("first_name");
                                // Only id and name are taken from the entry; the three numeric
                                // arguments are passed as 0, and the owner's first name is stored
                                // through setEmail.
                                Coupon group = new Coupon(id, name,0, 0, 0);
                                group.setEmail(owner);
                                requests.add(group);
                            } catch (JSONException e1) {
                                e1.printStackTrace();
                            }
                        }
                        adapter.notifyDataSetChanged();
                    } catch (JSONException e) {
                        loadingCompound.showUnknownError();
                        e.printStackTrace();
                    }
                } else {
                    try {
                        String message = body.getString("message");
                        loadingCompound.showMessage(null, message);
                    } catch (JSONException e) {
                        e.printStackTrace();
                        loadingCompound.showUnknownError();
                    }
                }
            } else {
                loadingCompound.showNetworkError();
            }
        }
    }

    /**
     *  Async task that is used to submit whether user wants to accept or ignore a request.
     */
    private class RespondRequestTask extends HttpRequestTask {
        /**
         * request and message must be set before start2, since onResponse reads them.
         */
        private ProgressDialog progressDialog;
        private Coupon request;
        private String message;

        public void setRequest(Coupon request) {
            this.request = request;
        }

        @Override
        protected void onPreExecute() {
            progressDialog = new ProgressDialog(self());
            progressDialog.setCancelable(false);
            progressDialog.setMessage(loadingMessage);
            progressDialog.show();
        }

        @Override
        protected void onPostExecute(Object o) {
            onResponse((ApiResponse)o);
        }

        @Override
        protected void onResponse(ApiResponse response) {
            // The dialog is dismissed before any result handling, so it never stays over an alert.
            progressDialog.dismiss();
            if (response != null) {
                JSONObject body = response.getBody();
                if (response.getStatusCode() == 200) {
                    // On success the row is removed first, which may itself show the "no more
                    // requests" alert, and then the accept or decline message is shown, so
                    // answering the last request shows both alerts.
                    removeRequest(request);
                    AppUtils.showAlert(self(), null, message);
                } else {
                    try {
                        // Error responses are expected to carry a "message" field; if it is
                        // absent, the network error alert is shown instead.
                        String errorMessage = body.getString("message");
                        AppUtils.showAlert(self(), null, errorMessage);
                    } catch (JSONException e) {
                        AppUtils.showNetworkError(self());
                        e.printStackTrace();
                    }
                }
            } else {
                AppUtils.showNetworkError(self());
            }
        }

        public void setMessage(String message) {
            this.message = message;
        }
    }
}
