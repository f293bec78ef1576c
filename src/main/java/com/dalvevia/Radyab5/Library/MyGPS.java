package com.dalvevia.Radyab5.Library;

import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.util.Log;

import java.io.IOException;
import java.util.List;

/**
 * Follows the device position through LocationManager (GPS and network providers) and reports
 * fixes, their street address (Geocoder, on a background thread) and the GPS provider's state to
 * a GPSEvent. Status 0 means the GPS provider is on, 1 that it is off.
 */
public class MyGPS {

    private static final String TAG = "MyGPS";

    // Smallest time and distance between two fixes asked from a provider
    private static final long MIN_TIME_MS = 10000;
    private static final float MIN_DISTANCE_M = 10;

    private final GPSEvent event;
    private final Context context;
    private LocationManager locationManager;

    private final LocationListener locationListener = new LocationListener() {
        @Override
        public void onLocationChanged(Location location) {
            report(location, location.getProvider());
        }

        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) {
        }

        @Override
        public void onProviderEnabled(String provider) {
            if (LocationManager.GPS_PROVIDER.equals(provider)) {
                event.updateGPSStatus(0, provider);
            }
        }

        @Override
        public void onProviderDisabled(String provider) {
            if (LocationManager.GPS_PROVIDER.equals(provider)) {
                event.updateGPSStatus(1, provider);
            }
        }
    };

    public MyGPS(GPSEvent event, Context context) {
        this.event = event;
        this.context = context;
    }

    /**
     * Hands the last known fix, of the GPS provider or else of the network provider, if there is one.
     */
    public void startMethod2() {
        String[] providers = {LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER};
        for (String provider : providers) {
            try {
                Location location = getLocationManager().getLastKnownLocation(provider);
                if (location != null) {
                    report(location, provider);
                    return;
                }
            } catch (SecurityException | IllegalArgumentException e) {
                Log.d(TAG, "No last location from " + provider + ": " + e);
            }
        }
    }

    /**
     * Reports whether the GPS provider is on.
     */
    public void start() {
        boolean enabled;
        try {
            enabled = getLocationManager().isProviderEnabled(LocationManager.GPS_PROVIDER);
        } catch (SecurityException | IllegalArgumentException e) {
            enabled = false;
        }
        event.updateGPSStatus(enabled ? 0 : 1, LocationManager.GPS_PROVIDER);
    }

    /**
     * Asks the GPS provider, and the network provider where the device has one, for fixes.
     */
    public void setup() {
        LocationManager manager = getLocationManager();
        List<String> providers = manager.getAllProviders();
        String[] wanted = {LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER};
        for (String provider : wanted) {
            if (!providers.contains(provider)) {
                continue;
            }
            try {
                manager.requestLocationUpdates(provider, MIN_TIME_MS, MIN_DISTANCE_M, locationListener);
            } catch (SecurityException | IllegalArgumentException e) {
                Log.d(TAG, "No updates from " + provider + ": " + e);
            }
        }
    }

    /**
     * Stops the updates asked for by setup.
     */
    public void stop() {
        try {
            getLocationManager().removeUpdates(locationListener);
        } catch (SecurityException e) {
            Log.d(TAG, "removeUpdates: " + e);
        }
    }

    private LocationManager getLocationManager() {
        if (locationManager == null) {
            locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        }
        return locationManager;
    }

    /**
     * Passes a fix on at once, and its address once Geocoder has found one.
     */
    private void report(Location location, String provider) {
        event.updateLocation(location, provider);
        final double lat = location.getLatitude();
        final double lng = location.getLongitude();
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    List<Address> addresses = new Geocoder(context).getFromLocation(lat, lng, 1);
                    if (addresses != null && !addresses.isEmpty()) {
                        String text = new GeoSearchResult(addresses.get(0)).getAddress();
                        if (!text.equals("")) {
                            event.updateLocationAddress(text);
                        }
                    }
                } catch (IOException | IllegalArgumentException e) {
                    Log.d(TAG, "No address: " + e);
                }
            }
        }).start();
    }
}
