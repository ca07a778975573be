/*
 * Verifies the one-time code issued after registration and, on success, saves the session and
 * opens the main screen. onCreate keeps the account id and access token passed in the intent; the
 * submit button posts that account id with the typed code, and the resend button asks the server
 * to send a new code. RoboGuice fills the annotated views once setContentView runs, so listeners
 * are attached after that call. VerifyOtpRequest saves the session only when the server reports
 * results true, and only then starts GCM registration, opens main and finishes.
 */
package com.obnomex.sparks.activities;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.obnomex.helpers.AppUtils;
import com.obnomex.helpers.GcmManager;
import com.obnomex.helpers.HttpRequestTask;
import com.obnomex.helpers.SessionManager;
import com.obnomex.sparks.R;
import com.obnomex.sparks.generics.SensorActivity;
import com.obnomex.sparks.models.ApiResponse;

import org.json.JSONException;
import org.json.JSONObject;

import roboguice.inject.InjectResource;
import roboguice.inject.InjectView;

public class OtpcodeVerifyActivity extends SensorActivity implements View.OnClickListener {

    @InjectView(R.id.edtOtpcode) private EditText  otpInput;
    @InjectView(R.id.btnSubmit)  private Button  submitButton;
    @InjectView(R.id.btnResend) private Button resendButton;

    private ResendOtpRequest resendRequest;
    private VerifyOtpRequest verifyRequest;
    private String accountId;
    private String accessToken;
    @InjectResource(R.string.sparksRegistrationSuccessful) private String  successMessage;

    /**
     * region 1. Data Actions
     */
    private void submitOtp() {

        // Posts the intent's account id and the typed code with surrounding spaces trimmed;
        // VerifyOtpRequest handles the reply.
        verifyRequest = new VerifyOtpRequest();

        verifyRequest.setUrl(appHelper.verifyOtp());
        verifyRequest.setMethod("POST");

        verifyRequest.addPostParam("account_id", this.accountId);
        verifyRequest.addPostParam("otp_code", otpInput.getText().toString().trim());

        AppUtils.prepareRequest(verifyRequest, self(), appInfo);
        verifyRequest.start2();

    }

    private void resendOtp() {

        // The account id for a resend comes from SessionManager, not from the intent extra that
        // submitOtp uses.
        resendRequest = new ResendOtpRequest();

        resendRequest.setUrl(appHelper.resendOtp());
        resendRequest.setMethod("POST");

        resendRequest.addPostParam("account_id",
                SessionManager.getInstance(this).getAccountId());

        AppUtils.prepareRequest(resendRequest, self(), appInfo);
        resendRequest.start2();

    }

    /**
     * endregion 1. Data Actions
     */


    /** region 2. UI Initiation **/
    @Override
    public void onClick(View v) {
        if(v.getId()==R.id.btnSubmit){

            submitOtp();

        } else if(v.getId() == R.id.btnResend){

            resendOtp();
        }

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_otpcode_verify);


        // The token is held here and written into the session only after a successful
        // verification.
        this.accountId = getIntent().getStringExtra("accId");
        this.accessToken = getIntent().getStringExtra("accToken");
        submitButton.setOnClickListener(this);
        resendButton.setOnClickListener(this);

    }

    /* endregion UI Initiation */

    /* region 3. Async tasks */
    private class ResendOtpRequest extends HttpRequestTask {

        @Override
        protected void onPostExecute(final Object result) {
            onResponse((ApiResponse) result);
        }

        @Override
        protected void onPreExecute() {
        }

        @Override
        protected void onResponse(final ApiResponse result) {
            // A true results flag confirms that a code was sent; otherwise the server's message
            // text is shown. A null result shows nothing.
            if (result != null) {

                JSONObject object = result.getBody();

                try {

                    if(object.getBoolean("results")){

                        Toast.makeText(self(), "OTP code sent to your email.", Toast.LENGTH_LONG).show();

                    } else{

                        Toast.makeText(self(), object.getString("message"), Toast.LENGTH_LONG).show();

                    }

                } catch (JSONException e) {

                    e.printStackTrace();

                }



            }

        }
    }

    private class VerifyOtpRequest extends HttpRequestTask {

        @Override
        protected void onPostExecute(final Object result) {
            onResponse((ApiResponse) result);
        }

        @Override
        protected void onPreExecute() {
        }

        @Override
        protected void onResponse(final ApiResponse result) {
            if (result != null) {

                JSONObject object = result.getBody();

                try {

                    if(object.getBoolean("results")){

                        // Only a true results flag logs the user in. The intent's token and
                        // account id are saved, GCM registration starts, the main screen opens,
                        // and this screen finishes so that back does not return to it. A false
                        // flag only shows a hint to check the activation email.
                        SessionManager.getInstance(self()).saveSession(accessToken, accountId, true);
                        Toast.makeText(self(), successMessage, Toast.LENGTH_LONG).show();

                        GcmManager gcmRegistrationManager = new GcmManager();
                        gcmRegistrationManager.init(self());

                        openMain();
                        finish();

                    } else{

                        Toast.makeText(self(), "Incorrect " +
                                "OTP Code entered," +
                                " please enter the OTP code from the account activation email.", Toast.LENGTH_LONG).show();

                    }

                } catch (JSONException e) {

                    e.printStackTrace();

                }

            }

        }
    }
    /* endregion 3. Async tasks */
}
