// Stand-in backend for the app's server and outside services (maps, ads, audio, Facebook photo, Twitter, OneMap), on 127.0.0.1.
package com.obnomex.stubs.backend;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Serves the app's API under /app-api/index.php/ and the outside services under their own paths, with seed data from
 * the class path folder backend-data/ and all changes kept in memory. Start with {@link #start(int)}, or run main.
 */
public class BackendServer {

    static final String API = "/app-api/index.php";

    private final HttpServer server;
    private final ExecutorService executor;
    private volatile Store store;
    private volatile AccountApi accounts;
    private volatile PlaceApi places;
    private volatile CommunityApi community;
    private volatile Outside outside;

    private BackendServer(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        store = new Store("http://127.0.0.1:" + server.getAddress().getPort());
        accounts = new AccountApi(store);
        places = new PlaceApi(store);
        community = new CommunityApi(store);
        outside = new Outside(store, places, community);
        executor = Executors.newCachedThreadPool();
        server.setExecutor(executor);
        server.createContext("/", new HttpHandler() {
            public void handle(HttpExchange ex) throws IOException {
                serve(ex);
            }
        });
        server.start();
    }

    /** Starts a server on 127.0.0.1; port 0 takes any free port. */
    public static BackendServer start(int port) {
        try {
            return new BackendServer(port);
        } catch (IOException e) {
            throw new IllegalStateException("cannot listen on 127.0.0.1:" + port, e);
        }
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    /** http://127.0.0.1:PORT, the value for the sparks.server system property. */
    public String getUrl() {
        return store.base;
    }

    /** Drops every change made so far and serves the seed data again (tests start from the same state). */
    public void reset() {
        store = new Store(store.base);
        accounts = new AccountApi(store);
        places = new PlaceApi(store);
        community = new CommunityApi(store);
        outside = new Outside(store, places, community);
    }

    public void stop() {
        server.stop(0);
        executor.shutdownNow();
    }

    /** The current e-mail verification code of an account, or null for an unknown e-mail. */
    public String otpFor(String email) {
        synchronized (store) {
            Obj u = store.user(email);
            return u == null ? null : u.s("otp");
        }
    }

    /** The push tokens posted to /devices, oldest first. */
    public List<String> getDeviceTokens() {
        synchronized (store) {
            List<String> out = new ArrayList<String>();
            for (Obj d : store.deviceTokens) out.add(d.s("device_token"));
            return out;
        }
    }

    /** The statuses posted through the Twitter stand-in. */
    public List<String> getTweets() {
        synchronized (store) {
            return outside.tweets();
        }
    }

    private void serve(HttpExchange ex) throws IOException {
        Reply reply;
        try {
            Map<String, String> headers = new LinkedHashMap<String, String>();
            for (Map.Entry<String, List<String>> h : ex.getRequestHeaders().entrySet()) headers.put(h.getKey(), h.getValue().get(0));
            Req r = new Req(ex.getRequestMethod(), ex.getRequestURI().getRawPath(), ex.getRequestURI().getRawQuery(), headers, ex.getRequestBody());
            synchronized (store) {
                reply = route(r);
            }
            if (reply == null) reply = Reply.error(404, "No such endpoint: " + r.method + " " + r.path);
        } catch (RuntimeException e) {
            e.printStackTrace();
            reply = Reply.error(500, "Server error: " + e);
        }
        ex.getResponseHeaders().set("Content-Type", reply.type);
        for (Map.Entry<String, String> h : reply.headers.entrySet()) ex.getResponseHeaders().set(h.getKey(), h.getValue());
        boolean head = ex.getRequestMethod().equalsIgnoreCase("HEAD");
        ex.sendResponseHeaders(reply.status, head ? -1 : reply.body.length == 0 ? -1 : reply.body.length);
        if (!head && reply.body.length > 0) {
            OutputStream out = ex.getResponseBody();
            out.write(reply.body);
            out.close();
        }
        ex.close();
    }

    private Reply route(Req r) {
        if (r.path.startsWith(API + "/") || r.path.equals(API)) {
            Reply x = accounts.handle(r);
            if (x == null) x = places.handle(r);
            if (x == null) x = community.handle(r);
            return x;
        }
        return outside.handle(r);
    }

    /** Keeps an uploaded part in memory and gives the URL it is served back at. */
    static String store(Store st, Req.Part part) {
        String name = part.fileName.replaceAll("[^A-Za-z0-9._-]", "_");
        String path = "/uploads/" + st.newId() + "/" + (name.isEmpty() ? "file" : name);
        String type = part.contentType;
        if (type.equals("application/octet-stream")) type = name.matches("(?i).*\\.png") ? "image/png" : name.matches("(?i).*\\.jpe?g") ? "image/jpeg" : type;
        st.uploads.put(path, new Reply(200, type, part.data));
        return st.base + path;
    }

    /** Keeps every uploaded part, or a raw (non-form) body, and gives their URLs. */
    static List<String> storeAll(Store st, Req r) {
        List<String> urls = new ArrayList<String>();
        for (Req.Part p : r.files.values()) urls.add(store(st, p));
        String type = r.header("content-type");
        if (urls.isEmpty() && r.body.length > 0 && type != null && (type.startsWith("image/") || type.startsWith("application/octet-stream"))) {
            urls.add(store(st, new Req.Part("photo.jpg", type, r.body)));
        }
        return urls;
    }

    public static void main(String[] args) throws InterruptedException {
        BackendServer s = start(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
        System.out.println("Stand-in backend listening on " + s.getUrl() + " (run the app with -Dsparks.server=" + s.getUrl() + ")");
        Thread.currentThread().join();
    }
}
