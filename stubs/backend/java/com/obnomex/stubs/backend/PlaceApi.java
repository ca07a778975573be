// Stand-in backend for the app's server: parks, amenities, park connectors, events, heritage trees, mobile trails, search and place look-ups.
package com.obnomex.stubs.backend;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

final class PlaceApi {

    static final String B = BackendServer.API;
    private final Store st;

    PlaceApi(Store st) {
        this.st = st;
    }

    Reply handle(Req r) {
        double[] near = r.near();
        if (r.is(B, "cache/flag")) {
            Integer v = st.cacheFlags.get(r.p("module_name", ""));
            if (v == null) return Reply.error(404, "Unknown module " + r.p("module_name"));
            return Reply.ok("results", String.valueOf(v));
        }
        if (r.is(B, "banners")) {
            List<Obj> out = new ArrayList<Obj>();
            for (Obj b : st.misc.objs("banners")) {
                if (b.s("pagename").equalsIgnoreCase(r.p("pagename", ""))) {
                    out.add(Obj.of("title", b.s("title"), "LinkPageName", b.s("LinkPageName"), "link", b.s("link"), "photo", st.img("banner" + out.size() + Store.slug(b.s("pagename")))));
                }
            }
            return Reply.ok("results", out);
        }
        if (r.is(B, "parks/categories")) return categories(st.places.l("park_categories"));
        if (r.is(B, "categories/amenities")) return categories(st.places.l("amenities"));
        if (r.is(B, "categories/lifestyle")) return categories(st.places.l("lifestyle"));
        if (r.is(B, "parks")) return Store.paged(r, Store.places(Store.filter(st.parks, r.p("term", r.p("park_term"))), near));
        if (r.is(B, "search")) return search(r, near);
        if (r.is(B, "parks/*")) return location(st.byId(Req.num(r.seg[0], -1)), near);
        if (r.is(B, "parks/*/photos") || r.is(B, "pcn/*/photos") || r.is(B, "parks/photos/*") || r.is(B, "pcn/photos/*")) {
            return upload(r, st.byId(Req.num(r.seg[0], -1)));
        }
        if (r.is(B, "parks/*/pcns") || r.is(B, "parks/pcns/*")) {
            Obj park = st.byId(Req.num(r.seg[0], -1));
            if (park == null) return Reply.error(404, "Park not found.");
            List<Obj> out = new ArrayList<Obj>();
            for (Obj p : Store.byDistance(st.pcns, near)) if (p.ints("parks").contains(park.i("id"))) out.add(pcnRow(p, near));
            return Store.paged(r, out);
        }
        if (r.is(B, "audio/park")) return audioInfo(st.byId(r.n("id", -1)));
        if (r.is(B, "audio")) return audioInfo(st.byId(r.n("mobTrailId", r.n("id", -1))));
        if (r.is(B, "pages/*")) {
            String[] page = {"home", "Parks, connectors, events and more around you.", "nparks", "News and notices from the parks office.",
                    "weather", "Partly cloudy, 31&deg;C. Showers likely in the afternoon."};
            for (int k = 0; k < page.length; k += 2) {
                if (page[k].equals(r.seg[0])) return Reply.text(200, "text/html; charset=utf-8", "<html><body><h1>" + page[k] + "</h1><p>" + page[k + 1] + "</p></body></html>");
            }
            return Reply.text(404, "text/html", "<html><body>Page not found</body></html>");
        }
        if (r.is(B, "weather/icon") || r.is(B, "weather")) {
            if (near == null) {
                return Reply.text(200, "text/html; charset=utf-8", "<html><body><h1>Weather</h1><p>Partly cloudy, 31&deg;C. Showers likely in the afternoon.</p></body></html>");
            }
            Obj best = null;
            for (Obj w : st.misc.objs("weather")) if (best == null || Store.dist(near, w) < Store.dist(near, best)) best = w;
            String condition = best.s("weather_condition");
            return Reply.ok("results", Arrays.asList(Obj.of("weather_condition", condition, "icon_url", st.img("weather_" + Store.slug(condition)))));
        }
        if (r.is(B, "checkins/*")) return checkIn(r, st.user(r.seg[0]), st.byId(r.n("park_id", -1)), near);
        Reply x = pcn(r, near);
        if (x == null) x = events(r, near);
        if (x == null) x = trails(r, near);
        if (x == null) x = lookups(r, near);
        return x;
    }

