/*
 * Every getter calls url(path), which reroutes BASE_URL through route on each call and appends the
 * fixed path, so a change to the sparks.server property affects the next URL built. The class
 * keeps no fields; the instance getters and the static route can be called in any order. Several
 * getters return the same path, and paths ending in "/" expect an id or segment appended by the
 * caller.
 */
package com.obnomex.helpers;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The backend URLs. Every getter returns a path on one base URL; callers append ids and params
 * themselves where the path ends in "/". The base, like every absolute URL the app fetches, goes
 * through route(), which points it at the server named by the "sparks.server" system property.
 */
public class SparksUrls {
    private static final String BASE_URL = "http://www.backend.example/app-api/index.php/";
    private static final Pattern HOST = Pattern.compile("^https?://[^/?#]*", Pattern.CASE_INSENSITIVE);

    public SparksUrls(CipherHelper cipherHelper) {
    }

    /**
     * Replaces the scheme://host[:port] of an absolute http(s) URL by the "sparks.server" system
     * property when it is set. The path and query are kept. Other URLs come back unchanged.
     */
    public static String route(String url) {
        // Read on every call, so setting or clearing the property at run time takes effect for the
        // next URL without rebuilding anything.
        String server = System.getProperty("sparks.server");
        // An unset or empty property returns the input untouched, and a null url comes back as
        // null.
        if (server == null || server.length() == 0 || url == null) {
            return url;
        }
        Matcher matcher = HOST.matcher(url);
        // No match means a relative path, another scheme such as ftp, or text before the scheme;
        // these pass through unchanged.
        if (!matcher.find()) {
            return url;
        }
        // Example: with the property set to S, BASE_URL becomes S + "/app-api/index.php/"; a
        // property ending in "/" therefore yields a doubled slash.
        return server + url.substring(matcher.end());
    }

    private String url(String path) {
        // Only the base is routed; the path is appended raw, without URL encoding. With no
        // property set, getLoginUrl gives BASE_URL + "auth/login".
        return route(BASE_URL) + path;
    }

    // Account, login and profile

    public String getLoginUrl() {
        return url("auth/login");
    }

    public String getRegisterUrl() {
        return url("auth/register");
    }

    public String forgotPasswordUrl() {
        return url("auth/password/forgot");
    }

    public String verifyOtp() {
        return url("auth/otp/verify");
    }

    public String resendOtp() {
        return url("auth/otp/resend");
    }

    public String updateLocationUrl() {
        return url("users/location");
    }

    public String deviceTokenUrl() {
        return url("devices");
    }

    public String getPostalCodesUrl() {
        return url("postal-codes");
    }

    public String interestsUrl() {
        return url("interests");
    }

    public String getProfileUrl() {
        return url("users/profile/");
    }

    public String getEditProfileUrl() {
        return url("users/edit/");
    }

    public String getTitleBadgesUrl() {
        return url("rewards/badges");
    }

    public String getHomeUrl() {
        return url("pages/home");
    }

    // Friends

    public String friendRequestCountUrl() {
        return url("friends/requests/count/");
    }

    public String getFriendRequestsUrl() {
        return url("friends/requests/");
    }

    /**
     * Friend-request form taking two String ids; the int overload further down builds
     * group-request URLs, so the argument types pick the resource.
     */
    public String getAcceptRequestUrl(String accountId, String requesterId) {
        // Example: accountId "7" and requesterId "9" give "friends/requests/7/9/accept".
        return url("friends/requests/" + accountId + "/" + requesterId + "/accept");
    }

    public String getDeclineRequestUrl(String accountId, String requesterId) {
        // Decline counterpart of the accept URL, with the same ids in the same order.
        return url("friends/requests/" + accountId + "/" + requesterId + "/decline");
    }

    public String getSearchFriendsUrl() {
        return url("friends/search/");
    }

    public String getSendRequestUrl() {
        return url("friends/request/");
    }

    public String friendUrl() {
        // Same path as getFriendsUrl.
        return url("friends/");
    }

