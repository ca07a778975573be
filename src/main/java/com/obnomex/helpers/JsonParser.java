/*
 * Turns org.json objects and arrays from the server into the app's model classes and plain lists.
 * Most parsers read required keys with getX inside a try and turn the JSONException into a null
 * result. Optional keys are read only after an isNull check, which is true both for a missing key
 * and for JSON null. The models are shared types whose setters carry other meanings here, as each
 * method's comment maps. readPlaceFields is the common step of the two place parsers, and
 * decodePolyline and getBitmapByteSize stand alone.
 */
package com.obnomex.helpers;

import android.graphics.Bitmap;

import com.google.android.gms.maps.model.LatLng;
import com.obnomex.sparks.models.Attachment;
import com.obnomex.sparks.models.Campaign;
import com.obnomex.sparks.models.Comment;
import com.obnomex.sparks.models.Coupon;
import com.obnomex.sparks.models.Event;
import com.obnomex.sparks.models.InterestGroup;
import com.obnomex.sparks.models.JsonPlace;
import com.obnomex.sparks.models.Offer;
import com.obnomex.sparks.models.Place;
import com.obnomex.sparks.models.Polygon2;
import com.obnomex.sparks.models.Reward2;
import com.obnomex.sparks.models.Venue;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;

/**
 * Builds the models from the server's JSON. Each parseX returns null when a required key (read
 * with getX) is missing, so callers skip that entry; optional keys leave the model's default.
 * Coordinates and distances may come as numbers or numeric strings.
 */
public final class JsonParser {

    /**
     * Told about the header image found by parseUrls: the attachment's label is its URL, and
     * hasMore is false when the list held no image.
     */
    public interface ResultCallback {
        void onResult(Attachment attachment, boolean hasMore);
    }

    /**
     * Not instantiable; every member is static.
     */
    private JsonParser() {
    }

