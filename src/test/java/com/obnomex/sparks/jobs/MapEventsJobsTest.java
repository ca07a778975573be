/*
 * Robolectric tests walk from home into Events, the event map and directions, and Heritage Trees,
 * tapping rows and checking texts and started intents. Before each test a session is saved and
 * placeAt sets the device position; the directions origin and the map centre both come from that
 * position. eventNames and openEvent both walk every group and child of the events list. The first
 * compares a whole listing as one sorted string; the second turns a group and child pair into the
 * flat position that tapRow needs.
 */
package com.obnomex.sparks.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import com.actionbarsherlock.app.SherlockActivity;
import com.esri.android.map.MapView;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.obnomex.helpers.SessionManager;
import com.obnomex.sparks.AppTestBase;
import com.obnomex.sparks.R;
import com.obnomex.sparks.activities.EventsDetailsActivity;
import com.obnomex.sparks.activities.FirstActivity;
import com.obnomex.sparks.models.Event;

/** Map and directions, events, heritage trees. */
@RunWith(RobolectricTestRunner.class)
public class MapEventsJobsTest extends AppTestBase {

    /** Alice signed in, the device by the lawn of the gardens (park 102). */
    @Before
    public void signInAndPlaceDevice() {
        // Saved before any screen opens, so joining an event works. One test logs out midway to
        // reach the signed-out path.
        SessionManager.getInstance(app()).saveSession("tok", "1", true);
        // These coordinates are one of the two points averaged in the map centre check of the
        // directions test.
        placeAt(1.3140, 103.8162);
    }

    /** Names of the events the listing shows in all its groups, sorted. */
    private static String eventNames(Activity listing) {
        ExpandableListAdapter adapter = ((ExpandableListView) listing.findViewById(R.id.listViewNParkPOIHome)).getExpandableListAdapter();
        List<String> names = new ArrayList<String>();
        for (int g = 0; g < adapter.getGroupCount(); g++) {
            for (int c = 0; c < adapter.getChildrenCount(g); c++) {
                names.add(((Event) adapter.getChild(g, c)).getName());
            }
        }
        // Sorting makes the result independent of group order, so "[Dawn Bird Walk, Kite Festival,
        // …]" matches however the events are grouped.
        Collections.sort(names);
        return names.toString();
    }

    private static Activity openEvent(Activity listing, String name) {
        ExpandableListView list = (ExpandableListView) listing.findViewById(R.id.listViewNParkPOIHome);
        ExpandableListAdapter adapter = list.getExpandableListAdapter();
        for (int g = 0; g < adapter.getGroupCount(); g++) {
            for (int c = 0; c < adapter.getChildrenCount(g); c++) {
                if (((Event) adapter.getChild(g, c)).getName().equals(name)) {
                    // The flat position counts group headers as rows, so the packed child position
                    // is converted before tapping.
                    return tapRow(listing, list, list.getFlatListPosition(ExpandableListView.getPackedPositionForChild(g, c)));
                }
            }
        }
        // Lists every event shown, so a missing name fails with what the listing held instead.
        throw new AssertionError(name + " not listed: " + eventNames(listing));
    }

    /** Home -> Events -> "All Events". */
    private static Activity openAllEvents() {
        Activity categories = openFromHome(R.string.sparksEvents);
        return tapRow(categories, (GridView) categories.findViewById(R.id.GridViewNParkPOIHome), 0);
    }

