package com.alrivel.doweing.gps;

import android.Manifest;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Binder;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.SystemClock;

import androidx.core.content.ContextCompat;

import com.zenlavik.fnmapkit.model.GeoPoint;
import com.alrivel.doweing.R;
import com.alrivel.doweing.notification.ForegroundNotification;

import java.util.ArrayList;

/**
 * The device's position, from the system's GPS and network providers, for GpsManager, which binds
 * it in this process and sets one TrackCallback. startTracking begins a track: from then on every
 * fix is added to the route (not while paused), its length and average speed (metres, metres per
 * second) are kept, and onTick reports the tracked time in milliseconds every second.
 * onLocationFix tells when a fix is first had (true) and when every provider went off (false).
 * enableBackground keeps it running in the foreground, with its notification, until tracking
 * stops. Everything runs and is reported on the main thread.
 */
public class FNLocationTrackService extends Service {

    private static final long MIN_TIME = 1000;
    private static final long TICK = 1000;
    private static final int NOTIFICATION_ID = 9001;
    private static final String[] PROVIDERS = {LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER};

    public class LocalBinder extends Binder {
        public FNLocationTrackService getService() {
            return FNLocationTrackService.this;
        }
    }

    private final IBinder binder = new LocalBinder();
    private final Handler handler = new Handler(Looper.getMainLooper());
    private LocationManager locationManager;
    private TrackCallback callback;

    private boolean updating;
    private boolean hasFix;
    private Location lastLocation;
    private boolean foreground;

    private boolean tracking;
    private boolean paused;
    private long startTime;
    private long trackedBefore;
    private long runStartedAt;
    private ArrayList<GeoPoint> route = new ArrayList<>();
    private Location lastTrackLocation;
    private double distance;

    private final Runnable tick = new Runnable() {
        @Override
        public void run() {
            if (!tracking || paused) return;
            if (callback != null) callback.onTick(getElapsedTime());
            handler.postDelayed(this, TICK);
        }
    };

    private final LocationListener locationListener = new LocationListener() {
        @Override
        public void onLocationChanged(Location location) {
            onLocation(location);
        }

        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) {
        }

        @Override
        public void onProviderEnabled(String provider) {
        }

        @Override
        public void onProviderDisabled(String provider) {
            for (String each : PROVIDERS) {
                if (locationManager.getAllProviders().contains(each) && locationManager.isProviderEnabled(each)) {
                    return;
                }
            }
            if (hasFix) {
                hasFix = false;
                if (callback != null) callback.onLocationFix(lastLocation, false);
            }
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();
        locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    @Override
    public void onDestroy() {
        stopTracking();
        callback = null;
        super.onDestroy();
    }

    public void setCallback(TrackCallback callback) {
        this.callback = callback;
    }

    /**
     * The last fix this service received, null before the first.
     */
    public Location getLastLocation() {
        return lastLocation;
    }

    /**
     * Asks the providers the granted permissions allow (GPS needs the fine one) for a fix every
     * second. Repeat calls do nothing.
     */
    public void startLocationUpdates() {
        if (updating) return;
        boolean fine = ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED;
        boolean coarse = ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED;
        if (!fine && !coarse) return;
        for (String provider : PROVIDERS) {
            if (provider.equals(LocationManager.GPS_PROVIDER) && !fine) continue;
            if (!locationManager.getAllProviders().contains(provider)) continue;
            locationManager.requestLocationUpdates(provider, MIN_TIME, 0, locationListener, Looper.getMainLooper());
            updating = true;
        }
    }

    public void stopLocationUpdates() {
        if (!updating) return;
        locationManager.removeUpdates(locationListener);
        updating = false;
        hasFix = false;
    }

    /**
     * Starts a new track from now, and the location updates.
     */
    public void startTracking() {
        tracking = true;
        paused = false;
        startTime = System.currentTimeMillis();
        trackedBefore = 0;
        runStartedAt = SystemClock.elapsedRealtime();
        route = new ArrayList<>();
        lastTrackLocation = null;
        distance = 0;
        startLocationUpdates();
        handler.removeCallbacks(tick);
        handler.postDelayed(tick, TICK);
    }

    public void pauseTracking() {
        if (!tracking || paused) return;
        trackedBefore += SystemClock.elapsedRealtime() - runStartedAt;
        paused = true;
        handler.removeCallbacks(tick);
    }

    public void resumeTracking() {
        if (!tracking || !paused) return;
        paused = false;
        runStartedAt = SystemClock.elapsedRealtime();
        handler.postDelayed(tick, TICK);
    }

    /**
     * Ends the track and the location updates, and leaves the foreground.
     */
    public void stopTracking() {
        tracking = false;
        paused = false;
        handler.removeCallbacks(tick);
        stopLocationUpdates();
        if (foreground) {
            stopForeground(true);
            foreground = false;
        }
    }

    /**
     * Keeps the service in the foreground, so it goes on while the app is in the background.
     */
    public void enableBackground() {
        if (foreground) return;
        startForeground(NOTIFICATION_ID, ForegroundNotification.build(this, getString(R.string.label_location),
                ForegroundNotification.createLaunchIntent(this)));
        foreground = true;
    }

    /**
     * Asks the providers again (a permission may have been granted since); the next fix is
     * reported through onLocationFix as a new one.
     */
    public void refresh() {
        stopLocationUpdates();
        startLocationUpdates();
    }

    private long getElapsedTime() {
        if (!tracking) return 0;
        return paused ? trackedBefore : trackedBefore + SystemClock.elapsedRealtime() - runStartedAt;
    }

    private float getAverageSpeed() {
        float seconds = getElapsedTime() / 1000f;
        return seconds > 0 ? (float) (distance / seconds) : 0;
    }

    private void onLocation(Location location) {
        lastLocation = location;
        if (!hasFix) {
            hasFix = true;
            if (callback != null) callback.onLocationFix(location, true);
        }
        if (tracking && !paused) {
            if (lastTrackLocation != null) {
                distance += lastTrackLocation.distanceTo(location);
            }
            lastTrackLocation = location;
            route.add(new GeoPoint(location.getLatitude(), location.getLongitude()));
            if (callback != null) {
                callback.onRouteUpdated(new ArrayList<>(route), distance, getAverageSpeed(), startTime);
            }
        }
        if (callback != null) callback.onLocationChanged(location, getAverageSpeed(), startTime);
    }
}
