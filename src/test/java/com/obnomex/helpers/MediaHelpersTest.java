/*
 * Checks the app's media helpers against a local HTTP server started before each test, with the
 * sparks.server setting switched to that server and restored afterwards. GET requests are answered
 * with the PNG bytes and counted; a POST is answered with a success JSON and its path and body are
 * kept in upload for inspection. The tests cover the image loader and its cache, the bytes
 * download task given a bad URL, the count badge, the audio player's state changes, and the
 * multipart photo upload. Each test calls idle() to let background work and main-thread callbacks
 * finish before it asserts.
 */
package com.obnomex.helpers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.obnomex.customviews.BadgeView;
import com.obnomex.sparks.AppTestBase;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.util.Base64;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.commons.io.IOUtils;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.State;
import org.robolectric.shadows.util.DataSource;

/**
 * Image cache, count badge, audio playback and photo upload, against a local server that the
 * sparks.server setting points at for each test.
 */
@RunWith(RobolectricTestRunner.class)
public class MediaHelpersTest extends AppTestBase {
    /**
     * Body of every reply to a non-POST request, and the starting value of the holder in the
     * bytes-download test, so that a null there proves the callback actually ran.
     */
    private static final byte[] PNG = Base64.getDecoder().decode(
            "iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAYAAAAfFcSJAAAADUlEQVR42mNk+M9QDwADhgGAWjR9awAAAABJRU5ErkJggg==");

    private HttpServer local;
    private String backend;
    private final AtomicInteger imageRequests = new AtomicInteger();
    private volatile String upload;

