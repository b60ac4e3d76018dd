/*
 * Stand-in for Google Maps' BitmapDescriptor (the map is a renderer and a server, not rebuilt):
 * the drawable resource that a marker would show.
 */
package com.google.android.gms.maps.model;

public final class BitmapDescriptor {

    final int resourceId;

    BitmapDescriptor(int resourceId) {
        this.resourceId = resourceId;
    }
}