    private Reply categories(List<Object> names) {
        List<Obj> out = new ArrayList<Obj>();
        for (Object n : names) out.add(Obj.of("id", out.size() + 1, "name", n, "icon_url", st.img(Store.slug((String) n))));
        return Reply.ok("total", out.size(), "sub_categories", out, "results", out);
    }

    /** The search of the park listing, the map and the app-wide search box. */
    private Reply search(Req r, double[] near) {
        String term = r.p("term", "").trim();
        String t = term.toLowerCase(Locale.US);
        List<Obj> set = new ArrayList<Obj>();
        if (r.p("park") != null) {
            for (Obj o : join(st.pois, st.trees)) if (o.s("parent_name").equalsIgnoreCase(r.p("park"))) set.add(o);
        } else if (r.p("main_tag_word") != null) {
            for (Obj o : Store.filter(st.trees, term)) if (r.p("main_tag_word").equalsIgnoreCase(o.s("main_tag_word"))) set.add(o);
        } else if (t.equals("nparks")) {
            set.addAll(st.parks);
        } else if (t.equals("nparks accesspoint")) {
            set.addAll(st.accessPoints);
        } else {
            String tag = t.startsWith("nparks") ? t.substring(6).trim() : t;
            for (Obj o : join(st.parks, st.pois, st.trees)) if (o.s("tag_word").toLowerCase(Locale.US).equals("nparks " + tag)) set.add(o);
            if (set.isEmpty()) set = Store.filter(join(st.parks, st.pcns, st.trails, st.pois, st.mustTries, upcoming(), groupPlaces(), st.trees), term);
        }
        Obj body = Store.page(r, Store.places(set, near), Obj.of("total", set.size()));
        if (set.isEmpty()) body.put("message", "Nothing found for \"" + term + "\".");
        return Reply.json(200, body);
    }

    @SafeVarargs
    static List<Obj> join(List<Obj>... lists) {
        List<Obj> out = new ArrayList<Obj>();
        for (List<Obj> l : lists) out.addAll(l);
        return out;
    }

    private List<Obj> groupPlaces() {
        List<Obj> out = new ArrayList<Obj>();
        for (Obj g : st.groups) out.add(CommunityApi.groupPlace(st, g));
        return out;
    }

    /** Details of a park, or of any other place by its id. */
    private Reply location(Obj p, double[] near) {
        if (p == null) return Reply.error(404, "Place not found.");
        int id = p.i("id");
        int groups = 0, mustTries = 0, promotions = 0, trails = 0, links = 0;
        for (Obj g : st.groups) if (g.i("park_id") == id || g.i("pcn_id") == id) groups++;
        for (Obj m : st.mustTries) if (in(st.byId(m.i("place")), id)) mustTries++;
        for (Obj o : st.promotions) if (in(st.byId(o.i("place")), id)) promotions++;
        for (Obj t : st.trails) if (t.i("park") == id) trails++;
        for (Obj c : st.pcns) if (c.ints("parks").contains(id)) links++;
        List<Obj> attributes = new ArrayList<Obj>();
        for (String k : new String[]{"location", "notice", "description", "website_url", "brochure_url", "disabled_friendly", "disabled_friendly_description"}) {
            if (p.get(k) != null) attributes.add(Obj.of("attribute_key", k, "attribute_value", p.s(k)));
        }
        for (String[] k : new String[][]{{"phone", "Phone"}, {"email", "Email address"}}) {
            if (p.get(k[0]) != null) attributes.add(Obj.of("attribute_key", k[1], "attribute_value", p.s(k[0])));
        }
        return Reply.ok("results", Obj.of("id", id, "name", p.s("name"), "latitude", p.s("latitude"), "longitude", p.s("longitude"),
                "distance", String.valueOf(Store.dist(near, p)), "park_interest_group_count", groups, "park_must_try_count", mustTries,
                "promotion_count", promotions, "mobile_trail_count", trails, "linked_pcn_count", links, "website_url", "https://www.example.com/parks/" + id,
                "brochure_url", p.s("brochure_url"), "images", p.l("images"), "attributes", attributes, "has_audio", p.b("has_audio"),
                "tag_word", p.s("tag_word"), "parent_name", p.s("parent_name")));
    }

