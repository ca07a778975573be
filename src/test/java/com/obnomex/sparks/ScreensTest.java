/*
 * Opens every activity the app's manifest declares, with a member signed in, and checks two things
 * for each: that starting it throws nothing, and that every field marked @InjectView in its class
 * and superclasses holds a view. A static table, built once when the class loads, supplies the
 * intent extras that some screens read on start. Faults are collected rather than thrown, so one
 * run reports every broken screen. The single assertion at the end then fails with the whole list.
 */
package com.obnomex.sparks;

import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import roboguice.inject.InjectView;

import com.obnomex.sparks.models.Place;

/** Every screen in the manifest opens for a signed-in member and finds every view it binds. */
@RunWith(RobolectricTestRunner.class)
public class ScreensTest extends AppTestBase {

    /** Extras the app passes when it opens the screens that need them. */
    private static final Map<String, Bundle> EXTRAS = new HashMap<String, Bundle>();

    static {
        // Keys are short class names; extras() prefixes the package so they match the fully
        // qualified ActivityInfo.name values read from the manifest.
        extras("activities.EventsListingActivity", "id", 1, "name", "NParks Guided Walks");
        ArrayList<Place> points = new ArrayList<Place>();
        points.add(new Place(701, "Visitor Centre", 1.3140, 103.8162, Place.UNSET));
        extras("activities.MobTrailPointDetailsActivity", "list", points, "source", 0);
        extras("activities.TwitterHandler", "message", "Dawn Bird Walk at Hilltop Park");
    }

    /**
     * The cast of an ArrayList value to ArrayList<Place> cannot be checked at run time, hence the
     * suppression; only Place lists are passed in.
     */
    @SuppressWarnings("unchecked")
    private static void extras(String screen, Object... pairs) {
        // Pairs alternate key and value, so an odd count throws ArrayIndexOutOfBoundsException at
        // pairs[i + 1]. A second call for the same screen replaces its earlier bundle.
        Bundle b = new Bundle();
        for (int i = 0; i < pairs.length; i += 2) {
            Object v = pairs[i + 1];
            // Values are stored by runtime type. An Integer goes to putInt and an ArrayList to a
            // parcelable list. Anything else is cast to String, so any other type throws
            // ClassCastException while the class loads.
            if (v instanceof Integer) b.putInt((String) pairs[i], (Integer) v);
            else if (v instanceof ArrayList) b.putParcelableArrayList((String) pairs[i], (ArrayList<Place>) v);
            else b.putString((String) pairs[i], (String) v);
        }
        EXTRAS.put("com.obnomex.sparks." + screen, b);
    }

    @Test
    public void everyScreenOpensAndFindsItsViews() throws Exception {
        signIn("alice@example.com", "Alice#2024");

        List<String> faults = new ArrayList<String>();
        // Lists the declared activities through the package manager, so a screen added to the
        // manifest is checked without changing this test.
        ActivityInfo[] screens = app().getPackageManager().getPackageInfo(app().getPackageName(), PackageManager.GET_ACTIVITIES).activities;
        for (ActivityInfo info : screens) {
            // Activities from these two library packages are skipped and not checked, though they
            // still count in the total printed on failure.
            if (info.name.startsWith("com.facebook.") || info.name.startsWith("com.app.zxing.")) continue;
            Intent intent = new Intent().setClassName(app(), info.name);
            // Screens without an entry in EXTRAS get a bare intent naming only the class.
            if (EXTRAS.containsKey(info.name)) intent.putExtras(EXTRAS.get(info.name));
            try {
                Activity screen = startActivity(intent).get();
                // Walks up to Object and stops at its null superclass, so injected fields declared
                // in shared base activities are checked too.
                for (Class<?> type = screen.getClass(); type != null; type = type.getSuperclass()) {
                    for (Field field : type.getDeclaredFields()) {
                        if (!field.isAnnotationPresent(InjectView.class)) continue;
                        // Injected fields are usually private, so reflection must lift access
                        // checks before reading them.
                        field.setAccessible(true);
                        if (field.get(screen) == null) faults.add(info.name + ": view " + field.getName() + " not found");
                    }
                }
            } catch (Throwable e) {
                while (e.getCause() != null) e = e.getCause();
                // The root cause is reported, plus the first stack frame inside the app's own
                // packages. If no such frame exists, nothing is appended.
                String at = "";
                for (StackTraceElement frame : e.getStackTrace()) {
                    if (frame.getClassName().startsWith("com.obnomex.")) { at = " at " + frame; break; }
                }
                faults.add(info.name + ": " + e + at);
            }
        }
        // The message starts with the count of manifest entries, so a failing run shows, for
        // example, "30 screens, faults:" followed by one line per fault.
        assertTrue(screens.length + " screens, faults:\n" + String.join("\n", faults), faults.isEmpty());
    }
}
