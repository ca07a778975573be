/*
 * Runs the sign-in screen, offering email and password sign-in, Facebook sign-in, and links to
 * sign-up and password reset. Email sign-in is checked by validateInput and posted by LoginTask.
 * Facebook sign-in goes through the LoginManager callback registered in onCreate, then a Graph
 * "me" request, then FacebookLoginTask, which either saves a session or hands the Facebook data to
 * SignUpFBActivity. After any successful login a NearRequestTask posts the coordinates and GCM is
 * set up before navigateNext leaves the screen. onResume takes the same exit at once when
 * SessionManager already holds a logged-in session.
 */
package com.obnomex.sparks.activities;

import android.app.ProgressDialog;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.FacebookSdk;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.facebook.Profile;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.obnomex.helpers.AppUtils;
import com.obnomex.helpers.CipherHelper;
import com.obnomex.helpers.GcmManager;
import com.obnomex.helpers.HttpRequestTask;
import com.obnomex.helpers.SessionManager;
import com.obnomex.helpers.SignatureChecker;
import com.obnomex.sparks.R;
import com.obnomex.sparks.models.ApiResponse;
import com.obnomex.sparks.generics.SensorActivity;

import java.util.Arrays;

import javax.inject.Inject;

import org.json.JSONException;
import org.json.JSONObject;

import roboguice.inject.InjectResource;
import roboguice.inject.InjectView;

public class FirstActivity extends SensorActivity {

	@InjectView(R.id.buttonSignUpLater)
	private Button signUpLaterButton;
	@InjectView(R.id.textViewForgotPassword)
	private TextView forgotPasswordTextView;
	@InjectView(R.id.buttonFacebookLogin)
	private Button facebookLoginButton;
	@InjectView(R.id.textViewSignUp)
	private TextView signUpTextView;
	@InjectView(R.id.buttonSignIn)
	private Button signInButton;
	@InjectView(R.id.editTextEmailAddress)
	private EditText emailEditText;
	@InjectView(R.id.editTextPassword)
	private EditText passwordEditText;

	@InjectResource(R.string.signUp)
	private String signUpText;
	@InjectResource(R.string.sparksForgotPassword)
	private String forgotPasswordText;
	@InjectResource(R.string.sparksNetworkError)
	private String networkErrorText;
	@InjectResource(R.string.sparksLoggingIn)
	private String loggingInText;

	@InjectResource(R.string.sparksEmailAddress)
	private String emailAddressLabel;
	@InjectResource(R.string.sparksPassword)
	private String passwordLabel;
	@InjectResource(R.string.sparksInvalidEmail)
	private String invalidEmailText;
	@InjectResource(R.string.sparksLoading)
	private String loadingText;
	@InjectResource(R.string.sparksInvalidUsername)
	private String invalidUsernameText;

	@Inject
	Resources resources;

	/**
	 * Kept in a field so onDestroy can cancel a pending email login.
	 */
	private LoginTask loginTask;
	private NearRequestTask nearRequestTask;
	/**
	 * Non-null only while a Facebook login request is pending; submitFacebookLogin checks it and
	 * FacebookLoginTask clears it on response.
	 */
	FacebookLoginTask facebookLoginTask;

	/**
	 * Filled from the Graph response before the backend call; FacebookLoginTask reads its "fbId"
	 * and passes the whole bundle on to Facebook sign-up.
	 */
	public Bundle facebookUserData;
	/**
	 * Set from the "isFirst" intent extra in onCreate; decides whether navigateNext opens
	 * MainActivity or just closes this screen.
	 */
	private boolean isFirstLaunch = false;
	CallbackManager callbackManager;

