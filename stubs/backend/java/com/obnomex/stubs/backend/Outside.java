// Stand-in for the outside services the app calls: Google geocoding and directions, ads, nearby promotions, audio hosts, Facebook photo, Twitter, OneMap.
package com.obnomex.stubs.backend;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

final class Outside {

    private final Store st;
    private final PlaceApi places;
    private final CommunityApi community;
    /** Twitter request tokens and access tokens: token -> {secret, callback, verifier, status texts}. */
    private final Map<String, Obj> requestTokens = new LinkedHashMap<String, Obj>(), accessTokens = new LinkedHashMap<String, Obj>();

    Outside(Store st, PlaceApi places, CommunityApi community) {
        this.st = st;
        this.places = places;
        this.community = community;
    }

    Reply handle(Req r) {
        if (r.path.startsWith("/img/")) return Reply.png(r.path);
        if (r.path.startsWith("/files/") && r.path.endsWith(".pdf")) return Reply.pdf("Brochure " + r.path.substring(7, r.path.length() - 4));
        if (r.path.startsWith("/uploads/")) {
            Reply up = st.uploads.get(r.path);
            return up != null ? up : Reply.error(404, "No such upload.");
        }
        if (r.is("", "maps/api/geocode/json")) return geocode(r);
        if (r.is("", "maps/api/directions/json")) return directions(r);
        if (r.is("", "mobile-api/index.php/show_nearby/ads/search")) {
            List<Obj> ads = new ArrayList<Obj>();
            for (Obj a : Store.byDistance(st.offers.objs("ads"), r.near())) {
                ads.add(Obj.of("ad_id", a.i("ad_id"), "main_text", a.s("main_text"), "sub_text", a.s("sub_text"),
                        "action", Arrays.asList(Obj.of("target_id", a.i("target_id"), "value", a.s("value"))),
                        "color", Arrays.asList(Obj.of("font_color", a.s("font_color"), "background_color", a.s("background_color")))));
            }
            return Reply.ok("ads", ads);
        }
        if (r.is("", "api/index.php/show_nearby/promotions/search")) return community.promotions(r, r.near());
        if (r.is("", "api/index.php/show_nearby/promotions/find/*")) return community.promotion(r, Req.num(r.seg[0], -1));
        if (r.is("", "guide-api/index.php/audio")) return audio(Store.find(st.parks, r.n("id", -1)));
        if (r.is("", "parkguide-api/index.php/audio")) return audio(Store.find(st.points, r.n("id", -1)));
        if (r.is("", "api/index.php/audio")) return audio(Store.find(st.trails, r.n("mobTrailId", -1)));
        if (r.is("", "sparks-api/index.php/npark/parks/nearby")) return places.nearbyParks(r);
        if (r.is("", "*/picture")) return Reply.png("facebook" + r.seg[0]);
        if (r.is("", "*/me")) return graphMe(r);
        if (r.path.startsWith("/oauth/") || r.path.startsWith("/1.1/")) return twitter(r);
        if (r.path.startsWith("/ArcGIS/rest/services/BASEMAP/MapServer")) return oneMap(r);
        return null;
    }

    /** Graph API "me": the asked fields of the Facebook account the access token was given to. */
    private Reply graphMe(Req r) {
        for (Obj a : st.userData.objs("facebook_accounts")) {
            if (!a.s("access_token").equals(r.p("access_token"))) continue;
            Obj me = new Obj();
            for (String field : r.p("fields", "id,name").split(",")) if (a.containsKey(field) && !field.equals("access_token")) me.put(field, a.get(field));
            return Reply.json(200, me);
        }
        return Reply.json(400, Obj.of("error", Obj.of("message", "Invalid OAuth access token.", "type", "OAuthException", "code", 190)));
    }

    private static Reply audio(Obj item) {
        return item != null && item.b("has_audio") ? Reply.wav() : Reply.error(404, "No audio guide here.");
    }

    private static double[] latLng(String s) {
        if (s == null) return null;
        String[] p = s.split(",");
        try {
            return p.length == 2 ? new double[]{Double.parseDouble(p[0].trim()), Double.parseDouble(p[1].trim())} : null;
        } catch (NumberFormatException e) {
            return null;
        }
    }

