/*
 * Stand-in for Google Maps' OnMapReadyCallback (the map is a renderer and a server, not rebuilt).
 */
package com.google.android.gms.maps;

public interface OnMapReadyCallback {
    void onMapReady(GoogleMap googleMap);
}
