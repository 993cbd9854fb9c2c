// Stand-in for Google Play's billing library, which no registry here serves; the plug-in's jar leaves it out.
// A product on sale, made by the host or a test from its id, currency code and formatted price.
package com.android.billingclient.api;

public class ProductDetails {
    private final String productId;
    private final OneTimePurchaseOfferDetails offerDetails;

    public ProductDetails(String productId, String priceCurrencyCode, String formattedPrice) {
        this.productId = productId;
        this.offerDetails = new OneTimePurchaseOfferDetails(priceCurrencyCode, formattedPrice);
    }

    public String getProductId() {
        return productId;
    }

    /**
     * Never null in this stub, even for a subscription, whereas the real method gives null for
     * products that are not one-time.
     */
    public OneTimePurchaseOfferDetails getOneTimePurchaseOfferDetails() {
        return offerDetails;
    }

    public static final class OneTimePurchaseOfferDetails {
        private final String priceCurrencyCode;
        private final String formattedPrice;

        OneTimePurchaseOfferDetails(String priceCurrencyCode, String formattedPrice) {
            this.priceCurrencyCode = priceCurrencyCode;
            this.formattedPrice = formattedPrice;
        }

        public String getPriceCurrencyCode() {
            return priceCurrencyCode;
        }

        public String getFormattedPrice() {
            return formattedPrice;
        }
    }
}
