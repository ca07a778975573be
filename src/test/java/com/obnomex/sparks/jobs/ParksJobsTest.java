package com.obnomex.sparks.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ListView;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Set;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;

import com.esri.android.map.GraphicsLayer;
import com.esri.core.geometry.Polyline;
import com.esri.core.map.Graphic;
import com.obnomex.helpers.SessionManager;
import com.obnomex.sparks.AppTestBase;
import com.obnomex.sparks.R;
import com.obnomex.sparks.activities.DirectionActivity;
import com.obnomex.sparks.activities.PCNDetailsActivity;
import com.obnomex.sparks.activities.POIDetailsActivity;
import com.obnomex.sparks.fragments.AmenitiesListFragment;
import com.obnomex.sparks.fragments.LifestyleListFragment;
import com.obnomex.sparks.models.Place;

/** J9 parks and J10 park connectors. */
@RunWith(RobolectricTestRunner.class)
public class ParksJobsTest extends AppTestBase {

    /** The device stands at the entrance of Riverside Park (about 15 m from its point). */
    @Before
    public void placeDevice() {
        placeAt(1.3628, 103.8436);
    }

    /** Names of the list's rows (Place items; footers left out). */
    private static List<String> rows(AdapterView<?> list) {
        List<String> names = new ArrayList<String>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            Object item = list.getAdapter().getItem(i);
            if (item instanceof Place) {
                names.add(((Place) item).getName());
            }
        }
        return names;
    }

    private static Activity openRow(Activity screen, AdapterView<?> list, String name) {
        int i = rows(list).indexOf(name);
        assertTrue(name + " not in " + rows(list), i >= 0);
        return tapRow(screen, list, i);
    }

    private static ListView listOf(Activity screen) {
        return (ListView) screen.findViewById(R.id.listViewGenericListing);
    }

    /** Home -> Parks -> the "Parks" category listing. */
    private static Activity openParksListing() {
        Activity categories = openFromHome(R.string.sparksParks);
        return tapRow(categories, (GridView) categories.findViewById(R.id.GridViewNParkPOIHome), 0);
    }

    private static Activity openRiversidePark() {
        Activity listing = openParksListing();
        return openRow(listing, listOf(listing), "Riverside Park");
    }

    @Test
    public void parkCategoriesListingAndDetails() throws Exception {
        signIn("alice@example.com", "Alice#2024");
        Activity categories = openFromHome(R.string.sparksParks);
        GridView grid = (GridView) categories.findViewById(R.id.GridViewNParkPOIHome);
        assertEquals(3, grid.getAdapter().getCount());
        assertEquals("Gardens", text(grid.getAdapter().getView(1, null, grid), R.id.textViewCell));

        Activity listing = tapRow(categories, grid, 0);
        assertEquals("[Riverside Park, Coastal Park, Mangrove Park]", rows(listOf(listing)).toString());

        Activity park = openRow(listing, listOf(listing), "Riverside Park");
        assertEquals("Riverside Park", text(park, R.id.textViewNParkPOIName));
        assertEquals("1 Riverside Avenue, Singapore 570123", text(park, R.id.textViewNParkPOIPhotoTitleSmall));
        assertEquals("A river park with wide lawns and a restored stream.", text(park, R.id.textViewDesc));
        assertEquals("Lawn closed on Mondays for mowing.", text(park, R.id.textViewParkAnnouncement));
        assertEquals(View.VISIBLE, park.findViewById(R.id.buttonCheckIn).getVisibility());
    }

    @Test
    public void nearbyListingLoadsTheNextPageOnShowMore() {
        Activity categories = openFromHome(R.string.sparksParks);
        Activity listing = tap(categories, R.id.buttonNearby);
        ListView list = listOf(listing);
        assertEquals(10, rows(list).size());
        assertEquals("Canal Lookout", rows(list).get(0));

        View footer = list.getAdapter().getView(list.getAdapter().getCount() - 1, null, list);
        footer.performClick();
        idle();
        assertEquals(12, rows(list).size());
        assertEquals(listing.getString(R.string.sparksNoMoreResult), text(footer, R.id.textViewShowMore));
    }

    @Test
    public void checkInAndPhotoUploadReachTheBackend() throws Exception {
        signIn("alice@example.com", "Alice#2024");
        Activity park = openRiversidePark();
        click(park, R.id.buttonCheckIn);
        assertEquals("You checked in at Riverside Park and earned 10 points.Share on Facebook?", latestAlert());
        click(park, R.id.buttonCheckIn);
        assertEquals("You have already checked in at Riverside Park today.", latestAlert());

        int photos = backend("parks/101").getJSONObject("results").getJSONArray("images").length();
        clickMenu(park, R.id.menu_add_photo);
        Intent picker = shadowOf(park).getNextStartedActivity();
        writeImage(new File(((Uri) picker.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath()));
        shadowOf(park).receiveResult(picker, Activity.RESULT_OK, new Intent());
        confirm();
        assertEquals(photos + 1, backend("parks/101").getJSONObject("results").getJSONArray("images").length());
    }

    @Test
    public void checkInNeedsSignInAndAPlaceNearThePark() {
        SessionManager.getInstance(app()).logout();
        Activity listing = openParksListing();
        Activity park = openRow(listing, listOf(listing), "Riverside Park");
        park.findViewById(R.id.buttonCheckIn).performClick();
        assertEquals(park.getString(R.string.sparksNotSignedIn), latestAlert());

        placeAt(1.3008, 103.9122);
        park = openRow(listing, listOf(listing), "Riverside Park");
        assertEquals(View.GONE, park.findViewById(R.id.buttonCheckIn).getVisibility());
    }

    @Test
    public void parkDetailsLeadToLifestylePlacesLinkedConnectorsShareAndDirections() {
        Activity park = openRiversidePark();
        FragmentActivity lifestyle = (FragmentActivity) tap(park, R.id.textViewNParkPOILifestyle);
        ListView categories = null;
        for (Fragment f : lifestyle.getSupportFragmentManager().getFragments()) {
            if (f instanceof AmenitiesListFragment) {
                assertEquals(4, ((ListView) f.getView().findViewById(R.id.listViewListGeneric)).getAdapter().getCount());
            } else if (f instanceof LifestyleListFragment) {
                categories = (ListView) f.getView().findViewById(R.id.listViewListGeneric);
            }
        }
        Activity places = tapRow(lifestyle, categories, 2);
        assertEquals("[Riverside Fitness Corner]", rows(listOf(places)).toString());
        Activity place = openRow(places, listOf(places), "Riverside Fitness Corner");
        assertTrue(place instanceof POIDetailsActivity);
        assertEquals("Riverside Fitness Corner", text(place, R.id.textViewPOIName));

        Activity links = tap(park, R.id.buttonParkConnector);
        Activity connector = openRow(links, listOf(links), "Riverside Connector");
        assertTrue(connector instanceof PCNDetailsActivity);

        clickMenu(park, R.id.menu_share);
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(3);
        Intent share = shadowOf(park).getNextStartedActivity();
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT), share.getStringExtra(Intent.EXTRA_TEXT).contains("Riverside Park"));

        park.findViewById(R.id.textViewNparkPOINavigation).performClick();
        Intent directions = shadowOf(park).getNextStartedActivity();
        assertEquals(DirectionActivity.class.getName(), directions.getComponent().getClassName());
        assertEquals("1.3627", directions.getStringExtra("latitude"));
    }

    @Test
    public void connectorCategoriesListingDetailsMapLineAndAccessPoints() {
        Activity home = openFromHome(R.string.sparksPcn);
        GridView grid = (GridView) home.findViewById(R.id.GridViewNParkPOIHome);
        assertEquals(2, grid.getAdapter().getCount());
        Activity listing = tapRow(home, grid, 1);
        assertEquals("[Riverside Connector, Hillside Link]", rows(listOf(listing)).toString());

        Activity connector = openRow(listing, listOf(listing), "Riverside Connector");
        assertEquals("Riverside Connector", text(connector, R.id.textViewNParkPOIName));
        assertTrue(text(connector, R.id.textViewNParkPOILength).endsWith(": 6.4 km"));
        Activity map = tap(connector, R.id.buttonMapView);
        GraphicsLayer layer = ReflectionHelpers.getField(map, "graphicsLayer");
        Set<Object> lines = Collections.newSetFromMap(new IdentityHashMap<Object, Boolean>());
        for (int id = 1; id < 100; id++) {
            Graphic g = layer.getGraphic(id);
            if (g != null && g.getGeometry() instanceof Polyline) {
                lines.add(g.getGeometry());
            }
        }
        assertEquals(1, lines.size());
        assertEquals(4, ((Polyline) lines.iterator().next()).getPointCount());

        Activity accessPoints = tap(home, R.id.buttonNearby);
        assertEquals("Canal Lookout", rows(listOf(accessPoints)).get(0));
    }
}
