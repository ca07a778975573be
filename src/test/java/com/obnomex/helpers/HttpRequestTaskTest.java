package com.obnomex.helpers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.obnomex.sparks.AppTestBase;
import com.obnomex.sparks.models.ApiResponse;
import com.obnomex.sparks.models.Place;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.URLEncoder;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The request core: an echo server on 127.0.0.1 (named by sparks.server while a test needs it)
 * records what HttpRequestTask sends and answers with the status and body a test sets; the paged
 * search runs against the backend replacement.
 */
@RunWith(RobolectricTestRunner.class)
public class HttpRequestTaskTest extends AppTestBase {
    private static final String APP = "http://www.backend.example/app-api/index.php/";

    private static HttpServer echo;
    private static volatile String lastRequest, lastType, lastBody;
    private static volatile int replyStatus = 200;
    private static volatile String replyBody = "{\"ok\":\"yes\"}";

    static class Probe extends HttpRequestTask {
        ApiResponse response;
        boolean answered;

        @Override
        protected void onResponse(ApiResponse response) {
            this.response = response;
            answered = true;
        }
    }

    @BeforeClass
    public static void startEcho() throws Exception {
        echo = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        echo.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange ex) throws java.io.IOException {
                lastRequest = ex.getRequestMethod() + " " + ex.getRequestURI().getRawPath() + " " + ex.getRequestURI().getRawQuery();
                lastType = ex.getRequestHeaders().getFirst("Content-Type");
                lastBody = new String(readAll(ex.getRequestBody()), "ISO-8859-1");
                byte[] reply = replyBody.getBytes("UTF-8");
                ex.sendResponseHeaders(replyStatus, reply.length);
                OutputStream out = ex.getResponseBody();
                out.write(reply);
                out.close();
            }
        });
        echo.start();
    }

    @AfterClass
    public static void stopEcho() {
        echo.stop(0);
    }

    @After
    public void backToBackend() {
        System.setProperty("sparks.server", server.getUrl());
        replyStatus = 200;
        replyBody = "{\"ok\":\"yes\"}";
    }

    private static void useEcho() {
        System.setProperty("sparks.server", "http://127.0.0.1:" + echo.getAddress().getPort());
    }

    private static Probe probe(String url) {
        Probe task = new Probe();
        task.setUrl(url);
        return task;
    }

    private static Probe run(Probe task) throws Exception {
        task.start2();
        task.get(20, TimeUnit.SECONDS);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue("onResponse not reached", task.answered);
        return task;
    }

    private static byte[] readAll(InputStream in) throws java.io.IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        int n;
        while ((n = in.read(buffer)) > 0) out.write(buffer, 0, n);
        return out.toByteArray();
    }

    @Test
    public void getSendsParamsInQueryToTheRoutedServer() throws Exception {
        useEcho();
        Probe search = probe(APP + "search?term=Nparks%20Lifestyle");
        search.addQueryParam("near", "1.35,103.8");
        search.addIntParam("page", 2);
        search.addDoubleParam("platform_id", 2);
        run(search);
        assertEquals("GET /app-api/index.php/search term=Nparks%20Lifestyle&near=1.35%2C103.8&page=2&platform_id=2.0", lastRequest);
        assertEquals(200, search.response.getStatusCode());
        assertEquals("yes", search.response.getBody().getString("ok"));

        Probe parks = probe(APP + "parks");
        parks.addQueryParam("park_term", "park");
        run(parks);
        assertEquals("GET /app-api/index.php/parks park_term=park", lastRequest);
    }

    @Test
    public void postSendsFormOrMultipartBody() throws Exception {
        useEcho();
        Probe login = probe(APP + "auth/login");
        login.setMethod("POST");
        login.addPostParam("email", "jane@mail.example");
        login.addIntParam("fromFB", 0);
        run(login);
        assertEquals("POST /app-api/index.php/auth/login null", lastRequest);
        assertTrue(lastType, lastType.startsWith("application/x-www-form-urlencoded"));
        assertEquals("email=jane%40mail.example&fromFB=0", lastBody);

        File photo = File.createTempFile("photo", ".jpg");
        FileOutputStream file = new FileOutputStream(photo);
        file.write("JPEGDATA".getBytes("UTF-8"));
        file.close();
        Probe register = probe(APP + "auth/register");
        register.setMethod("POST");
        register.addPostParam("email", "jane@mail.example");
        register.addFilePart("photo", photo.getPath());
        register.addBinaryPart("fb_photo", new byte[] { 1, 2, (byte) 0xff });
        run(register);
        assertTrue(lastType, lastType.startsWith("multipart/form-data; boundary="));
        String end = "\r\n--" + lastType.substring(lastType.indexOf("boundary=") + 9);
        assertTrue(lastBody, lastBody.contains("name=\"email\"\r\n\r\njane@mail.example" + end));
        assertTrue(lastBody, lastBody.contains("name=\"photo\"; filename=\"" + photo.getName() + "\""));
        assertTrue(lastBody, lastBody.contains("\r\n\r\nJPEGDATA" + end));
        assertTrue(lastBody, lastBody.contains("name=\"fb_photo\"; filename=\"fb_photo\""));
        assertTrue(lastBody, lastBody.contains("\r\n\r\n\u0001\u0002\u00ff" + end));
        assertTrue(lastBody, lastBody.endsWith(end.substring(2) + "--\r\n"));
    }

    @Test
    public void errorsReachOnResponseAndNoServerGivesNull() throws Exception {
        useEcho();
        replyStatus = 403;
        replyBody = "{\"message\":\"Wrong password\"}";
        Probe denied = run(probe(APP + "auth/login"));
        assertEquals(403, denied.response.getStatusCode());
        assertEquals("Wrong password", denied.response.getBody().getString("message"));

        replyStatus = 200;
        replyBody = "{\"status_code\":500}";
        assertEquals(500, run(probe(APP + "parks")).response.getStatusCode());

        ServerSocket socket = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"));
        int closedPort = socket.getLocalPort();
        socket.close();
        System.setProperty("sparks.server", "http://127.0.0.1:" + closedPort);
        assertNull(run(probe(APP + "parks")).response);
    }

    @Test
    public void prepareRequestAddsClientSecretAndTokenOfSavedSession() throws Exception {
        useEcho();
        String secret = "client_secret=" + URLEncoder.encode(new SecretValues(null).secretValueFourteen(), "UTF-8");
        Probe guest = probe(APP + "parks");
        AppUtils.prepareRequest(guest, app(), new CipherHelper("hash"));
        run(guest);
        assertEquals("GET /app-api/index.php/parks " + secret, lastRequest);

        SessionManager.getInstance(app()).saveSession("tok-1", "42", true);
        Probe member = probe(APP + "parks");
        AppUtils.prepareRequest(member, app(), new CipherHelper("hash"));
        run(member);
        assertEquals("GET /app-api/index.php/parks " + secret + "&token=tok-1", lastRequest);
    }

    @Test
    public void pagedSearchOfBackendParsesIntoPlaces() throws Exception {
        Probe page = probe(new SparksUrls(null).getSearchUrl() + "term=Nparks");
        page.addQueryParam("page", "2");
        page.addQueryParam("limit", "3");
        run(page);
        assertEquals(200, page.response.getStatusCode());
        JSONObject body = page.response.getBody();
        JSONArray results = body.getJSONArray("results");
        int total = Integer.parseInt(body.getString("total"));
        assertTrue("total " + total, total > 3);
        assertEquals(Math.min(3, total - 3), results.length());
        for (int i = 0; i < results.length(); i++) {
            Place place = JsonParser.parseParkPoint(results.getJSONObject(i));
            assertNotNull(results.getJSONObject(i).toString(), place);
            assertTrue(place.getId() > 0 && place.getLatitude() != 0 && place.getName().length() > 0);
        }
    }
}
