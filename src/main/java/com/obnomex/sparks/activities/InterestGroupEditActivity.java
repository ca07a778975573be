/*
 * Pre-fills the interest group form inherited from InterestGroupCreateActivity with an existing
 * group's values and turns its submit into an update. onCreate takes the "edit" bundle from the
 * intent. onDataLoaded copies the bundle's text, toggle, spinner, date and time values into the
 * inherited widgets and records the group id. onSubmitPrepared then points the submit task at the
 * edit URL for that id. A successful update shows an alert and, once it is dismissed, returns
 * RESULT_OK to the caller.
 */
package com.obnomex.sparks.activities;

import android.content.DialogInterface;
import android.os.Bundle;

import com.obnomex.helpers.AppUtils;
import com.obnomex.sparks.R;

import java.util.Calendar;
import java.util.Date;
import java.util.LinkedHashMap;

import roboguice.inject.InjectResource;

/**
 * Activity that is used to show and modify interest group details.
 */
public class InterestGroupEditActivity extends InterestGroupCreateActivity {
    @InjectResource(R.string.sparksUpdate)
    private String updateLabel;
    @InjectResource(R.string.sparksEditInterestGroupSuccess)
    private String editSuccessMessage;
    /**
     * Holds the intent extras under the "edit" key and stays null when the activity is started
     * without them; in that case onDataLoaded leaves the form untouched.
     */
    protected Bundle editBundle;

    /**
     * Read from the bundle's "id" entry in onDataLoaded and stays 0 if no bundle was given.
     */
    private int groupId;

    @Override
    protected void onSubmitPrepared(SubmitGroupTask task) {
        // The id is appended after a slash, so group 42 gives the edit URL followed by "/42".
        // prepareRequest is called only after the final URL is set.
        task.setUrl(appHelper.getInterestGroupEditUrl() + "/" + groupId);
        AppUtils.prepareRequest(task, self(), appInfo);
    }

    @Override
    protected void onDataLoaded() {
        if (editBundle != null) {
            groupId = editBundle.getInt("id");
            // Category, park and PCN ids are read with keys from appInfoHelper, while their
            // display names use fixed keys. getInt yields 0 when a key is absent.
            int categoryId = editBundle.getInt(appInfoHelper.getCategoryIdKey());
            String categoryName = editBundle.getString("category_name");
            int parkId = editBundle.getInt(appInfoHelper.getParkIdKey());
            String parkName = editBundle.getString("park_name");
            int pcnId = editBundle.getInt(appInfoHelper.getPcnIdKey());
            String pcnName = editBundle.getString("pcn_name");
            String name = editBundle.getString("name");
            String desc = editBundle.getString("desc");
            String keywords = editBundle.getString("interest_keywords");
            boolean privacy = editBundle.getBoolean("privacy");
            String venue = editBundle.getString("venue");
            String date = editBundle.getString("date");
            String time = editBundle.getString("time");
            String notes = editBundle.getString("notes");

            groupNameInput.setText(name);
            descriptionInput.setText(desc);
            keywordsInput.setText(keywords);
            notesInput.setText(notes);
            venueInput.setText(venue);
            privacyToggle.setChecked(privacy);

            // Set categories, parks, and PCNs that relate to this group
            LinkedHashMap<String, Object> categoryMap = new LinkedHashMap<String, Object>();
            categoryMap.put("id", categoryId);
            categoryMap.put("value", categoryName);
            int pos = categories.indexOf(categoryMap);
            categorySpinner.setSelection(pos);
            // Park and PCN are optional: a zero id or a missing name leaves that spinner on its
            // current selection.
            if (parkId > 0 && parkName != null) {
                LinkedHashMap<String, Object> parkMap = new LinkedHashMap<String, Object>();
                parkMap.put("id", parkId);
                parkMap.put("value", parkName);
                pos = parks.indexOf(parkMap);
                parkSpinner.setSelection(pos);
            }
            if (pcnId > 0 && pcnName != null) {
                LinkedHashMap<String, Object> pcnMap = new LinkedHashMap<String, Object>();
                pcnMap.put("id", pcnId);
                pcnMap.put("value", pcnName);
                pos = pcns.indexOf(pcnMap);
                pcnSpinner.setSelection(pos);
            }

            // Parse date and time data
            if (date != null && !"0000-00-00".equals(date)) {
                Date dateFormat = AppUtils.parseDate(date, "d MMM, yyyy");
                if (dateFormat != null) {
                    Calendar calendar = Calendar.getInstance();
                    calendar.setTime(dateFormat);
                    this.calendar.set(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DATE));
                    updateDateText();
                }
            }
            if (time != null) {
                // This step runs after the date step and sets only hour and minute, so "07:30 PM"
                // gives 19:30. If the text does not parse, it is shown as-is in the time field
                // instead.
                Date timeFormat = AppUtils.parseDate(time, "hh:mm a");
                if (timeFormat != null) {
                    Calendar calendar = Calendar.getInstance();
                    calendar.setTime(timeFormat);
                    this.calendar.set(Calendar.HOUR_OF_DAY, calendar.get(Calendar.HOUR_OF_DAY));
                    this.calendar.set(Calendar.MINUTE, calendar.get(Calendar.MINUTE));
                    updateTimeText();
                } else {
                    timeInput.setText(time);
                }
            }
        }
    }

    @Override
    protected void showSuccessDialog() {
        // Dismissing the alert, not showing it, is what sets RESULT_OK and closes the screen.
        AppUtils.showAlert(self(), null, editSuccessMessage).setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                setResult(RESULT_OK);
                finish();
            }
        });
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // editBundle is assigned only after super.onCreate has returned, so the parent's own
        // onCreate still sees it as null.
        if (getIntent().getBundleExtra("edit") != null) {
            editBundle = getIntent().getBundleExtra("edit");
        }
        // The inherited submit button is relabelled with the update text.
        submitButton.setText(updateLabel);
    }
}
