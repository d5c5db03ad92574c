/*
 * Puts callbacks around the store's billing service. startSetup binds the service and stores the
 * outcome in mSetupResult. queryInventoryAsync, launchPurchaseFlow and consumeAsync each check
 * that outcome first; when it is not success, they pass it straight to their listener. Their
 * remote calls run synchronously on the calling thread, and only the listener call is deferred. A
 * purchase spans two calls: launchPurchaseFlow stores the listener and request code, and the
 * activity must pass its onActivityResult arguments to handleActivityResult to finish it.
 */
package com.ellalio.monicasims.billing;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.RemoteException;
import android.text.TextUtils;

import com.android.vending.billing.IInAppBillingService;

import org.json.JSONException;

import java.util.ArrayList;
import java.util.List;

/**
 * Client of the Play Store's in-app billing service (version 3). Calls are made after startSetup
 * has finished; when it failed, each call answers with the set-up's result. Listeners are always
 * posted to the main thread.
 */
public class IabHelper {
    public static final String ITEM_TYPE_INAPP = "inapp";
    public static final String ITEM_TYPE_SUBS = "subs";

    private static final int API_VERSION = 3;
    /**
     * The store's response codes (3, 8) share one int space with this class's negative codes, so
     * an IabResult can carry either kind.
     */
    private static final int BILLING_UNAVAILABLE = 3;
    private static final int ITEM_NOT_OWNED = 8;
    /**
     * The negative codes come from this class, not the store. -1001 means a RemoteException or a
     * failed intent send. -1002 means missing or unparsable data. -1005 means a cancelled purchase
     * screen. -1006 covers any other activity result.
     */
    private static final int REMOTE_EXCEPTION = -1001;
    private static final int BAD_RESPONSE = -1002;
    private static final int USER_CANCELLED = -1005;
    private static final int UNKNOWN_ERROR = -1006;
    private static final String RESPONSE_CODE = "RESPONSE_CODE";

    public interface OnIabSetupFinishedListener {
        void onIabSetupFinished(IabResult result);
    }

    public interface QueryInventoryFinishedListener {
        void onQueryInventoryFinished(IabResult result, Inventory inv);
    }

    public interface OnIabPurchaseFinishedListener {
        void onIabPurchaseFinished(IabResult result, Purchase info);
    }

    public interface OnConsumeFinishedListener {
        void onConsumeFinished(Purchase purchase, IabResult result);
    }

    private final Context mContext;
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    /**
     * Dropped when bindService fails; dispose unbinds only when this is non-null.
     */
    private ServiceConnection mConnection;
    private IInAppBillingService mService;
    /**
     * Null until setup finishes. queryInventoryAsync, launchPurchaseFlow and consumeAsync all read
     * it first.
     */
    private IabResult mSetupResult;
    /**
     * Both are set only once a buy intent has started, so one purchase is tracked at a time and a
     * later launch replaces an earlier pending one.
     */
    private OnIabPurchaseFinishedListener mPurchaseListener;
    private int mRequestCode;

    public IabHelper(Context context) {
        mContext = context;
    }

