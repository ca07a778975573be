// Stand-in backend for the app's server: interest groups and their comments, must-tries and reviews, promotions, rewards and redeeming.
package com.obnomex.stubs.backend;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

final class CommunityApi {

    static final String B = BackendServer.API;
    private final Store st;

    CommunityApi(Store st) {
        this.st = st;
    }

    Reply handle(Req r) {
        double[] near = r.near();
        Reply x = groups(r, near);
        if (x == null) x = mustTries(r, near);
        if (x == null) x = offers(r, near);
        return x;
    }

    /** A group as a place: at its park or connector, or where it was created. */
    static Obj groupPlace(Store st, Obj g) {
        Obj at = g.get("park_id") != null ? st.byId(g.i("park_id")) : g.get("pcn_id") != null ? st.byId(g.i("pcn_id")) : null;
        Obj p = Obj.of("id", g.i("id"), "name", g.s("name"), "latitude", at == null ? g.d("latitude") : at.d("latitude"),
                "longitude", at == null ? g.d("longitude") : at.d("longitude"), "image", g.s("image"), "type", 7,
                "parent_name", at == null ? g.s("venue") : at.s("name"), "category_name", category(st, g), "tag_word", g.s("interest_keywords"));
        return p;
    }

    private static String category(Store st, Obj g) {
        Obj c = Store.find(st.groupData.objs("categories"), g.i("category_id"));
        return c == null ? null : c.s("name");
    }

    private Obj summary(Obj g, double[] near) {
        Obj p = groupPlace(st, g);
        Obj row = Store.place(p, near).with("date", g.s("date")).with("member_count", g.l("members").size()).with("category_name", p.s("category_name"))
                .with("code", g.s("date")).with("created_at", g.s("created_at"));
        row.put(g.get("pcn_id") != null ? "pcn_name" : "park_name", p.s("parent_name"));
        return row;
    }

    private Reply groupList(Req r, List<Obj> set, double[] near) {
        List<Obj> sorted = new ArrayList<Obj>();
        for (Obj g : set) sorted.add(groupPlace(st, g).with("group", g));
        List<Obj> out = new ArrayList<Obj>();
        for (Obj p : Store.byDistance(sorted, near)) out.add(summary(p.o("group"), near));
        return Store.paged(r, out);
    }

