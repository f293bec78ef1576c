package com.google.android.gms.maps;

import android.location.Location;

/**
 * Stand-in for the Maps SDK's LocationSource: a provider of "my location" fixes for the map.
 */
public interface LocationSource {
    interface OnLocationChangedListener {
        void onLocationChanged(Location location);
    }

    void activate(OnLocationChangedListener listener);

    void deactivate();
}
