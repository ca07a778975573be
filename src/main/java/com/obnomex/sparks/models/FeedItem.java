/*
 * Holds one activity feed entry as parsed text values, with getters for display and a setter so
 * the read state can change after loading. The constructor takes the full server record but keeps
 * only nine of its thirteen values.
 */
package com.obnomex.sparks.models;

/**
 * An activity feed entry. The type is the main category, the target id is the tag, and the name
 * that created the entry is highlighted in the message with the colour code. Read state is "1",
 * "0", or "-1" for Community entries, which carry none.
 */
public class FeedItem {
    private String id;
    private String isRead;
    private String imageUrl;
    private String message;
    private String type;
    private String targetId;
    private String highlightText;
    private String date;
    private String highlightColor;

    /**
     * subCategory, createdById, accountId and keywords are accepted and dropped. The rest map by
     * position: tag becomes the target id, mainCategory the type, createdBy the highlight text and
     * createdAt the date. Swapping two String arguments at a call site compiles but mislabels the
     * fields.
     */
    public FeedItem(String id, String isRead, String image, String content, String mainCategory,
                    String subCategory, String tag, String createdBy, String createdById,
                    String accountId, String createdAt, String keywords, String colorCode) {
        this.id = id;
        this.isRead = isRead;
        this.imageUrl = image;
        this.message = content;
        this.type = mainCategory;
        this.targetId = tag;
        this.highlightText = createdBy;
        this.date = createdAt;
        this.highlightColor = colorCode;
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

    public String getDate() {
        return date;
    }

    public String getType() {
        return type;
    }

    public String getTargetId() {
        return targetId;
    }

    public String getHighlightText() {
        return highlightText;
    }

    public String getHighlightColor() {
        return highlightColor;
    }

    public String getIsRead() {
        return isRead;
    }

    /**
     * Changes the read state in place, e.g. from "0" to "1".
     */
    public void setIsRead(String isRead) {
        this.isRead = isRead;
    }
}
