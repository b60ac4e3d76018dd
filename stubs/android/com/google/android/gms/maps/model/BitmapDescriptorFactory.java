/*
 * Stand-in for Google Maps' BitmapDescriptorFactory (the map is a renderer and a server, not
 * rebuilt).
 */
package com.google.android.gms.maps.model;

public final class BitmapDescriptorFactory {

    public static BitmapDescriptor fromResource(int resourceId) {
        return new BitmapDescriptor(resourceId);
    }
}
