/*
 * Stateless accessors that each return a fixed string, except secretValueFourteen, which reads a
 * system property on every call. Callers build request params and read JSON fields through these
 * names, so changing a returned string changes the wire key for every caller.
 */
package com.obnomex.helpers;

/**
 * The names of the JSON keys and request params the backend uses, and the client secret sent
 * with device registration.
 */
public class SecretValues {

    public SecretValues(CipherHelper cipherHelper) {
    }

    /**
     * The name of the ads query param carrying the caller's second loadAds argument.
     */
    public String secretValueOne() {
        return "location_id";
    }

    /**
     * The client secret value, a setting (system property "sparks.clientSecret").
     */
    public String secretValueFourteen() {
        // The property is read on each call, so a value set with System.setProperty applies to
        // later requests; when it is unset, the built-in default is returned.
        return System.getProperty("sparks.clientSecret", "YOUR_CLIENT_SECRET");
    }

    public String getIdKey() {
        return "object_id";
    }

    public String getTokenKey() {
        return "token";
    }

    public String getParkIdKey() {
        return "park_id";
    }

    public String getPcnIdKey() {
        return "pcn_id";
    }

    public String getCategoryIdKey() {
        return "category_id";
    }

    public String getOwnerIdKey() {
        return "owner_id";
    }

    public String getUserIdKey() {
        return "user_id";
    }

    public String getPromotionIdKey() {
        return "promotion_id";
    }

    public String getCampaignIdKey() {
        return "campaign_id";
    }

    public String getApiKeyName() {
        return "api_key";
    }

    /**
     * The name of the title-badges query param carrying the user id.
     */
    public String getApiKey() {
        // Returns the same text as getUserIdKey.
        return "user_id";
    }

    public String getDeviceIdKey() {
        return "device_id";
    }

    public String getAccessTokenKey() {
        return "access_token";
    }

    public String getAccountIdKey() {
        return "account_id";
    }

    public String locationIdKey() {
        // Same text as secretValueOne.
        return "location_id";
    }
}
