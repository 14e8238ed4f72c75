// Stand-in for Google Play services' com.google.android.gms.common.ConnectionResult (not available here):
// the outcome of a failed GoogleApiClient connection, carried to OnConnectionFailedListener.
package com.google.android.gms.common;

public final class ConnectionResult {
    private final int errorCode;
    private final String message;

    public ConnectionResult(int errorCode, String message) {
        this.errorCode = errorCode;
        this.message = message;
    }

    @Override
    public String toString() {
        return "ConnectionResult{statusCode=" + errorCode + ", message=" + message + "}";
    }
}