    /** The park nearest to a point, whose location is a street address. */
    private Obj nearestAddress(double[] at) {
        return Store.byDistance(st.parks, at).get(0);
    }

    private Reply geocode(Req r) {
        double[] at = latLng(r.p("latlng"));
        if (at == null) return Reply.ok("results", new ArrayList<Object>(), "status", "INVALID_REQUEST", "error_message", "Invalid request. Invalid 'latlng' parameter.");
        // Google's reverse geocoding looks up real address data and may return several results.
        // This code returns at most one result: the location text of the park nearest the point.
        // Its geometry is that park's own coordinates, not the point that was asked about.
        Obj a = nearestAddress(at);
        // Addresses are known only around the parks (Singapore); elsewhere, e.g. at 0,0 in the sea, there is none.
        if (Store.dist(at, a) > 50000) return Reply.ok("results", new ArrayList<Object>(), "status", "ZERO_RESULTS");
        return Reply.ok("results", Arrays.asList(Obj.of("formatted_address", a.s("location"), "types", Arrays.asList("street_address"),
                "geometry", Obj.of("location", Obj.of("lat", a.d("latitude"), "lng", a.d("longitude")), "location_type", "ROOFTOP"),
                "address_components", Arrays.asList(Obj.of("long_name", "Singapore", "short_name", "SG", "types", Arrays.asList("country", "political"))))),
                "status", "OK");
    }

    /** A walking route along a corner: first east or west, then north or south. */
    private Reply directions(Req r) {
        double[] from = latLng(r.p("origin")), to = latLng(r.p("destination"));
        // Google's Directions service also accepts addresses or place names as origin and
        // destination. Here only "lat,lng" pairs are read, and any other form gives NOT_FOUND.
        if (from == null || to == null) return Reply.ok("routes", new ArrayList<Object>(), "status", "NOT_FOUND");
        // Google routes along the real road and path network. This route is always two straight
        // legs that meet at a corner with the start's latitude and the end's longitude, so any
        // obstacles between the points are ignored.
        double[] corner = {from[0], to[1]};
        List<double[]> path = Arrays.asList(from, corner, to);
        int d1 = Store.dist(from, at(corner)), d2 = Store.dist(corner, at(to));
        List<Obj> steps = new ArrayList<Obj>();
        // Google uses driving directions when no mode is given. This code ignores any mode
        // parameter and always answers with walking steps.
        steps.add(step("Head <b>" + (to[1] >= from[1] ? "east" : "west") + "</b>", from, corner, d1));
        steps.add(step("Turn <b>" + ((to[1] >= from[1]) == (to[0] >= from[0]) ? "left" : "right") + "</b> and head <b>" + (to[0] >= from[0] ? "north" : "south")
                + "</b><div style=\"font-size:0.9em\">Destination will be ahead</div>", corner, to, d2));
        Obj leg = Obj.of("start_address", nearestAddress(from).s("location"), "end_address", nearestAddress(to).s("location"),
                "start_location", ll(from), "end_location", ll(to), "distance", distance(d1 + d2), "duration", duration(d1 + d2), "steps", steps);
        Obj route = Obj.of("summary", "Walking route", "overview_polyline", Obj.of("points", polyline(path)),
                "bounds", Obj.of("northeast", ll(new double[]{Math.max(from[0], to[0]), Math.max(from[1], to[1])}),
                        "southwest", ll(new double[]{Math.min(from[0], to[0]), Math.min(from[1], to[1])})),
                "legs", Arrays.asList(leg), "copyrights", "Map data", "warnings", new ArrayList<Object>());
        return Reply.ok("routes", Arrays.asList(route), "status", "OK");
    }

    private static Obj at(double[] p) {
        return Obj.of("latitude", p[0], "longitude", p[1]);
    }

    private static Obj ll(double[] p) {
        return Obj.of("lat", p[0], "lng", p[1]);
    }

    private static Obj step(String html, double[] a, double[] b, int metres) {
        return Obj.of("html_instructions", html, "distance", distance(metres), "duration", duration(metres), "start_location", ll(a), "end_location", ll(b),
                "polyline", Obj.of("points", polyline(Arrays.asList(a, b))), "travel_mode", "WALKING");
    }

