// Stand-in backend for the app's server and outside services: seed data (classpath folder backend-data/) and the state kept in memory.
package com.obnomex.stubs.backend;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;

final class Store {

    final String base;
    private final Random random = new Random();
    private int nextId = 10000;

    final Obj places, pcnData, eventData, offers, groupData, misc, userData;
    final List<Obj> users, parks, pois, trees, pcns, accessPoints, events, trails, points = new ArrayList<Obj>(),
            mustTries, reviews, promotions, rewards, groups, comments, notifications, feeds;
    /** Pairs {a, b} of friends, and pending requests {from, to}. */
    final List<int[]> friends = new ArrayList<int[]>(), friendRequests = new ArrayList<int[]>();
    /** {id, group, user}: a user asking to join a private group, or invited to one. */
    final List<Obj> groupRequests = new ArrayList<Obj>();
    /** {user, reward, voucher_id, status, name}. */
    final List<Obj> redemptions = new ArrayList<Obj>();
    /** event id -> (user id -> "0" going | "1" maybe). */
    final Map<Integer, Map<Integer, String>> attendance = new LinkedHashMap<Integer, Map<Integer, String>>();
    /** user id -> favourites {favourite_type, id, name}. */
    final Map<Integer, List<Obj>> favourites = new LinkedHashMap<Integer, List<Obj>>();
    final List<Obj> deviceTokens = new ArrayList<Obj>(), checkIns = new ArrayList<Obj>(), reports = new ArrayList<Obj>(),
            promotionRedemptions = new ArrayList<Obj>();
    final Map<String, Integer> cacheFlags = new LinkedHashMap<String, Integer>();
    final Map<String, Reply> uploads = new LinkedHashMap<String, Reply>();

