/*
 * Holds one review's id, text and detail line and lets it travel between Android components as a
 * Parcelable. CREATOR rebuilds instances through the Parcel constructor and sizes arrays through
 * newArray.
 */
package com.obnomex.sparks.models;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A must-try review. Details is the line under the text (author and date). All three fields cross
 * a parcel, in the order writeToParcel writes them.
 */
public class Comment implements Parcelable {
    public static final Parcelable.Creator<Comment> CREATOR = new Parcelable.Creator<Comment>() {
        @Override
        public Comment createFromParcel(Parcel in) {
            return new Comment(in);
        }

        @Override
        public Comment[] newArray(int size) {
            return new Comment[size];
        }
    };
    private int id;
    private String content;
    private String details;

    public Comment(int id, String content, String details) {
        this.id = id;
        this.content = content;
        this.details = details;
    }

    /**
     * Reads must follow writeToParcel exactly: swapping the two strings in one place but not the
     * other silently swaps text and details.
     */
    public Comment(Parcel in) {
        id = in.readInt();
        content = in.readString();
        details = in.readString();
    }

    public int getId() {
        return id;
    }

    public String getContent() {
        return content;
    }

    public String getDetails() {
        return details;
    }

    /**
     * No file descriptors are written, so no flags are reported.
     */
    public int describeContents() {
        return 0;
    }

    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(id);
        dest.writeString(content);
        dest.writeString(details);
    }
}
