package com.obnomex.sparks.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Scanner;
import java.util.Set;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import com.esri.android.map.GraphicsLayer;
import com.esri.core.geometry.Polyline;
import com.esri.core.map.Graphic;
import com.obnomex.helpers.SessionManager;
import com.obnomex.sparks.AppTestBase;
import com.obnomex.sparks.R;
import com.obnomex.sparks.activities.DirectionActivity;
import com.obnomex.sparks.activities.MainActivity;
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
        server.reset();
        placeAt(1.3628, 103.8436);
    }

    private static void placeAt(double latitude, double longitude) {
        LocationManager manager = (LocationManager) app().getSystemService(Context.LOCATION_SERVICE);
        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(latitude);
        here.setLongitude(longitude);
        here.setTime(System.currentTimeMillis());
        for (String provider : new String[] {LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER, LocationManager.PASSIVE_PROVIDER}) {
            shadowOf(manager).setProviderEnabled(provider, true);
            shadowOf(manager).setLastKnownLocation(provider, here);
        }
    }

    /** Logs in through the backend and saves the session as the sign-in screen does. */
    private static void signIn(String email, String password) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(server.getUrl() + "/app-api/index.php/auth/login").openConnection();
        c.setDoOutput(true);
        OutputStream out = c.getOutputStream();
        out.write(("email=" + email + "&password=" + java.net.URLEncoder.encode(password, "UTF-8")).getBytes("UTF-8"));
        out.close();
        JSONObject results = new JSONObject(read(c.getInputStream())).getJSONObject("results");
        SessionManager.getInstance(app()).saveSession(results.getString("access_token"), results.getString("account_id"), true);
    }

    private static String read(InputStream in) {
        return new Scanner(in, "UTF-8").useDelimiter("\\A").next();
    }

    /** A GET of the backend, as JSON. */
    private static JSONObject backend(String path) throws Exception {
        return new JSONObject(read(new URL(server.getUrl() + "/app-api/index.php/" + path).openStream()));
    }

    private static Activity next(Activity screen) {
        return startActivity(shadowOf(screen).getNextStartedActivity()).get();
    }

    /** Opens home and taps the module grid cell with this label; returns the screen it opens. */
    private static Activity openFromHome(int label) {
        MainActivity home = (MainActivity) startActivity(new Intent(app(), MainActivity.class)).get();
        GridView grid = (GridView) home.findViewById(R.id.gridViewMain);
        int position = Arrays.asList(home.getResources().getStringArray(R.array.sections)).indexOf(home.getString(label));
        grid.performItemClick(null, position, position);
        return next(home);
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
        list.performItemClick(null, i, i);
        return next(screen);
    }

    private static ListView listOf(Activity screen) {
        return (ListView) screen.findViewById(R.id.listViewGenericListing);
    }

    private static String text(Activity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    private static String latestAlert() {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        return ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
    }

    /** Home -> Parks -> the "Parks" category listing. */
    private static Activity openParksListing() {
        Activity categories = openFromHome(R.string.sparksParks);
        ((GridView) categories.findViewById(R.id.GridViewNParkPOIHome)).performItemClick(null, 0, 0);
        return next(categories);
    }

    private static Activity openRiversidePark() {
        Activity listing = openParksListing();
        return openRow(listing, listOf(listing), "Riverside Park");
    }

    private static void buildMenu(Activity screen) {
        screen.onCreatePanelMenu(Window.FEATURE_OPTIONS_PANEL, new RoboMenu(screen));
        idle();
    }

    @Test
    public void parkCategoriesListingAndDetails() throws Exception {
        signIn("alice@example.com", "Alice#2024");
        Activity categories = openFromHome(R.string.sparksParks);
        GridView grid = (GridView) categories.findViewById(R.id.GridViewNParkPOIHome);
        assertEquals(3, grid.getAdapter().getCount());
        assertEquals("Gardens", ((TextView) grid.getAdapter().getView(1, null, grid).findViewById(R.id.textViewCell)).getText().toString());

        grid.performItemClick(null, 0, 0);
        Activity listing = next(categories);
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
        categories.findViewById(R.id.buttonNearby).performClick();
        Activity listing = next(categories);
        ListView list = listOf(listing);
        assertEquals(10, rows(list).size());
        assertEquals("Canal Lookout", rows(list).get(0));

        View footer = list.getAdapter().getView(list.getAdapter().getCount() - 1, null, list);
        footer.performClick();
        idle();
        assertEquals(12, rows(list).size());
        assertEquals(listing.getString(R.string.sparksNoMoreResult), ((TextView) footer.findViewById(R.id.textViewShowMore)).getText().toString());
    }

    @Test
    public void checkInFavouriteAndPhotoUploadReachTheBackend() throws Exception {
        signIn("alice@example.com", "Alice#2024");
        Activity park = openRiversidePark();
        park.findViewById(R.id.buttonCheckIn).performClick();
        idle();
        assertEquals("You checked in at Riverside Park and earned 10 points.Share on Facebook?", latestAlert());
        park.findViewById(R.id.buttonCheckIn).performClick();
        idle();
        assertEquals("You have already checked in at Riverside Park today.", latestAlert());

        buildMenu(park);
        shadowOf(park).clickMenuItem(R.id.menu_favourite);
        idle();
        assertEquals(park.getString(R.string.sparksFavAdded), ShadowToast.getTextOfLatestToast());
        assertEquals("true", backend("users/1/checkFavourite?favourite_type=NparksBookmarkParks&favourite_id=101").getString("results"));

        int photos = backend("parks/101").getJSONObject("results").getJSONArray("images").length();
        shadowOf(park).clickMenuItem(R.id.menu_add_photo);
        Intent picker = shadowOf(park).getNextStartedActivity();
        writeImage(new File(((Uri) picker.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath()));
        shadowOf(park).receiveResult(picker, Activity.RESULT_OK, new Intent());
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(photos + 1, backend("parks/101").getJSONObject("results").getJSONArray("images").length());
    }

    private static void writeImage(File file) throws Exception {
        FileOutputStream out = new FileOutputStream(file);
        Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        out.close();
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
        park.findViewById(R.id.textViewNParkPOILifestyle).performClick();
        FragmentActivity lifestyle = (FragmentActivity) next(park);
        ListView categories = null;
        for (Fragment f : lifestyle.getSupportFragmentManager().getFragments()) {
            if (f instanceof AmenitiesListFragment) {
                assertEquals(4, ((ListView) f.getView().findViewById(R.id.listViewListGeneric)).getAdapter().getCount());
            } else if (f instanceof LifestyleListFragment) {
                categories = (ListView) f.getView().findViewById(R.id.listViewListGeneric);
            }
        }
        categories.performItemClick(null, 2, 2);
        Activity places = next(lifestyle);
        assertEquals("[Riverside Fitness Corner]", rows(listOf(places)).toString());
        Activity place = openRow(places, listOf(places), "Riverside Fitness Corner");
        assertTrue(place instanceof POIDetailsActivity);
        assertEquals("Riverside Fitness Corner", text(place, R.id.textViewPOIName));

        park.findViewById(R.id.buttonParkConnector).performClick();
        Activity links = next(park);
        Activity connector = openRow(links, listOf(links), "Riverside Connector");
        assertTrue(connector instanceof PCNDetailsActivity);

        buildMenu(park);
        shadowOf(park).clickMenuItem(R.id.menu_share);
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
        grid.performItemClick(null, 1, 1);
        Activity listing = next(home);
        assertEquals("[Riverside Connector, Hillside Link]", rows(listOf(listing)).toString());

        Activity connector = openRow(listing, listOf(listing), "Riverside Connector");
        assertEquals("Riverside Connector", text(connector, R.id.textViewNParkPOIName));
        assertTrue(text(connector, R.id.textViewNParkPOILength).endsWith(": 6.4 km"));
        connector.findViewById(R.id.buttonMapView).performClick();
        Activity map = next(connector);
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

        home.findViewById(R.id.buttonNearby).performClick();
        Activity accessPoints = next(home);
        assertEquals("Canal Lookout", rows(listOf(accessPoints)).get(0));
    }
}
