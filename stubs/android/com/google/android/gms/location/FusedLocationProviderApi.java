/*
 * Stand-in for Google Play services' fused location provider (Play services is a host program on
 * the device). It hands on to Android's LocationManager and its GPS provider. Like Play services,
 * it refuses a client that is not connected.
 */
package com.google.android.gms.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;

import com.google.android.gms.common.api.GoogleApiClient;

import java.util.HashMap;
import java.util.Map;

public class FusedLocationProviderApi {

    private final Map<LocationListener, android.location.LocationListener> forwarders = new HashMap<>();

    public Location getLastLocation(GoogleApiClient client) {
        return manager(client).getLastKnownLocation(LocationManager.GPS_PROVIDER);
    }

    public void requestLocationUpdates(GoogleApiClient client, LocationRequest request,
                                       final LocationListener listener) {
        removeLocationUpdates(client, listener);
        android.location.LocationListener forwarder = new android.location.LocationListener() {
            @Override
            public void onLocationChanged(Location location) {
                listener.onLocationChanged(location);
            }
        };
        forwarders.put(listener, forwarder);
        manager(client).requestLocationUpdates(LocationManager.GPS_PROVIDER, request.getInterval(), 0,
                forwarder, Looper.getMainLooper());
    }

    public void removeLocationUpdates(GoogleApiClient client, LocationListener listener) {
        LocationManager manager = manager(client);
        android.location.LocationListener forwarder = forwarders.remove(listener);
        if (forwarder != null) manager.removeUpdates(forwarder);
    }

    private static LocationManager manager(GoogleApiClient client) {
        if (!client.isConnected()) throw new IllegalStateException("GoogleApiClient is not connected yet.");
        return (LocationManager) client.getContext().getSystemService(Context.LOCATION_SERVICE);
    }
}