    private static Obj distance(int m) {
        return Obj.of("text", m >= 1000 ? String.format(Locale.US, "%.1f km", m / 1000.0) : m + " m", "value", m);
    }

    private static Obj duration(int m) {
        // Google estimates durations from its own data. Here the duration follows a fixed walking
        // speed: for example, 400 m gives 300 s, shown as "5 mins".
        int s = m * 60 / 80; // 80 m a minute on foot
        int min = Math.max(1, Math.round(s / 60f));
        return Obj.of("text", min >= 60 ? min / 60 + " hour " + min % 60 + " mins" : min + (min == 1 ? " min" : " mins"), "value", s);
    }

    /** Google's encoded polyline format. */
    static String polyline(List<double[]> points) {
        StringBuilder b = new StringBuilder();
        long lastLat = 0, lastLng = 0;
        for (double[] p : points) {
            long lat = Math.round(p[0] * 1e5), lng = Math.round(p[1] * 1e5);
            encode(lat - lastLat, b);
            encode(lng - lastLng, b);
            lastLat = lat;
            lastLng = lng;
        }
        return b.toString();
    }

    private static void encode(long v, StringBuilder b) {
        v = v < 0 ? ~(v << 1) : v << 1;
        while (v >= 0x20) {
            b.append((char) ((0x20 | (v & 0x1f)) + 63));
            v >>= 5;
        }
        b.append((char) (v + 63));
    }

    // ---- Twitter (OAuth 1.0a as twitter4j calls it, and status updates)

    /** OAuth params from the Authorization header and the form. */
    private static Map<String, String> oauth(Req r) {
        Map<String, String> out = new LinkedHashMap<String, String>(r.params);
        String h = r.header("authorization");
        if (h != null && h.startsWith("OAuth ")) {
            for (String piece : h.substring(6).split(",")) {
                int eq = piece.indexOf('=');
                if (eq > 0) out.put(piece.substring(0, eq).trim(), Req.decode(piece.substring(eq + 1).trim().replace("\"", "")));
            }
        }
        return out;
    }

