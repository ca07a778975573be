/*
 * Parcelable attachment holding a code, a primary flag, a label, an enabled flag and an optional
 * icon bitmap. writeToParcel writes int, byte, string, byte, then parcelable, and the Parcel
 * constructor reads them back in exactly that order. enabled is only ever set by the Parcel
 * constructor; the other constructor leaves it false.
 */
package com.obnomex.sparks.models;

import android.graphics.Bitmap;
import android.os.BadParcelableException;
import android.os.Parcel;
import android.os.Parcelable;

public class Attachment implements Parcelable{
	private boolean primary, enabled;
	private int code;
	private String label;
	private Bitmap icon;
	
	public boolean isPrimary(){
		return primary;
	}
	
	public String getLabel(){
		return label;
	}
	
	public Attachment(int code, boolean primary, String label){
		this.code = code;
		this.primary = primary;
		this.label = label;
	}
	
	public Attachment(Parcel in){
		this.code = in.readInt();
		// Booleans travel as bytes 1 and 0, and any byte other than 1 reads back as false.
		this.primary = in.readByte() == 1;
		this.label = in.readString();
		this.enabled = (in.readByte() == 1);
		// If the icon cannot be read, the exception is logged and icon stays null, while the
		// fields already read are kept.
		try{
			this.icon = in.readParcelable(Bitmap.class.getClassLoader());
		}
        catch(BadParcelableException e){
        	e.printStackTrace();
        }
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeInt(code);
		dest.writeByte((byte) (primary ? 1 : 0));
		dest.writeString(label);
		dest.writeByte((byte) (enabled ? 1 : 0));
		dest.writeParcelable(icon, flags);
	}
	
	/**
	 * Android looks up this static CREATOR field to rebuild instances from a Parcel.
	 */
	public static final Parcelable.Creator<Attachment> CREATOR = new Parcelable.Creator<Attachment>() {
        public Attachment createFromParcel(Parcel in) {
            return new Attachment(in); 
        }

        public Attachment[] newArray(int size) {
            return new Attachment[size];
        }
    };
}
