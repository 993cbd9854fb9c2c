// Stand-in for Google Play's billing library, which no registry here serves; the plug-in's jar leaves it out.
// It plays the store: productsOnSale holds what is sold, paidPurchases what the store has recorded
// as paid, which stays empty (unpaid) unless test code adds to it. Answers come on the calling thread.
package com.android.billingclient.api;

import android.app.Activity;

import java.util.ArrayList;
import java.util.List;

public class BillingClient {
    public static final List<ProductDetails> productsOnSale = new ArrayList<>();
    public static final List<Purchase> paidPurchases = new ArrayList<>();

    public static final class BillingResponseCode {
        public static final int OK = 0;
        public static final int USER_CANCELED = 1;
        public static final int ITEM_NOT_OWNED = 8;
    }

    public static final class ProductType {
        public static final String INAPP = "inapp";
    }

    private final PurchasesUpdatedListener listener;
    private boolean ready;

    private BillingClient(PurchasesUpdatedListener listener) {
        this.listener = listener;
    }

    public static Builder newBuilder(Activity activity) {
        return new Builder();
    }

    public static final class Builder {
        private PurchasesUpdatedListener listener;

        public Builder setListener(PurchasesUpdatedListener listener) {
            this.listener = listener;
            return this;
        }

        public Builder enablePendingPurchases() {
            return this;
        }

        public BillingClient build() {
            return new BillingClient(listener);
        }
    }

    /**
     * Connects at once and always reports OK in this stub, while the real client connects
     * asynchronously, can report failure and may later call onBillingServiceDisconnected, which
     * this stub never does.
     */
    public void startConnection(BillingClientStateListener stateListener) {
        ready = true;
        stateListener.onBillingSetupFinished(new BillingResult(BillingResponseCode.OK));
    }

    public boolean isReady() {
        return ready;
    }

    public void queryProductDetailsAsync(QueryProductDetailsParams params, ProductDetailsResponseListener responseListener) {
        List<ProductDetails> found = new ArrayList<>();
        for (ProductDetails details : productsOnSale) {
            for (QueryProductDetailsParams.Product product : params.productList) {
                if (product.productId.equals(details.getProductId()))
                    found.add(details);
            }
        }
        responseListener.onProductDetailsResponse(new BillingResult(BillingResponseCode.OK), found);
    }

    public void queryPurchasesAsync(QueryPurchasesParams params, PurchasesResponseListener responseListener) {
        responseListener.onQueryPurchasesResponse(new BillingResult(BillingResponseCode.OK), new ArrayList<>(paidPurchases));
    }

    /**
     * Opens no purchase screen here: the listener hears at once from paidPurchases, with
     * USER_CANCELED when nothing matches, whereas the real call shows Play's purchase UI and
     * reports later.
     */
    public BillingResult launchBillingFlow(Activity activity, BillingFlowParams params) {
        String productId = params.productDetailsParamsList.get(0).productDetails.getProductId();
        List<Purchase> bought = new ArrayList<>();
        for (Purchase purchase : paidPurchases) {
            if (purchase.getProducts().contains(productId))
                bought.add(purchase);
        }
        if (bought.isEmpty())
            listener.onPurchasesUpdated(new BillingResult(BillingResponseCode.USER_CANCELED), null);
        else
            listener.onPurchasesUpdated(new BillingResult(BillingResponseCode.OK), bought);
        return new BillingResult(BillingResponseCode.OK);
    }

    public void consumeAsync(ConsumeParams params, ConsumeResponseListener responseListener) {
        for (Purchase purchase : paidPurchases) {
            if (purchase.getPurchaseToken().equals(params.purchaseToken)) {
                paidPurchases.remove(purchase);
                responseListener.onConsumeResponse(new BillingResult(BillingResponseCode.OK), params.purchaseToken);
                return;
            }
        }
        responseListener.onConsumeResponse(new BillingResult(BillingResponseCode.ITEM_NOT_OWNED), params.purchaseToken);
    }
}
