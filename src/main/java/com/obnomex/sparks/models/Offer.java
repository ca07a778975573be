/*
 * Offer built either from full details (id, code, brand, place, expiry, terms) or from just a
 * summary and an expiry. The expiry string is parsed into a Date once at construction and
 * formatted again whenever its text is asked for.
 */
package com.obnomex.sparks.models;

import java.util.Date;
import java.util.LinkedHashMap;

import com.obnomex.helpers.AppUtils;

public class Offer {
    private String code;
    private String title;
    private String brand;
    private String place;
    private int id;
    private Date expiry;
    private String terms;
    private String summary;
    private LinkedHashMap<String, Object> details;

    public Offer(int id, String code, String brand, String place, String expiry, String terms) {
        this.id = id;
        this.code = code;
        this.brand = brand;
        this.place = place;
        // Parsed here with the one-argument AppUtils.parseDate; the second constructor does the
        // same.
        this.expiry = AppUtils.parseDate(expiry);
        this.terms = terms;
    }

    public Offer(String summary, String expiry) {
        this.summary = summary;
        this.expiry = AppUtils.parseDate(expiry);
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public void setDetails(LinkedHashMap<String, Object> details) {
        this.details = details;
    }

    public String getCode() {
        return code;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    /**
     * Formats the stored Date with AppUtils.formatDate, so the text follows that helper's format
     * rather than the incoming string.
     */
    public String getExpiryText() {
        return AppUtils.formatDate(expiry);
    }

    /**
     * Reads entry o of details and returns null when details or the entry is missing.
     */
    public String getOfferText() {
        if (details != null && details.get("o") != null) {
            return details.get("o").toString();
        }
        return null;
    }

    public String getTitle() {
        return title;
    }

    @Override
    public String toString() {
        // The summary wins whenever it is set; otherwise the text is assembled, so code A1, brand
        // B, place P and terms T give A1 is B at P with T, and any missing field shows as null.
        return (summary != null) ? summary : code + " is " + brand + " at " + place + " with " +
                terms;
    }
}
