/*
 * Reuses POIDetailsActivity entirely and overrides only its two hooks, so loading, favourites and
 * sharing behave the same.
 */
package com.obnomex.sparks.activities;

/**
 * Details of one heritage tree. A heritage tree is a tagged place, so the screen, its request and
 * its favourite are those of POIDetailsActivity; only the map marker type and the tracked screen
 * name differ.
 */
public class HeritageTreeDetailsActivity extends POIDetailsActivity {

    /**
     * 9 = heritage tree marker on MapActivity.
     */
    @Override
    protected int getMapRating() {
        return 9;
    }

    @Override
    protected String getScreenName() {
        // onStart reports this as "Heritage Tree Details: " plus the place name.
        return "Heritage Tree Details";
    }
}