    Store(String base) {
        this.base = base;
        userData = load("users");
        places = load("places");
        pcnData = load("pcn");
        eventData = load("events");
        Obj trailData = load("trails");
        Obj mustTryData = load("musttries");
        offers = load("offers");
        groupData = load("groups");
        misc = load("misc");

        users = userData.objs("users");
        for (Obj u : users) {
            u.put("access_token", token());
            u.put("photo_url", img("user" + u.i("id")));
        }
        for (Object p : userData.l("friends")) friends.add(pair(p));
        for (Object p : userData.l("friend_requests")) friendRequests.add(pair(p));

        parks = places.objs("parks");
        for (Obj p : parks) {
            prepare(p, 1, "park");
            p.put("parent_name", p.s("location"));
            if (p.b("brochure")) p.put("brochure_url", base + "/files/park" + p.i("id") + ".pdf");
        }
        pois = places.objs("pois");
        for (Obj p : pois) prepare(p, 4, "poi").put("parent_name", byId(p.i("park")).s("name"));
        trees = places.objs("trees");
        for (Obj t : trees) {
            prepare(t.with("tag_word", "NParks Heritage Tree"), 8, "tree").put("parent_name", byId(t.i("park")).s("name"));
            t.put("sub_tag_word", "NParks Heritage Tree");
            t.put("main_tag_word", "Heritage Tree");
            for (Obj s : places.objs("tree_species")) {
                if (s.s("id").equals(t.s("species"))) t.with("species_name", s.s("name")).put("common_name", s.s("common_name"));
            }
        }
        pcns = pcnData.objs("pcns");
        for (Obj p : pcns) {
            List<Object> path = p.l("path");
            List<?> mid = (List<?>) path.get(path.size() / 2);
            p.put("latitude", mid.get(0));
            p.put("longitude", mid.get(1));
            for (Obj c : pcnData.objs("categories")) {
                if (c.s("id").equals(p.s("category"))) p.with("category_name", c.s("name")).with("tag_word", c.s("name")).put("color", c.s("color"));
            }
            prepare(p, 2, "pcn");
            p.put("parent_name", p.s("category_name"));
            p.put("brochure_url", base + "/files/pcn" + p.i("id") + ".pdf");
        }
        accessPoints = pcnData.objs("access_points");
        for (Obj a : accessPoints) prepare(a.with("tag_word", "NParks accesspoint"), 0, "ap").put("parent_name", byId(a.i("pcn")).s("name"));
        trails = trailData.objs("trails");
        for (Obj t : trails) {
            List<Obj> pts = t.objs("points");
            t.put("latitude", pts.get(0).get("latitude"));
            t.put("longitude", pts.get(0).get("longitude"));
            prepare(t, 3, "trail").put("parent_name", byId(t.i("park")).s("name"));
            t.put("brochure_url", base + "/files/trail" + t.i("id") + ".pdf");
            for (Obj pt : pts) {
                prepare(pt.with("tag_word", "Trail Point"), 0, "point").with("parent_name", t.s("name")).put("trail", t.i("id"));
                points.add(pt);
            }
        }
        events = eventData.objs("events");
        for (Obj e : events) {
            Obj park = byId(e.i("park"));
            e.with("latitude", park.d("latitude")).with("longitude", park.d("longitude")).put("park_name", park.s("name"));
            e.put("venue", park.s("name"));
            for (Obj c : eventData.objs("categories")) {
                if (c.s("id").equals(e.s("category"))) e.with("category_name", c.s("name")).put("tag_word", c.s("name"));
            }
            prepare(e, 6, "event").put("parent_name", park.s("name"));
            Calendar day = dayOf(e.get("day"));
            List<Integer> hours = e.ints("hours");
            e.put("start_date", stamp(day, hours.get(0)));
            e.put("end_date", stamp(day, hours.get(1)));
            e.put("event_time", String.format(Locale.US, "%02d:00 - %02d:00", hours.get(0), hours.get(1)));
        }
        for (Object a : eventData.l("attendance")) {
            List<?> x = (List<?>) a;
            attend(((Number) x.get(0)).intValue(), ((Number) x.get(1)).intValue(), (String) x.get(2));
        }
        mustTries = mustTryData.objs("musttries");
        for (Obj m : mustTries) placeMustTry(m);
        reviews = mustTryData.objs("reviews");
        promotions = offers.objs("promotions");
        for (Obj p : promotions) {
            locate(p).put("image", img("promotion" + p.i("id")));
            Calendar c = dayOf(0);
            c.add(Calendar.DAY_OF_MONTH, p.i("start"));
            p.put("start_date", day(c) + " 00:00:00");
            c = dayOf(0);
            c.add(Calendar.DAY_OF_MONTH, p.i("end"));
            p.put("end_date", day(c) + " 23:59:59");
            p.put("days_left", String.valueOf(Math.max(0, p.i("end"))));
        }
        rewards = offers.objs("rewards");
        for (Obj r : rewards) locate(r).put("image", img("reward" + r.i("id")));
        for (Object x : offers.l("redemptions")) {
            List<?> v = (List<?>) x;
            redeem(((Number) v.get(0)).intValue(), ((Number) v.get(1)).intValue(), (String) v.get(2), (String) v.get(3));
        }
        groups = groupData.objs("groups");
        for (Obj g : groups) {
            g.put("date", day(dayOf(g.get("day"))));
            g.put("image", img("group" + g.i("id")));
        }
        comments = groupData.objs("comments");
        for (Object x : groupData.l("requests")) {
            int[] p = pair(x);
            groupRequests.add(Obj.of("id", newId(), "group", p[0], "user", p[1], "invite", false));
        }
        notifications = misc.objs("notifications");
        for (Obj n : notifications) n.with("id", newId()).with("read", false).put("image", img("note_" + slug(n.s("category"))));
        feeds = misc.objs("feeds");
        for (Obj f : feeds) f.with("id", newId()).with("read_by", new ArrayList<Object>()).put("image", img("user" + f.i("user")));
        for (String m : new String[]{"cache_module_park_category", "cache_module_key_pcn", "cache_module_park", "cache_module_event_category",
                "cache_module_heritage_tree", "cache_module_all_heritage_trees"}) cacheFlags.put(m, 1);
    }

