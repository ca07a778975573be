/*
 * Tests e-mail sign-in on FirstActivity and SignInActivity. Before each test the session is
 * cleared and FirstActivity is opened as on a first start. The signIn helper fills both fields,
 * taps the screen's own submit button and lets queued work run. Assertions then read the
 * SessionManager singleton and the activity the screen started.
 */
package com.obnomex.sparks;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.widget.EditText;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import com.obnomex.helpers.SessionManager;
import com.obnomex.sparks.activities.FirstActivity;
import com.obnomex.sparks.activities.MainActivity;
import com.obnomex.sparks.activities.SignInActivity;

/** Signing in with e-mail and password on FirstActivity and SignInActivity. */
@RunWith(RobolectricTestRunner.class)
public class SignInTest extends AppTestBase {
    /**
     * The FirstActivity opened before each test; the tests reuse it for several attempts in turn.
     */
    private FirstActivity screen;

    @Before
    public void openSignIn() {
        // Logging out first makes each test start signed out, whatever session the singleton still
        // holds.
        SessionManager.getInstance(app()).logout();
        screen = (FirstActivity) startActivity(new Intent(app(), FirstActivity.class).putExtra("isFirst", true)).get();
    }

    /**
     * Each call overwrites both fields, so successive attempts on one screen do not carry text
     * over.
     */
    private void signIn(Activity activity, String email, String password) {
        ((EditText) activity.findViewById(R.id.editTextEmailAddress)).setText(email);
        ((EditText) activity.findViewById(R.id.editTextPassword)).setText(password);
        // Both screens use the same field ids but different submit buttons, so the button id is
        // chosen by the screen's class.
        activity.findViewById(activity instanceof SignInActivity ? R.id.buttonActualSignIn : R.id.buttonSignIn).performClick();
        // Without idling, the toast, alert or session change caused by the click may not exist yet
        // when the test asserts.
        idle();
    }

    @Test
    public void signInWithSeedAccountGoesHomeWithSessionSaved() {
        signIn(screen, "alice@example.com", "Alice#2024");
        assertTrue(SessionManager.getInstance(app()).isLoggedIn());
        // The seed account signed in here has account id "1" in the backend data.
        assertEquals("1", SessionManager.getInstance(app()).getAccountId());
        assertEquals(MainActivity.class.getName(), nextScreen(screen));
    }

    @Test
    public void fieldChecksAndWrongPasswordGiveTheAppsMessages() {
        // An empty address is reported by a toast, while the later checks (address format,
        // password length, wrong password) show alert dialogs. That is why the first assertion
        // reads ShadowToast and the rest read latestAlert().
        signIn(screen, "", "Alice#2024");
        assertEquals(screen.getString(R.string.sparksEmailAddress), ShadowToast.getTextOfLatestToast());
        signIn(screen, "alice-at-example", "Alice#2024");
        assertEquals(screen.getString(R.string.sparksInvalidEmail), latestAlert());
        signIn(screen, "alice@example.com", "abc");
        assertEquals(screen.getString(R.string.sparksPasswordLength), latestAlert());
        signIn(screen, "alice@example.com", "Wrong#2024");
        assertEquals(screen.getString(R.string.sparksInvalidUsername), latestAlert());
        // None of the failed attempts may leave a session behind.
        assertFalse(SessionManager.getInstance(app()).isLoggedIn());

        // Skipping sign-in still leads to the home screen, without a session.
        screen.findViewById(R.id.buttonSignUpLater).performClick();
        assertEquals(MainActivity.class.getName(), nextScreen(screen));
    }

    /** SignInActivity is a screen with no entry point: no code of the app opens it, so it is started directly. */
    @Test
    public void signInActivitySignsInToo() {
        // A different seed account is used here, and its id "2" shows the session came from this
        // screen's sign-in.
        Activity signInScreen = startActivity(new Intent(app(), SignInActivity.class)).get();
        signIn(signInScreen, "ben@example.com", "Ben#2024");
        assertEquals("2", SessionManager.getInstance(app()).getAccountId());
    }
}
