/*
 * Two-step registration screen built on a TabHost whose tabs are paged by a CustomViewPager
 * through TabPagerAdapter. The public setters collect form values into fields, showSecondStep
 * moves to the second tab, and submitSignUp posts everything collected through SignUpTask. On a
 * 200 the returned account id and access token are saved through SessionManager and
 * OtpcodeVerifyActivity is opened with them. The current tab and the required fields go into the
 * saved-instance bundle so a recreated activity restores them.
 */
package com.obnomex.sparks.activities;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TabHost;
import android.widget.TextView;

import com.obnomex.customviews.CustomViewPager;
import com.obnomex.helpers.AppUtils;
import com.obnomex.helpers.HttpRequestTask;
import com.obnomex.helpers.SessionManager;
import com.obnomex.sparks.R;
import com.obnomex.sparks.adapters.TabPagerAdapter;
import com.obnomex.sparks.fragments.SignUpStep1Fragment;
import com.obnomex.sparks.fragments.SignUpStep2Fragment;
import com.obnomex.sparks.generics.TrackedCompatActivity;
import com.obnomex.sparks.models.ApiResponse;

import java.io.File;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

import roboguice.inject.InjectResource;
import roboguice.inject.InjectView;

public class SignUpActivity extends TrackedCompatActivity {
	
	@InjectResource(R.string.sparksLoading)
	private String loadingMessage;
	
	@InjectView(android.R.id.tabhost)
	private TabHost tabHost;
	
	@InjectView(R.id.pager)
	private CustomViewPager viewPager;
	
	
	/**
	 * Built in onCreate once the layout is set, from the injected tabHost and viewPager.
	 */
	private TabPagerAdapter tabAdapter;	
	
	/**
	 * Values gathered by the setters; the first five are always passed to the request, while the
	 * others are sent only when non-null.
	 */
	private String email;
	private String password;
	private String dateOfBirth;
	private String gender;
	private String postalCode;
	private String name;
	private String mobileNumber;
	private String interest;
	private String description;
	private File photo;
	private SignUpStep1Fragment step1Fragment;
	private SignUpStep2Fragment step2Fragment;
	
	/**
	 * Kept so onDestroy can cancel a request still in flight; each submitSignUp call replaces it
	 * with a new task.
	 */
	protected SignUpTask signUpTask;
	
	public void setPhoto(File photoFile){
		this.photo = photoFile;
	}
	public void setEmail(String Email)
	{
		this.email = Email;
	}
	public void submitSignUp()
	{
		this.signUpTask = new SignUpTask();
		this.signUpTask.setUrl(this.appHelper.getRegisterUrl());
		this.signUpTask.setMethod("POST");
		// prepareRequest is called here before any form field is added.
		AppUtils.prepareRequest(this.signUpTask, self(), this.appInfo);
		this.signUpTask.addPostParam("email", email);
		this.signUpTask.addPostParam("password", password);
		this.signUpTask.addPostParam("date_of_birth", dateOfBirth);
		this.signUpTask.addPostParam("gender", gender);
		this.signUpTask.addPostParam("postal", postalCode);
		// optional
		if (name != null) {
			this.signUpTask.addPostParam("first_name", name);
		}
		// The photo is attached as a file part by its absolute path rather than as bytes.
		if (photo != null) {
			this.signUpTask.addFilePart("photo", this.photo.getAbsolutePath());	
		}
		if (interest != null) {
			this.signUpTask.addPostParam("interest", interest);
		}
		
		if (mobileNumber != null) {
			this.signUpTask.addPostParam("mobile_no", mobileNumber);
		}
		
		if (description != null) {
			this.signUpTask.addPostParam("desc", description);
		}
		
		// fromFB is 0 here, while the Facebook screen sends 1 to the same getRegisterUrl endpoint.
		this.signUpTask.addPostParam("fromFB", "0");
		this.signUpTask.addPostParam("source", "Nparks");
		this.signUpTask.start2();
	}
	
	public void setPassword(String pwd) {
		this.password = pwd;
	}
	
	/**
	 * Moves to index 1, the step2 tab added second in onCreate; does nothing while tabHost is
	 * null.
	 */
	public void showSecondStep() {
		if (tabHost != null) {
			tabHost.setCurrentTab(1);
		}
	}
	
	public void setDateOfBirth(String date) {
		this.dateOfBirth = date;
	}
	
	public void setGender(String gender) {
		this.gender = gender;
	}
	
	public void setPostalCode(String postalCode) {
		this.postalCode = postalCode;
	}
	
	public void setName(String name) {
		this.name = name;
	}
	
	public void setMobileNumber(String mobileNumber){
		this.mobileNumber = mobileNumber;
	}
	
	public void setInterest(String interest) {
		this.interest = interest;
	}
	
	public void setDescription(String description) {
		this.description = description;
	}
	
	@Override
	public void onBackPressed() {
		if (tabHost != null) {
			if (tabHost.getCurrentTabTag() == "step2") {
				tabHost.setCurrentTab(0);
				return;
			}
		}
		super.onBackPressed();
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_sign_up);
		
		tabAdapter = new TabPagerAdapter(this, tabHost, viewPager);
		tabHost.setup();
		// Swipe paging is switched off and the tab widget disabled below, leaving showSecondStep
		// as the code path that moves forward.
		viewPager.setPagingEnabled(false);

		// create the tabs
		tabAdapter.addTab(
				tabHost.newTabSpec("step1").setIndicator("Step 1"),
				SignUpStep1Fragment.class, null);
		tabAdapter.addTab(
				tabHost.newTabSpec("step2").setIndicator("Step 2"),
				SignUpStep2Fragment.class, null);
		
