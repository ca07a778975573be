/*
 * Robolectric tests walking the parks and park-connector screens: category grids, listings,
 * details, check-in, photo upload, lifestyle places, directions and map layers. placeDevice sets
 * the location before every test, so distances, the order of nearest-first lists and the check-in
 * range all start from one point. rows, openRow and listOf read listing screens by place name, and
 * lines counts the polylines a map screen holds by reading its private graphics layer. Where a
 * step changes stored data, the test compares counts fetched through backend(...) before and after
 * that step.
 */
package com.obnomex.sparks.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Set;

import org.apache.commons.io.IOUtils;
import org.json.JSONArray;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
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
import com.obnomex.sparks.models.Store;

/** Parks and park connectors. */
@RunWith(RobolectricTestRunner.class)
public class ParksJobsTest extends AppTestBase {

    /** The device stands at the entrance of Riverside Park (about 15 m from its point). */
    @Before
    public void placeDevice() {
        // Runs before every test. Tests that need another position call placeAt again later.
        placeAt(1.3628, 103.8436);
    }

    /** Names of the list's rows (Place items; footers left out). */
    private static List<String> rows(AdapterView<?> list) {
        // Only Place items are kept, so footers such as a "show more" row drop out and the list's
        // order is preserved.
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
        // indexOf finds the first row with that name. The failure message lists every row, so a
        // missing name shows what was there instead.
        int i = rows(list).indexOf(name);
        assertTrue(name + " not in " + rows(list), i >= 0);
        return tapRow(screen, list, i);
    }

    private static ListView listOf(Activity screen) {
        return (ListView) screen.findViewById(R.id.listViewGenericListing);
    }

    /** The lines (distinct polylines) the map screen's graphics layer holds. */
    private static Set<Polyline> lines(Activity map) {
        // Reads the private "graphicsLayer" field by reflection, so this breaks if the map
        // screen's field is renamed.
        GraphicsLayer layer = ReflectionHelpers.getField(map, "graphicsLayer");
        // An identity-based set counts the same Polyline object only once, even when several
        // graphics share it, while distinct lines that look equal are each counted.
        Set<Polyline> lines = Collections.newSetFromMap(new IdentityHashMap<Polyline, Boolean>());
        // Only graphic ids 1 through 99 are probed, so graphics outside that range are never
        // counted.
        for (int id = 1; id < 100; id++) {
            Graphic g = layer.getGraphic(id);
            if (g != null && g.getGeometry() instanceof Polyline) lines.add((Polyline) g.getGeometry());
        }
        return lines;
    }