    public String friendRequestDeleteUrl(String userId, String friendId) {
        // Example: userId "7" and friendId "9" give "friends/7/9/delete"; a null id is appended as
        // the text "null".
        return url("friends/" + userId + "/" + friendId + "/delete");
    }

    public String addFriendUrl() {
        return url("friends/add/");
    }

    public String getFriendsUrl() {
        return url("friends/");
    }

    // Parks

    public String getParksUrl() {
        // getParksUrl has no trailing slash; getParkUrl's "parks/" differs only by that slash.
        return url("parks");
    }

    public String getSearchUrl() {
        // The path ends in "?", so the caller appends the first "key=value" pair without a leading
        // "&".
        return url("search?");
    }

    public String getParkCategoryUrl() {
        // Same "cache/flag" path as getCacheCheckUrl, getCacheFlagUrl and getCacheUrl.
        return url("cache/flag");
    }

    public String getNearbyUrl(double latitude, double longitude) {
        // Coordinates are appended with Double.toString: 1.35 and 103.8 give "near=1.35,103.8",
        // while a value below 0.001 in magnitude switches to notation such as "1.0E-4".
        return url("parks/categories?near=" + latitude + "," + longitude);
    }

    public String getParkBannerUrl() {
        // Same path as getBannersUrl.
        return url("banners");
    }

    public String getParkUrl() {
        return url("parks/");
    }

    public String getPoiCountUrl() {
        // "events/category/" is also what getEventsByCategoryUrl returns.
        return url("events/category/");
    }

    public String getAudioInfoUrl() {
        return url("audio/park");
    }

    public String getPlaceIconUrl() {
        // Same "weather/icon" path as getParkNearbyUrl.
        return url("weather/icon");
    }

    public String getWeatherUrl() {
        return url("weather");
    }

    public String getCheckInUrl() {
        return url("checkins/");
    }

    public String getDownloadUrl() {
        return url("parks/photos/");
    }

    public String getFavouriteUrl() {
        // "users/" is shared with getFavouritesUrl, getFavouriteBaseUrl, getUserUrl, getBaseUrl
        // and getAccountUrl; POIDetailsActivity appends the user id and "/checkFavourite",
        // "/addFavourite" or "/deleteFavourite".
        return url("users/");
    }

    public String nearbyParks() {
        return url("pcn/access-points");
    }

    /**
     * The PCNs linked to a park (the caller appends the park id).
     */
    public String parkDetailsUrl() {
        return url("parks/pcns/");
    }

    public String getAmenitiesUrl() {
        return url("categories/amenities");
    }

    public String getLifestyleUrl() {
        return url("categories/lifestyle");
    }

    // Park connectors

    public String getPcnCategoriesUrl() {
        return url("pcn/categories");
    }

    public String getCacheCheckUrl() {
        return url("cache/flag");
    }

    public String getBannersUrl() {
        return url("banners");
    }

    public String getPcnListingUrl() {
        return url("pcn/category/");
    }

    /**
     * The details of a PCN (the caller appends the PCN id).
     */
    public String getParkDetailsUrl() {
        return url("pcn/");
    }

    public String getParkNearbyUrl() {
        return url("weather/icon");
    }

    public String getNparksWebUrl() {
        return url("pages/nparks");
    }

    public String getPreviewPrefix() {
        return url("pcn/photos/");
    }

    public String getFavouritesUrl() {
        return url("users/");
    }

    /**
     * The parks and PCNs linked to a PCN (the caller appends the PCN id).
     */
    public String pcnDetailsUrl() {
        return url("pcn/links/");
    }

    public String getPcnUrl() {
        // getPcnUrl and getPcnsUrl both give "pcn" without a trailing slash, unlike
        // getParkDetailsUrl's "pcn/".
        return url("pcn");
    }

    public String getPcnsUrl() {
        return url("pcn");
    }

    // Events

    public String getCacheFlagUrl() {
        return url("cache/flag");
    }

    public String getEventCategoriesUrl() {
        return url("events/categories");
    }

