package com.google.android.gms.ads;

/**
 * Stand-in for Google Play services' ad listener: every method does nothing, so subclasses override
 * only what they need and may call super.
 */
public abstract class AdListener {
    public void onAdLoaded() {
    }

    public void onAdClosed() {
    }

    public void onAdFailedToLoad(int errorCode) {
    }
}
