/*
 * Exposes native operations to uni-app JavaScript: checking and requesting location permission,
 * reading one-shot WeChat jump data, starting Alipay login, and controlling a location service.
 * Start, pause, restart and stop first register this module with LocationApi as its native handle.
 * Calls marked isDriver then go straight to LocationApi; all others launch OnceLocationActivity
 * with a "function" name and the options. Permission requests carry one of two request codes, and
 * onRequestPermissionsResult uses the code to pick how it checks the outcome. The Alipay login
 * result comes back through onActivityResult and reaches JS as a global event, not through a
 * callback.
 */
package com.oblazo.wlhy;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.util.Log;

import androidx.core.app.ActivityCompat;

import com.alibaba.fastjson.JSONObject;
import com.oblazo.wlhy.alipay.AlipayLoginActivity;
import com.oblazo.wlhy.location.LocationApi;
import com.oblazo.wlhy.location.OnceLocationActivity;
import com.oblazo.wlhy.model.ReportDTO;
import com.oblazo.wlhy.util.LocationUtils;

import io.dcloud.feature.uniapp.annotation.UniJSMethod;
import io.dcloud.feature.uniapp.bridge.UniJSCallback;
import io.dcloud.feature.uniapp.common.UniModule;

import java.util.HashMap;
import java.util.Map;

public class GybNativeModule extends UniModule {

    /**
     * Used only for the request on API levels above Q, so the first branch of
     * onRequestPermissionsResult handles that case.
     */
    public final int  PERMISSION_LOCATION_FIRST_CODE = 1029;
    /**
     * Shared by the request on API level Q and the request on older versions.
     */
    public final int  PERMISSION_LOCATION_RESULT_CODE = 1030;

    /**
     * Request code for OnceLocationActivity launches. onActivityResult here does not match it and
     * passes it on to super.
     */
    public static int LOCATION_RESULT_CODE = 1025;

    /**
     * onActivityResult matches this code to turn the Alipay login result into the Event_AuthResult
     * event.
     */
    public static int AUTH_RESULT_CODE = 1022;

    public void fireEvent(String eventName, Map<String, Object> params) {
        mWXSDKInstance.fireGlobalEventCallback(eventName, params);
    }

    @UniJSMethod(uiThread = true)
    public void hasNormalLocationPerm(JSONObject options, UniJSCallback uniJSCallback) {
        Context context = mUniSDKInstance.getContext();
        // Reports only the foreground permission as a boolean; background permission is not
        // checked here.
        final boolean bFgPerm = LocationUtils.hasFrontLocationPerm(context);
        uniJSCallback.invoke(bFgPerm);
    }

    // 返回微信跳转信息, 读取后清空
    @UniJSMethod(uiThread = true)
    public void getWxJumpInfo(JSONObject options, UniJSCallback uniJSCallback) {
        JSONObject jo = new JSONObject();
        // The value goes into the response before the field is cleared, so the caller gets it once
        // and later calls report null until it is set again.
        jo.put("wxJumpInfo", MyApplication.getInstance().wxJumpInfo);
        uniJSCallback.invoke(jo);
        MyApplication.getInstance().wxJumpInfo = null;
    }

    /**
     * 唤起支付宝授权登录
     */
    @UniJSMethod(uiThread = true)
    public void alipayLogin(JSONObject authParam) {
        // If the context is not an Activity, nothing happens and JS gets no signal.
        if (mUniSDKInstance != null && mUniSDKInstance.getContext() instanceof Activity) {
            Intent intent = new Intent(mUniSDKInstance.getContext(), AlipayLoginActivity.class);
            if (authParam != null) {
                intent.putExtra("authParam", authParam.toJSONString());
            }
            ((Activity) mUniSDKInstance.getContext()).startActivityForResult(intent, AUTH_RESULT_CODE);
        }
    }

    @UniJSMethod(uiThread = true)
    public void run(JSONObject options) {
        Context context = mUniSDKInstance.getContext();
        if (null != options && mUniSDKInstance != null && context instanceof Activity) {
            // 参数转为 ReportDTO 后调用
            LocationApi.setNativeHandle(this);
            // fastjson maps the JS options onto ReportDTO fields before LocationApi receives them.
            LocationApi.preRun(context, options.toJavaObject(ReportDTO.class));
        }
    }

