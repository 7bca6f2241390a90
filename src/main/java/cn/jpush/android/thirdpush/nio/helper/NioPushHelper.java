/*
 * Drives registration with the vendor push SDK (SkyPushAgent) and relays its results to JPush
 * through JThirdPlatFormInterface, keeping all state in static fields. init records the
 * application Context and, once, whether the device manufacturer matches and the SDK reports push
 * support. The app id is resolved lazily, first from the Bundle given to register2 and then from
 * manifest meta-data, and cached. register2 is the entry point: it stores that Bundle, runs init,
 * requires a non-empty app id, resumes push if paused, registers and installs NioPushCallback.
 * NioPushCallback reports back through reportToken, reportError and sendMessageAction.
 */
package cn.jpush.android.thirdpush.nio.helper;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;

import cn.jpush.android.api.JThirdPlatFormInterface;
import cn.jpush.android.cache.Key;
import cn.jpush.android.cache.Sp;
import cn.jpush.android.helper.JCoreHelper;
import cn.jpush.android.helper.Logger;

import com.skyui.push.sdk.SkyPushAgent;

import org.json.JSONObject;

public abstract class NioPushHelper {
    static final String TAG = "NioPushHelper";
    /**
     * Set only by init, and true only when both the manufacturer check and checkSupportPush pass.
     */
    private static boolean supportNio = false;

    public static byte getPlatform(Context context){
        return 16;
    }
    private static boolean checkSupportPush(Context context) {
        boolean value=false;
        try {
            value = SkyPushAgent.getPushService().isSupportPush(context);
        } catch (Throwable throwable) {
            Logger.ee(TAG, "Please check *.jar files your project depends on, can't load class - SkyPushAgent \nerror:" + throwable);
            // A missing or failing SDK becomes a RuntimeException that propagates out of init and
            // isNioSupported; register2 catches it and reports j10001.
            throw new RuntimeException("Please check *.jar files your project depends on.",throwable);
        }

        return value;
    }

    private static boolean initialized;
    /**
     * Cache for getAppId; an empty value counts as unresolved, so an empty result is looked up
     * again on the next call.
     */
    public static String appId = "";
    /**
     * Set by init and used as the Context for every action sent to JPush; null until init runs
     * with a non-null context.
     */
    public static Context appContext;
    public static String getAppId(Context context) {
        if (!TextUtils.isEmpty(appId)) {
            return appId;
        }
        if (context == null) {
            Logger.ww(TAG, "getAppID error context was null");
            // A null context returns null and leaves the cache unchanged.
            return null;
        }
        appId = resolveAppId(context);
        return appId;
    }

    public static String getRid2(Context context) {
        String token = null;
        try {
            if (context == null) {
                Logger.d(TAG, "context is null");
                return null;
            }
            token = SkyPushAgent.getPushService().getRid(context);

        } catch (Throwable throwable) {
            // Any SDK failure is logged and yields null, the same result as a null context.
            Logger.kw(TAG, "get token error:" + throwable.getMessage());
        }
        return token;
    }

    public static synchronized void init(Context context) {
        if (initialized) return;

        if (context == null) {
            Logger.d(TAG, "context is null");
            // Returning here leaves initialized false, so a later call with a context can still
            // run the check.
            return;
        }

        appContext = context;
        String manufacturer = "";
        try {
            manufacturer = Build.MANUFACTURER;
        } catch (Throwable throwable) {
            Logger.ww(TAG, "get manufacturer error:" + throwable);
        }

        // The && short-circuits, so the SDK is queried only when the manufacturer matches,
        // ignoring case.
        if ("NIO".equalsIgnoreCase(manufacturer) && checkSupportPush(context)) {
            supportNio = true;
        }
        Logger.kd(TAG, (supportNio? "support " : "not support ") + "NIO");

        // Set even when unsupported, so later calls return at once with the first result.
        initialized = true;
    }

    /**
     * Returns true when the JPush app key or either SDK version differs from what was hashed last
     * time. The caller can then clear the old plugin token.
     */
    public static boolean shouldClearRid(Context context) {
        String appkey = JCoreHelper.getAppKey(context);
        if (TextUtils.isEmpty(appkey)) {
            Logger.ii(TAG,"jpush appkey is empty,need not clear plugin rid");
            return false;
        }


        String oldhash = Sp.get(context,Key.ThirdPush_ClearFlag());
        String mformat = appkey + JCoreHelper.getJCoreSDKVersionInt() + JCoreHelper.getJPushSDKVersionInt();//比对格式
        String currenthash = JThirdPlatFormInterface.toHash(mformat);
        // On first run the hash is stored and nothing needs clearing.
        if (TextUtils.isEmpty(oldhash)) {
            Sp.set(context, Key.ThirdPush_ClearFlag().set(currenthash));
            return false;
        }
        // An empty current hash returns true without storing it, so every later call also returns
        // true.
        if (TextUtils.isEmpty(currenthash)) {
            return true;
        }
        if (!TextUtils.equals(oldhash, currenthash)) {
            Sp.set(context, Key.ThirdPush_ClearFlag().set(currenthash));
            return true;
        }else {
            return false;
        }
    }

