// Stand-in for Play Billing 1.x: a purchase, made from the store's JSON text (product id under "productId").
package com.android.billingclient.api;

import org.json.JSONException;
import org.json.JSONObject;

public class Purchase {

    private final String json, sku;

    /** The signature is not checked. */
    public Purchase(String json, String signature) throws JSONException {
        this.json = json;
        this.sku = new JSONObject(json).getString("productId");
    }

    public String getSku() { return sku; }

    /** The JSON text, as the app sends it to the server. */
    @Override
    public String toString() {
        return json;
    }
}
