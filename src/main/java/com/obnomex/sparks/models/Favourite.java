/*
 * Favourite entry that links a favourite id to an item id and a name, with a type string set
 * separately; it is written out as JSON and compared by value.
 */
package com.obnomex.sparks.models;

import org.json.JSONException;
import org.json.JSONObject;

public class Favourite {
    int favouriteId;
    int itemId;
    String name;
    String type;

    public Favourite(int favouriteId, int itemId, String name) {
        this.favouriteId = favouriteId;
        this.itemId = itemId;
        this.name = name;
    }

    /**
     * Returns a new array on each call, so a caller may change it without affecting other callers.
     */
    public static int[] typeIds() {
        return new int[]{
                1, 2, 3, 4, 5, 6, 7
        };
    }

    public void setType(String type) {
        this.type = type;
    }

    public int getItemId() {
        return itemId;
    }

    public int getFavouriteId() {
        return favouriteId;
    }

    public String getName() {
        return name;
    }

    /**
     * The favourite_id key carries itemId, not favouriteId, and favourite_type is whatever setType
     * stored, null if it was never called.
     */
    public JSONObject toJson() throws JSONException {
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("favourite_type", type);
        jsonObject.put("favourite_id", itemId);
        jsonObject.put("name", name);
        return jsonObject;
    }

    /**
     * Equality uses favouriteId, itemId and name; type is ignored, so two entries that differ only
     * in type are equal.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null) {
            return false;
        }
        if (getClass() != o.getClass()) {
            return false;
        }
        Favourite other = (Favourite) o;
        if (favouriteId != other.favouriteId) {
            return false;
        }
        if (itemId != other.itemId) {
            return false;
        }
        if (name == null) {
            if (other.name != null) {
                return false;
            }
        } else if (!name.equals(other.name)) {
            return false;
        }
        return true;
    }

    @Override
    public int hashCode() {
        // Mixes the same three fields as equals: itemId 2, a null name and favouriteId 5 give 33,
        // then 1023, then 31718.
        int result = 31 + itemId;
        result = 31 * result + ((name == null) ? 0 : name.hashCode());
        return 31 * result + favouriteId;
    }
}
