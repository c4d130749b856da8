package com.google.android.gms.common.api;

/**
 * Stand-in for Google Play services' optional pending result: a PendingResult whose outcome may
 * already be known, in which case isDone() is true and get() returns it.
 */
public abstract class OptionalPendingResult<R> extends PendingResult<R> {
    public abstract boolean isDone();

    public abstract R get();
}
