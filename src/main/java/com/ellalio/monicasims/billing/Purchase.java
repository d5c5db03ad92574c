package com.ellalio.monicasims.billing;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A purchase as the store describes it (INAPP_PURCHASE_DATA); toString gives that JSON as received.
 */
public class Purchase {
    private final String mJson;
    private final String mSku;
    final String mToken;

    Purchase(String json) throws JSONException {
        JSONObject o = new JSONObject(json);
        mJson = json;
        mSku = o.getString("productId");
        mToken = o.getString("purchaseToken");
    }

    public String getSku() {
        return mSku;
    }

    @Override
    public String toString() {
        return mJson;
    }
}
