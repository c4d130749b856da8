package com.google.android.gms.common.api;

/**
 * Stand-in for Google Play services' result callback: receives the outcome of a PendingResult.
 */
public interface ResultCallback<R> {
    void onResult(R result);
}
