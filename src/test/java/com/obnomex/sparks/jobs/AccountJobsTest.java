/*
 * Covers the account screens reached from the sign-in screen: OTP verification, two-step sign-up
 * with interests and photo, Facebook login through the SDK's own activity, and password reset.
 * Each test starts signed out on the sign-in screen that the first-run guide opens, kept in first.
 * Small helpers type text, tap link spans and follow the activity a screen starts. Results are
 * checked in the UI (toasts, alerts, next screen) and in the backend's JSON via backend(). The
 * Facebook helper swaps the SDK's executor to capture its tasks and runs them itself.
 */
package com.obnomex.sparks.jobs;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.util.Base64;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.Spinner;
import android.widget.TextView;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executor;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.json.JSONObject;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import com.facebook.FacebookActivity;
import com.facebook.FacebookSdk;
import com.facebook.GraphRequest;
import com.facebook.GraphRequestAsyncTask;
import com.facebook.GraphRequestBatch;
import com.facebook.login.LoginManager;
import com.obnomex.helpers.ImageUtils;
import com.obnomex.helpers.LatLngUrlBuilder;
import com.obnomex.helpers.SessionManager;
import com.obnomex.helpers.SparksUrls;
import com.obnomex.sparks.AppTestBase;
import com.obnomex.sparks.R;
import com.obnomex.sparks.activities.ForgotPasswordActivity;
import com.obnomex.sparks.activities.GuideActivity;
import com.obnomex.sparks.activities.MainActivity;
import com.obnomex.sparks.activities.OtpcodeVerifyActivity;
import com.obnomex.sparks.activities.SignUpActivity;
import com.obnomex.sparks.activities.SignUpFBActivity;

/** OTP, sign-up, Facebook, forgot password: all reached from the sign-in screen the first-run guide opens. */
@RunWith(RobolectricTestRunner.class)
public class AccountJobsTest extends AppTestBase {
    /**
     * The sign-in screen opened from the guide before each test; every flow here begins on it.
     */
    private Activity first;

    @Before
    public void openSignInScreen() {
        // Logging out keeps a session from an earlier test from sending the guide or sign-in
        // screen elsewhere.
        SessionManager.getInstance(app()).logout();
        Activity guide = Robolectric.buildActivity(GuideActivity.class).setup().get();
        guide.findViewById(R.id.sign_in_textview).performClick();
        // The sign-in screen is reached the way a user reaches it, through the guide's link,
        // rather than being started directly.
        first = next(guide);
    }

    private static void type(Activity screen, int id, String text) {
        ((EditText) screen.findViewById(id)).setText(text);
    }

    /** Taps the link span of a text view. */
    private static void tapLink(Activity screen, int id) {
        // Taps the first ClickableSpan across the whole text. A view with no span throws
        // ArrayIndexOutOfBoundsException, and a plain, unspanned text fails the cast.
        TextView view = (TextView) screen.findViewById(id);
        ((Spanned) view.getText()).getSpans(0, view.length(), ClickableSpan.class)[0].onClick(view);
    }

    @Test
    public void unverifiedSignInVerifiesOtpAndGoesHome() {
        type(first, R.id.editTextEmailAddress, "chloe@example.com");
        type(first, R.id.editTextPassword, "Chloe#2024");
        click(first, R.id.buttonSignIn);
        // This seed account is not yet verified, so signing in opens the OTP screen instead of
        // home.
        Activity otp = next(first);
        assertEquals(OtpcodeVerifyActivity.class, otp.getClass());
        assertFalse(SessionManager.getInstance(app()).isLoggedIn()); // not until the code is verified

        // A wrong code comes first, to check the refusal message before the real one is sent.
        type(otp, R.id.edtOtpcode, "123456");
        click(otp, R.id.btnSubmit);
        assertEquals("Incorrect OTP Code entered, please enter the OTP code from the account activation email.",
                ShadowToast.getTextOfLatestToast());
        // Resending is allowed while the account is still unverified.
        click(otp, R.id.btnResend);
        assertEquals("OTP code sent to your email.", ShadowToast.getTextOfLatestToast());

        // The code is padded with spaces, and success shows the screen trims it before checking.
        type(otp, R.id.edtOtpcode, " 333333 ");
        click(otp, R.id.btnSubmit);
        assertEquals(otp.getString(R.string.sparksRegistrationSuccessful), ShadowToast.getTextOfLatestToast());
        // The verified account gets id "3", and only now is a session saved.
        assertEquals("3", SessionManager.getInstance(app()).getAccountId());
        assertTrue(SessionManager.getInstance(app()).isLoggedIn());
        assertEquals(MainActivity.class.getName(), nextScreen(otp));
        // After opening home, the OTP screen closes itself.
        assertTrue(otp.isFinishing());

        // The same resend button now gets a different answer, so the backend tracks whether the
        // account is verified.
        click(otp, R.id.btnResend);
        assertEquals("Your e-mail address is already verified.", ShadowToast.getTextOfLatestToast());
    }

