/*
 * Keeps one process-wide tracker that returns the device's most recent location. The single
 * instance is built lazily on the first getInstance call. It takes the LocationManager from the
 * context held by Dorrarex's shared store and picks the best enabled provider for coarse,
 * low-power fixes. getLastLocation asks that provider for its last known fix and caches it in a
 * static field, which the listener also writes. stopLocationUpdates detaches the listener.
 */
package com.dorrarex.SDK;

import android.content.Context;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;

class LocationTracker {

    /**
     * GPS is only the value used before the constructor runs. The constructor replaces it with
     * getBestProvider's result, which can be null, and getLastLocation checks for that.
     */
    private static String provider = LocationManager.GPS_PROVIDER;
    private static Location lastLocation;
    private final Context context;
    /**
     * This is static but assigned in the instance constructor, so getLastLocation and
     * stopLocationUpdates must only be reached through getInstance.
     */
    private static LocationManager locationManager;
    private LocationTracker() {
        // Depends on Dorrarex's shared store already holding a context.
        context = Dorrarex.sharedInstance().getStore().getContext();
        locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        Criteria criteria = new Criteria();
        criteria.setAccuracy(Criteria.ACCURACY_COARSE);
        criteria.setAltitudeRequired(false);
        criteria.setBearingRequired(false);
        criteria.setCostAllowed(true);
        criteria.setPowerRequirement(Criteria.POWER_LOW);
        provider = locationManager.getBestProvider(criteria, true);
    }

    public static LocationTracker getInstance() {
        return Holder.instance;
    }

    /**
     * The holder class is loaded on the first getInstance call, which makes that call build the
     * single tracker exactly once.
     */
    private static class Holder {
        private static final LocationTracker instance = new LocationTracker();
    }

    private static final LocationListener locationListener = new LocationListener() {
        @Override
        public void onLocationChanged(Location location) {
            lastLocation = location;
            Logger.debug("Dorrarex", "onLocationChanged() called with: location = [" + location + "]");

        }

        @Override
        public void onStatusChanged(String s, int i, Bundle bundle) {
            Logger.debug("Dorrarex", "onStatusChanged() called with: s = [" + s + "], i = [" + i + "], bundle = [" + bundle + "]");

        }

        @Override
        public void onProviderEnabled(String s) {
            Logger.debug("Dorrarex", "onProviderEnabled() called with: s = [" + s + "]");

        }

        @Override
        public void onProviderDisabled(String s) {
            Logger.debug("Dorrarex", "onProviderDisabled() called with: s = [" + s + "]");

        }
    };

    public void stopLocationUpdates() {

        try {
            // Any exception from detaching the listener is only printed, so callers never see a
            // failure here.
            locationManager.removeUpdates(locationListener);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The cache is refreshed only when a provider was found and is enabled. Otherwise the last
     * stored fix is returned, or null if none was ever stored. getLastKnownLocation itself may
     * also return null and overwrite an older fix. An exception, such as a missing location
     * permission, is printed and the cached value is returned.
     */
    public Location getLastLocation() {
        try {
            if (provider != null && locationManager.isProviderEnabled(provider)) {
                lastLocation = locationManager.getLastKnownLocation(provider);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return lastLocation;
    }

}
