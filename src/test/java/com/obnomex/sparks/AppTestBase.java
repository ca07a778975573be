package com.obnomex.sparks;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.location.Location;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.TabHost;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Arrays;
import java.util.concurrent.Executor;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.commons.io.IOUtils;
import org.json.JSONObject;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.util.DataSource;

import com.actionbarsherlock.widget.SearchView;
import com.esri.android.map.MapView;
import com.facebook.AccessToken;
import com.facebook.FacebookSdk;
import com.obnomex.helpers.SessionManager;
import com.obnomex.sparks.activities.MainActivity;
import com.obnomex.sparks.models.Place;
import com.obnomex.stubs.backend.BackendServer;

/**
 * Starts the backend replacement once, points the app's server setting at it, and keeps the
 * Facebook SDK off the network. Each test starts from the seed data. Helpers to run screens as the app joins them.
 */
public abstract class AppTestBase {
    protected static BackendServer server;

    /** The app's AsyncTasks of this test that have not finished yet. */
    private static AtomicInteger running = new AtomicInteger();

    /** The source the app handed a media player last. */
    protected static DataSource mediaSource;

    static {
        server = BackendServer.start(0);
        System.setProperty("sparks.server", server.getUrl());
        FacebookSdk.setExecutor(new Executor() {
            @Override
            public void execute(Runnable command) {
            }
        });
    }