    /** Whether a place is the given place or lies in it (a park's POIs, trees and trail points). */
    private boolean in(Obj place, int id) {
        if (place == null) return false;
        if (place.i("id") == id || place.i("park") == id) return true;
        return place.get("trail") != null && st.byId(place.i("trail")).i("park") == id;
    }

    private Reply upload(Req r, Obj p) {
        if (p == null) return Reply.error(404, "Place not found.");
        List<String> urls = BackendServer.storeAll(st, r);
        if (urls.isEmpty()) return Reply.error(400, "No photo was sent.");
        p.l("images").addAll(urls);
        return Reply.ok("message", "Thank you for the photo.", "results", Obj.of("images", urls));
    }

    private Reply audioInfo(Obj p) {
        if (p == null || !p.b("has_audio")) return Reply.error(400, "There is no audio guide here.");
        return Reply.ok("results", Obj.of("id", p.i("id"), "name", p.s("name")));
    }

    private Reply checkIn(Req r, Obj u, Obj park, double[] near) {
        if (u == null) return Reply.error(401, "Please sign in to check in.");
        if (park == null) return Reply.error(404, "Park not found.");
        if (near == null) return Reply.error(400, "Your location is not known yet.");
        int d = Store.dist(near, park);
        if (d > 100) {
            return Reply.ok("message", "You are " + d + " m from " + park.s("name") + ". Check in at the park's check-in point.",
                    "nearest_point", Obj.of("latitude", park.s("latitude"), "longitude", park.s("longitude")));
        }
        String today = Store.now().substring(0, 10);
        for (Obj c : st.checkIns) {
            if (c.i("user") == u.i("id") && c.i("park") == park.i("id") && c.s("at").startsWith(today)) {
                return Reply.error(400, "You have already checked in at " + park.s("name") + " today.");
            }
        }
        st.checkIns.add(Obj.of("user", u.i("id"), "park", park.i("id"), "at", Store.now()));
        Obj titleBefore = st.titleOf(u);
        u.put("point", u.i("point") + 10);
        u.with("last_checkin_at", park.s("name")).put("last_checkin_time", Store.now());
        st.feed(u, u.s("first_name") + " checked in at " + park.s("name") + ".", "Check In", "Park", park.s("id"));
        Obj badge = st.award(u, "First Check-in");
        Obj title = st.titleOf(u);
        return Reply.ok("message", "You checked in at " + park.s("name") + " and earned 10 points", "badge", badge == null ? null : badge.s("name"),
                "title", title != titleBefore && title != null ? title.s("name") : null);
    }

    // ---- park connectors