    /**
     * Assigned by register2 before init, so that resolveAppId can read it.
     */
    private static Bundle configData;
    public static boolean isNioSupported(Context context) {
        init(context);
        return supportNio;
    }
    /**
     * 1: init sdk config data value
     * 2: manifest meta data nio_push_app_id
     *
     * @return
     */
    private static String resolveAppId(Context context) {
        String metaValue = "";
        /* 1: init sdk mate data value */
        try {
            // This assigns the static appId directly. The "appid=" text is removed, e.g.
            // "appid=12345" becomes "12345".
            if (configData != null && !TextUtils.isEmpty(appId = configData.getString("nio_push_app_id"))) {
                //防止配置值前面带有appid=字符串
                if (appId.startsWith("appid=")) {
                    appId = appId.replace("appid=", "");
                }
                Logger.d(TAG, "use config data, appid: " + appId);
                return appId;
            }

            /* 2: get from manifest data */
            metaValue = getMetaData(context, "nio_push_app_id");
            if (!TextUtils.isEmpty(metaValue) && metaValue.startsWith("appid=")) {
                metaValue = metaValue.replace("appid=","");
            }
        } catch (Throwable e) {
            Logger.ww(TAG, "get nio appId from meta error:" + e);
        }
        Logger.kd(TAG, "get nio appId from meta - nio_push_app_id value:" + metaValue);
        // Returns "" when neither source has a value, or null when getMetaData cannot obtain
        // ApplicationInfo.
        return metaValue;
    }

    public static void register2(Context context,Bundle bundle){
        try{
            // Stored first because getAppId falls back to it; once an app id is cached, later
            // Bundles are not read for it.
            configData = bundle;
            init(context);
            String mAppId = getAppId(context);
            if (TextUtils.isEmpty(mAppId)){
                // j10000 marks a missing app id; j10001 below marks any other failure in this
                // method.
                reportError("j10000");
                Logger.ke(TAG,"nio sdk  appid was empty,please check your manifest config");
                return;
            }

            if (!SkyPushAgent.getPushService().isPushResume(context)) {
                SkyPushAgent.getPushService().resumePush(context);
            }
            Logger.ke(TAG,"current package="+context.getPackageName());
            // The callback is installed after register is called, and results come back through
            // NioPushCallback.
            SkyPushAgent.getPushService().register(context);

            // 注册回调
            SkyPushAgent.getPushService().setPushCallback(new NioPushCallback());
        }catch (Throwable throwable){
            reportError("j10001");
            Logger.e(TAG,"#unexpected - register error:",throwable);
        }

    }


    public static void reportToken(String token){
        try {
            Bundle bundle= new Bundle();
            bundle.putString("token",token);
            bundle.putByte("platform",(byte)16);
            // Relies on appContext from init; any failure is logged and dropped.
            JThirdPlatFormInterface.doAction(appContext,"action_register_token",bundle);
        }catch (Throwable e){
            Logger.w(TAG, "sendToken error:" + e.getMessage());
        }
    }
    /**
     * Every Throwable is swallowed, so reporting an error never throws to the caller.
     */
    private static void sendException(String code,String mess) {
        try {
            Bundle bundle= new Bundle();
            bundle.putString("code",code);
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("rom_type",String.valueOf(16));
            jsonObject.put("plugin_sdk_ver","5.6.0");
            jsonObject.put("vendor_sdk_ver","getVendorSDKVersionName(context)");
            jsonObject.put("extra",mess);
            bundle.putString("extra",jsonObject.toString());//附带其他信息
            JThirdPlatFormInterface.doAction(appContext,"action_send_exception",bundle);
        }catch (Throwable e){
        }
    }
    public static void sendMessageAction(String msgId, String content,String action) {
        try {
            if (!TextUtils.isEmpty(msgId)) {
                Bundle bundle= new Bundle();
                bundle.putString("data", content);
                bundle.putString("msg_id", msgId);
                // The notification id is computed from msgId by JThirdPlatFormInterface with 0 as
                // the second argument.
                bundle.putInt("noti_id", JThirdPlatFormInterface.getNofiticationID(msgId,0));
                bundle.putByte("platform",(byte)16);
                JThirdPlatFormInterface.doAction(appContext,action,bundle);
            }
        } catch (Throwable e) {
            Logger.w(TAG, "doMiPushMessage error:" + e.getMessage());
        }
    }

    public static void reportError(String errorCode) {
        sendException(errorCode,"");
    }

    private static Bundle manifestMetaData;
    /**
     * Reads application meta-data once and caches the Bundle. Values of any type come back through
     * String.valueOf, e.g. an integer 12345 as "12345". An absent key or an error gives "".
     */
    private static String getMetaData(Context context, String key) {
        try {
            // If the manifest defines no meta-data the cache stays null, so ApplicationInfo is
            // fetched again on each call.
            if (manifestMetaData == null) {
                ApplicationInfo applicationInfo = context.getPackageManager()
                        .getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
                if (applicationInfo == null) {
                    Logger.w(TAG, "metadata: Can not get metaData from ApplicationInfo");
                    return null;
                }
                manifestMetaData = applicationInfo.metaData;
            }
            if(manifestMetaData != null) {
                Object obj = manifestMetaData.get(key);
                if (obj != null) {
                    return String.valueOf(obj);
                }
            } else {
                Logger.w(TAG, "NO meta data defined in manifest.");
            }
        } catch (Throwable e) {
            Logger.ww(TAG, "get  meta error:" + e);
        }
        return "";
    }
}
