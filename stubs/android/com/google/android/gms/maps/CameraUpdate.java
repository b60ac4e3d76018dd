/*
 * Stand-in for Google Maps' CameraUpdate (the map is a renderer and a server, not rebuilt).
 */
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;

public final class CameraUpdate {

    final CameraPosition position;

    CameraUpdate(CameraPosition position) {
        this.position = position;
    }
}
