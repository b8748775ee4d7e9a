/*
 * Stand-in for the Google Mobile Ads listener (ad services are not rebuilt here).
 */
package com.google.android.gms.ads;

public class AdListener {
    public void onAdLoaded() {
    }

    public void onAdFailedToLoad(int errorCode) {
    }
}
