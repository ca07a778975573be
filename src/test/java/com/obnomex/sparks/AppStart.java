/*
 * Walks the app from the launcher as the system properties script it, printing what a user would
 * see. start() launches LauncherActivity, then for each click text resolves a view, clicks it as a
 * view or as a list row, runs idle() and calls follow(). follow() opens every activity started
 * since its last call and prints each, then prints the showing dialog and any toast not printed
 * before, remembered in toast.
 */
package com.obnomex.sparks;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.TextView;
import android.widget.Toast;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import com.obnomex.sparks.activities.LauncherActivity;

/**
 * The README's start command: starts the backend replacement, points the app at it, launches the
 * launcher activity as the home screen does and prints what each screen that opens shows.
 * -Dsparks.clicks=Text1,Text2 clicks views showing those texts in turn; -Dsparks.firstRun=false
 * starts as a later run does. After each screen and click it prints the showing dialog and a new toast; a click text
 * names a view of the showing dialog before the screen's own, and a row's text clicks its list or grid row.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart extends AppTestBase {

    /** The toast printed last. */
    private Toast toast;

    @Test
    public void start() throws Exception {
        if ("false".equals(System.getProperty("sparks.firstRun"))) {
            // Written with commit() before the launcher is built, so the value is already stored
            // when it starts.
            app().getSharedPreferences("first_pref", 0).edit().putBoolean("isFirstIn", false).commit();
        }
        Activity screen = Robolectric.buildActivity(LauncherActivity.class).setup().get();
        screen = follow(screen);
        String clicks = System.getProperty("sparks.clicks", "");
        for (String text : clicks.split(",")) {
            // An unset property splits into one empty string, which is skipped, so no clicks run.
            if (text.isEmpty()) continue;
            Dialog dialog = dialogOf(screen);
            View view = dialog != null ? findByText(dialog.getWindow().getDecorView(), text) : null;
            if (view == null) view = findByText(screen.getWindow().getDecorView(), text);
            System.out.println("> click \"" + text + "\"" + (view == null ? ": not on screen" : ""));
            // The first text not found ends the walk; later clicks are not tried.
            if (view == null) break;
            // Climbs to the view directly under an AdapterView, or to the root when there is none.
            View row = view;
            while (row.getParent() instanceof View && !(row.getParent() instanceof AdapterView)) row = (View) row.getParent();
            // A non-clickable text inside a list or grid row is clicked as an item click on its
            // list, with the row's position and the adapter's id for it; anything else gets
            // performClick.
            if (!view.isClickable() && row.getParent() instanceof AdapterView) {
                AdapterView<?> list = (AdapterView<?>) row.getParent();
                int position = list.getPositionForView(row);
                list.performItemClick(row, position, list.getItemIdAtPosition(position));
            } else {
                view.performClick();
            }
            idle();
            screen = follow(screen);
        }
    }

    private Activity follow(Activity current) {
        Intent next;
        // getNextStartedActivity removes the intent it returns, so each start is opened once, and
        // a screen that starts another while being set up is followed on to the last one.
        while ((next = shadowOf(current).getNextStartedActivity()) != null) {
            ActivityController<? extends Activity> controller = startActivity(next);
            current = controller.get();
            print(current);
        }
        Dialog dialog = dialogOf(current);
        if (dialog != null) {
            System.out.println("   dialog:");
            printTexts(dialog.getWindow().getDecorView());
        }
        // Compared by identity with the toast printed last, so a toast is printed once however
        // many follow() calls see it.
        if (ShadowToast.getLatestToast() != null && ShadowToast.getLatestToast() != toast) {
            toast = ShadowToast.getLatestToast();
            System.out.println("   toast: " + ShadowToast.getTextOfLatestToast());
        }
        return current;
    }

    /** The dialog showing over this screen, if any: one that an earlier screen showed stays behind it. */
    private static Dialog dialogOf(Activity screen) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog == null || !dialog.isShowing()) return null;
        // Unwraps context wrappers around the dialog's context until it reaches this screen or a
        // plain context; a dialog of another screen gives null.
        Context context = dialog.getContext();
        while (context != screen && context instanceof ContextWrapper) context = ((ContextWrapper) context).getBaseContext();
        return context == screen ? dialog : null;
    }

    private static void print(Activity screen) {
        System.out.println("== " + screen.getClass().getSimpleName() + ": " + screen.getTitle());
        printTexts(screen.getWindow().getDecorView());
    }

    private static void printTexts(View view) {
        // A view that is not VISIBLE hides its whole subtree, so its children are skipped too.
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
        // Exact text match, and isShown requires the view and its ancestors to be visible;
        // children are searched depth first, so the first match in layout order wins.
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
