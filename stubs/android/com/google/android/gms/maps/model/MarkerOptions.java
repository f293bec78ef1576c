package com.google.android.gms.maps.model;

/**
 * Stand-in for the Maps SDK's MarkerOptions: a marker's position and title.
 */
public final class MarkerOptions {
    LatLng position;
    String title;

    public MarkerOptions position(LatLng latLng) {
        position = latLng;
        return this;
    }

    public MarkerOptions title(String text) {
        title = text;
        return this;
    }
}
