/*
 * Merchant record that can move between Android components as a Parcel, carrying name, url,
 * address, open flag, photo and tag lists and a logo bitmap. The lists start empty, grow through
 * addPhoto and addTag, and the getters hand out those same live lists. The featured flag is kept
 * only in memory and is not part of the parcel.
 */
package com.obnomex.sparks.models;

import android.graphics.Bitmap;
import android.os.BadParcelableException;
import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

/**
 * Parcelable merchant. The logo Bitmap travels inside the parcel along with the text fields.
 * Also stands for a phone contact: name is the contact id, url the display name, tags the e-mail
 * addresses, photos the phone numbers, address the photo id, logo the photo and open whether the
 * photo was looked up.
 */
public class Merchant implements Parcelable {
    public static final Parcelable.Creator<Merchant> CREATOR = new Parcelable.Creator<Merchant>() {
        @Override
        public Merchant createFromParcel(Parcel in) {
            return new Merchant(in);
        }

        @Override
        public Merchant[] newArray(int size) {
            return new Merchant[size];
        }
    };
    private String address;
    /**
     * Created here so that readStringList in the Parcel constructor has a list to fill.
     */
    private ArrayList<String> photos = new ArrayList<>();
    private boolean open;
    private String name;
    private Bitmap logo;
    private String url;
    private ArrayList<String> tags = new ArrayList<>();
    private boolean featured;

    public Merchant(String name, String url) {
        this.name = name;
        this.url = url;
    }

    /**
     * Reads in exactly the order writeToParcel writes; changing one side without the other shifts
     * every later field.
     */
    public Merchant(Parcel in) {
        name = in.readString();
        url = in.readString();
        address = in.readString();
        open = in.readByte() == 1;
        in.readStringList(photos);
        in.readStringList(tags);
        // A logo that cannot be read back is logged and left null, so construction still completes
        // with the text fields in place.
        try {
            logo = in.readParcelable(Bitmap.class.getClassLoader());
        } catch (BadParcelableException e) {
            e.printStackTrace();
        }
    }

    public String getName() {
        return name;
    }

    public void setLogo(Bitmap bmp) {
        logo = bmp;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    public void setOpen(boolean open) {
        this.open = open;
    }

    public String getUrl() {
        return url;
    }

    public void addPhoto(String photoUrl) {
        photos.add(photoUrl);
    }

    /**
     * featured is not written to the parcel, so a copy rebuilt from a parcel reads false.
     */
    public void setFeatured(boolean featured) {
        this.featured = featured;
    }

    public String getAddress() {
        return address;
    }

    public void addTag(String tag) {
        tags.add(tag);
    }

    public Bitmap getLogo() {
        return logo;
    }

    public int describeContents() {
        return 0;
    }

    public ArrayList<String> getPhotos() {
        return photos;
    }

    public ArrayList<String> getTags() {
        return tags;
    }

    public boolean isOpen() {
        return open;
    }

    public boolean isFeatured() {
        return featured;
    }

    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(name);
        dest.writeString(url);
        dest.writeString(address);
        dest.writeByte((byte) (open ? 1 : 0));
        dest.writeStringList(photos);
        dest.writeStringList(tags);
        // Written last, matching the read order; a null logo is written as null and read back as
        // null.
        dest.writeParcelable(logo, flags);
    }
}
