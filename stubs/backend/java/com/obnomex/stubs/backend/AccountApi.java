// Stand-in backend for the app's server: accounts, profiles, friends, favourites, devices, notifications and activity feeds.
package com.obnomex.stubs.backend;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

final class AccountApi {

    static final String B = BackendServer.API;
    private final Store st;

    AccountApi(Store st) {
        this.st = st;
    }

    Reply handle(Req r) {
        if (r.is(B, "auth/login")) return login(r);
        if (r.is(B, "auth/register")) return register(r);
        if (r.is(B, "auth/password/forgot")) {
            Obj u = st.user(r.p("email"));
            if (u == null) return Reply.error(404, "No account uses this e-mail address.");
            System.out.println("[backend] password reset link sent to " + u.s("email"));
            return Reply.ok("message", "A link to reset your password was sent to " + u.s("email") + ".", "results", true);
        }
        if (r.is(B, "auth/otp/verify")) {
            Obj u = st.user(r.p("account_id"));
            if (u == null) return Reply.json(404, Obj.of("results", false, "message", "Unknown account."));
            if (!u.s("otp").equals(r.p("otp_code"))) return Reply.json(400, Obj.of("results", false, "message", "The verification code is wrong."));
            u.put("verified", true);
            return Reply.ok("results", true, "message", "Your e-mail address is verified.");
        }
        if (r.is(B, "auth/otp/resend")) {
            Obj u = st.user(r.p("account_id"));
            if (u == null) return Reply.json(404, Obj.of("results", false, "message", "Unknown account."));
            if (u.b("verified")) return Reply.json(400, Obj.of("results", false, "message", "Your e-mail address is already verified."));
            // The new code is not mailed to the account as the reply says. It is only printed, and
            // tests read it through BackendServer.otpFor.
            System.out.println("[backend] OTP for " + u.s("email") + ": " + u.s("otp"));
            return Reply.ok("results", true, "message", "A new code was sent to " + u.s("email") + ".");
        }
        if (r.is(B, "users/location")) {
            Obj u = st.me(r);
            double[] near = r.near();
            if (u == null || near == null) return Reply.error(400, "Account and location are needed.");
            u.with("latitude", near[0]).put("longitude", near[1]);
            return Reply.ok("results", true);
        }
        if (r.is(B, "devices")) {
            String token = r.p("device_token");
            if (token == null || token.isEmpty()) return Reply.error(400, "device_token is missing.");
            for (Iterator<Obj> it = st.deviceTokens.iterator(); it.hasNext(); ) if (token.equals(it.next().s("device_token"))) it.remove();
            Obj u = st.me(r);
            // Registering only records the token in the store's list, after any older entry with
            // the same token was dropped just above. BackendServer.getDeviceTokens hands that list
            // to tests.
            st.deviceTokens.add(Obj.of("device_token", token, "account_id", u == null ? r.p("account_id") : u.s("id"), "platform_id", r.n("platform_id", 0)));
            return Reply.ok("results", true);
        }
        if (r.is(B, "postal-codes")) return Reply.ok("results", st.misc.l("postal_codes"));
        if (r.is(B, "interests")) {
            List<Obj> out = new ArrayList<Obj>();
            for (Object name : st.misc.l("interests")) out.add(Obj.of("id", out.size() + 1, "name", name));
            return Reply.ok("results", out);
        }
        if (r.is(B, "users/profile/*")) return profile(st.user(r.seg[0]), st.me(r));
        if (r.is(B, "users/profile")) return profile(st.user(r.p("id")), st.me(r));
        if (r.is(B, "users/edit/*")) return edit(r, st.user(r.seg[0]));
        if (r.is(B, "rewards/badges")) {
            Obj u = st.user(r.p("user_id"));
            if (u == null) return Reply.error(404, "User not found.");
            List<Obj> out = new ArrayList<Obj>();
            for (Obj t : st.userData.objs("titles")) {
                if (t.i("points") <= u.i("point")) out.add(Obj.of("main_text", t.s("name"), "sub_text", t.s("description"), "icon_url", st.img("title" + t.i("id"))));
            }
            for (Obj b : st.badgesOf(u.i("id"))) out.add(Obj.of("main_text", b.s("name"), "sub_text", b.s("description"), "icon_url", st.img("badge" + b.i("id"))));
            return Reply.ok("results", out);
        }
        Reply f = friends(r);
        if (f != null) return f;
        f = favourites(r);
        if (f != null) return f;
        return notices(r);
    }