    @UniJSMethod(uiThread = true)
    public void verifyLocationPerm(JSONObject options, UniJSCallback uniJSCallback) {
        final Context context = mUniSDKInstance.getContext();
        LocationUtils.LocationPerm perm = LocationUtils.getPermission(context);
        // In the NONE case the callback gets false at once and does not wait for the dialog. The
        // permission request starts only when the dialog's button is pressed, and its outcome goes
        // to onRequestPermissionsResult, not to this callback. FRONT and BACKGROUND both report
        // true.
        switch (perm) {
            case NONE:
                Log.i("[gyb].perm", "未授权定位, 尝试请求权限.");
                new AlertDialog.Builder(context)
                    .setTitle("温馨提示").setCancelable(false)
                    .setMessage("请授权共运宝获取您的位置信息，请将定位权限开启，我们用于记录您的运输轨迹信息！")
                    .setNegativeButton("确定", (dialog, which) -> {
                        // 请求定位权限
                        requestBackgroundLocation();
                    })
                    .show();

                uniJSCallback.invoke(false);
                break;
            case FRONT:
                Log.i("[gyb].perm", "有前台位置权限.");
                uniJSCallback.invoke(true);
                break;
            case BACKGROUND:
                Log.i("[gyb].perm", "有后台位置权限.");
                // 如果能够一直后台定位, 返回真
                uniJSCallback.invoke(true);
                break;
        }
    }

