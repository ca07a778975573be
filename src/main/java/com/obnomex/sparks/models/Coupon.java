/*
 * Place that also carries a coupon code and a stock count, both set through setters after
 * construction and null or 0 until then.
 */
package com.obnomex.sparks.models;

public class Coupon extends Place {
    private String code;
    private int stock;

    public Coupon(int localPlaceId, String name, double lat, double lng, int localObjectType) {
        super(localPlaceId, name, lat, lng, localObjectType);
    }

    public String getCode() {
        return code;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public void setStock(int stock) {
        this.stock = stock;
    }

    public int getStock() {
        return stock;
    }
}
