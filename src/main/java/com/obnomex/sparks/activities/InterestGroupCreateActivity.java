/*
 * Builds and submits a form that creates an interest group. onCreate wires the image, date, time
 * and submit controls and starts a chain of lookups: categories first, then parks, then PCNs. Each
 * lookup is started by the previous one's success handler, and each puts a prompt entry with id 0
 * at index 0, so spinner position 0 means nothing was chosen. validateForm must pass before
 * submitGroup posts the fields through SubmitGroupTask. The date and time pickers write into one
 * shared calendar, which supplies the date sent to the server. Subclasses can hook in through
 * onSubmitPrepared and onDataLoaded.
 */
package com.obnomex.sparks.activities;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.Spinner;
import android.widget.TimePicker;
import android.widget.ToggleButton;

import com.obnomex.customviews.LoadingCompound;
import com.obnomex.helpers.AppUtils;
import com.obnomex.helpers.HttpRequestTask;
import com.obnomex.helpers.ImageUtils;
import com.obnomex.helpers.SessionManager;
import com.obnomex.sparks.R;
import com.obnomex.sparks.adapters.SpinnerMapAdapter;
import com.obnomex.sparks.generics.SensorActivity;
import com.obnomex.sparks.models.ApiResponse;

import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.LinkedHashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import roboguice.inject.InjectResource;
import roboguice.inject.InjectView;

public class InterestGroupCreateActivity extends SensorActivity {

    @InjectView(R.id.editTextGroupName)
    protected EditText groupNameInput;

    @InjectResource(R.string.sparksName)
    private String nameRequiredMessage;

    @InjectView(R.id.editTextDescription)
    protected EditText descriptionInput;

    @InjectResource(R.string.sparksDescription)
    private String descriptionRequiredMessage;

    @InjectResource(R.string.sparksLoading)
    private String loadingMessage;

    @InjectResource(R.string.sparksCategory)
    private String categoryRequiredMessage;

    @InjectView(R.id.editTextKeywords)
    protected EditText keywordsInput;

    @InjectView(R.id.toggleButtonPrivacy)
    protected ToggleButton privacyToggle;

    @InjectView(R.id.editTextVenue)
    protected EditText venueInput;

    @InjectView(R.id.editTextDate)
    protected EditText dateInput;

    @InjectView(R.id.editTextTime)
    protected EditText timeInput;

    @InjectView(R.id.editTextNotes)
    protected EditText notesInput;

    @InjectView(R.id.spinnerCategory)
    protected Spinner categorySpinner;

    @InjectResource(R.string.sparksSelectCategoryHint)
    private String categoryPrompt;

    @InjectView(R.id.spinnerPark)
    protected Spinner parkSpinner;

    @InjectResource(R.string.sparksSelectParkHint)
    private String parkPrompt;

    @InjectView(R.id.spinnerPCN)
    protected Spinner pcnSpinner;

    @InjectResource(R.string.sparksSelectPCNHint)
    private String pcnPrompt;

    @InjectView(R.id.imageButtonDatePicker)
    private ImageButton datePickerButton;

    @InjectView(R.id.imageButtonUploadImage)
    private ImageButton uploadImageButton;

    @InjectView(R.id.buttonSubmit)
    protected Button submitButton;

    @InjectResource(R.string.sparksSelectPCNorPark)
    private String locationRequiredMessage;

    @InjectResource(R.string.sparksInterestGroupCreateSuccess)
    private String successMessage;

    @InjectView(R.id.loadingCompoundCreate)
    private LoadingCompound loadingView;

    /**
     * Holds the picked image. It is sent as the "image" file part only when it is non-null.
     */
    protected File imageFile;

    /**
     * Shared by the date and time pickers and starting at the current moment. It is saved in
     * onSaveInstanceState and restored in onCreate.
     */
    protected Calendar calendar = Calendar.getInstance();

    /**
     * Each entry holds an "id" and a display "value". After a successful load, index 0 is the
     * prompt entry with id 0. parks and pcns follow the same layout.
     */
    protected ArrayList<LinkedHashMap<String, Object>> categories = new ArrayList<LinkedHashMap<String, Object>>();

    protected ArrayList<LinkedHashMap<String, Object>> parks = new ArrayList<LinkedHashMap<String, Object>>();

    protected ArrayList<LinkedHashMap<String, Object>> pcns = new ArrayList<LinkedHashMap<String, Object>>();

    private SpinnerMapAdapter categoryAdapter;

