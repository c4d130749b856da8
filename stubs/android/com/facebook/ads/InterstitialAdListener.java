package com.facebook.ads;

/**
 * Stand-in for Facebook Audience Network's interstitial listener. With no ad server here, the
 * interstitial is never shown, so the two extra methods are never called.
 */
public interface InterstitialAdListener extends AdListener {
    void onInterstitialDisplayed(Ad ad);

    void onInterstitialDismissed(Ad ad);
}