    private Reply groups(Req r, double[] near) {
        Obj me = st.me(r);
        if (r.is(B, "groups")) {
            List<Obj> set = new ArrayList<Obj>();
            for (Obj g : st.groups) {
                if (r.n("parkid", 0) > 0 && g.i("park_id") != r.n("parkid", 0)) continue;
                if (r.n("pcnid", 0) > 0 && g.i("pcn_id") != r.n("pcnid", 0)) continue;
                if (r.n("category", 0) > 0 && g.i("category_id") != r.n("category", 0)) continue;
                if (Store.matches(groupPlace(st, g), r.p("term"))) set.add(g);
            }
            return groupList(r, set, near);
        }
        if (r.is(B, "groups/today")) {
            List<Obj> set = new ArrayList<Obj>();
            for (Obj g : st.groups) if (g.s("date").equals(Store.now().substring(0, 10))) set.add(g);
            return groupList(r, set, near);
        }
        if (r.is(B, "groups/mine")) {
            Obj u = st.user(r.p("account"));
            if (u == null) u = me;
            if (u == null) return Reply.error(401, "Please sign in.");
            List<Obj> set = new ArrayList<Obj>();
            for (Obj g : st.groups) if (g.ints("members").contains(u.i("id"))) set.add(g);
            return groupList(r, set, near);
        }
        if (r.is(B, "groups/categories")) return Reply.ok("results", st.groupData.l("categories"));
        if (r.is(B, "groups/requests/count") || r.is(B, "groups/requests")) {
            if (me == null) return Reply.error(401, "Please sign in.");
            List<Obj> out = new ArrayList<Obj>();
            for (Obj q : st.groupRequests) {
                Obj g = Store.find(st.groups, q.i("group"));
                boolean invite = q.b("invite");
                if (invite ? q.i("user") == me.i("id") : g.i("owner_id") == me.i("id")) {
                    Obj other = st.user(invite ? g.s("owner_id") : q.s("user"));
                    out.add(Obj.of("id", q.i("id"), "interest_name", g.s("name"), "interest_owner", Obj.of("first_name", other.s("first_name"), "id", other.i("id")),
                            "type", invite ? "invite" : "join"));
                }
            }
            return r.path.endsWith("count") ? Reply.ok("total", out.size()) : Reply.ok("total", out.size(), "results", out);
        }
        if (r.is(B, "groups/requests/*/accept") || r.is(B, "groups/requests/*/decline")) {
            Obj q = Store.find(st.groupRequests, Req.num(r.seg[0], -1));
            if (q == null) return Reply.error(404, "This request no longer exists.");
            Obj g = Store.find(st.groups, q.i("group"));
            if (me == null || me.i("id") != (q.b("invite") ? q.i("user") : g.i("owner_id"))) return Reply.error(403, "This request is not yours to answer.");
            st.groupRequests.remove(q);
            if (r.path.endsWith("accept")) addMember(g, st.user(q.s("user")));
            return Reply.ok("message", r.path.endsWith("accept") ? "Request accepted." : "Request declined.", "results", true);
        }
        if (r.is(B, "groups/create")) {
            Obj u = st.user(r.p("user_id"));
            if (u == null) u = me;
            if (u == null) return Reply.error(401, "Please sign in.");
            Obj g = Obj.of("id", st.newId(), "owner_id", u.i("id"), "members", new ArrayList<Object>(), "created_at", Store.now());
            Reply bad = editGroup(r, g);
            if (bad != null) return bad;
            g.l("members").add(u.i("id"));
            st.groups.add(g);
            st.feed(u, u.s("first_name") + " created the group " + g.s("name") + ".", "New Interest Group", "Interest Group", g.s("id"));
            return Reply.ok("message", "Your group is created.", "results", Obj.of("id", g.i("id")));
        }
        if (r.is(B, "groups/comments/*")) {
            List<Obj> out = new ArrayList<Obj>();
            for (Obj c : st.comments) {
                if (c.i("group") != Req.num(r.seg[0], -1)) continue;
                Obj by = st.user(c.s("user"));
                out.add(0, Obj.of("id", c.i("id"), "desc", c.s("desc"), "created_at", c.s("created_at"), "first_name", by.s("first_name"),
                        "user_id", by.s("id"), "photo", c.get("photo") == null ? null : Obj.of("o", c.s("photo"), "s", c.s("photo"))));
            }
            return Store.paged(r, out);
        }
        if (r.is(B, "comments/*/report") || r.is(B, "comments/*/delete")) {
            Obj c = Store.find(st.comments, Req.num(r.seg[0], -1));
            if (c == null) return Reply.error(404, "Comment not found.");
            if (r.path.endsWith("report")) {
                st.reports.add(Obj.of("kind", "comment", "id", c.i("id"), "by", me == null ? null : me.i("id"), "at", Store.now()));
                return Reply.ok("message", "Thank you. We will look into it.", "results", true);
            }
            Obj g = Store.find(st.groups, c.i("group"));
            if (me == null || me.i("id") != c.i("user") && me.i("id") != g.i("owner_id")) return Reply.error(403, "You can only delete your own comments.");
            st.comments.remove(c);
            return Reply.ok("results", true);
        }
        if (r.is(B, "groups/images/*") || r.is(B, "groups/photos/*") || r.is(B, "groups/edit/*") || r.is(B, "groups/invitees/*")) {
            String kind = r.path.split("/")[r.path.split("/").length - 2];
            if (kind.equals("invitees")) {
                Obj u = st.user(r.seg[0]);
                if (u == null) return Reply.error(404, "User not found.");
                List<Obj> out = new ArrayList<Obj>();
                for (Obj f : st.friendsOf(u.i("id"))) out.add(Obj.of("id", f.i("id"), "name", f.s("first_name"), "first_name", f.s("first_name"), "photo", f.s("photo_url")));
                return Reply.ok("results", out);
            }
            Obj g = Store.find(st.groups, Req.num(r.seg[0], -1));
            if (g == null) return Reply.error(404, "Group not found.");
            if (kind.equals("images")) {
                List<Obj> images = new ArrayList<Obj>();
                for (Object url : g.l("images")) images.add(Obj.of("url", url));
                return Reply.ok("results", Obj.of("images", images));
            }
            if (me == null) return Reply.error(401, "Please sign in.");
            if (kind.equals("photos")) {
                if (!g.ints("members").contains(me.i("id"))) return Reply.error(403, "Only members can add photos.");
                // BackendServer.storeAll keeps the photos in memory, whether they come as form
                // parts or as a raw image body. A reset or stop loses them.
                List<String> urls = BackendServer.storeAll(st, r);
                if (urls.isEmpty()) return Reply.error(400, "No photo was sent.");
                g.l("images").addAll(urls);
                tellMembers(g, me, me.s("first_name") + " added a photo to " + g.s("name") + ".", "Interest Group New Photo");
                return Reply.ok("results", Obj.of("images", urls));
            }
            if (g.i("owner_id") != me.i("id")) return Reply.error(403, "Only the organiser can edit the group.");
            Reply bad = editGroup(r, g);
            if (bad != null) return bad;
            tellMembers(g, me, g.s("name") + " was updated.", "Interest Group Updated");
            return Reply.ok("message", "The group is saved.", "results", true);
        }
        if (r.is(B, "groups/*")) {
            Obj g = Store.find(st.groups, Req.num(r.seg[0], -1));
            if (g == null) return Reply.error(404, "Group not found.");
            Obj owner = st.user(g.s("owner_id")), place = groupPlace(st, g);
            List<Obj> members = new ArrayList<Obj>();
            for (int id : g.ints("members")) {
                Obj m = st.user(String.valueOf(id));
                members.add(Obj.of("user_id", m.s("id"), "account_id", m.s("id"), "first_name", m.s("first_name"), "photo", m.s("photo_url")));
            }
            Obj res = Obj.of("id", g.i("id"), "name", g.s("name"), "desc", g.s("desc"), "first_name", owner.s("first_name"), "owner_id", owner.s("id"),
                    "notes", g.s("notes"), "privacy", g.i("privacy"), "category_name", category(st, g), "category_id", g.i("category_id"),
                    "venue", g.s("venue"), "date", g.s("date"), "time", g.s("time"), "interest_keywords", g.s("interest_keywords"), "image", g.s("image"),
                    "latitude", place.d("latitude"), "longitude", place.d("longitude"), "member", members);
            if (g.get("park_id") != null) res.with("park_id", g.i("park_id")).put("park_name", place.s("parent_name"));
            if (g.get("pcn_id") != null) res.with("pcn_id", g.i("pcn_id")).put("pcn_name", place.s("parent_name"));
            return Reply.ok("results", res);
        }
        if (r.is(B, "groups/*/*") || r.is(B, "groups/*/*/*")) {
            Obj g = Store.find(st.groups, Req.num(r.seg[0], -1));
            if (g == null) return Reply.error(404, "Group not found.");
            if (me == null) return Reply.error(401, "Please sign in.");
            String action = r.path.split("/")[B.split("/").length + 2];
            boolean member = g.ints("members").contains(me.i("id")), owner = g.i("owner_id") == me.i("id");
            if (action.equals("join")) {
                if (member) return Reply.error(400, "You are already a member.");
                // The app takes a 200 to join as membership, of a private group too; a request of the caller's is settled by it.
                for (Iterator<Obj> it = st.groupRequests.iterator(); it.hasNext(); ) {
                    Obj q = it.next();
                    if (q.i("group") == g.i("id") && q.i("user") == me.i("id")) it.remove();
                }
                addMember(g, me);
                return Reply.ok("message", "You joined " + g.s("name") + ".");
            }
            if (action.equals("leave")) {
                if (!member) return Reply.error(400, "You are not a member.");
                if (owner) return Reply.error(400, "Hand the group to another member before leaving.");
                g.l("members").remove(g.ints("members").indexOf(me.i("id")));
                return Reply.ok("message", "You left " + g.s("name") + ".");
            }
            if (action.equals("comments")) {
                if (!member) return Reply.error(403, "Only members can comment.");
                if (r.p("desc", "").isEmpty()) return Reply.error(400, "The comment is empty.");
                st.comments.add(Obj.of("id", st.newId(), "group", g.i("id"), "user", me.i("id"), "desc", r.p("desc"), "created_at", Store.now()));
                return Reply.ok("results", true);
            }
            if (action.equals("invite")) {
                Obj who = st.user(r.seg[r.seg.length - 1]);
                if (who == null) return Reply.error(404, "User not found.");
                if (g.ints("members").contains(who.i("id"))) return Reply.error(400, who.s("first_name") + " is already a member.");
                st.groupRequests.add(Obj.of("id", st.newId(), "group", g.i("id"), "user", who.i("id"), "invite", true));
                st.notify(who, me, me.s("first_name") + " invited you to " + g.s("name") + ".", "Interest Group", g.s("id"), me.s("first_name"));
                return Reply.ok("message", "Invitation sent.", "results", true);
            }
            if (!owner) return Reply.error(403, "Only the organiser can do this.");
            if (action.equals("transfer")) {
                Obj who = st.user(r.seg[r.seg.length - 1]);
                if (who == null || !g.ints("members").contains(who.i("id"))) return Reply.error(400, "The new organiser must be a member.");
                g.put("owner_id", who.i("id"));
                st.notify(who, me, me.s("first_name") + " made you the organiser of " + g.s("name") + ".", "Interest Group", g.s("id"), me.s("first_name"));
                return Reply.ok("message", who.s("first_name") + " is now the organiser.", "results", true);
            }
            if (action.equals("delete")) {
                st.groups.remove(g);
                for (Iterator<Obj> it = st.groupRequests.iterator(); it.hasNext(); ) if (it.next().i("group") == g.i("id")) it.remove();
                return Reply.ok("message", g.s("name") + " was deleted.", "results", true);
            }
        }
        return null;
    }

