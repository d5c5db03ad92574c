/*
 * Stand-in for the Play Store's billing service: answers unpaid (it owns nothing and its purchase
 * screen can only be closed); only a test's own call (own, completePurchase) may make it own a product.
 */
package standin.playstore;

import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.android.vending.billing.IInAppBillingService;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

public class PlayStoreStandIn extends IInAppBillingService.Stub {

    /** The component the host binds this stand-in under. */
    public static final ComponentName COMPONENT = new ComponentName("com.android.vending", PlayStoreStandIn.class.getName());

    /** productId, type, price, title. */
    private static final String[][] CATALOGUE = {
            {"monicasims_subscription_1", "subs", "\u20ac4.99", "Subscription"},
            {"monicasims_textquestion_1", "inapp", "\u20ac0.99", "Text question"},
            {"monicasims_imagequestion_1", "inapp", "\u20ac1.99", "Image question"},
            {"monicasims_videoquestion_1", "inapp", "\u20ac2.99", "Video question"}};

    private final Context mContext;
    /** sku -> {purchaseToken, purchase JSON, type} */
    private final Map<String, String[]> mOwned = new LinkedHashMap<>();
    private int mOrders;

    public PlayStoreStandIn(Context context) {
        mContext = context;
    }

    /** Records an owned purchase of sku. */
    public void own(String sku) {
        record(sku);
    }

    /** Records sku owned and returns the Intent the store hands back with RESULT_OK. */
    public Intent completePurchase(String sku) {
        return new Intent().putExtra("RESPONSE_CODE", 0).putExtra("INAPP_PURCHASE_DATA", record(sku))
                .putExtra("INAPP_DATA_SIGNATURE", "");
    }

    private String record(String sku) {
        String token = "standin-token-" + (++mOrders);
        String json = String.format(Locale.US, "{\"orderId\":\"STANDIN.%d\",\"packageName\":\"%s\",\"productId\":\"%s\","
                + "\"purchaseTime\":%d,\"purchaseState\":0,\"purchaseToken\":\"%s\"}",
                mOrders, mContext.getPackageName(), sku, System.currentTimeMillis(), token);
        mOwned.put(sku, new String[]{token, json, item(sku)[1]});
        return json;
    }

    private static String[] item(String sku) {
        for (String[] item : CATALOGUE) {
            if (item[0].equals(sku)) return item;
        }
        return null;
    }

    private static Bundle response(int code) {
        Bundle b = new Bundle();
        b.putInt("RESPONSE_CODE", code);
        return b;
    }

    @Override
    public int isBillingSupported(int apiVersion, String packageName, String type) {
        // Answers 0 for every API version and type, where the Play Store answers for each type and
        // version.
        return 0;
    }

    @Override
    public Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skusBundle) {
        ArrayList<String> details = new ArrayList<>();
        for (String sku : skusBundle.getStringArrayList("ITEM_ID_LIST")) {
            String[] item = item(sku);
            if (item != null && item[1].equals(type)) {
                // Each entry holds only productId, type, price and title, fewer fields than the
                // Play Store's JSON.
                details.add(String.format("{\"productId\":\"%s\",\"type\":\"%s\",\"price\":\"%s\",\"title\":\"%s\"}", (Object[]) item));
            }
        }
        Bundle b = response(0);
        b.putStringArrayList("DETAILS_LIST", details);
        return b;
    }

    @Override
    public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) {
        if (mOwned.containsKey(sku)) return response(7); // item already owned
        Bundle b = response(0);
        // Answers 0 with a buy intent even for a sku outside the catalogue, where the Play Store
        // refuses it.
        Intent purchase = new Intent("standin.playstore.PURCHASE").putExtra("sku", sku);
        b.putParcelable("BUY_INTENT", PendingIntent.getActivity(mContext, sku.hashCode(), purchase, PendingIntent.FLAG_IMMUTABLE));
        return b;
    }

    @Override
    public Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) {
        // The continuation token is ignored: every owned purchase of the type comes in one page,
        // with empty signatures where the Play Store signs each purchase.
        ArrayList<String> skus = new ArrayList<>(), data = new ArrayList<>(), signatures = new ArrayList<>();
        for (Map.Entry<String, String[]> e : mOwned.entrySet()) {
            if (e.getValue()[2].equals(type)) {
                skus.add(e.getKey());
                data.add(e.getValue()[1]);
                signatures.add("");
            }
        }
        Bundle b = response(0);
        b.putStringArrayList("INAPP_PURCHASE_ITEM_LIST", skus);
        b.putStringArrayList("INAPP_PURCHASE_DATA_LIST", data);
        b.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", signatures);
        return b;
    }

    @Override
    public int consumePurchase(int apiVersion, String packageName, String purchaseToken) {
        for (Map.Entry<String, String[]> e : mOwned.entrySet()) {
            if (e.getValue()[0].equals(purchaseToken) && "inapp".equals(e.getValue()[2])) {
                mOwned.remove(e.getKey());
                return 0;
            }
        }
        return 8; // item not owned
    }
}
