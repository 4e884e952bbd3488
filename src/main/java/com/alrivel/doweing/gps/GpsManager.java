/*
 * Lazily creates one process-wide manager that binds to FNLocationTrackService and relays the
 * service's tracking events to a single GpsListener. Until onServiceConnected stores the service,
 * the methods that drive it do nothing, except startService, which sets pendingStart so that
 * tracking begins on connection. serviceCallback is installed on the service at connection.
 * release stops tracking, detaches the callback and unbinds if a bind was made;
 * getLastKnownLocation falls back to the system LocationManager when the service has no location.
 */
package com.alrivel.doweing.gps;

import android.Manifest;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.IBinder;
import android.util.Log;

import com.zenlavik.fnmapkit.model.GeoPoint;
import com.alrivel.doweing.MyApplication;

import java.util.ArrayList;
import java.util.List;

public class GpsManager {

    /**
     * Created on the first getInstance call, with the application context.
     */
    private static GpsManager instance = null;

    private Context context;
    private GpsListener listener;
    private LocationManager locationManager;
    private FNLocationTrackService service;
    /**
     * Set by startService while no service is connected and consumed by onServiceConnected;
     * release clears it.
     */
    private boolean pendingStart = false;
    /**
     * Set once a bind has been requested, so that release calls unbindService only after a bind.
     */
    private boolean bound = false;

    private GpsManager(Context context) {
        this.context = context;
        this.locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
    }

    public static GpsManager getInstance() {
        // The class lock keeps two threads from each creating an instance on the first call.
        synchronized (GpsManager.class) {
            if (instance == null) {
                instance = new GpsManager(MyApplication.getContext());
            }
        }
        return instance;
    }

    public void bindService() {
        // Skips binding when a service is already connected; BIND_AUTO_CREATE creates the service
        // if it isn't running.
        if (service == null) {
            Intent serviceIntent = new Intent(context, FNLocationTrackService.class);
            context.bindService(serviceIntent, connection, Context.BIND_AUTO_CREATE);
            bound = true;
        }
    }

    public void setListener(GpsListener listener) {
        this.listener = listener;
    }

    /**
     * Returns the location permissions not yet granted to the given context, coarse before fine;
     * an empty array means both are granted.
     */
    public String[] getMissingPermissions(Context context) {
        List<String> permissions = new ArrayList<>();
        if (androidx.core.content.PermissionChecker.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            permissions.add(Manifest.permission.ACCESS_COARSE_LOCATION);
        }
        if (androidx.core.content.PermissionChecker.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            permissions.add(Manifest.permission.ACCESS_FINE_LOCATION);
        }
        return permissions.toArray(new String[0]);
    }

    public void startLocationUpdates() {
        if (service != null) {
            service.startLocationUpdates();
        }
    }

    public void stopLocationUpdates() {
        if (service != null) {
            service.stopLocationUpdates();
        }
    }

    public Location getLastKnownLocation() {
        // Prefers the service's last location; the system is queried directly only when that is
        // null or no service is connected.
        Location location = null;
        if (service != null) {
            location = service.getLastLocation();
        }
        if (location == null) {
            // Both permissions are needed before LocationManager is asked; if either is missing,
            // it logs and returns null.
            if (androidx.core.content.ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED ||
                    androidx.core.content.ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                Log.d("FNGPSManager", "GPS permission error, Please turn on ACCESS_FINE_LOCATION & ACCESS_COARSE_LOCATION permission");
                return null;
            }
            // GPS is tried first, and the network provider only when GPS has no cached fix, so the
            // result can still be null.
            location = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
            if (location == null) {
                location = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
            }
        }
        return location;
    }

    public Location getLastLocation() {
        return getLastKnownLocation();
    }

    public void pauseTracking() {
        if (service != null) {
            service.pauseTracking();
        }
    }

    public void resumeTracking() {
        if (service != null) {
            service.resumeTracking();
        }
    }

    public void enableBackground() {
        if (service != null) {
            service.enableBackground();
        }
    }

    public void startService() {
        // With a connected service, tracking starts at once; otherwise the flag defers it to
        // onServiceConnected.
        if (service != null) {
            service.startTracking();
        } else {
            // tracking starts once the service is connected
            pendingStart = true;
            bindService();
        }
        Intent serviceIntent = new Intent(this.context, FNLocationTrackService.class);
        this.context.bindService(serviceIntent, connection, Context.BIND_AUTO_CREATE);
        bound = true;
    }

    public void refresh() {
        if (service != null) {
            service.refresh();
        }
    }

    public void release() {
        // Cleared first, so a connection arriving later does not start tracking.
        pendingStart = false;
        if (service != null) {
            service.stopTracking();
            // Detaching the callback stops further events from reaching the listener.
            service.setCallback(null);
            service = null;
        }
        if (bound) {
            context.unbindService(connection);
            bound = false;
        }
    }

    private ServiceConnection connection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // The binder is cast to the service's LocalBinder, which works only for a service
            // running in the same process.
            GpsManager.this.service = ((FNLocationTrackService.LocalBinder) service).getService();
            GpsManager.this.service.setCallback(serviceCallback);
            // Completes a startService call made before the connection existed.
            if (pendingStart) {
                pendingStart = false;
                GpsManager.this.service.startTracking();
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // The reference is dropped here, so calls that drive the service become no-ops until
            // the next connection.
            GpsManager.this.service.setCallback(null);
            GpsManager.this.service = null;
        }
    };

    /**
     * Forwards each service event unchanged to the current listener; events that arrive while no
     * listener is set are dropped.
     */
    private TrackCallback serviceCallback = new TrackCallback() {
        @Override
        public void onTick(long elapsedTime) {
            if (listener != null) {
                listener.onTick(elapsedTime);
            }
        }

        @Override
        public void onLocationChanged(Location location, float avgSpeed, long startTime) {
            if (listener != null) {
                listener.onLocationChanged(location, avgSpeed, startTime);
            }
        }

        @Override
        public void onLocationFix(Location location, boolean onLocation) {
            if (listener != null) {
                listener.onLocationFix(location, onLocation);
            }
        }

        @Override
        public void onRouteUpdated(ArrayList<GeoPoint> routes, double distance, float speed, long startTime) {
            if (listener != null) {
                listener.onRouteUpdated(routes, distance, speed, startTime);
            }
        }
    };
}
