package cn.jpush.android.cache;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Stand-in for JPush's preference store, on SharedPreferences.
 */
public class Sp {
    private static SharedPreferences preferences(Context context) {
        return context.getSharedPreferences("cn.jpush.android.cache", Context.MODE_PRIVATE);
    }

    /** The stored value, or null. */
    public static String get(Context context, Key key) {
        return preferences(context).getString(key.name, null);
    }

    public static void set(Context context, Key key) {
        preferences(context).edit().putString(key.name, key.value).apply();
    }
}
