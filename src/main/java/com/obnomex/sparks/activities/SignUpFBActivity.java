/*
 * Account creation screen for users who arrive with profile data from Facebook. onCreate fills the
 * year spinner and wires the create button and the terms link. When the launching intent carries
 * an fb_data bundle, it copies that bundle's fields and starts PhotoDownloadTask for the profile
 * picture and PostalCodeTask for the postal code list. Pressing create validates the postal
 * spinner and calls submitAccount, whose CreateAccountTask posts the data with fromFB set to 1. On
 * a 200 the session and Facebook id are stored through SessionManager and openMain is called, and
 * onDestroy cancels all three tasks.
 */
package com.obnomex.sparks.activities;

import android.app.ProgressDialog;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.obnomex.helpers.AppUtils;
import com.obnomex.helpers.BytesDownloadTask;
import com.obnomex.helpers.HttpRequestTask;
import com.obnomex.helpers.JsonParser;
import com.obnomex.helpers.LatLngUrlBuilder;
import com.obnomex.helpers.SessionManager;
import com.obnomex.sparks.R;
import com.obnomex.sparks.adapters.HighlightFirstAdapter;
import com.obnomex.sparks.generics.TrackedActivity;
import com.obnomex.sparks.models.ApiResponse;

import java.util.ArrayList;

import javax.inject.Inject;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import roboguice.inject.InjectResource;
import roboguice.inject.InjectView;

public class SignUpFBActivity extends TrackedActivity {
	
	@Inject
	private Resources resources;
	
	@InjectView(R.id.buttonCreateAccount)
	private Button createAccountButton;
	
	@InjectView(R.id.progressBarPostalCode)
	private ProgressBar postalCodeProgress;
	
	@InjectView(R.id.textViewAgreement)
	private TextView agreementText;
	
	@InjectResource(R.string.sparksAgreement)
	private String agreementString;
	
	@InjectResource(R.string.sparksUnderlineToS)
	private String termsLinkText;
	
	@InjectResource(R.string.sparksFetchFBData)
	private String fetchFbDataMessage;
	
	@InjectResource(R.string.sparksLoading)
	private String loadingMessage;
	
	@InjectResource(R.string.sparksMandatoryPostalCode)
    private String mandatoryPostalCodeMessage;
	
	@InjectResource(R.string.sparksToSLink)
	private String termsLinkUrl;
	
	@InjectView(R.id.spinnerPostalCode)
	private Spinner postalCodeSpinner;
	
	@InjectResource(R.string.sparksPostalCode)
	private String postalCodePrompt;
	
	@InjectView(R.id.spinnerYearOfBirth)
	private Spinner yearOfBirthSpinner;
	
	@InjectResource(R.string.sparksYOB)
	private String yearOfBirthLabel;
	
	
	/**
	 * Set from the spinner only when create is pressed and validation passes; submitAccount sends
	 * postal only when it is non-null.
	 */
	protected String selectedPostalCode;
	
	private String email;
	private String facebookId;
	private String gender;
	private String name;
	private String description;
	/**
	 * Filled by PhotoDownloadTask; it stays null if the download fails or never starts, and then
	 * no photo part is sent.
	 */
	private byte[] photoBytes;
	
	private CreateAccountTask createAccountTask;
	private PhotoDownloadTask photoDownloadTask;
	private PostalCodeTask postalCodeTask;

