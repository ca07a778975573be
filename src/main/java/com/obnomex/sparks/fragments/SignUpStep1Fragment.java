/*
 * First sign-up screen, collecting name, email, password, birth year, postal code and gender.
 * onViewCreated fills the year spinner from AppUtils.buildYearList and binds the postal spinner to
 * the postalCodes list. It then restores that list from saved state or, if the list is still
 * empty, starts PostalCodeTask to fetch it. PostalCodeTask fills the list from the response, or
 * from AppUtils.buildPostalList when the response is missing or unparseable. Pressing Next runs
 * validateForm, then saveFormToActivity copies the values into SignUpActivity before it shows the
 * second step.
 */
package com.obnomex.sparks.fragments;

import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Spinner;

import com.obnomex.helpers.AppUtils;
import com.obnomex.helpers.HttpRequestTask;
import com.obnomex.helpers.JsonParser;
import com.obnomex.sparks.R;
import com.obnomex.sparks.adapters.HighlightFirstAdapter;
import com.obnomex.sparks.activities.SignUpActivity;
import com.obnomex.sparks.generics.BaseFragment;
import com.obnomex.sparks.models.ApiResponse;

import java.util.ArrayList;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;

import roboguice.inject.InjectResource;
import roboguice.inject.InjectView;

public class SignUpStep1Fragment extends BaseFragment {

    //variables -> views
    @InjectView(R.id.editTextName)
    private EditText nameField;

    @InjectView(R.id.editTextEmail)
    private EditText emailField;

    @InjectView(R.id.editTextSignUpPassword)
    private EditText passwordField;

    @InjectView(R.id.editTextSignUpRetypePassword)
    private EditText retypePasswordField;

    @InjectView(R.id.spinnerYearOfBirth)
    private Spinner yearOfBirthSpinner;

    @InjectView(R.id.spinnerPostalCode)
    private Spinner postalCodeSpinner;

    @InjectView(R.id.radioGroupGender)
    private RadioGroup genderGroup;

    @InjectView(R.id.buttonNext)
    private Button nextButton;

    @InjectView(R.id.progressBarPostalCode)
    private ProgressBar postalProgressBar;

    //variables -> resources
    @InjectResource(R.string.sparksMandatoryPostalCode)
    private String mandatoryPostalCodeMsg;

    @InjectResource(R.string.sparksYOB)
    private String yearOfBirthMsg;

    @InjectResource(R.string.sparksName)
    private String nameMsg;

    @InjectResource(R.string.sparksEmailAddress)
    private String emailMsg;

    @InjectResource(R.string.sparksPassword)
    private String passwordMsg;

    @InjectResource(R.string.sparksRetypePassword)
    private String retypePasswordMsg;

    @InjectResource(R.string.sparksPostalCode)
    private String postalCodeMsg;

    @InjectResource(R.string.sparksPasswordDoesntMatch)
    private String passwordMismatchMsg;

    @InjectResource(R.string.sparksInvalidEmail)
    private String invalidEmailMsg;

    @InjectResource(R.string.sparksMinPassword)
    private String minPasswordMsg;

    //other variables
    private SignUpActivity activity;
    /**
     * Kept so onDestroy can cancel a fetch that is still running.
     */
    private PostalCodeTask postalCodeTask;
    private HighlightFirstAdapter postalCodeAdapter;
    /**
     * Backing list for postalCodeAdapter; its emptiness in onViewCreated decides whether to fetch,
     * and onSaveInstanceState stores it under "postal".
     */
    private ArrayList<String> postalCodes = new ArrayList<String>();

    private class PostalCodeTask extends HttpRequestTask {

        @Override
        protected void onPreExecute() {
            // The progress bar is visible only while the request runs; onResponse hides it on
            // every path.
            AppUtils.showView(postalProgressBar);
        }

        @Override
        protected void onResponse(ApiResponse response) {
            AppUtils.hideView(postalProgressBar);
            if (response != null) {
                try {
                    //parse result
                    JSONArray postals = response.getBody().getJSONArray("results");
                    // The body must hold a "results" array; on success the list becomes the prompt
                    // message followed by the fetched codes, e.g. [prompt, code1, code2].
                    postalCodes.addAll(JsonParser.parseStringArray(postals));

                    //insert mandatory message into first position
                    postalCodes.add(0, mandatoryPostalCodeMsg);
                    postalCodeAdapter.notifyDataSetChanged();
                } catch (JSONException e) {
                    // A body without a usable "results" array falls back to the list
                    // AppUtils.buildPostalList builds from the prompt message and 83.
                    postalCodes.addAll(AppUtils.buildPostalList(mandatoryPostalCodeMsg, 83));
                    postalCodeAdapter.notifyDataSetChanged();
                    e.printStackTrace();
                }
            } else {
                // A null response gets the same fallback list as a parse failure.
                postalCodes.addAll(AppUtils.buildPostalList(mandatoryPostalCodeMsg, 83));
                postalCodeAdapter.notifyDataSetChanged();
            }
        }

        @Override
        protected void onPostExecute(Object result) {
            // Routes the task result into onResponse; the cast requires the result to be an
            // ApiResponse or null.
            onResponse((ApiResponse) result);
        }
    }

