/*
 * Models either an interest group or a person, and the constructor used decides which fields are
 * filled. The group constructor sets id, name, category, code, creation date and member count,
 * while the person constructor sets contact, profile and relationship fields; any other field
 * stays null, 0 or false until a setter fills it. Instances are Checkable for selection lists and
 * Parcelable, but a parcel carries only id, name and the selected flag.
 */
package com.obnomex.sparks.models;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Date;
import java.util.LinkedHashMap;

import com.obnomex.helpers.AppUtils;
import com.obnomex.helpers.Checkable;

/**
 * Parcelable and Checkable group. The checked state maps onto selected, and provideUrl returns the
 * name. Also stands for a person (friend, group member or invitee), built with the person
 * constructor.
 */
public class InterestGroup implements Parcelable, Checkable {
    /**
     * Rebuilds an instance through the Parcel constructor, which reads the three values that
     * writeToParcel writes.
     */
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
     * Empty-list text, kept until setEmptyText replaces it, and also present on copies rebuilt
     * from a parcel.
     */
    private String emptyText = "No Interest Groups";
    private boolean selected;
    private int memberCount;
    /**
     * Extra values keyed by string; only key o is read, by getDetailsText.
     */
    private LinkedHashMap<String, Object> details;
    private String badgeUrl;
    private String email;
    private String phone;
    private String interests;
    private String interestGroups;
    private String gender;
    /**
     * For a person: 0 no friend request, 1 request sent, anything else already a friend.
     */
    private int status;
    private String userId;
    private String accountId;

    public InterestGroup(int id, String name, String category, String code, String createdAt,
                         int memberCount) {
        this.id = id;
        this.name = name;
        this.code = code;
        this.category = category;
        // The creation date string is parsed once here with the one-argument AppUtils.parseDate.
        this.createdAt = AppUtils.parseDate(createdAt);
        this.memberCount = memberCount;
    }

    /**
     * A person (friend, group member or invitee) rather than a group. The image URL is the
     * person's photo.
     */
    public InterestGroup(int id, String name, String imageUrl, String badgeUrl, String email,
                         String phone, String interests, String interestGroups, String gender,
                         int status, String userId, String accountId) {
        this.id = id;
        this.name = name;
        this.imageUrl = imageUrl;
        this.badgeUrl = badgeUrl;
        this.email = email;
        this.phone = phone;
        this.interests = interests;
        this.interestGroups = interestGroups;
        this.gender = gender;
        this.status = status;
        this.userId = userId;
        this.accountId = accountId;
    }

    /**
     * Reads in the order writeToParcel writes: id, name, then selected as a byte where 1 means
     * true.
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

    /**
     * Returns the string form of entry o, or null when there are no details or no such entry.
     */
    public String getDetailsText() {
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

    public String getName() {
        return name;
    }

    public String getImageUrl() {
        return imageUrl;
    }

    public String getBadgeUrl() {
        return badgeUrl;
    }

    public String getEmail() {
        return email;
    }

    public String getPhone() {
        return phone;
    }

    /**
     * An empty phone counts as none, the same as null.
     */
    public boolean hasSms() {
        return phone != null && phone.length() != 0;
    }

    public String getInterests() {
        return interests;
    }

    public String getInterestGroups() {
        return interestGroups;
    }

    public String getGender() {
        return gender;
    }

    public int getStatus() {
        return status;
    }

    /**
     * Lets the status change in place, for example from 0 to 1 once a friend request has been
     * sent.
     */
    public void setStatus(int status) {
        this.status = status;
    }

    public String getUserId() {
        return userId;
    }

    public String getAccountId() {
        return accountId;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    /**
     * 0 tells Android that the parcel holds no special objects such as file descriptors.
     */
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
     * Same rule as hasSms: a null and an empty description both count as none.
     */
    public boolean hasDescription() {
        return description != null && description.length() != 0;
    }

    /**
     * Only id, name and selected travel, so a copy rebuilt from the parcel has every other field
     * at its default.
     */
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(id);
        dest.writeString(name);
        dest.writeByte((byte) (selected ? 1 : 0));
    }
}
