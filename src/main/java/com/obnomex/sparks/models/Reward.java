/*
 * Reward holding a name, label, code, note and count that meets the Checkable and Parcelable
 * contracts and never reports itself as checked.
 */
package com.obnomex.sparks.models;

import android.os.Parcel;
import android.os.Parcelable;

import com.obnomex.helpers.Checkable;

public class Reward implements Parcelable, Checkable {
    public static final Parcelable.Creator<Reward> CREATOR = new Parcelable.Creator<Reward>() {
        @Override
        public Reward createFromParcel(Parcel in) {
            return new Reward(in);
        }

        @Override
        public Reward[] newArray(int size) {
            return new Reward[size];
        }
    };
    private String code;
    private String name;
    private String label;
    private String note;
    private int count;

    /**
     * Only name and code come back from a parcel; label, note and count stay null or 0.
     */
    public Reward(Parcel in) {
        name = in.readString();
        code = in.readString();
    }

    public Reward(String name, String label, String code) {
        this.name = name;
        this.label = label;
        this.code = code;
    }

    public void setCount(int count) {
        this.count = count;
    }

    public void setNote(String note) {
        this.note = note;
    }

    /**
     * Ignores the request, so isChecked returns false whatever a caller sets.
     */
    @Override
    public void setChecked(boolean checked) {
    }

    @Override
    public boolean isChecked() {
        return false;
    }

    @Override
    public String provideUrl() {
        return name;
    }

    public int getCount() {
        return count;
    }

    public String getNote() {
        return note;
    }

    public int describeContents() {
        return 0;
    }

    public String getCode() {
        return code;
    }

    public String getLabel() {
        return label;
    }

    /**
     * Writes name then code, the order in which the Parcel constructor reads them.
     */
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(name);
        dest.writeString(code);
    }
}