	private void setupCreateAccountButton() {
		
		this.createAccountButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Position 0 is the prompt entry. A null selection means the spinner has no items,
				// for example when the postal list failed to load: getSelectedItemPosition is then
				// -1, validation passes, and this second check returns silently.
				if (!validatePostalCode()) {
					return;
				}
				if (postalCodeSpinner.getSelectedItem() == null) {
					return;
				}
				selectedPostalCode = postalCodeSpinner.getSelectedItem().toString();
				submitAccount();
			}
		});
	}
	
	/**
	 * Rejects only position 0, the prompt that PostalCodeTask inserts; an empty spinner reports -1
	 * and passes here.
	 */
	private boolean validatePostalCode() {
		
		boolean isValid = true;
		
		if (this.postalCodeSpinner.getSelectedItemPosition() == 0) {
			AppUtils.showMessage(this, this.postalCodePrompt);
			isValid = false;
		}
		
		return(isValid);
	}
	
	private void setupTermsLink() {

		SpannableString spannableString = new SpannableString(
				this.agreementString);

		ClickableSpan clickableSpan = new ClickableSpan() {
			@Override
			public void onClick(View widget) {

				Intent intent = new Intent(SignUpFBActivity.this, WebActivity.class);
				intent.putExtra("url", termsLinkUrl);
				SignUpFBActivity.this.startActivity(intent);
			}
		};

		// Finds the link text inside the agreement sentence, and both spans cover the same range:
		// if the link text started at index 15 and had 5 characters, the clickable and colour
		// spans would cover 15 to 20.
		int termsLinkIndex = this.agreementString.indexOf(this.termsLinkText);

		spannableString.setSpan(clickableSpan,
				termsLinkIndex,
				termsLinkIndex + this.termsLinkText
						.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

		// The colour span draws the link part in white; it uses flags 0, while the clickable span
		// is exclusive at both ends.
		spannableString
				.setSpan(new ForegroundColorSpan(this.resources
						.getColor(R.color.White)),
						termsLinkIndex,
						termsLinkIndex + this.termsLinkText.length(),
						0);

		this.agreementText.setText(spannableString);
		// LinkMovementMethod passes taps on the text to the ClickableSpan; without it the link
		// would not respond.
		this.agreementText.setMovementMethod(LinkMovementMethod.getInstance());
	}
	
	/**
	 * Reads the year spinner's current item directly and adds desc, photo and postal only when
	 * they are present; prepareRequest runs after all fields are added.
	 */
	public void submitAccount() {

		this.createAccountTask = new CreateAccountTask();
		this.createAccountTask.setMethod("POST");
		this.createAccountTask.setUrl(this.appHelper.getRegisterUrl());
		this.createAccountTask.addPostParam("source", "Nparks");
		this.createAccountTask.addPostParam("fromFB", "1");
		this.createAccountTask.addPostParam("email", this.email);
		this.createAccountTask.addPostParam("first_name", this.name);
		this.createAccountTask.addPostParam("gender", this.gender);
		// date_of_birth carries the text of whichever year entry is selected.
		this.createAccountTask.addPostParam("date_of_birth", this.yearOfBirthSpinner.getSelectedItem().toString());
		
		if(this.description != null) {
			
			this.createAccountTask.addPostParam("desc", this.description);
		}

		if (this.photoBytes != null) {
			this.createAccountTask.addBinaryPart("photo",
					this.photoBytes);
		}
		
		if (this.selectedPostalCode != null) {
			this.createAccountTask.addPostParam("postal", this.selectedPostalCode);
		}

		AppUtils.prepareRequest(this.createAccountTask, this.self(), this.appInfo);
		this.createAccountTask.start2();
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_sign_up_fb);
		
		// The year list is built from the label and 70 and shown through HighlightFirstAdapter.
		ArrayList<String> years = AppUtils.buildYearList(yearOfBirthLabel, 70);
		
		HighlightFirstAdapter fbAdapter = new HighlightFirstAdapter(this,
				android.R.layout.simple_spinner_item, years);
		yearOfBirthSpinner.setAdapter(fbAdapter);
		
		
		Intent intent = this.getIntent();

		
		this.setupCreateAccountButton();
		this.setupTermsLink();
		
		
		// Without fb_data none of the profile fields are set and neither the photo nor the postal
		// request starts, so the postal spinner stays empty.
		if(intent.getBundleExtra("fb_data") != null) {
			
			// Each bundle value is read with get(...).toString(), so a missing key throws
			// NullPointerException, caught below, and the remaining reads stop. For example, a
			// missing gender leaves email and facebookId set but gender, name and description
			// null, and the photo download does not start.
			try {
				
				Bundle bundle = intent.getBundleExtra("fb_data");
				this.email = bundle.get("email").toString();
				this.facebookId = bundle.get("fbId").toString();
				this.gender = bundle.get("gender").toString();
				this.name = bundle.get("name").toString();
				this.description = bundle.get("desc").toString();
				this.photoDownloadTask = new PhotoDownloadTask();
				
				// The photo URL is built from the Facebook id, and execute is called with an empty
				// argument array.
				this.photoDownloadTask.setUrl(LatLngUrlBuilder.buildPhotoUrl(this.facebookId));
				this.photoDownloadTask.execute(new String[0]);
				
				
				
			} catch (NullPointerException e) {
				e.printStackTrace();
			} 
			
			// The postal code request runs even when reading the bundle failed, because it sits
			// outside the try.
			this.postalCodeTask = new PostalCodeTask();
			this.postalCodeTask.setUrl(this.appHelper.getPostalCodesUrl());
			AppUtils.prepareRequest(this.postalCodeTask, this.self(), this.appInfo);
			this.postalCodeTask.start2();
			
		}
		
		
	}
	
	@Override
	public void onDestroy() {

		super.onDestroy();
		
		if(this.photoDownloadTask != null) {
			
			this.photoDownloadTask.cancel(true);
		}
		
		if(this.createAccountTask != null) {
			
			this.createAccountTask.cancel(true);
		}
		
		if(this.postalCodeTask != null) {
			
			this.postalCodeTask.cancel(true);
		}
	}
	
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
	}
	
	
	private class PhotoDownloadTask extends BytesDownloadTask {

		private ProgressDialog progressDialog;
		
		@Override
		protected void onPreExecute() {

			this.progressDialog = new ProgressDialog(SignUpFBActivity.this);
			this.progressDialog.setMessage(fetchFbDataMessage);
			this.progressDialog.setCancelable(false);
			// Not cancellable, so the dialog blocks the screen until the photo attempt finishes
			// either way.
			this.progressDialog.show();
		}
		
		@Override
		protected void onPostExecute(byte[] result) {

			this.onBytesDownloaded((byte[])result);
		}
		
		@Override
		protected void onBytesDownloaded(byte[] bytes) {
			
			this.progressDialog.dismiss();
			
			// A null result shows a network error but lets the user continue; the account is then
			// created without a photo.
			if(bytes != null) {
				
				photoBytes = bytes;
			}
			else {
				
				AppUtils.showNetworkError(SignUpFBActivity.this);
			}
		}
	}

	private class CreateAccountTask extends HttpRequestTask {

		ProgressDialog progressDialog;
		
		@Override
		protected void onPreExecute() {

			this.progressDialog = new ProgressDialog(SignUpFBActivity.this);
			this.progressDialog.setMessage(loadingMessage);
			this.progressDialog.setCancelable(false);
			this.progressDialog.show();
		}
		
		@Override
		protected void onPostExecute(Object result) {

			this.onResponse((ApiResponse)result);
		}
		
		@Override
		protected void onResponse(ApiResponse response) {
			
			this.progressDialog.dismiss();
			
			if(response != null) {
				
				// On 200 the server message is shown as a toast first. A missing message, results
				// or key throws before anything is saved; otherwise the session is saved with true
				// and the Facebook id is stored with it.
				if(response.getStatusCode() == 200) {
					JSONObject responseBody = response.getBody();
					
					try {
						String resultMessage = responseBody.getString("message");
						Toast.makeText(SignUpFBActivity.this, resultMessage, Toast.LENGTH_SHORT).show();
						
						
						JSONObject resultObject = responseBody.getJSONObject("results");
						String accountId = resultObject.getString(appInfoHelper.getAccountIdKey());
						String accessToken = resultObject.getString(appInfoHelper.getAccessTokenKey());
						
						SessionManager.getInstance(SignUpFBActivity.this).saveSession(accessToken, accountId, true);
						SessionManager.getInstance(SignUpFBActivity.this).setFacebookId(SignUpFBActivity.this.facebookId);
						SignUpFBActivity.this.openMain();
					} catch (JSONException e) {
						AppUtils.showParseError(SignUpFBActivity.this);
						e.printStackTrace();
					}
				}
				else if (response.getStatusCode() >= 500) 	{
					AppUtils.showServerError(SignUpFBActivity.this);
				}
				else {
					
					JSONObject responseBody = response.getBody();
					
					try {
						final String errorMsg = responseBody.get("message").toString();
						AppUtils.showAlert(SignUpFBActivity.this, null, errorMsg);
					} catch (JSONException e) {
						AppUtils.showParseError(SignUpFBActivity.this);
						e.printStackTrace();
					}
				}
			}
			else {
				
				AppUtils.showNetworkError(SignUpFBActivity.this);
			}
		}
	}
	
	private class PostalCodeTask extends HttpRequestTask {
		
		@Override
		protected void onPreExecute() {

			// Only a progress bar beside the spinner is shown, so the screen stays usable while
			// the codes load.
			AppUtils.showView(postalCodeProgress);
		}
		
		@Override
		protected void onPostExecute(Object result) {

			this.onResponse((ApiResponse)result);
		}
		
		@Override
		protected void onResponse(ApiResponse response) {
			
			AppUtils.hideView(SignUpFBActivity.this.postalCodeProgress);
			
			if(response != null) {
				
				try {
					
					JSONObject responseBody = response.getBody();
					// results must be a JSON array, which JsonParser.parseStringArray turns into
					// the list of spinner entries.
					JSONArray postalCodesArray = responseBody.getJSONArray("results");
					
					ArrayList<String> postalCodes = JsonParser.parseStringArray(postalCodesArray);
					// add dummy item for prompting the user
					postalCodes.add(0, mandatoryPostalCodeMessage);
					
					// Index 0 now holds the prompt, which is why validatePostalCode treats
					// position 0 as no choice. Only getView is overridden, so the collapsed
					// spinner draws the prompt in PapayaWhip and real codes in White, while
					// dropdown rows keep the default style.
					ArrayAdapter<String> postalCodeAdapter = new ArrayAdapter<String>(SignUpFBActivity.this, android.R.layout.simple_spinner_item, postalCodes)
					{
	
						@Override
						public View getView(int position, View convertView, ViewGroup parent)
						{
							View v = super.getView(position, convertView, parent);
							TextView tv = (TextView) v;
							
							ColorStateList textColor = position == 0 ? 
									getResources().getColorStateList(R.color.PapayaWhip) : getResources().getColorStateList(R.color.White);
							tv.setTextColor(textColor);
	
							return v;
						}
	
					};
				
					postalCodeSpinner.setAdapter(postalCodeAdapter);
				} 
				catch (JSONException e) {

					AppUtils.showParseError(SignUpFBActivity.this);
					e.printStackTrace();
				}
			}
			else {
				
				// On a null response the spinner gets no adapter, so pressing create returns
				// without doing anything.
				AppUtils.showNetworkError(SignUpFBActivity.this);
			}
			
		}
	}
}
