/*
 * Wraps one Facebook Audience Network interstitial ad for an activity. The constructor creates the
 * ad and attaches either the caller's listener or this object's empty callbacks. requestAd starts
 * loading, showAd displays the ad only once it has loaded, and onDestroy releases it.
 */
package vn.talrolor.vpnpro.util;

import android.app.Activity;

import com.facebook.ads.Ad;
import com.facebook.ads.AdError;
import com.facebook.ads.InterstitialAd;
import com.facebook.ads.InterstitialAdListener;

public class FANHelper implements InterstitialAdListener {
    private InterstitialAd interstitialAd;

    public FANHelper(Activity activity, String id, InterstitialAdListener mListener) {
        interstitialAd = new InterstitialAd(activity, id);
        if (mListener != null)
            interstitialAd.setAdListener(mListener);
        else
            interstitialAd.setAdListener(this);
    }

    public void requestAd() {
        interstitialAd.loadAd();
    }

    public void onDestroy() {
        if (interstitialAd != null) interstitialAd.destroy();
    }

    /**
     * Returns false without showing anything while no ad has loaded, so requestAd must be called
     * first and the load must finish.
     */
    public boolean showAd() {
        boolean isShow = false;
        if (interstitialAd != null && interstitialAd.isAdLoaded()) {
            isShow = true;
            interstitialAd.show();
        }
        return isShow;
    }

    /**
     * These no-op callbacks are used only when the constructor received no listener.
     */
    @Override
    public void onInterstitialDisplayed(Ad ad) {

    }

    @Override
    public void onInterstitialDismissed(Ad ad) {

    }

    @Override
    public void onError(Ad ad, AdError adError) {

    }

    @Override
    public void onAdLoaded(Ad ad) {

    }

    @Override
    public void onAdClicked(Ad ad) {

    }

    @Override
    public void onLoggingImpression(Ad ad) {

    }
}