    private Reply login(Req r) {
        Obj u = st.user(r.p("email"));
        if ("1".equals(r.p("fromFB"))) {
            if (u == null) return Reply.error(404, "No account is linked to this Facebook e-mail address.");
        } else if (u == null || u.s("password") == null || !u.s("password").equals(r.p("password"))) {
            return Reply.error(401, "Invalid e-mail address or password.");
        }
        return Reply.ok("results", Obj.of("account_id", u.s("id"), "user_id", u.s("id"), "access_token", u.s("access_token"),
                "is_email_verified", u.b("verified")), "message", "Welcome back, " + u.s("first_name") + ".");
    }

    private Reply register(Req r) {
        String email = r.p("email");
        boolean fb = "1".equals(r.p("fromFB"));
        if (email == null || !email.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+")) return Reply.error(400, "Please enter a valid e-mail address.");
        if (!fb && (r.p("password") == null || r.p("password").length() < 6)) return Reply.error(400, "The password needs at least 6 characters.");
        if (st.user(email) != null) return Reply.error(409, "This e-mail address is already registered.");
        Obj u = Obj.of("id", st.newId(), "email", email, "password", fb ? null : r.p("password"), "first_name", r.p("first_name", email.substring(0, email.indexOf('@'))),
                "gender", r.p("gender", "m").substring(0, 1).toLowerCase(Locale.US), "date_of_birth", r.p("date_of_birth"), "postal", r.p("postal", ""),
                "mobile_no", r.p("mobile_no"), "desc", r.p("desc"), "interest", r.p("interest"), "privacy", "0", "verified", fb, "facebook", fb,
                "otp", String.format(Locale.US, "%06d", (int) (Math.random() * 1000000)), "point", 0, "access_token", st.token());
        // BackendServer.store keeps the uploaded photo in memory, and this process serves it back.
        // Without a photo, the account gets the st.img URL keyed by its new id.
        u.put("photo_url", r.files.containsKey("photo") ? BackendServer.store(st, r.files.get("photo")) : st.img("user" + u.i("id")));
        st.users.add(u);
        if (!fb) System.out.println("[backend] OTP for " + email + ": " + u.s("otp"));
        return Reply.ok("message", fb ? "Your account is ready." : "Your account is created. Enter the code sent to " + email + ".",
                "results", Obj.of("account_id", u.s("id"), "user_id", u.s("id"), "access_token", u.s("access_token")));
    }

    private Reply profile(Obj u, Obj viewer) {
        if (u == null) return Reply.error(404, "User not found.");
        int rel = 3;
        if (viewer != null && viewer != u) {
            rel = st.areFriends(u.i("id"), viewer.i("id")) ? 3 : st.request(viewer.i("id"), u.i("id")) != null ? 1
                    : st.request(u.i("id"), viewer.i("id")) != null ? 2 : 0;
        }
        List<Obj> badges = st.badgesOf(u.i("id"));
        String badge = badges.isEmpty() ? null : st.img("badge" + badges.get(badges.size() - 1).i("id"));
        Obj title = st.titleOf(u);
        String photo = u.s("photo_url");
        return Reply.ok("results", Obj.of("id", u.i("id"), "first_name", u.s("first_name"), "last_name", u.s("first_name"), "email", u.s("email"),
                "gender", u.s("gender"), "postal", u.s("postal") == null ? "" : u.s("postal"), "date_of_birth", u.s("date_of_birth"),
                "mobile_no", u.s("mobile_no"), "desc", u.s("desc"), "interest", u.s("interest"), "privacy", u.s("privacy"),
                "last_checkin_at", u.s("last_checkin_at"), "last_checkin_time", u.s("last_checkin_time"), "reward_photo", badge,
                "photo", Obj.of("s", photo, "m", photo, "o", photo), "relationship", rel, "point", u.i("point"),
                "title", title == null ? null : title.s("name"), "image", badge));
    }

    private Reply edit(Req r, Obj u) {
        if (u == null) return Reply.error(404, "User not found.");
        for (String k : new String[]{"date_of_birth", "mobile_no", "postal", "first_name", "interest", "desc", "privacy"}) {
            if (r.p(k) != null) u.put(k, r.p(k));
        }
        if (r.p("gender") != null && !r.p("gender").isEmpty()) u.put("gender", r.p("gender").substring(0, 1).toLowerCase(Locale.US));
        if (r.files.containsKey("photo")) u.put("photo_url", BackendServer.store(st, r.files.get("photo")));
        return Reply.ok("message", "Your profile is saved.", "results", true);
    }

    private Reply friends(Req r) {
        if (r.is(B, "friends/requests/count/*")) {
            Obj u = st.user(r.seg[0]);
            if (u == null) return Reply.error(404, "User not found.");
            return Reply.ok("total", requestsTo(u).size());
        }
        if (r.is(B, "friends/requests/*")) {
            Obj u = st.user(r.seg[0]);
            if (u == null) return Reply.error(404, "User not found.");
            List<Obj> out = new ArrayList<Obj>();
            for (Obj from : requestsTo(u)) out.add(st.friendRow(from, u));
            return Reply.ok("total", out.size(), "results", out);
        }
        if (r.is(B, "friends/requests/*/*/accept") || r.is(B, "friends/requests/*/*/decline")) {
            Obj u = st.user(r.seg[0]), from = st.user(r.seg[1]);
            int[] req = u == null || from == null ? null : st.request(from.i("id"), u.i("id"));
            if (req == null) return Reply.error(404, "This friend request no longer exists.");
            st.friendRequests.remove(req);
            if (r.path.endsWith("/accept")) {
                st.friends.add(new int[]{from.i("id"), u.i("id")});
                st.notify(from, u, u.s("first_name") + " accepted your friend request.", "Friend Request", u.s("id"), u.s("first_name"));
                return Reply.ok("message", "You are now friends with " + from.s("first_name") + ".", "results", true);
            }
            return Reply.ok("message", "Request declined.", "results", true);
        }
        if (r.is(B, "friends/search/*")) {
            Obj u = st.user(r.seg[0]);
            if (u == null) return Reply.error(404, "User not found.");
            String term = r.p("term", "").toLowerCase(Locale.US);
            List<Obj> out = new ArrayList<Obj>();
            for (Obj o : st.users) {
                if (o != u && (o.s("first_name").toLowerCase(Locale.US).contains(term) || o.s("email").toLowerCase(Locale.US).contains(term))) out.add(st.friendRow(o, u));
            }
            return Store.paged(r, out);
        }
        if (r.is(B, "friends/request/*/*") || r.is(B, "friends/add/*/*")) return addFriend(st.user(r.seg[0]), st.user(r.seg[1]));
        if (r.is(B, "friends/*")) {
            Obj u = st.user(r.seg[0]);
            if (u == null) return Reply.error(404, "User not found.");
            List<Obj> out = new ArrayList<Obj>();
            for (Obj f : st.friendsOf(u.i("id"))) out.add(st.friendRow(f, u));
            return Reply.ok("total", out.size(), "results", out);
        }
        if (r.is(B, "friends/*/*/delete")) {
            Obj u = st.user(r.seg[0]), f = st.user(r.seg[1]);
            if (u == null || f == null || !st.areFriends(u.i("id"), f.i("id"))) return Reply.error(404, "You are not friends.");
            for (Iterator<int[]> it = st.friends.iterator(); it.hasNext(); ) {
                int[] p = it.next();
                if (p[0] == u.i("id") && p[1] == f.i("id") || p[1] == u.i("id") && p[0] == f.i("id")) it.remove();
            }
            return Reply.ok("message", f.s("first_name") + " is no longer your friend.", "results", true);
        }
        return null;
    }

    private List<Obj> requestsTo(Obj u) {
        List<Obj> out = new ArrayList<Obj>();
        for (int[] q : st.friendRequests) if (q[1] == u.i("id")) out.add(st.user(String.valueOf(q[0])));
        return out;
    }

    private Reply addFriend(Obj me, Obj other) {
        if (me == null || other == null) return Reply.error(404, "User not found.");
        if (me == other) return Reply.error(400, "You cannot add yourself.");
        if (st.areFriends(me.i("id"), other.i("id"))) return Reply.error(400, "You are already friends.");
        int[] theirs = st.request(other.i("id"), me.i("id"));
        if (theirs != null) {
            st.friendRequests.remove(theirs);
            st.friends.add(new int[]{other.i("id"), me.i("id")});
            return Reply.ok("message", "You are now friends with " + other.s("first_name") + ".", "results", true);
        }
        if (st.request(me.i("id"), other.i("id")) == null) {
            st.friendRequests.add(new int[]{me.i("id"), other.i("id")});
            st.notify(other, me, me.s("first_name") + " sent you a friend request.", "Friend Request", me.s("id"), me.s("first_name"));
        }
        return Reply.ok("message", "Friend request sent.", "results", true);
    }

    private Reply favourites(Req r) {
        if (!r.is(B, "users/*/*")) return null;
        String action = r.seg[1];
        Obj u = st.user(r.seg[0]);
        if (u == null) return Reply.error(404, "User not found.");
        List<Obj> mine = st.favourites.get(u.i("id"));
        if (mine == null) st.favourites.put(u.i("id"), mine = new ArrayList<Obj>());
        String type = r.p("favourite_type");
        int id = r.n("favourite_id", -1);
        if (action.equals("checkFavourite")) return Reply.ok("results", String.valueOf(favourite(mine, type, id) != null));
        if (action.equals("addFavourite")) {
            if (type == null || id < 0) return Reply.ok("results", "The favourite type or id is missing.");
            if (favourite(mine, type, id) == null) mine.add(Obj.of("favourite_type", type, "id", String.valueOf(id), "name", r.p("name", "")));
            return Reply.ok("results", "");
        }
        if (action.equals("deleteFavourite")) {
            Obj f = favourite(mine, type, id);
            if (f == null) return Reply.ok("results", "This is not in your favourites.");
            mine.remove(f);
            return Reply.ok("results", "");
        }
        if (action.equals("getFavourites")) return Reply.ok("results", mine);
        if (action.equals("postFavourites")) {
            Object data;
            try {
                data = Json.parse(r.p("data", ""));
            } catch (RuntimeException e) {
                return Reply.error(400, "data is not JSON.");
            }
            for (Object group : (List<?>) data) {
                for (Obj f : ((Obj) group).objs("favourites")) {
                    int fid = f.i("favourite_id");
                    if (favourite(mine, f.s("favourite_type"), fid) == null) {
                        mine.add(Obj.of("favourite_type", f.s("favourite_type"), "id", String.valueOf(fid), "name", f.s("name")));
                    }
                }
            }
            return Reply.ok("results", "true");
        }
        return null;
    }

    private static Obj favourite(List<Obj> list, String type, int id) {
        for (Obj f : list) if (f.s("favourite_type").equals(type) && f.i("id") == id) return f;
        return null;
    }

    /** Notifications and activity feeds: lists, counts, marking read and deleting. */
    private Reply notices(Req r) {
        boolean isFeed = r.path.startsWith(B + "/feeds");
        if (!isFeed && !r.path.startsWith(B + "/notifications")) return null;
        // These calls name the account in a3_account_id; a profile's feed names the profile shown, not the viewer.
        Obj u = st.user(r.p("a3_account_id"));
        if (u == null) u = st.me(r);
        if (u == null && r.p("device_token") != null) {
            for (Obj d : st.deviceTokens) if (r.p("device_token").equals(d.s("device_token"))) u = st.user(d.s("account_id"));
        }
        if (u == null) return Reply.error(401, "Please sign in.");
        String category = r.p("category");
        boolean community = isFeed && category != null && category.toLowerCase(Locale.US).startsWith("community");
        boolean own = isFeed && category == null && r.is(B, "feeds");
        List<Obj> list = isFeed ? feedsFor(u, community, own) : notificationsFor(u);
        if (r.is(B, "notifications/count")) {
            int unread = 0, unreadFeeds = 0;
            for (Obj n : list) if (!n.b("read")) unread++;
            for (Obj f : feedsFor(u, false, false)) if (!f.l("read_by").contains(u.i("id"))) unreadFeeds++;
            return Reply.ok("results", Obj.of("notification", String.valueOf(unread), "feeds", String.valueOf(unreadFeeds)));
        }
        if (r.is(B, "notifications") || r.is(B, "feeds")) {
            List<Obj> out = new ArrayList<Obj>();
            for (Obj n : list) {
                String read = isFeed ? (community || own ? "-1" : n.l("read_by").contains(u.i("id")) ? "1" : "0") : n.b("read") ? "1" : "0";
                Obj by = st.user(n.s(isFeed ? "user" : "created_by_id"));
                Obj row = Obj.of("id", n.s("id"), "is_have_read", read, "image", n.s("image"), "content", n.s("content"));
                if (isFeed) row.with("main_category", n.s("main_category")).put("sub_category", n.s("sub_category"));
                else row.put("category", n.s("category"));
                row.with("tag", n.s("tag")).with("created_by", by == null || !isFeed ? n.s("created_by") : by.s("first_name"))
                        .with("created_by_id", by == null ? n.s("created_by_id") : by.s("id")).with("a3_account_id", u.s("id"))
                        .with("created_at", n.s("created_at")).with("keywords", n.s("keywords")).put("color_code", n.s("color_code") == null ? "#2E8B57" : n.s("color_code"));
                out.add(row);
            }
            return Store.paged(r, out);
        }
        String action = r.path.substring(r.path.lastIndexOf('/') + 1);
        boolean all = action.endsWith("-all");
        List<String> ids = Arrays.asList(r.p("id", "").split("\\s*,\\s*"));
        for (Obj n : list) {
            if (!all && !ids.contains(n.s("id"))) continue;
            if (action.startsWith("read")) {
                boolean read = !"0".equals(r.p("is_have_read"));
                if (!isFeed) n.put("read", read);
                else if (read && !n.l("read_by").contains(u.i("id"))) n.l("read_by").add(u.i("id"));
                else if (!read) n.l("read_by").remove((Object) u.i("id"));
            } else if (action.startsWith("delete")) {
                if (isFeed) n.l("hidden_by").add(u.i("id"));
                else st.notifications.remove(n);
            } else {
                return null;
            }
        }
        return Reply.ok("results", true);
    }

    private List<Obj> notificationsFor(Obj u) {
        List<Obj> out = new ArrayList<Obj>();
        for (Obj n : st.notifications) if (n.i("user") == u.i("id")) out.add(n);
        return out;
    }

    /** Everyone's activity (community), the user's own, or that of the user's friends. */
    private List<Obj> feedsFor(Obj u, boolean community, boolean own) {
        List<Obj> out = new ArrayList<Obj>();
        for (Obj f : st.feeds) {
            if (f.l("hidden_by").contains(u.i("id"))) continue;
            if (community || (own ? f.i("user") == u.i("id") : st.areFriends(u.i("id"), f.i("user")))) out.add(f);
        }
        return out;
    }
}
