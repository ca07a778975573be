package com.obnomex.sparks;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import com.obnomex.sparks.activities.LauncherActivity;

/**
 * The README's start command: starts the backend replacement, points the app at it, launches the
 * launcher activity as the home screen does and prints what each screen that opens shows.
 * -Dsparks.clicks=Text1,Text2 clicks views showing those texts in turn; -Dsparks.firstRun=false
 * starts as a later run does.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart extends AppTestBase {

    @Test
    public void start() throws Exception {
        if ("false".equals(System.getProperty("sparks.firstRun"))) {
            app().getSharedPreferences("first_pref", 0).edit().putBoolean("isFirstIn", false).commit();
        }
        Activity screen = Robolectric.buildActivity(LauncherActivity.class).setup().get();
        screen = follow(screen);
        String clicks = System.getProperty("sparks.clicks", "");
        for (String text : clicks.split(",")) {
            if (text.isEmpty()) continue;
            View view = findByText(screen.getWindow().getDecorView(), text);
            System.out.println("> click \"" + text + "\"" + (view == null ? ": not on screen" : ""));
            if (view == null) break;
            view.performClick();
            idle();
            screen = follow(screen);
        }
    }

    private Activity follow(Activity current) {
        Intent next;
        while ((next = shadowOf(current).getNextStartedActivity()) != null) {
            ActivityController<? extends Activity> controller = startActivity(next);
            current = controller.get();
            print(current);
        }
        return current;
    }

    private static void print(Activity screen) {
        System.out.println("== " + screen.getClass().getSimpleName() + ": " + screen.getTitle());
        printTexts(screen.getWindow().getDecorView());
    }

    private static void printTexts(View view) {
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("   " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) printTexts(group.getChildAt(i));
        }
    }

    private static View findByText(View view, String text) {
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText()) && view.isShown()) return view;
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                View found = findByText(group.getChildAt(i), text);
                if (found != null) return found;
            }
        }
        return null;
    }
}
