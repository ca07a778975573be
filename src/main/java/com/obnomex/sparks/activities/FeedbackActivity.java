/*
 * Collects feedback (email, name, details, optional phone, photo and place) and passes it to an
 * email composer through AppUtils.sendEmail, addressed to a configured recipient. The location is
 * taken from coordinates returned with the photo result first, then from a place picked on the
 * location listing screen, then from getCoordinates in the sensor base class. When the user is
 * logged in and no name or email has been saved, onResume fills both fields from the profile
 * endpoint. onSaveInstanceState stores the place, photo path, name and email, so a recreated
 * screen restores them and skips the profile reload.
 */
package com.obnomex.sparks.activities;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;

import com.obnomex.helpers.AppUtils;
import com.obnomex.helpers.HttpRequestTask;
import com.obnomex.helpers.ImageUtils;
import com.obnomex.helpers.SessionManager;
import com.obnomex.sparks.R;
import com.obnomex.sparks.generics.SensorActivity;
import com.obnomex.sparks.models.ApiResponse;
import com.obnomex.sparks.models.Place;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

import roboguice.inject.InjectResource;
import roboguice.inject.InjectView;

public class FeedbackActivity extends SensorActivity
{
	@InjectView(R.id.editTextFeedbackName)
	private EditText nameField;
	@InjectView(R.id.editTextFeedbackEmail)
	private EditText emailField;
	@InjectView(R.id.editTextFeedbackDetails)
	private EditText detailsField;
	@InjectView(R.id.editTextFeedbackPhone)
	private EditText phoneField;
	@InjectView(R.id.imageButtonFeedbackPhoto)
	private ImageButton photoButton;
	@InjectView(R.id.buttonFeedbackLocation)
	private Button locationButton;
	@InjectView(R.id.buttonSubmitFeedback)
	private Button submitButton;
	@InjectResource(R.string.sparksEmailAddress)
	private String emailAddressLabel;
	@InjectResource(R.string.sparksInvalidEmail)
	private String invalidEmailMessage;
	@InjectResource(R.string.sparksName)
	private String nameLabel;
	@InjectResource(R.string.sparksDetails)
	private String detailsLabel;
	@InjectResource(R.string.sparksFeedbackSubject)
	private String feedbackSubject;
	@InjectResource(R.string.sparksFeedbackEmail)
	private String feedbackEmail;
	@InjectResource(R.string.sparksLoading)
	private String loadingMessage;

	/**
	 * Place chosen on the location listing screen; it also sets the text of the location button.
	 */
	private Place location;
	private File photoFile;
	/**
	 * "lat,lng" text from the photo result; it takes priority over the picked place.
	 */
	private String coordinates;

	/**
	 * savedName and savedEmail being non-null is what stops onResume from fetching the profile.
	 */
	private String savedName;
	private String savedEmail;

	/**
	 * Checks run in order: email present, email valid, name, details. Only the first failure is
	 * reported, as a message naming the field, or as an alert for an invalid email. Phone is
	 * optional.
	 */
	private boolean validateInput()
	{
		if (AppUtils.isEmpty(emailField.getText().toString())) {
			AppUtils.showMessage(this, emailAddressLabel);
			return false;
		}
		else if (!AppUtils.isValidEmail(emailField.getText().toString())) {
			AppUtils.showAlert(this, null, invalidEmailMessage);
			return false;
		}
		else if (AppUtils.isEmpty(nameField.getText().toString())) {
			AppUtils.showMessage(this, nameLabel);
			return false;
		}
		else if (AppUtils.isEmpty(detailsField.getText().toString())) {
			AppUtils.showMessage(this, detailsLabel);
			return false;
		}
		else {
			return true;
		}
	}

