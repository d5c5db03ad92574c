/*
 * Exercises PlayStoreUtil under Robolectric, once with no Play Store bound and once after
 * Host.bindPlayStore. Every listener appends what it receives to the shared answers list, and
 * next() waits for an entry and removes the oldest. The assertions must therefore read results in
 * the order the calls deliver them, and an inventory query adds two entries: the IabResult, then
 * the Inventory.
 */
package com.ellalio.monicasims.billing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;

import com.ellalio.monicasims.util.PlayStoreUtil;
import com.ellalio.monicasims.util.Utils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

import standin.host.Host;

@RunWith(RobolectricTestRunner.class)
public class PlayStoreUtilTest {
    private static final String SUBSCRIPTION = "monicasims_subscription_1";
    /**
     * JUnit builds a new instance for each test, so each test gets its own started activity and an
     * empty answers list.
     */
    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
    private final List<Object> answers = new ArrayList<>();

    private PlayStoreUtil.SubscriptionFinishedListener subscription() {
        return new PlayStoreUtil.SubscriptionFinishedListener() {
            @Override
            public void onSuccess(Purchase purchase) {
                answers.add(purchase);
            }

            @Override
            public void onFailure() {
                answers.add("failure");
            }
        };
    }

    private IabHelper.QueryInventoryFinishedListener inventory() {
        return new IabHelper.QueryInventoryFinishedListener() {
            @Override
            public void onQueryInventoryFinished(IabResult result, Inventory inv) {
                answers.add(result);
                answers.add(inv);
            }
        };
    }

    private Object next() {
        Host.waitFor(() -> !answers.isEmpty());
        return answers.remove(0);
    }

    /** Without a Play Store every call, even one made before set-up ended, ends in a failure. */
    @Test
    public void failsEveryCallWhenNoStoreIsThere() {
        PlayStoreUtil util = new PlayStoreUtil(activity);
        util.hasSubscription(SUBSCRIPTION, subscription());
        // Checked straight after the call: the failure must arrive later, not inside
        // hasSubscription.
        assertTrue(answers.isEmpty());
        assertEquals("failure", next());
        util.initSubscription(SUBSCRIPTION, subscription());
        assertEquals("failure", next());
        util.queryInventory(Utils.getSkuList(), inventory());
        assertTrue(((IabResult) next()).isFailure());
        // Even on failure the listener receives a non-null Inventory, read as the second entry,
        // and that Inventory reports no purchase.
        assertFalse(((Inventory) next()).hasPurchase("monicasims_textquestion_1"));
        // Consuming a null purchase is expected to end in a failure result delivered to the
        // listener, not in an exception.
        util.consumeProduct(null, new IabHelper.OnConsumeFinishedListener() {
            @Override
            public void onConsumeFinished(Purchase purchase, IabResult result) {
                answers.add(result);
            }
        });
        assertTrue(((IabResult) next()).isFailure());
        // With no purchase pending, handleActivityResult returns false, leaving the result to the
        // activity.
        assertFalse(util.getIabHelper().handleActivityResult(10001, Activity.RESULT_CANCELED, null));
    }

    /** A pending purchase takes only its own request code (others go to the screen); closing it reports -1005. */
    @Test
    public void closedPurchaseReportsUserCancelled() {
        Host.bindPlayStore();
        PlayStoreUtil util = new PlayStoreUtil(activity);
        util.buyProduct(activity, "monicasims_textquestion_1", new IabHelper.OnIabPurchaseFinishedListener() {
            @Override
            public void onIabPurchaseFinished(IabResult result, Purchase info) {
                answers.add(result);
            }
        });
        // The purchase screen is launched asynchronously, and its request code is taken from what
        // the shadow activity recorded.
        Host.waitFor(() -> shadowOf(activity).getLastIntentSenderRequest() != null);
        int requestCode = shadowOf(activity).getLastIntentSenderRequest().requestCode;
        // The wrong code is tried first, while the purchase is still pending, so a false here
        // comes from the code check and not from a purchase that had already finished.
        assertFalse(util.getIabHelper().handleActivityResult(requestCode + 1, Activity.RESULT_CANCELED, null));
        assertTrue(util.getIabHelper().handleActivityResult(requestCode, Activity.RESULT_CANCELED, null));
        // Only the cancel sent under the matching code reaches the purchase listener.
        assertEquals(-1005, ((IabResult) next()).getResponse());
    }
}