    /** Binds the store's billing service; without one the result is response 3 (billing unavailable). */
    public void startSetup(final OnIabSetupFinishedListener listener) {
        mConnection = new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder binder) {
                mService = IInAppBillingService.Stub.asInterface(binder);
                // Starts at 3 so a null interface from asInterface reports billing unavailable
                // without any remote call.
                int response = BILLING_UNAVAILABLE;
                try {
                    if (mService != null)
                        response = mService.isBillingSupported(API_VERSION, mContext.getPackageName(), ITEM_TYPE_INAPP);
                } catch (RemoteException e) {
                    response = REMOTE_EXCEPTION;
                }
                // ServiceConnection callbacks arrive on the main thread, so the listener is called
                // directly here rather than posted.
                setupFinished(listener, response);
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
                // The binding is kept. If the service reconnects, onServiceConnected runs again
                // and the setup listener is called again.
                mService = null;
            }
        };
        // setPackage makes the intent explicit, which bindService requires for services.
        Intent intent = new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending");
        // When no matching service exists, bindService returns false. The connection is dropped so
        // dispose will not unbind it, and the failure is posted so the listener still runs after
        // startSetup returns.
        if (!mContext.bindService(intent, mConnection, Context.BIND_AUTO_CREATE)) {
            mConnection = null;
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    setupFinished(listener, BILLING_UNAVAILABLE);
                }
            });
        }
    }

    private void setupFinished(OnIabSetupFinishedListener listener, int response) {
        // Every nonzero code gets the same message; the code itself keeps the detail.
        mSetupResult = new IabResult(response, response == 0 ? "Billing set up" : "Billing unavailable");
        listener.onIabSetupFinished(mSetupResult);
    }

    /** Owned products of the type, and the details of skus. */
    public void queryInventoryAsync(List<String> skus, String type, final QueryInventoryFinishedListener listener) {
        // Created before the setup check, so the listener always gets a non-null Inventory, which
        // may be empty or partial on failure.
        final Inventory inv = new Inventory();
        IabResult result = mSetupResult;
        if (result.isSuccess()) {
            int response;
            try {
                response = query(inv, skus, type);
            } catch (RemoteException e) {
                response = REMOTE_EXCEPTION;
            } catch (JSONException e) {
                response = BAD_RESPONSE;
            }
            // Replaces the setup result; the code is 0 only when both store calls answered 0.
            result = new IabResult(response, "Inventory query");
        }
        final IabResult r = result;
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                listener.onQueryInventoryFinished(r, inv);
            }
        });
    }

    private int query(Inventory inv, List<String> skus, String type) throws RemoteException, JSONException {
        String token = null;
        // Owned purchases come in pages. A null token asks for the first page, and each
        // INAPP_CONTINUATION_TOKEN is passed back until it is absent or empty.
        do {
            Bundle owned = mService.getPurchases(API_VERSION, mContext.getPackageName(), type, token);
            int response = owned.getInt(RESPONSE_CODE);
            // A nonzero store code stops at once, and the pages already read stay in inv.
            if (response != 0) return response;
            for (String json : owned.getStringArrayList("INAPP_PURCHASE_DATA_LIST")) {
                Purchase p = new Purchase(json);
                // Keyed by SKU, so a later entry with the same productId replaces the earlier one.
                inv.mPurchases.put(p.getSku(), p);
            }
            token = owned.getString("INAPP_CONTINUATION_TOKEN");
        } while (!TextUtils.isEmpty(token));
        Bundle request = new Bundle();
        // Copied into the ArrayList type that Bundle requires; skus must not be null.
        request.putStringArrayList("ITEM_ID_LIST", new ArrayList<>(skus));
        Bundle details = mService.getSkuDetails(API_VERSION, mContext.getPackageName(), type, request);
        int response = details.getInt(RESPONSE_CODE);
        if (response != 0) return response;
        for (String json : details.getStringArrayList("DETAILS_LIST")) {
            SkuDetails d = new SkuDetails(json);
            inv.mSkuDetails.put(d.mSku, d);
        }
        return 0;
    }

    /** Opens the store's purchase screen; its answer comes back through handleActivityResult. */
    public void launchPurchaseFlow(Activity activity, String sku, String type, int requestCode, OnIabPurchaseFinishedListener listener) {
        IabResult result = mSetupResult;
        if (result.isSuccess()) {
            int response;
            try {
                // The last argument is the developer payload, sent empty.
                Bundle buy = mService.getBuyIntent(API_VERSION, mContext.getPackageName(), sku, type, "");
                response = buy.getInt(RESPONSE_CODE);
                if (response == 0) {
                    mPurchaseListener = listener;
                    mRequestCode = requestCode;
                    PendingIntent intent = buy.getParcelable("BUY_INTENT");
                    // The store's answer returns to the activity's onActivityResult with this
                    // request code, so the listener is not called here.
                    activity.startIntentSenderForResult(intent.getIntentSender(), requestCode, new Intent(), 0, 0, 0);
                    return;
                }
            } catch (RemoteException | IntentSender.SendIntentException e) {
                // Clears a listener stored just before a failed intent send, so a stray activity
                // result is not matched to it.
                mPurchaseListener = null;
                response = REMOTE_EXCEPTION;
            }
            result = new IabResult(response, "Purchase of " + sku);
        }
        // Reached on a setup failure, a nonzero buy-intent code or an exception; the purchase
        // passed is null.
        deliverPurchase(listener, result, null);
    }

    /** Returns whether the result was the pending purchase's. */
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        OnIabPurchaseFinishedListener listener = mPurchaseListener;
        // Returns false for other request codes or when nothing is pending, so the activity can
        // handle its own results.
        if (listener == null || requestCode != mRequestCode) return false;
        // Cleared before delivery so the same purchase result cannot be delivered twice.
        mPurchaseListener = null;
        // RESULT_CANCELED becomes -1005, and any code other than OK or CANCELED becomes -1006;
        // RESULT_OK is decided below.
        int response = resultCode == Activity.RESULT_CANCELED ? USER_CANCELLED : UNKNOWN_ERROR;
        Purchase purchase = null;
        if (resultCode == Activity.RESULT_OK) {
            String json = data == null ? null : data.getStringExtra("INAPP_PURCHASE_DATA");
            // With RESULT_OK, the store's RESPONSE_CODE extra is used, read as 0 when absent;
            // missing purchase data gives -1002 instead.
            response = json == null ? BAD_RESPONSE : data.getIntExtra(RESPONSE_CODE, 0);
            try {
                // A purchase is parsed only for code 0, and malformed JSON turns that success into
                // -1002 with no purchase.
                if (response == 0) purchase = new Purchase(json);
            } catch (JSONException e) {
                response = BAD_RESPONSE;
            }
        }
        deliverPurchase(listener, new IabResult(response, "Purchase"), purchase);
        return true;
    }

    private void deliverPurchase(final OnIabPurchaseFinishedListener listener, final IabResult result, final Purchase purchase) {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                listener.onIabPurchaseFinished(result, purchase);
            }
        });
    }

    public void consumeAsync(final Purchase purchase, final OnConsumeFinishedListener listener) {
        IabResult result = mSetupResult;
        if (result.isSuccess()) {
            int response;
            try {
                // A null purchase gives store code 8 at once, with no remote call.
                response = purchase == null ? ITEM_NOT_OWNED
                        : mService.consumePurchase(API_VERSION, mContext.getPackageName(), purchase.mToken);
            } catch (RemoteException e) {
                response = REMOTE_EXCEPTION;
            }
            result = new IabResult(response, "Consume");
        }
        final IabResult r = result;
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                // This listener takes the purchase first, the reverse order of the purchase
                // listener.
                listener.onConsumeFinished(purchase, r);
            }
        });
    }

    /** Unbinds the service and drops results not yet delivered. */
    public void dispose() {
        // Guarded so that calling dispose twice, or after a failed bind, does not unbind an
        // unbound connection.
        if (mConnection != null) mContext.unbindService(mConnection);
        mConnection = null;
        mService = null;
        mPurchaseListener = null;
        mHandler.removeCallbacksAndMessages(null);
    }
}
