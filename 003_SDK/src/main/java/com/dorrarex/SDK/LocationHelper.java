/*
 * Tracks the device location for the SDK through a single lazily created instance that reads its
 * context from the SDK's store. On first use, the constructor picks the best enabled provider for
 * coarse, low-power fixes. startUpdates registers a shared static listener that caches every fix,
 * and stopUpdates removes it. getLastLocation refreshes the cache from the provider when it can
 * and otherwise returns the cached fix.
 */
package com.dorrarex.SDK;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Process;

class LocationHelper {

    /**
     * Provider for location.
     */
    private static String provider = LocationManager.GPS_PROVIDER;
    /**
     * Application context.
     */
    private final Context context = Dorrarex.sharedInstance().getStore().getContext();
    /**
     * Global location manager service.
     */

    private static LocationManager locationManager;

    /**
     * Location provider change listener.
     */
    private static final LocationListener locationListener = new LocationListener() {
        // Because startUpdates asks for updates with zero time and distance thresholds, this runs
        // for each fix, and the cached value lets getLastLocation answer even without permission.
        public void onLocationChanged(Location location) {
            lastLocation = location;
            Logger.debug(
                    "Dorrarex",
                    "onLocationChanged() called with: location = [" + location + "]");
        }

        public void onStatusChanged(String s, int i, Bundle bundle) {
            Logger.debug(
                    "Dorrarex",
                    "onStatusChanged() called with: s = ["
                            + s
                            + "], i = ["
                            + i
                            + "], bundle = ["
                            + bundle
                            + "]");
        }

        public void onProviderEnabled(String s) {
            Logger.debug("Dorrarex", "onProviderEnabled() called with: s = [" + s + "]");
        }

        public void onProviderDisabled(String s) {
            Logger.debug("Dorrarex", "onProviderDisabled() called with: s = [" + s + "]");
        }
    };

    /**
     * Last reported location from service.
     */
    private static Location lastLocation;

    /**
     * Singleton.
     */
    private LocationHelper() {
        // Runs once, on the first getInstance call; the context field initializer has already run,
        // so the SDK store must hold a context before then.
        locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);

        final Criteria criteria = new Criteria();
        criteria.setAccuracy(Criteria.ACCURACY_COARSE);
        criteria.setAltitudeRequired(false);
        criteria.setBearingRequired(false);
        criteria.setCostAllowed(true);
        criteria.setPowerRequirement(Criteria.POWER_LOW);

        // With enabledOnly true only enabled providers qualify, so the GPS default is replaced and
        // can become null when none match; startUpdates and getLastLocation check for that null.
        provider = locationManager.getBestProvider(criteria, true);
    }

    /**
     * Get singleton instance.
     */
    public static LocationHelper getInstance() {
        // The holder class is initialized on the first call, so the constructor runs lazily and
        // the JVM's class initialization runs it only once even when first calls overlap.
        return InstanceHolder.instance;
    }

    /**
     * Stop geoloaction updates.
     */
    public void stopUpdates() {
        // Skips only when neither fine nor coarse location is granted; either one is enough to
        // proceed.
        if (context.checkPermission(Manifest.permission.ACCESS_FINE_LOCATION, Process.myPid(), Process.myUid()) != PackageManager.PERMISSION_GRANTED && context.checkPermission(Manifest.permission.ACCESS_COARSE_LOCATION, Process.myPid(), Process.myUid()) != PackageManager.PERMISSION_GRANTED) {
            return;
        }
        locationManager.removeUpdates(locationListener);
    }

    /**
     * Start geoloaction updates.
     */
    public void startUpdates() {
        if (context.checkPermission(Manifest.permission.ACCESS_FINE_LOCATION, Process.myPid(), Process.myUid()) != PackageManager.PERMISSION_GRANTED && context.checkPermission(Manifest.permission.ACCESS_COARSE_LOCATION, Process.myPid(), Process.myUid()) != PackageManager.PERMISSION_GRANTED) {
            return;
        }
        // A provider that is disabled right now gets no listener, and onProviderEnabled only logs,
        // so startUpdates must be called again after the provider is turned on.
        if (provider != null && locationManager.isProviderEnabled(provider)) {
            locationManager.requestLocationUpdates(provider, 0L, 0.0F, locationListener);
        }
    }

    /**
     * Get last location from service.
     */
    public Location getLastLocation() {
        if (context.checkPermission(Manifest.permission.ACCESS_FINE_LOCATION, Process.myPid(), Process.myUid()) != PackageManager.PERMISSION_GRANTED && context.checkPermission(Manifest.permission.ACCESS_COARSE_LOCATION, Process.myPid(), Process.myUid()) != PackageManager.PERMISSION_GRANTED) {
            // Without permission the provider is not queried, so this is the listener's last fix,
            // or null if none arrived.
            return lastLocation;
        }
        if (provider != null && locationManager.isProviderEnabled(provider)) {
            // The provider's answer replaces the cache, so this value wins over any fix the
            // listener stored earlier.
            lastLocation = locationManager.getLastKnownLocation(provider);
        }
        return lastLocation;
    }

    /**
     * Singleton holder.
     */
    private static class InstanceHolder {

        /**
         * Singleton instance.
         */
        private static final LocationHelper instance = new LocationHelper();
    }
}