    /** Sets the group fields sent by the create and edit screens; returns an error reply or null. */
    private Reply editGroup(Req r, Obj g) {
        if (r.p("name") != null && !r.p("name").isEmpty()) g.put("name", r.p("name"));
        if (g.s("name") == null) return Reply.error(400, "Please give the group a name.");
        if (r.p("desc") != null) g.put("desc", r.p("desc"));
        if (r.p("category_id") != null) g.put("category_id", r.n("category_id", 0));
        if (Store.find(st.groupData.objs("categories"), g.i("category_id")) == null) return Reply.error(400, "Please pick a category.");
        if (r.p("park_id") != null && r.n("park_id", 0) > 0) g.with("park_id", r.n("park_id", 0)).remove("pcn_id");
        else if (r.p("pcn_id") != null && r.n("pcn_id", 0) > 0) g.with("pcn_id", r.n("pcn_id", 0)).remove("park_id");
        if (g.get("park_id") == null && g.get("pcn_id") == null) return Reply.error(400, "Please pick a park or a park connector.");
        for (String k : new String[]{"privacy", "latitude", "longitude"}) if (r.p(k) != null) g.put(k, Double.valueOf(r.p(k, "0")));
        g.put("privacy", g.i("privacy"));
        for (String k : new String[]{"venue", "date", "time", "notes", "interest_keywords"}) if (r.p(k) != null) g.put(k, r.p(k));
        if (g.get("date") == null) g.put("date", Store.now().substring(0, 10));
        if (r.files.containsKey("image")) g.put("image", BackendServer.store(st, r.files.get("image")));
        if (g.get("image") == null) g.put("image", st.img("group" + g.i("id")));
        return null;
    }

