package com.facebook.ads;

/**
 * Stand-in for Facebook Audience Network's ad error. With no ad server here, every load fails with
 * NO_FILL (code NO_FILL_ERROR_CODE, 1001).
 */
public class AdError {
    public static final int NO_FILL_ERROR_CODE = 1001;
    public static final AdError NO_FILL = new AdError();
}