    /** Fills the first sign-up step on the sign-up screen the sign-in screen opens. */
    private Activity signUpStep1(String email, String retypedPassword) {
        // Sign-up is opened from the link span in the sign-in screen's text, not from a button.
        tapLink(first, R.id.textViewSignUp);
        Activity signUp = next(first);
        assertEquals(SignUpActivity.class, signUp.getClass());
        type(signUp, R.id.editTextName, "Fiona Goh");
        type(signUp, R.id.editTextEmail, email);
        type(signUp, R.id.editTextSignUpPassword, "Fiona#2024");
        type(signUp, R.id.editTextSignUpRetypePassword, retypedPassword);
        ((Spinner) signUp.findViewById(R.id.spinnerYearOfBirth)).setSelection(30);
        ((Spinner) signUp.findViewById(R.id.spinnerPostalCode)).setSelection(2);
        ((RadioButton) signUp.findViewById(R.id.radioFemale)).setChecked(true);
        // buttonNext moves to the second step within the same activity; no new screen is started.
        click(signUp, R.id.buttonNext);
        // The same activity is returned so callers can continue with the second step, or read the
        // alert if step one refused.
        return signUp;
    }

    @Test
    public void signUpWithInterestsAndPhotoCreatesAccountAndOpensOtp() throws Exception {
        Activity signUp = signUpStep1("fiona@example.com", "Fiona#2024");

        click(signUp, R.id.buttonInterests);
        // The interest picker is started for a result. Robolectric does not pass results between
        // activities, so the test starts the picker from the recorded intent and later delivers
        // its result by hand.
        IntentForResult pickRequest = shadowOf(signUp).getNextStartedActivityForResult();
        Activity pick = startActivity(pickRequest.intent).get();
        ListView interests = (ListView) pick.findViewById(R.id.listviewInterest);
        interests.getChildAt(0).findViewById(R.id.checkBoxInterest).performClick();
        interests.getChildAt(4).findViewById(R.id.checkBoxInterest).performClick();
        shadowOf(pick).clickMenuItem(R.id.menu_done);
        shadowOf(signUp).receiveResult(pickRequest.intent, shadowOf(pick).getResultCode(), shadowOf(pick).getResultIntent());
        assertEquals("Nature, Music, ", text(signUp, R.id.textViewInterests));

        click(signUp, R.id.imageButtonUploadAvatar);
        IntentForResult photoRequest = shadowOf(signUp).getNextStartedActivityForResult();
        // The image bytes come from the test server and are written to the path the app reports
        // for a picked image. The result intent is empty, so the uploaded photo can only come from
        // that file.
        byte[] photo = IOUtils.toByteArray(new URL(server.getUrl() + "/img/fiona.png"));
        FileUtils.writeByteArrayToFile(new File(ImageUtils.getPickedImageUri(signUp).getPath()), photo);
        shadowOf(signUp).receiveResult(photoRequest.intent, Activity.RESULT_OK, new Intent());

        type(signUp, R.id.editTextMobileNumber, "90001111");
        click(signUp, R.id.buttonCreateAccount);
        // Creating the account opens OTP verification, not home.
        Intent otp = shadowOf(signUp).getNextStartedActivity();
        assertEquals(OtpcodeVerifyActivity.class.getName(), otp.getComponent().getClassName());

        JSONObject account = backend("users/profile/fiona@example.com").getJSONObject("results");
        // The accId extra passed to the OTP screen must be the id the backend gave the new
        // account.
        assertEquals(otp.getStringExtra("accId"), account.getString("id"));
        assertEquals("Nature, Music,", account.getString("interest"));
        // The stored photo's "o" URL must serve exactly the bytes that were picked.
        assertArrayEquals(photo, IOUtils.toByteArray(new URL(account.getJSONObject("photo").getString("o"))));
    }

