/*
 * Place also carries contact fields (address, phone, website, email), a subtitle, and UI state:
 * selection, list index and an image. Distance can be set directly or recomputed from a reference
 * point through AppUtils.getDistance, and getDistanceText formats it for display. A second
 * constructor accepts coordinates as text.
 */
package com.obnomex.sparks.models;

import android.graphics.Bitmap;
import android.os.Parcel;
import android.os.Parcelable;

import com.obnomex.helpers.AppUtils;

/**
 * Model for a place with an id, coordinates and a distance. Only id, name, latitude, longitude,
 * distance and note cross a Parcel; every other field is default or null after unparcelling.
 */
public class Place implements Parcelable{
	private int id, distance;
	private String name, address, phone, website, email, note, subtitle;
	private double latitude, longitude;
	private boolean selected = false;
	public static int UNSET = -1;
    private int index;
    private Bitmap image;
	
	public Place(int id, String name, double latitude, double longitude, int distance){
		this.id = id;
		this.name = name;
		this.latitude = latitude;
		this.longitude = longitude;
		this.distance = distance;
	}
	
	/**
	 * Parsing happens before any field is set: "45.5" becomes 45.5, non-numeric text throws
	 * NumberFormatException, and null throws NullPointerException.
	 */
	public Place(int id, String name, String latitude, String longitude, int distance){
		double dLatitude = Double.parseDouble(latitude);
		double dLongitude = Double.parseDouble(longitude);
		this.id = id;
		this.name = name;
		this.latitude = dLatitude;
		this.longitude = dLongitude;
		this.distance = distance;
	}
	
	/**
	 * Reads in the same order that writeToParcel writes.
	 */
	public Place(Parcel in) {
		this.id = in.readInt();
		this.name = in.readString();
		this.latitude = in.readDouble();
		this.longitude = in.readDouble();
		this.distance = in.readInt();
		this.note = in.readString();
	}
	
	/**
	 * The arguments are the reference point; the cast cuts off the fraction, so 152.9 is stored as
	 * 152.
	 */
	public void computeDistance(double latitude, double longitude){
		double distance = AppUtils.getDistance(latitude, longitude, this.latitude, this.longitude);
		this.distance = (int)distance;
	}

	public void setImage(Bitmap image) {
		this.image = image;
	}

	public void setSelected(boolean selected) {
		this.selected = selected;
	}

	public void setDistance(int distance) {
		this.distance = distance;
	}

	public void setSubtitle(String subtitle) {
		this.subtitle = subtitle;
	}

	public String getSubtitle() {
		return subtitle;
	}
	
	public void setIndex(int index){
		this.index = index;
	}
	
	public int describeContents() {
		return 0;
	}
	
	/**
	 * Always builds a plain Place, so subclasses such as Campaign that need their own type back
	 * declare their own CREATOR.
	 */
	public static final Parcelable.Creator<Place> CREATOR = new Parcelable.Creator<Place>() {
        public Place createFromParcel(Parcel in) {
            return new Place(in); 
        }

        @Override
        public Place[] newArray(int size) {
            return new Place[size];
        }
    };

	public void setAddress(String address) {
		this.address = address;
	}
	
	public String getAddress(){
		return address;
	}
	
	public void setPhone(String phone){
		this.phone = phone;
	}
	
	public String getPhone(){
		return phone;
	}
	
	public void setNote(String note){
		this.note= note;
	}
	
	public String getNote(){
		return note;
	}
	
	public void setWebsite(String website){
		this.website = website;
	}
	
	public int getId(){
		return id;
	}
	
	public void setEmail(String email){
		this.email = email;
	}
		
	public String getName(){
		return name;
	}
	
	public double getLatitude(){
		return latitude;
	}
	
	public double getLongitude(){
		return longitude;
	}
	
	public int getDistance(){
		return distance;
	}
	
	public String getDistanceText(){
		return AppUtils.formatDistance(distance);
	}
	
	public String getWebsite(){
		return website;
	}
	
	public String getEmail(){
		return email;
	}
	
	/**
	 * Checks only for null, so an empty string still counts as having an email.
	 */
	public boolean hasEmail(){
		return email != null;
	}
	
	public boolean isSelected(){
		return selected;
	}
	
	public int getIndex(){
		return index;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeInt(id);
		dest.writeString(name);
		dest.writeDouble(latitude);
		dest.writeDouble(longitude);
		dest.writeInt(distance);
        dest.writeString(note);
	}
}
