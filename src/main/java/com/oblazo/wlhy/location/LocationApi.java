/*
 * Drives a waybill location-reporting SDK (LocationOpenApi) through auth, start, periodic send,
 * pause, restart and stop, keeping all session state in static fields that every call shares. Each
 * JSON-based operation first refreshes that state from its request (apiPrevious), and the
 * DTO-based preRun path does the same through initProperties. Whenever auth has not succeeded or
 * more than 7000000 ms have passed since lastSendTime, the operation runs auth instead and is
 * resumed from the auth success callback. SDK success lists replace the tracked waybill set and
 * the jtb vehicle and driver, and start or narrow the SendService. Outcomes reach the module
 * through fireEvent.
 */
package com.oblazo.wlhy.location;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.util.Log;
import android.widget.Toast;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.amap.api.location.AMapLocationClient;
import com.oblazo.wlhy.GybNativeModule;
import com.oblazo.wlhy.convert.ReportConvert;
import com.oblazo.wlhy.model.ReportDTO;
import com.oblazo.wlhy.util.WaybillUtils;
import com.hdgq.locationlib.LocationOpenApi;
import com.hdgq.locationlib.entity.ShippingNoteInfo;
import com.hdgq.locationlib.listener.OnResultListener;
import com.hdgq.locationlib.listener.OnSendResultListener;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

public class LocationApi {
    /**
     * Set through setContext only when a non-null context is passed. Used for auth, toasts and
     * service intents, and cast to OnceLocationActivity by fireEvent in non-driver mode, so
     * non-driver callers must pass that activity.
     */
    private static Context context;
    /**
     * When null, start, pause and restart return at once without any event; stop does not check
     * it, and fireEvent then skips the notification.
     */
    private static GybNativeModule moduleHandle;
    /**
     * Follows the isDriver key of the latest request in apiPrevious; initProperties sets it to
     * true.
     */
    private static Boolean isDriver = false;
    /**
     * True only after an auth success; cleared by an auth failure or when an operation finds the
     * 7000000 ms window since lastSendTime has passed.
     */
    private static Boolean initialled = false;
    /**
     * Epoch milliseconds, renewed on auth success, on each send attempt and on restart success.
     * While null the expiry check is skipped, so only initialled decides.
     */
    private static Long lastSendTime = null;
    /**
     * Passed with driverName and remark to every SDK call; apiPrevious overwrites them only when
     * the request has the key, while start and initProperties overwrite them unconditionally.
     */
    private static String vehicleNumber = null;
    private static String driverName = null;
    /**
     * Set by start (replaced by "[99]" plus the plate for several waybills) and by restart. pause
     * and stop use their own local remark, and newStart and newStop send whatever value the JSON
     * path last left here.
     */
    private static String remark = null;
    /**
     * Waybills of the latest request, set by apiPrevious in driver mode, by start and by
     * initProperties. Mock failure handlers replay this array as if the SDK had returned it.
     */
    private static ShippingNoteInfo[] shippingNoteInfos;
    /**
     * Waybills the SDK last reported as running, replaced from success lists and narrowed by
     * stopSendService; null when nothing is tracked. getShippingNoteInfo searches it by waybillNo,
     * and send reports exactly this set.
     */
    private static ShippingNoteInfo[] sendShippingNoteInfos = null;
    /**
     * The vehicle and driver from the first entry of the latest SDK success list. restart compares
     * against these once an SDK success callback has set them.
     */
    private static String jtbVehicleNumber = null;
    private static String jtbDriverName = null;
    /**
     * Alternates the pause remark: an odd count tags "换车" and an even count "换人", incrementing
     * each time. It is never reset, so the first pause of a session gets "换车", the second "换人",
     * and so on.
     */
    private static Integer pauseCount = 1;

    /**
     * Written from the request or DTO; this class itself never reads it.
     */
    public static String token = "";

    /**
     * When true, every SDK failure handler that checks it runs its own onSuccess with the locally
     * held waybills. init and initProperties set it from the environment: only outside
     * production ("release").
     */
    public static boolean isMock = true;

    /** 发出事件, 通知模板
     *  正常开始/结束时, 要调用
     */
    public static void fireEvent(Boolean result, String message) {
        // Both success and failure outcomes go out under the same event name, told apart by the
        // result flag.
        if(null != moduleHandle) {
            Map<String, Object> info = new HashMap<>();
            info.put("result", result);
            info.put("message", message);
            moduleHandle.fireEvent("Event_Notify", info);
        }

        // In non-driver mode the context is the one-shot activity, so each event, success or
        // failure, closes it.
        if(!isDriver && null != context) {
            ((OnceLocationActivity)context).finish();
        }
    }

    /** 设置模板引用 */
    public static void setNativeHandle(GybNativeModule _moduleHandle) {
        moduleHandle = _moduleHandle;
    }

