// Stand-in for Google Play's billing library, which no registry here serves; the plug-in's jar leaves it out.
// Its newBuilder() hands back the object itself, which its setters fill and build() returns.
package com.android.billingclient.api;

public class QueryPurchasesParams {
    public static QueryPurchasesParams newBuilder() {
        return new QueryPurchasesParams();
    }

    /**
     * Ignored here, so every type comes back, unlike Play Billing.
     */
    public QueryPurchasesParams setProductType(String productType) {
        return this;
    }

    public QueryPurchasesParams build() {
        return this;
    }
}