    private void addMember(Obj g, Obj u) {
        if (g.ints("members").contains(u.i("id"))) return;
        g.l("members").add(u.i("id"));
        tellMembers(g, u, u.s("first_name") + " joined " + g.s("name") + ".", "Interest Group New Member");
    }

    private void tellMembers(Obj g, Obj by, String text, String category) {
        for (int id : g.ints("members")) if (id != by.i("id")) st.notify(st.user(String.valueOf(id)), by, text, category, g.s("id"), by.s("first_name"));
    }

    // ---- must-tries

    private Obj venue(Obj m, double[] near) {
        return Store.place(m, near).with("title", m.s("title")).with("place_name", m.s("place_name")).with("agree_count", m.l("likes").size())
                .with("park_pcn_name", m.s("park_pcn_name"));
    }

    private Reply mustTries(Req r, double[] near) {
        Obj me = st.me(r);
        if (r.is(B, "musttries") || r.is(B, "musttries/sponsored")) {
            boolean sponsored = r.path.endsWith("sponsored");
            Obj author = "1".equals(r.p("isFromUser")) ? st.user(r.p("user_id")) : null;
            List<Obj> set = new ArrayList<Obj>();
            for (Obj m : Store.filter(st.mustTries, r.p("term"))) {
                if (author != null ? m.i("user") != author.i("id") : m.b("sponsored") != sponsored) continue;
                String at = r.p("park", r.p("pcn"));
                if (at != null && !at.equalsIgnoreCase(m.s("park_pcn_name")) && !at.equalsIgnoreCase(m.s("place_name"))) continue;
                set.add(m);
            }
            List<Obj> out = new ArrayList<Obj>();
            for (Obj m : Store.byDistance(set, near)) out.add(venue(m, near));
            return Store.paged(r, out);
        }
        if (r.is(B, "musttries/submit")) {
            if (me == null) return Reply.error(401, "Please sign in to share a must-try.");
            Obj place = st.byId(r.n("location_id", -1));
            if (place == null) return Reply.error(400, "Please pick a location.");
            if (r.p("title", "").isEmpty()) return Reply.error(400, "Please give it a title.");
            if (!r.files.containsKey("photo")) return Reply.error(400, "Please add a photo.");
            Obj m = Obj.of("id", st.newId(), "title", r.p("title"), "description", r.p("description", ""), "place", place.i("id"), "user", me.i("id"),
                    "likes", new ArrayList<Object>(), "created_at", Store.now(), "image", BackendServer.store(st, r.files.get("photo")));
            m.put("images", new ArrayList<Object>(java.util.Collections.singletonList(m.s("image"))));
            st.placeMustTry(m);
            st.mustTries.add(m);
            me.put("point", me.i("point") + 20);
            st.feed(me, me.s("first_name") + " shared a new must try: " + m.s("title") + ".", "New Must Try", "Must Try", m.s("id"));
            Obj badge = st.award(me, "Trendsetter");
            return Reply.ok("message", "Thank you for sharing.", "results", Obj.of("id", m.i("id"), "badge", badge == null ? "" : "You earned the " + badge.s("name") + " badge!"));
        }
        if (!r.path.startsWith(B + "/musttries/")) return null;
        Obj m = Store.find(st.mustTries, Req.num(r.path.split("/")[B.split("/").length + 1], -1));
        if (m == null) return Reply.error(404, "Must-try not found.");
        if (r.is(B, "musttries/*")) {
            Obj place = st.byId(m.i("place")), by = st.user(m.s("user"));
            int type = place.i("type") == 1 ? 1 : place.i("type") == 2 ? 2 : place.i("type") == 3 ? 3 : place.get("trail") != null ? 4 : 5;
            return Reply.ok("results", Obj.of("id", m.i("id"), "title", m.s("title"), "description", m.s("description"), "place_name", m.s("place_name"),
                    "object_id", place.i("id"), "park_pcn_name", m.s("park_pcn_name"), "latitude", m.s("latitude"), "longitude", m.s("longitude"),
                    "account_name", by == null ? null : by.s("first_name"), "photo", Obj.of("b", m.s("image"), "o", m.s("image")),
                    "vote", me != null && m.ints("likes").contains(me.i("id")) ? "1" : null, "agree_count", m.l("likes").size(), "type", type,
                    "account_photo", Obj.of("s", by == null ? null : by.s("photo_url")), "distance", Store.dist(near, m), "created_at", m.s("created_at")));
        }
        if (r.is(B, "musttries/*/reviews")) {
            if (r.method.equals("POST")) {
                if (me == null) return Reply.error(401, "Please sign in to write a review.");
                if (r.p("comment", "").isEmpty()) return Reply.error(400, "The review is empty.");
                st.reviews.add(Obj.of("id", st.newId(), "musttry", m.i("id"), "user", me.i("id"), "comment", r.p("comment"), "created_at", Store.now()));
                me.put("point", me.i("point") + 5);
                st.award(me, "Critic");
                Obj author = st.user(m.s("user"));
                if (author != null && author != me) st.notify(author, me, me.s("first_name") + " reviewed " + m.s("title") + ".", "Must Try", m.s("id"), me.s("first_name"));
                return Reply.ok("message", "Thank you for the review.", "results", true);
            }
            List<Obj> out = new ArrayList<Obj>();
            for (Obj c : st.reviews) {
                if (c.i("musttry") != m.i("id")) continue;
                Obj by = st.user(c.s("user"));
                out.add(0, Obj.of("id", c.i("id"), "comment", c.s("comment"), "first_name", by.s("first_name"), "created_at", c.s("created_at"),
                        "user_id", by.s("id"), "photo", by.s("photo_url")));
            }
            return Store.paged(r, out);
        }
        if (r.is(B, "musttries/*/reviews/*/report")) {
            Obj c = Store.find(st.reviews, Req.num(r.seg[1], -1));
            if (c == null || c.i("musttry") != m.i("id")) return Reply.error(404, "Review not found.");
            st.reports.add(Obj.of("kind", "review", "id", c.i("id"), "subject", r.p("subject"), "message", r.p("message"), "device_id", r.p("device_id"), "at", Store.now()));
            return Reply.ok("message", "Thank you. We will look into it.", "results", true);
        }
        if (r.is(B, "musttries/*/like") || r.is(B, "musttries/*/unlike")) {
            if (me == null) return Reply.error(401, "Please sign in.");
            boolean liked = m.ints("likes").contains(me.i("id"));
            if (r.path.endsWith("/like")) {
                if (liked) return Reply.error(400, "You like this already.");
                m.l("likes").add(me.i("id"));
            } else {
                if (!liked) return Reply.error(400, "You have not liked this.");
                m.l("likes").remove(m.ints("likes").indexOf(me.i("id")));
            }
            return Reply.ok("results", Obj.of("agree_count", m.l("likes").size()));
        }
        return null;
    }