    private Reply pcn(Req r, double[] near) {
        if (r.is(B, "pcn/access-points")) return Store.paged(r, Store.places(st.accessPoints, near));
        if (r.is(B, "pcn/categories")) {
            List<Obj> cats = new ArrayList<Obj>();
            for (Obj c : st.pcnData.objs("categories")) cats.add(Obj.of("id", c.s("id"), "name", c.s("name"), "icon_url", st.img("pcn_" + Store.slug(c.s("name")))));
            return Reply.ok("results", cats, "pcn_line_data", lines(st.pcns));
        }
        if (r.is(B, "pcn/category/*")) {
            List<Obj> out = new ArrayList<Obj>();
            for (Obj p : Store.byDistance(st.pcns, near)) if (p.s("category").equals(r.seg[0])) out.add(pcnRow(p, near));
            Obj body = Store.page(r, out, Obj.of("total", out.size()));
            body.put("brochure_url", st.base + "/files/pcn-category" + r.seg[0] + ".pdf");
            return Reply.json(200, body);
        }
        if (r.is(B, "pcn")) {
            List<Obj> set = Store.filter(st.pcns, r.p("term"));
            Obj body = Store.page(r, Store.places(set, near), Obj.of("total", set.size()));
            body.put("pcn_line_data", lines(st.pcns));
            return Reply.json(200, body);
        }
        if (r.is(B, "pcn/*")) {
            Obj p = Store.find(st.pcns, Req.num(r.seg[0], -1));
            if (p == null) return Reply.error(404, "Park connector not found.");
            int groups = 0, mustTries = 0, promotions = 0;
            for (Obj g : st.groups) if (g.i("pcn_id") == p.i("id")) groups++;
            for (Obj m : st.mustTries) if (m.i("place") == p.i("id")) mustTries++;
            for (Obj o : st.promotions) if (o.i("place") == p.i("id")) promotions++;
            List<Obj> aps = new ArrayList<Obj>();
            for (Obj a : st.accessPoints) if (a.i("pcn") == p.i("id")) aps.add(a);
            return Reply.ok("results", Obj.of("id", p.i("id"), "name", p.s("name"), "latitude", p.s("latitude"), "longitude", p.s("longitude"),
                    "distance", Store.dist(near, p), "pcn_interest_group_count", groups, "pcn_must_try_count", mustTries, "promotion_count", promotions,
                    "website_url", "https://www.example.com/pcn/" + p.i("id"), "brochure_url", p.s("brochure_url"), "images", p.l("images"),
                    "pcn_line_datas", lines(Arrays.asList(p)), "length", p.s("length"), "desc", p.s("desc"), "disabled_friendly", p.get("disabled_friendly"),
                    "disabled_friendly_description", p.s("disabled_friendly_description"), "location", p.s("location"), "notices", p.s("notices"),
                    "access_points", Store.places(aps, near)));
        }
        if (r.is(B, "pcn/*/links") || r.is(B, "pcn/links/*")) {
            Obj p = Store.find(st.pcns, Req.num(r.seg[0], -1));
            if (p == null) return Reply.error(404, "Park connector not found.");
            List<Obj> parks = new ArrayList<Obj>(), linked = new ArrayList<Obj>();
            for (int id : p.ints("parks")) parks.add(st.byId(id));
            for (Obj o : Store.byDistance(st.pcns, near)) {
                if (o == p) continue;
                for (int id : o.ints("parks")) if (p.ints("parks").contains(id) && !linked.contains(o)) linked.add(o);
            }
            List<Obj> pcnRows = new ArrayList<Obj>();
            for (Obj o : linked) pcnRows.add(pcnRow(o, near));
            return Reply.ok("park", Obj.of("results", Store.places(parks, near)), "park_connector", Obj.of("results", pcnRows));
        }
        return null;
    }

    private Obj pcnRow(Obj p, double[] near) {
        return Store.place(p, near).with("length", p.s("length")).with("brochure_url", p.s("brochure_url")).with("pcn_line_data", lines(Arrays.asList(p)));
    }

    /** Path lines as the map draws them: "x,y|x,y" in SVY21 metres (EPSG:3414), not latitude and longitude. */
    static List<Obj> lines(List<Obj> pcns) {
        List<Obj> out = new ArrayList<Obj>();
        for (Obj p : pcns) {
            StringBuilder b = new StringBuilder();
            for (Object pt : p.l("path")) {
                List<?> ll = (List<?>) pt;
                // Each point is converted with one fixed metres-per-degree scale on each axis,
                // unlike the SVY21 standard, which is a Transverse Mercator projection, so the x,y
                // values here drift from true SVY21 coordinates the farther a point lies from the
                // origin.
                double lat = ((Number) ll.get(0)).doubleValue(), lng = ((Number) ll.get(1)).doubleValue();
                // SVY21 false origin (28001.642 E, 38744.572 N at 1.366666 N, 103.833333 E); metres per degree near that latitude.
                double x = 28001.642 + (lng - 103.833333) * 111287.8, y = 38744.572 + (lat - 1.366666) * 110574.4;
                if (b.length() > 0) b.append('|');
                b.append(String.format(Locale.US, "%.2f,%.2f", x, y));
            }
            out.add(Obj.of("id", p.i("id"), "title", p.s("name"), "description", p.s("desc"), "color", p.s("color"), "type", p.s("category_name"), "points", b.toString()));
        }
        return out;
    }

    // ---- events

