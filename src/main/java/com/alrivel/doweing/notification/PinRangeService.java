package com.alrivel.doweing.notification;

import android.Manifest;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Looper;

import androidx.core.content.ContextCompat;

import com.alrivel.doweing.challenge.AppCleaner;
import com.alrivel.doweing.challenge.Pin;
import com.alrivel.doweing.challenge.PinType;
import com.alrivel.doweing.db.PinRecord;

import java.util.ArrayList;
import java.util.HashSet;

/**
 * What AudioGuideNotificationService and SpeedCamNotificationService share: started with a group
 * id, they run in the foreground, follow the device's location and call onEnter for each pin of
 * that group and of their kind whose range the device has just entered (within its radius, in
 * metres). A pin is entered again only after the device has left its range. Reading and
 * reporting happen on the main thread.
 */
public abstract class PinRangeService extends Service {

    static final String EXTRA_GROUP_ID = "group_id";

    private static final long MIN_TIME = 1000;
    private static final String[] PROVIDERS = {LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER};

    private final HashSet<Long> inRange = new HashSet<>();
    private LocationManager locationManager;
    private boolean listening;
    protected long groupId = -1;

    private final LocationListener locationListener = new LocationListener() {
        @Override
        public void onLocationChanged(Location location) {
            checkRanges(location);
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
    };

    static Intent createIntent(Context context, Class<? extends PinRangeService> service, long groupId) {
        Intent intent = new Intent(context, service);
        intent.putExtra(EXTRA_GROUP_ID, groupId);
        return intent;
    }

    /**
     * The kind of pin watched.
     */
    abstract PinType getPinType();

    /**
     * The pin's range in metres, or -1 when the pin is not to be watched.
     */
    abstract int getRange(Pin pin);

    abstract void onEnter(Pin pin, float distance);

    /**
     * The id and text of the service's own ongoing notification.
     */
    abstract int getNotificationId();

    abstract String getNotificationText();

    @Override
    public void onCreate() {
        super.onCreate();
        locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        NotificationManager.getInstance().init(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        startForeground(getNotificationId(), ForegroundNotification.build(this, getNotificationText(),
                ForegroundNotification.createLaunchIntent(this)));
        long id = intent != null ? intent.getLongExtra(EXTRA_GROUP_ID, -1) : -1;
        if (id != groupId) {
            groupId = id;
            inRange.clear();
        }
        startListening();
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onDestroy() {
        if (listening) {
            locationManager.removeUpdates(locationListener);
            listening = false;
        }
        stopForeground(true);
        super.onDestroy();
    }

    private void startListening() {
        if (listening) return;
        boolean fine = ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED;
        boolean coarse = ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED;
        if (!fine && !coarse) return;
        for (String provider : PROVIDERS) {
            if (provider.equals(LocationManager.GPS_PROVIDER) && !fine) continue;
            if (!locationManager.getAllProviders().contains(provider)) continue;
            locationManager.requestLocationUpdates(provider, MIN_TIME, 0, locationListener, Looper.getMainLooper());
            listening = true;
        }
    }

    private void checkRanges(Location location) {
        if (groupId == -1) return;
        HashSet<Long> now = new HashSet<>();
        for (Pin pin : findPins()) {
            int range = getRange(pin);
            com.zenlavik.fnmapkit.model.GeoPoint point = pin.getLocation();
            if (range < 0 || point == null) continue;
            float[] results = new float[1];
            Location.distanceBetween(location.getLatitude(), location.getLongitude(),
                    point.latitude, point.longitude, results);
            if (results[0] > range) continue;
            now.add(pin.getId());
            if (!inRange.contains(pin.getId())) {
                onEnter(pin, results[0]);
            }
        }
        inRange.clear();
        inRange.addAll(now);
    }

    /**
     * The group's stored pins of the watched kind that are not deleted.
     */
    private ArrayList<Pin> findPins() {
        ArrayList<Pin> pins = new ArrayList<>();
        for (PinRecord record : AppCleaner.getRealm().where(PinRecord.class)
                .equalTo("groupId", Long.valueOf(groupId)).findAll()) {
            if (record.getDeletedAt() != null || PinType.fromValue(record.getType()) != getPinType()) continue;
            Pin pin = Pin.findById(record.getId());
            if (pin != null) pins.add(pin);
        }
        return pins;
    }
}
