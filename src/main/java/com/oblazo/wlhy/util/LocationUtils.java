/*
 * Classifies the app's location access into three levels from its granted permissions. Without
 * fine or coarse location the level is NONE; on API 29 or later without background location it is
 * FRONT; otherwise it is BACKGROUND. For example, coarse access alone gives FRONT on API 30 but
 * BACKGROUND on API 28.
 */
package com.oblazo.wlhy.util;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;

import androidx.core.content.ContextCompat;

/**
 * 定位权限判断
 */
public class LocationUtils {

    public enum LocationPerm {
        /** 未授权定位 */
        NONE,
        /** 仅前台定位 */
        FRONT,
        /** 可后台定位 */
        BACKGROUND
    }

    /**
     * Below API 29 there is no separate background permission, so foreground access counts as
     * BACKGROUND there.
     */
    public static LocationPerm getPermission(Context context) {
        if (!hasFrontLocationPerm(context)) {
            return LocationPerm.NONE;
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q && !granted(context, Manifest.permission.ACCESS_BACKGROUND_LOCATION)) {
            return LocationPerm.FRONT;
        }
        return LocationPerm.BACKGROUND;
    }

    /** 是否有前台定位权限(精确或粗略) */
    public static boolean hasFrontLocationPerm(Context context) {
        // Either the fine or the coarse permission is enough on its own.
        return granted(context, Manifest.permission.ACCESS_FINE_LOCATION) || granted(context, Manifest.permission.ACCESS_COARSE_LOCATION);
    }

    private static boolean granted(Context context, String permission) {
        return ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED;
    }
}