    private Reply events(Req r, double[] near) {
        if (r.is(B, "events/categories")) {
            List<Obj> out = new ArrayList<Obj>();
            for (Obj c : st.eventData.objs("categories")) out.add(Obj.of("id", c.s("id"), "name", c.s("name"), "icon_url", st.img("event_" + Store.slug(c.s("name")))));
            return Reply.ok("results", out);
        }
        if (r.is(B, "events/category/*") || r.is(B, "events/*") && r.seg[0].matches("\\d+") || r.is(B, "events")) {
            String cats = r.seg.length > 0 && !r.seg[0].equals("0") ? r.seg[0] : r.p("categories", r.p("category_id", "0"));
            List<Obj> set = eventsIn(cats, r.p("ParkName"), r.p("term"));
            if ("distance".equals(r.p("sort"))) set = Store.byDistance(set, near);
            List<Obj> rows = new ArrayList<Obj>();
            for (Obj e : set) rows.add(eventRow(e, near));
            Obj body = Store.page(r, rows, Obj.of("total", String.valueOf(rows.size())));
            return Reply.json(200, body);
        }
        if (r.is(B, "events/upcoming")) {
            List<Obj> set = eventsIn(r.p("category_id", r.p("categories", "0")), r.p("ParkName"), r.p("term"));
            Calendar c = Calendar.getInstance();
            String today = Store.day(c);
            c.add(Calendar.DAY_OF_MONTH, 1);
            String tomorrow = Store.day(c);
            String saturday = Store.day(Store.dayOf("sat"));
            Calendar sun = Store.dayOf("sat");
            sun.add(Calendar.DAY_OF_MONTH, 1);
            String sunday = Store.day(sun);
            List<Obj> t0 = new ArrayList<Obj>(), t1 = new ArrayList<Obj>(), we = new ArrayList<Obj>(), later = new ArrayList<Obj>();
            for (Obj e : set) {
                String d = e.s("start_date").substring(0, 10);
                Obj row = eventRow(e, near);
                if (d.compareTo(today) <= 0) t0.add(row);
                else if (d.equals(tomorrow)) t1.add(row);
                else if (d.equals(saturday) || d.equals(sunday)) we.add(row);
                else later.add(row);
            }
            return Reply.ok("total", set.size(), "results", Obj.of("today", t0, "tomorrow", t1, "weekend", we, "upcoming", later));
        }
        if (r.is(B, "events/details/*")) {
            Obj e = Store.find(st.events, Req.num(r.seg[0], -1));
            if (e == null) return Reply.error(404, "Event not found.");
            return Reply.ok("results", Obj.of("id", e.s("id"), "name", e.s("name"), "description", e.s("description"), "image", e.s("image"),
                    "venue", e.s("venue"), "park_name", e.s("park_name"), "park_id", e.i("park"), "latitude", e.d("latitude"), "longitude", e.d("longitude"),
                    "email", e.s("email"), "Phone Number", e.s("phone"), "registration_url", e.s("registration_url"), "source", e.s("source"),
                    "event_time", e.s("event_time"), "from_date", e.s("start_date"), "to_date", e.s("end_date"), "website_url", "https://events.example.com/" + e.i("id"),
                    "distance", Store.dist(near, e), "category_name", e.s("category_name"), "capacity", e.s("capacity")));
        }
        if (r.is(B, "events/*/join") || r.is(B, "events/*/going") || r.is(B, "events/*/ungoing") || r.is(B, "events/*/inviteFriends")) {
            Obj e = Store.find(st.events, Req.num(r.seg[0], -1));
            if (e == null) return Reply.error(404, "Event not found.");
            Obj u = st.me(r);
            String action = r.path.substring(r.path.lastIndexOf('/') + 1);
            if (action.equals("join")) {
                List<Obj> going = new ArrayList<Obj>(), maybe = new ArrayList<Obj>();
                String mine = "-1";
                if (st.attendance.containsKey(e.i("id"))) {
                    for (java.util.Map.Entry<Integer, String> a : st.attendance.get(e.i("id")).entrySet()) {
                        Obj who = st.user(String.valueOf(a.getKey()));
                        Obj row = Obj.of("id", who.i("id"), "first_name", who.s("first_name"), "photo", who.s("photo_url"));
                        (a.getValue().equals("0") ? going : maybe).add(row);
                        if (u != null && a.getKey() == u.i("id")) mine = a.getValue();
                    }
                }
                return Reply.ok("my_status", mine, "results", Obj.of("going", going, "maybe", maybe));
            }
            if (u == null) return Reply.error(401, "Please sign in.");
            if (action.equals("inviteFriends")) {
                for (String id : r.p("friends", "").split("\\s*,\\s*")) {
                    Obj f = st.user(id);
                    if (f != null && st.areFriends(u.i("id"), f.i("id"))) {
                        st.notify(f, u, u.s("first_name") + " invited you to " + e.s("name") + ".", "Event", e.s("id"), u.s("first_name"));
                    }
                }
                return Reply.ok("results", true);
            }
            if (action.equals("ungoing")) {
                st.attend(e.i("id"), u.i("id"), null);
                return Reply.ok("results", true);
            }
            String status = "1".equals(r.p("going_or_maybe")) ? "1" : "0";
            st.attend(e.i("id"), u.i("id"), status);
            if (status.equals("0")) st.feed(u, u.s("first_name") + " is going to " + e.s("name") + ".", "Event Going", "Event", e.s("id"));
            return Reply.ok("results", true);
        }
        return null;
    }

