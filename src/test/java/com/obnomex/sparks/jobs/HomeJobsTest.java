/*
 * Robolectric tests drive MainActivity from a saved session and a shadowed GPS fix, and check its
 * address line, profile header, module grid, drawer, notification badge, feed pager and place
 * search, with each click judged by the activity it starts. home() has to run first in each test:
 * it saves the session, sets up the location shadow and keeps the controller in homeController.
 * Later steps reuse that controller to deliver search intents or to pause and resume. The tests
 * also cover the signed-out rules, scanned QR results, search paging and the manual location
 * override, which lives in LocationService and is cleared after every test.
 */
package com.obnomex.sparks.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.SearchManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;

import java.time.Duration;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import com.app.zxing.MipcaActivityCapture;
import com.obnomex.customviews.BadgeView;
import com.obnomex.customviews.PagerContainer;
import com.obnomex.helpers.LocationService;
import com.obnomex.helpers.SessionManager;
import com.obnomex.sparks.AppTestBase;
import com.obnomex.sparks.R;
import com.obnomex.sparks.activities.ActivityFeedsListActivity;
import com.obnomex.sparks.activities.EventsHomeActivity;
import com.obnomex.sparks.activities.FavouritesActivity;
import com.obnomex.sparks.activities.FeedbackActivity;
import com.obnomex.sparks.activities.FirstActivity;
import com.obnomex.sparks.activities.FriendsActivity;
import com.obnomex.sparks.activities.HeritageTreeDetailsActivity;
import com.obnomex.sparks.activities.HeritageTreeHomeActivity;
import com.obnomex.sparks.activities.InterestGroupDetailsActivity;
import com.obnomex.sparks.activities.InterestGroupsHomeActivity;
import com.obnomex.sparks.activities.MainActivity;
import com.obnomex.sparks.activities.MobTrailDetailsActivity;
import com.obnomex.sparks.activities.MobTrailListingActivity;
import com.obnomex.sparks.activities.MustTryListingActivity;
import com.obnomex.sparks.activities.NotificationListingActivity;
import com.obnomex.sparks.activities.PCNDetailsActivity;
import com.obnomex.sparks.activities.PCNHomeActivity;
import com.obnomex.sparks.activities.POIDetailsActivity;
import com.obnomex.sparks.activities.POILifestyleActivity;
import com.obnomex.sparks.activities.ParkDetailActivity;
import com.obnomex.sparks.activities.ParkHomeActivity;
import com.obnomex.sparks.activities.ProfileActivity;
import com.obnomex.sparks.activities.PromotionListingActivity;
import com.obnomex.sparks.activities.RewardsActivity;
import com.obnomex.sparks.activities.SearchActivity;
import com.obnomex.sparks.activities.SelectLocationActivity;
import com.obnomex.sparks.activities.SettingsActivity;
import com.obnomex.sparks.activities.WebActivity;
import com.obnomex.sparks.models.Place;

/** Home (MainActivity) and search across modules and setting the location by hand. */
@RunWith(RobolectricTestRunner.class)
public class HomeJobsTest extends AppTestBase {
    /**
     * The address the backend stub gives for the GPS fix set by home(). It is checked on first
     * load and again after switching back to Auto.
     */
    private static final String COASTAL_ADDRESS = "4 Coastal Parkway, Singapore 449876";
    /**
     * Set by home(). Tests that need the same activity instance use it to send a new intent or to
     * run pause and resume.
     */
    private ActivityController<? extends Activity> homeController;

    /**
     * Runs after every test. The override chosen in SelectLocationActivity is kept by
     * LocationService beyond any activity, so a later test expecting the GPS address would
     * otherwise see the hand-picked one.
     */
    @After
    public void autoLocation() {
        LocationService.clearOverride();
    }

