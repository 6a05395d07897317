/*
 * Immutable record of one order and the game's data attached to it; every field is final and set
 * only by the constructor, so a built instance never changes.
 */
package com.xd.intl.payment.entities;

/**
 * An XD order: the XD trade number (orderId), the product and the game's own order data.
 */
public class XDGOrderInfo {
    public final String orderId;
    public final String productId;
    public final String roleId;
    public final String serverId;
    public final String ext;
    public final int orderType;
    public final int payChannel;
    public final String gameOrderId;
    public final boolean isSubscription;

    /**
     * Stores each argument exactly as passed, with no checks, so null strings and any int values
     * are kept unchanged.
     */
    public XDGOrderInfo(String orderId, String productId, String roleId, String serverId, String ext, int orderType,
                        int payChannel, String gameOrderId, boolean isSubscription) {
        this.orderId = orderId;
        this.productId = productId;
        this.roleId = roleId;
        this.serverId = serverId;
        this.ext = ext;
        this.orderType = orderType;
        this.payChannel = payChannel;
        this.gameOrderId = gameOrderId;
        this.isSubscription = isSubscription;
    }
}
