/*
 * Sends the phone's position for the current responsible-driving trip while the service runs.
 * onStartCommand either stops on the "stop" extra or, with fine-location permission, subscribes
 * this listener to whichever of the GPS and network providers the device has. Each fix then
 * reaches onLocationChanged, which reads the trip back from ResponsibleDrivingCache and sends the
 * fix with the trip's event. onDestroy removes the subscription, so the locationManager set in
 * onCreate must stay until then.
 */
package com.cydefen.location;

import android.Manifest;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.IBinder;
import android.os.Looper;

import androidx.core.content.ContextCompat;

import com.cydefen.rds.ResponsibleDrivingCache;
import com.normetix.utils.Log;

/**
 * Reports the phone's position while a responsible-driving trip is on: each fix the
 * LocationManager gives is sent with the trip's event (ResponsibleDrivingCache.sendRDSData).
 * Started by ResponsibleDrivingService; the extra "stop" ends it.
 */
public class LocationUpdatesService extends Service implements LocationListener {

    private static final String THIS_FILE = "LocationUpdatesService";
    /**
     * Passed to requestLocationUpdates as the minimum time between updates; DISTANCE_M is the
     * minimum move, so a provider reports at most every 10 s and only after a 10 m move.
     */
    private static final long INTERVAL_MS = 10000;
    private static final float DISTANCE_M = 10;

    private LocationManager locationManager;

    @Override
    public void onCreate() {
        super.onCreate();
        locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A sticky restart delivers a null intent, which counts as a start, not a stop.
        if (intent != null && intent.getBooleanExtra("stop", false)) {
            stopSelf();
            return START_NOT_STICKY;
        }
        // Without this permission requestLocationUpdates throws a SecurityException, so the
        // service ends instead.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION)
                != PackageManager.PERMISSION_GRANTED) {
            Log.w(THIS_FILE, "No location permission");
            stopSelf();
            return START_NOT_STICKY;
        }
        // When both providers exist, both are subscribed, so fixes from each can arrive
        // interleaved.
        for (String provider : new String[]{LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER}) {
            if (locationManager.getAllProviders().contains(provider)) {
                // The main looper makes onLocationChanged run on the main thread.
                locationManager.requestLocationUpdates(provider, INTERVAL_MS, DISTANCE_M, this, Looper.getMainLooper());
            }
        }
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        locationManager.removeUpdates(this);
        super.onDestroy();
    }

    @Override
    public void onLocationChanged(Location location) {
        // The trip is parsed from the cache on every fix, so an event changed mid-trip is sent
        // from the next fix on.
        ResponsibleDrivingCache trip = ResponsibleDrivingCache.fromJsonString(ResponsibleDrivingCache.getData());
        trip.sendRDSData(trip.getEvent(), String.valueOf(location.getLongitude()), String.valueOf(location.getLatitude()));
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