	private void setupFacebookButton(Bundle savedInstanceState) {
		// The login result does not come back here but through onActivityResult into
		// callbackManager, so loginWithFacebook must already have registered its callback.
		facebookLoginButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				LoginManager.getInstance()
						.logInWithReadPermissions(FirstActivity.this,
								Arrays.asList("user_birthday", "email", "public_profile"));
			}
		});
	}

	private void proceedToNextScreen() {
		navigateNext();
	}

	private void setupSignInButton() {
		signInButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				signIn();
			}
		});
	}

	private boolean validateInput() {
		boolean isValid = false;

		if (AppUtils.isEmpty(emailEditText.getText().toString())) {
			AppUtils.showMessage(self(), emailAddressLabel);
		} else if (!AppUtils.isValidEmail(emailEditText.getText().toString())) {
			AppUtils.showAlert(this, "Invalid Email", invalidEmailText);
		} else if (AppUtils.isEmpty(passwordEditText.getText()
				.toString())) {
			AppUtils.showMessage(this, passwordLabel);
		} else if (passwordEditText.getText().toString().length() < 6) {
			AppUtils.showAlert(this, "Invalid Password",
					getString(R.string.sparksPasswordLength));
		} else {
			isValid = true;
		}

		return isValid;
	}

	private void setupSignUpLink() {
		// The whole string becomes a link: the clickable span and the white colour both cover 0 to
		// its length.
		SpannableString ss = new SpannableString(signUpText);

		ClickableSpan clickableSpan = new ClickableSpan() {
			@Override
			public void onClick(View widget) {
				Intent intent = new Intent(FirstActivity.this,
						SignUpActivity.class);
				startActivity(intent);
			}
		};

		ss.setSpan(clickableSpan, 0, signUpText.length(),
				Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		ss.setSpan(new ForegroundColorSpan(resources
				.getColor(R.color.White)), 0, signUpText.length(), 0);
		signUpTextView.setText(ss);
		signUpTextView.setHighlightColor(resources.getColor(R.color.sparks_yellow));
		// Without LinkMovementMethod the TextView never passes taps to the ClickableSpan.
		signUpTextView.setMovementMethod(LinkMovementMethod.getInstance());
	}

	private void navigateNext() {
		// When started as the app's first screen, MainActivity must be opened explicitly.
		// Otherwise finishing returns to whichever screen opened this one.
		if (isFirstLaunch) {
			Intent intent = new Intent(this, MainActivity.class);
			intent.putExtra("source", "Nparks");
			startActivity(intent);
			finish();
		} else {
			finish();
		}
	}

	private void setupSignUpLaterButton() {
		signUpLaterButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				navigateNext();

			}
		});
	}

	private void setupForgotPasswordLink() {
		SpannableString ss = new SpannableString(forgotPasswordText);

		ClickableSpan clickableSpan = new ClickableSpan() {
			@Override
			public void onClick(View widget) {
				Intent intent = new Intent(FirstActivity.this,
						ForgotPasswordActivity.class);
				startActivity(intent);
			}
		};

		ss.setSpan(clickableSpan, 0, forgotPasswordText.length(),
				Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		ss.setSpan(new ForegroundColorSpan(resources
				.getColor(R.color.White)), 0, forgotPasswordText.length(),
				0);
		forgotPasswordTextView.setText(ss);
		forgotPasswordTextView.setHighlightColor(resources.getColor(R.color.sparks_yellow));
		forgotPasswordTextView.setMovementMethod(LinkMovementMethod
				.getInstance());
	}

	/**
	 * Does nothing when validation fails. "fromFB" = "0" lets the shared login endpoint tell email
	 * logins apart from Facebook ones.
	 */
	private void signIn() {
		if (validateInput()) {
			loginTask = new LoginTask();
			loginTask.setUrl(appHelper.getLoginUrl());
			loginTask.setMethod("POST");
			loginTask.addPostParam("email", emailEditText.getText()
					.toString());
			loginTask.addPostParam("password", passwordEditText
					.getText().toString());
			loginTask.addPostParam("fromFB", "0");
			AppUtils.prepareRequest(loginTask, self(), appInfo);
			loginTask.start2();
		}
	}

	/**
	 * A second call while a request is pending is ignored. The guard resets once FacebookLoginTask
	 * gets a response, whatever its outcome.
	 */
	public void submitFacebookLogin(final String email) {
		// Only one Facebook login request at a time
		if (facebookLoginTask == null) {
			facebookLoginTask = new FacebookLoginTask();
			facebookLoginTask.setUrl(appHelper.getLoginUrl());
			appHelper.getLoginUrl();
			facebookLoginTask.setMethod("POST");
			facebookLoginTask.addPostParam("email", email);
			AppUtils.prepareRequest(facebookLoginTask, self(), appInfo);
			facebookLoginTask.addPostParam("fromFB", "1");
			facebookLoginTask.start2();
		}
	}

	/**
	 * Must run before any Facebook button tap and before onActivityResult, because it creates
	 * callbackManager.
	 */
	public void loginWithFacebook() {
		FacebookSdk.sdkInitialize(getApplicationContext());
		callbackManager = CallbackManager.Factory.create();
		// Callback registration
        LoginManager.getInstance().registerCallback(callbackManager, new FacebookCallback<LoginResult>() {
			@Override
			public void onError(FacebookException error) {
				AppUtils.showAlert(FirstActivity.this, networkErrorText, error.getMessage());
			}

            @Override
            public void onSuccess(LoginResult loginResult) {
				// Only after a successful Facebook login does this fetch the user's own Graph
				// object with the fields set below. The result is handled asynchronously in
				// onCompleted.
				GraphRequest request = GraphRequest.newMeRequest(AccessToken.getCurrentAccessToken(), new GraphRequest.GraphJSONObjectCallback() {
					@Override
					public void onCompleted(JSONObject object, GraphResponse response) {
						try {
							// Email is required: if it is missing, the JSONException skips the
							// rest and shows the Facebook email hint.
							String email = object.getString("email");
							String fbId = "";
							String name = "";
							String gender = "";
							String desc = "";

							// Each lookup can throw. The first failure skips the remaining ones,
							// so a profile with id and name but no gender keeps both gender and
							// desc as "".
							try {
								Profile currentProfile = Profile.getCurrentProfile();
								fbId = currentProfile.getId();
								name = currentProfile.getName();
								gender = object.getString("gender");
								desc = object.getString("quotes").toString();
							} catch (Exception e) {
								// Profile details are optional
							}
							facebookUserData = new Bundle();
							facebookUserData.putString("fbId", fbId);
							facebookUserData.putString("name", name);
							// Gender is cut to its first letter, so "male" is stored as "m"; an
							// empty value stays "".
							if (gender.length() > 0) {
								facebookUserData.putString("gender", Character.toString(gender.charAt(0)));
							} else {
								facebookUserData.putString("gender", "");
							}
							facebookUserData.putString("desc", desc);
							facebookUserData.putString("email", email);
							submitFacebookLogin(email);
						} catch (JSONException e) {
							AppUtils.showAlert(self(), null,
									getString(R.string.sparksFacebookEmailHint));
							e.printStackTrace();
						}
					}
				});
				Bundle parameters = new Bundle();
                parameters.putString("fields", "email,id,name,link,about,birthday,gender");
				request.setParameters(parameters);
				request.executeAsync();
			}

            @Override
            public void onCancel() {

            }
        });
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Forwards Facebook's activity result so the callback registered in loginWithFacebook
		// fires.
		callbackManager.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_first);

		// Defaults to false when the extra is absent, so navigateNext then only finishes.
		isFirstLaunch = getIntent().getBooleanExtra("isFirst", false);

        CipherHelper cipherHelper = new CipherHelper(new SignatureChecker().getSignatureHash(getPackageManager(), getPackageName()));
        String testEnc = cipherHelper.encrypt("http://www.backend.example/app-api/index.php/");
        Log.d("Message", "Dec: " + cipherHelper.decrypt(testEnc) + " :> Enc: " + testEnc);

		// Registered before the buttons are wired, so a tap can never arrive before
		// callbackManager exists.
		loginWithFacebook();

		setupFacebookButton(savedInstanceState);
		setupSignUpLink();
		setupSignInButton();
		setupForgotPasswordLink();
		setupSignUpLaterButton();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (loginTask != null) {
			loginTask.cancel(true);
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		// A stored account id, access token and logged-in flag skip the sign-in form entirely: the
		// location is posted, GCM is started and the screen is left.
		if (SessionManager.getInstance(this).getAccountId() != null &&
				SessionManager.getInstance(this).getAccessToken() != null && SessionManager.getInstance(this).isLoggedIn())
        {
            nearRequestTask = new NearRequestTask();
            nearRequestTask.setUrl(appHelper.updateLocationUrl());
            nearRequestTask.setMethod("POST");

            nearRequestTask.addPostParam("near", getCoordinates());
            nearRequestTask.addPostParam("a3_account_id", SessionManager.getInstance(this)
                    .getAccountId());

            AppUtils.prepareRequest(nearRequestTask, self(), appInfo);
            nearRequestTask.start2();
			GcmManager gcmManager = new GcmManager();
			gcmManager.init(self());
			proceedToNextScreen();
		}
	}

	@Override
    public void onStart() {
        super.onStart();
        AppUtils.trackScreen(this, "Sign in");
    }

	private class LoginTask extends HttpRequestTask {
		/**
		 * The dialog is not cancelable, so it stays up until onResponse dismisses it.
		 */
		ProgressDialog progressDialog;

		@Override
		protected void onPreExecute() {
			progressDialog = new ProgressDialog(
					FirstActivity.this.self());
			progressDialog.setMessage(loadingText);
			progressDialog.setCancelable(false);
			progressDialog.show();
		}

		@Override
		protected void onPostExecute(Object result) {
			// The task result is expected to be an ApiResponse or null; null means the network
			// call failed.
			onResponse((ApiResponse) result);
		}

		@Override
		protected void onResponse(ApiResponse response) {
			progressDialog.dismiss();

			if (response != null) {
				JSONObject responseBody = response.getBody();

				if (response.getStatusCode() == 200) {
					try {
						JSONObject jsonObject = responseBody
								.getJSONObject("results");
						// The JSON key names for account id and token come from appInfoHelper, not
						// from fixed strings.
						String accountId = jsonObject.getString(appInfoHelper
								.getAccountIdKey());
						String accessToken = jsonObject.getString(appInfoHelper
								.getAccessTokenKey());

						Boolean is_email_verified = jsonObject.getBoolean("is_email_verified");

						// The session is saved before branching, so the OTP screen can read the
						// account id and token back from SessionManager.
						SessionManager.getInstance(self())
								.saveSession(accessToken, accountId, is_email_verified);

						// Unverified accounts go to OTP verification and this activity stays open;
						// verified ones get GCM, a location post and the next screen.
						if(!is_email_verified) {
							Intent intent = new Intent(FirstActivity.this, OtpcodeVerifyActivity.class);
							intent.putExtra("accId", SessionManager.getInstance(self()).getAccountId());
							intent.putExtra("accToken", SessionManager.getInstance(self()).getAccessToken());
							FirstActivity.this.startActivity(intent);
						} else {
							GcmManager gcmManager = new GcmManager();
							gcmManager.init(self());

							nearRequestTask = new NearRequestTask();

							nearRequestTask.setUrl(appHelper.updateLocationUrl());
							nearRequestTask.setMethod("POST");

							nearRequestTask.addPostParam("near", getCoordinates());
							nearRequestTask.addPostParam("a3_account_id", SessionManager.getInstance(
									FirstActivity.this
							).getAccountId());

							AppUtils.prepareRequest(nearRequestTask, self(), appInfo);
							nearRequestTask.start2();

							proceedToNextScreen();
						}
					} catch (JSONException e) {
						AppUtils.showParseError(self());
						e.printStackTrace();
					}

				} else if (response.getStatusCode() == 500) {
					AppUtils.showServerError(self());
				} else {

					try {
						String message = responseBody.getString("message");
						AppUtils.showAlert(self(), null,
								invalidUsernameText);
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

	/**
	 * Posts the location and ignores the response: there is no progress UI and onResponse does
	 * nothing.
	 */
	private class NearRequestTask extends HttpRequestTask {
		@Override
		protected void onPreExecute() {

		}

		@Override
		protected void onPostExecute(Object result) {
			onResponse((ApiResponse) result);
		}

		@Override
		protected void onResponse(ApiResponse response) {

		}
	}

	private class FacebookLoginTask extends HttpRequestTask {
		ProgressDialog progressDialog;

		@Override
		public void onPreExecute() {
			progressDialog = new ProgressDialog(FirstActivity.this);
			progressDialog.setMessage(loggingInText);
			progressDialog.setCancelable(false);
			progressDialog.show();
		}

		@Override
		protected void onPostExecute(Object result) {
			onResponse((ApiResponse) result);
		}

		@Override
		protected void onResponse(ApiResponse response) {
			progressDialog.dismiss();
			// Cleared before any branch, so every outcome, including errors, allows a new Facebook
			// login attempt.
			facebookLoginTask = null;
			if (response != null) {
				if (response.getStatusCode() == 200) {

					JSONObject responseBody = response.getBody();

					try {
						JSONObject jsonObject = responseBody
								.getJSONObject("results");
						String accountId = jsonObject.getString(appInfoHelper.getAccountIdKey());
						String accessToken = jsonObject.getString(appInfoHelper.getAccessTokenKey());
						SessionManager.getInstance(FirstActivity.this)
								.saveSession(accessToken, accountId, true);
						SessionManager.getInstance(FirstActivity.this)
								.setFacebookId(facebookUserData.get("fbId").toString());
						GcmManager gcmManager = new GcmManager();
						gcmManager.init(self());

						nearRequestTask = new NearRequestTask();

						nearRequestTask.setUrl(appHelper.updateLocationUrl());
						nearRequestTask.setMethod("POST");

						nearRequestTask.addPostParam("near", getCoordinates());
						nearRequestTask.addPostParam("a3_account_id",
								SessionManager.getInstance(FirstActivity.this)
										.getAccountId());

						AppUtils.prepareRequest(nearRequestTask, self(), appInfo);
						nearRequestTask.start2();

						navigateNext();

					} catch (JSONException e) {
						AppUtils.showParseError(FirstActivity.this);
						e.printStackTrace();
					} catch (NullPointerException e) {
						e.printStackTrace();
					}

				} else if (response.getStatusCode() == 500) {
					AppUtils.showServerError(FirstActivity.this);
				} else {

					JSONObject responseBody = response.getBody();

					// A non-200, non-500 reply with a "message" is treated as an unknown Facebook
					// account and leads to Facebook sign-up with the collected data.
					try {
						String message = responseBody.getString("message");
						// Unknown Facebook account: continue with sign-up
						if (facebookUserData != null) {
							Intent intent = new Intent(
									FirstActivity.this,
									SignUpFBActivity.class);
							intent.putExtra("fb_data", facebookUserData);
							startActivity(intent);
						}
					} catch (JSONException e) {
						AppUtils.showParseError(FirstActivity.this);
						e.printStackTrace();
					}

				}
			} else {
				AppUtils.showNetworkError(FirstActivity.this);
			}
		}
	}
}