    /**
     * One long walk through a park: category grid, listing, details, daily check-in, photo upload,
     * lifestyle places, connectors, directions and the park map.
     */
    @Test
    public void parkCategoriesListingDetailsCheckInPhotoLifestyleLinksAndDirections() throws Exception {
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

        // Check-in earns points once a day.
        click(park, R.id.buttonCheckIn);
        // The first check-in of the day earns 10 points, and its alert offers sharing.
        assertEquals("You checked in at Riverside Park and earned 10 points.Share on Facebook?", latestAlert());
        // A second check-in on the same day is refused and earns nothing.
        click(park, R.id.buttonCheckIn);
        assertEquals("You have already checked in at Riverside Park today.", latestAlert());

        // The photo count of park 101 is read from the backend before the upload, to compare with
        // afterwards.
        int photos = backend("parks/101").getJSONObject("results").getJSONArray("images").length();
        clickMenu(park, R.id.menu_add_photo);
        Intent picker = shadowOf(park).getNextStartedActivity();
        writeImage(new File(((Uri) picker.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath()));
        shadowOf(park).receiveResult(picker, Activity.RESULT_OK, new Intent());
        // confirm() accepts the upload prompt shown after the photo returns; without it the
        // backend count stays the same.
        confirm();
        assertEquals(photos + 1, backend("parks/101").getJSONObject("results").getJSONArray("images").length());

        // Lifestyle: the park's amenities, and the places of a lifestyle category.
        Activity lifestyle = tap(park, R.id.textViewNParkPOILifestyle);
        assertEquals(4, fragmentList(lifestyle, AmenitiesListFragment.class).getAdapter().getCount());
        // Row 2 of the lifestyle categories holds only the park's fitness corner.
        Activity places = tapRow(lifestyle, fragmentList(lifestyle, LifestyleListFragment.class), 2);
        assertEquals("[Riverside Fitness Corner]", rows(listOf(places)).toString());
        Activity place = openRow(places, listOf(places), "Riverside Fitness Corner");
        assertTrue(place instanceof POIDetailsActivity);
        assertEquals("Riverside Fitness Corner", text(place, R.id.textViewPOIName));

        Activity links = tap(park, R.id.buttonParkConnector);
        assertTrue(openRow(links, listOf(links), "Riverside Connector") instanceof PCNDetailsActivity);

        park.findViewById(R.id.textViewNparkPOINavigation).performClick();
        Intent directions = shadowOf(park).getNextStartedActivity();
        assertEquals(DirectionActivity.class.getName(), directions.getComponent().getClassName());
        // The latitude travels as a String and is the park's own point, 1.3627, not the device
        // position of 1.3628.
        assertEquals("1.3627", directions.getStringExtra("latitude"));

        // The park's own map: its points of interest, a heritage tree among them; the park's callout opens directions once.
        Activity map = tap(park, R.id.buttonMapView);
        List<String> pins = new ArrayList<String>();
        // Reads the map screen's private "items" list. Each pin is given as its name and rating,
        // in the order the screen holds them.
        for (Store pin : ReflectionHelpers.<List<Store>>getField(map, "items")) pins.add(pin.getName() + " " + pin.getRating());
        assertEquals("[Riverside Park Toilet 8, Bodhi Tree at Riverside 9, Riverside Fitness Corner 8]", pins.toString());
        View mapView = mapView(map);
        // A tap at the centre of the map view selects the park itself, and the callout's R.id.text
        // view then shows its name.
        tap(mapView, mapView.getWidth() / 2f, mapView.getHeight() / 2f);
        TextView callout = (TextView) mapView.findViewById(R.id.text);
        assertEquals("Riverside Park", callout.getText().toString());
        callout.performClick();
        // nextScreen takes the one intent that the callout started. The null that follows proves a
        // single tap started no second screen.
        assertEquals(DirectionActivity.class.getName(), nextScreen(map));
        assertEquals(null, shadowOf(map).getNextStartedActivity());
    }

    /**
     * The nearby list pages 10 at a time, and check-in depends on being signed in and on the
     * device being close to the park.
     */
    @Test
    public void nearbyListingPagesAndCheckInNeedsSignInAndAPlaceNearThePark() {
        ListView list = listOf(tap(openFromHome(R.string.sparksParks), R.id.buttonNearby));
        assertEquals(10, rows(list).size());
        assertEquals("Canal Lookout", rows(list).get(0));
        // The footer is the adapter's last position. getView builds it so it can be clicked like
        // the real "more" row.
        View footer = list.getAdapter().getView(list.getAdapter().getCount() - 1, null, list);
        footer.performClick();
        // idle() runs the work that the click posted, so the next page has arrived before the
        // count is checked.
        idle();
        // The second page adds only 2 rows (10 + 2 = 12), after which the same footer view reads
        // "no more result".
        assertEquals(12, rows(list).size());
        assertEquals(app().getString(R.string.sparksNoMoreResult), text(footer, R.id.textViewShowMore));

        SessionManager.getInstance(app()).logout();
        Activity park = openPark(0, "Riverside Park");
        // The device is still near the park from placeDevice, so the button shows even when signed
        // out.
        assertEquals(View.VISIBLE, park.findViewById(R.id.buttonCheckIn).getVisibility());
        park.findViewById(R.id.buttonCheckIn).performClick();
        assertEquals(park.getString(R.string.sparksNotSignedIn), latestAlert());
        // Far from the park, the reopened details screen hides check-in altogether.
        placeAt(1.3008, 103.9122);
        assertEquals(View.GONE, openPark(0, "Riverside Park").findViewById(R.id.buttonCheckIn).getVisibility());
    }

    /**
     * Park connectors: categories, listing, details, the single connector's map line, the full
     * network map and access points.
     */
    @Test
    public void connectorCategoriesListingDetailsMapLinesAndAccessPoints() throws Exception {
        Activity home = openFromHome(R.string.sparksPcn);
        GridView grid = (GridView) home.findViewById(R.id.GridViewNParkPOIHome);
        assertEquals(2, grid.getAdapter().getCount());
        Activity listing = tapRow(home, grid, 1);
        assertEquals("[Riverside Connector, Hillside Link]", rows(listOf(listing)).toString());

        Activity connector = openRow(listing, listOf(listing), "Riverside Connector");
        assertEquals("Riverside Connector", text(connector, R.id.textViewNParkPOIName));
        // Only the tail of the length line is checked, because the label before the colon comes
        // from resources.
        assertTrue(text(connector, R.id.textViewNParkPOILength).endsWith(": 6.4 km"));
        Set<Polyline> line = lines(tap(connector, R.id.buttonMapView));
        assertEquals(1, line.size());
        // The connector's map holds exactly one line, drawn from 4 points.
        assertEquals(4, line.iterator().next().getPointCount());

        // The network map draws every line of the backend's PCN data and of the bundled cycling paths.
        int all = backend("pcn").getJSONArray("pcn_line_data").length()
                + new JSONArray(IOUtils.toString(app().getAssets().open("jsonCycling.txt"), "UTF-8")).length();
        assertEquals(all, lines(tap(home, R.id.buttonMap)).size());

        Activity accessPoints = tap(home, R.id.buttonNearby);
        // Access points also list nearest first, with the same first entry as the nearby parks.
        assertEquals("Canal Lookout", rows(listOf(accessPoints)).get(0));
    }
}
