// Stand-in for com.android.billingclient.api.Purchase (Google Play Billing Library): one purchase, read from its JSON
// {"productId": ..., "purchaseState": a Purchase.PurchaseState value, "purchaseToken": ..., "acknowledged": ...}.
// The stand-in billing service never makes one; only a caller that builds it can hand one to the app.
package com.android.billingclient.api;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.Collections;
import java.util.List;

public final class Purchase {

    public static final class PurchaseState {
        public static final int PURCHASED = 1;
        public static final int PENDING = 2;

        private PurchaseState() {
        }
    }

    private final List<String> products;
    private final int purchaseState;
    private final String purchaseToken;
    private final boolean acknowledged;

    public Purchase(String originalJson, String signature) throws JSONException {
        JSONObject json = new JSONObject(originalJson);
        products = json.has("productId") ? Collections.singletonList(json.getString("productId")) : Collections.emptyList();
        purchaseState = json.optInt("purchaseState", 0);
        purchaseToken = json.optString("purchaseToken", null);
        acknowledged = json.optBoolean("acknowledged", false);
    }

    public List<String> getProducts() {
        return products;
    }

    public int getPurchaseState() {
        return purchaseState;
    }

    public String getPurchaseToken() {
        return purchaseToken;
    }

    public boolean isAcknowledged() {
        return acknowledged;
    }
}