    /**
     * Serves the seed data again. The app's AsyncTasks still run on the platform's pool, only counted for idle();
     * those of the Facebook SDK go to the SDK's executor, as the SDK asks.
     */
    @Before
    public void startFromSeedData() {
        server.reset();
        // A device finds out what a source holds by decoding it; Robolectric's player must be told: a minute of audio, whatever the source.
        ShadowMediaPlayer.setMediaInfoProvider(new ShadowMediaPlayer.MediaInfoProvider() {
            @Override
            public ShadowMediaPlayer.MediaInfo get(DataSource source) {
                mediaSource = source;
                return new ShadowMediaPlayer.MediaInfo(60000, 0);
            }
        });
        final AtomicInteger count = new AtomicInteger();
        running = count;
        ShadowPausedAsyncTask.overrideExecutor(new Executor() {
            @Override
            public void execute(final Runnable task) {
                if (ofFacebookSdk(task)) {
                    FacebookSdk.getExecutor().execute(task);
                    return;
                }
                count.incrementAndGet();
                AsyncTask.THREAD_POOL_EXECUTOR.execute(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            task.run();
                        } finally {
                            count.decrementAndGet();
                        }
                    }
                });
            }
        });
    }

    /** Whether the runnable an AsyncTask hands its executor (an inner class of AsyncTask) belongs to a task of the Facebook SDK. */
    private static boolean ofFacebookSdk(Runnable task) {
        try {
            Field outer = task.getClass().getDeclaredField("this$0");
            outer.setAccessible(true);
            return outer.get(task).getClass().getName().startsWith("com.facebook.");
        } catch (ReflectiveOperationException e) {
            return false;
        }
    }

    protected static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /** Runs the main looper until the app's AsyncTasks are done and their results have reached the screen. */
    protected static void idle() {
        long end = System.currentTimeMillis() + 10000;
        do {
            shadowOf(Looper.getMainLooper()).idle();
            if (running.get() == 0 && shadowOf(Looper.getMainLooper()).isIdle()) return;
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
        } while (System.currentTimeMillis() < end);
        throw new AssertionError(running.get() + " of the app's background tasks did not finish in 10 s");
    }

    @SuppressWarnings("unchecked")
    protected static ActivityController<? extends Activity> startActivity(Intent intent) {
        try {
            Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
            ActivityController<? extends Activity> controller = Robolectric.buildActivity(type, intent).setup();
            idle();
            return controller;
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Opens the screen the given one started last. */
    protected static Activity next(Activity from) {
        return startActivity(shadowOf(from).getNextStartedActivity()).get();
    }

    /** The class name of the screen the given one started last. */
    protected static String nextScreen(Activity from) {
        return shadowOf(from).getNextStartedActivity().getComponent().getClassName();
    }

    protected static Activity home() {
        return startActivity(new Intent(app(), MainActivity.class)).get();
    }

    /** Opens home and taps the module grid cell with this label; returns the screen it opens. */
    protected static Activity openFromHome(int label) {
        Activity home = home();
        int position = Arrays.asList(home.getResources().getStringArray(R.array.sections)).indexOf(home.getString(label));
        return tapRow(home, (AdapterView<?>) home.findViewById(R.id.gridViewMain), position);
    }

    protected static void click(Activity screen, int viewId) {
        screen.findViewById(viewId).performClick();
        idle();
    }

    /** Taps a view of the screen and opens the screen it starts. */
    protected static Activity tap(Activity screen, int viewId) {
        click(screen, viewId);
        return next(screen);
    }

    protected static void clickRow(AdapterView<?> list, int position) {
        list.performItemClick(null, position, position);
        idle();
    }

    /** Taps a list row and opens the screen it starts. */
    protected static Activity tapRow(Activity screen, AdapterView<?> list, int position) {
        clickRow(list, position);
        return next(screen);
    }

    /** Taps an item of the screen's options menu, as the action bar builds it. */
    protected static void clickMenu(Activity screen, int itemId) {
        screen.onCreatePanelMenu(Window.FEATURE_OPTIONS_PANEL, new RoboMenu(screen));
        shadowOf(screen).clickMenuItem(itemId);
        idle();
    }

    /** Chooses this row of the share sheet that the screen's share menu item opens. */
    protected static void share(Activity screen, int row) {
        clickMenu(screen, R.id.menu_share);
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(row);
        idle();
    }

    /** A Facebook session, as after a Facebook login, so that a share goes straight to the share dialog. */
    protected static void facebookSession() {
        shadowOf(app()).grantPermissions(android.Manifest.permission.INTERNET);
        AccessToken.setCurrentAccessToken(new AccessToken("fb-token", app().getString(R.string.facebook_app_id), "4001", null, null, null, null, null));
    }

    /** Types the query in the search view of the screen's action bar and submits it. */
    protected static void search(Activity screen, String query) {
        RoboMenu menu = new RoboMenu(screen);
        screen.onCreatePanelMenu(Window.FEATURE_OPTIONS_PANEL, menu);
        ((SearchView) ((ViewGroup) menu.findItem(R.id.menu_search).getActionView()).getChildAt(0)).setQuery(query, true);
        idle();
    }

    /** The view of the page at this index of the screen's tab pager, after its tab was chosen. */
    protected static View tab(Activity screen, int index) {
        ((TabHost) screen.findViewById(android.R.id.tabhost)).setCurrentTab(index);
        idle();
        return ((FragmentActivity) screen).getSupportFragmentManager().findFragmentByTag("android:switcher:" + R.id.pager + ":" + index).getView();
    }

    /** The map view of the map screen (MapActivity). */
    protected static MapView mapView(Activity map) {
        return (MapView) ((ViewGroup) map.findViewById(R.id.mainArcgisMapContainer)).getChildAt(0);
    }

    /** A finger's tap at this point of the view. */
    protected static void tap(View view, float x, float y) {
        long now = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, x, y, 0));
    }

    protected static String text(Activity screen, int id) {
        return text(screen.getWindow().getDecorView(), id);
    }

    protected static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    protected static String latestAlert() {
        return ((TextView) ShadowAlertDialog.getLatestAlertDialog().findViewById(android.R.id.message)).getText().toString();
    }

    /** Taps the positive button of the latest dialog. */
    protected static void confirm() {
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
    }

    /** Logs in through the backend and saves the session as the sign-in screen does. */
    protected static void signIn(String email, String password) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(server.getUrl() + "/app-api/index.php/auth/login").openConnection();
        c.setDoOutput(true);
        OutputStream out = c.getOutputStream();
        out.write(("email=" + email + "&password=" + URLEncoder.encode(password, "UTF-8")).getBytes("UTF-8"));
        out.close();
        JSONObject results = new JSONObject(IOUtils.toString(c.getInputStream(), "UTF-8")).getJSONObject("results");
        SessionManager.getInstance(app()).saveSession(results.getString("access_token"), results.getString("account_id"), true);
    }

    /** The backend's answer to a GET of an API path (error answers too): its state as the app reads it. */
    protected static JSONObject backend(String path) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(server.getUrl() + "/app-api/index.php/" + path).openConnection();
        InputStream in = c.getResponseCode() < 400 ? c.getInputStream() : c.getErrorStream();
        return new JSONObject(IOUtils.toString(in, "UTF-8"));
    }

    /** A small JPEG, as the camera or gallery leaves it where the app asked. */
    protected static void writeImage(File file) throws Exception {
        FileOutputStream out = new FileOutputStream(file);
        Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        out.close();
    }

    /** The phone's location providers are on and know this place. */
    protected static void placeAt(double latitude, double longitude) {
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

    /** Home -> Parks -> the category at this place of the grid -> the details of the park with this name. */
    protected static Activity openPark(int category, String name) {
        Activity categories = openFromHome(R.string.sparksParks);
        Activity listing = tapRow(categories, (AdapterView<?>) categories.findViewById(R.id.GridViewNParkPOIHome), category);
        AdapterView<?> list = (AdapterView<?>) listing.findViewById(R.id.listViewGenericListing);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            Object item = list.getAdapter().getItem(i);
            if (item instanceof Place && name.equals(((Place) item).getName())) return tapRow(listing, list, i);
        }
        throw new AssertionError(name + " is not listed");
    }

    /** The list (R.id.listViewListGeneric) the screen's fragment of this type shows. */
    protected static AdapterView<?> fragmentList(Activity screen, Class<? extends Fragment> type) {
        for (Fragment f : ((FragmentActivity) screen).getSupportFragmentManager().getFragments()) {
            if (type.isInstance(f)) return (AdapterView<?>) f.getView().findViewById(R.id.listViewListGeneric);
        }
        throw new AssertionError("no " + type.getSimpleName());
    }
}