    // ---- promotions and rewards

    private Obj campaign(Obj p, double[] near) {
        return Obj.of("id", p.i("id"), "main_text", p.s("main_text"), "sub_text", p.s("sub_text"), "image", p.s("image"), "distance", Store.dist(near, p),
                "days_left", p.s("days_left"), "views", p.i("views"), "details", p.s("details"), "start_date", p.s("start_date"), "end_date", p.s("end_date"),
                "latitude", p.d("latitude"), "longitude", p.d("longitude"), "name", p.s("main_text"), "type", 0);
    }

    /** Promotion details; also served to the nearby-promotions host. */
    Reply promotion(Req r, int id) {
        Obj p = Store.find(st.promotions, id);
        if (p == null) return Reply.error(404, "Promotion not found.");
        // Each request for the details adds one to the promotion's in-memory view count.
        p.put("views", p.i("views") + 1);
        Obj me = st.me(r), place = st.byId(p.i("place"));
        int redeemed = 0;
        for (Obj x : st.promotionRedemptions) if (me != null && x.i("user") == me.i("id") && x.i("promotion") == id) redeemed = 1;
        return Reply.ok("results", campaign(p, r.near()).with("terms", p.s("terms")).with("phone_no", p.s("phone_no")).with("email", p.s("email"))
                .with("website", p.s("website")).with("redeem_url", p.s("redeem_url")).with("user_redeem_status", redeemed).with("campaign_id", p.s("campaign_id"))
                .with("places", java.util.Arrays.asList(Obj.of("place_id", place.i("id"), "place_name", place.s("name"), "latitude", place.d("latitude"),
                        "longitude", place.d("longitude")))));
    }

