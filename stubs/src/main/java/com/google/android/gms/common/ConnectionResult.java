// Stand-in for Google Play services' ConnectionResult (the real client needs the Play services
// app): the outcome of a connection or availability check.
package com.google.android.gms.common;

public final class ConnectionResult {
    public static final int SUCCESS = 0;
}