    /**
     * Meant to run only after validateForm succeeds, since it reads the selected spinner items and
     * the checked radio button, which validation has confirmed exist.
     */
    private void saveFormToActivity() {
        if (activity != null) {
            //save the personal details name, password, postalcode etc
            activity.setName(nameField.getText().toString());
            // Email and password are trimmed before saving, while the name is stored exactly as
            // typed.
            activity.setEmail(emailField.getText().toString().trim());
            activity.setPassword(passwordField.getText().toString().trim());
            activity.setDateOfBirth(yearOfBirthSpinner.getSelectedItem().toString());
            activity.setPostalCode(postalCodeSpinner.getSelectedItem().toString());

            //get the gender char
            int genderId = genderGroup.getCheckedRadioButtonId();
            RadioButton shortenedGenderButton = (RadioButton) genderGroup.findViewById(genderId);
            // Gender is stored as the lowercase first character of the checked button's label, so
            // the label "Male" gives "m"; Locale.ENGLISH keeps the lowercasing independent of the
            // device locale.
            char singleGender = shortenedGenderButton.getText().toString().toLowerCase(Locale.ENGLISH).charAt(0);
            activity.setGender(Character.toString(singleGender));
        }
    }

    /**
     * Checks fields in a fixed order and reports only the first failure: a short message for a
     * missing value, an alert for an invalid one. Returns true only when every check passes and a
     * gender is checked.
     */
    private boolean validateForm() {
        boolean success = false;

        if (AppUtils.isEmpty(nameField.getText().toString())) {
            AppUtils.showMessage(getActivity(), nameMsg);
        } else if (AppUtils.isEmpty(emailField.getText().toString())) {
            AppUtils.showMessage(getActivity(), emailMsg);
        } else if (!AppUtils.isValidEmail(emailField.getText().toString())) {
            AppUtils.showAlert(getActivity(), null, invalidEmailMsg);
        } else if (AppUtils.isEmpty(passwordField.getText().toString())) {
            AppUtils.showMessage(getActivity(), passwordMsg);
        } else if(passwordField.getText().toString().trim().length() < 6) {
            AppUtils.showAlert(getActivity(), null, minPasswordMsg);
        } else if (AppUtils.isEmpty(retypePasswordField.getText().toString())) {
            AppUtils.showMessage(getActivity(), retypePasswordMsg);
        } else if (retypePasswordField.getText().toString().compareTo(passwordField.getText()
                .toString()) != 0) {
            AppUtils.showAlert(getActivity(), null, passwordMismatchMsg);
        } else if (yearOfBirthSpinner.getSelectedItemPosition() == 0) {
            AppUtils.showMessage(getActivity(), yearOfBirthMsg);
        } else if (postalCodeSpinner.getSelectedItemPosition() == 0 || postalCodeSpinner.getSelectedItem() == null) {
            AppUtils.showMessage(getActivity(), postalCodeMsg);
        } else if (genderGroup.getCheckedRadioButtonId() >= 0) {
            success = true;
        }

        return success;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.d("fragment 1", "create");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_sign_up_step1, container, false);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (postalCodeTask != null) postalCodeTask.cancel(true);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saves the postal list and the selected position so onViewCreated can restore both
        // without fetching again.
        outState.putStringArrayList("postal", postalCodes);
        outState.putInt("value",postalCodeSpinner.getSelectedItemPosition());
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        //attach to parent activity
        if (getActivity() instanceof SignUpActivity) {
            activity = (SignUpActivity) getActivity();
        }

        //populate the spinner's birth year
        ArrayList<String> yearMonths = AppUtils.buildYearList(yearOfBirthMsg, 70);
        HighlightFirstAdapter yearsAdapter = new HighlightFirstAdapter(activity,
                android.R.layout.simple_spinner_item, yearMonths);
        yearOfBirthSpinner.setAdapter(yearsAdapter);

        //navigate to second screen
        nextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //validate inputs first
                if (validateForm() && activity != null) {
                    saveFormToActivity();
                    activity.showSecondStep();
                }
            }
        });

        //fetch the postal codes
        postalCodeAdapter = new HighlightFirstAdapter(activity,
                android.R.layout.simple_spinner_item, postalCodes);
        postalCodeSpinner.setAdapter(postalCodeAdapter);
        // Restoring from saved state fills the list before the emptiness check below, so a
        // restored non-empty list skips the network fetch.
        if(savedInstanceState!=null) {
            if(savedInstanceState.getStringArrayList("postal")!=null)
                postalCodes.addAll(savedInstanceState.getStringArrayList("postal"));
            postalCodeAdapter.notifyDataSetChanged();
            // The selection is applied after notifyDataSetChanged so the saved position exists in
            // the adapter.
            postalCodeSpinner.setSelection(savedInstanceState.getInt("value"));
            AppUtils.hideView(postalProgressBar);
        }
        // The fetch runs only when no postal codes are present; the task is kept so onDestroy can
        // cancel it.
        if(postalCodes.size()==0) {
            postalCodeTask = new PostalCodeTask();
            postalCodeTask.setUrl(appHelper.getPostalCodesUrl());
            AppUtils.prepareRequest(postalCodeTask, getActivity(), appInfo);
            postalCodeTask.start2();
        }
    }
}
