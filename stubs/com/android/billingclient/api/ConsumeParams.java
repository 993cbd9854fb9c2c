// Stand-in for Google Play's billing library, which no registry here serves; the plug-in's jar leaves it out.
// Its newBuilder() hands back the object itself, which its setters fill and build() returns.
package com.android.billingclient.api;

public class ConsumeParams {
    String purchaseToken;

    public static ConsumeParams newBuilder() {
        return new ConsumeParams();
    }

    public ConsumeParams setPurchaseToken(String purchaseToken) {
        this.purchaseToken = purchaseToken;
        return this;
    }

    public ConsumeParams build() {
        return this;
    }
}
