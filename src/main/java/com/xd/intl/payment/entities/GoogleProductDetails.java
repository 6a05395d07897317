/*
 * Copies the id, name and one-time offer price out of a billing library ProductDetails. The game
 * gets only those values, without the library object.
 */
package com.xd.intl.payment.entities;

import com.android.billingclient.api.ProductDetails;

/**
 * A store product as the game sees it.
 */
public class GoogleProductDetails {
    private final String productId;
    private final String name;
    private final GoogleOneTimePurchaseOfferDetails oneTimePurchaseOfferDetails;

    public GoogleProductDetails(ProductDetails details) {
        productId = details.getProductId();
        name = details.getName();
        ProductDetails.OneTimePurchaseOfferDetails offer = details.getOneTimePurchaseOfferDetails();
        // Only the formatted price is kept from the offer, as the store formats it for the user's
        // locale.
        oneTimePurchaseOfferDetails = offer == null ? null : new GoogleOneTimePurchaseOfferDetails(offer.getFormattedPrice());
    }

    public String getProductId() {
        return productId;
    }

    public String getName() {
        return name;
    }

    /** null for a product that is not a one-time purchase */
    public GoogleOneTimePurchaseOfferDetails getGoogleOneTimePurchaseOfferDetails() {
        return oneTimePurchaseOfferDetails;
    }

    /**
     * Holds the store's ready-to-show price text, such as "$0.99". The constructor is
     * package-private, so only this package creates it.
     */
    public static class GoogleOneTimePurchaseOfferDetails {
        private final String formattedPrice;

        GoogleOneTimePurchaseOfferDetails(String formattedPrice) {
            this.formattedPrice = formattedPrice;
        }

        public String getFormattedPrice() {
            return formattedPrice;
        }
    }
}
