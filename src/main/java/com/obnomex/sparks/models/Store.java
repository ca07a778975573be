/*
 * Store with location, rating and contact details plus a list of Polygon2 tickets parsed from
 * JSON. Three constructors fill different subsets (with phone, with distance and address, or with
 * neither), and the remaining fields are set later or stay at their defaults. The object is
 * Parcelable, and writeToParcel and the Parcel constructor must keep the same field order, ending
 * with the ticket list.
 */
package com.obnomex.sparks.models;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;

import com.obnomex.helpers.JsonParser;

public class Store implements Parcelable {
    public static final Parcelable.Creator<Store> CREATOR =
            new Parcelable.Creator<Store>() {
                @Override
                public Store createFromParcel(Parcel in) {
                    return new Store(in);
                }

                @Override
                public Store[] newArray(int size) {
                    return new Store[size];
                }
            };
    private String website;
    private String address;
    private String phone;
    /**
     * Starts empty so that addTickets and readTypedList can append to it; getTickets returns this
     * same list.
     */
    private ArrayList<Polygon2> tickets = new ArrayList<>();
    private int id;
    private String name;
    private double latitude;
    private int distance;
    private int rating;
    private double longitude;

    public Store(int id, String name, int rating, double latitude, double longitude, String phone) {
        this.id = id;
        this.name = name;
        this.rating = rating;
        this.latitude = latitude;
        this.longitude = longitude;
        this.phone = phone;
    }

    /**
     * The only constructor that sets distance; with the others getDistance returns 0.
     */
    public Store(int id, String name, int rating, double latitude, double longitude, int distance,
                 String address) {
        this.id = id;
        this.name = name;
        this.rating = rating;
        this.latitude = latitude;
        this.longitude = longitude;
        this.distance = distance;
        this.address = address;
    }

    public Store(int id, String name, int rating, double latitude, double longitude) {
        this.id = id;
        this.name = name;
        this.rating = rating;
        this.latitude = latitude;
        this.longitude = longitude;
    }

    /**
     * Mirrors writeToParcel field by field; reordering either side shifts every later value.
     */
    public Store(Parcel p) {
        phone = p.readString();
        distance = p.readInt();
        address = p.readString();
        id = p.readInt();
        name = p.readString();
        website = p.readString();
        rating = p.readInt();
        latitude = p.readDouble();
        longitude = p.readDouble();
        // Tickets are rebuilt with Polygon2.CREATOR and appended to the empty list created with
        // the field.
        p.readTypedList(tickets, Polygon2.CREATOR);
    }

    public int getDistance() {
        return distance;
    }

    public void setRating(int rating) {
        this.rating = rating;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    // Entries that fail to parse are skipped
    public void addTickets(JSONArray ticketJson) {
        // A null array adds nothing; each entry is handled on its own, so one JSONException is
        // logged and the loop moves on, and a null result from JsonParser is dropped.
        if (ticketJson != null) {
            for (int i = 0; i < ticketJson.length(); i++) {
                try {
                    // Appends to the tickets already held, so calling twice keeps both batches.
                    Polygon2 ticket = JsonParser.parsePcnLine(ticketJson.getJSONObject(i));
                    if (ticket != null) {
                        tickets.add(ticket);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    public String getAddress() {
        return address;
    }

    public void setWebsite(String website) {
        this.website = website;
    }

    public String getPhone() {
        return phone;
    }

    public int getId() {
        return id;
    }

    public int describeContents() {
        return 0;
    }

    public String getName() {
        return name;
    }

    public double getLatitude() {
        return latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    public int getRating() {
        return rating;
    }

    public ArrayList<Polygon2> getTickets() {
        return tickets;
    }

    public String getWebsite() {
        return website;
    }

    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(phone);
        dest.writeInt(distance);
        dest.writeString(address);
        dest.writeInt(id);
        dest.writeString(name);
        dest.writeString(website);
        dest.writeInt(rating);
        dest.writeDouble(latitude);
        dest.writeDouble(longitude);
        // Written with writeTypedList, so Polygon2 must be Parcelable; the list goes last,
        // matching the reader.
        dest.writeTypedList(tickets);
    }
}