    public String getEventsByCategoryUrl() {
        return url("events/category/");
    }

    public String getUpcomingEventsUrl() {
        return url("events/upcoming");
    }

    public String getEventDetailsUrl() {
        return url("events/details/");
    }

    public String getEventsJoinUrl() {
        // getEventsJoinUrl, getEventBaseUrl and getEventsUrl all return "events/".
        return url("events/");
    }

    public String getEventBaseUrl() {
        return url("events/");
    }

    public String getFavouriteBaseUrl() {
        return url("users/");
    }

    public String getEventsUrl() {
        return url("events/");
    }

    // Interest groups

    public String getGroupsUrl() {
        // Same path as getInterestGroupsUrl.
        return url("groups");
    }

    public String getNearbyGroupsUrl() {
        return url("groups/today");
    }

    public String getGroupRequestsUrl() {
        // Same "groups/requests" prefix as getInterestGroupRequestsUrl, plus "/count".
        return url("groups/requests/count");
    }

    public String getInterestGroupsUrl() {
        return url("groups");
    }

    public String getAccountInterestGroupsUrl() {
        return url("groups/mine");
    }

    public String getGroupDetailsUrl() {
        // "groups/" for details; the caller appends the group id, while the int-taking methods
        // below insert the id themselves.
        return url("groups/");
    }

    public String getGroupImagesUrl() {
        return url("groups/images");
    }

    public String getGroupPhotoUploadUrl() {
        return url("groups/photos/");
    }

    public String getJoinGroupUrl(int groupId) {
        // Ints are appended in decimal: groupId 12 gives "groups/12/join", and a negative id keeps
        // its minus sign.
        return url("groups/" + groupId + "/join");
    }

    public String getLeaveGroupUrl(int groupId) {
        return url("groups/" + groupId + "/leave");
    }

    public String getPostCommentUrl(int groupId) {
        return url("groups/" + groupId + "/comments");
    }

    public String getTransferOwnerUrl(int groupId, String userId) {
        // Mixes an int group id with a String user id: 12 and "7" give "groups/12/transfer/7".
        return url("groups/" + groupId + "/transfer/" + userId);
    }

    public String getDeleteGroupUrl(int groupId) {
        return url("groups/" + groupId + "/delete");
    }

    public String getCommentsUrl() {
        return url("groups/comments/");
    }

    /**
     * Group-request overload: requestId 5 gives "groups/requests/5/accept".
     */
    public String getAcceptRequestUrl(int requestId) {
        return url("groups/requests/" + requestId + "/accept");
    }

    public String getDeclineRequestUrl(int requestId) {
        return url("groups/requests/" + requestId + "/decline");
    }

    public String getReportCommentUrl(int commentId) {
        // Comment actions are not under "groups/": commentId 8 gives "comments/8/report".
        return url("comments/" + commentId + "/report");
    }

    public String getDeleteCommentUrl(int commentId) {
        return url("comments/" + commentId + "/delete");
    }

    public String getCreateInterestGroupUrl() {
        return url("groups/create");
    }

    public String getCategoriesUrl() {
        return url("groups/categories");
    }

    public String getInterestGroupEditUrl() {
        return url("groups/edit");
    }

    public String getInviteesUrl() {
        return url("groups/invitees/");
    }

    public String getInterestGroupInviteUrl(int groupId, int userId) {
        // Both ids are ints here: 12 and 7 give "groups/12/invite/7".
        return url("groups/" + groupId + "/invite/" + userId);
    }

    public String getInterestGroupRequestsUrl() {
        return url("groups/requests");
    }

    // Must-try

    public String getSponsoredMustTriesUrl() {
        return url("musttries/sponsored");
    }

    public String getMustTriesUrl() {
        return url("musttries");
    }

    public String getMustTryUrl() {
        return url("musttries/");
    }

    public String getReviewsUrl(int mustTryId) {
        // getReviewsUrl and getMustTryReviewsUrl build the same path.
        return url("musttries/" + mustTryId + "/reviews");
    }

