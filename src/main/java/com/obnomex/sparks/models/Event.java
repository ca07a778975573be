/*
 * Place describing an event with capacity, venue name, category id and start and end dates, where
 * the subtitle slot holds the category. Dates arrive as strings and are parsed by
 * AppUtils.parseDate, each with its own pattern.
 */
package com.obnomex.sparks.models;

import java.util.Date;

import com.obnomex.helpers.AppUtils;

public class Event extends Place {
    private int capacity;
    private Date startDate;
    private Date endDate;
    private String venueName;
    private String category;
    private int categoryId;

    public Event(int localPlaceId, String name, double lat, double lng, int localObjectType) {
        super(localPlaceId, name, lat, lng, localObjectType);
    }

    public int getCapacity() {
        return capacity;
    }

    public void setCapacity(int capacity) {
        this.capacity = capacity;
    }

    public void setVenueName(String venueName) {
        this.venueName = venueName;
    }

    public String getVenueName() {
        return venueName;
    }

    public void setCategoryId(int categoryId) {
        this.categoryId = categoryId;
    }

    public int getCategoryId() {
        return categoryId;
    }

    /**
     * Overrides Place's subtitle so it is stored in, and read from, the category field instead.
     */
    @Override
    public void setSubtitle(String category) {
        this.category = category;
    }

    @Override
    public String getSubtitle() {
        return category;
    }

    public void setStartDate(String startDate) {
        // The start date uses the date-only pattern while the end date uses the pattern with a
        // time of day; surrounding whitespace is trimmed first, and a null string throws at trim.
        this.startDate = AppUtils.parseDate(startDate.trim(), "yyyy-MM-dd");
    }

    public Date getStartDate() {
        return startDate;
    }

    public void setEndDate(String endDate) {
        this.endDate = AppUtils.parseDate(endDate.trim(), "yyyy-MM-dd HH:mm:ss");
    }

    public Date getEndDate() {
        return endDate;
    }
}