    /** Events not over before today, in start order, of the given categories ("0" = all, or a list like "3,7"), at a park or connector, matching a term. */
    private List<Obj> eventsIn(String categories, String parkName, String term) {
        List<String> cats = Arrays.asList(categories.split("\\s*,\\s*"));
        List<Obj> out = new ArrayList<Obj>();
        for (Obj e : Store.filter(upcoming(), term)) {
            if (!cats.contains("0") && !cats.contains(e.s("category"))) continue;
            if (parkName != null && !parkName.isEmpty() && !parkName.equalsIgnoreCase(e.s("park_name")) && !pcnHasPark(parkName, e.i("park"))) continue;
            out.add(e);
        }
        return out;
    }

    private boolean pcnHasPark(String pcnName, int park) {
        for (Obj p : st.pcns) if (p.s("name").equalsIgnoreCase(pcnName) && p.ints("parks").contains(park)) return true;
        return false;
    }

    /** Events ending today or later. */
    private List<Obj> upcoming() {
        String today = Store.now().substring(0, 10);
        List<Obj> out = new ArrayList<Obj>();
        for (Obj e : st.events) if (e.s("end_date").substring(0, 10).compareTo(today) >= 0) out.add(e);
        Collections.sort(out, new Comparator<Obj>() {
            public int compare(Obj a, Obj b) {
                return a.s("start_date").compareTo(b.s("start_date"));
            }
        });
        return out;
    }

    private static Obj eventRow(Obj e, double[] near) {
        String start = e.s("start_date");
        return Store.place(e, near).with("venue", e.s("venue")).with("category_name", e.s("category_name")).with("category_id", e.s("category"))
                .with("start_date", start.substring(0, 10)).with("end_date", e.s("end_date")).with("date_value", Integer.parseInt(start.substring(0, 10).replace("-", "")))
                .with("capacity", e.s("capacity")).with("park_name", e.s("park_name"));
    }

    // ---- mobile trails

