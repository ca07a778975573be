/*
 * Holds one reward as fixed values: identity, wording, image, point cost and, for a redeemed
 * reward, its voucher id and status. Only hasVoucher derives anything, and only from the voucher
 * id.
 */
package com.obnomex.sparks.models;

/**
 * A reward that can be redeemed with points, or one already redeemed (then it has a voucher id
 * and a status). A null voucher id means no voucher.
 */
public class Reward2 {
    private int id;
    private String name;
    private String description;
    private String imageUrl;
    private int points;
    private String voucherId;
    /**
     * Stored as given; hasVoucher does not look at it.
     */
    private String status;

    public Reward2(int id, String name, String description, String imageUrl, int points,
                   String voucherId, String status) {
        this.id = id;
        this.name = name;
        this.description = description;
        this.imageUrl = imageUrl;
        this.points = points;
        this.voucherId = voucherId;
        this.status = status;
    }

    public int getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getDescription() {
        return description;
    }

    public String getImageUrl() {
        return imageUrl;
    }

    public int getPoints() {
        return points;
    }

    public String getVoucherId() {
        return voucherId;
    }

    public boolean hasVoucher() {
        // Only null counts as no voucher; an empty string still returns true.
        return voucherId != null;
    }

    public String getStatus() {
        return status;
    }
}
