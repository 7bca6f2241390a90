package com.amap.api.location;

/**
 * Stand-in for AMap's fix callback.
 */
public interface AMapLocationListener {
    void onLocationChanged(AMapLocation location);
}
