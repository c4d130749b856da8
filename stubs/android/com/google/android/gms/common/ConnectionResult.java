package com.google.android.gms.common;

/**
 * Stand-in for Google Play services' connection result. Nothing here ever fails to connect, so none
 * is made by the stand-ins themselves.
 */
public class ConnectionResult {
}
