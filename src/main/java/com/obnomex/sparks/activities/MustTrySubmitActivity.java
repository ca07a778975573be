/*
 * Collects a new must-try, made of a photo, a location picked in LocationListingActivity, a title
 * and details, and posts it as a multipart request. The photo and location arrive through
 * onActivityResult; the location may also come from the "location" intent extra. Both are saved in
 * onSaveInstanceState and restored in onCreate. submit runs validateForm before building
 * SubmitTask. On success, SubmitTask chains alerts (an optional badge, the submitted message, then
 * the award message) and finishes with RESULT_OK once the last alert is dismissed.
 */
package com.obnomex.sparks.activities;

import android.app.Dialog;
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

import com.obnomex.helpers.ImageUtils;
import com.obnomex.helpers.HttpRequestTask;
import com.obnomex.helpers.AppUtils;
import com.obnomex.sparks.R;
import com.obnomex.sparks.generics.TrackedActivity;
import com.obnomex.sparks.models.ApiResponse;
import com.obnomex.sparks.models.Place;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

import roboguice.inject.InjectResource;
import roboguice.inject.InjectView;

public class MustTrySubmitActivity extends TrackedActivity {
	
	@InjectView(R.id.editTextMustTryTitle) private EditText titleInput;
	@InjectView(R.id.editTextMustTryDetails) private EditText detailsInput;
	@InjectView(R.id.imageButtonMustTryPhoto) private ImageButton photoButton;
	@InjectView(R.id.buttonMustTryLocation) private Button locationButton;
	@InjectView(R.id.buttonSubmitMustTry) private Button submitButton;
	@InjectResource(R.string.sparksSelectRequiredLocation) private String selectLocationMessage;
	@InjectResource(R.string.sparksTitle) private String titleRequiredMessage;
	@InjectResource(R.string.sparksDetails) private String detailsRequiredMessage;
	@InjectResource(R.string.sparksLoading) private String loadingMessage;
	@InjectResource(R.string.sparksProvideRequiredPhoto) private String photoRequiredMessage;
	@InjectResource(R.string.sparksMustTrySubmitted) private String submittedMessage;
	@InjectResource(R.string.sparksMustTryAwardPoint) private String awardPointMessage;
	/**
	 * Set from the picker result or from the path restored in onCreate. validateForm requires it.
	 */
	private File photoFile;
	/**
	 * Set from the intent extra, the picker result or saved state. Its id is posted as the
	 * location.
	 */
	private Place location;
	private SubmitTask submitTask;
	
	
	private void updateLocationText() {
		if(location != null) {
			locationButton.setText(location.getName());
		}
	}
	private void setupSubmitClick() {
		submitButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				submit();				
			}
			
		});		
	}
	/**
	 * Checks photo, then location, then title, then details, and reports only the first failure.
	 * Missing photo or location shows an alert, while empty text fields use AppUtils.showMessage.
	 * The result is true only when all four checks pass.
	 */
	private boolean validateForm() {
		boolean success = false;		
		if(photoFile==null) {
			AppUtils.showAlert(self(), null, photoRequiredMessage);
		}else{
			if(location == null) {
				AppUtils.showAlert(self(), null, selectLocationMessage);
			}else {
				if(AppUtils.isEmpty(titleInput.getText().toString()))
					AppUtils.showMessage(this, titleRequiredMessage);
				else {
					if(AppUtils.isEmpty(detailsInput.getText().toString())) {
						AppUtils.showMessage(this, detailsRequiredMessage);				
					}else {			
						success = true;			
					}
				}
			}
		}
		return success;
	}
	
	private void setupLocationClick() {
		locationButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Intent locIntent = new Intent(MustTrySubmitActivity.this,LocationListingActivity.class);
				locIntent.putExtra("type","musttry");
				// 6312 is the location picker's request code
				startActivityForResult(locIntent,6312);
			}
		});
	}
	private void setupPhotoClick() {
		photoButton.setOnClickListener(new View.OnClickListener() {			
			@Override
			public void onClick(View v) {
				AppUtils.openImagePicker(self());
			}
		});
	}
	
	protected void submit() {
		if(validateForm()) {
			ImageUtils.hideSoftKeyboard(self());
			submitTask = new SubmitTask();
			submitTask.setUrl(appHelper.getSubmitMustTryUrl());
			submitTask.setMethod("POST");
			submitTask.addPostParam("title", titleInput.getText().toString().trim());
			submitTask.addPostParam("description", detailsInput.getText().toString().trim());
			// location is non-null here because validateForm has rejected a missing one.
			submitTask.addPostParam(appInfoHelper.locationIdKey(), String.valueOf(location.getId()));
			submitTask.addPostParam(appInfoHelper.getDeviceIdKey(), AppUtils.getDeviceId(self()));
			AppUtils.prepareRequest(submitTask, self(), appInfo);
			// The null check always passes after validation, since validateForm also requires a
			// photo.
			if(photoFile != null)
				submitTask.addFilePart("photo",photoFile.getAbsolutePath());
			
			submitTask.start2();
		}
		
	}
	
	protected class SubmitTask extends HttpRequestTask{
		ProgressDialog progressDialog;

		@Override
		protected void onPostExecute(Object result) {
			onResponse((ApiResponse) result);
		}

		@Override
		protected void onPreExecute() {
			progressDialog = new ProgressDialog(
					MustTrySubmitActivity.this);
			progressDialog.setMessage(loadingMessage);
			progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

				@Override
				public void onCancel(DialogInterface arg0) {
					cancel(true);
				}
				
			});
			progressDialog.show();
		}	
		
		/**
		 * Each alert opens only when the previous one is dismissed: the submitted message, then
		 * the award message, then RESULT_OK and finish.
		 */
		private void showResultDialogs() {
			Dialog resultDialog = AppUtils.showAlert(MustTrySubmitActivity.this.self(), null, submittedMessage);	
			resultDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {

				@Override
				public void onDismiss(
						DialogInterface arg0) {
					Dialog awardDialog = AppUtils.showAlert(MustTrySubmitActivity.this.self(), null, awardPointMessage);	
					awardDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {

						@Override
						public void onDismiss(
								DialogInterface arg0) {
							MustTrySubmitActivity.this.setResult(RESULT_OK);
							MustTrySubmitActivity.this.finish();
						}
						
					});
				}
				
			});
		}
		
		@Override
		protected void onResponse(ApiResponse response) {
			progressDialog.dismiss();
			if(response!=null) {
				JSONObject responseBody = response.getBody();
				if(response.getStatusCode() == 200) {
					JSONObject resultObj = responseBody.optJSONObject("results");
					// A badge is shown only when "badge" exists and is not empty. It is shown
					// first, and its dismissal leads into the regular result alerts.
					if(resultObj.optString("badge",null)!=null&&!AppUtils.isEmpty(resultObj.optString("badge"))) {
						String message = resultObj.optString("badge");
						Dialog dialog = AppUtils.showAlert(MustTrySubmitActivity.this.self(), null, message);
						dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {

							@Override
							public void onDismiss(
									DialogInterface arg0) {
								showResultDialogs();
							}
							
						});
					}else {
						showResultDialogs();
					}
				}else {
					// On a non-200 status, the server's message is shown, or an unknown error if
					// the body has none. The form stays open so the user can submit again.
					try {
						String message = responseBody.getString("message");
						AppUtils.showAlert(MustTrySubmitActivity.this.self(), null, message);
					}catch(JSONException e) {
						AppUtils.showUnknownError(MustTrySubmitActivity.this.self());
						e.printStackTrace();
					}
				}
			}else{
				AppUtils.showNetworkError(self());
			}
		}

	}
	
	@Override
	public void onActivityResult(int requestCode,int resultCode,Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// 23123: photo picker, 6312: location picker
		if(resultCode==RESULT_OK&&requestCode==23123) {
			photoFile = ImageUtils.getPickedImage(self(),photoButton);
		}else if(resultCode == RESULT_OK&&requestCode == 6312&&data!=null) {
			location = data.getParcelableExtra("location");
			updateLocationText();					
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_submit_must_try);
		setupPhotoClick();
		setupLocationClick();
		setupSubmitClick();
		// The intent's location is applied first, and saved state replaces it when the activity is
		// recreated.
		if(getIntent().getParcelableExtra("location")!=null) {
			location = getIntent().getParcelableExtra("location");
			updateLocationText();
		}
		if(savedInstanceState != null) {
			location=savedInstanceState.getParcelable("location");
			updateLocationText();
			String photoPath = savedInstanceState.getString("photo");
			// The preview is decoded again from the saved path. A decode failure is only logged,
			// and photoFile stays set.
			if(photoPath != null) {
				photoFile = new File(photoPath);
				try{
					Bitmap bitmap = ImageUtils.decodeBitmap(this, Uri.fromFile(photoFile));
					photoButton.setImageBitmap(bitmap);
				}catch(FileNotFoundException e) {
					e.printStackTrace();
				}catch(IOException e) {
					e.printStackTrace();
				}
			}
		}
	
	}
	
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putParcelable("location", location);
		// Only the photo's path is saved, not the bitmap. onCreate rebuilds the preview from that
		// path.
		if(photoFile != null)
			outState.putString("photo",photoFile.getAbsolutePath());
	}
	
	@Override
	public void onStart() {
		super.onStart();
		AppUtils.trackScreen(this, "Must Try Create");
	}
}
