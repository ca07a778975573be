/*
 * Follows the first launch of the app, then a later one. LauncherActivity first opens
 * GuideActivity. Tapping the guide's sign-in link writes the "isFirstIn" flag to the "first_pref"
 * preferences and opens FirstActivity with isFirst set. A second launcher in the same test reads
 * that flag and goes straight to MainActivity, so the steps must run in this order.
 */
package com.obnomex.sparks;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import com.obnomex.sparks.activities.FirstActivity;
import com.obnomex.sparks.activities.GuideActivity;
import com.obnomex.sparks.activities.LauncherActivity;
import com.obnomex.sparks.activities.MainActivity;

/** The first start shows the guide and then sign-in; later starts go home. */
@RunWith(RobolectricTestRunner.class)
public class StartTest extends AppTestBase {

    @Test
    public void firstRunShowsGuideThenSignInAndLaterRunsGoHome() {
        // setup() takes the activity through create, start and resume, which is when the launcher
        // decides where to go.
        Activity launcher = Robolectric.buildActivity(LauncherActivity.class).setup().get();
        Intent guide = shadowOf(launcher).getNextStartedActivity();
        assertEquals(GuideActivity.class.getName(), guide.getComponent().getClassName());

        Activity guideScreen = startActivity(guide).get();
        guideScreen.findViewById(R.id.sign_in_textview).performClick();
        // The read defaults to true, so false proves the guide wrote the flag before opening
        // sign-in.
        assertFalse(app().getSharedPreferences("first_pref", 0).getBoolean("isFirstIn", true));
        Intent signIn = shadowOf(guideScreen).getNextStartedActivity();
        assertEquals(FirstActivity.class.getName(), signIn.getComponent().getClassName());
        assertTrue(signIn.getBooleanExtra("isFirst", false));

        // No preference is reset in between; this launch depends on the flag written by the guide
        // above.
        Activity secondStart = Robolectric.buildActivity(LauncherActivity.class).setup().get();
        assertEquals(MainActivity.class.getName(), nextScreen(secondStart));
    }
}
