package com.amap.api.location;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Looper;

import java.util.List;

/**
 * Stand-in for AMap's location client: hands on to Android's LocationManager (GPS, which high
 * accuracy mode uses) for fixes and to Geocoder for the address. Without a location permission it reports AMap's error code 12.
 * Privacy consent is only recorded.
 */
public class AMapLocationClient {
    public static final int ERROR_CODE_NO_PERMISSION = 12;

    static boolean privacyAgreed = false;
    static boolean privacyShown = false;

    private final Context context;
    private final LocationManager locationManager;
    private AMapLocationClientOption option = new AMapLocationClientOption();
    private AMapLocationListener listener;
    private boolean started = false;

    private final LocationListener fixListener = new LocationListener() {
        @Override
        public void onLocationChanged(Location location) {
            // While mocks are off, a mock fix is dropped and the listener hears nothing. AMap
            // instead reports such a fix with its mock error code, 15.
            if (!option.mockEnable && location.isMock()) {
                return;
            }
            if (option.onceLocation) {
                locationManager.removeUpdates(this);
                started = false;
            }
            listener.onLocationChanged(toAMapLocation(location));
        }
    };

    public AMapLocationClient(Context context) {
        this.context = context;
        this.locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
    }

    public static void updatePrivacyAgree(Context context, boolean isAgree) {
        privacyAgreed = isAgree;
    }

    public static void updatePrivacyShow(Context context, boolean isContains, boolean isShow) {
        privacyShown = isContains && isShow;
    }

    public void setLocationListener(AMapLocationListener listener) {
        this.listener = listener;
    }

    public void setLocationOption(AMapLocationClientOption option) {
        this.option = option;
    }

    /** Once mode delivers one fix; otherwise fixes keep coming. */
    public void startLocation() {
        if (!hasPermission()) {
            listener.onLocationChanged(new AMapLocation(new Location(LocationManager.GPS_PROVIDER), ERROR_CODE_NO_PERMISSION, "缺少定位权限", null));
            return;
        }
        // Updates are asked for with no minimum time or distance, so fixes come as often as GPS
        // gives them. AMap spaces them by the option's interval, which defaults to 2000 ms; this
        // stub has no interval setting.
        locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 0, fixListener, Looper.getMainLooper());
        started = true;
    }

    /** Drops a pending request; the client is not used again. */
    public void onDestroy() {
        locationManager.removeUpdates(fixListener);
        started = false;
    }

    public boolean isStarted() {
        return started;
    }

    /** The last fix the system holds, or null. */
    public AMapLocation getLastKnownLocation() {
        Location location = hasPermission() ? locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER) : null;
        return location == null ? null : toAMapLocation(location);
    }

    private boolean hasPermission() {
        return context.checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
                || context.checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED;
    }

    private AMapLocation toAMapLocation(Location location) {
        String address = null;
        if (option.needAddress && Geocoder.isPresent()) {
            try {
                List<Address> addresses = new Geocoder(context).getFromLocation(location.getLatitude(), location.getLongitude(), 1);
                if (addresses != null && !addresses.isEmpty()) {
                    address = addresses.get(0).getAddressLine(0);
                }
            } catch (Exception e) {
                // 无地址
            }
        }
        return new AMapLocation(location, 0, "success", address);
    }
}
