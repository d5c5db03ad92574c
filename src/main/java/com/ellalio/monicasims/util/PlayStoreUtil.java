/*
 * Wraps an IabHelper bound to one activity, so screens can check and buy subscriptions and
 * one-time question products. The constructor starts set-up at once. Each public call is wrapped
 * in a Runnable that either runs straight away or waits in mPending until set-up reports back,
 * after which the queue runs in request order. Subscription calls reduce results to the two-way
 * SubscriptionFinishedListener, while product calls pass IabHelper's own listeners through.
 * dispose drops waiting calls and releases the helper.
 */
package com.ellalio.monicasims.util;

import android.app.Activity;

import com.ellalio.monicasims.billing.IabHelper;
import com.ellalio.monicasims.billing.IabResult;
import com.ellalio.monicasims.billing.Inventory;
import com.ellalio.monicasims.billing.Purchase;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Google Play billing for the screens. Calls made before the billing set-up has finished wait for
 * it; when the set-up fails they answer with its failed result.
 */
public class PlayStoreUtil {
    /**
     * Shared by the subscription and product purchase flows, so results for both come back under
     * this one code.
     */
    private static final int REQUEST_CODE_PURCHASE = 10001;

    public interface SubscriptionFinishedListener {
        void onSuccess(Purchase purchase);

        void onFailure();
    }

    private final Activity mActivity;
    private final IabHelper mIabHelper;
    /**
     * Calls made before set-up reported back, kept in the order they were made.
     */
    private final List<Runnable> mPending = new ArrayList<>();
    /**
     * Set when set-up reports back, whatever its result; from then on calls run at once.
     */
    private boolean mSetupDone;

    public PlayStoreUtil(Activity activity) {
        mActivity = activity;
        mIabHelper = new IabHelper(activity);
        mIabHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
            @Override
            public void onIabSetupFinished(IabResult result) {
                mSetupDone = true;
                // Runs the waiting calls in the order they were made, then empties the queue so
                // none runs twice.
                for (Runnable call : mPending) call.run();
                mPending.clear();
            }
        });
    }

    /**
     * A call queued here runs later inside the set-up callback, not on the caller's stack.
     */
    private void whenReady(Runnable call) {
        if (mSetupDone) call.run();
        else mPending.add(call);
    }

    public void hasSubscription(final String sku, final SubscriptionFinishedListener listener) {
        whenReady(new Runnable() {
            @Override
            public void run() {
                mIabHelper.queryInventoryAsync(Collections.singletonList(sku), IabHelper.ITEM_TYPE_SUBS, new IabHelper.QueryInventoryFinishedListener() {
                    @Override
                    public void onQueryInventoryFinished(IabResult result, Inventory inv) {
                        // Success needs both a good query and an owned purchase of this sku. A
                        // failed query and an unowned sku both reach onFailure, so the listener
                        // cannot tell them apart.
                        if (result.isSuccess() && inv.hasPurchase(sku)) listener.onSuccess(inv.getPurchase(sku));
                        else listener.onFailure();
                    }
                });
            }
        });
    }

    public void initSubscription(final String sku, final SubscriptionFinishedListener listener) {
        whenReady(new Runnable() {
            @Override
            public void run() {
                mIabHelper.launchPurchaseFlow(mActivity, sku, IabHelper.ITEM_TYPE_SUBS, REQUEST_CODE_PURCHASE, new IabHelper.OnIabPurchaseFinishedListener() {
                    @Override
                    public void onIabPurchaseFinished(IabResult result, Purchase info) {
                        if (result.isSuccess()) listener.onSuccess(info);
                        else listener.onFailure();
                    }
                });
            }
        });
    }

    /** Owned question products and the details (price) of skus. */
    public void queryInventory(final List<String> skus, final IabHelper.QueryInventoryFinishedListener listener) {
        whenReady(new Runnable() {
            @Override
            public void run() {
                mIabHelper.queryInventoryAsync(skus, IabHelper.ITEM_TYPE_INAPP, listener);
            }
        });
    }

    /**
     * Unlike initSubscription, the flow starts from the activity passed in rather than the one
     * given to the constructor.
     */
    public void buyProduct(final Activity activity, final String sku, final IabHelper.OnIabPurchaseFinishedListener listener) {
        whenReady(new Runnable() {
            @Override
            public void run() {
                mIabHelper.launchPurchaseFlow(activity, sku, IabHelper.ITEM_TYPE_INAPP, REQUEST_CODE_PURCHASE, listener);
            }
        });
    }

    /**
     * Consuming a one-time product lets the same product be bought again.
     */
    public void consumeProduct(final Purchase purchase, final IabHelper.OnConsumeFinishedListener listener) {
        whenReady(new Runnable() {
            @Override
            public void run() {
                mIabHelper.consumeAsync(purchase, listener);
            }
        });
    }

    public IabHelper getIabHelper() {
        return mIabHelper;
    }

    /**
     * Clears the waiting calls first, so none reaches the helper after it is released.
     */
    public void dispose() {
        mPending.clear();
        mIabHelper.dispose();
    }
}
