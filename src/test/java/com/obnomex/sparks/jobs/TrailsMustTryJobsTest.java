/*
 * Robolectric tests that drive the mobile-trail and must-try screens by tapping through them from
 * home against the base class's test server. Each scenario signs in or logs out, opens a listing,
 * taps rows by place name and follows the activity each tap starts, then checks the texts, audio
 * sources, sensor-driven compass, likes, paged reviews and the must-try submit form. The helpers
 * chain: openRow taps via clickRow and returns the next screen, openTrail and openPoint build on
 * openRow, and rows and playsFrom read the results back.
 */
package com.obnomex.sparks.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.widget.EditText;
import android.widget.ImageView;
import android.view.View;
import android.widget.ListView;
import android.support.v4.view.ViewPager;

import java.io.File;
import java.nio.file.Files;
import java.net.URL;
import java.util.Arrays;

import org.apache.commons.io.IOUtils;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.util.DataSource;

import com.obnomex.helpers.SessionManager;
import com.obnomex.sparks.AppTestBase;
import com.obnomex.sparks.R;
import com.obnomex.sparks.activities.MobTrailPointDetailsActivity;
import com.obnomex.sparks.adapters.FragmentListAdapter;
import com.obnomex.sparks.models.Comment;
import com.obnomex.sparks.models.Place;

/** Mobile trails and must-try. */
@RunWith(RobolectricTestRunner.class)
public class TrailsMustTryJobsTest extends AppTestBase {

    /** The device stands at the Visitor Centre of the gardens (trail point 701). */
    @Before
    public void placeDevice() {
        // Every test starts from this position, and the compass expectation in the first test
        // depends on the bearing from here to the point.
        placeAt(1.3140, 103.8162);
    }

