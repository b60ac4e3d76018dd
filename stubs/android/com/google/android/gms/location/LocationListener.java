/*
 * Stand-in for Google Play services' location listener (Play services is a host program on the
 * device).
 */
package com.google.android.gms.location;

import android.location.Location;

public interface LocationListener {
    void onLocationChanged(Location location);
}
