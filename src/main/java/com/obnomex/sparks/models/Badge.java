/*
 * Holds a badge's text and point value, keeping both colours as strings and turning them into
 * Android colour ints only when they are read.
 */
package com.obnomex.sparks.models;

import android.graphics.Color;

public class Badge {
    private String backgroundColor;
    private int id;
    private String description;
    private String subtitle;
    private String textColor;
    private int points;
    private String title;

    /**
     * The parameter order differs from the field order: textColor comes before backgroundColor.
     */
    public Badge(int id, String title, String subtitle, String textColor, String backgroundColor,
                 int points, String description) {
        this.id = id;
        this.title = title;
        this.subtitle = subtitle;
        this.backgroundColor = backgroundColor;
        this.textColor = textColor;
        this.points = points;
        this.description = description;
    }

    public String getTitle() {
        return title;
    }

    public String getSubtitle() {
        return subtitle;
    }

    public int getPoints() {
        return points;
    }

    public String getDescription() {
        return description;
    }

    public int getBackgroundColor() {
        // Parsed again on every call; Color.parseColor throws IllegalArgumentException for a
        // colour string it does not recognise.
        return Color.parseColor(backgroundColor);
    }

    public int getTextColor() {
        return Color.parseColor(textColor);
    }
}
