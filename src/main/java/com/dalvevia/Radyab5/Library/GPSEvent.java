/*
 * Callbacks for a new Location with its provider, an address string, and a status code.
 */
package com.dalvevia.Radyab5.Library;

import android.location.Location;

public interface GPSEvent {
    void updateLocation(Location location, String provider);
    void updateLocationAddress(String address);
    void updateGPSStatus(int gpsStatus, String provider);
}
