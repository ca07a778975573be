/*
 * Static helpers that concatenate their arguments into Google geocoding, Google directions and
 * Facebook picture URLs, then pass each result through SparksUrls.route, so setting the
 * sparks.server property redirects these hosts too.
 */
package com.obnomex.helpers;

/**
 * Builds the URLs of the outside services the app reads: Google reverse geocoding and
 * directions, and the Facebook profile picture. Each goes through SparksUrls.route().
 */
public final class LatLngUrlBuilder {

    private LatLngUrlBuilder() {
    }

    /**
     * Doubles are appended with Java's Double.toString, so 1.3 and 103.8 give "latlng=1.3,103.8".
     */
    public static String build(double latitude, double longitude) {
        return SparksUrls.route("https://maps.googleapis.com/maps/api/geocode/json?latlng=" + latitude + ","
                + longitude);
    }

    /**
     * origin and destination are "lat,lng" strings.
     */
    public static String buildDirectionsUrl(String origin, String destination) {
        return SparksUrls.route("https://maps.googleapis.com/maps/api/directions/json?origin=" + origin
                + "&destination=" + destination);
    }

    public static String buildPhotoUrl(String facebookId) {
        return SparksUrls.route("https://graph.facebook.com/" + facebookId + "/picture?type=large");
    }
}