    /** Home for the signed-in seed user, with the phone's GPS at Coastal Park (or off when noFix). */
    private MainActivity home(String accountId, boolean noFix) {
        // The session must exist before the activity starts, because the home screen reads it
        // while it is created. The token is built from the account id, so "5" gives "token5".
        SessionManager.getInstance(app()).saveSession("token" + accountId, accountId, true);
        LocationManager manager = (LocationManager) app().getSystemService(Context.LOCATION_SERVICE);
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(1.3008);
        fix.setLongitude(103.9122);
        fix.setTime(System.currentTimeMillis());
        // With noFix, location, the GPS provider and the last known location are all turned off or
        // null together, so the activity gets no fix by any route and takes its no-location path.
        shadowOf(manager).setLocationEnabled(!noFix);
        shadowOf(manager).setProviderEnabled(LocationManager.GPS_PROVIDER, !noFix);
        shadowOf(manager).setLastKnownLocation(LocationManager.GPS_PROVIDER, noFix ? null : fix);
        // The controller goes into the field rather than a local so later steps can call newIntent
        // or pause().resume() on this same instance.
        homeController = startActivity(new Intent(app(), MainActivity.class));
        return (MainActivity) homeController.get();
    }

    /** Opens the drawer by its menu icon; it slides open as frames are drawn, which Robolectric leaves to the test. */
    private static void openDrawer(Activity screen) {
        // The click only starts the slide; without the loop below, the drawer would stay
        // mid-animation.
        screen.findViewById(R.id.left_imageView).performClick();
        View drawer = screen.findViewById(R.id.drawer_layout);
        // Five 300 ms steps move the main looper on by 1.5 s in all. computeScroll after each step
        // makes the drawer apply the scroller position reached so far.
        for (int frame = 0; frame < 5; frame++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
            drawer.computeScroll();
        }
        idle();
    }