    private static Obj load(String name) {
        InputStream in = Store.class.getResourceAsStream("/backend-data/" + name + ".json");
        if (in == null) throw new IllegalStateException("seed file backend-data/" + name + ".json is not on the class path");
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[8192];
            int n;
            while ((n = in.read(buf)) > 0) out.write(buf, 0, n);
            in.close();
            return (Obj) Json.parse(new String(out.toByteArray(), Req.UTF8));
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    private static int[] pair(Object o) {
        List<?> l = (List<?>) o;
        return new int[]{((Number) l.get(0)).intValue(), ((Number) l.get(1)).intValue()};
    }

    private Obj prepare(Obj e, int type, String kind) {
        e.put("type", type);
        if (e.get("image") == null) e.put("image", img(kind + e.i("id")));
        List<Object> images = e.l("images");
        if (images.isEmpty()) {
            images.add(e.s("image"));
            images.add(img(kind + e.i("id") + "b"));
        }
        String tag = e.s("tag_word") == null ? kind : e.s("tag_word");
        e.put("icon_url", img(slug(tag)));
        if (e.get("icon_on_map") == null) e.put("icon_on_map", base + "/img/d/" + slug(tag) + ".png");
        return e;
    }

    /** Gives the item the coordinates of its place. */
    private Obj locate(Obj e) {
        Obj place = byId(e.i("place"));
        return e.with("latitude", place.d("latitude")).with("longitude", place.d("longitude"));
    }

    void placeMustTry(Obj m) {
        Obj place = byId(m.i("place"));
        m.with("latitude", place.d("latitude")).with("longitude", place.d("longitude")).put("place_name", place.s("name"));
        m.put("name", m.s("title"));
        m.put("type", 5);
        m.put("parent_name", place.s("name"));
        if (m.get("image") == null) m.put("image", img("musttry" + m.i("id")));
        Obj parent = place.get("park") != null ? byId(place.i("park")) : place.get("trail") != null ? byId(byId(place.i("trail")).i("park")) : place;
        m.put("park_pcn_name", parent.s("name"));
    }

    void attend(int event, int user, String status) {
        Map<Integer, String> m = attendance.get(event);
        if (m == null) attendance.put(event, m = new LinkedHashMap<Integer, String>());
        if (status == null) m.remove(user);
        else m.put(user, status);
    }

    Obj redeem(int user, int reward, String voucher, String status) {
        Obj r = Obj.of("user", user, "reward", reward, "voucher_id", voucher, "status", status);
        redemptions.add(r);
        return r;
    }

    int newId() {
        return nextId++;
    }

    String token() {
        return "tok" + Long.toHexString(random.nextLong() & Long.MAX_VALUE);
    }

    String img(String name) {
        return base + "/img/" + name + ".png";
    }

    static String slug(String s) {
        return s.toLowerCase(Locale.US).replaceFirst("^nparks ", "").replaceAll("[^a-z0-9]+", "_");
    }

    /** Any place-like item (park, POI, tree, PCN, access point, trail, trail point, event, must-try) by id. */
    Obj byId(int id) {
        for (List<Obj> list : allPlaces()) {
            Obj o = list == null ? null : find(list, id);
            if (o != null) return o;
        }
        return null;
    }

    @SuppressWarnings("unchecked")
    List<Obj>[] allPlaces() {
        return new List[]{parks, pois, trees, pcns, accessPoints, trails, points, events, mustTries};
    }

    static Obj find(List<Obj> list, int id) {
        for (Obj o : list) if (o.i("id") == id) return o;
        return null;
    }

    // ---- users

    /** A user by id, access token or e-mail. */
    Obj user(String key) {
        if (key == null || key.isEmpty()) return null;
        int id = Req.num(key, -1);
        for (Obj u : users) {
            if (u.i("id") == id || key.equals(u.s("access_token")) || key.equalsIgnoreCase(u.s("email"))) return u;
        }
        return null;
    }

    /** The user a request names through any of the params the app uses for it. */
    Obj me(Req r) {
        for (String k : new String[]{"token", "a3_account_id", "account_id", "account", "user_id", "access_token"}) {
            Obj u = user(r.p(k));
            if (u != null) return u;
        }
        return null;
    }

    boolean areFriends(int a, int b) {
        for (int[] f : friends) if (f[0] == a && f[1] == b || f[0] == b && f[1] == a) return true;
        return false;
    }

    int[] request(int from, int to) {
        for (int[] f : friendRequests) if (f[0] == from && f[1] == to) return f;
        return null;
    }

    List<Obj> friendsOf(int id) {
        List<Obj> out = new ArrayList<Obj>();
        for (Obj u : users) if (areFriends(id, u.i("id"))) out.add(u);
        return out;
    }

    /** The title of the highest point level a user has reached. */
    Obj titleOf(Obj u) {
        Obj best = null;
        for (Obj t : userData.objs("titles")) if (t.i("points") <= u.i("point")) best = t;
        return best;
    }

    List<Obj> badgesOf(int user) {
        List<Obj> out = new ArrayList<Obj>();
        for (Obj b : userData.objs("badges")) if (b.ints("users").contains(user)) out.add(b);
        return out;
    }

    /** Gives a badge once; returns it, or null when the user had it already. */
    Obj award(Obj u, String badgeName) {
        for (Obj b : userData.objs("badges")) {
            if (b.s("name").equals(badgeName) && !b.ints("users").contains(u.i("id"))) {
                b.l("users").add(u.i("id"));
                u.put("point", u.i("point") + b.i("points"));
                notify(u, null, "You earned the " + badgeName + " badge.", "Achievement Awarded", String.valueOf(b.i("id")), badgeName);
                feed(u, u.s("first_name") + " earned the " + badgeName + " badge.", "Achievement Awarded", "Badge", String.valueOf(u.i("id")));
                return b;
            }
        }
        return null;
    }

    /** Friend row as the friend lists read it; status 0 none, 1 request sent, 3 friends. */
    Obj friendRow(Obj u, Obj viewer) {
        int status = 0;
        if (viewer != null) {
            if (areFriends(u.i("id"), viewer.i("id"))) status = 3;
            else if (request(viewer.i("id"), u.i("id")) != null) status = 1;
        }
        StringBuilder groupNames = new StringBuilder();
        for (Obj g : groups) {
            if (g.ints("members").contains(u.i("id"))) groupNames.append(groupNames.length() > 0 ? ", " : "").append(g.s("name"));
        }
        List<Obj> badges = badgesOf(u.i("id"));
        return Obj.of("id", u.i("id"), "first_name", u.s("first_name"), "name", u.s("first_name"), "email", u.s("email"),
                "mobile_no", u.s("mobile_no"), "photo", u.s("photo_url"), "interest", u.s("interest"), "interest_groups", groupNames.toString(),
                "gender", u.s("gender") == null ? "m" : u.s("gender"), "status", status,
                "badge", badges.isEmpty() ? null : img("badge" + badges.get(badges.size() - 1).i("id")));
    }

    void notify(Obj to, Obj by, String content, String category, String tag, String keywords) {
        notifications.add(0, Obj.of("user", to.i("id"), "content", content, "category", category, "tag", tag,
                "created_by", by == null ? keywords : by.s("first_name"), "created_by_id", by == null ? "0" : by.s("id"),
                "keywords", keywords, "color_code", "#2E8B57", "created_at", now(), "id", newId(), "read", false,
                "image", by == null ? img("note_" + slug(category)) : by.s("photo_url")));
    }

    void feed(Obj by, String content, String main, String sub, String tag) {
        feeds.add(0, Obj.of("user", by.i("id"), "content", content, "main_category", main, "sub_category", sub, "tag", tag,
                "keywords", by.s("first_name"), "created_at", now(), "id", newId(), "read_by", new ArrayList<Object>(), "image", by.s("photo_url")));
    }

    // ---- listings

    static int dist(double[] near, Obj e) {
        if (near == null || e.get("latitude") == null) return 0;
        double la1 = Math.toRadians(near[0]), la2 = Math.toRadians(e.d("latitude"));
        double dla = la2 - la1, dlo = Math.toRadians(e.d("longitude") - near[1]);
        double h = Math.sin(dla / 2) * Math.sin(dla / 2) + Math.cos(la1) * Math.cos(la2) * Math.sin(dlo / 2) * Math.sin(dlo / 2);
        return (int) Math.round(2 * 6371000 * Math.asin(Math.sqrt(h)));
    }

    /** Sorted by distance from near (kept as is without near). */
    static List<Obj> byDistance(List<Obj> items, final double[] near) {
        List<Obj> out = new ArrayList<Obj>(items);
        if (near == null) return out;
        Collections.sort(out, new Comparator<Obj>() {
            public int compare(Obj a, Obj b) {
                return dist(near, a) - dist(near, b);
            }
        });
        return out;
    }

    /** Whether an item matches a search term: by name, tag words, category or species. Empty terms match all. */
    static boolean matches(Obj e, String term) {
        if (term == null || term.trim().isEmpty()) return true;
        String t = term.trim().toLowerCase(Locale.US);
        for (String k : new String[]{"name", "title", "tag_word", "sub_tag_word", "main_tag_word", "species_name", "common_name", "category_name"}) {
            String v = e.s(k);
            if (v != null && v.toLowerCase(Locale.US).contains(t)) return true;
        }
        return false;
    }

    static List<Obj> filter(List<Obj> items, String term) {
        List<Obj> out = new ArrayList<Obj>();
        for (Obj e : items) if (matches(e, term)) out.add(e);
        return out;
    }

    /** One page ("page" 1-based, "limit" default 10) with the total count. */
    static Reply paged(Req r, List<?> items) {
        return Reply.json(200, page(r, items, Obj.of("total", items.size())));
    }

    static Obj page(Req r, List<?> items, Obj into) {
        int limit = Math.max(1, r.n("limit", 10)), page = Math.max(1, r.n("page", 1));
        long from = Math.min((long) (page - 1) * limit, items.size()), to = Math.min(from + limit, items.size());
        into.put("results", new ArrayList<Object>(items.subList((int) from, (int) to)));
        return into;
    }

    /** The common list item. */
    static Obj place(Obj e, double[] near) {
        return Obj.of("id", e.i("id"), "name", e.s("name"), "latitude", e.d("latitude"), "longitude", e.d("longitude"),
                "distance", dist(near, e), "parent_name", e.s("parent_name"), "image", e.s("image"), "icon_url", e.s("icon_url"),
                "tag_word", e.s("tag_word"), "sub_tag_word", e.s("sub_tag_word"), "icon_on_map", e.s("icon_on_map"),
                "has_audio", e.b("has_audio"), "type", e.i("type"), "images", e.l("images"));
    }

    static List<Obj> places(List<Obj> items, double[] near) {
        List<Obj> out = new ArrayList<Obj>();
        for (Obj e : byDistance(items, near)) out.add(place(e, near));
        return out;
    }

    // ---- dates

    static String now() {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(new Date());
    }

    static String day(Calendar c) {
        return new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(c.getTime());
    }

    private static String stamp(Calendar c, int hour) {
        c.set(Calendar.HOUR_OF_DAY, hour);
        c.set(Calendar.MINUTE, 0);
        c.set(Calendar.SECOND, 0);
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(c.getTime());
    }

    /** Today plus a day offset, or the coming Saturday for "sat". */
    static Calendar dayOf(Object offset) {
        Calendar c = Calendar.getInstance();
        if ("sat".equals(offset)) {
            while (c.get(Calendar.DAY_OF_WEEK) != Calendar.SATURDAY) c.add(Calendar.DAY_OF_MONTH, 1);
        } else if (offset instanceof Number) {
            c.add(Calendar.DAY_OF_MONTH, ((Number) offset).intValue());
        }
        return c;
    }
}