    @Test
    public void eventsCategoriesListingDetailsAndJoin() {
        Activity categories = openFromHome(R.string.sparksEvents);
        GridView grid = (GridView) categories.findViewById(R.id.GridViewNParkPOIHome);
        // Four category cells, with cell 1 labelled "Guided Walks"; position 0 opens "All Events".
        assertEquals(4, grid.getAdapter().getCount());
        assertEquals("Guided Walks", text(grid.getAdapter().getView(1, null, grid), R.id.textViewCell));

        Activity listing = tapRow(categories, grid, 0);
        assertEquals("All Events", text(listing, R.id.title));
        assertEquals("[Dawn Bird Walk, Kite Festival, Mangrove Night Walk, Orchid Potting Workshop]", eventNames(listing));

        Activity details = openEvent(listing, "Orchid Potting Workshop");
        assertEquals("Orchid Potting Workshop", text(details, R.id.textViewEventPhotoTitle));
        assertEquals("Learn to pot and care for orchids.", text(details, R.id.textViewEventDesc));
        // One click on the join button changes its label to "Going", sets the count line to 1 and
        // shows a reminder dialog.
        click(details, R.id.GoginBtn);
        assertEquals("Going", text(details, R.id.GoginBtn));
        assertEquals("1 " + details.getString(R.string.GOING), text(details, R.id.GoingTextView));
        assertEquals("Reminder", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
    }

    @Test
    public void eventsFilterByCategoryAndJoinNeedsSignIn() {
        Activity listing = openAllEvents();
        listing.findViewById(R.id.right_imageView).performClick();
        // The filter icon shows a popup. idle() lets its list lay out so getChildAt(2) is not null
        // when clicked.
        PopupWindow popup = shadowOf(app()).getLatestPopupWindow();
        idle();
        ListView categoryList = (ListView) popup.getContentView().findViewById(R.id.CategoryListView);
        // Choosing category row 2 and pressing Done narrows the four events to one.
        categoryList.performItemClick(categoryList.getChildAt(2), 2, 0);
        popup.getContentView().findViewById(R.id.DoneButton).performClick();
        idle();
        assertEquals("[Orchid Potting Workshop]", eventNames(listing));

        Activity details = openEvent(listing, "Orchid Potting Workshop");
        // Logging out after the details screen is already open means the join button must check
        // the session when clicked, not when the screen opens.
        SessionManager.getInstance(app()).logout();
        details.findViewById(R.id.GoginBtn).performClick();
        assertEquals(FirstActivity.class.getName(), nextScreen(details));
    }

    @Test
    public void mapMarkerCalloutOpensDetailsAndDirectionsShowRoute() {
        Activity details = openEvent(openAllEvents(), "Dawn Bird Walk");
        shadowOf(details).clickMenuItem(R.id.menu_map_view);
        Activity map = next(details);
        MapView mapView = mapView(map);
        // A tap at the map's centre must hit this event's marker. Its callout shows the name, and
        // tapping the callout opens the event's details with "801" as a String id.
        tap(mapView, mapView.getWidth() / 2f, mapView.getHeight() / 2f);
        TextView callout = (TextView) mapView.findViewById(R.id.text);
        assertEquals("Dawn Bird Walk", callout.getText().toString());
        callout.performClick();
        Intent opened = shadowOf(map).getNextStartedActivity();
        assertEquals(EventsDetailsActivity.class.getName(), opened.getComponent().getClassName());
        assertEquals("801", opened.getStringExtra("id"));

        Activity directions = tap(details, R.id.textViewNparkPOINavigation);
        assertEquals("2 Garden Road, Singapore 259569", text(directions, R.id.textViewFrom));
        assertEquals("3 Hilltop Road, Singapore 589318", text(directions, R.id.textViewTo));
        assertEquals("8.9 km (1 hour 52 mins)", text(directions, R.id.textViewExtraInfo));
        assertEquals(2, ((ListView) directions.findViewById(R.id.listViewDirection)).getAdapter().getCount());
        LatLng target = null;
        // The map fragment is found by type among the support fragments, not by id.
        for (Fragment f : ((FragmentActivity) directions).getSupportFragmentManager().getFragments()) {
            if (f instanceof SupportMapFragment) target = ((SupportMapFragment) f).getMap().getCameraPosition().target;
        }
        // The camera target must be the midpoint of the device position and the route's other end:
        // latitude (1.3140 + 1.3546) / 2 = 1.3343 and longitude (103.8162 + 103.7764) / 2 =
        // 103.7963, within 1e-6.
        assertEquals((1.3140 + 1.3546) / 2, target.latitude, 1e-6);
        assertEquals((103.8162 + 103.7764) / 2, target.longitude, 1e-6);
    }

    @Test
    public void heritageTreesIndexListingDetails() {
        Activity home = openFromHome(R.string.sparksHeritage);
        ListView species = (ListView) home.findViewById(R.id.listViewGenericListing);
        assertEquals(4, species.getAdapter().getCount());
        // Row 1 shows the letter "F" with "Tembusu", so rows carry their index letter beside the
        // species name.
        View first = species.getAdapter().getView(1, null, species);
        assertEquals("F", text(first, R.id.alpha));
        assertEquals("Tembusu", text(first, R.id.textViewCell1));

        Activity listing = tapRow(home, species, 3);
        assertEquals("Samanea saman", ((SherlockActivity) listing).getSupportActionBar().getTitle().toString());
        ListView trees = (ListView) listing.findViewById(R.id.listViewGenericListing);
        // Footers are subtracted so only tree rows are counted.
        assertEquals(1, trees.getAdapter().getCount() - trees.getFooterViewsCount());
        Activity details = tapRow(listing, trees, 0);
        assertEquals("Rain Tree at the Beach", text(details, R.id.textViewPOIName));
        assertEquals("Girth 6.2 m.", text(details, R.id.textViewDesc));

        // Last: the index scrolls the list smoothly, which never settles under Robolectric's looper.
        ((ListView) home.findViewById(R.id.LetterListView)).performItemClick(null, 'S' - 'A', 0);
        boolean overlayShowsS = false;
        // The letter overlay is added straight to the window manager, so it is looked for among
        // the shadow window manager's views, not in the activity's layout.
        for (View v : ((ShadowWindowManagerImpl) Shadow.extract(home.getSystemService(Context.WINDOW_SERVICE))).getViews()) {
            overlayShowsS |= v instanceof TextView && v.getVisibility() == View.VISIBLE && "S".equals(((TextView) v).getText().toString());
        }
        assertTrue(overlayShowsS);
    }
}
