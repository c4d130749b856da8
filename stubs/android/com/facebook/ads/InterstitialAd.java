package com.facebook.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

/**
 * Stand-in for Facebook Audience Network's interstitial ad: there is no ad server, so every loadAd
 * ends in onError(this, AdError.NO_FILL), posted to the main looper as the real SDK answers
 * asynchronously. The listener is read when the answer arrives, so after destroy() or a null
 * listener nothing is called. isAdLoaded() stays false and show() shows nothing.
 */
public class InterstitialAd implements Ad {
    private volatile InterstitialAdListener listener;

    public InterstitialAd(Context context, String placementId) {
    }

    public void setAdListener(InterstitialAdListener listener) {
        this.listener = listener;
    }

    public void loadAd() {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                InterstitialAdListener current = listener;
                if (current != null) {
                    current.onError(InterstitialAd.this, AdError.NO_FILL);
                }
            }
        });
    }

    public boolean isAdLoaded() {
        return false;
    }

    /**
     * Returns false: there is never an ad to show.
     */
    public boolean show() {
        return false;
    }

    public void destroy() {
        listener = null;
    }
}
