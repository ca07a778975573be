/*
 * Robolectric end-to-end tests for the promotions, rewards, ad banner, favourites and feedback
 * screens, driven through their real views. Each test signs in or logs out first, opens a screen
 * with openFromHome, and then moves through tabs, rows and buttons with helpers from AppTestBase.
 * Assertions read view text, or the intents a screen started: Robolectric records these instead of
 * launching them, and the tests pop them in order. Redemptions, points and favourites persist
 * between screens, and the shadow toast and alert records carry over from one step to the next, so
 * the steps inside a test depend on their order.
 */
package com.obnomex.sparks.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import com.obnomex.helpers.SessionManager;
import com.obnomex.sparks.AppTestBase;
import com.obnomex.sparks.R;
import com.obnomex.sparks.activities.FeedbackActivity;
import com.obnomex.sparks.activities.ParkDetailActivity;
import com.obnomex.sparks.activities.RewardsHelpActivity;
import com.obnomex.sparks.activities.WebActivity;
import com.obnomex.sparks.models.Favourite;
import com.obnomex.sparks.models.Place;

/** Promotions, rewards, ad banners, favourites and feedback. */
@RunWith(RobolectricTestRunner.class)
public class OffersJobsTest extends AppTestBase {

    /**
     * Looks up the id inside one tab page and casts the result to ListView. A view of another type
     * under that id throws ClassCastException, and a missing id gives null.
     */
    private static ListView list(View page, int id) {
        return (ListView) page.findViewById(id);
    }

    /**
     * Redeeming a promotion starts its web page, and the same promotion reopened afterwards no
     * longer offers the redeem button.
     */
    @Test
    public void promotionOpensFromTheListingAndIsRedeemedOnce() throws Exception {
        signIn("alice@example.com", "Alice#2024");
        Activity listing = openFromHome(R.string.sparksPromotions);
        ListView nearby = list(tab(listing, 0), R.id.listViewListGeneric);
        // The adapter count of a ListView with footers includes those footers, so they are
        // subtracted to leave the three promotions themselves.
        assertEquals(3, nearby.getAdapter().getCount() - nearby.getFooterViewsCount());
        // tapRow clicks the row and hands back the details screen that the click started.
        Activity details = tapRow(listing, nearby, 0);
        assertEquals("10% off at Garden Cafe", text(details, R.id.textViewPromotionPhotoTitle));
        assertEquals("Garden Cafe", text(details, R.id.textViewPromotionPlaceName));
        assertEquals("One per visit. Not with other offers.", text(details, R.id.textViewPromotionTerms));

        assertEquals(View.VISIBLE, details.findViewById(R.id.buttonRedeem).getVisibility());
        // The click does not open a page in place; it records a WebActivity intent that carries
        // the redeem address in its "url" extra.
        click(details, R.id.buttonRedeem);
        Intent web = shadowOf(details).getNextStartedActivity();
        assertEquals(WebActivity.class.getName(), web.getComponent().getClassName());
        assertEquals("https://cafe.example.com/redeem", web.getStringExtra("url"));

        // The same row is tapped again from the still-open listing, which builds a fresh details
        // screen. Redeem is now GONE, so the first redemption was remembered beyond the first
        // details screen.
        Activity again = tapRow(listing, nearby, 0);
        assertEquals(View.GONE, again.findViewById(R.id.buttonRedeem).getVisibility());
    }

    /**
     * This test opens tab 1, the search tab, and checks how the promotion opened from it is
     * marked.
     */
    @Test
    public void searchTabOpensShowNearbyPromotionWithoutFavourite() {
        Activity listing = openFromHome(R.string.sparksPromotions);
        Activity details = tapRow(listing, list(tab(listing, 1), R.id.listViewListGeneric), 1);
        // The details screen knows it came from the search tab only through the "term" extra on
        // its intent.
        assertEquals("shownearby", details.getIntent().getStringExtra("term"));
        assertEquals("Free bike helmet rental", text(details, R.id.textViewPromotionPhotoTitle));
        // No real options panel exists here, so onCreatePanelMenu fills a RoboMenu directly; a
        // missing favourite item means the screen never added it for this entry.
        RoboMenu menu = new RoboMenu(details);
        details.onCreatePanelMenu(Window.FEATURE_OPTIONS_PANEL, menu);
        assertNull(menu.findItem(R.id.menu_favourite));
    }

