package cn.jpush.android.helper;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Bundle;

/**
 * Stand-in for JPush's core helper: the app key from meta-data JPUSH_APPKEY and the version
 * numbers of the two SDKs this stand-in plays.
 */
public class JCoreHelper {
    public static final int JCORE_SDK_VERSION_INT = 300;
    public static final int JPUSH_SDK_VERSION_INT = 510;

    /** null when the manifest holds no app key. */
    public static String getAppKey(Context context) {
        try {
            Bundle metaData = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA).metaData;
            return metaData == null ? null : metaData.getString("JPUSH_APPKEY");
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
    }

    public static int getJCoreSDKVersionInt() {
        return JCORE_SDK_VERSION_INT;
    }

    public static int getJPushSDKVersionInt() {
        return JPUSH_SDK_VERSION_INT;
    }
}