    private Reply twitter(Req r) {
        Map<String, String> o = oauth(r);
        if (r.is("", "oauth/request_token")) {
            // Twitter checks the oauth_signature against the consumer secret and rejects unknown
            // consumer keys. Here any non-empty oauth_consumer_key is accepted. No signature is
            // checked on this call or on any later call.
            if (o.get("oauth_consumer_key") == null || o.get("oauth_consumer_key").isEmpty()) return twitterError(401, 32, "Could not authenticate you.");
            String token = st.token();
            requestTokens.put(token, Obj.of("secret", st.token(), "callback", o.get("oauth_callback")));
            return Reply.text(200, "text/plain", "oauth_token=" + token + "&oauth_token_secret=" + requestTokens.get(token).s("secret") + "&oauth_callback_confirmed=true");
        }
        if (r.is("", "oauth/authorize") || r.is("", "oauth/authenticate")) {
            Obj t = requestTokens.get(r.p("oauth_token"));
            if (t == null) return Reply.text(401, "text/html", "<html><body>This authorization request is no longer valid.</body></html>");
            // Twitter shows the signed-in user a page to approve the app before it redirects. Here
            // the verifier is made and the 302 redirect is sent at once, with no user and no
            // approval step.
            t.put("verifier", String.valueOf(1000000 + (int) (Math.random() * 9000000)));
            String cb = t.s("callback") == null || t.s("callback").equals("oob") ? st.base + "/oauth/callback" : t.s("callback");
            String target = cb + (cb.contains("?") ? "&" : "?") + "oauth_token=" + r.p("oauth_token") + "&oauth_verifier=" + t.s("verifier");
            Reply page = Reply.text(302, "text/html", "<html><body><a href=\"" + target + "\">Authorize app</a></body></html>");
            page.headers.put("Location", target);
            return page;
        }
        if (r.is("", "oauth/callback")) {
            return Reply.text(200, "text/html", "<html><body>Authorized. PIN: " + r.p("oauth_verifier", "") + "</body></html>");
        }
        if (r.is("", "oauth/access_token")) {
            Obj t = requestTokens.get(o.get("oauth_token"));
            if (t == null || t.s("verifier") == null || !t.s("verifier").equals(o.get("oauth_verifier"))) return twitterError(401, 89, "Invalid or expired token.");
            requestTokens.remove(o.get("oauth_token"));
            String token = "1001-" + st.token();
            accessTokens.put(token, Obj.of("secret", st.token()));
            // Every access token issued here belongs to the same fixed account, user 1001
            // "parkfan", whoever went through the authorize step. Twitter returns the account that
            // approved the app.
            return Reply.text(200, "text/plain", "oauth_token=" + token + "&oauth_token_secret=" + accessTokens.get(token).s("secret") + "&user_id=1001&screen_name=parkfan");
        }
        if (r.is("", "1.1/statuses/update.json")) {
            Obj t = accessTokens.get(o.get("oauth_token"));
            if (t == null) return twitterError(401, 89, "Invalid or expired token.");
            String text = r.p("status", "");
            if (text.isEmpty()) return twitterError(403, 170, "Missing required parameter: status.");
            // The duplicate check covers only statuses posted with this one access token. The same
            // text sent with another token is accepted.
            if (text.codePointCount(0, text.length()) > 140) return twitterError(403, 186, "Status is over 140 characters.");
            if (t.l("posted").contains(text)) return twitterError(403, 187, "Status is a duplicate.");
            t.l("posted").add(text);
            SimpleDateFormat f = new SimpleDateFormat("EEE MMM dd HH:mm:ss Z yyyy", Locale.US);
            f.setTimeZone(TimeZone.getTimeZone("UTC"));
            String now = f.format(new Date());
            long id = 500000000L + st.newId();
            Obj user = Obj.of("id", 1001, "id_str", "1001", "name", "Park Fan", "screen_name", "parkfan", "created_at", "Mon Jan 02 08:00:00 +0000 2012",
                    "statuses_count", t.l("posted").size(), "profile_image_url", st.img("twitter1001"));
            return Reply.json(200, Obj.of("created_at", now, "id", id, "id_str", String.valueOf(id), "text", text, "source", "web", "truncated", false,
                    "user", user, "retweet_count", 0, "favorited", false, "retweeted", false));
        }
        return null;
    }

    /** Every status posted through the Twitter stand-in. */
    List<String> tweets() {
        List<String> out = new ArrayList<String>();
        for (Obj t : accessTokens.values()) for (Object text : t.l("posted")) out.add((String) text);
        return out;
    }

    private static Reply twitterError(int status, int code, String message) {
        return Reply.json(status, Obj.of("errors", Arrays.asList(Obj.of("message", message, "code", code))));
    }

    // ---- OneMap basemap (ArcGIS tiled map service in SVY21, EPSG:3414)

    private Reply oneMap(Req r) {
        if (r.path.contains("/tile/")) return Reply.png(r.path);
        List<Obj> lods = new ArrayList<Obj>();
        double res = 76.4372195411057, scale = 288895.277144;
        for (int level = 0; level < 12; level++) {
            lods.add(Obj.of("level", level, "resolution", res, "scale", scale));
            res /= 2;
            scale /= 2;
        }
        Obj sr = Obj.of("wkid", 3414);
        Obj extent = Obj.of("xmin", 2000.0, "ymin", 21000.0, "xmax", 56000.0, "ymax", 52000.0, "spatialReference", sr);
        return Reply.json(200, Obj.of("currentVersion", 10.05, "serviceDescription", "Basemap of Singapore", "mapName", "BASEMAP",
                "layers", Arrays.asList(Obj.of("id", 0, "name", "Basemap", "parentLayerId", -1, "defaultVisibility", true, "subLayerIds", null)),
                "spatialReference", sr, "singleFusedMapCache", true,
                "tileInfo", Obj.of("rows", 256, "cols", 256, "dpi", 96, "format", "PNG", "compressionQuality", 0,
                        "origin", Obj.of("x", -5878011.89743302, "y", 10172511.897433), "spatialReference", sr, "lods", lods),
                "initialExtent", extent, "fullExtent", extent, "units", "esriMeters", "supportedImageFormatTypes", "PNG,JPG",
                "capabilities", "Map", "copyrightText", "Stand-in basemap"));
    }
}
