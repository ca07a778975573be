package com.obnomex.sparks.models;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Date;
import java.util.LinkedHashMap;

import com.obnomex.helpers.AppUtils;
import com.obnomex.helpers.Checkable;

/**
 * Parcelable and Checkable group. The checked state maps onto selected, and provideUrl returns the
 * name.
 */
public class InterestGroup implements Parcelable, Checkable {
    public static final Parcelable.Creator<InterestGroup> CREATOR =
            new Parcelable.Creator<InterestGroup>() {
                @Override
                public InterestGroup createFromParcel(Parcel in) {
                    return new InterestGroup(in);
                }

                @Override
                public InterestGroup[] newArray(int size) {
                    return new InterestGroup[size];
                }
            };
    private String code;
    private int id;
    private String name;
    private String category;
    private String slogan;
    private Date createdAt;
    private String imageUrl;
    private String logoUrl;
    private String description;
    private String website;
    /**
     * Default text until setEmptyText replaces it.
     */
    private String emptyText = "No Interest Groups";
    private boolean selected;
    private int memberCount;
    private LinkedHashMap<String, Object> details;

    public InterestGroup(int id, String name, String category, String code, String createdAt,
                         int memberCount) {
        this.id = id;
        this.name = name;
        this.code = code;
        this.category = category;
        // The creation time is converted once here and kept as a Date.
        this.createdAt = AppUtils.stringToDateTime(createdAt);
        this.memberCount = memberCount;
    }

    /**
     * Only id, name and selected cross a parcel, in the order writeToParcel writes them. Other
     * fields come back null or 0, and emptyText keeps its default because field initialisers run
     * before this body.
     */
    public InterestGroup(Parcel in) {
        id = in.readInt();
        name = in.readString();
        selected = in.readByte() == 1;
    }

    public void setMemberCount(int memberCount) {
        this.memberCount = memberCount;
    }

    public void setSlogan(String slogan) {
        this.slogan = slogan;
    }

    public void setDetails(LinkedHashMap<String, Object> details) {
        this.details = details;
    }

    @Override
    public void setChecked(boolean checked) {
        selected = checked;
    }

    @Override
    public boolean isChecked() {
        return selected;
    }

    @Override
    public String provideUrl() {
        return name;
    }

    public void setEmptyText(String emptyText) {
        this.emptyText = emptyText;
    }

    public String getDetailsText() {
        // Same lookup as key "o" in Offer: returns null when details is unset or has no "o" entry.
        if (details != null && details.get("o") != null) {
            return details.get("o").toString();
        }
        return null;
    }

    public void setImageUrl(String imageUrl) {
        this.imageUrl = imageUrl;
    }

    public int getId() {
        return id;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public int describeContents() {
        return 0;
    }

    public String getDescription() {
        return description;
    }

    public void setLogoUrl(String logoUrl) {
        this.logoUrl = logoUrl;
    }

    public String getCode() {
        return code;
    }

    public void setWebsite(String website) {
        this.website = website;
    }

    public String getSlogan() {
        return slogan;
    }

    public String getEmptyText() {
        return emptyText;
    }

    public String getLogoUrl() {
        return logoUrl;
    }

    public int getMemberCount() {
        return memberCount;
    }

    public String getCategory() {
        return category;
    }

    /**
     * An empty string counts as no description, the same as null.
     */
    public boolean hasDescription() {
        return description != null && description.length() != 0;
    }

    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(id);
        dest.writeString(name);
        dest.writeByte((byte) (selected ? 1 : 0));
    }
}
