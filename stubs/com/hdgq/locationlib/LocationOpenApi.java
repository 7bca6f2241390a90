package com.hdgq.locationlib;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.alibaba.fastjson.JSON;
import com.hdgq.locationlib.entity.ShippingNoteInfo;
import com.hdgq.locationlib.listener.OnResultListener;
import com.hdgq.locationlib.listener.OnSendResultListener;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for the transport ministry's location SDK and its server, which are not served here.
 * It keeps in memory the waybills it was given, with their state, vehicle and driver, and answers
 * from that state: empty keys, an unknown waybill or one in the wrong state fail with a code.
 * Callbacks come on the main thread.
 */
public class LocationOpenApi {
    public static final String CODE_EMPTY = "100001";
    public static final String CODE_NOT_AUTHED = "100002";
    public static final String CODE_STATE = "100003";

    private enum State { STARTED, PAUSED, STOPPED }

    /**
     * Waybills and their states live only in static maps of this process. They are lost when the
     * process ends, unlike on the platform's server, and every caller in the process shares them.
     */
    private static final Map<String, ShippingNoteInfo> waybills = new HashMap<>();
    private static final Map<String, State> states = new HashMap<>();
    private static final Handler main = new Handler(Looper.getMainLooper());
    private static volatile boolean authed = false;

    /** Succeeds with the waybills that are started or paused. */
    public static synchronized void auth(Context context, String appId, String appSecurity, String enterpriseSenderCode, String environment, OnResultListener listener) {
        if (TextUtils.isEmpty(appId) || TextUtils.isEmpty(appSecurity) || TextUtils.isEmpty(enterpriseSenderCode) || TextUtils.isEmpty(environment)) {
            main.post(() -> listener.onFailure(CODE_EMPTY, "认证参数不能为空"));
            return;
        }
        List<ShippingNoteInfo> open = new ArrayList<>();
        for (Map.Entry<String, State> entry : states.entrySet()) {
            if (entry.getValue() != State.STOPPED) {
                open.add(copy(waybills.get(entry.getKey())));
            }
        }
        // as with a server, the auth holds once its answer has come
        main.post(() -> {
            authed = true;
            listener.onSuccess(open);
        });
    }

    public static void start(Context context, String vehicleNumber, String driverName, String remark, ShippingNoteInfo[] shippingNoteInfos, OnResultListener listener) {
        change(vehicleNumber, driverName, shippingNoteInfos, State.STARTED, listener, null, State.STOPPED);
    }

    public static void pause(Context context, String vehicleNumber, String driverName, String remark, ShippingNoteInfo[] shippingNoteInfos, OnResultListener listener) {
        change(vehicleNumber, driverName, shippingNoteInfos, State.PAUSED, listener, State.STARTED);
    }

    public static void restart(Context context, String vehicleNumber, String driverName, String remark, ShippingNoteInfo[] shippingNoteInfos, OnResultListener listener) {
        change(vehicleNumber, driverName, shippingNoteInfos, State.STARTED, listener, State.PAUSED);
    }

    public static void stop(Context context, String vehicleNumber, String driverName, String remark, ShippingNoteInfo[] shippingNoteInfos, OnResultListener listener) {
        change(vehicleNumber, driverName, shippingNoteInfos, State.STOPPED, listener, State.STARTED, State.PAUSED);
    }

    /** A report of started waybills; it changes no state. */
    public static synchronized void send(Context context, String vehicleNumber, String driverName, String remark, ShippingNoteInfo[] shippingNoteInfos, OnSendResultListener listener) {
        String[] error = check(vehicleNumber, driverName, shippingNoteInfos, State.STARTED);
        List<ShippingNoteInfo> list = shippingNoteInfos == null ? new ArrayList<>() : Arrays.asList(shippingNoteInfos);
        if (error != null) {
            main.post(() -> listener.onFailure(error[0], error[1], list));
            return;
        }
        List<ShippingNoteInfo> sent = new ArrayList<>();
        for (ShippingNoteInfo info : shippingNoteInfos) {
            sent.add(copy(waybills.get(info.getShippingNoteNumber())));
        }
        main.post(() -> listener.onSuccess(sent));
    }

    private static synchronized void change(String vehicleNumber, String driverName, ShippingNoteInfo[] shippingNoteInfos, State to, OnResultListener listener, State... from) {
        String[] error = check(vehicleNumber, driverName, shippingNoteInfos, from);
        if (error != null) {
            main.post(() -> listener.onFailure(error[0], error[1]));
            return;
        }
        List<ShippingNoteInfo> changed = new ArrayList<>();
        for (ShippingNoteInfo info : shippingNoteInfos) {
            ShippingNoteInfo kept = copy(info);
            kept.setVehicleNumber(vehicleNumber);
            kept.setDriverName(driverName);
            waybills.put(kept.getShippingNoteNumber(), kept);
            states.put(kept.getShippingNoteNumber(), to);
            changed.add(copy(kept));
        }
        main.post(() -> listener.onSuccess(changed));
    }

    /** Code and message of the first fault, or null; a null among the states stands for an unknown waybill. */
    private static String[] check(String vehicleNumber, String driverName, ShippingNoteInfo[] shippingNoteInfos, State... from) {
        if (!authed) {
            return new String[]{CODE_NOT_AUTHED, "未认证"};
        }
        if (TextUtils.isEmpty(vehicleNumber) || TextUtils.isEmpty(driverName) || shippingNoteInfos == null || shippingNoteInfos.length == 0) {
            return new String[]{CODE_EMPTY, "车牌号、司机姓名和运单不能为空"};
        }
        for (ShippingNoteInfo info : shippingNoteInfos) {
            if (TextUtils.isEmpty(info.getShippingNoteNumber()) || TextUtils.isEmpty(info.getSerialNumber())) {
                return new String[]{CODE_EMPTY, "运单号和分单号不能为空"};
            }
            State state = states.get(info.getShippingNoteNumber());
            if (!Arrays.asList(from).contains(state)) {
                return new String[]{CODE_STATE, "运单" + info.getShippingNoteNumber() + (state == null ? "不存在" : "状态为" + state)};
            }
        }
        return null;
    }

    private static ShippingNoteInfo copy(ShippingNoteInfo info) {
        return JSON.parseObject(JSON.toJSONString(info), ShippingNoteInfo.class);
    }
}
