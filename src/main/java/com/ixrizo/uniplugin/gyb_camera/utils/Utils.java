/*
 * Reads the screen's pixel size from the context's display metrics, as they stand for the current
 * configuration when called.
 */
package com.ixrizo.uniplugin.gyb_camera.utils;

import android.content.Context;

public class Utils {
    /** 屏幕宽度(像素) */
    public static int getWidth(Context context) {
        return context.getResources().getDisplayMetrics().widthPixels;
    }

    /** 屏幕高度(像素) */
    public static int getHeight(Context context) {
        return context.getResources().getDisplayMetrics().heightPixels;
    }
}
