/*
 * Stand-in for Google Maps' GoogleMap (the map is a renderer and a server, not rebuilt). It keeps
 * its camera and draws nothing; a camera move is reported to the camera listener on the main
 * looper, as a real map reports it on its next frame.
 */
package com.google.android.gms.maps;

import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;

public class GoogleMap {

    public interface OnCameraChangeListener {
        void onCameraChange(CameraPosition position);
    }

    private final UiSettings uiSettings = new UiSettings();
    private CameraPosition cameraPosition = new CameraPosition(new LatLng(0, 0), 0);
    private OnCameraChangeListener cameraChangeListener;

    public UiSettings getUiSettings() {
        return uiSettings;
    }

    public void setMyLocationEnabled(boolean enabled) {
    }

    public void setOnCameraChangeListener(OnCameraChangeListener listener) {
        cameraChangeListener = listener;
    }

    public void moveCamera(CameraUpdate update) {
        cameraPosition = update.position;
        final CameraPosition moved = cameraPosition;
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (cameraChangeListener != null) cameraChangeListener.onCameraChange(moved);
            }
        });
    }

    public CameraPosition getCameraPosition() {
        return cameraPosition;
    }

    public void clear() {
    }

    public MarkerOptions addMarker(MarkerOptions options) {
        return options;
    }
}