    /**
     * A list item (park, PCN, trail, trail point, POI, heritage tree, location). The parent name
     * goes in email, the thumbnail URL in website, the category icon in note, the tag word in
     * address, and has_audio in selected.
     */
    public static Place parseParkPoint(JSONObject o) {
        try {
            // id and name are required, and getInt also accepts a numeric string; missing
            // coordinates and distance give 0.
            Place place = new Place(o.getInt("id"), o.getString("name"), o.optDouble("latitude", 0),
                    o.optDouble("longitude", 0), o.optInt("distance"));
            // Shared with parseLocation so both fill these fields the same way.
            readPlaceFields(place, o);
            return place;
        } catch (JSONException e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * A PCN. Its pcn_line_data array is kept for drawing the lines on the map.
     */
    public static JsonPlace parseLocation(JSONObject o) {
        try {
            JsonPlace place = new JsonPlace(o.getInt("id"), o.getString("name"),
                    o.optDouble("latitude", 0), o.optDouble("longitude", 0), o.optInt("distance"));
            readPlaceFields(place, o);
            // optJSONArray gives null when the key is absent or not an array, so a place may hold
            // no line data.
            place.setJsonArray(o.optJSONArray("pcn_line_data"));
            return place;
        } catch (JSONException e) {
            e.printStackTrace();
            return null;
        }
    }

    private static void readPlaceFields(Place place, JSONObject o) {
        // The isNull guard means a missing or null parent_name leaves email at its default.
        if (!o.isNull("parent_name"))
            place.setEmail(o.optString("parent_name"));
        if (!o.isNull("image"))
            place.setWebsite(o.optString("image"));
        if (!o.isNull("icon_url"))
            place.setNote(o.optString("icon_url"));
        if (!o.isNull("tag_word"))
            place.setAddress(o.optString("tag_word"));
        // A missing has_audio reads as false.
        place.setSelected(o.optBoolean("has_audio"));
    }

    /**
     * A must-try item: the title is the name, the place name goes in email, the image in website
     * and the like count in capacity.
     */
    public static Venue parseIssue(JSONObject o) {
        try {
            Venue venue = new Venue(o.getInt("id"), o.getString("title"), o.optDouble("latitude", 0),
                    o.optDouble("longitude", 0), o.optInt("distance"));
            if (!o.isNull("place_name"))
                venue.setEmail(o.optString("place_name"));
            if (!o.isNull("image"))
                venue.setWebsite(o.optString("image"));
            // A missing agree_count counts as 0.
            venue.setCapacity(o.optInt("agree_count"));
            return venue;
        } catch (JSONException e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * An interest group summary: the park or PCN name goes in email, the image in website, the
     * date in code and the member count in stock.
     */
    public static Coupon parseParkSummary(JSONObject o) {
        try {
            Coupon group = new Coupon(o.getInt("id"), o.getString("name"), o.optDouble("latitude", 0),
                    o.optDouble("longitude", 0), o.optInt("distance"));
            // park_name wins when both are present; pcn_name is used only when park_name is
            // missing or null.
            if (!o.isNull("park_name"))
                group.setEmail(o.optString("park_name"));
            else if (!o.isNull("pcn_name"))
                group.setEmail(o.optString("pcn_name"));
            if (!o.isNull("image"))
                group.setWebsite(o.optString("image"));
            if (!o.isNull("date"))
                group.setCode(o.optString("date"));
            group.setStock(o.optInt("member_count"));
            return group;
        } catch (JSONException e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * An event. start_date and end_date are required; the category name is the subtitle and the
     * image goes in website.
     */
    public static Event parseEvent(JSONObject o) {
        try {
            Event event = new Event(o.getInt("id"), o.getString("name"), o.optDouble("latitude", 0),
                    o.optDouble("longitude", 0), o.optInt("distance"));
            // Unlike the other fields these are required, so an event lacking either date returns
            // null.
            event.setStartDate(o.getString("start_date"));
            event.setEndDate(o.getString("end_date"));
            if (!o.isNull("venue"))
                event.setVenueName(o.optString("venue"));
            if (!o.isNull("category_name"))
                event.setSubtitle(o.optString("category_name"));
            event.setCategoryId(o.optInt("category_id"));
            if (!o.isNull("image"))
                event.setWebsite(o.optString("image"));
            event.setCapacity(o.optInt("capacity"));
            return event;
        } catch (JSONException e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * A promotion: main_text is the title (and name), sub_text the second line (url), image goes
     * in website, details is the description. Dates use AppUtils' default pattern.
     */
    public static Campaign parseOffer(JSONObject o) {
        try {
            // Read first, so a missing main_text fails before the model is built; it serves as
            // both name and title.
            String title = o.getString("main_text");
            Campaign campaign = new Campaign(o.getInt("id"), title, o.optDouble("latitude", 0),
                    o.optDouble("longitude", 0), o.optInt("distance"));
            campaign.setTitle(title);
            if (!o.isNull("sub_text"))
                campaign.setUrl(o.optString("sub_text"));
            if (!o.isNull("image"))
                campaign.setWebsite(o.optString("image"));
            if (!o.isNull("days_left"))
                campaign.setDaysLeft(o.optString("days_left"));
            if (!o.isNull("views"))
                campaign.setViews(o.optString("views"));
            if (!o.isNull("details"))
                campaign.setDescription(o.optString("details"));
            if (!o.isNull("start_date"))
                campaign.setStartDate(AppUtils.parseDate(o.optString("start_date")));
            if (!o.isNull("end_date"))
                campaign.setEndDate(AppUtils.parseDate(o.optString("end_date")));
            return campaign;
        } catch (JSONException e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * A person: a friend, a group member or an invitee. The name is first_name, else name; the
     * photo is the image URL. Every key is optional, so a missing gender reads as "".
     */
    public static InterestGroup parseFriend(JSONObject o) {
        // No getX is used, so nothing here throws and the result is never null; when both names
        // are missing the name is empty.
        String name = o.isNull("first_name") ? o.optString("name") : o.optString("first_name");
        // photo and badge stay null when absent, while the other string keys fall back to empty
        // and status to 0.
        return new InterestGroup(o.optInt("id"), name, o.isNull("photo") ? null : o.optString("photo"),
                o.isNull("badge") ? null : o.optString("badge"), o.optString("email"),
                o.optString("mobile_no"), o.optString("interest"), o.optString("interest_groups"),
                o.optString("gender"), o.optInt("status"), o.optString("user_id"),
                o.optString("account_id"));
    }

    /**
     * A group comment: desc is the text, created_at the date, first_name the author (code), user_id
     * the author's id (title), and the photo object's sizes the details ("o" is the image).
     */
    public static Offer parseProfile(JSONObject o) {
        try {
            // desc and id are required, while created_at defaults to empty.
            Offer comment = new Offer(o.getString("desc"), o.optString("created_at"));
            comment.setId(o.getInt("id"));
            comment.setCode(o.optString("first_name"));
            comment.setTitle(o.optString("user_id"));
            JSONObject photo = o.optJSONObject("photo");
            if (photo != null) {
                // LinkedHashMap keeps the keys in the order the photo object yields them; the
                // values are stored as parsed, so they may be strings, numbers or nested objects.
                LinkedHashMap<String, Object> details = new LinkedHashMap<String, Object>();
                Iterator<String> keys = photo.keys();
                while (keys.hasNext()) {
                    String key = keys.next();
                    // get cannot fail here, since the key comes from the object's own key list.
                    details.put(key, photo.get(key));
                }
                comment.setDetails(details);
            }
            return comment;
        } catch (JSONException e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * A must-try review; its details line is the author's first name and the date.
     */
    public static Comment parseComment(JSONObject o) {
        try {
            // Example: with first_name missing the details are ", " followed by the date; with
            // both missing they are just ", ".
            return new Comment(o.getInt("id"), o.getString("comment"),
                    o.optString("first_name") + ", " + o.optString("created_at"));
        } catch (JSONException e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * A reward or a redeemed one. voucher_id and status stay null when absent.
     */
    public static Reward2 parseReward(JSONObject o) {
        try {
            // id and name are required; description and image default to empty and points to 0.
            return new Reward2(o.getInt("id"), o.getString("name"), o.optString("description"),
                    o.optString("image"), o.optInt("points"),
                    o.isNull("voucher_id") ? null : o.optString("voucher_id"),
                    o.isNull("status") ? null : o.optString("status"));
        } catch (JSONException e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * A path line. points ("x,y|x,y|...") is required; type is the PCN category name and reads
     * as "" when absent.
     */
    public static Polygon2 parsePcnLine(JSONObject o) {
        try {
            // points is required and passed to Polygon2 as one raw string.
            Polygon2 line = new Polygon2(o.getString("points"));
            if (!o.isNull("color"))
                line.setColor(o.optString("color"));
            if (!o.isNull("description"))
                line.setDescription(o.optString("description"));
            if (!o.isNull("title"))
                line.title = o.optString("title");
            // No isNull guard here, so an absent type gives empty.
            line.setType(o.optString("type"));
            return line;
        } catch (JSONException e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * A title/badge row with the keys main_text, sub_text and icon_url.
     */
    public static LinkedHashMap<String, Object> toBadgeMap(JSONObject o) {
        try {
            LinkedHashMap<String, Object> map = new LinkedHashMap<String, Object>();
            // main_text is required; optional keys are left out of the map rather than mapped to
            // null.
            map.put("main_text", o.getString("main_text"));
            if (!o.isNull("sub_text"))
                map.put("sub_text", o.optString("sub_text"));
            if (!o.isNull("icon_url"))
                map.put("icon_url", o.optString("icon_url"));
            return map;
        } catch (JSONException e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Image URLs from an array of URL strings or of {url} objects. With a callback, the first URL
     * is reported as the header image.
     */
    public static ArrayList<String> parseUrls(JSONArray array, ResultCallback callback) {
        ArrayList<String> urls = new ArrayList<String>();
        for (int i = 0; i < array.length(); i++) {
            JSONObject item = array.optJSONObject(i);
            // An object entry gives its url, or empty when it has none, and other entries are read
            // as strings; e.g. ["a.jpg", {}, {"url":"b.jpg"}] gives [a.jpg, b.jpg].
            String url = (item != null) ? item.optString("url") : array.optString(i);
            if (url.length() > 0)
                urls.add(url);
        }
        if (callback != null)
            callback.onResult(new Attachment(0, true, urls.isEmpty() ? null : urls.get(0)), !urls.isEmpty());
        return urls;
    }

    public static ArrayList<String> parseStringArray(JSONArray array) {
        ArrayList<String> list = new ArrayList<String>();
        for (int i = 0; i < array.length(); i++) {
            // Every entry is kept in order, empty ones included; a non-string entry is stored as
            // its text.
            list.add(array.optString(i));
        }
        return list;
    }

    /**
     * The value of key in each object of the array; with objectKey, in the object held under
     * that key. Entries without the value are skipped.
     */
    public static ArrayList<String> parseStringList(JSONArray array, String objectKey, String key) {
        ArrayList<String> list = new ArrayList<String>();
        for (int i = 0; i < array.length(); i++) {
            JSONObject item = array.optJSONObject(i);
            // With objectKey set, an entry lacking that nested object is skipped by the next
            // check.
            if (item != null && objectKey != null)
                item = item.optJSONObject(objectKey);
            if (item != null && !item.isNull(key))
                list.add(item.optString(key));
        }
        return list;
    }

    public static ArrayList<JSONObject> toObjectList(JSONArray array) throws JSONException {
        ArrayList<JSONObject> list = new ArrayList<JSONObject>();
        for (int i = 0; i < array.length(); i++) {
            // getJSONObject throws on the first non-object entry, so no partial list is returned.
            list.add(array.getJSONObject(i));
        }
        return list;
    }

    /**
     * Decodes a Google encoded polyline into its points, in order.
     */
    public static ArrayList<LatLng> decodePolyline(String encoded) {
        // Each coordinate is stored as a signed delta from the previous point, split into 5-bit
        // chunks, least significant first.
        ArrayList<LatLng> points = new ArrayList<LatLng>();
        int index = 0;
        int lat = 0;
        int lng = 0;
        // Expects well-formed input: a string that ends inside a value makes charAt throw
        // StringIndexOutOfBoundsException.
        while (index < encoded.length()) {
            int shift = 0;
            int result = 0;
            int b;
            do {
                // Characters are offset by 63; the low five bits carry data and bit 0x20 says
                // another chunk follows.
                b = encoded.charAt(index++) - 63;
                result |= (b & 0x1f) << shift;
                shift += 5;
            } while (b >= 0x20);
            // The lowest bit is the sign: result 4 gives +2, result 3 gives ~1 = -2, and the delta
            // is added to the running latitude.
            lat += ((result & 1) != 0) ? ~(result >> 1) : (result >> 1);

            shift = 0;
            result = 0;
            do {
                b = encoded.charAt(index++) - 63;
                result |= (b & 0x1f) << shift;
                shift += 5;
            } while (b >= 0x20);
            // Longitude is decoded the same way from the characters that follow.
            lng += ((result & 1) != 0) ? ~(result >> 1) : (result >> 1);

            // Units are 1e-5 degrees, so a running total of 3850000 becomes 38.5.
            points.add(new LatLng(lat / 1E5, lng / 1E5));
        }
        return points;
    }

    public static long getBitmapByteSize(Bitmap bitmap) {
        // The long cast makes the product computed in long, so very large bitmaps cannot wrap
        // around; unlike ImageLoader's cache weight, the result is in bytes.
        return (long) bitmap.getRowBytes() * bitmap.getHeight();
    }
}
