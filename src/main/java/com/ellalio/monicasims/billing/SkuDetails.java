package com.ellalio.monicasims.billing;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A product's details as the store describes them (an entry of DETAILS_LIST).
 */
public class SkuDetails {
    final String mSku;
    private final String mPrice;

    SkuDetails(String json) throws JSONException {
        JSONObject o = new JSONObject(json);
        mSku = o.getString("productId");
        mPrice = o.getString("price");
    }

    public String getPrice() {
        return mPrice;
    }
}
