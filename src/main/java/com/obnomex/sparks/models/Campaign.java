/*
 * Place extended with campaign details: days left, views, title, url, description and start and
 * end dates. When parcelled, Place's fields go first through super and this class's fields follow,
 * with dates written as text by AppUtils.formatDate and read back by AppUtils.parseDate. The
 * days-left and views counts are set from strings, and text that does not parse leaves the old
 * value.
 */
package com.obnomex.sparks.models;

import android.os.Parcel;
import android.os.Parcelable;

import com.obnomex.helpers.AppUtils;

import java.util.Date;

public class Campaign extends Place implements Parcelable {
	private int daysLeft, views;
	private String title, url, description;
	private Date startDate, endDate;
	
	/**
	 * 1 gives "1 day left", 0 gives "0 days left" and 5 gives "5 days left".
	 */
	public String getDaysLeftText() {
		String result = daysLeft + " days left";
		if(daysLeft <= 1 && daysLeft != 0){
			result = daysLeft + " day left";
		}	
		return result;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getTitle() {
		return title;
	}

	public void setStartDate(Date startDate) {
		this.startDate = startDate;
	}

	public String getUrl() {
		return url;
	}

	public void setEndDate(Date endDate) {
		this.endDate = endDate;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	public Campaign(int id, String name, double latitude, double longtude,
			int distance) {
		super(id, name, latitude, longtude, distance);
	}

	@Override
	public int describeContents() {
		return 0;
	}

	/**
	 * "12" gives 12, while non-numeric text or null throws NumberFormatException, which is logged
	 * and leaves the previous value (0 on a new object).
	 */
	public void setDaysLeft(String daysLeft) {
		try{
			this.daysLeft = Integer.parseInt(daysLeft);
		}
		catch(NumberFormatException e){
			e.printStackTrace();
		}
	}
	
	public void setViews(String views) {
		try{
			this.views = Integer.parseInt(views);
		}
		catch(NumberFormatException e){
			e.printStackTrace();
		}
	}
	
	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// Must come first, because the Parcel constructor calls super(in) before reading this
		// class's fields.
		super.writeToParcel(dest, flags);
		
		dest.writeInt(daysLeft);
		dest.writeInt(views);
		dest.writeString(title);
		dest.writeString(url);
		dest.writeString(description);
		// Dates are sent as formatted text, so what survives the round trip depends on AppUtils's
		// date format.
		dest.writeString(AppUtils.formatDate(startDate));
		dest.writeString(AppUtils.formatDate(endDate));
	}
	
	public static final Parcelable.Creator<Campaign> CREATOR = new Parcelable.Creator<Campaign>() {
        public Campaign createFromParcel(Parcel in) {
            return new Campaign(in); 
        }

        public Campaign[] newArray(int size) {
            return new Campaign[size];
        }
    };
    
    /**
     * Reads in the same order that writeToParcel writes.
     */
    public Campaign(Parcel in) {
        super(in);
        this.daysLeft = in.readInt();
        this.views = in.readInt();
        this.title = in.readString();
        this.url = in.readString();
        this.description = in.readString();
        this.startDate = AppUtils.parseDate(in.readString());
        this.endDate = AppUtils.parseDate(in.readString());
    }
}