    public String getMustTryReviewsUrl(int mustTryId) {
        return url("musttries/" + mustTryId + "/reviews");
    }

    public String getReportMustTryReviewUrl(int mustTryId, int reviewId) {
        // Example: mustTryId 3 and reviewId 5 give "musttries/3/reviews/5/report".
        return url("musttries/" + mustTryId + "/reviews/" + reviewId + "/report");
    }

    public String getLikeUrl(int mustTryId) {
        // Like and unlike differ only in the last segment.
        return url("musttries/" + mustTryId + "/like");
    }

    public String getUnlikeUrl(int mustTryId) {
        return url("musttries/" + mustTryId + "/unlike");
    }

    public String getSubmitMustTryUrl() {
        return url("musttries/submit");
    }

    // Promotions and rewards

    public String getPromotionDetailsUrl() {
        return url("promotions/");
    }

    public String getRedeemUrl() {
        return url("redeem/");
    }

    public String getUserUrl() {
        // "users/" again, shared with the favourite getters.
        return url("users/");
    }

    public String getRewardsUrl() {
        return url("rewards");
    }

    public String getInfoUrl() {
        return url("rewards/redeemed/");
    }

    // Notifications, feeds and home

    public String getNotifications() {
        // Notifications and feeds use parallel paths: list, read, read-all, delete and delete-all.
        return url("notifications");
    }

    public String markRead() {
        return url("notifications/read");
    }

    public String markAllRead() {
        return url("notifications/read-all");
    }

    public String deleteSelected() {
        return url("notifications/delete");
    }

    public String deleteAll() {
        return url("notifications/delete-all");
    }

    public String getActivityFeedsUrl() {
        return url("feeds");
    }

    public String getMarkReadUrl() {
        return url("feeds/read");
    }

    public String getMarkAllReadUrl() {
        return url("feeds/read-all");
    }

    public String getDeleteFeedsUrl() {
        return url("feeds/delete");
    }

    public String getDeleteAllFeedsUrl() {
        return url("feeds/delete-all");
    }

    public String getNotificationCountUrl() {
        // Count endpoint beside the list at "notifications".
        return url("notifications/count");
    }

    public String getFacebookFeedsUrl() {
        return url("social/facebook-feed");
    }

    // Favourites

    public String getBaseUrl() {
        // Same "users/" path as getAccountUrl and getFavouriteUrl.
        return url("users/");
    }

    public String getAccountUrl() {
        return url("users/");
    }

    // Search, locations, heritage trees and mobile trails

    public String getFeedbackSearchUrl() {
        return url("locations/feedback/search");
    }

    public String getFeedbackLocationsUrl() {
        return url("locations/feedback");
    }

    public String getLocationSearchUrl() {
        return url("locations/search");
    }

    public String getLocationsUrl() {
        return url("locations");
    }

    public String getPlaceSearchUrl() {
        return url("places/search");
    }

    public String getTaggedPointsUrl() {
        return url("places/tagged");
    }

    public String getPoiUrl() {
        // No trailing slash: POIDetailsActivity adds "/" before the place id itself.
        return url("pois");
    }

    public String getMobTrailsUrl() {
        return url("trails");
    }

    public String getMobileTrailUrl() {
        // Differs from getMobTrailsUrl only by the trailing slash.
        return url("trails/");
    }

    public String getAudioUrl() {
        return url("audio");
    }

    public String getMobileTrailImagesUrl() {
        return url("trails/images/");
    }

    public String getObjectLookupUrl() {
        return url("objects/");
    }

    public String getMobTrailPointsUrl() {
        return url("trails/points/");
    }

    public String getTrailPointDetailsUrl() {
        return url("trail-points/");
    }

    public String getWeatherPageUrl() {
        return url("pages/weather");
    }

    public String getHeritageTreeCategoriesUrl() {
        return url("heritage-trees/categories");
    }

    // Cache

    public String getCacheUrl() {
        // The fourth getter for "cache/flag".
        return url("cache/flag");
    }
}