    public static void setContext(Context _context) {
        context = _context;
    }


    /**
     * Auth defaults; a request's reportEnterpriseCode and androidCode keys, or the DTO, replace
     * senderCode and appCode before auth uses them.
     */
    private static String senderCode = "YOUR_SENDER_CODE";

    private static String appId = "com.oblazo.wlhy";
    /**
     * Switched to "release" by init or initProperties when the manifest meta-data says "prod";
     * also decides isMock.
     */
    private static String environment = "debug";
    private static String appCode = "YOUR_ANDROID_CODE";

    /**
     * Builds SDK waybill entries from the request's shippingNoteInfos array. Without that array it
     * falls back to the waybillNo key, returning the matching tracked entry as a one-element
     * array, e.g. waybillNo "A" with tracked [A, B] gives [A]; otherwise it returns null. Every
     * caller reports a null result as "参数无效".
     */
    public static ShippingNoteInfo[] getShippingNoteInfo(final JSONObject params) {
        JSONArray noteArray = params.getJSONArray("shippingNoteInfos");

        if (null == noteArray) {
            if (params.containsKey("waybillNo") && null != sendShippingNoteInfos) {
                String waybillNo = params.getString("waybillNo");
                for(ShippingNoteInfo s: sendShippingNoteInfos) {
                    if (s.getShippingNoteNumber().equals(waybillNo)) {
                        return new ShippingNoteInfo[] {s};
                    }
                }
            }

            return null;
        }

        ShippingNoteInfo[] shippingNoteInfos = new ShippingNoteInfo[noteArray.size()];
        for(int i = 0; i < noteArray.size(); i++) {
            shippingNoteInfos[i] = new ShippingNoteInfo();

            // Each element is rewrapped as a JSONObject from its map form so the typed getters
            // below can be used.
            JSONObject jobj = new JSONObject((Map)noteArray.get(i));
            String shippingNoteNumber = jobj.getString("shippingNoteNumber");
            String serialNumber = jobj.getString("serialNumber");
            String startCountrySubdivisionCode = jobj.getString("startCountrySubdivisionCode");
            String endCountrySubdivisionCode = jobj.getString("endCountrySubdivisionCode");

            // One entry missing any of these four strings rejects the whole request, even when the
            // other entries are complete.
            if (null == shippingNoteNumber ||
                    null == serialNumber ||
                    null == startCountrySubdivisionCode ||
                    null == endCountrySubdivisionCode) {
                return null;
            }

            shippingNoteInfos[i].setShippingNoteNumber(shippingNoteNumber);
            shippingNoteInfos[i].setSerialNumber(serialNumber);
            shippingNoteInfos[i].setStartCountrySubdivisionCode(startCountrySubdivisionCode);
            shippingNoteInfos[i].setEndCountrySubdivisionCode(endCountrySubdivisionCode);

            // Only the four strings above are checked; coordinates, texts, vehicle and driver are
            // copied as found.
            shippingNoteInfos[i].setStartLongitude(jobj.getDouble("startLongitude"));
            shippingNoteInfos[i].setStartLatitude(jobj.getDouble("startLatitude"));
            shippingNoteInfos[i].setEndLongitude(jobj.getDouble("endLongitude"));
            shippingNoteInfos[i].setEndLatitude(jobj.getDouble("endLatitude"));
            shippingNoteInfos[i].setStartLocationText(jobj.getString("startLocationText"));
            shippingNoteInfos[i].setEndLocationText(jobj.getString("endLocationText"));
            shippingNoteInfos[i].setVehicleNumber(jobj.getString("vehicleNumber"));
            shippingNoteInfos[i].setDriverName(jobj.getString("driverName"));
        }

        return shippingNoteInfos;
    }

    /**
     * Replaces the tracked set with a fresh array in list order; an empty list leaves a
     * zero-length array, not null.
     */
    public static void setSendShippingNoteInfo(List<ShippingNoteInfo> list) {
        sendShippingNoteInfos = new ShippingNoteInfo[list.size()];
        for(int i = 0; i < list.size(); i++)
            sendShippingNoteInfos[i] = list.get(i);
    }

    /**
     * Drops every tracked waybill whose shipping note number appears in removedShippingNoteInfos.
     */
    public static void removeSendShippingNoteInfos(ShippingNoteInfo[] removedShippingNoteInfos) {
        // Matches by shipping note number, e.g. tracked [A, B, C] minus [B] leaves [A, C]. Kept
        // entries are rebuilt with only number and serial number, so their coordinates, vehicle,
        // driver and interval are dropped. sendShippingNoteInfos must be non-null; stopSendService
        // checks this before calling.
        List<ShippingNoteInfo> newList = new ArrayList<>();
        for (ShippingNoteInfo shippingNoteInfo : sendShippingNoteInfos) {
            boolean bFind = false;
            for(ShippingNoteInfo removeShippingNoteInfo : removedShippingNoteInfos) {
                if (shippingNoteInfo.getShippingNoteNumber().equals(removeShippingNoteInfo.getShippingNoteNumber())) {
                    bFind = true;
                    break;
                }
            }
            if (!bFind) {
                ShippingNoteInfo keepShippingNoteInfo = new ShippingNoteInfo();
                keepShippingNoteInfo.setShippingNoteNumber(shippingNoteInfo.getShippingNoteNumber());
                keepShippingNoteInfo.setSerialNumber(shippingNoteInfo.getSerialNumber());
                newList.add(keepShippingNoteInfo);
            }
        }
        setSendShippingNoteInfo(newList);
    }

