package com.facebook.ads;

/**
 * Stand-in for Facebook Audience Network's ad listener. With no ad server here, only onError is
 * ever called.
 */
public interface AdListener {
    void onError(Ad ad, AdError adError);

    void onAdLoaded(Ad ad);

    void onAdClicked(Ad ad);

    void onLoggingImpression(Ad ad);
}