    /**
     * Redeeming a reward deducts its cost, confirms with a toast, adds a voucher, and leaves the
     * new balance on the next visit.
     */
    @Test
    public void rewardIsRedeemedWithPointsDeductedAndListedAsVoucher() throws Exception {
        signIn("alice@example.com", "Alice#2024");
        placeAt(1.3813, 103.954); // at Mangrove Park, where the guided walk pass is offered
        Activity rewards = openFromHome(R.string.sparksRewards);
        assertEquals("Alice Tan", text(rewards, R.id.textViewName));
        // The balance line reads as a points label, a space and a number. Its length here is what
        // gets stripped to reach the number.
        String points = rewards.getString(R.string.sparksMyParkPoints) + " ";
        // For example, if the line reads the label, a space and "250", the substring is "250" and
        // before becomes 250.
        int before = Integer.parseInt(text(rewards, R.id.textViewSubText1).substring(points.length()));
        ListView feed = list(tab(rewards, 0), R.id.listViewContent);
        assertEquals(3, feed.getCount());
        assertEquals("Guided walk pass", text(feed.getAdapter().getView(0, null, feed), R.id.textViewRewardName)); // nearest the user first
        // Tab 2 holds the vouchers. Its ListView object is kept, so the later count reads the same
        // list after it refreshes in place.
        ListView vouchers = list(tab(rewards, 2), R.id.listViewContent);
        int vouchersBefore = vouchers.getCount();

        // Row 0 of tab 1 is the reward redeemed; confirm() answers the confirmation dialog that
        // the tap opens.
        clickRow(list(tab(rewards, 1), R.id.listViewContent), 0);
        confirm();
        assertEquals(rewards.getString(R.string.sparksRedeemSuccess), ShadowToast.getTextOfLatestToast());
        // The reward costs 100 points, so a balance of 250 must now read as the label followed by
        // 150.
        assertEquals(points + (before - 100), text(rewards, R.id.textViewSubText1));
        assertEquals(vouchersBefore + 1, vouchers.getCount());
        // A newly opened rewards screen shows the same reduced balance, so the deduction was
        // stored and not only drawn on the first screen.
        assertEquals(points + (before - 100), text(openFromHome(R.string.sparksRewards), R.id.textViewSubText1));
    }

    /**
     * Covers a reward the account cannot afford, the help screen's three tabs, and the badge list
     * reached from the profile.
     */
    @Test
    public void rewardRulesHelpTabsAndBadges() throws Exception {
        signIn("alice@example.com", "Alice#2024");
        Activity rewards = openFromHome(R.string.sparksRewards);
        // Row 2 of tab 1 costs more than the account holds, so the tap shows the not-enough alert
        // instead of a confirmation.
        clickRow(list(tab(rewards, 1), R.id.listViewContent), 2);
        assertEquals(rewards.getString(R.string.sparksNotEnough), latestAlert());

        // clickMenuItem goes through the activity's options-item handling, as a real menu tap
        // would.
        shadowOf(rewards).clickMenuItem(R.id.menu_help);
        Activity help = next(rewards);
        // Each help tab holds a fixed number of entries, here 3, 4 and 3.
        assertEquals(3, list(tab(help, 0), R.id.listViewHelp).getCount());
        assertEquals(4, list(tab(help, 1), R.id.listViewHelp).getCount());
        assertEquals(3, list(tab(help, 2), R.id.listViewHelp).getCount());

        Activity profile = openFromHome(R.string.sparksProfile);
        // Row 2 of the profile's fourth tab opens the badge list.
        Activity badges = tapRow(profile, list(tab(profile, 3), R.id.listViewContent), 2);
        ListView badgeList = (ListView) badges.findViewById(R.id.listViewContent);
        List<Object> shown = new ArrayList<Object>();
        // Each badge row is a Map, and the shown name sits under "main_text".
        for (int i = 0; i < badgeList.getCount(); i++) shown.add(((Map<?, ?>) badgeList.getItemAtPosition(i)).get("main_text"));
        // Earned badges must all appear and an unearned one must not. The message lists what was
        // shown, so a failure tells which names were present.
        assertTrue(shown.toString(), shown.containsAll(Arrays.asList("First Check-in", "Trail Blazer", "Trendsetter")) && !shown.contains("Critic"));
        clickRow(badgeList, 0);
        // Tapping a badge opens the rewards help screen and not a badge-specific page.
        assertEquals(RewardsHelpActivity.class.getName(), nextScreen(badges));
    }