    private SpinnerMapAdapter parkAdapter;

    private SpinnerMapAdapter pcnAdapter;

    /**
     * Kept only so that onDestroy can cancel a submission that is still running.
     */
    private SubmitGroupTask submitTask;

    private void setupImageUpload() {

        uploadImageButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                AppUtils.openImagePicker(self());
            }
        });
    }

    private void setupSubmitButton() {

        submitButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                if (validateForm()) {
                    submitGroup();
                }
            }
        });
    }

    private void setupDatePicker() {

        dateInput.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Dialog id 1 is mapped to the date picker in onCreateDialog. As a managed dialog,
                // it is created on first use and then reused.
                showDialog(1);
            }
        });

        datePickerButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                showDialog(1);
            }
        });
    }

    private void setupTimePicker() {

        timeInput.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Dialog id 2 is mapped to the time picker in onCreateDialog.
                showDialog(2);
            }
        });
    }

    /**
     * Checks the fields in order and stops at the first failure, showing only that message. Park
     * and PCN are alternatives: choosing either one is enough.
     */
    private boolean validateForm() {

        if (AppUtils.isEmpty(groupNameInput.getText().toString())) {
            AppUtils.showMessage(self(), nameRequiredMessage);
            return false;
        }

        if (AppUtils.isEmpty(descriptionInput.getText().toString())) {
            AppUtils.showMessage(self(), descriptionRequiredMessage);
            return false;
        }

        // Position 0 is the prompt entry inserted by CategoryLoadTask.
        if (categorySpinner.getSelectedItemPosition() == 0) {
            AppUtils.showMessage(self(), categoryRequiredMessage);
            return false;
        }

        if (parkSpinner.getSelectedItemPosition() == 0 && pcnSpinner.getSelectedItemPosition() == 0) {
            AppUtils.showAlert(self(), null, locationRequiredMessage);
            return false;
        }

        return true;
    }

    /**
     * Called after every parameter has been added and prepareRequest has run, just before the task
     * starts, so an override can add or change parameters.
     */
    protected void onSubmitPrepared(SubmitGroupTask task) {

        // Override if needed
    }

    /**
     * Called only when the PCN list loads successfully, which is the last step of the lookup
     * chain.
     */
    protected void onDataLoaded() {

        // Override if needed
    }

    /**
     * Required fields are always sent, and optional ones only when filled in. For example, with
     * park at position 0 and PCN at position 2, only the PCN id goes into the request.
     */
    protected void submitGroup() {

        submitTask = new SubmitGroupTask();

        submitTask.setUrl(appHelper.getCreateInterestGroupUrl());
        submitTask.setMethod("POST");

        submitTask.addPostParam("name", groupNameInput.getText().toString());
        submitTask.addPostParam("desc", descriptionInput.getText().toString());
        // The category id is taken from the "id" entry of the selected map, under a key name
        // supplied by appInfoHelper.
        submitTask.addPostParam(appInfoHelper.getCategoryIdKey(), categoryAdapter
                .getItem(categorySpinner.getSelectedItemPosition()).get("id").toString());
        submitTask.addDoubleParam("latitude", orientationHelper.getLatitude());
        submitTask.addDoubleParam("longitude", orientationHelper.getLongitude());
        submitTask.addPostParam("privacy", privacyToggle.isChecked() ? "1" : "0");

        submitTask.addPostParam(appInfoHelper.getUserIdKey(),
                SessionManager.getInstance(self()).getAccountId());

        if (imageFile != null) {
            submitTask.addFilePart("image", imageFile.getAbsolutePath());
        }

        if (parkSpinner.getSelectedItemPosition() != 0) {
            submitTask.addPostParam(appInfoHelper.getParkIdKey(), parkAdapter.getItem(
                    parkSpinner.getSelectedItemPosition()).get("id").toString());
        }

        if (pcnSpinner.getSelectedItemPosition() != 0) {
            submitTask.addPostParam(appInfoHelper.getPcnIdKey(), pcnAdapter.getItem(
                    pcnSpinner.getSelectedItemPosition()).get("id").toString());
        }

        if (!AppUtils.isEmpty(venueInput.getText().toString())) {
            submitTask.addPostParam("venue", venueInput.getText().toString());
        }

        if (!AppUtils.isEmpty(dateInput.getText().toString())) {

            // The date text only decides whether a date is sent. The value comes from calendar, in
            // "yyyy-MM-dd" form rather than the displayed "dd MMM, yyyy".
            String date = AppUtils.formatDate(calendar.getTime(), "yyyy-MM-dd");
            submitTask.addPostParam("date", date);
        }

        if (!AppUtils.isEmpty(timeInput.getText().toString())) {
            // Unlike the date, the time is sent as the displayed 12-hour text; for example, 14:05
            // is sent as "02:05 PM".
            submitTask.addPostParam("time", timeInput.getText().toString());
        }

        if (!AppUtils.isEmpty(notesInput.getText().toString())) {
            submitTask.addPostParam("notes", notesInput.getText().toString());
        }

        if (!AppUtils.isEmpty(keywordsInput.getText().toString())) {
            submitTask.addPostParam("interest_keywords", keywordsInput.getText().toString());
        }

        // Runs after all parameters are added and before the subclass hook and start.
        AppUtils.prepareRequest(submitTask, self(), appInfo);

        onSubmitPrepared(submitTask);

        submitTask.start2();
    }

    protected void updateDateText() {

        Date date = calendar.getTime();
        dateInput.setText(AppUtils.formatDate(date, "dd MMM, yyyy"));
    }

    protected void updateTimeText() {

        Date date = calendar.getTime();
        timeInput.setText(AppUtils.formatDate(date, "hh:mm a"));
    }

    protected void showSuccessDialog() {

        // Dismissing the success alert closes this screen.
        AppUtils.showAlert(self(), null, successMessage)
                .setOnDismissListener(new DialogInterface.OnDismissListener() {

                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        finish();
                    }
                });
    }

    private TimePickerDialog.OnTimeSetListener timeSetListener = new TimePickerDialog.OnTimeSetListener() {

        @Override
        public void onTimeSet(TimePicker view, int hourOfDay, int minute) {

            // Changes only the hour and minute, so a date picked earlier is kept in the same
            // calendar.
            calendar.set(Calendar.HOUR_OF_DAY, hourOfDay);
            calendar.set(Calendar.MINUTE, minute);

            updateTimeText();
        }
    };

    private DatePickerDialog.OnDateSetListener dateSetListener = new DatePickerDialog.OnDateSetListener() {

        @Override
        public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {

            // monthOfYear is 0-based, which matches Calendar.MONTH.
            calendar.set(Calendar.YEAR, year);
            calendar.set(Calendar.MONTH, monthOfYear);
            calendar.set(Calendar.DAY_OF_MONTH, dayOfMonth);

            updateDateText();
        }
    };

    /**
     * Started by CategoryLoadTask on success, not from onCreate, which keeps the lookups in
     * sequence.
     */
    protected void loadParks() {

        ParkLoadTask task = new ParkLoadTask();

        task.setUrl(appHelper.getParksUrl());
        AppUtils.prepareRequest(task, self(), appInfo);

        task.start2();
    }

    /**
     * Started by ParkLoadTask on success, which makes it the last lookup.
     */
    protected void loadPcns() {

        PcnLoadTask task = new PcnLoadTask();

        task.setUrl(appHelper.getPcnsUrl());
        AppUtils.prepareRequest(task, self(), appInfo);

        task.start2();
    }

    protected void loadCategories() {

        CategoryLoadTask task = new CategoryLoadTask();

        task.setUrl(appHelper.getCategoriesUrl());
        AppUtils.prepareRequest(task, self(), appInfo);

        task.start2();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        switch (requestCode) {
            case 23123:

                // On RESULT_OK, imageFile is replaced with the image read by
                // ImageUtils.getPickedImage. A cancelled result or any other request code leaves
                // imageFile unchanged.
                if (resultCode == RESULT_OK) {
                    imageFile = ImageUtils.getPickedImage(self(), uploadImageButton);
                }
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_interest_group_create);

        setupImageUpload();
        setupDatePicker();
        setupSubmitButton();
        setupTimePicker();
        // Only categories are requested here; parks and PCNs follow through the success handlers.
        loadCategories();

        // Each adapter wraps its list, so the load tasks fill the spinners by adding to the list
        // and calling notifyDataSetChanged.
        categoryAdapter = new SpinnerMapAdapter(self(), android.R.id.text1, categories);
        parkAdapter = new SpinnerMapAdapter(self(), android.R.id.text1, parks);
        pcnAdapter = new SpinnerMapAdapter(self(), android.R.id.text1, pcns);

        categorySpinner.setAdapter(categoryAdapter);
        parkSpinner.setAdapter(parkAdapter);
        pcnSpinner.setAdapter(pcnAdapter);

        if (savedInstanceState != null) {

            // A missing key reads as 0, so calendar keeps the current moment when nothing was
            // saved.
            long date = savedInstanceState.getLong("date");

            if (date > 0) {
                calendar.setTimeInMillis(date);
            }
        }
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            case 1:

                // The picker starts at the calendar's current year, month and day.
                DatePickerDialog datePicker = new DatePickerDialog(this, dateSetListener, calendar.get(Calendar.YEAR),
                        calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH));
                return datePicker;

            case 2:

                // The last argument asks for a 24-hour picker, while updateTimeText shows a
                // 12-hour form.
                TimePickerDialog timePicker = new TimePickerDialog(self(), timeSetListener,
                        calendar.get(Calendar.HOUR_OF_DAY), calendar.get(Calendar.MINUTE), true);
                return timePicker;
        }
        // Any other id has no dialog.
        return null;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        if (submitTask != null) {
            submitTask.cancel(true);
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saves the picked date and time as milliseconds so that they survive recreation of the
        // activity.
        outState.putLong("date", calendar.getTimeInMillis());
    }

    @Override
    public void onStart() {
        super.onStart();

        // Reports the screen view each time the activity starts.
        AppUtils.trackScreen(InterestGroupCreateActivity.this, "Interest Group Add");
    }

    /**
     * Fills categories from the "results" array and then starts loadParks. On any failure the
     * chain stops, and parks and PCNs are never requested.
     */
    private class CategoryLoadTask extends HttpRequestTask {

        @Override
        protected void onPreExecute() {}

        @Override
        protected void onPostExecute(Object result) {
            onResponse((ApiResponse) result);
        }

        @Override
        protected void onResponse(ApiResponse apiResponse) {

            if (apiResponse != null) {
                JSONObject body = apiResponse.getBody();
                switch (apiResponse.getStatusCode()) {
                    case 200: {
                        try {
                            JSONArray jArray = body.getJSONArray("results");

                            for (int i = 0; i < jArray.length(); i++) {

                                try {
                                    JSONObject json = jArray.getJSONObject(i);

                                    int id = json.getInt("id");
                                    String name = json.getString("name");

                                    LinkedHashMap<String, Object> item = new LinkedHashMap<String, Object>();
                                    item.put("id", id);
                                    item.put("value", name);

                                    categories.add(item);

                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                            }

                            LinkedHashMap<String, Object> item = new LinkedHashMap<String, Object>();

                            item.put("id", 0);
                            item.put("value", categoryPrompt);

                            // The prompt is inserted at 0 after the loop, so it always comes
                            // first, ahead of the server's order.
                            categories.add(0, item);
                            categoryAdapter.notifyDataSetChanged();

                            loadParks();

                        } catch (JSONException e) {
                            loadingView.showUnknownError();
                            e.printStackTrace();
                        }
                    }
                        break;
                    // On a status other than 200, the server "message" or an unknown error is
                    // shown in loadingView, and loadParks is not called.
                    default: {
                        try {
                            String errorMsg = body.getString("message");
                            loadingView.showMessage(null, errorMsg);
                        } catch (JSONException e) {
                            loadingView.showUnknownError();
                            e.printStackTrace();
                        }
                    }
                        break;
                }

            } else {
                // A null response means no reply was received, so a network error is shown and the
                // chain stops.
                loadingView.showNetworkError();
            }
        }
    }

    /**
     * Same parsing as CategoryLoadTask, but for parks, and it chains on to loadPcns.
     */
    private class ParkLoadTask extends HttpRequestTask {

        @Override
        protected void onPreExecute() {}

        @Override
        protected void onPostExecute(Object result) {
            onResponse((ApiResponse) result);
        }

        @Override
        protected void onResponse(ApiResponse apiResponse) {

            if (apiResponse != null) {
                JSONObject body = apiResponse.getBody();
                switch (apiResponse.getStatusCode()) {
                    case 200: {
                        try {
                            JSONArray jArray = body.getJSONArray("results");

                            for (int i = 0; i < jArray.length(); i++) {

                                try {
                                    JSONObject json = jArray.getJSONObject(i);

                                    int id = json.getInt("id");
                                    String name = json.getString("name");

                                    LinkedHashMap<String, Object> item = new LinkedHashMap<String, Object>();
                                    item.put("id", id);
                                    item.put("value", name);

                                    parks.add(item);

                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                            }

                            LinkedHashMap<String, Object> item = new LinkedHashMap<String, Object>();

                            item.put("id", 0);
                            item.put("value", parkPrompt);

                            parks.add(0, item);
                            parkAdapter.notifyDataSetChanged();

                            // Moves the chain on to the final lookup.
                            loadPcns();

                        } catch (JSONException e) {
                            loadingView.showUnknownError();
                            e.printStackTrace();
                        }
                    }
                        break;
                    default: {
                        try {
                            String errorMsg = body.getString("message");
                            loadingView.showMessage(null, errorMsg);
                        } catch (JSONException e) {
                            loadingView.showUnknownError();
                            e.printStackTrace();
                        }
                    }
                        break;
                }

            } else {
                loadingView.showNetworkError();
            }
        }
    }

    /**
     * Last lookup in the chain. It fills pcns and then calls onDataLoaded.
     */
    private class PcnLoadTask extends HttpRequestTask {

        @Override
        protected void onPreExecute() {}

        @Override
        protected void onPostExecute(Object result) {
            onResponse((ApiResponse) result);
        }

        @Override
        protected void onResponse(ApiResponse apiResponse) {

            // Hides the loading view only here, in the last step. After an earlier failure the
            // loading view shows the error instead.
            AppUtils.hideLoading(loadingView);

            if (apiResponse != null) {
                JSONObject body = apiResponse.getBody();
                switch (apiResponse.getStatusCode()) {
                    case 200: {
                        try {
                            JSONArray jArray = body.getJSONArray("results");

                            for (int i = 0; i < jArray.length(); i++) {

                                try {
                                    JSONObject json = jArray.getJSONObject(i);

                                    int id = json.getInt("id");
                                    String name = json.getString("name");

                                    LinkedHashMap<String, Object> item = new LinkedHashMap<String, Object>();
                                    item.put("id", id);
                                    item.put("value", name);

                                    pcns.add(item);

                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                            }

                            LinkedHashMap<String, Object> item = new LinkedHashMap<String, Object>();

                            item.put("id", 0);
                            item.put("value", pcnPrompt);

                            // The prompt entry at 0 is what lets validateForm and submitGroup
                            // treat position 0 as no PCN.
                            pcns.add(0, item);
                            pcnAdapter.notifyDataSetChanged();

                            onDataLoaded();

                        } catch (JSONException e) {
                            loadingView.showUnknownError();
                            e.printStackTrace();
                        }
                    }
                        break;
                    default: {
                        try {
                            String errorMsg = body.getString("message");
                            loadingView.showMessage(null, errorMsg);
                        } catch (JSONException e) {
                            loadingView.showUnknownError();
                            e.printStackTrace();
                        }
                    }
                        break;
                }

            } else {
                loadingView.showNetworkError();
            }
        }
    }

    /**
     * Protected so that subclasses receive it through onSubmitPrepared.
     */
    protected class SubmitGroupTask extends HttpRequestTask {

        private ProgressDialog progressDialog;

        @Override
        protected void onPreExecute() {

            progressDialog = new ProgressDialog(self());
            progressDialog.setMessage(loadingMessage);
            // The dialog is cancelable, and cancelling it cancels the task as well.
            progressDialog.setCancelable(true);
            progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

                @Override
                public void onCancel(DialogInterface dialog) {
                    SubmitGroupTask.this.cancel(true);
                }
            });
            progressDialog.show();
        }

        @Override
        protected void onPostExecute(Object result) {
            onResponse((ApiResponse) result);
        }

        @Override
        protected void onResponse(ApiResponse apiResponse) {

            // Closes the progress dialog opened in onPreExecute before showing any result.
            if (progressDialog.isShowing()) {
                progressDialog.dismiss();
            }

            if (apiResponse != null) {
                JSONObject body = apiResponse.getBody();
                switch (apiResponse.getStatusCode()) {
                    case 200: {
                        // On success, the alert closes the activity once it is dismissed.
                        showSuccessDialog();
                    }
                        break;
                    // Shows the server "message", or a generic error when there is none. The form
                    // stays open so it can be submitted again.
                    default: {
                        try {
                            String errorMsg = body.getString("message");
                            AppUtils.showAlert(self(), null, errorMsg);
                        } catch (JSONException e) {
                            AppUtils.showUnknownError(self());
                            e.printStackTrace();
                        }
                    }
                        break;
                }
            } else {
                // A null response is reported as a network error.
                AppUtils.showNetworkError(self());
            }
        }
    }
}
