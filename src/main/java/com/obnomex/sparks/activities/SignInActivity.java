/*
 * Email-and-password sign-in screen: onCreate sets the layout and wires the buttons, and the
 * sign-in button runs validateInput and, only when it passes, builds a SignInTask POST carrying
 * the credentials plus a fromFB value of 0. The task shows a non-cancellable progress dialog, and
 * its onResponse dismisses it and either stores the returned account id and access token through
 * SessionManager and opens MainActivity, or shows an error. onDestroy cancels whatever task
 * signInTask still holds.
 */
package com.obnomex.sparks.activities;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.obnomex.helpers.AppUtils;
import com.obnomex.helpers.HttpRequestTask;
import com.obnomex.helpers.SessionManager;
import com.obnomex.sparks.R;
import com.obnomex.sparks.generics.TrackedActivity;
import com.obnomex.sparks.models.ApiResponse;

import org.json.JSONException;
import org.json.JSONObject;

import roboguice.inject.InjectResource;
import roboguice.inject.InjectView;

public class SignInActivity extends TrackedActivity {

	@InjectResource(R.string.sparksEmailAddress)
	private String emailLabel;
	
	@InjectResource(R.string.sparksPassword)
	private String passwordLabel;
	
	@InjectResource(R.string.sparksLoading)
	private String loadingMessage;
	
	@InjectResource(R.string.sparksInvalidEmail)
	private String invalidEmailMessage;
	
	@InjectView(R.id.buttonCancelSignIn)
	private Button cancelButton;
	
	@InjectView(R.id.buttonForgotPassword)
	private Button forgotPasswordButton;
	
	@InjectView(R.id.buttonActualSignIn)
	private Button signInButton;

	@InjectView(R.id.editTextEmailAddress)
	private EditText emailField;
	
	@InjectView(R.id.editTextPassword)
	private EditText passwordField;
	
	/**
	 * Holds the latest request so onDestroy can cancel it; each attempt that passes validation
	 * replaces it with a new task, and it stays null if none has.
	 */
	private SignInTask signInTask;
	
	private void setCancelListener() {

		this.cancelButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {

				finish();
			}
		});
	}
	
	private void setForgotPasswordListener() {

		this.forgotPasswordButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				
			}
		});
	}
	
	private void setSignInListener() {

		this.signInButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {

				attemptSignIn();
			}
		});
	}
	
	/**
	 * Checks in order: email empty, email format, password empty. It stops at the first failure,
	 * shows one message for it and returns false, so an empty email with an empty password reports
	 * only the email.
	 */
	private boolean validateInput() {
		
		boolean isValid = false;
		
		if(AppUtils.isEmpty(this.emailField.getText().toString())) {
			
			AppUtils.showMessage(self(), this.emailLabel);
		}
		else if(!AppUtils.isValidEmail(this.emailField.getText().toString())) {
			
			AppUtils.showAlert(this, null, this.invalidEmailMessage);
		}
		else if(AppUtils.isEmpty(this.passwordField.getText().toString())) {
			
			AppUtils.showMessage(this, this.passwordLabel);
		}
		else {
			
			isValid = true;
		}
		
		return(isValid);
	}
	
	private void attemptSignIn() {
		
		if(this.validateInput()) {

			this.signInTask = new SignInTask();
			this.signInTask.setUrl(this.appHelper.getLoginUrl());
			this.signInTask.setMethod("POST");
			this.signInTask.addPostParam("email", this.emailField.getText().toString());
			this.signInTask.addPostParam("password", this.passwordField.getText().toString());
			
			AppUtils.prepareRequest(this.signInTask, this.self(), this.appInfo);
			this.signInTask.addPostParam("fromFB", "0");
			// start2 is the call that launches the request; nothing is sent until the parameters
			// above are all in place.
			this.signInTask.start2();
		}
		
	}
	
	private void openMainActivity() {
		
		Intent intent= new Intent(this, MainActivity.class);
		this.startActivity(intent);
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_sign_in);
		this.setCancelListener();
		this.setForgotPasswordListener();
		this.setSignInListener();
	}
	
	@Override
	protected void onDestroy() {

		super.onDestroy();
		
		if(this.signInTask != null) {
			
			this.signInTask.cancel(true);
		}
	}

	private class SignInTask extends HttpRequestTask {

		ProgressDialog progressDialog;
		
		@Override
		protected void onPreExecute() {

			this.progressDialog = new ProgressDialog(self());
			this.progressDialog.setMessage(loadingMessage);
			// Not cancellable, so the dialog cannot be dismissed while the request runs;
			// onResponse is the only place it is dismissed.
			this.progressDialog.setCancelable(false);
			this.progressDialog.show();
		}
		
		@Override
		protected void onPostExecute(Object result) {

			// The result is cast to ApiResponse; a null result reaches onResponse as null and is
			// reported as a network error.
			this.onResponse((ApiResponse)result);
		}
		
		@Override
		protected void onResponse(ApiResponse response) {
			
			this.progressDialog.dismiss();
			
			if(response != null) {
				
				JSONObject responseBody = response.getBody();
				
				// Only 200 counts as success: the account id and token are read from results using
				// the key names given by appInfoHelper, and saveSession gets true as its third
				// argument.
				if(response.getStatusCode() == 200) {
					
					try {
						
						JSONObject resultObject = responseBody.getJSONObject("results");
						String accountId = resultObject.getString(appInfoHelper.getAccountIdKey());
						String accessToken = resultObject.getString(appInfoHelper.getAccessTokenKey());
						
						SessionManager.getInstance(self()).saveSession(accessToken, accountId, true);
						openMainActivity();
					}
					catch(JSONException e) {
						
						// Reached when results or either key is missing, so no session is saved
						// and MainActivity is not opened.
						AppUtils.showParseError(self());
						e.printStackTrace();
					}
				}
				else if (response.getStatusCode() == 500) 	{
					
					AppUtils.showServerError(self());
				}
				else {
					
					try {
						
						final String message = responseBody.getString("message");
						AppUtils.showAlert(self(), null, message);
					} catch (JSONException e) {
						AppUtils.showParseError(self());
						e.printStackTrace();
					}
				}
			}
			else {
				
				AppUtils.showNetworkError(self());
			}
		}
	}
}
