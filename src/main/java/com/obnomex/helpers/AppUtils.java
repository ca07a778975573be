/*
 * Stateless static methods that screens and tasks call directly; nothing is instantiated and no
 * state is kept between calls. Request set-up reads the session to decide whether a token is
 * added. The dialog helpers share one builder, and the intent helpers hand work to other apps
 * through startActivity. Date, number and distance text pins Locale.ENGLISH, so digits and words
 * don't change with the device language. Ad set-up takes one position reading, stops the location
 * updates, then asks the ads layout to load.
 */
package com.obnomex.helpers;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.location.Location;
import android.net.Uri;
import android.os.Build;
import android.provider.ContactsContract;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.util.Patterns;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.TabWidget;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.ActionBar;
import com.obnomex.customviews.AdsControlLayout;
import com.obnomex.customviews.LoadingCompound;
import com.obnomex.sparks.R;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.text.NumberFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.regex.Matcher;

/**
 * Static helpers shared by the screens: request set-up, dialogs and notices, view visibility,
 * intents, text, date and number rules, distances and bearings.
 */
public final class AppUtils {

    public interface ConfirmListener {
        void onConfirm();
    }

    public interface TextInputListener {
        void onTextEntered(String text);
    }

    public interface ImageDownloadListener {
        void onDownloaded(File file);

        void onFailed();
    }

    /** Request code the screens check in onActivityResult for a picked image. */
    private static final int PICK_IMAGE_REQUEST = 23123;
    /**
     * Shared by formatDate and parseDate, so text from the one-argument formatDate parses back
     * with the one-argument parseDate.
     */
    private static final String DATE_PATTERN = "yyyy-MM-dd HH:mm:ss";

    /**
     * Private, so the class is used only through its static methods.
     */
    private AppUtils() {
    }

    /**
     * Adds what every request carries: the client secret and, when signed in, the user token.
     * Callers add their own params and start the task afterwards.
     */
    public static void prepareRequest(HttpRequestTask task, Context context, CipherHelper cipher) {
        // SecretValues is built from the given cipher; the client secret goes on every request.
        SecretValues secretValues = new SecretValues(cipher);
        task.setContext(context);
        task.addQueryParam("client_secret", secretValues.secretValueFourteen());
        // Signed-out requests carry no token parameter at all, not an empty one.
        if (SessionManager.getInstance(context).isLoggedIn()) {
            task.addQueryParam(secretValues.getTokenKey(), getToken(context));
        }
    }

    public static void showView(View view) {
        view.setVisibility(View.VISIBLE);
    }

    public static void hideView(View view) {
        view.setVisibility(View.GONE);
    }

    /** Hides the view but keeps its space (INVISIBLE, not GONE). */
    public static void concealView(View view) {
        view.setVisibility(View.INVISIBLE);
    }

    public static void showLoading(LoadingCompound loadingView) {
        loadingView.showRetryView();
        showView(loadingView);
    }

    public static void hideLoading(LoadingCompound loadingView) {
        hideView(loadingView);
    }

    public static Dialog showAlert(Context context, String title, String message) {
        // OK has no listener and only dismisses; the shown Dialog is returned so callers can
        // dismiss it themselves.
        return createDialogBuilder(context, title, message)
                .setPositiveButton(android.R.string.ok, null)
                .show();
    }

    public static void showMessage(Context context, String message) {
        Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
    }

    public static AlertDialog.Builder createDialogBuilder(Context context, String title, String message) {
        // Returned without buttons and unshown so callers finish it; several notice helpers pass a
        // null title for a message-only dialog.
        return new AlertDialog.Builder(context).setTitle(title).setMessage(message);
    }

