/*
 * Stand-in for Google Play services' LocationServices (Play services is a host program on the
 * device).
 */
package com.google.android.gms.location;

public class LocationServices {

    public static final Object API = new Object();

    public static final FusedLocationProviderApi FusedLocationApi = new FusedLocationProviderApi();
}
