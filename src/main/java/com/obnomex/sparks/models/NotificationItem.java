/*
 * Holds one notification as text values, with getters for display and a setter for its read state.
 * It mirrors FeedItem but takes twelve values, with a single category and no sub-category, and
 * keeps nine of them.
 */
package com.obnomex.sparks.models;

/**
 * A notification entry. The type is the category, the content id is the tag, and the user name
 * (created_by) is highlighted with the colour code. Read state is "1" or "0".
 */
public class NotificationItem {
    private String id;
    private String isRead;
    private String imageUrl;
    private String message;
    private String type;
    private String contentId;
    private String userName;
    private String time;
    private String color;

    /**
     * createdById, accountId and keywords are accepted and dropped; tag becomes the content id,
     * createdBy the user name and createdAt the time. All twelve are Strings, so argument order is
     * checked only by position.
     */
    public NotificationItem(String id, String isRead, String image, String content, String category,
                            String tag, String createdBy, String createdById, String accountId,
                            String createdAt, String keywords, String colorCode) {
        this.id = id;
        this.isRead = isRead;
        this.imageUrl = image;
        this.message = content;
        this.type = category;
        this.contentId = tag;
        this.userName = createdBy;
        this.time = createdAt;
        this.color = colorCode;
    }

    public String getId() {
        return id;
    }

    public String getMessage() {
        return message;
    }

    public String getImageUrl() {
        return imageUrl;
    }

    public String getTime() {
        return time;
    }

    public String getType() {
        return type;
    }

    public String getContentId() {
        return contentId;
    }

    public String getUserName() {
        return userName;
    }

    public String getColor() {
        return color;
    }

    public String getIsRead() {
        return isRead;
    }

    /**
     * Changes the read state in place, e.g. from "0" to "1", without rebuilding the item.
     */
    public void setIsRead(String isRead) {
        this.isRead = isRead;
    }
}
