/*
 * Stand-in for Google Maps' UiSettings (the map is a renderer and a server, not rebuilt).
 */
package com.google.android.gms.maps;

public class UiSettings {

    public void setMyLocationButtonEnabled(boolean enabled) {
    }
}
