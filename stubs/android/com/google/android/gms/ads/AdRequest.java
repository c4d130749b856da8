package com.google.android.gms.ads;

/**
 * Stand-in for Google Play services' ad request: there is no ad server here, so a request carries
 * nothing and every load answers with ERROR_CODE_NO_FILL.
 */
public class AdRequest {
    /**
     * The error code every load gets through AdListener.onAdFailedToLoad.
     */
    public static final int ERROR_CODE_NO_FILL = 3;

    private AdRequest() {
    }

    public static class Builder {
        public AdRequest build() {
            return new AdRequest();
        }
    }
}
