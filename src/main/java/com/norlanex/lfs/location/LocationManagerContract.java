/*
 * Static entry points that forward each call to the controller singleton, so callers need no
 * instance.
 */
package com.norlanex.lfs.location;

/**
 * LocationManagerContract
 */
public final class LocationManagerContract {

    public static void startUpdatingLocation(boolean inCheckMocking) {
        LocationManagerContractController.getInstance().startUpdatingLocation(inCheckMocking);
    }

    public static void stopUpdatingLocation() {
        LocationManagerContractController.getInstance().stopUpdatingLocation();
    }

    public static LocationInformation getLastLocation() {
        return LocationManagerContractController.getInstance().getLastLocation();
    }
}