    /** A drag of the location bar, as the finger moves it sideways. */
    private static void dragLocationBar(Activity screen) {
        View bar = screen.findViewById(R.id.LocationLinearLayout);
        // All three events share the down time t, as one gesture needs. The finger moves 100 px to
        // the right (x from 10 to 110) at a fixed y over 100 ms, so the test expects a sideways
        // drag rather than a tap.
        long t = SystemClock.uptimeMillis();
        bar.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, 10, 0));
        bar.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, 110, 10, 0));
        bar.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, 110, 10, 0));
    }

    @Test
    public void homeShowsAddressProfileBadgeFeedPlaceSearchAndOpensEachModule() throws Exception {
        // Seeds an empty favourites list so the home screen has local favourites to upload. The
        // checks below expect the upload flag to be set and this preferences file to be emptied.
        app().getSharedPreferences("nparks_favs", 0).edit().putString("parks_favs", "[]").commit();
        MainActivity home = home("5", false);
        assertEquals(COASTAL_ADDRESS, text(home, R.id.LocationText));
        // The expected name is read from the backend stub rather than written in, so the check
        // follows whatever profile the stub holds for account 5.
        assertEquals(backend("users/profile/5").getJSONObject("results").getString("first_name"), text(home, R.id.UserName));
        Bitmap photo = ((BitmapDrawable) ((ImageView) home.findViewById(R.id.UserImage)).getDrawable()).getBitmap();
        // Compares pixels against the placeholder, so it passes only once a loaded photo has
        // replaced it.
        assertFalse(photo.sameAs(BitmapFactory.decodeResource(home.getResources(), R.drawable.ic_park_list_placeholder)));
        // The local favourites went to the backend, which now keeps the only copy.
        assertTrue(app().getSharedPreferences("HasPostFavourite", 0).getBoolean("flag", false));
        assertTrue(app().getSharedPreferences("nparks_favs", 0).getAll().isEmpty());

        GridView grid = (GridView) home.findViewById(R.id.gridViewMain);
        // The order must match the grid's positions, because click i must start modules[i]. The
        // other tests rely on position 13 being the scanner, 14 Settings and 9 Friends, so moving
        // a grid item means updating them as well.
        Class<?>[] modules = {ParkHomeActivity.class, POILifestyleActivity.class, PCNHomeActivity.class, MobTrailListingActivity.class,
                EventsHomeActivity.class, HeritageTreeHomeActivity.class, MustTryListingActivity.class, PromotionListingActivity.class,
                InterestGroupsHomeActivity.class, FriendsActivity.class, RewardsActivity.class, ProfileActivity.class,
                FavouritesActivity.class, MipcaActivityCapture.class, SettingsActivity.class, FeedbackActivity.class};
        // Checking the count first makes an extra or missing grid item fail here, not as a wrong
        // class further down.
        assertEquals(modules.length, grid.getAdapter().getCount());
        for (int i = 0; i < modules.length; i++) {
            // The view argument is null, so this works only while the grid's listener uses just
            // the position.
            grid.performItemClick(null, i, i);
            assertEquals(modules[i].getName(), nextScreen(home));
        }

        openDrawer(home);
        // entries and screens are parallel arrays: clicking entries[i] must start screens[i]. The
        // drawer is opened once and must still answer clicks after each started screen.
        int[] entries = {R.id.SocialFeedsLinearLayout, R.id.ActivityLinearLayout, R.id.InterestGroupsLinearLayout, R.id.FriendsLinearLayout,
                R.id.MyRewardsLinearLayout, R.id.MyProfileLinearLayout, R.id.SettingsLinearLayout, R.id.FavouritesLinearLayout};
        Class<?>[] screens = {NotificationListingActivity.class, ActivityFeedsListActivity.class, InterestGroupsHomeActivity.class,
                FriendsActivity.class, RewardsActivity.class, ProfileActivity.class, SettingsActivity.class, FavouritesActivity.class};
        for (int i = 0; i < entries.length; i++) {
            home.findViewById(entries[i]).performClick();
            assertEquals(screens[i].getName(), nextScreen(home));
        }
        // The badge shows the backend's count of unread notifications.
        String unread = backend("notifications/count?a3_account_id=5").getJSONObject("results").getString("notification");
        // The BadgeView is reached through the notification TextView's tag, not by an id.
        BadgeView badge = (BadgeView) home.findViewById(R.id.notificationTextView).getTag();
        assertEquals(unread, badge.getText().toString());
        // The badge must be visible exactly when the count is not "0": for example "3" means
        // visible and "0" means hidden.
        assertEquals(!unread.equals("0"), badge.getVisibility() == View.VISIBLE);

        ViewPager pager = ((PagerContainer) home.findViewById(R.id.pager_container)).getViewPager();
        assertEquals(3 + 2, pager.getAdapter().getCount()); // the feed's three posts and two fixed pages
        View post = null;
        // Only pages attached as pager children are searched. If "Kite Festival" is not among
        // them, post stays null and the click below throws.
        for (int i = 0; i < pager.getChildCount(); i++) {
            if ("Kite Festival".equals(text(pager.getChildAt(i), R.id.title))) post = pager.getChildAt(i);
        }
        post.findViewById(R.id.linearLayout).performClick();
        // Tapping a feed post opens WebActivity with the post's link in the "url" extra.
        Intent web = shadowOf(home).getNextStartedActivity();
        assertEquals(WebActivity.class.getName(), web.getComponent().getClassName());
        assertEquals("https://www.example.com/posts/1", web.getStringExtra("url"));

        ((EditText) home.findViewById(R.id.MapSearchEditText)).setText("Tembusu");
        click(home, R.id.MapSearchImageView);
        ListView results = (ListView) home.findViewById(R.id.MapSearchListView);
        assertEquals(2 + 1, results.getAdapter().getCount()); // two places and the "more" footer
        // Position 1 is the second place, not the footer, which comes last. Choosing it puts the
        // place's name in the location line.
        results.performItemClick(null, 1, 1);
        assertEquals("Old Tembusu of the Ridge", text(home, R.id.LocationText));
    }

    @Test
    public void homeRulesSignedOutNoLocationFixQrCodesAndSignOut() {
        // Signed out, favourites are not uploaded.
        SessionManager.getInstance(app()).logout();
        // Started directly rather than through home(), which would save a session.
        startActivity(new Intent(app(), MainActivity.class));
        // The default is true, so this passes only if the flag was written as false, not if it is
        // merely absent.
        assertFalse(app().getSharedPreferences("HasPostFavourite", 0).getBoolean("flag", true));

        // Without any location fix the app asks for the GPS settings and finds no address.
        MainActivity home = home("1", true);
        // With no fix, the latest dialog must be the GPS settings alert, and the location line
        // falls back to the unable-to-locate text.
        assertEquals(home.getString(R.string.sparksGPSAlertTitle), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
        assertEquals(home.getString(R.string.sparksUnableLocate), text(home, R.id.LocationText));

        // A scanned QR code opens the trail (playing) or the place it names; anything else is refused.
        GridView grid = (GridView) home.findViewById(R.id.gridViewMain);
        // Position 13 is MipcaActivityCapture. It is started for a result, and every receiveResult
        // below returns through that same intent and request code.
        grid.performItemClick(null, 13, 13);
        assertEquals(1234, shadowOf(home).getNextStartedActivityForResult().requestCode);
        Intent scan = shadowOf(home).getNextStartedActivity(); // the scanner, started for its result
        // An "mt" parameter leads to MobTrailDetailsActivity with the value as a String ObjectID
        // and auto_play true. An "object_id" parameter leads to POIDetailsActivity with an int
        // ObjectID.
        shadowOf(home).receiveResult(scan, Activity.RESULT_OK, new Intent().putExtra("msg", "https://sparks.example/qr?mt=601"));
        Intent trail = shadowOf(home).getNextStartedActivity();
        assertEquals(MobTrailDetailsActivity.class.getName(), trail.getComponent().getClassName());
        assertEquals("601", trail.getStringExtra("ObjectID"));
        assertTrue(trail.getBooleanExtra("auto_play", false));
        shadowOf(home).receiveResult(scan, Activity.RESULT_OK, new Intent().putExtra("msg", "https://sparks.example/qr?object_id=401"));
        Intent poi = shadowOf(home).getNextStartedActivity();
        assertEquals(POIDetailsActivity.class.getName(), poi.getComponent().getClassName());
        assertEquals(401, poi.getIntExtra("ObjectID", -1));
        // Other query parameters after object_id do not stop it from being read, so 402 still
        // arrives as an int.
        shadowOf(home).receiveResult(scan, Activity.RESULT_OK, new Intent().putExtra("msg", "https://sparks.example/qr?object_id=402&lang=en"));
        assertEquals(402, shadowOf(home).getNextStartedActivity().getIntExtra("ObjectID", -1));
        // A message with neither parameter gives only the toast, so no activity is queued.
        shadowOf(home).receiveResult(scan, Activity.RESULT_OK, new Intent().putExtra("msg", "hello"));
        assertEquals("Invalid QR Code", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(home).getNextStartedActivity());

        // Signing out from the drawer asks first; afterwards members' modules lead to sign-in.
        home.findViewById(R.id.SignOutLinearLayout).performClick();
        // Sign-out waits for confirmation in a dialog; only after confirm() is the session gone
        // and FirstActivity started.
        confirm();
        assertFalse(SessionManager.getInstance(app()).isLoggedIn());
        assertEquals(FirstActivity.class.getName(), nextScreen(home));
        // Friends (position 9) and the Favourites drawer entry are for members only, so when
        // signed out both lead to FirstActivity instead.
        grid.performItemClick(null, 9, 9);
        assertEquals(FirstActivity.class.getName(), nextScreen(home));
        home.findViewById(R.id.FavouritesLinearLayout).performClick();
        assertEquals(FirstActivity.class.getName(), nextScreen(home));
    }

    @Test
    public void searchFromHomeListsResultsOfEveryModuleAndPages() {
        MainActivity home = home("1", false);
        // Opening the search view is not enough in tests. The ACTION_SEARCH intent the system
        // would deliver is passed through newIntent to the same home instance, which then starts
        // SearchActivity.
        home.findViewById(R.id.right_imageView).performClick(); // the search icon opens the search view
        homeController.newIntent(new Intent(Intent.ACTION_SEARCH).putExtra(SearchManager.QUERY, "Riverside"));
        Intent search = shadowOf(home).getNextStartedActivity();
        assertEquals(SearchActivity.class.getName(), search.getComponent().getClassName());

        // Robolectric only records started intents, so the search screen is launched from the
        // recorded one.
        SearchActivity results = (SearchActivity) startActivity(search).get();
        ListView list = (ListView) results.findViewById(R.id.listViewGenericListing);
        assertEquals(6 + 1, list.getAdapter().getCount());
        // Indexed by Place.getIndex(). Null slots are types none of the "Riverside" results may
        // have; the result with index 4 must open POIDetailsActivity.
        Class<?>[] byType = {null, ParkDetailActivity.class, PCNDetailsActivity.class, null, POIDetailsActivity.class, null, null,
                InterestGroupDetailsActivity.class, HeritageTreeDetailsActivity.class};
        for (int i = 0; i < 6; i++) {
            Place place = (Place) list.getAdapter().getItem(i);
            list.performItemClick(null, i, i);
            Intent detail = shadowOf(results).getNextStartedActivity();
            // The place name is the failure message, so a mismatch shows which result opened the
            // wrong screen.
            assertEquals(place.getName(), byType[place.getIndex()].getName(), detail.getComponent().getClassName());
            assertEquals(place.getId(), detail.getIntExtra("id", -1));
        }

        // 20 places match "Park": ten a page, the footer loads the rest.
        homeController.newIntent(new Intent(Intent.ACTION_SEARCH).putExtra(SearchManager.QUERY, "Park"));
        // The "Park" search goes through the same home instance, and its recorded intent is
        // launched right away.
        list = (ListView) startActivity(shadowOf(home).getNextStartedActivity()).get().findViewById(R.id.listViewGenericListing);
        assertEquals(10 + 1, list.getAdapter().getCount());
        // Position 10 is the footer after the first ten places. Clicking it loads the next page,
        // and once idle the list holds 20 places plus the single footer.
        list.getAdapter().getView(10, null, list).performClick(); // the footer
        idle();
        assertEquals(20 + 1, list.getAdapter().getCount());
    }

    @Test
    public void locationSetByHandOverridesTheCurrentOneUntilSetBackToAuto() {
        MainActivity home = home("1", false);
        // Grid position 14 is Settings. Row 2 of its list must open SelectLocationActivity.
        Activity settings = tapRow(home, (GridView) home.findViewById(R.id.gridViewMain), 14);
        Activity select = tapRow(settings, (ListView) settings.findViewById(R.id.listViewContent), 2);
        assertEquals(SelectLocationActivity.class, select.getClass());

        search(select, "Tembusu");
        ListView found = (ListView) select.findViewById(R.id.MapSearchListView);
        assertEquals(3 + 1, found.getAdapter().getCount());
        // Choosing a place turns the override on in LocationService and closes the picker, but
        // home does not update yet.
        found.performItemClick(null, 0, 0);
        assertTrue(LocationService.isOverrideEnabled());
        assertTrue(select.isFinishing());

        // The home instance is kept, so only pause and resume make it read the location again,
        // which now comes from the override.
        homeController.pause().resume();
        idle();
        assertEquals("2 Garden Road, Singapore 259569", text(home, R.id.LocationText));

        // Dragging the location bar offers Auto or Manual; Manual opens the picker again, Auto goes back to the GPS fix.
        dragLocationBar(home);
        // Item 1 (Manual) starts the picker again. Item 0 (Auto) clears the override, shows a
        // toast joining the two strings with a space, and restores the GPS address.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        assertEquals(SelectLocationActivity.class.getName(), nextScreen(home));
        dragLocationBar(home);
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        idle();
        assertFalse(LocationService.isOverrideEnabled());
        assertEquals(home.getString(R.string.sparksLocationSetTo) + " " + home.getString(R.string.sparksAuto), ShadowToast.getTextOfLatestToast());
        assertEquals(COASTAL_ADDRESS, text(home, R.id.LocationText));
    }
}