    /**
     * Returns the largest per-waybill interval with a floor of 30000 ms: intervals 10000 and 60000
     * give 60000, and all intervals below 30000 give 30000.
     */
    private static long getInterval(List<ShippingNoteInfo> list) {
        long interval = 30000;
        for(ShippingNoteInfo shippingNoteInfo : list) {
            if (shippingNoteInfo.getInterval() > interval)
                interval = shippingNoteInfo.getInterval();
        }
        return interval;
    }

    /**
     * A null ctx keeps the stored context, and null params leave every field as it was. Keys
     * missing from a request also keep earlier values, so state carries over between calls.
     */
    private static void apiPrevious(final Context ctx, final JSONObject params) {
        if(null != ctx)
            setContext(ctx);

        if(null == params)
            return;

        // Only an explicit true selects driver mode; a missing or false key turns it off, which
        // makes fireEvent close the one-shot activity.
        if (params.containsKey("isDriver") &&
                params.getBoolean("isDriver") == true) {
            isDriver = true;
            shippingNoteInfos = getShippingNoteInfo(params);
            if(params.containsKey("token"))
                token = params.getString("token");
        } else {
            isDriver = false;
        }

        if(params.containsKey("reportEnterpriseCode"))
            senderCode = params.getString("reportEnterpriseCode");
        if(params.containsKey("androidCode"))
            appCode = params.getString("androidCode");
        if(params.containsKey("vehicleNumber"))
            vehicleNumber = params.getString("vehicleNumber");
        if(params.containsKey("driverName"))
            driverName = params.getString("driverName");
    }

    /**
     * A null or empty list keeps the previous values, so restart still compares against the last
     * non-empty success.
     */
    private static void jtbDataUpdate(List<ShippingNoteInfo> list) {
        if(null == list || list.isEmpty())
            return;

        jtbVehicleNumber = list.get(0).getVehicleNumber();
        jtbDriverName = list.get(0).getDriverName();
    }

    /**
     * params is captured for the resumed operation, and from names it: "start", "send", "stop",
     * "pause" or "restart"; any other value only authenticates.
     */
    private static void init(final JSONObject params, final String from) {
        // 根据环境
        try {
            appId = context.getPackageName();
            // Only a manifest meta-data GYB_ENV of "prod" selects "release". Any exception,
            // including missing meta-data, leaves environment, isMock and appId as they were.
            if("prod".equals(context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA).metaData.getString("GYB_ENV")))
                environment = "release";
            else
                environment = "debug";
            // 模拟数据只用于测试环境
            isMock = !"release".equals(environment);
        } catch(Exception e){}

        // AMap privacy consent is recorded before each auth call.
        AMapLocationClient.updatePrivacyAgree(context, true);
        AMapLocationClient.updatePrivacyShow(context, true, true);