    @Test
    public void signUpShowsStepChecksAndServerRefusal() {
        // Step one uses a retyped password that does not match, so it stops with the mismatch
        // alert. Once the retyped password is corrected, step two reaches the server, which
        // refuses the already registered address.
        Activity signUp = signUpStep1("alice@example.com", "Fiona#2025");
        assertEquals(signUp.getString(R.string.sparksPasswordDoesntMatch), latestAlert());
        type(signUp, R.id.editTextSignUpRetypePassword, "Fiona#2024");
        click(signUp, R.id.buttonNext);
        click(signUp, R.id.buttonCreateAccount);
        assertEquals("This e-mail address is already registered.", latestAlert());
        // A refused sign-up must not open the OTP screen.
        assertNull(shadowOf(signUp).getNextStartedActivity());
    }

    /**
     * Facebook login as the SDK runs it: the Facebook button starts the SDK's login screen, whose login page (the
     * SDK's web dialog) redirects as Facebook does after the account with this token signs in; the SDK's result goes
     * back to the sign-in screen. The SDK's Graph "me" requests (profile, then the app's) are sent to the backend's
     * Graph stand-in, as the SDK would send them to graph.facebook.com.
     */
    private void facebookLogin(String token, String facebookId) throws Exception {
        // Collects every task the SDK submits instead of running it, so the test can pick out the
        // Graph requests and run them against the test backend.
        final List<Runnable> sdkTasks = new ArrayList<Runnable>();
        FacebookSdk.setExecutor(new Executor() {
            @Override
            public void execute(Runnable command) {
                sdkTasks.add(command);
            }
        });
        try {
            // As on a device: INTERNET is granted from the manifest, and no one is logged in to Facebook yet.
            shadowOf(app()).grantPermissions(Manifest.permission.INTERNET);
            // Logging out clears any token left from an earlier test, so the SDK really shows its
            // login page.
            LoginManager.getInstance().logOut();
            click(first, R.id.buttonFacebookLogin);
            IntentForResult login = shadowOf(first).getNextStartedActivityForResult();
            // The SDK's activity is built from the intent the Facebook button sent. Its calling
            // activity is set before setup(), so it already has a caller when it is created and
            // can return its result.
            ActivityController<FacebookActivity> sdkScreen = Robolectric.buildActivity(FacebookActivity.class, login.intent);
            shadowOf(sdkScreen.get()).setCallingActivity(first.getComponentName());
            sdkScreen.setup();
            // The login page is looked up as the WebView inside the latest dialog's window.
            WebView page = webView(ShadowDialog.getLatestDialog().getWindow().getDecorView());
            // The signed_request value is "sig." followed by the JSON payload in URL-safe Base64,
            // with no padding or line breaks. For id 100004 the payload is {"user_id":"100004"}.
            String signedRequest = "sig." + Base64.encodeToString(("{\"user_id\":\"" + facebookId + "\"}").getBytes("UTF-8"),
                    Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING);
            // Calling the client's override with a success redirect does what the page would do
            // after login. For reference, expires_in 5184000 seconds is 60 days.
            shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page,
                    "fbconnect://success#access_token=" + token + "&expires_in=5184000&signed_request=" + signedRequest);
            // The SDK activity's result is handed back to the sign-in screen by hand, as
            // Robolectric does not deliver it.
            shadowOf(first).receiveResult(login.intent, shadowOf(sdkScreen.get()).getResultCode(),
                    shadowOf(sdkScreen.get()).getResultIntent());

            // The SDK's executor got each GraphRequestAsyncTask as the FutureTask of android.os.AsyncTask.
            for (Runnable task : new ArrayList<Runnable>(sdkTasks)) {
                // Only tasks of this class whose enclosing instance is a GraphRequestAsyncTask are
                // Graph work; other captured tasks are skipped.
                if (!task.getClass().getName().equals("android.os.AsyncTask$4")) continue;
                Field outer = task.getClass().getDeclaredField("this$0");
                outer.setAccessible(true);
                if (!(outer.get(task) instanceof GraphRequestAsyncTask)) continue;
                // The request batch is read through a non-public method of the SDK, so access
                // checks are lifted first.
                Method getRequests = GraphRequestAsyncTask.class.getDeclaredMethod("getRequests");
                getRequests.setAccessible(true);
                GraphRequestBatch batch = (GraphRequestBatch) getRequests.invoke(outer.get(task));
                // The SDK builds the connection only to learn its URL. SparksUrls.route maps that
                // URL onto the test backend, and the batch then runs synchronously on the new
                // connection so its callbacks fire inside this call.
                URL url = new URL(SparksUrls.route(GraphRequest.toHttpConnection(batch).getURL().toString()));
                GraphRequest.executeConnectionAndWait((HttpURLConnection) url.openConnection(), batch);
            }
            // Idling lets the work the callbacks posted to the main thread finish, so the screen
            // has reacted before the helper returns.
            idle();
        } finally {
            // Runs even if the login steps throw. From then on the SDK's executor discards every
            // task, so nothing captured keeps running between tests.
            FacebookSdk.setExecutor(new Executor() {
                @Override
                public void execute(Runnable command) {
                }
            });
        }
    }

    /**
     * Depth-first search that returns the first WebView found, or null if the tree has none.
     */
    private static WebView webView(View view) {
        if (view instanceof WebView) return (WebView) view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                WebView found = webView(((ViewGroup) view).getChildAt(i));
                if (found != null) return found;
            }
        }
        return null;
    }

    @Test
    public void facebookLoginOfKnownEmailGoesHome() throws Exception {
        // This token and Facebook id belong to a seed account already in the backend, which has
        // account id "4", so login goes straight home.
        facebookLogin("fb-token-dan", "100004");
        assertEquals("4", SessionManager.getInstance(app()).getAccountId());
        assertTrue(SessionManager.getInstance(app()).isLoggedIn());
        assertEquals(MainActivity.class.getName(), nextScreen(first));
    }

    @Test
    public void facebookLoginOfNewEmailSignsUpWithFacebookPhoto() throws Exception {
        // This Facebook account's address has no Sparks account, so login opens the Facebook
        // sign-up screen.
        facebookLogin("fb-token-gwen", "100006");
        Activity signUp = next(first);
        assertEquals(SignUpFBActivity.class, signUp.getClass());
        ((Spinner) signUp.findViewById(R.id.spinnerYearOfBirth)).setSelection(33);
        ((Spinner) signUp.findViewById(R.id.spinnerPostalCode)).setSelection(3);
        // Only the year of birth and postal code are chosen here; the name, gender and photo come
        // from the Facebook profile.
        click(signUp, R.id.buttonCreateAccount);
        assertEquals(MainActivity.class.getName(), nextScreen(signUp));
        assertTrue(SessionManager.getInstance(app()).isLoggedIn());

        JSONObject account = backend("users/profile/gwen.fb@example.com").getJSONObject("results");
        assertEquals(SessionManager.getInstance(app()).getAccountId(), account.getString("id"));
        assertEquals("Gwen Lee", account.getString("first_name"));
        assertEquals("f", account.getString("gender"));
        // The stored photo must match the bytes served at the profile photo URL LatLngUrlBuilder
        // builds for this Facebook id.
        assertArrayEquals(IOUtils.toByteArray(new URL(LatLngUrlBuilder.buildPhotoUrl("100006"))),
                IOUtils.toByteArray(new URL(account.getJSONObject("photo").getString("o"))));
    }

    @Test
    public void forgotPasswordSendsResetForKnownEmail() {
        // Password reset is opened from a link span, like sign-up.
        tapLink(first, R.id.textViewForgotPassword);
        Activity forgot = next(first);
        assertEquals(ForgotPasswordActivity.class, forgot.getClass());
        type(forgot, R.id.editTextEmailAddress, "alice@example.com");
        click(forgot, R.id.buttonReset);
        assertEquals(forgot.getString(R.string.sparksResetPasswordSuccess), latestAlert());
        // The screen closes only after the success alert is dismissed, so the dismissal and idle
        // must come before the check.
        ShadowAlertDialog.getLatestAlertDialog().dismiss();
        idle();
        assertTrue(forgot.isFinishing());
    }

    @Test
    public void forgotPasswordShowsMessagesForBadAndUnknownEmail() {
        tapLink(first, R.id.textViewForgotPassword);
        Activity forgot = next(first);
        // A malformed address is refused on the screen, while a well-formed but unknown one is
        // refused with the server's message. In both cases the screen stays open.
        type(forgot, R.id.editTextEmailAddress, "nobody-at-example");
        click(forgot, R.id.buttonReset);
        assertEquals(forgot.getString(R.string.sparksInvalidEmail), latestAlert());
        type(forgot, R.id.editTextEmailAddress, "nobody@example.com");
        click(forgot, R.id.buttonReset);
        assertEquals("No account uses this e-mail address.", latestAlert());
        assertFalse(forgot.isFinishing());
    }
}