    // 按系统版本请求定位权限
    public void requestBackgroundLocation() {
        final Activity context = (Activity)mUniSDKInstance.getContext();
        // Above Q means API 30 and later. The request code differs from the other two branches, so
        // the result handler can tell the cases apart.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.Q) {
            // 安卓11及以上版本, 只请求前台定位权限
            ActivityCompat.requestPermissions(context, new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, PERMISSION_LOCATION_FIRST_CODE);
        } else {
            if (Build.VERSION.SDK_INT == Build.VERSION_CODES.Q) {
                // 如果是安卓10, 同时请求前台和后台定位权限
                ActivityCompat.requestPermissions(context, new String[]{Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_BACKGROUND_LOCATION}, PERMISSION_LOCATION_RESULT_CODE);
            } else {
                // 如果是安卓9及以下版本, 只请求前台定位权限
                ActivityCompat.requestPermissions(context, new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, PERMISSION_LOCATION_RESULT_CODE);
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        final Context context = mUniSDKInstance.getContext();

        // Only NONE leads to the settings prompt; a background grant falls to the default branch
        // and is just accepted.
        if (requestCode == PERMISSION_LOCATION_FIRST_CODE) {
            LocationUtils.LocationPerm perm = LocationUtils.getPermission(context);
            switch (perm) {
                case NONE:
                    Log.i("[gyb].perm", "未授权后台定位, 弹框去设置.");
                    showReqPermAlert(context, "您当前未授权共运宝获取您的位置信息，请将定位权限开启，我们用于记录您的运输轨迹信息！");
                    break;
                case FRONT:
                    Log.i("[gyb].perm", "有前台定位权限.");
                    break;
                default:
                    break;
            }
        } else if (requestCode == PERMISSION_LOCATION_RESULT_CODE) {
            LocationUtils.LocationPerm perm = LocationUtils.getPermission(context);
            switch (perm) {
                case NONE:
                    Log.i("[gyb].perm", "未授权后台定位, 弹框去设置.");
                    showReqPermAlert(context, "您当前未授权共运宝获取您的位置信息，请将定位权限开启，我们用于记录您的运输轨迹信息！");
                    break;
                case FRONT:
                    Log.i("[gyb].perm", "有前台定位权限.");
                    break;
                case BACKGROUND:
                    Log.i("[gyb].perm", "有后台位置权限.");
                    break;
            }
        }
    }

    // 跳转到应用设置界面
    private void userSetting(Activity activity) {
        // Both branches open the app's details page in system settings. The older branch uses the
        // same action as a literal string and starts it for result with code 0, which
        // onActivityResult passes on to super.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {    //安卓11及以上
            Intent intent = new Intent(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
            intent.setData(Uri.parse("package:" + activity.getPackageName()));
            activity.startActivity(intent);
        } else {
            Intent intent = new Intent("android.settings.APPLICATION_DETAILS_SETTINGS");
            intent.setData(Uri.fromParts("package", activity.getPackageName(), null));
            activity.startActivityForResult(intent, 0);
        }
    }

    private void showReqPermAlert(final Context context, String message) {
        // The dialog can't be cancelled and has only the settings button, so the user can leave it
        // only by going to settings.
        new AlertDialog.Builder(context)
            .setTitle("温馨提示").setCancelable(false)
            .setMessage(message)
            .setPositiveButton("去设置", (dialog, which) -> {
                // 打开应用设置
                userSetting((Activity) context);
            })
            .show();
    }

    // 采用原生回调事件的方式
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data){
        // Only the Alipay login result is handled here. It goes to JS as the global event
        // Event_AuthResult, not through a callback; a login left with back has no data and no
        // authResult.
        if (requestCode == AUTH_RESULT_CODE) {
            Map<String, Object> params = new HashMap<>();
            // resultCode is not checked. A null data gives a null authResult, which is still sent
            // and logged.
            final String authResult = data == null ? null : data.getStringExtra("authResult");
            params.put("authResult", authResult);
            mWXSDKInstance.fireGlobalEventCallback("Event_AuthResult", params);
            Log.e("GybNativeModule", "原生页面返回:" + authResult);
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * 请求定位权限并启动定位服务
     *
     * @param options
     */
    @UniJSMethod(uiThread = true)
    public void start(JSONObject options) {
        // The options are logged as JSON, or as null when none were given.
        Log.i("[gyb].start", String.format("Start Native 调用, %s", options != null ? options.toJSONString() : null));

        Context context = mUniSDKInstance.getContext();

        if (null != options && mUniSDKInstance != null && context instanceof Activity) {
            // 将Native实例传给 LocationApi
            LocationApi.setNativeHandle(this);

            // The permission request is only issued here, and the start runs right after it
            // without waiting for the user's answer. As with pause, only drivers call LocationApi
            // directly; others go through OnceLocationActivity.
            requestBackgroundLocation();
            // A missing isDriver key, or a false value, sends the call through
            // OnceLocationActivity. The driver path passes null as the third argument to
            // LocationApi.start.
            if (options.containsKey("isDriver") && options.getBoolean("isDriver")) {
                LocationApi.start(context, options, null);
            } else {
                Intent intent = new Intent(context, OnceLocationActivity.class);
                intent.putExtra("function", "start");
                intent.putExtra("param", options);
                ((Activity) context).startActivityForResult(intent, LOCATION_RESULT_CODE);
            }
        }
    }

    /**
     * 暂停定位服务
     *
     * @param options
     */
    @UniJSMethod(uiThread = true)
    public void pause(JSONObject options) {
        if (null != options && mUniSDKInstance != null && mUniSDKInstance.getContext() instanceof Activity) {
            LocationApi.setNativeHandle(this);

            // Unlike start and restart, pause issues no permission request on either path.
            if (options.containsKey("isDriver") && options.getBoolean("isDriver")) {
                LocationApi.pause(mUniSDKInstance.getContext(), options);
            } else {
                Intent intent = new Intent(mUniSDKInstance.getContext(), OnceLocationActivity.class);
                intent.putExtra("function", "pause");
                intent.putExtra("param", options);
                ((Activity) mUniSDKInstance.getContext()).startActivityForResult(intent, LOCATION_RESULT_CODE);
            }
        }
    }

    @UniJSMethod(uiThread = true)
    public void restart(JSONObject options) {
        if (null != options && mUniSDKInstance != null && mUniSDKInstance.getContext() instanceof Activity) {
            LocationApi.setNativeHandle(this);

            // restart asks for permission only on the driver path, whereas start asks on both
            // paths.
            if (options.containsKey("isDriver") && options.getBoolean("isDriver")) {
                // 请求定位权限
                requestBackgroundLocation();

                LocationApi.restart(mUniSDKInstance.getContext(), options);
            } else {
                Intent intent = new Intent(mUniSDKInstance.getContext(), OnceLocationActivity.class);
                intent.putExtra("function", "restart");
                intent.putExtra("param", options);
                ((Activity) mUniSDKInstance.getContext()).startActivityForResult(intent, LOCATION_RESULT_CODE);
            }
        }
    }

    /**
     * 停止定位服务
     *
     * @param options
     */
    @UniJSMethod(uiThread = true)
    public void stop(JSONObject options) {
        Log.i("[gyb].stop", String.format("Stop Native 调用, %s", options != null ? options.toJSONString() : null));

        Context context = mUniSDKInstance.getContext();

        if (null != options && mUniSDKInstance != null && context instanceof Activity) {
            LocationApi.setNativeHandle(this);

            // The same isDriver routing as start, but with no permission request.
            if (options.containsKey("isDriver") && options.getBoolean("isDriver")) {
                LocationApi.stop(context, options);
            } else {
                Intent intent = new Intent(mUniSDKInstance.getContext(), OnceLocationActivity.class);
                intent.putExtra("function", "stop");
                intent.putExtra("param", options);
                ((Activity) mUniSDKInstance.getContext()).startActivityForResult(intent, LOCATION_RESULT_CODE);
            }
        }
    }

    @UniJSMethod(uiThread = true)
    public void close(JSONObject options) {
        // close is the same as stop, with the same logging and routing.
        stop(options);
    }

    @UniJSMethod(uiThread = true)
    public void driverLogout() {
        // Unlike the other location calls, this does not check the context and does not register
        // this module with LocationApi.
        LocationApi.driverLogout();
    }
}
