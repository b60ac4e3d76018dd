/*
 * Stand-in for Google Maps' UiSettings (the map is a renderer and a server, not rebuilt).
 */
package com.google.android.gms.maps;

public class UiSettings {

    private boolean myLocationButtonEnabled;

    public void setMyLocationButtonEnabled(boolean enabled) {
        myLocationButtonEnabled = enabled;
    }
}
