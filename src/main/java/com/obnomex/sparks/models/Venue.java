/*
 * Place that adds a capacity, which is 0 until setCapacity is called.
 */
package com.obnomex.sparks.models;

public class Venue extends Place {
    private int capacity;

    public Venue(int localPlaceId, String name, double lat, double lng, int localObjectType) {
        super(localPlaceId, name, lat, lng, localObjectType);
    }

    public int getCapacity() {
        return capacity;
    }

    public void setCapacity(int capacity) {
        this.capacity = capacity;
    }
}