    @Before
    public void startLocalServer() throws IOException {
        // Port 0 lets the system pick a free port; the port is read back below to build the server
        // setting.
        local = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        local.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange ex) throws IOException {
                byte[] reply = PNG;
                if ("POST".equals(ex.getRequestMethod())) {
                    // ISO-8859-1 maps each byte to one char, so the multipart body keeps its bytes
                    // for the contains checks; each POST overwrites the previous one, so only the
                    // last upload is kept.
                    upload = ex.getRequestURI().getPath() + "\n" + new String(IOUtils.toByteArray(ex.getRequestBody()), "ISO-8859-1");
                    reply = "{\"status\":\"success\"}".getBytes("UTF-8");
                } else {
                    // Counts every GET, which the image loader test uses to tell downloads from
                    // cache hits.
                    imageRequests.incrementAndGet();
                }
                ex.sendResponseHeaders(200, reply.length);
                ex.getResponseBody().write(reply);
                ex.close();
            }
        });
        local.start();
        // Keeps the setting the test base pointed at the shared backend, so the After method can
        // put it back for later tests.
        backend = System.getProperty("sparks.server");
        System.setProperty("sparks.server", "http://127.0.0.1:" + local.getAddress().getPort());
    }

    @After
    public void stopLocalServer() {
        System.setProperty("sparks.server", backend);
        local.stop(0);
    }

    /**
     * Expects the view to hold a BitmapDrawable; any other drawable fails the cast.
     */
    private static Bitmap shown(ImageView view) {
        return ((BitmapDrawable) view.getDrawable()).getBitmap();
    }

    @Test
    public void imageLoaderDownloadsOnceThenShowsCachedBitmap() {
        Bitmap placeholder = Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888);
        ImageLoader loader = new ImageLoader(placeholder);
        // A fresh URL on each run, so no bitmap cached by an earlier test can answer the first
        // display.
        String url = "http://img.example/parks/" + System.nanoTime() + ".png";
        ImageView first = new ImageView(app());
        loader.display(url, first);
        // The placeholder is set synchronously; the download only lands after idle().
        assertSame(placeholder, shown(first));
        idle();
        // imageRequests only rises if the loader's requests reach the local server, so the final
        // count also shows where they went.
        Bitmap loaded = shown(first);
        assertNotSame(placeholder, loaded);

        // Cache hit: shown at once, no second download. A row recycled to the cached URL before
        // its earlier download ends keeps the cached image.
        ImageView row = new ImageView(app());
        loader.display(url + "?other", row);
        loader.display(url, row);
        assertSame(loaded, shown(row));
        idle();
        assertSame(loaded, shown(row));
        // Two downloads: the first URL and the "?other" one. The second display of the first URL
        // was served from the cache.
        assertEquals(2, imageRequests.get());
    }

    @Test
    public void bytesDownloadOfAMalformedUrlGivesNoBytes() {
        // A one-element array lets the anonymous task write a result that the test can read.
        final byte[][] got = {PNG};
        BytesDownloadTask task = new BytesDownloadTask() {
            @Override
            protected void onBytesDownloaded(byte[] bytes) {
                got[0] = bytes;
            }
        };
        // A URL with no scheme, so the download cannot start.
        task.setUrl("null"); // what JSONObject.getString gives for an icon_url of null
        task.execute();
        idle();
        assertNull(got[0]);
    }

    @Test
    public void badgeShowsTextNextToItsTargetUntilHidden() {
        LinearLayout layout = new LinearLayout(app());
        TextView target = new TextView(app());
        layout.addView(target);
        layout.addView(new TextView(app()));
        BadgeView badge = new BadgeView(app(), target);
        // The badge puts itself into the target's parent just after the target, which pushes the
        // other TextView to index 2.
        assertSame(badge, layout.getChildAt(1));
        assertEquals(View.GONE, badge.getVisibility());
        badge.setText("3");
        badge.show();
        assertEquals(View.VISIBLE, badge.getVisibility());
        assertEquals("3", badge.getText().toString());
        badge.hide();
        assertEquals(View.GONE, badge.getVisibility());
    }

    @Test
    public void audioPlaysWhenPreparedPausesResumesAndStops() {
        String url = "http://www.trailguide.example/guide-api/index.php/audio?id=1";
        AudioPlayer player = new AudioPlayer();
        ShadowMediaPlayer media = shadowOf(player.getMediaPlayer());
        player.play(url);
        // mediaSource is recorded by the test base's MediaInfoProvider when the shadow player
        // looks up the source, so this shows that play() handed over the routed URL rather than
        // the raw one.
        assertEquals(DataSource.toDataSource(SparksUrls.route(url)), mediaSource);
        player.resume();
        // Resuming before preparation ends leaves the player PREPARING; it reaches STARTED only
        // once idle() lets preparation complete.
        assertEquals(State.PREPARING, media.getState());
        idle();
        assertEquals(State.STARTED, media.getState());
        player.pause();
        assertEquals(State.PAUSED, media.getState());
        player.resume();
        assertEquals(State.STARTED, media.getState());
        player.stop();
        player.resume();
        // After stop, resume does not restart playback: the player stays IDLE.
        assertEquals(State.IDLE, media.getState());
    }

    @Test
    public void photoUploadPostsMultipartPhotoThenCompletes() throws IOException {
        File photo = new File(app().getCacheDir(), "photo_1.jpg");
        FileOutputStream out = new FileOutputStream(photo);
        out.write("JPEG-BYTES".getBytes("UTF-8"));
        out.close();
        final boolean[] completed = new boolean[1];
        // The task is built with the download URL plus the id 42, and the assertions below show it
        // POSTs the file to the path ending in /42.
        FileDownloadTask task = new FileDownloadTask(app(), photo, new SparksUrls(null).getDownloadUrl() + "42");
        task.setCompletionListener(new FileDownloadTask.CompletionListener() {
            @Override
            public void onComplete() {
                completed[0] = true;
            }
        });
        task.start2();
        idle();
        assertTrue(completed[0]);
        // The upload string is the request path, a newline, then the raw body; it is passed as the
        // message so that a failure shows what was sent.
        assertTrue(upload, upload.startsWith("/app-api/index.php/parks/photos/42\n"));
        // The file goes in a multipart part named photo that carries the file's own name.
        assertTrue(upload, upload.contains("name=\"photo\"; filename=\"photo_1.jpg\""));
        assertTrue(upload, upload.contains("JPEG-BYTES"));
    }
}
