package com.norlanex.lfs.location;

import android.location.Location;

/**
 * The last location fix: the controller updates it and the game reads it.
 */
public final class LocationInformation {
    private double _latitude = 0;
    private double _longitude = 0;

    public void updateLocation(Location location) {
        _latitude = location.getLatitude();
        _longitude = location.getLongitude();
    }

    public double getLatitude() {
        return _latitude;
    }

    public double getLongitude() {
        return _longitude;
    }
}