    /** Promotions running today, nearest first, at a park or connector ("park"/"pcn" filter) and matching a term; also served to the nearby-promotions host. */
    Reply promotions(Req r, double[] near) {
        List<Obj> set = new ArrayList<Obj>();
        String today = Store.now().substring(0, 10);
        for (Obj p : Store.byDistance(st.promotions, near)) {
            if (p.s("start_date").substring(0, 10).compareTo(today) > 0 || p.s("end_date").substring(0, 10).compareTo(today) < 0) continue;
            String at = r.p("park", r.p("pcn"));
            Obj place = st.byId(p.i("place"));
            if (at != null && !at.equalsIgnoreCase(place.s("name")) && !at.equalsIgnoreCase(place.s("parent_name"))) continue;
            String t = r.p("term", "").toLowerCase(Locale.US);
            if (p.s("main_text").toLowerCase(Locale.US).contains(t) || p.s("sub_text").toLowerCase(Locale.US).contains(t)) set.add(campaign(p, near));
        }
        return Store.paged(r, set);
    }

    private Reply offers(Req r, double[] near) {
        Obj me = st.me(r);
        if (r.is(B, "promotions")) return promotions(r, near);
        if (r.is(B, "promotions/*")) return promotion(r, Req.num(r.seg[0], -1));
        if (r.is(B, "redeem/promotion") || r.is(B, "redeem")) {
            if (me == null) return Reply.error(401, "Please sign in to redeem.");
            Obj p = Store.find(st.promotions, r.n("promotion_id", -1));
            if (p == null) return Reply.error(404, "Promotion not found.");
            for (Obj x : st.promotionRedemptions) if (x.i("user") == me.i("id") && x.i("promotion") == p.i("id")) return Reply.error(400, "You have redeemed this already.");
            // Redeeming a promotion only records it in memory and hands back the seeded
            // redeem_url. Nothing is sent to the promoter.
            st.promotionRedemptions.add(Obj.of("user", me.i("id"), "promotion", p.i("id"), "campaign_id", r.p("campaign_id"), "near", r.p("near"), "at", Store.now()));
            return Reply.ok("message", "Redeemed.", "results", Obj.of("redeem_url", p.s("redeem_url")));
        }
        if (r.is(B, "redeem/reward/*") || r.is(B, "redeem/*")) {
            Obj u = st.user(r.seg[0]);
            if (u == null) return Reply.error(401, "Please sign in to redeem.");
            Obj reward = Store.find(st.rewards, r.n("i", -1));
            if (reward == null) return Reply.error(404, "Reward not found.");
            if (u.i("point") < reward.i("points")) return Reply.error(400, "You need " + reward.i("points") + " points for this reward.");
            u.put("point", u.i("point") - reward.i("points"));
            // The voucher id is made here from the number of stored redemptions, so with three
            // already stored the next is V-0004. No outside voucher system is asked.
            Obj x = st.redeem(u.i("id"), reward.i("id"), String.format(Locale.US, "V-%04d", st.redemptions.size() + 1), null);
            return Reply.ok("message", "Redeemed. Your voucher is " + x.s("voucher_id") + ".", "results", Obj.of("voucher_id", x.s("voucher_id"), "point", u.i("point")));
        }
        if (r.is(B, "rewards")) {
            String type = r.p("type");
            if (type == null) {
                // With near (the feed tab), nearest the place where each is offered first.
                List<Obj> out = new ArrayList<Obj>();
                for (Obj w : Store.byDistance(st.rewards, near)) out.add(reward(w, null));
                return Reply.ok("results", out);
            }
            List<Obj> list = type.startsWith("title") ? st.userData.objs("titles") : type.startsWith("badge") ? st.userData.objs("badges") : st.userData.objs("point_rules");
            List<Obj> out = new ArrayList<Obj>();
            for (Obj o : list) out.add(Obj.of("id", o.i("id"), "name", o.s("name"), "description", o.s("description"), "points", o.i("points"), "image", st.img(type + o.i("id"))));
            return Reply.ok("results", out);
        }
        if (r.is(B, "rewards/redeemed/*")) {
            Obj u = st.user(r.seg[0]);
            if (u == null) return Reply.error(401, "Please sign in.");
            List<Obj> out = new ArrayList<Obj>();
            for (Obj x : st.redemptions) if (x.i("user") == u.i("id")) out.add(reward(Store.find(st.rewards, x.i("reward")), x));
            return Reply.ok("results", out);
        }
        return null;
    }

    private static Obj reward(Obj w, Obj redemption) {
        Obj o = Obj.of("id", w.i("id"), "name", w.s("name"), "description", w.s("description"), "points", w.i("points"), "image", w.s("image"), "status", null);
        if (redemption != null) o.with("voucher_id", redemption.s("voucher_id")).put("status", redemption.s("status"));
        return o;
    }
}
