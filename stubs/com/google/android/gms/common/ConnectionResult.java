// Stand-in for Google Play services' ConnectionResult: not served here; the status code the
// diary import compares with.
package com.google.android.gms.common;

/**
 * Status codes of the Play services check.
 */
public final class ConnectionResult {

    public static final int SUCCESS = 0;

    private ConnectionResult() {
    }
}
