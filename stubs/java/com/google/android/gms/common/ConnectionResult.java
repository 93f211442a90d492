/* Stand-in for Play services' ConnectionResult (no registry serves Play services): the status code that means available. */
package com.google.android.gms.common;

public class ConnectionResult {

    public static final int SUCCESS = 0;
}