    /** Taps the list row showing the place with this name. */
    private static void clickRow(Activity screen, String name) {
        // Rows are matched only if they hold a Place whose name equals the given text exactly, so
        // other adapter items are skipped.
        ListView list = (ListView) screen.findViewById(R.id.listViewGenericListing);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            Object item = list.getAdapter().getItem(i);
            if (item instanceof Place && name.equals(((Place) item).getName())) {
                // The index-based overload does the actual tap once the matching position is
                // known.
                clickRow(list, i);
                return;
            }
        }
        // An unlisted name fails the test with that name rather than silently tapping nothing.
        throw new AssertionError(name + " is not listed");
    }

    /** Taps the row showing the place with this name and returns the screen it opens. */
    private static Activity openRow(Activity screen, String name) {
        clickRow(screen, name);
        // The tap must have started an activity, which next returns as the new screen.
        return next(screen);
    }

    /** Writes a review in the must-try's review dialog and sends it. */
    private static void addReview(Activity details, String text) {
        // The menu item opens the input dialog, so the latest alert dialog right after it is the
        // one to fill.
        shadowOf(details).clickMenuItem(R.id.menu_add_review);
        AlertDialog input = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) shadowOf(input).getView()).setText(text);
        // Sending happens on the positive button; idle lets the posted work finish before the
        // caller checks alerts or counts.
        input.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }

    /**
     * Counts content rows only, for example 10 reviews plus a load-more footer give an adapter
     * count of 11 and a result of 10.
     */
    private static int rows(Activity screen) {
        ListView list = (ListView) screen.findViewById(R.id.listViewGenericListing);
        return list.getAdapter().getCount() - list.getFooterViewsCount();
    }

    /** Follows home -> trail listing -> the named trail's details. */
    private static Activity openTrail(String name) throws Exception {
        // Signs in first, so trail tests always run as a signed-in user.
        signIn("alice@example.com", "Alice#2024");
        return openRow(openFromHome(R.string.sparksMobileTrails), name);
    }

    /** Opens the trail's points and the named point; returns the page showing it. */
    private static View openPoint(Activity trail, String name) {
        // Opens the trail's points listing from the details screen, then the named point inside
        // it.
        Activity point = openRow(tap(trail, R.id.textViewNParkPOIMobileTrails), name);
        // The action bar title shows which point the details screen opened on.
        assertEquals(name, ((MobTrailPointDetailsActivity) point).getSupportActionBar().getTitle());
        ViewPager pager = (ViewPager) point.findViewById(R.id.customViewPager);
        // The point's content lives in the fragment of the pager's current page, so its view is
        // what later lookups search.
        return ((FragmentListAdapter) pager.getAdapter()).getItem(pager.getCurrentItem()).getView();
    }

    private static void playsFrom(View play, String routedUrl) {
        assertEquals(View.VISIBLE, play.getVisibility());
        // Playback is asynchronous, so idle runs before the media source is read.
        play.performClick();
        idle();
        // The player must be fed the routed server URL, wrapped the same way the shadow records
        // it.
        assertEquals(DataSource.toDataSource(routedUrl), mediaSource);
        // While playing, the button's background switches to the pause icon.
        assertEquals(R.drawable.icn_pause, shadowOf(play.getBackground()).getCreatedFromResId());
    }

    @Test
    public void trailListingDetailsAudioPhotosPointsAndPointDetails() throws Exception {
        signIn("alice@example.com", "Alice#2024");
        Activity listing = openFromHome(R.string.sparksMobileTrails);
        // The trail listing holds two trails once footers are excluded.
        assertEquals(2, rows(listing));
        Activity trail = openRow(listing, "Garden Heritage Trail");
        assertEquals("Garden Heritage Trail", text(trail, R.id.textViewNParkPOIPhotoTitle));
        assertEquals("Three stops among the oldest trees of the gardens.", text(trail, R.id.textViewDesc));
        // Trail audio is routed by the trail id under the api path.
        playsFrom(trail.findViewById(R.id.imgPlay), server.getUrl() + "/api/index.php/audio?mobTrailId=601");
        trail.findViewById(R.id.textViewNParkPOIPhotos).performClick();
        // Tapping Photos starts the gallery with all eight photo URLs in the photo extra.
        assertEquals(8, shadowOf(trail).getNextStartedActivity().getStringArrayListExtra("photo").size());

        // The orientation sensor is added before the point opens, so the screen can find it and
        // register its listener when it starts.
        SensorManager sensors = (SensorManager) app().getSystemService(Context.SENSOR_SERVICE);
        Sensor compass = ShadowSensor.newInstance(Sensor.TYPE_ORIENTATION);
        shadowOf(sensors).addSensor(compass);
        View point = openPoint(trail, "Orchid House");
        assertEquals("Over a thousand orchid hybrids.", text(point, R.id.textViewDesc));
        // Weather for the point comes from the server as a plain label.
        assertEquals("Light Showers", text(point, R.id.textViewNParkPOIWeather));
        // Point audio uses a different route, keyed by the point id.
        playsFrom(point.findViewById(R.id.imgPlay), server.getUrl() + "/parkguide-api/index.php/audio?id=702");
        // An azimuth of 90 degrees in the first value means the device faces east.
        shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder(compass, new float[] {90, 0, 0}).build());
        // the point lies north-west (bearing -56 degrees) of the device, which faces east
        assertEquals(-146, point.findViewById(R.id.imageViewCompassArrow).getRotation(), 2);
        // The point photo ends up as a decoded bitmap.
        assertTrue(((ImageView) point.findViewById(R.id.imageViewNParkPOIDetailPhoto)).getDrawable() instanceof BitmapDrawable);
    }

    @Test
    public void trailAndPointWithoutAudioHideThePlayButton() throws Exception {
        Activity trail = openTrail("Hilltop Discovery Trail");
        // Neither this trail nor its Ranger Hut point has audio, so both play buttons are gone
        // rather than just hidden.
        assertEquals(View.GONE, trail.findViewById(R.id.imgPlay).getVisibility());
        assertEquals(View.GONE, openPoint(trail, "Ranger Hut").findViewById(R.id.imgPlay).getVisibility());
    }

    @Test
    public void mustTryListingDetailsLikeReviewAndSubmitWithPhotoAndLocation() throws Exception {
        signIn("alice@example.com", "Alice#2024");
        Activity listing = openFromHome(R.string.sparksMustTries);
        ListView rows = (ListView) listing.findViewById(R.id.listViewGenericListing);
        // Section headers are Place rows too, so the sponsored header, one sponsored item and the
        // nearby header fill positions 0 to 2.
        String[] top = {listing.getString(R.string.sparksSponsoredMustTries), "Kaya toast at the cafe", listing.getString(R.string.sparksNearbyMustTries)};
        for (int i = 0; i < top.length; i++) assertEquals(top[i], ((Place) rows.getAdapter().getItem(i)).getName());
        Activity details = openRow(listing, "Sunrise over the river");
        assertEquals("Come at 6.45 am for the mist on the water.", text(details, R.id.textViewDesc));
        assertEquals("Riverside Park", text(details, R.id.textViewNParkPOIName));
        // Alice already likes this must-try, so it starts at 2 with the Liked label.
        assertEquals("2", text(details, R.id.textViewLikeCount));
        assertEquals(details.getString(R.string.sparksMustTryLiked), text(details, R.id.textViewLikeButton));
        // Each tap toggles: unlike drops the count to 1 and shows Like, the next tap brings it
        // back to 2.
        click(details, R.id.likeButtonContainer);
        assertEquals("1", text(details, R.id.textViewLikeCount));
        assertEquals(details.getString(R.string.sparksMustTryLike), text(details, R.id.textViewLikeButton));
        click(details, R.id.likeButtonContainer);
        assertEquals("2", text(details, R.id.textViewLikeCount));

        addReview(details, "Went back twice.");
        // Sending a review shows a confirmation alert.
        assertEquals(details.getString(R.string.sparksReviewSubmitted), latestAlert());
        details.findViewById(R.id.textViewMustTryReviews).performClick();
        Activity reviews = next(details);
        // Two existing reviews plus the new one give 3, and the newest comes first.
        assertEquals(3, rows(reviews));
        assertEquals("Went back twice.", ((Comment) ((ListView) reviews.findViewById(R.id.listViewGenericListing)).getAdapter().getItem(0)).getContent());
        // 21 reviews fill three pages of 10: the footer loads the second page, then the third.
        for (int i = 0; i < 18; i++) addReview(details, "Visit " + i);
        details.findViewById(R.id.textViewMustTryReviews).performClick();
        reviews = next(details);
        ListView pages = (ListView) reviews.findViewById(R.id.listViewGenericListing);
        for (int page = 2; page <= 3; page++) {
            // The last adapter position is the load-more footer, and tapping it fetches the next
            // page; idle waits for it each time.
            pages.getAdapter().getView(pages.getAdapter().getCount() - 1, null, pages).performClick();
            idle();
        }
        // All three pages are loaded and the footer is left out of the count.
        assertEquals(21, rows(reviews));

        // Submit: the picker writes the chosen photo where it was asked to (ImageUtils.getPickedImageUri), the location comes from a list.
        shadowOf(listing).clickMenuItem(R.id.menu_add_musttry);
        Activity submit = next(listing);
        submit.findViewById(R.id.imageButtonMustTryPhoto).performClick();
        // The photo button starts the picker for a result, with the output URI the app expects the
        // image at.
        Intent picker = shadowOf(submit).getNextStartedActivityForResult().intent;
        byte[] photo = IOUtils.toByteArray(new URL(server.getUrl() + "/img/heron.png"));
        // Writing the server's image bytes to that path stands in for the picker saving the chosen
        // photo.
        Files.write(new File(((Uri) picker.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath()).toPath(), photo);
        // The result intent is empty because the photo is already where the app asked for it.
        shadowOf(submit).receiveResult(picker, Activity.RESULT_OK, new Intent());
        submit.findViewById(R.id.buttonMustTryLocation).performClick();
        Intent pick = shadowOf(submit).getNextStartedActivityForResult().intent;
        // The location picker is started by the test itself and its row tapped, so it sets its own
        // result.
        Activity locations = startActivity(pick).get();
        clickRow(locations, "Central Botanical Gardens");
        // That result code and intent are handed back to the submit screen as its activity result.
        shadowOf(submit).receiveResult(pick, shadowOf(locations).getResultCode(), shadowOf(locations).getResultIntent());
        assertEquals("Central Botanical Gardens", text(submit, R.id.buttonMustTryLocation));

        ((EditText) submit.findViewById(R.id.editTextMustTryTitle)).setText("Heron at the lake");
        ((EditText) submit.findViewById(R.id.editTextMustTryDetails)).setText("It fishes by the boardwalk at noon.");
        click(submit, R.id.buttonSubmitMustTry);
        // Searching the backend by title finds the new must-try as the first result.
        JSONObject added = backend("musttries?term=Heron").getJSONArray("results").getJSONObject(0);
        assertEquals("Central Botanical Gardens", added.getString("place_name"));
        // The stored image must match the picked bytes exactly.
        assertTrue(Arrays.equals(photo, IOUtils.toByteArray(new URL(added.getString("image")))));
        // badge, then submitted, then the points note; closing the last one ends the screen
        for (int i = 0; i < 3 && !submit.isFinishing(); i++) {
            // At most three dialogs are closed, and the loop stops as soon as the screen starts
            // finishing.
            ShadowAlertDialog.getLatestAlertDialog().dismiss();
            // Idling the main looper runs the dismiss callbacks that open the next dialog or end
            // the screen.
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(submit.isFinishing());
        // The screen returns OK to the listing that opened it.
        assertEquals(Activity.RESULT_OK, shadowOf(submit).getResultCode());
    }

    @Test
    public void mustTryRulesGuestsReportsAndFormChecks() throws Exception {
        // Logging out makes the rest of the test run as a guest.
        SessionManager.getInstance(app()).logout();
        Activity listing = openFromHome(R.string.sparksMustTries);
        shadowOf(listing).clickMenuItem(R.id.menu_add_musttry);
        // Guests get the not-signed-in alert instead of the submit form.
        assertEquals(listing.getString(R.string.sparksNotSignedIn), latestAlert());
        Activity details = openRow(listing, "Sunrise over the river");
        // A guest's like is refused and the count stays at 2.
        details.findViewById(R.id.likeButtonContainer).performClick();
        assertEquals(details.getString(R.string.sparksNotSignedIn), latestAlert());
        assertEquals("2", text(details, R.id.textViewLikeCount));

        shadowOf(details).clickMenuItem(R.id.menu_report);
        // Reporting a must-try starts a mail intent whose first recipient comes from a string
        // resource.
        Intent mail = shadowOf(details).getNextStartedActivity();
        assertEquals(details.getString(R.string.sparksAskiApps), mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);

        details.findViewById(R.id.textViewMustTryReviews).performClick();
        Activity reviews = next(details);
        ((ListView) reviews.findViewById(R.id.listViewGenericListing)).getAdapter().getView(0, null, null)
                .findViewById(R.id.buttonReportReview).performClick();
        idle();
        // Guests can still report a review and see the success alert.
        assertEquals(reviews.getString(R.string.sparksReportReviewSuccess), latestAlert());

        // Signed in, the form still asks for a photo first.
        signIn("alice@example.com", "Alice#2024");
        shadowOf(listing).clickMenuItem(R.id.menu_add_musttry);
        Activity submit = next(listing);
        // Submitting an untouched form stops at the required photo check.
        submit.findViewById(R.id.buttonSubmitMustTry).performClick();
        assertEquals(submit.getString(R.string.sparksProvideRequiredPhoto), latestAlert());
    }
}