    /**
     * The promotions listing carries an ad banner with its own text, colours and link, and right
     * arrow that moves to the next ad.
     */
    @Test
    public void adBannerShowsTheAdAndOpensItsLink() {
        Activity listing = openFromHome(R.string.sparksPromotions);
        // The nearest ad comes first.
        assertEquals("Garden Cafe is open", text(listing, R.id.textViewAdsMainText));
        assertEquals("Breakfast from 7 am", text(listing, R.id.textViewAdsSubText));
        // The ad's text colour is applied to the sub-text view, which here is black.
        assertEquals(Color.parseColor("#000000"), ((TextView) listing.findViewById(R.id.textViewAdsSubText)).getCurrentTextColor());
        // The banner container's background must be a ColorDrawable carrying the ad's colour; any
        // other drawable type would fail the cast.
        assertEquals(Color.parseColor("#FFD54F"), ((ColorDrawable) listing.findViewById(R.id.ads_compound_container).getBackground()).getColor());

        // The right arrow swaps the banner's texts to the next ad in order.
        click(listing, R.id.ImageButtonAdsRight);
        assertEquals("Rent a bike at Coastal Park", text(listing, R.id.textViewAdsMainText));
        // Tapping the banner opens the ad shown at that moment, which is the second one, not the
        // first.
        click(listing, R.id.ads_container);
        Intent web = shadowOf(listing).getNextStartedActivity();
        assertEquals(WebActivity.class.getName(), web.getComponent().getClassName());
        assertEquals("https://bikes.example.com", web.getStringExtra("url"));
    }

    /**
     * A park marked as a favourite shows in favourites, opens from there, and disappears once it
     * is unmarked.
     */
    @Test
    public void favouriteParkIsListedOpenedAndRemoved() throws Exception {
        signIn("alice@example.com", "Alice#2024");
        Activity parks = openFromHome(R.string.sparksParks);
        // Category 0 of the parks grid, then park 0 of that category's listing.
        Activity listing = tapRow(parks, (AdapterView<?>) parks.findViewById(R.id.GridViewNParkPOIHome), 0);
        Activity park = tapRow(listing, (AdapterView<?>) listing.findViewById(R.id.listViewGenericListing), 0);
        // The favourite menu item toggles, so the first press adds the park.
        clickMenu(park, R.id.menu_favourite);
        assertEquals(park.getString(R.string.sparksFavAdded), ShadowToast.getTextOfLatestToast());

        Activity favourites = openFromHome(R.string.sparksFavourites);
        ListView list = (ListView) favourites.findViewById(R.id.listViewGeneric);
        int row = position(list, "Riverside Park");
        clickRow(list, row);
        Intent open = shadowOf(favourites).getNextStartedActivity();
        assertEquals(ParkDetailActivity.class.getName(), open.getComponent().getClassName());
        // The recorded intent is launched as a real activity, so the favourite can be unmarked
        // from the screen that favourites opened.
        Activity opened = startActivity(open).get();
        // The two sides default to different values (0 and -1), so a missing id extra on either
        // side cannot pass by two defaults matching.
        assertEquals(park.getIntent().getIntExtra("id", 0), opened.getIntent().getIntExtra("id", -1));
        // A second press of the same toggle, this time on the screen reopened from favourites,
        // removes the park.
        clickMenu(opened, R.id.menu_favourite);
        assertEquals(park.getString(R.string.sparksFavRemoved), ShadowToast.getTextOfLatestToast());

        Activity after = openFromHome(R.string.sparksFavourites);
        // -1 from position means no favourite row with that name is left.
        assertEquals(-1, position((ListView) after.findViewById(R.id.listViewGeneric), "Riverside Park"));
    }

