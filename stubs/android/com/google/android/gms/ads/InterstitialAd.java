package com.google.android.gms.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

/**
 * Stand-in for Google Play services' interstitial ad: there is no ad server, so every loadAd ends
 * in onAdFailedToLoad(AdRequest.ERROR_CODE_NO_FILL), posted to the main looper as the real SDK
 * answers asynchronously. The listener is read when the answer arrives, so one cleared in the
 * meantime gets nothing. isLoaded() stays false and show() does nothing.
 */
public class InterstitialAd {
    private String adUnitId;
    private volatile AdListener listener;

    public InterstitialAd(Context context) {
    }

    public void setAdUnitId(String adUnitId) {
        this.adUnitId = adUnitId;
    }

    public void setAdListener(AdListener listener) {
        this.listener = listener;
    }

    public void loadAd(AdRequest request) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                AdListener current = listener;
                if (current != null) {
                    current.onAdFailedToLoad(AdRequest.ERROR_CODE_NO_FILL);
                }
            }
        });
    }

    public boolean isLoaded() {
        return false;
    }

    public void show() {
        Log.w("Ads", "show() called, but no interstitial is loaded for " + adUnitId);
    }
}