		// getItem returns the fragments by position, 0 for step1 and 1 for step2, matching the
		// addTab order above.
		step1Fragment = (SignUpStep1Fragment) tabAdapter.getItem(0);
		step2Fragment = (SignUpStep2Fragment) tabAdapter.getItem(1);
		
		tabHost.getTabWidget().setEnabled(false);
		
		// Restyles every tab indicator; the loop runs once per added tab, twice here.
		for (int i = 0; i < tabHost.getTabWidget().getChildCount(); i++) {
			 // Below Jelly Bean the background goes through setBackgroundDrawable with the
			 // drawable loaded from resources; from Jelly Bean on, setBackgroundResource takes the
			 // id directly.
			 if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
				 tabHost.getTabWidget().getChildAt(i)
	                .setBackgroundDrawable(getResources().getDrawable(R.drawable.tab_indicator_ab_green));
			 }
			 else {
				 tabHost.getTabWidget().getChildAt(i)
		         .setBackgroundResource(R.drawable.tab_indicator_ab_green);
			 }
			 
			 // Below Ice Cream Sandwich the label, taken as child 1 of the indicator view, is
			 // uppercased and centred in black; the cast expects a TextView at that index.
			 if (Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
				 TextView tv = (TextView)((ViewGroup)tabHost.getTabWidget().getChildAt(i)).getChildAt(1);
				 // Locale.ENGLISH keeps the uppercasing independent of the device locale, so Step
				 // 1 becomes STEP 1 everywhere.
				 tv.setText(tv.getText().toString().toUpperCase(java.util.Locale.ENGLISH));
				 RelativeLayout.LayoutParams rp = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
				 rp.addRule(RelativeLayout.CENTER_IN_PARENT);
				 tv.setLayoutParams(rp);
				 
				 tv.setTextColor(getResources().getColor(R.color.Black));
				 tv.setGravity(Gravity.CENTER_HORIZONTAL|Gravity.CENTER_VERTICAL);
			 }
			 
		}
		
		// Restores the tab by its tag and the fields saved in onSaveInstanceState. Mobile number,
		// interest, description and photo are not in the bundle, so after recreation they are null
		// and submitSignUp leaves them out unless they are set again.
		if(savedInstanceState != null) {
			
			this.tabHost.setCurrentTabByTag(savedInstanceState.getString("tab"));
			
			this.name = savedInstanceState.getString("name");
			this.email = savedInstanceState.getString("email");
			this.password = savedInstanceState.getString("password");
			this.dateOfBirth = savedInstanceState.getString("date_of_birth");
			this.gender = savedInstanceState.getString("gender");
			this.postalCode = savedInstanceState.getString("postal");
		}
	}
	
	@Override
	public void onDestroy() {

		super.onDestroy();
		
		// Cancels a registration still running so its callback does not touch this destroyed
		// activity.
		if(this.signUpTask != null) {
			
			this.signUpTask.cancel(true);
		}
	}
	
	private class SignUpTask extends HttpRequestTask {

		ProgressDialog progressDialog;
		
		@Override
		protected void onPreExecute() {

			this.progressDialog = new ProgressDialog(SignUpActivity.this);
			this.progressDialog.setMessage(loadingMessage);
			this.progressDialog.setCancelable(false);
			// Not cancellable, so the dialog stays up until onResponse dismisses it.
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
				
				// Success saves the session with false as the third argument, unlike sign-in, then
				// opens OtpcodeVerifyActivity with the id and token as accId and accToken extras.
				// finish is not called, so this screen stays on the back stack.
				if (response.getStatusCode() == 200) 	{
					JSONObject responseBody = response.getBody();
					
					try {
					

						responseBody
								.getString("message");
						JSONObject resultObject = responseBody
								.getJSONObject("results");
						
						String accountId = resultObject.getString(appInfoHelper.getAccountIdKey());
						String accessToken = resultObject.getString(appInfoHelper.getAccessTokenKey());
						
						SessionManager.getInstance(SignUpActivity.this)
								.saveSession(accessToken, accountId, false);

						Intent intent = new Intent(SignUpActivity.this,
								OtpcodeVerifyActivity.class);
						intent.putExtra("accId", accountId);
						intent.putExtra("accToken", accessToken);

						SignUpActivity.this.startActivity(intent);
					} catch (JSONException e) {
						// Reached when message, results or either key is missing; nothing is saved
						// and no activity starts.
						AppUtils.showParseError(SignUpActivity.this);
						e.printStackTrace();
					}
				}
				else if (response.getStatusCode() >= 500) 	{
					AppUtils.showServerError(SignUpActivity.this);
				}
				else {
					JSONObject responseBody = response.getBody();
					
					try {
						// Other codes, such as 400 or 404, show the server's message in an alert.
						final String errorMsg = responseBody.get("message").toString();
						AppUtils.showAlert(SignUpActivity.this, null, errorMsg);
					} catch (JSONException e) {
						AppUtils.showParseError(SignUpActivity.this);
						e.printStackTrace();
					}
				}
			}
			else {
				
				// A null response means no reply was obtained and is reported as a network error.
				AppUtils.showNetworkError(SignUpActivity.this);
			}
		}
	}
	
	
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		
		// Saves what onCreate restores, under the same keys; both lists must stay in step when a
		// field is added.
		outState.putString("tab", tabHost.getCurrentTabTag());
		outState.putString("name", name);
		outState.putString("email", email);
		outState.putString("password", password);
		outState.putString("date_of_birth", dateOfBirth);
		outState.putString("gender", gender);
		outState.putString("postal", postalCode);
	}
	
	
	

	@Override
	public void onStart() {

		super.onStart();
		// Records the screen as Sign up each time the activity starts, including on return from
		// OtpcodeVerifyActivity.
		AppUtils.trackScreen(this, "Sign up");
	}
}