	private void setupPhotoButton()
	{
		photoButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view)
			{
				AppUtils.openImagePicker(self());
			}
		});
	}

	private void setupLocationButton()
	{
		locationButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view)
			{
				Intent intent = new Intent(FeedbackActivity.this, LocationListingActivity.class);
				intent.putExtra("type", "feedback");
				// 6312 is the request code that onActivityResult matches to read the picked place.
				startActivityForResult(intent, 6312);
			}
		});
	}

	private void setupSubmitButton()
	{
		submitButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v)
			{
				submitFeedback();
			}
		});
	}

	private void submitFeedback()
	{
		if (validateInput()) {
			String actualLocation = null;
			if (coordinates != null) { // from the photo capture result
				actualLocation = coordinates;
			}
			else if (location != null) {
				actualLocation = location.getLatitude() + "," + location.getLongitude();
			}
			else {
				actualLocation = getCoordinates();
			}

			String details = detailsField.getText().toString().trim();
			// Details longer than 99 characters go into the subject as the first 100 plus "..."
			// (150 characters become 100 + "..."); shorter details are used whole.
			if (detailsField.getText().toString().trim().length() > 99) {
				feedbackSubject += " - " + details.substring(0, 100) + "...";
			}
			else {
				feedbackSubject += " - " + details;
			}

			String body = "Details: " + details + "\n";

			// The named-place line appears only when a place was picked; the map line always uses
			// actualLocation.
			if (location != null) {
				body += "Location: " + locationButton.getText().toString() + "\n";
			}

			body += "Location in Google Maps: " + "http://maps.google.com.sg/maps?q=" + actualLocation + "\n"
					+ "Name: " + nameField.getText().toString() + "\n" + "Email: " + emailField.getText().toString()
					+ "\n";

			if (!AppUtils.isEmpty(phoneField.getText().toString())) {
				body += "Phone: " + phoneField.getText().toString();
			}

			// With no photo the attachment stays null.
			Uri attachment = null;
			if (photoFile != null) {
				attachment = Uri.fromFile(photoFile);
			}

			AppUtils.sendEmail(this, feedbackEmail, feedbackSubject, body, attachment);
		}
	}

	protected void showLocation()
	{
		if (this.location != null) {
			locationButton.setText(location.getName());
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);
		// For request 23123, coordinates are taken only when both extras are present, but the
		// image is read from the picker either way.
		if (resultCode == RESULT_OK && requestCode == 23123) {
			if (data != null) {
				Bundle bundle = data.getExtras();

				if (bundle != null) {
					String latitude = bundle.getString("latitude");
					String longitude = bundle.getString("longitude");

					if (latitude != null && longitude != null) {
						coordinates = latitude + "," + longitude;
					}
				}
			}
			photoFile = ImageUtils.getPickedImage(self(), photoButton);
		}
		else if (resultCode == RESULT_OK && requestCode == 6312) {
			if (data != null) {
				// The returned Place is shown on the location button through showLocation.
				location = (Place) data.getParcelableExtra("location");
				showLocation();
			}
		}
		else if (requestCode == 6341) {
			finish();
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_feedback);

		setupPhotoButton();
		setupLocationButton();
		setupSubmitButton();

		if (savedInstanceState != null) {
			location = savedInstanceState.getParcelable("location");
			showLocation();

			String photoPath = savedInstanceState.getString("photo");
			if (photoPath != null) {
				photoFile = new File(photoPath);

				try {
					// If decoding fails, the error is only logged: photoFile stays set and will
					// still be attached, but the button keeps its default image.
					Bitmap photo = ImageUtils.decodeBitmap(this, Uri.fromFile(photoFile));
					photoButton.setImageBitmap(photo);
				}
				catch (FileNotFoundException e) {
					e.printStackTrace();
				}
				catch (IOException e) {
					e.printStackTrace();
				}
			}

			// Non-null values here stop onResume from overwriting restored text with profile data.
			savedName = savedInstanceState.getString("name");
			savedEmail = savedInstanceState.getString("email");
		}
	}

	@Override
	public void onResume()
	{
		super.onResume();

		// onSaveInstanceState also sets these fields on this same instance, so coming back from
		// the background does not reload the profile over typed text.
		if (savedEmail == null && savedName == null) {
			if (SessionManager.getInstance(self()).isLoggedIn()) {
				ProfileLoadTask task = new ProfileLoadTask();
				task.setUrl(appHelper.getProfileUrl());
				task.addQueryParam("id", SessionManager.getInstance(self()).getAccountId());

				AppUtils.prepareRequest(task, this.self(), appInfo);
				task.start2();
			}
		}
	}

	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);
		outState.putParcelable("location", location);

		if (photoFile != null) {
			outState.putString("photo", photoFile.getAbsolutePath());
		}

		savedName = nameField.getText().toString();
		savedEmail = emailField.getText().toString();
		outState.putString("name", savedName);
		outState.putString("email", savedEmail);
	}

	@Override
	public void onStart()
	{
		super.onStart();
		AppUtils.trackScreen(this, "Feedback");
	}

	private class ProfileLoadTask extends HttpRequestTask
	{
		ProgressDialog progressDialog;

		@Override
		protected void onPreExecute()
		{
			// Cancelling the dialog cancels the request.
			progressDialog = new ProgressDialog(FeedbackActivity.this);

			progressDialog.setMessage(loadingMessage);
			progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

				@Override
				public void onCancel(DialogInterface dialog)
				{
					ProfileLoadTask.this.cancel(true);
				}
			});

			progressDialog.show();
		}

		@Override
		protected void onPostExecute(Object result)
		{
			onResponse((ApiResponse) result);
		}

		@Override
		protected void onResponse(ApiResponse result)
		{
			// The dialog is dismissed before the result is checked; a null or non-200 response
			// then leaves the fields unchanged and shows no message.
			if (progressDialog.isShowing()) {
				progressDialog.dismiss();
			}

			if (result != null) {
				if (result.getStatusCode() == 200) {
					JSONObject response = result.getBody();

					try {
						// Expects a results object holding first_name and email; both fields are
						// overwritten when it is found.
						JSONObject profile = response.getJSONObject("results");

						String name = profile.getString("first_name");
						String email = profile.getString("email");

						nameField.setText(name);
						emailField.setText(email);
					}
					catch (JSONException e) {
						e.printStackTrace();
					}
				}
			}
		}
	}
}