    public static void showConfirmDialog(Context context, String title, String message,
            final ConfirmListener listener) {
        createDialogBuilder(context, title, message)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Only OK reaches the listener; Cancel or dismissing the dialog calls
                        // nothing.
                        listener.onConfirm();
                    }
                })
                .setNegativeButton(android.R.string.cancel, null)
                .show();
    }

    public static void showInputDialog(Context context, String hint, String okLabel, String cancelLabel,
            final TextInputListener listener) {
        // The OK handler reads the field only when pressed, so the listener gets the text as it is
        // then, possibly empty.
        final EditText input = new EditText(context);
        input.setHint(hint);
        new AlertDialog.Builder(context)
                .setView(input)
                .setPositiveButton(okLabel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        listener.onTextEntered(input.getText().toString());
                    }
                })
                .setNegativeButton(cancelLabel, null)
                .show();
    }

    public static void showNetworkError(Context context) {
        showAlert(context, context.getString(R.string.sparksNetworkError), context.getString(R.string.sparksNoInternet));
    }

    public static void showUnknownError(Context context) {
        showAlert(context, context.getString(R.string.sparksNetworkError), context.getString(R.string.sparksUnknownResponse));
    }

    public static void showParseError(Context context) {
        // These notices use fixed English text and no title, unlike the network notices above,
        // which read string resources.
        showAlert(context, null, "The server response could not be read. Please try again.");
    }

    public static void showServerError(Context context) {
        showAlert(context, null, "The server is not available right now. Please try again later.");
    }

    public static void showUnavailable(Context context) {
        showAlert(context, null, "This feature is not available yet.");
    }

    public static void handleUnknownSection(Context context) {
        // Any section the app can't route falls back to the generic not-available notice.
        showUnavailable(context);
    }

    /**
     * With addDeviceInfo (report and feedback mails) the device model and Android version are
     * appended to the body.
     */
    public static void sendEmail(Context context, String to, String subject, String body, boolean addDeviceInfo) {
        // One address is wrapped in a one-element array; null stays null, so no recipient extra is
        // set.
        sendEmails(context, to == null ? null : new String[] { to }, subject, body, addDeviceInfo);
    }

    public static void sendEmail(Context context, String to, String subject, String body, Uri attachment) {
        Intent intent = createEmailIntent(to == null ? null : new String[] { to }, subject, body);
        // Without an attachment this is the plain e-mail intent, with no device line added.
        if (attachment != null) {
            intent.putExtra(Intent.EXTRA_STREAM, attachment);
        }
        context.startActivity(intent);
    }

    public static void sendEmails(Context context, String[] to, String subject, String body, boolean addDeviceInfo) {
        if (addDeviceInfo) {
            // Joined as manufacturer, space, model, a comma, then "Android" and the release
            // string.
            String deviceInfo = Build.MANUFACTURER + " " + Build.MODEL + ", Android " + Build.VERSION.RELEASE;
            // A null body becomes just the device line; otherwise a blank line separates the two.
            body = body == null ? deviceInfo : body + "\n\n" + deviceInfo;
        }
        context.startActivity(createEmailIntent(to, subject, body));
    }

    private static Intent createEmailIntent(String[] to, String subject, String body) {
        Intent intent = new Intent(Intent.ACTION_SEND);
        // The message/rfc822 type narrows the chooser to apps that handle e-mail.
        intent.setType("message/rfc822");
        // Each extra is set only when non-null, so the mail app leaves those fields empty.
        if (to != null) {
            intent.putExtra(Intent.EXTRA_EMAIL, to);
        }
        if (subject != null) {
            intent.putExtra(Intent.EXTRA_SUBJECT, subject);
        }
        if (body != null) {
            intent.putExtra(Intent.EXTRA_TEXT, body);
        }
        return intent;
    }

    public static void sendSms(Context context, String body) {
        sendSms(context, body, null);
    }

    /** Several numbers may be passed in one string, separated as the messaging app expects. */
    public static void sendSms(Context context, String body, String number) {
        // With no number the URI is just "smsto:", and the messaging app opens with no recipient.
        Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse("smsto:" + (number == null ? "" : number)));
        if (body != null) {
            // sms_body is the extra messaging apps read the prefilled text from.
            intent.putExtra("sms_body", body);
        }
        context.startActivity(intent);
    }

    /** Opens the dialer with the number filled in; the user places the call. */
    public static void makeCall(Context context, String number) {
        context.startActivity(new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + number)));
    }

    public static void shareText(Context context, String text) {
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_TEXT, text);
        context.startActivity(intent);
    }

    public static void copyText(Context context, String text) {
        ClipboardManager clipboard = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
        // The clip gets no label; only the text is stored.
        clipboard.setPrimaryClip(ClipData.newPlainText(null, text));
    }

    public static void openImagePicker(Activity activity) {
        // The result comes back to this activity's onActivityResult with PICK_IMAGE_REQUEST.
        activity.startActivityForResult(createImagePickerIntent(activity), PICK_IMAGE_REQUEST);
    }

    public static void openImagePicker(Fragment fragment) {
        // Starting from the fragment routes the result to the fragment's own onActivityResult; the
        // intent still takes the host activity as context.
        fragment.startActivityForResult(createImagePickerIntent(fragment.getActivity()), PICK_IMAGE_REQUEST);
    }

    /** The picker writes the chosen photo where ImageUtils reads it back after the result. */
    private static Intent createImagePickerIntent(Context context) {
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.setType("image/*");
        intent.putExtra(MediaStore.EXTRA_OUTPUT, ImageUtils.getPickedImageUri(context));
        return intent;
    }

    /** Rows in the order the share dialogs switch on: 0 Facebook, 1 Twitter, 2 e-mail, 3 SMS. */
    public static ListAdapter getShareAdapter(Context context) {
        return new ArrayAdapter<String>(context, android.R.layout.simple_list_item_1,
                new String[] { "Facebook", "Twitter", "E-mail", "SMS" });
    }

    /** Rows in the order ContactsInviteFragment switches on: 0 SMS to phone numbers, 1 e-mail to addresses, 2 e-mail. */
    public static ListAdapter getInviteOptionsAdapter(Context context) {
        return new ArrayAdapter<String>(context, android.R.layout.simple_list_item_1,
                new String[] { "SMS contacts", "E-mail contacts", "Others" });
    }

    public static String buildShareText(String title, String description, String link) {
        // Parts are joined with blank lines and the result is trimmed, so missing parts leave no
        // stray separators: title null, description "d" and link "l" give "d\n\nl".
        StringBuilder text = new StringBuilder();
        if (!isEmpty(title)) {
            text.append(title);
        }
        if (!isEmpty(description)) {
            text.append("\n\n").append(description);
        }
        if (!isEmpty(link)) {
            text.append("\n\n").append(link);
        }
        return text.toString().trim();
    }

    public static String getShareLink(Context context) {
        return "http://play.google.com/store/apps/details?id=" + context.getPackageName();
    }

    /** True for null or for text that is empty once trimmed. */
    public static boolean isEmpty(String text) {
        return text == null || text.trim().length() == 0;
    }

    public static boolean isValidEmail(String email) {
        // Null is rejected before matching; the whole string must match the platform e-mail
        // pattern, so leading or trailing spaces fail.
        return email != null && Patterns.EMAIL_ADDRESS.matcher(email).matches();
    }

    public static String formatDate(Date date) {
        return formatDate(date, DATE_PATTERN);
    }

    /** A null date gives null. */
    public static String formatDate(Date date, String pattern) {
        if (date == null) {
            return null;
        }
        // A new formatter per call because SimpleDateFormat holds mutable state that must not be
        // shared across threads.
        return new SimpleDateFormat(pattern, Locale.ENGLISH).format(date);
    }

    public static Date parseDate(String text) {
        return parseDate(text, DATE_PATTERN);
    }

    /** Null or text that does not match the pattern gives null. */
    public static Date parseDate(String text, String pattern) {
        if (text == null) {
            return null;
        }
        try {
            // parse reads from the start and ignores trailing text, so extra characters after a
            // matching prefix still give a date.
            return new SimpleDateFormat(pattern, Locale.ENGLISH).parse(text);
        } catch (ParseException e) {
            // The failure is only printed; callers get null and must handle it.
            e.printStackTrace();
            return null;
        }
    }

    /** Digits grouped by thousands, e.g. 12345 gives "12,345". */
    public static String formatNumber(int number) {
        // Negative values keep the sign, e.g. -1234 gives "-1,234".
        return NumberFormat.getIntegerInstance(Locale.ENGLISH).format(number);
    }

    /** The hint first, then the last count years, the current year first. */
    public static ArrayList<String> buildYearList(String hint, int count) {
        ArrayList<String> years = new ArrayList<String>();
        years.add(hint);
        // Years count back from the current calendar year Y: count 3 gives hint, Y, Y-1, Y-2, and
        // count 0 gives the hint alone.
        int year = Calendar.getInstance().get(Calendar.YEAR);
        for (int i = 0; i < count; i++) {
            years.add(String.valueOf(year - i));
        }
        return years;
    }

    /** The hint first, then the two-digit postal sectors "01" up to count. */
    public static ArrayList<String> buildPostalList(String hint, int count) {
        ArrayList<String> codes = new ArrayList<String>();
        codes.add(hint);
        for (int i = 1; i <= count; i++) {
            // Zero-padded to two digits, e.g. count 3 gives hint, "01", "02", "03"; from 100 on
            // the codes have three digits.
            codes.add(String.format(Locale.ENGLISH, "%02d", i));
        }
        return codes;
    }

    public static ArrayList<String> extractLinks(String text) {
        ArrayList<String> links = new ArrayList<String>();
        // Each non-overlapping match of the platform web-URL pattern is collected in text order;
        // text must not be null.
        Matcher matcher = Patterns.WEB_URL.matcher(text);
        while (matcher.find()) {
            links.add(matcher.group());
        }
        return links;
    }

    /** The whole asset as text; what was read so far if reading fails. */
    public static String readAsset(Context context, String fileName) {
        StringBuilder text = new StringBuilder();
        try {
            // Read as UTF-8 line by line; every line, the last included, ends with '\n' in the
            // result, and "\r\n" endings become '\n'.
            BufferedReader reader = new BufferedReader(new InputStreamReader(context.getAssets().open(fileName), "UTF-8"));
            try {
                String line;
                while ((line = reader.readLine()) != null) {
                    text.append(line).append('\n');
                }
            } finally {
                // Closed in finally, so the asset stream is released even when a read fails.
                reader.close();
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        return text.toString();
    }

    /** Distance in metres. */
    public static double getDistance(double latitude, double longitude, double targetLatitude, double targetLongitude) {
        float[] results = new float[1];
        // distanceBetween writes the distance into results[0]; one slot is enough because no
        // bearings are asked for.
        Location.distanceBetween(latitude, longitude, targetLatitude, targetLongitude, results);
        return results[0];
    }

    /** "850 m" below a kilometre, else kilometres with one decimal, e.g. "1.2 km". */
    public static String formatDistance(int metres) {
        // The coordinate overloads truncate first, so 999.9 m shows as "999 m"; 15600 gives "15.6
        // km".
        if (metres < 1000) {
            return metres + " m";
        }
        return String.format(Locale.ENGLISH, "%.1f km", metres / 1000.0);
    }

    public static String formatDistance(double latitude, double longitude, double targetLatitude, double targetLongitude) {
        return formatDistance((int) getDistance(latitude, longitude, targetLatitude, targetLongitude));
    }

    /** Coordinates kept as text are parsed first; bad text throws NumberFormatException. */
    public static String formatDistance(String latitude, String longitude, double targetLatitude, double targetLongitude) {
        return formatDistance(Double.parseDouble(latitude), Double.parseDouble(longitude), targetLatitude, targetLongitude);
    }

    /**
     * Rotation for a compass arrow: the bearing from the position to the target, minus the
     * device azimuth, in degrees.
     */
    public static float calculateBearing(double latitude, double longitude, double targetLatitude,
            double targetLongitude, float azimuth) {
        Location from = new Location("");
        from.setLatitude(latitude);
        from.setLongitude(longitude);
        Location to = new Location("");
        to.setLatitude(targetLatitude);
        to.setLongitude(targetLongitude);
        // bearingTo gives degrees east of true north in -180..180, and the difference isn't
        // normalised: bearing 90 with azimuth 30 gives 60, bearing -170 with azimuth 30 gives
        // -200.
        return from.bearingTo(to) - azimuth;
    }

    /** Bitmap cache capacity in kilobytes: an eighth of the heap the app may use. */
    public static int getCacheSize() {
        // e.g. a 64 MB heap limit gives 67108864 / 8 / 1024 = 8192 KB.
        return (int) (Runtime.getRuntime().maxMemory() / 8 / 1024);
    }

    /** Screen views are only logged. */
    public static void trackScreen(Activity activity, String screenName) {
        Log.d("AppUtils", "Screen: " + screenName);
    }

    public static String getDeviceId(Context context) {
        return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
    }

    public static String getToken(Context context) {
        return SessionManager.getInstance(context).getAccessToken();
    }

    /** Second argument of AdsControlLayout.loadAds: the device id. */
    public static String getAdsParams(Context context) {
        return getDeviceId(context);
    }

    /**
     * Loads ads for the current position into the layout and lets it open ad links from its
     * activity.
     */
    public static void setupAds(AdsControlLayout adsLayout) {
        Context context = adsLayout.getContext();
        // The handler is set only when the layout's context is itself an Activity; a wrapped
        // context leaves it unset.
        if (context instanceof Activity) {
            adsLayout.setActivityHandler((Activity) context);
        }
        LocationService locationHelper = new LocationService(context);
        // The position is read once, right after construction, and sent as "latitude,longitude".
        String near = locationHelper.getLatitude() + "," + locationHelper.getLongitude();
        // Updates are removed at once, so the helper receives no more location fixes after this
        // single read.
        if (locationHelper.locationManager != null) {
            locationHelper.locationManager.removeUpdates(locationHelper);
        }
        adsLayout.loadAds(near, getAdsParams(context));
    }

    public static void hideAds(AdsControlLayout adsLayout) {
        hideView(adsLayout);
    }

    public static void setCustomActionBar(ActionBar actionBar, int layout) {
        // Home and title are hidden so the custom layout alone fills the bar.
        actionBar.setDisplayShowHomeEnabled(false);
        actionBar.setDisplayShowTitleEnabled(false);
        actionBar.setDisplayShowCustomEnabled(true);
        actionBar.setCustomView(layout);
    }

    /** Tab titles at 11sp, as on the other tab screens. */
    public static void setupTabWidget(TabWidget tabWidget) {
        for (int i = 0; i < tabWidget.getTabCount(); i++) {
            TextView title = (TextView) tabWidget.getChildTabViewAt(i).findViewById(android.R.id.title);
            // Tab views without a standard title view are left unchanged.
            if (title != null) {
                // setTextSize(float) takes sp units.
                title.setTextSize(11);
            }
        }
    }

    /** The contact's photo row photoId, or null when the contact has none. */
    public static Bitmap loadContactPhoto(ContentResolver resolver, long contactId, long photoId) {
        Uri contactUri = ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, contactId);
        Uri photoUri = Uri.withAppendedPath(contactUri, ContactsContract.Contacts.Photo.CONTENT_DIRECTORY);
        // The query is limited to the given photo row in the contact's photo directory, and only
        // the blob column is fetched.
        Cursor cursor = resolver.query(photoUri, new String[] { ContactsContract.Contacts.Photo.PHOTO },
                ContactsContract.Data._ID + " = ?", new String[] { String.valueOf(photoId) }, null);
        Bitmap photo = null;
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                byte[] data = cursor.getBlob(0);
                if (data != null) {
                    // decodeByteArray gives null for bytes it can't decode, which the caller sees
                    // as no photo.
                    photo = BitmapFactory.decodeByteArray(data, 0, data.length);
                }
            }
            // Closed once the row is read, whether or not a photo was found.
            cursor.close();
        }
        return photo;
    }
}
