// Stand-in for Google Play's billing library, which no registry here serves; the plug-in's jar leaves it out.
// A purchase made from its JSON and signature; the JSON gives productId, purchaseToken and
// purchaseState, where the value of PurchaseState.PENDING means pending and any other purchased.
package com.android.billingclient.api;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.Collections;
import java.util.List;

public class Purchase {
    public static final class PurchaseState {
        public static final int PURCHASED = 1;
        public static final int PENDING = 2;
    }

    private final String originalJson;
    private final String signature;
    private final JSONObject json;

    public Purchase(String originalJson, String signature) throws JSONException {
        this.originalJson = originalJson;
        this.signature = signature;
        this.json = new JSONObject(originalJson);
    }

    public String getOriginalJson() {
        return originalJson;
    }

    public String getSignature() {
        return signature;
    }

    public List<String> getProducts() {
        return Collections.singletonList(json.optString("productId"));
    }

    public String getPurchaseToken() {
        return json.optString("purchaseToken");
    }

    public int getPurchaseState() {
        return json.optInt("purchaseState") == PurchaseState.PENDING ? PurchaseState.PENDING : PurchaseState.PURCHASED;
    }
}