    /**
     * Returns the first row whose item has a positive favourite id and the given name, or -1 if
     * there is none. Rows with an id of zero or below never match.
     */
    private static int position(ListView list, String name) {
        for (int i = 0; i < list.getCount(); i++) {
            Favourite f = (Favourite) list.getItemAtPosition(i);
            if (f.getFavouriteId() > 0 && f.getName().equals(name)) return i;
        }
        return -1;
    }

    /**
     * A signed-in user fills the feedback form with a picked place and a photo, and the form is
     * sent as an e-mail intent carrying all of it.
     */
    @Test
    public void feedbackIsSentByMailWithPlacePhotoAndProfile() throws Exception {
        signIn("alice@example.com", "Alice#2024");
        FeedbackActivity feedback = (FeedbackActivity) openFromHome(R.string.sparksFeedback);
        // Name and e-mail are filled from the signed-in account before the user types anything.
        assertEquals("Alice Tan", text(feedback, R.id.editTextFeedbackName));
        assertEquals("alice@example.com", text(feedback, R.id.editTextFeedbackEmail));

        click(feedback, R.id.buttonFeedbackLocation);
        Intent pick = shadowOf(feedback).getNextStartedActivity();
        // The location picker is launched for real so that its list and search can be used.
        Activity locations = startActivity(pick).get();
        search(locations, "Riverside");
        ListView found = (ListView) locations.findViewById(R.id.listViewGenericListing);
        // The "more" footer is an adapter item too, which is why the count has the 1 added.
        assertEquals(5 + 1, found.getAdapter().getCount()); // the five places named Riverside and the "more" footer
        clickRow(found, 0);
        // receiveResult hands the picker's result code and intent back to the feedback screen, as
        // onActivityResult would, so the button can show the choice.
        shadowOf(feedback).receiveResult(pick, shadowOf(locations).getResultCode(), shadowOf(locations).getResultIntent());
        // The expected name comes from the adapter itself, so the test holds whichever Riverside
        // place sorts first.
        String place = ((Place) found.getAdapter().getItem(0)).getName();
        assertEquals(place, text(feedback, R.id.buttonFeedbackLocation));

        click(feedback, R.id.imageButtonFeedbackPhoto);
        Intent photo = shadowOf(feedback).getNextStartedActivity();
        // The camera intent names a file in EXTRA_OUTPUT. The test writes an image there itself
        // before reporting RESULT_OK with an empty intent, because the screen reads the photo from
        // that path.
        writeImage(new File(((Uri) photo.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath()));
        shadowOf(feedback).receiveResult(photo, Activity.RESULT_OK, new Intent());

        ((EditText) feedback.findViewById(R.id.editTextFeedbackDetails)).setText("Broken bench near the pond.");
        click(feedback, R.id.buttonSubmitFeedback);
        Intent mail = shadowOf(feedback).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, mail.getAction());
        // The recipients extra must hold exactly one address, the configured feedback address.
        assertEquals(Arrays.asList(feedback.getString(R.string.sparksFeedbackEmail)), Arrays.asList(mail.getStringArrayExtra(Intent.EXTRA_EMAIL)));
        // The subject is the fixed subject, " - ", and then the details text.
        assertEquals(feedback.getString(R.string.sparksFeedbackSubject) + " - Broken bench near the pond.", mail.getStringExtra(Intent.EXTRA_SUBJECT));
        String body = mail.getStringExtra(Intent.EXTRA_TEXT);
        // The body must hold a "Location: " line ending in a newline, and the name and e-mail on
        // consecutive lines.
        assertTrue(body, body.contains("Location: " + place + "\n") && body.contains("Name: Alice Tan\nEmail: alice@example.com"));
        // EXTRA_STREAM must point at a non-empty file, which shows the photo was attached.
        assertTrue(new File(((Uri) mail.getParcelableExtra(Intent.EXTRA_STREAM)).getPath()).length() > 0);
    }

