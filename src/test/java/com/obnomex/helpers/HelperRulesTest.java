/*
 * Checks helper rules the app code relies on, with Robolectric supplying an Application: text and
 * e-mail checks, date and distance formatting, session save and logout, and JSON parsing of a
 * place and a route polyline. Each assertion pins an exact output, so any format change shows up
 * here.
 */
package com.obnomex.helpers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.google.android.gms.maps.model.LatLng;
import com.obnomex.sparks.models.Place;

import java.util.Date;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The rules the jobs rest on: AppUtils text, date and distance rules, the session, and
 * the JSON parsing of list items and route lines.
 */
@RunWith(RobolectricTestRunner.class)
public class HelperRulesTest {

    @Test
    public void textDateAndDistanceRules() {
        // Null and whitespace-only strings both count as empty.
        assertTrue(AppUtils.isEmpty(null));
        assertTrue(AppUtils.isEmpty("  "));
        assertFalse(AppUtils.isEmpty("a"));
        assertTrue(AppUtils.isValidEmail("jane.tan@mail.example.sg"));
        // An address with nothing after the at sign fails, and null gives false rather than
        // throwing.
        assertFalse(AppUtils.isValidEmail("jane@"));
        assertFalse(AppUtils.isValidEmail(null));

        Date date = AppUtils.parseDate("2015-06-30 18:05:09");
        assertEquals("2015-06-30 18:05:09", AppUtils.formatDate(date));
        // The explicit-pattern overloads convert between formats: year-month-day in,
        // day/month/year out.
        assertEquals("30/06/2015", AppUtils.formatDate(AppUtils.parseDate("2015-06-30", "yyyy-MM-dd"), "dd/MM/yyyy"));
        // Text not in the default pattern gives null instead of an exception.
        assertNull(AppUtils.parseDate("30 June"));

        // Below a kilometre the value stays in whole metres; 1234 m becomes "1.2 km" with one
        // decimal.
        assertEquals("850 m", AppUtils.formatDistance(850));
        assertEquals("1.2 km", AppUtils.formatDistance(1234));
        // One degree of latitude at the equator on the WGS84 ellipsoid.
        assertEquals(110574, AppUtils.getDistance(0, 0, 1, 0), 5);
        // The string coordinates are parsed, and the distance of about 110574 m prints as "110.6
        // km".
        assertEquals("110.6 km", AppUtils.formatDistance("0", "0", 1, 0));
    }

    @Test
    public void sessionLoginAndLogout() {
        Application app = RuntimeEnvironment.getApplication();
        SessionManager session = SessionManager.getInstance(app);
        assertFalse(session.isLoggedIn());
        session.saveSession("tok-1", "42", false);
        // Saving with the last argument false does not log in.
        assertFalse(session.isLoggedIn());
        session.saveSession("tok-1", "42", true);
        assertTrue(SessionManager.getInstance(app).isLoggedIn());
        assertEquals("42", SessionManager.getInstance(app).getAccountId());
        assertEquals("tok-1", AppUtils.getToken(app));
        session.logout();
        assertFalse(session.isLoggedIn());
        // Logout clears the account id and the token as well as the logged-in flag.
        assertNull(session.getAccountId());
        assertNull(AppUtils.getToken(app));
    }

    @Test
    public void placeAndPolylineParsing() throws Exception {
        // Latitude comes as a string and longitude as a number, and both parse.
        Place place = JsonParser.parseParkPoint(new JSONObject("{\"id\":12,\"name\":\"Bishan Park\",\"latitude\":\"1.36\","
                + "\"longitude\":103.84,\"distance\":850,\"parent_name\":\"Central\",\"image\":\"http://i/p.png\","
                + "\"icon_url\":\"http://i/t.png\",\"tag_word\":\"NParks Toilet\",\"has_audio\":true}"));
        assertEquals(12, place.getId());
        assertEquals("Bishan Park", place.getName());
        assertEquals(1.36, place.getLatitude(), 1e-9);
        assertEquals(103.84, place.getLongitude(), 1e-9);
        assertEquals(850, place.getDistance());
        // JSON fields land under other getter names: parent_name in getEmail, image in getWebsite,
        // icon_url in getNote, tag_word in getAddress, and has_audio in isSelected.
        assertEquals("Central", place.getEmail());
        assertEquals("http://i/p.png", place.getWebsite());
        assertEquals("http://i/t.png", place.getNote());
        assertEquals("NParks Toilet", place.getAddress());
        assertTrue(place.isSelected());
        // An object with only an id is rejected as null.
        assertNull(JsonParser.parseParkPoint(new JSONObject("{\"id\":12}")));

        // The encoded route must decode to exactly these three points, each coordinate checked to
        // within 1e-9.
        List<LatLng> points = JsonParser.decodePolyline("_p~iF~ps|U_ulLnnqC_mqNvxq`@");
        assertEquals(3, points.size());
        assertEquals(38.5, points.get(0).latitude, 1e-9);
        assertEquals(-120.2, points.get(0).longitude, 1e-9);
        assertEquals(40.7, points.get(1).latitude, 1e-9);
        assertEquals(-120.95, points.get(1).longitude, 1e-9);
        assertEquals(43.252, points.get(2).latitude, 1e-9);
        assertEquals(-126.453, points.get(2).longitude, 1e-9);
    }
}
