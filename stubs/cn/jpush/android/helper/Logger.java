package cn.jpush.android.helper;

import android.util.Log;

/**
 * Stand-in for JPush's logger, on android.util.Log; the k and doubled forms log at the same level.
 */
public class Logger {
    public static void d(String tag, String msg) {
        Log.d(tag, msg);
    }

    public static void kd(String tag, String msg) {
        Log.d(tag, msg);
    }

    public static void ii(String tag, String msg) {
        Log.i(tag, msg);
    }

    public static void w(String tag, String msg) {
        Log.w(tag, msg);
    }

    public static void ww(String tag, String msg) {
        Log.w(tag, msg);
    }

    public static void kw(String tag, String msg) {
        Log.w(tag, msg);
    }

    public static void e(String tag, String msg, Throwable throwable) {
        Log.e(tag, msg, throwable);
    }

    public static void ee(String tag, String msg) {
        Log.e(tag, msg);
    }

    public static void ke(String tag, String msg) {
        Log.e(tag, msg);
    }
}
