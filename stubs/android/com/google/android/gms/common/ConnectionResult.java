package com.google.android.gms.common;

/**
 * Stand-in for Google Play services' ConnectionResult (the real library can't be had here):
 * only the SUCCESS code that the app compares against.
 */
public class ConnectionResult {
    public static final int SUCCESS = 0;
}