    private Reply trails(Req r, double[] near) {
        if (r.is(B, "trails")) {
            List<Obj> set = new ArrayList<Obj>();
            for (Obj t : Store.filter(st.trails, r.p("term"))) {
                if (r.p("park") == null || r.p("park").equalsIgnoreCase(t.s("parent_name"))) set.add(t);
            }
            return Store.paged(r, Store.places(set, near));
        }
        if (r.is(B, "trails/*")) {
            Obj t = Store.find(st.trails, Req.num(r.seg[0], -1));
            if (t == null) return Reply.error(404, "Trail not found.");
            return Reply.ok("results", Obj.of("id", t.i("id"), "name", t.s("name"), "park_name", t.s("parent_name"), "desc", t.s("desc"),
                    "location", t.s("location"), "number_of_trail_point", t.l("points").size(), "latitude", t.s("latitude"), "longitude", t.s("longitude"),
                    "brochure_url", t.s("brochure_url"), "images", t.l("images"), "distance", Store.dist(near, t), "has_audio", t.b("has_audio")));
        }
        if (r.is(B, "trails/images/*") || r.is(B, "trails/points/*")) {
            Obj t = Store.find(st.trails, Req.num(r.seg[0], -1));
            if (t == null) return Reply.error(404, "Trail not found.");
            List<Obj> out = new ArrayList<Obj>();
            if (r.path.contains("/images/")) {
                out.add(Obj.of("images", t.l("images")));
                for (Obj p : t.objs("points")) out.add(Obj.of("images", p.l("images")));
            } else {
                for (Obj p : t.objs("points")) out.add(Store.place(p, near));
            }
            return Reply.ok("total", out.size(), "results", out);
        }
        if (r.is(B, "trail-points/*")) {
            Obj p = Store.find(st.points, Req.num(r.seg[0], -1));
            if (p == null) return Reply.error(404, "Trail point not found.");
            return Reply.ok("results", Obj.of("id", p.i("id"), "name", p.s("name"), "location", p.s("parent_name"), "latitude", p.s("latitude"),
                    "longitude", p.s("longitude"), "desc", p.s("desc"), "website_url", p.s("website_url"), "images", p.l("images"), "has_audio", p.b("has_audio")));
        }
        if (r.is(B, "objects/*")) {
            for (Obj t : st.trails) if (t.s("object_id").equals(r.seg[0])) return Reply.ok("mobile_trail_id", t.s("id"));
            return Reply.error(404, "This code belongs to no trail.");
        }
        return null;
    }

    // ---- heritage trees, locations, places, POIs, social

    private Reply lookups(Req r, double[] near) {
        if (r.is(B, "heritage-trees/categories")) {
            List<Obj> out = new ArrayList<Obj>();
            for (Obj s : st.places.objs("tree_species")) {
                int count = 0;
                for (Obj t : st.trees) if (t.s("species").equals(s.s("id"))) count++;
                out.add(Obj.of("id", s.s("id"), "name", s.s("name"), "common_name", s.s("common_name"), "icon_url", st.img("species" + s.s("id")), "count", count));
            }
            return Store.paged(r, out);
        }
        if (r.path.startsWith(B + "/locations")) {
            String term = r.p("term", "");
            List<Obj> set = "1".equals(r.p("is_musttry")) ? join(st.parks, st.pcns, st.pois, st.points) : join(st.parks, st.pcns, st.pois, st.points, st.trees, st.accessPoints);
            return Store.paged(r, Store.places(term.equalsIgnoreCase("nparks") ? set : Store.filter(set, term), near));
        }
        if (r.is(B, "places/search") || r.is(B, "places/tagged")) {
            List<Obj> set = new ArrayList<Obj>();
            for (Obj o : Store.filter(join(st.parks, st.pcns, st.trails, st.pois, st.trees, st.accessPoints), r.p("term"))) {
                if (r.p("main_tag_word") == null || r.p("main_tag_word").equalsIgnoreCase(o.s("main_tag_word"))) set.add(o);
            }
            return Store.paged(r, Store.places(set, near));
        }
        if (r.is(B, "pois")) {
            List<Obj> set = new ArrayList<Obj>();
            for (Obj o : Store.filter(st.pois, r.p("term"))) if (r.p("park") == null || r.p("park").equalsIgnoreCase(o.s("parent_name"))) set.add(o);
            return Store.paged(r, Store.places(set, near));
        }
        if (r.is(B, "pois/*")) return location(st.byId(Req.num(r.seg[0], -1)), near);
        if (r.is(B, "social/facebook-feed")) {
            List<Obj> out = new ArrayList<Obj>();
            for (Obj f : st.misc.objs("facebook_feed")) out.add(Obj.of("title", f.s("title"), "message", f.s("message"), "action", f.s("action"), "picture", st.img("fb" + out.size())));
            return Reply.ok("results", out);
        }
        return null;
    }

    /** The search the debug screen runs against its own host: parks near a point matching a term. */
    Reply nearbyParks(Req r) {
        List<Obj> set = Store.filter(st.parks, r.p("term"));
        Obj body = Store.page(r, Store.places(set, r.near()), Obj.of("total", set.size()));
        body.put("message", set.size() + " parks found.");
        return Reply.json(200, body);
    }
}
