/*
 * An immutable record of an unconfirmed purchase's product, XD trade number, game role, server,
 * extras and order id. Equality and hashing use only the product id, trade number and order id.
 * Two beans that differ only in role, server or extras therefore count as the same transaction in
 * sets and maps.
 */
package com.xd.intl.payment.entities;

import java.util.Objects;

/**
 * A purchase started by the game and not yet confirmed by the XD server.
 */
public class IncompleteTransactionBean {
    private final String productId;
    private final String xdTradeNo;
    private final String gameRoleId;
    private final String gameServerId;
    private final String gameExt;
    private final String gameOrderId;

    public IncompleteTransactionBean(String productId, String xdTradeNo, String gameRoleId, String gameServerId,
                                     String gameExt, String gameOrderId) {
        this.productId = productId;
        this.xdTradeNo = xdTradeNo;
        this.gameRoleId = gameRoleId;
        this.gameServerId = gameServerId;
        this.gameExt = gameExt;
        this.gameOrderId = gameOrderId;
    }

    public String getProductId() {
        return productId;
    }

    public String getXdTradeNo() {
        return xdTradeNo;
    }

    public String getGameRoleId() {
        return gameRoleId;
    }

    public String getGameServerId() {
        return gameServerId;
    }

    public String getGameExt() {
        return gameExt;
    }

    public String getGameOrderId() {
        return gameOrderId;
    }

    @Override
    public boolean equals(Object o) {
        // instanceof also returns false for null.
        if (!(o instanceof IncompleteTransactionBean)) {
            return false;
        }
        IncompleteTransactionBean other = (IncompleteTransactionBean) o;
        // Objects.equals lets any of the three be null, and two nulls match.
        return Objects.equals(productId, other.productId) && Objects.equals(xdTradeNo, other.xdTradeNo)
                && Objects.equals(gameOrderId, other.gameOrderId);
    }

    @Override
    public int hashCode() {
        // Must stay on the same three fields as equals, so that equal beans hash alike.
        return Objects.hash(productId, xdTradeNo, gameOrderId);
    }

    @Override
    public String toString() {
        // Shows only those same three fields.
        return "IncompleteTransactionBean{productId=" + productId + ", xdTradeNo=" + xdTradeNo + ", gameOrderId=" + gameOrderId + "}";
    }
}
