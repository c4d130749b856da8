package com.facebook.ads;

/**
 * Stand-in for Facebook Audience Network's ad error: a code and a message. With no ad server here,
 * every load fails with NO_FILL (code NO_FILL_ERROR_CODE, 1001).
 */
public class AdError {
    public static final int NO_FILL_ERROR_CODE = 1001;
    public static final AdError NO_FILL = new AdError(NO_FILL_ERROR_CODE, "No Fill");

    private final int errorCode;
    private final String errorMessage;

    public AdError(int errorCode, String errorMessage) {
        this.errorCode = errorCode;
        this.errorMessage = errorMessage;
    }

    @Override
    public String toString() {
        return errorCode + " " + errorMessage;
    }
}
