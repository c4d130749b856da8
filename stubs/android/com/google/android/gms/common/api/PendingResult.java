package com.google.android.gms.common.api;

/**
 * Stand-in for Google Play services' pending result: the outcome of a call, given to the callback
 * once it is known.
 */
public abstract class PendingResult<R> {
    public abstract void setResultCallback(ResultCallback<? super R> callback);
}
