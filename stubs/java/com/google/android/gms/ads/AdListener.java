// Stand-in for the Google Mobile Ads SDK's AdListener: callbacks of an InterstitialAd, empty by
// default.
package com.google.android.gms.ads;

public abstract class AdListener {

    public void onAdLoaded() {
    }

    public void onAdClosed() {
    }

    public void onAdFailedToLoad(int errorCode) {
    }
}
