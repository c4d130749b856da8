package com.google.android.gms.common.api;

/**
 * Stand-in for Google Play services' API key: only names an API that a GoogleApiClient can be built
 * with; O is the type of the options it takes.
 */
public final class Api<O> {
}
