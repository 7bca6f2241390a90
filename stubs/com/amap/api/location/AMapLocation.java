package com.amap.api.location;

import android.location.Location;

/**
 * Stand-in for AMap's fix: an Android Location with AMap's error code (0 for a fix), error text
 * and address.
 */
public class AMapLocation extends Location {
    private final int errorCode;
    private final String errorInfo;
    private final String address;

    public AMapLocation(Location location, int errorCode, String errorInfo, String address) {
        super(location);
        this.errorCode = errorCode;
        this.errorInfo = errorInfo;
        this.address = address;
    }

    public int getErrorCode() {
        return errorCode;
    }

    public String getErrorInfo() {
        return errorInfo;
    }

    public String getAddress() {
        return address;
    }
}
