/*
 * Picks a provider from the granted location permissions and the enabled providers. It then asks
 * for a single fix and hands that fix to the caller's callback.
 */
package com.renranor.datalock_plus.utils;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;

import androidx.core.content.ContextCompat;

/**
 * Asks the LocationManager for one location fix. Without a location permission, or with no provider enabled, no
 * fix is asked for and the callback is not called.
 */
public class SingleShotLocationProvider {

    public interface LocationCallback {
        void onNewLocationAvailable(Location location);
    }

    /**
     * The permission warning is silenced because the permission checks run at the top of the
     * method, not right before the request.
     */
    @SuppressWarnings({"MissingPermission", "deprecation"})
    public static void requestSingleUpdate(Context context, final LocationCallback callback) {
        boolean fine = ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED;
        boolean coarse = ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED;
        LocationManager manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        // Either location permission is enough to continue. The fine permission only matters when
        // choosing GPS below.
        if (manager == null || !(fine || coarse)) {
            return;
        }
        String provider;
        // GPS is preferred but needs the fine permission; otherwise the network provider is used.
        // Example: with only coarse granted and both providers on, the network provider is chosen.
        if (fine && manager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
            provider = LocationManager.GPS_PROVIDER;
        } else if (manager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
            provider = LocationManager.NETWORK_PROVIDER;
        } else {
            return;
        }
        // The listener is delivered on the main looper, so the callback runs on the UI thread
        // whichever thread called. Only onLocationChanged forwards anything; the status methods do
        // nothing.
        manager.requestSingleUpdate(provider, new LocationListener() {
            @Override
            public void onLocationChanged(Location location) {
                callback.onNewLocationAvailable(location);
            }

            @Override
            public void onStatusChanged(String provider, int status, Bundle extras) {
            }

            @Override
            public void onProviderEnabled(String provider) {
            }

            @Override
            public void onProviderDisabled(String provider) {
            }
        }, Looper.getMainLooper());
    }
}
