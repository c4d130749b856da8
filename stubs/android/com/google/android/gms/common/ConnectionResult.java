package com.google.android.gms.common;

/**
 * Stand-in for Google Play services' connection result: it only carries an error code. Nothing here
 * ever fails to connect, so none is made by the stand-ins themselves.
 */
public class ConnectionResult {
    private final int errorCode;

    public ConnectionResult(int errorCode) {
        this.errorCode = errorCode;
    }

    @Override
    public String toString() {
        return "ConnectionResult " + errorCode;
    }
}
