// Stand-in for Google Play's billing library, which no registry here serves; the plug-in's jar leaves it out.
package com.android.billingclient.api;

import java.util.List;

public interface ProductDetailsResponseListener {
    void onProductDetailsResponse(BillingResult billingResult, List<ProductDetails> productDetailsList);
}