    /**
     * Signed out, the form checks its fields in a fixed order and cuts long details down in the
     * subject.
     */
    @Test
    public void feedbackChecksItsFieldsAndShortensALongSubject() {
        SessionManager.getInstance(app()).logout();
        Activity feedback = openFromHome(R.string.sparksFeedback);
        // Validation stops at the first problem: missing e-mail, then bad e-mail format, then
        // missing name, then missing details. Each case below leaves only the next check failing.
        assertEquals(feedback.getString(R.string.sparksEmailAddress), submit(feedback, "", "", ""));
        assertEquals(feedback.getString(R.string.sparksInvalidEmail), submit(feedback, "someone-at-example", "Sam", "Hi"));
        assertEquals(feedback.getString(R.string.sparksName), submit(feedback, "sam@example.com", "", "Hi"));
        // Details of a single space are refused like empty details.
        assertEquals(feedback.getString(R.string.sparksDetails), submit(feedback, "sam@example.com", "Sam", " "));
        // None of the refused submissions started a mail intent.
        assertNull(shadowOf(feedback).getNextStartedActivity());

        // new char[150] is all '\0', so the replace turns it into 150 'x' characters.
        String details = new String(new char[150]).replace('\0', 'x');
        submit(feedback, "sam@example.com", "Sam", details);
        Intent mail = shadowOf(feedback).getNextStartedActivity();
        // Details longer than 100 characters are cut in the subject, so 150 x's become the first
        // 100 x's followed by "...".
        assertEquals(feedback.getString(R.string.sparksFeedbackSubject) + " - " + details.substring(0, 100) + "...", mail.getStringExtra(Intent.EXTRA_SUBJECT));
        // With no place picked, the body has no Location line; with no photo, there is no
        // attachment extra.
        assertFalse(mail.getStringExtra(Intent.EXTRA_TEXT).contains("Location: "));
        assertFalse(mail.hasExtra(Intent.EXTRA_STREAM));
    }

    /** Fills the form, sends it and returns the message shown (toast or alert), if any. */
    private static String submit(Activity feedback, String email, String name, String details) {
        // Both records are cleared first, so a message left by an earlier call is never returned
        // for this one.
        ShadowToast.reset();
        ShadowAlertDialog.reset();
        ((EditText) feedback.findViewById(R.id.editTextFeedbackEmail)).setText(email);
        ((EditText) feedback.findViewById(R.id.editTextFeedbackName)).setText(name);
        ((EditText) feedback.findViewById(R.id.editTextFeedbackDetails)).setText(details);
        click(feedback, R.id.buttonSubmitFeedback);
        // A toast wins over an alert. Null means neither appeared, as when the form is accepted
        // and mail starts.
        return ShadowToast.getTextOfLatestToast() != null ? ShadowToast.getTextOfLatestToast()
                : ShadowAlertDialog.getLatestAlertDialog() != null ? latestAlert() : null;
    }
}
