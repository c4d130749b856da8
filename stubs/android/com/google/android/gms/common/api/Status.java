package com.google.android.gms.common.api;

/**
 * Stand-in for Google Play services' call status: what a finished call hands its callback.
 */
public final class Status {
}
