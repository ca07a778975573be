/*
 * Lets the user request a password reset by email. The Reset button validates the address, hides
 * the keyboard and starts ResetPasswordTask, which posts the email and shows the server's answer.
 * On success, dismissing the alert also closes the screen. onDestroy cancels a request that is
 * still pending.
 */
package com.obnomex.sparks.activities;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnCancelListener;
import android.content.DialogInterface.OnDismissListener;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;

import com.obnomex.helpers.AppUtils;
import com.obnomex.helpers.HttpRequestTask;
import com.obnomex.sparks.R;
import com.obnomex.sparks.models.ApiResponse;
import com.obnomex.sparks.generics.TrackedActivity;

import org.json.JSONException;
import org.json.JSONObject;

import roboguice.inject.InjectResource;
import roboguice.inject.InjectView;

public class ForgotPasswordActivity extends TrackedActivity		{

	@InjectView(R.id.editTextEmailAddress)
	private EditText emailEditText;
	@InjectView(R.id.buttonReset)
	private Button resetButton;
	@InjectView(R.id.buttonCancel)
	private Button cancelButton;

	@InjectResource(R.string.sparksEmailAddress)
	private String emailAddressText;
	@InjectResource(R.string.sparksInvalidEmail)
	private String invalidEmailText;
	@InjectResource(R.string.sparksLoading)
	private String loadingText;
	@InjectResource(R.string.sparksResetPasswordSuccess)
	private String resetSuccessText;

	/**
	 * Kept in a field so onDestroy can cancel it.
	 */
	private ResetPasswordTask resetTask;

	private void setupCancelButton() {
		cancelButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View view) {
				finish();
			}
		});
	}

	private void setupResetButton() {
		resetButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View view) {
				if (validateInput()) {
					((InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(emailEditText.getWindowToken(), 0);
					resetPassword();
				}
			}
		});
	}

	private void resetPassword() {
		resetTask = new ResetPasswordTask();

		resetTask.setUrl(appHelper.forgotPasswordUrl());
		resetTask.setMethod("POST");

		resetTask.addPostParam("email", emailEditText.getText().toString());

		AppUtils.prepareRequest(resetTask, self(), appInfo);
		resetTask.start2();
	}

	/**
	 * The empty check comes first, so a blank field shows the email prompt rather than the
	 * invalid-email alert.
	 */
	private boolean validateInput() {
		boolean isValid = false;

		if (AppUtils.isEmpty(emailEditText.getText().toString())) {
			AppUtils.showMessage(this, emailAddressText);
		} else if (!AppUtils.isValidEmail(emailEditText.getText().toString())) {
			AppUtils.showAlert(this, null, invalidEmailText);
		} else {
			isValid = true;
		}

		return isValid;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_forgot_password);

		setupResetButton();
		setupCancelButton();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		if (resetTask != null) {
			resetTask.cancel(true);
		}
	}

	private class ResetPasswordTask extends HttpRequestTask {
		private ProgressDialog progressDialog;

		@Override
		protected void onPreExecute() {
			progressDialog = new ProgressDialog(
					ForgotPasswordActivity.this);
			progressDialog.setMessage(loadingText);
			// Unlike the login dialogs this one can be cancelled, and backing out of it cancels
			// the request itself.
			progressDialog.setOnCancelListener(new OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialogInterface) {
					cancel(true);
				}
			});
			progressDialog.show();
		}

		@Override
		protected void onPostExecute(Object result) {
			onResponse((ApiResponse) result);
		}

		@Override
		protected void onResponse(ApiResponse response) {
			progressDialog.dismiss();

			if (response != null) {
				JSONObject responseBody = response.getBody();

				if (response.getStatusCode() == 200) {
					// The screen closes only when the user dismisses the success alert, not as
					// soon as the alert appears.
					AppUtils.showAlert(self(), null, resetSuccessText)
							.setOnDismissListener(new OnDismissListener() {
								@Override
								public void onDismiss(DialogInterface dialogInterface) {
									finish();
								}
							});
				} else {

					try {
						String message = responseBody.getString("message");
						AppUtils.showAlert(self(), null, message);
					} catch (JSONException e) {
						AppUtils.showParseError(self());
						e.printStackTrace();
					}

				}
			} else {
				AppUtils.showNetworkError(self());
			}
		}
	}
}
