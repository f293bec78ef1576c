package com.dalvevia.Radyab5.Library;

import android.location.Address;

import com.google.android.gms.maps.model.LatLng;

/**
 * One Geocoder answer: its address lines for display and its position for the map.
 */
public class GeoSearchResult {

    private final Address address;

    public GeoSearchResult(Address address) {
        this.address = address;
    }

    /**
     * The address lines joined with ", "; empty when the address has none.
     */
    public String getAddress() {
        StringBuilder text = new StringBuilder();
        for (int i = 0; i <= address.getMaxAddressLineIndex(); i++) {
            String line = address.getAddressLine(i);
            if (line == null || line.equals("")) {
                continue;
            }
            if (text.length() > 0) {
                text.append(", ");
            }
            text.append(line);
        }
        return text.toString();
    }

    public LatLng getLatLng() {
        return new LatLng(address.getLatitude(), address.getLongitude());
    }

    /**
     * The AutoCompleteTextView shows this text when a result is picked.
     */
    @Override
    public String toString() {
        return getAddress();
    }
}