        Log.i("[gyb].auth", String.format("Auth 授权调用, %s, %s, %s, %s", appId, appCode, senderCode, environment));
        LocationOpenApi.auth(context, appId, appCode, senderCode, environment, new OnResultListener() {

            @Override
            public void onFailure(String code, String message) {
                // In driver mode the send service is still started, with flag 0, even though auth
                // failed, when the request held waybills.
                initialled = false;

                if(isDriver && null != shippingNoteInfos)
                    startSendService(Arrays.asList(shippingNoteInfos), 0, false);

                Log.e("[gyb].auth", String.format("Auth 授权失败, %s:%s", code, message));
                Toast.makeText(context, "初始化失败： " + code + ":" + message, Toast.LENGTH_LONG).show();
                // The failure event fires even in mock mode, before the simulated success below
                // resumes the pending operation, so the module can see a failure followed by a
                // success.
                fireEvent(false, code + ":" + message);

                // 模拟数据：
                if(isMock)
                    onSuccess(null == shippingNoteInfos ? new ArrayList<>() : Arrays.asList(shippingNoteInfos));
            }

            @Override
            public void onSuccess(List<ShippingNoteInfo> shippingNoteInfos) {
                jtbDataUpdate(shippingNoteInfos);

                Log.i("[gyb].auth", String.format("Auth 成功, SDK 返回运单列表: %s, %s", WaybillUtils.toWaybillNosStr(shippingNoteInfos), JSON.toJSONString(shippingNoteInfos)));

                // Marking auth done and renewing the window here lets the resumed operation pass
                // its own checks instead of looping back into init.
                initialled = true;
                lastSendTime = new Date().getTime();

                // Resumes the operation that triggered auth with the same params; send takes none.
                if("start".equals(from))
                    start(context, params, null);
                else if("send".equals(from))
                    send();
                else if("stop".equals(from)) {
                    // With nothing tracked, stop and pause first run start with the same from,
                    // whose success then calls stop or pause; e.g. a stop right after launch
                    // becomes start then stop.
                    if(null == sendShippingNoteInfos)
                        start(context, params, "stop");
                    else
                        stop(context, params);
                } else if ("pause".equals(from)) {
                    if(null == sendShippingNoteInfos)
                        start(context, params, "pause");
                    else
                        pause(context, params);
                } else if ("restart".equals(from)) {
                    restart(context, params);
                }
            }
        });
    }

    public static Boolean isInitialled() {
        return initialled;
    }

    public static ShippingNoteInfo[] getShippingNoteInfos()
    {
        return shippingNoteInfos;
    }

    /**
     * Joins the numbers with commas, e.g. [A, B] gives "A,B"; a null or empty list gives "".
     */
    public static String getSendShippingNoteNumbers(List<ShippingNoteInfo> shippingNoteInfos) {
        StringBuilder shippingNoteNumbers = new StringBuilder();
        if (shippingNoteInfos != null && shippingNoteInfos.size() > 0) {
            shippingNoteNumbers = new StringBuilder(shippingNoteInfos.get(0).getShippingNoteNumber());
            for (int i = 1; i < shippingNoteInfos.size(); i++) {
                shippingNoteNumbers.append(",");
                shippingNoteNumbers.append(shippingNoteInfos.get(i).getShippingNoteNumber());
            }
        }
        return shippingNoteNumbers.toString();
    }

    /**
     * Starts SendService only when there is no instance or its location client is not running;
     * otherwise the call does nothing, so a later call cannot change flag, once, interval or
     * waybills of a running service.
     */
    public static void startSendService(List<ShippingNoteInfo> shippingNoteInfos, Integer beginSend, Boolean once) {
        if(SendService.getInstance() == null  ||
                SendService.getInstance().mLocationClient == null ||
                !SendService.getInstance().mLocationClient.isStarted()) {
            Intent serviceintent = new Intent(context, SendService.class);
            serviceintent.putExtra("flag", beginSend);
            serviceintent.putExtra("once", once);
            serviceintent.putExtra("interval", getInterval(shippingNoteInfos));
            serviceintent.putExtra("shippingNotes", getSendShippingNoteNumbers(shippingNoteInfos));
            context.startService(serviceintent);
        }
    }

    /**
     * Drops the given waybills from the tracked set. If none remain, or nothing was tracked, the
     * service is stopped with success and the set is cleared to null; otherwise the service
     * notification is updated with the remaining numbers, e.g. tracked [A, B] minus [A] shows "B".
     */
    public static void stopSendService(ShippingNoteInfo[] oldshippingNoteInfos, Boolean success) {
        if (sendShippingNoteInfos != null)
            removeSendShippingNoteInfos(oldshippingNoteInfos);

        SendService sendService = SendService.getInstance();
        if (sendShippingNoteInfos == null || sendShippingNoteInfos.length == 0) {
            if(sendService != null)
                sendService.stop(success);
            sendShippingNoteInfos = null;
        }
        else {
            if(sendService != null) {
                List<ShippingNoteInfo> sentShippingNoteInfos = Arrays.asList(sendShippingNoteInfos);
                sendService.updateNotify(getSendShippingNoteNumbers(sentShippingNoteInfos));
            }
        }
    }

    /**
     * A non-null from names a stop or pause to run once the start succeeds, instead of firing the
     * start's own event.
     */
    public static void start(final Context ctx, final JSONObject params, final String from) {
        apiPrevious(ctx, params);

        if (moduleHandle == null) {
            return;
        }

        // 7000000 ms is about 1 h 57 min; e.g. a lastSendTime 7200000 ms old clears initialled and
        // forces a new auth before starting.
        Long currTime = new Date().getTime();
        if(null != lastSendTime && currTime - lastSendTime > 7000000) {
            initialled = false;
        }
        if(initialled) {
            // Unlike apiPrevious, these reads overwrite the fields even when a key is missing,
            // since fastjson getString returns null for absent keys.
            shippingNoteInfos = getShippingNoteInfo(params);
            vehicleNumber = params.getString("vehicleNumber");
            driverName = params.getString("driverName");
            remark = params.getString("remark");
            token = params.getString("token");

            if (shippingNoteInfos == null) {
                fireEvent(false, "参数无效");
                return;
            }

            String shippingNoteNumbers = WaybillUtils.toWaybillNosStr(shippingNoteInfos);

            // 一车多单
            if(1 < shippingNoteInfos.length) {
                Log.i("[gyb]", "一车多单, 运单：" + shippingNoteNumbers);
                remark = "[99]" + vehicleNumber;
            }

            Log.i("[gyb].start", String.format("Start 发起, 运单: [%s], 车牌号: [%s], 司机名: [%s], remark: [%s]", shippingNoteNumbers, vehicleNumber, driverName, remark));
            LocationOpenApi.start(ctx, vehicleNumber, driverName, remark, shippingNoteInfos, new OnResultListener() {
                @Override
                public void onFailure(String code, String message) {
                    Log.e("[gyb].start", String.format("Start 启运失败, %s:%s", code, message));

                    // 模拟数据：
                    if(isMock) {
                        // In this callback the field is meant, so mock mode replays the request's
                        // own waybills as the SDK result, starting the service and firing success.
                        onSuccess(Arrays.asList(shippingNoteInfos));
                        return;
                    }

                    // A driver start that fails still starts the service, with flag 0, unless it
                    // is already running.
                    if(isDriver)
                        startSendService(Arrays.asList(shippingNoteInfos), 0, false);

                    fireEvent(false, code + ":" + message);
                }

                @Override
                public void onSuccess(List<ShippingNoteInfo> shippingNoteInfos) {
                    jtbDataUpdate(shippingNoteInfos);
                    Log.i("[gyb].start", String.format("Start 启运成功, SDK 返回运单列表: %s, %s", WaybillUtils.toWaybillNosStr(shippingNoteInfos), JSON.toJSONString(shippingNoteInfos)));
                    // Only a non-empty SDK list replaces the tracked set and starts the service;
                    // once is true outside driver mode.
                    if(shippingNoteInfos.size() > 0) {
                        setSendShippingNoteInfo(shippingNoteInfos);
                        startSendService(shippingNoteInfos, 1, (!isDriver));
                    }

                    if(from != null) {
                        if ("stop".equals(from)) {
                            stop(ctx, params);
                        } else if ("pause".equals(from)) {
                            pause(ctx, params);
                        }
                    } else {
                        fireEvent(true, "OK");
                    }
                }
            });
        } else {
            // init resumes with the pending stop or pause, if any
            init(params, null == from ? "start" : from);
        }
    }

    /**
     * Reports the tracked set with the stored vehicle, driver and remark; nothing is read from a
     * request.
     */
    public static void send() {
        Long currTime = new Date().getTime();
        if(null != lastSendTime && currTime - lastSendTime > 7000000) {
            initialled = false;
        }
        if(initialled) {
            // The window is renewed on every attempt, before the outcome is known, so regular
            // sends keep auth from expiring.
            lastSendTime = currTime;
            Log.i("[gyb].send", String.format("Send 发起, 运单: [%s], 车牌号: [%s], 司机名: [%s], remark: [%s]", WaybillUtils.toWaybillNosStr(sendShippingNoteInfos), vehicleNumber, driverName, remark));
            LocationOpenApi.send(context, vehicleNumber, driverName, remark, sendShippingNoteInfos, new OnSendResultListener() {
                @Override
                public void onFailure(String code, String message, List<ShippingNoteInfo> shippingNoteInfos) {
                    Log.e("[gyb].send", String.format("Send 上报失败, %s:%s", code, message));

                    // The callback parameter shadows the field, so the class name is needed to
                    // replay the request waybills in mock mode.
                    if(isMock) {onSuccess(Arrays.asList(LocationApi.shippingNoteInfos));return;}

                    // After a failure the next alarm is set the default 5 min out.
                    SendService.setAlarmTime(SendService.GYB_LOCATION_INTERVAL);
                }

                @Override
                public void onSuccess(List<ShippingNoteInfo> shippingNoteInfos) {
                    jtbDataUpdate(shippingNoteInfos);
                    Log.i("[gyb].send", String.format("Send 上报成功, SDK 返回运单列表: %s", WaybillUtils.toWaybillNosStr(shippingNoteInfos)));
                    // Outside driver mode a successful send changes nothing but the jtb fields; in
                    // driver mode the next alarm follows the returned list, e.g. intervals 10000
                    // and 60000 give 60000.
                    if(shippingNoteInfos.size() > 0 && isDriver) {
                        setSendShippingNoteInfo(shippingNoteInfos);
                        SendService.setAlarmTime(getInterval(shippingNoteInfos));
                    }
                }
            });
        } else {
            init(null, "send");
        }
    }

    /**
     * Pauses the waybills named in the request, not the tracked set; the log line lists the
     * tracked set while the SDK receives the request's array.
     */
    public static void pause(final Context ctx, final JSONObject params) {
        apiPrevious(ctx, params);

        if (moduleHandle == null) {
            return;
        }

        Long currTime = new Date().getTime();
        if(null != lastSendTime && currTime - lastSendTime > 7000000) {
            initialled = false;
        }
        if(initialled) {
            ShippingNoteInfo[] shippingNoteInfos = getShippingNoteInfo(params);
            final String remarkMiddle = params.getString("remark");
            if(shippingNoteInfos == null) {
                fireEvent(false, "参数无效");
                return;
            }

            List<String> remarks = new ArrayList<>();
            // The request remark is used only when neither branch adds a tag; otherwise the first
            // pause sends "[03]换车" and the second "[03]换人".
            if(1 == pauseCount % 2) {
                remarks.add("换车");
                pauseCount += 1;
            } else if (pauseCount % 2 == 0) {
                remarks.add("换人");
                pauseCount += 1;
            }
            String remark = remarkMiddle;
            if(!remarks.isEmpty())
                remark = "[03]" + StringUtils.join(remarks, " ");

            Log.i("[gyb].pause", String.format("Pause 发起, 运单: [%s], 车牌号: [%s], 司机名: [%s], remark: [%s]", WaybillUtils.toWaybillNosStr(sendShippingNoteInfos), vehicleNumber, driverName, remark));
            // There is no mock replay here; a failure only fires the failure event.
            LocationOpenApi.pause(ctx, vehicleNumber, driverName, remark, shippingNoteInfos, new OnResultListener() {
                @Override
                public void onFailure(String code, String message) {
                    Log.e("[gyb].pause", String.format("Pause 暂停失败, %s:%s", code, message));
                    fireEvent(false, code + ":" + message);
                }

                @Override
                public void onSuccess(List<ShippingNoteInfo> list) {
                    jtbDataUpdate(list);

                    Log.i("[gyb].pause", String.format("Pause 暂停成功, SDK 返回运单列表: %s", WaybillUtils.toWaybillNosStr(list)));
                    fireEvent(true, "OK");

                    // In driver mode paused waybills leave the tracked set, and the service stops
                    // with success false once none remain.
                    if(isDriver)
                        stopSendService(shippingNoteInfos, false);
                }
            });
        } else {
            init(params, "pause");
        }
    }

    /**
     * Restarts the request's waybills, tagging the remark when the first waybill's vehicle or
     * driver differs from the last SDK success.
     */
    public static void restart(final Context ctx, final JSONObject params) {
        apiPrevious(ctx, params);

        if (moduleHandle == null) {
            return;
        }

        Long currTime = new Date().getTime();
        if(null != lastSendTime && currTime - lastSendTime > 7000000) {
            initialled = false;
        }
        if(initialled) {
            ShippingNoteInfo[] shippingNoteInfos = getShippingNoteInfo(params);
            remark = params.getString("remark");
            if(shippingNoteInfos == null) {
                fireEvent(false, "参数无效");
                return;
            }

            // Only the first request entry is compared; e.g. stored vehicle "A" against "B" with
            // the same driver gives the remark "[02]换车", and both differing gives "[02]换车 换人".
            List<String> changes = new ArrayList<>();
            // The jtb fields are set only by an SDK success callback; while one is null there is
            // nothing to compare with.
            if(null != jtbVehicleNumber && !jtbVehicleNumber.equals(shippingNoteInfos[0].getVehicleNumber()))
                changes.add("换车");

            if(null != jtbDriverName && !jtbDriverName.equals(shippingNoteInfos[0].getDriverName()))
                changes.add("换人");

            if(!changes.isEmpty()) {
                remark = "[02]" + StringUtils.join(changes, " ");
            }

            Log.i("[gyb].restart", String.format("Restart 发起, 运单: [%s], 车牌号: [%s], 司机名: [%s], remark: [%s]", WaybillUtils.toWaybillNosStr(sendShippingNoteInfos), vehicleNumber, driverName, remark));
            // The stored vehicleNumber and driverName are sent, not the values from the waybill
            // just compared.
            LocationOpenApi.restart(ctx, vehicleNumber, driverName, remark, shippingNoteInfos, new OnResultListener() {
                @Override
                public void onFailure(String code, String message) {
                    Log.e("[gyb].restart", String.format("Restart 重启运单失败, %s:%s", code, message));
                    fireEvent(false, code + ":" + message);
                }

                @Override
                public void onSuccess(List<ShippingNoteInfo> shippingNoteInfos) {
                    jtbDataUpdate(shippingNoteInfos);

                    Log.i("[gyb].restart", String.format("Restart 重启运单成功, SDK 返回运单列表: %s", WaybillUtils.toWaybillNosStr(shippingNoteInfos)));
                    // A successful restart renews the auth window like a send does.
                    lastSendTime = new Date().getTime();
                    // Outside driver mode neither the service nor the tracked set changes.
                    if(shippingNoteInfos.size() > 0 && isDriver) {
                        startSendService(shippingNoteInfos, 0, false);
                        setSendShippingNoteInfo(shippingNoteInfos);
                    }
                    fireEvent(true, "OK");
                }
            });
        } else {
            init(params, "restart");
        }
    }

    /**
     * Stops the request's waybills. Unlike the other operations it works without moduleHandle and
     * falls back to the stored context when ctx is null.
     */
    public static void stop(final Context ctx, final JSONObject params) {
        apiPrevious(ctx, params);

        Long currTime = new Date().getTime();
        if(null != lastSendTime && currTime - lastSendTime > 7000000) {
            initialled = false;
        }
        if(initialled) {
            ShippingNoteInfo[] shippingNoteInfos = getShippingNoteInfo(params);
            final String remarkMiddle = params.getString("remark");
            // The request's own remark goes to the SDK unchanged, with no tag added.
            if(shippingNoteInfos == null) {
                fireEvent(false, "参数无效");
                return;
            }

            Log.i("[gyb].stop", String.format("Stop 发起, 运单: [%s], 车牌号: [%s], 司机名: [%s], remark: [%s]", WaybillUtils.toWaybillNosStr(sendShippingNoteInfos), vehicleNumber, driverName, remarkMiddle));
            LocationOpenApi.stop(ctx == null ? LocationApi.context : ctx, vehicleNumber, driverName, remarkMiddle, shippingNoteInfos, new OnResultListener() {
                @Override
                public void onFailure(String code, String message) {
                    Log.e("[gyb].stop", String.format("Stop 停止失败, %s:%s", code, message));
                    fireEvent(false, code + ":" + message);
                    // Even on failure the waybills leave the tracked set, so the service can stop
                    // (with false) while the SDK still holds them.
                    stopSendService(shippingNoteInfos, false);
                }

                @Override
                public void onSuccess(List<ShippingNoteInfo> list) {
                    jtbDataUpdate(list);

                    Log.i("[gyb].stop", String.format("Stop 停止成功, SDK 返回运单列表: %s", WaybillUtils.toWaybillNosStr(list)));
                    fireEvent(true, "OK");
                    // This runs in both driver and non-driver modes, unlike pause.
                    stopSendService(shippingNoteInfos, true);
                }
            });
        } else {
            init(params, "stop");
        }
    }

    /**
     * Does nothing until a context has been set. It stops the service and clears both waybill
     * arrays, but initialled and lastSendTime are kept, so the next operation may skip auth.
     */
    public static void driverLogout() {
        if (null != context) {
            SendService sendService = SendService.getInstance();
            if (sendService != null)
                sendService.stop(false);
            sendShippingNoteInfos = null;
            shippingNoteInfos = null;
        }
    }

    // 新API
    private static void initProperties(final Context ctx, final ReportDTO dto) {
        // The DTO path always runs in driver mode and overwrites each field even with null, unlike
        // apiPrevious, which keeps old values for missing keys. remark is left as it was.
        if(null != ctx)
            setContext(ctx);

        if(null == dto)
            return;

        isDriver = true;
        shippingNoteInfos = ReportConvert.convert(dto);

        token = dto.getToken();
        senderCode = dto.getReportEnterpriseCode();
        appCode = dto.getAndroidCode();
        vehicleNumber = dto.getVehicleNumber();
        driverName = dto.getDriverName();

        // 根据环境
        try {
            appId = context.getPackageName();
            if("prod".equals(context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA).metaData.getString("GYB_ENV")))
                environment = "release";
            else
                environment = "debug";
            // 模拟数据只用于测试环境
            isMock = !"release".equals(environment);
        } catch(Exception e){}
    }

    /**
     * Auth for the new API. Success marks the state initialised, renews the window and then
     * resumes the operation named by from ("start" or "stop"), if any.
     */
    public static void newInit(final String from) {
        AMapLocationClient.updatePrivacyAgree(context, true);
        AMapLocationClient.updatePrivacyShow(context, true, true);

        Log.i("[gyb].auth", String.format("Auth 授权调用, %s, %s, %s, %s", appId, appCode, senderCode, environment));
        // Same auth call as init, but the parameters come from the fields initProperties filled.
        LocationOpenApi.auth(context, appId, appCode, senderCode, environment, new OnResultListener() {

            @Override
            public void onFailure(String code, String message) {
                Log.e("[gyb].auth", String.format("Auth 授权失败, %s:%s", code, message));

                // 模拟数据：
                if(isMock) {
                    onSuccess(Arrays.asList(shippingNoteInfos));
                    return;
                }

                initialled = false;

                if(isDriver)
                    startSendService(Arrays.asList(shippingNoteInfos), 0, false);

                Toast.makeText(context, "初始化失败： " + code + ":" + message, Toast.LENGTH_LONG).show();
                fireEvent(false, code + ":" + message);
            }

            @Override
            public void onSuccess(List<ShippingNoteInfo> shippingNoteInfos) {
                jtbDataUpdate(shippingNoteInfos);

                Log.i("[gyb].auth", String.format("Auth 成功, SDK 返回运单列表: %s, %s", WaybillUtils.toWaybillNosStr(shippingNoteInfos), JSON.toJSONString(shippingNoteInfos)));

                initialled = true;
                lastSendTime = new Date().getTime();

                // Only "start" and "stop" are resumed; any other from only authenticates.
                if("start".equals(from))
                    newStart();
                else if("stop".equals(from))
                    newStop();
            }
        });
    }

    /**
     * Fills the state from the DTO and starts the service with flag 1 without auth or an SDK
     * start; it does nothing more when the service is already running. The DTO is converted again,
     * so the service gets a separate array from shippingNoteInfos.
     */
    public static void preRun(final Context ctx, final ReportDTO dto) {
        initProperties(ctx, dto);
        startSendService(Arrays.asList(ReportConvert.convert(dto)), 1, false);
    }

    /**
     * Stops the waybills held from the DTO with the stored vehicle, driver and remark,
     * authenticating first when needed.
     */
    public static void newStop() {
        Long currTime = new Date().getTime();
        if(null != lastSendTime && currTime - lastSendTime > 7000000) {
            initialled = false;
        }
        if(!initialled) {
            // the stop is sent from the auth callback
            newInit("stop");
            return;
        }

        Log.i("[gyb].stop", String.format("Stop 发起, 运单: [%s], 车牌号: [%s], 司机名: [%s], remark: [%s]", Arrays.toString(shippingNoteInfos), vehicleNumber, driverName, remark));
        LocationOpenApi.stop(context, vehicleNumber, driverName, remark, shippingNoteInfos, new OnResultListener() {
            @Override
            public void onFailure(String code, String message) {
                Log.e("[gyb].stop", String.format("Stop 停止失败, %s:%s", code, message));

                // 模拟数据：
                if(isMock) {
                    onSuccess(Arrays.asList(shippingNoteInfos));
                    return;
                }

                fireEvent(false, code + ":" + message);
                // Outside mock mode a failed stop still removes the waybills from the tracked set
                // and may stop the service with false.
                stopSendService(shippingNoteInfos, false);
            }

            @Override
            public void onSuccess(List<ShippingNoteInfo> shippingNoteInfos) {
                jtbDataUpdate(shippingNoteInfos);

                Log.i("[gyb].stop", String.format("Stop 停止成功, SDK 返回运单列表: %s, %s", WaybillUtils.toWaybillNosStr(shippingNoteInfos), JSON.toJSONString(shippingNoteInfos)));
                fireEvent(true, "OK");
                // The callback parameter shadows the field, so the stored request waybills, not
                // the returned list, are removed from the tracked set.
                stopSendService(LocationApi.shippingNoteInfos, true);
            }
        });
    }

    /**
     * Same flow as start, without reading a request, without a pending operation and without the
     * multi-waybill remark.
     */
    public static void newStart() {
        Long currTime = new Date().getTime();
        if(null != lastSendTime && currTime - lastSendTime > 7000000) {
            initialled = false;
        }
        if(!initialled) {
            newInit("start");
            return;
        }

        Log.i("[gyb].start", String.format("Start 发起, 运单: [%s], 车牌号: [%s], 司机名: [%s], remark: [%s]", Arrays.toString(shippingNoteInfos), vehicleNumber, driverName, remark));
        LocationOpenApi.start(context, vehicleNumber, driverName, remark, shippingNoteInfos, new OnResultListener() {
            @Override
            public void onFailure(String code, String message) {
                Log.e("[gyb].start", String.format("Start 启运失败, %s:%s", code, message));

                // 模拟数据：
                if(isMock) {
                    onSuccess(Arrays.asList(shippingNoteInfos));
                    return;
                }

                if(isDriver)
                    startSendService(Arrays.asList(shippingNoteInfos), 0, false);

                fireEvent(false, code + ":" + message);
            }

            @Override
            public void onSuccess(List<ShippingNoteInfo> shippingNoteInfos) {
                jtbDataUpdate(shippingNoteInfos);

                Log.i("[gyb].start", String.format("Start 启运成功, SDK 返回运单列表: %s, %s", WaybillUtils.toWaybillNosStr(shippingNoteInfos), JSON.toJSONString(shippingNoteInfos)));
                // An empty success list still fires success but neither tracks waybills nor starts
                // the service.
                if(shippingNoteInfos.size() > 0) {
                    setSendShippingNoteInfo(shippingNoteInfos);
                    startSendService(shippingNoteInfos, 1, (!isDriver));
                }

                fireEvent(true, "OK");
            }
        });
    }

}
