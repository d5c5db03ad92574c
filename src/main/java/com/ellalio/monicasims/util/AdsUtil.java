/*
 * Starts loading an interstitial ad with a fresh default request, built anew on each call.
 */
package com.ellalio.monicasims.util;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;

public class AdsUtil {

    public static void requestNewInterstitial(InterstitialAd interstitialAd) {
        interstitialAd.loadAd(new AdRequest.Builder().build());
    }
}
