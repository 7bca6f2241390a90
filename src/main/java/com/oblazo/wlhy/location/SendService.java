/*
 * Reports the device position for the current waybills to a backend at a fixed period and reacts
 * to geofence answers. An exact alarm broadcasts BROADCAST_ACTION. The receiver then requests a
 * one-shot AMap fix under a partial wake lock, and the listener packs each fix into a Message for
 * sendHandler. The handler filters out implausible jumps and builds a JSON body, which postRequest
 * sends on a new thread; the answer may start or stop tracking through LocationApi at the loading
 * or unloading fence. Static state such as instance, shippingNoteNumber and lastTime is shared
 * with setAlarmTime, so onCreate must run before any alarm is set.
 */
package com.oblazo.wlhy.location;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.location.Location;
import android.location.LocationManager;
import android.net.VpnService;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.ParcelFileDescriptor;
import android.os.PowerManager;
import android.os.SystemClock;
import android.util.Log;

import androidx.annotation.RequiresApi;
import androidx.core.app.NotificationCompat;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.amap.api.location.AMapLocation;
import com.amap.api.location.AMapLocationClient;
import com.amap.api.location.AMapLocationClientOption;
import com.amap.api.location.AMapLocationListener;
import com.gyf.cactus.Cactus;
import com.gyf.cactus.callback.CactusCallback;

import io.dcloud.PandoraEntryActivity;
import io.dcloud.common.util.IOUtil;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Date;

public class SendService extends VpnService {
    public final static int STARTED = 1;
    public final static int STOPPING = 2;
    public final static int STOPPED = 3;
    private static final String TAG = "SendService";
    private static final String BROADCAST_ACTION = "SEND_SERVICE_BROADCAST";
    /**
     * 300000 ms is five minutes; this default applies whenever no interval is passed in or
     * LocationApi is not yet initialised.
     */
    public static final int GYB_LOCATION_INTERVAL = 300000;  //闹钟唤醒周期、以毫秒为单位
    /**
     * The what codes for sendHandler: MSG_SEND triggers LocationApi.send plus a fresh fix, and
     * MSG_LOCATION carries a fix in its Bundle.
     */
    public static final int MSG_SEND = 1;
    public static final int MSG_LOCATION = 2;
    public static final int MSG_ERROR = 2;
    private static final String CHANNEL_NAME = "运输状态";
    private static final String CHANNEL = "GYB";
    private static final int PENDING_REQUEST = 0;
    /**
     * When true, each raw AMap fix is logged as JSON before it is processed.
     */
    public static boolean amapDebug = false;
    public AMapLocationClient mLocationClient;
    JSONArray waybillList = null;
    /**
     * Set in onCreate and cleared in onDestroy; setAlarmTime and callers of getInstance depend on
     * it being non-null.
     */
    private static SendService instance;
    private MyAMapLocationListener mLocationListener;
    private static LocationManager locationManager;
    public static SendService getInstance() {return instance;}
    private static Date lastTime = null;
    private ParcelFileDescriptor pfd;
    private String postApi;
    private Double loadLongitude = null;  //与定位服务保存的信息一致
    private Double loadLatitude = null;
    private Double unloadLongitude = null;
    private Double unloadLatitude = null;
    PowerManager.WakeLock wakeLock = null;

    // 创建一个notification
    NotificationManager notificationManager = null;
    NotificationCompat.Builder notificationBuilder = null;
    /**
     * Comma-separated waybill numbers from the last intent that carried "shippingNotes". It is
     * static, so it survives a restart with a null intent, and while it is empty every location
     * message is dropped.
     */
    private static String shippingNoteNumber = "";

    /**
     * 开启保活服务
     * 通知内容为运单信息
     */
    private void registerKeepAlive() {
        String contentText = "运单" + shippingNoteNumber + "正在运输中~";
        // Called for its side effect of creating the notification channel; the returned id is not
        // used here.
        getChannel();
        Intent notificationIntent = new Intent(this, PandoraEntryActivity.class);
        PendingIntent pendingIntent = PendingIntent.getActivity(this, PENDING_REQUEST, notificationIntent, 0);

        // Registers the keep-alive helper with a notification built from these options; stop and
        // onDestroy undo this with unregister.
        Cactus.getInstance()
                .isDebug(true)                              // 是否debug模式
                .setChannelId("gyb")             // 通知通道id
                .setChannelName("货运助手正在运输通知")       // 通知通道名字
                .setTitle("货运助手司机")                   // 通知标题
                .setContent(contentText)
                .setPendingIntent(pendingIntent)            // 点击通知跳转app
                .setBackgroundMusicEnabled(true)            // 是否开启无声音乐
                .hideNotificationAfterO(false)              // 是否隐藏8.0以及以上的通知
                .addCallback(new CactusCallback() {         // 运行回调
                    @Override
                    public void doWork(int runCount) {
                        Log.i(TAG, "doWork: DDDDDDDDDDDDDDDDDDDD");
                    }
                    @Override
                    public void onStop() {}
                })
                .register(SendService.this);
    }

    private void wakeUp() {
        PowerManager pm = (PowerManager) this.getSystemService(Context.POWER_SERVICE);
        Log.d(TAG, "dev app_test wakeUp: screen is on ? == " + pm.isInteractive());
        if (!pm.isInteractive()) {
            PowerManager.WakeLock wl = pm.newWakeLock(PowerManager.SCREEN_DIM_WAKE_LOCK |
                    PowerManager.ACQUIRE_CAUSES_WAKEUP, "msg_wake");
            wl.acquire(1000);
            wl.release();
        }
    }

    /**
     * Holds at most one lock: a second call while one is held does nothing. The lock is released
     * when the next location callback arrives or when the service stops; a 401 answer stops it
     * from the post thread, hence both methods are synchronized.
     */
    private synchronized void acquireWakeLock() {
        if (null == wakeLock) {
            PowerManager pm = (PowerManager)this.getSystemService(Context.POWER_SERVICE);
            wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK
                    | PowerManager.ON_AFTER_RELEASE, "SendService");
            if (null != wakeLock) {
                wakeLock.acquire();
            }
        }
    }

    private synchronized void releaseWakeLock() {
        if (null != wakeLock) {
            wakeLock.release();
            wakeLock = null;
        }
    }

    /**创建广播接收器*/
    private BroadcastReceiver mSendReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // 执行 send
            if (LocationApi.isInitialled()) {
                // When LocationApi is initialised, the send goes through sendHandler and this
                // branch does not re-arm the one-shot alarm. Only the uninitialised branch below
                // re-arms it, with the five-minute default.
                Message message = new Message();
                message.what = MSG_SEND;
                sendHandler.sendMessage(message);
            } else {
                // 未初始化，重启激活器
                setAlarmTime(GYB_LOCATION_INTERVAL);
            }

            // A fix is requested on every alarm. When initialised, the MSG_SEND handler requests
            // another one, and that second acquireWakeLock does nothing while the lock from this
            // call is still held.
            updateLocation();
            aliveCount += 1;
        }
    };

    /**
     * Counts alarm broadcasts received; it is static, so the count is shared across service
     * instances.
     */
    private static int aliveCount = 0;

    public SendService() {
    }

    /**
     * The wake lock is taken before the fix is requested, so the device stays awake until
     * onLocationChanged releases it. When the request throws, for example because mLocationClient
     * was never created, no fix will come, so the lock is released here.
     */
    public void updateLocation() {
        acquireWakeLock();
        try {
            mLocationClient.startLocation();
        } catch (Exception e) {
            releaseWakeLock();
        }
    }

    /**
     * Arms a single exact alarm that wakes the device and fires BROADCAST_ACTION after the given
     * delay; for example, 300000 schedules it at elapsedRealtime() plus five minutes. It uses
     * instance as the Context, so it may only be called between onCreate and onDestroy.
     */
    public static void setAlarmTime(long milliseconds) {
        AlarmManager am = (AlarmManager) instance.getSystemService(ALARM_SERVICE);
        Intent intent = new Intent(BROADCAST_ACTION);
        // FLAG_UPDATE_CURRENT: repeated calls reuse one PendingIntent and replace the pending alarm.
        PendingIntent pendingIntent = PendingIntent.getBroadcast(instance, PENDING_REQUEST, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        // ELAPSED_REALTIME_WAKEUP counts time since boot, including sleep, so changes to the wall
        // clock do not shift the alarm.
        am.setExact(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime() + milliseconds, pendingIntent);
    }

    /**
     * Receives one callback per startLocation, because the client is put in one-shot mode in
     * onCreate. It forwards the fix without a flag and then drops the wake lock taken in
     * updateLocation.
     */
    private class MyAMapLocationListener implements AMapLocationListener {
        @Override
        public void onLocationChanged(AMapLocation amapLocation) {
            if (amapDebug) {
                Log.i("[gyb].amap", JSON.toJSONString(amapLocation));
            }
            sendLocationMessage(amapLocation, null);
            releaseWakeLock();
        }
    }

    /**
     * Converts a fix into an MSG_LOCATION message for sendHandler; a null location sends nothing.
     * The Bundle carries either an errorCode (an AMap error, or code 0 with both coordinates at 0)
     * or longitude, latitude, speed, address and an optional flag, and the handler picks its
     * branch from those keys.
     */
    public void sendLocationMessage(AMapLocation amapLocation, Integer flag) {
        if (null != amapLocation) {
            Message msg = new Message();
            Bundle data = new Bundle();

            msg.what = MSG_LOCATION;
            // 判断错误码
            if (amapLocation.getErrorCode() == 0) {
                if (amapLocation.getLongitude() == 0 && amapLocation.getLatitude() == 0) {
                    // 错误码为0但经纬度为0
                    data.putInt("errorCode", 0);
                } else {
                    // 正常数据
                    data.putDouble("longitude", amapLocation.getLongitude());
                    data.putDouble("latitude", amapLocation.getLatitude());
                    data.putFloat("speed", amapLocation.getSpeed());
                    data.putString("address", amapLocation.getAddress());
                    if (flag != null) {
                        data.putInt("flag", flag);
                    }
                }
            } else {
                // 发生错误
                Log.e("AmapError","location Error, ErrCode:"
                            + amapLocation.getErrorCode() + ", errInfo:"
                            + amapLocation.getErrorInfo());
                data.putInt("errorCode", amapLocation.getErrorCode());
            }

            msg.setData(data);
            // Handing the Bundle to sendHandler keeps all report building and the last*
            // bookkeeping on the handler's thread.
            sendHandler.sendMessage(msg);
        }
    }

    /**
     * 请求结果发送信息到Handler中进行逻辑处理
     */
    private final Handler sendHandler = new Handler() {
        // The Handler is bound to the Looper of the thread that constructs the service, which is
        // the main thread. Messages are therefore handled there one at a time, and the last*
        // fields are written only on that thread.
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_SEND:
                    // Hands the periodic send to LocationApi, then asks for a fresh fix whose
                    // result arrives later as an MSG_LOCATION message.
                    LocationApi.send();
                    SendService.getInstance().updateLocation();
                    Log.i("[gyb].send", "location send at " + new Date());
                    break;
                case MSG_LOCATION: {
                    Bundle data = msg.getData();
                    JSONObject json = new JSONObject();
                    // Without a waybill number there is nothing to report, so the fix is discarded
                    // before any state changes.
                    if (shippingNoteNumber.isEmpty()) {
                        return;
                    }
                    JSONArray jsonWaybillList = new JSONArray();
                    // For example, "A1,B2" becomes ["A1","B2"] in waybillList.
                    String[] shippingNotes = shippingNoteNumber.split(",");
                    for (String shippingNote : shippingNotes) {
                        jsonWaybillList.add(shippingNote);
                    }
                    json.put("waybillList", jsonWaybillList);
                    if (data.containsKey("longitude") && data.containsKey("latitude")) {
                        double longitude = data.getDouble("longitude");
                        double latitude = data.getDouble("latitude");
                        String address = data.getString("address");
                        Boolean send = true;

                        // Rejects jumps faster than 55 m/s since the last accepted fix. For
                        // example, 3000 m in 60 s is 50 m/s and is accepted, while 3600 m in 60 s
                        // is 60 m/s and is posted as errorCode 99 with the raw position. In the
                        // rejected case lastLatitude, lastLongitude and lastTime stay unchanged.
                        // Within the same second, seconds is 0, so any nonzero distance divides to
                        // infinity and is rejected.
                        if (lastLatitude != null && lastLongitude != null && lastTime != null) {
                            long seconds = ((new Date().getTime() - lastTime.getTime()) / 1000);
                            float[] distance = new float[1];
                            Location.distanceBetween(latitude, longitude, lastLatitude, lastLongitude, distance);
                            if (distance[0] / seconds > 55) { //约198km/h
                                json.put("errorCode", 99);
                                json.put("latitude", latitude);
                                json.put("longitude", longitude);
                                json.put("address", address);
                                send = false;
                            }
                        }

                        // Only an accepted fix moves the last position and time, so the next speed
                        // check and both geofence distances measure from it.
                        if (send) {
                            lastLatitude = latitude;
                            lastLongitude = longitude;
                            lastTime = new Date();
                            json.put("latitude", lastLatitude);
                            json.put("longitude", lastLongitude);
                            json.put("address", address);
                            if (data.containsKey("speed")) {
                                lastSpeed = data.getFloat("speed");
                                json.put("speed", lastSpeed);
                            }
                            if (data.containsKey("flag")) {
                                json.put("flag", data.getInt("flag"));
                            }
                        }
                    }
                    // An error bundle has no speed key, so Bundle.getFloat returns its default of
                    // 0 and lastSpeed becomes 0. The post still goes out with the errorCode and
                    // without coordinates.
                    if (data.containsKey("errorCode")) {
                        lastSpeed = data.getFloat("speed");
                        json.put("errorCode", data.getInt("errorCode"));
                    }
                    Log.i("[gyb].normalSend", String.valueOf(lastLongitude) + "," + String.valueOf(lastLatitude) + "," + String.valueOf(lastSpeed));
                    json.put("time", new Date());
                    // LocationApi.token is read at post time and sent as the Authorization header.
                    postRequest(LocationApi.token, json);
                    break;
                }
            }
        }
    };

    /**
     * The last accepted fix. It is null until the first one, which disables the speed check and
     * both geofence checks.
     */
    private Double lastLongitude = null;
    private Double lastLatitude = null;
    private Float lastSpeed = null;
    /**
     * Set from the start intent's "once" extra or by stop(true); when true, postRequest stops the
     * service after its request completes.
     */
    private Boolean lastPost = false;

    /**
     * Sends one JSON report on a new thread per call, with 5-second connect and read timeouts. A
     * 200 answer is scanned for geofence data, a 401 stops the service at once, and any other code
     * is ignored. Exceptions, including timeouts and a postApi never set in onCreate, are only
     * printed.
     */
    public void postRequest(String token, JSONObject data) {
        new Thread(() -> {
            try {
                HttpURLConnection connection = (HttpURLConnection) new URL(postApi).openConnection();
                connection.setRequestProperty ("Authorization", token);
                connection.setRequestProperty("Content-Type", "application/json; charset=UTF-8");
                connection.setReadTimeout(5000);
                connection.setConnectTimeout(5000);
                connection.setRequestMethod("POST");
                connection.setDoOutput(true);
                connection.setDoInput(true);
                connection.setUseCaches(false);
                String param = JSON.toJSONString(data);
                OutputStream out = connection.getOutputStream();
                // String.getBytes uses the platform default charset, which is UTF-8 on Android and
                // matches the Content-Type header.
                out.write(param.getBytes());
                out.flush();
                out.close();
                int code = connection.getResponseCode();
                if (code == 200) {
                    String result = IOUtil.toString(connection.getInputStream());
                    JSONObject responseData = JSONObject.parseObject(result);

                    // 处理电子围栏
                    if (responseData.containsKey("data")) {
                        JSONObject resultData = responseData.getJSONObject("data");
                        // Returning here also skips the lastPost stop at the end of the thread.
                        if (resultData == null) {
                            return;
                        }
                        // The fence radius in metres comes from fenceThreshold, or is 800 when the
                        // server sends none.
                        float clockFence;
                        if (resultData.getFloat("fenceThreshold") != null) {
                            clockFence = resultData.getFloat("fenceThreshold");
                        } else {
                            clockFence = 800f;  // 默认圈定为800m
                        }

                        // A missing waybillDriverStatus throws when it is unboxed in the
                        // comparison below. The exception is caught at the end, so neither fence
                        // check nor the lastPost stop runs.
                        Integer waybillDriverStatus = resultData.getInteger("waybillDriverStatus");
                        // 进入装货电子围栏
                        // Without a last position or fence centre there is no distance to check.
                        if (waybillDriverStatus == 0 && null != lastLatitude && null != loadLatitude) {
                            // distanceBetween writes the distance in metres to slot 0 and the
                            // bearings to the later slots. With the default 800 m radius, a last
                            // fix 650 m from the loading point counts as inside.
                            float[] fenceDistance = new float[3];
                            Location.distanceBetween(lastLatitude, lastLongitude, loadLatitude, loadLongitude, fenceDistance);
                            Log.i("[gyb].fence", "距离装货距离: " + fenceDistance[0]);
                            if (fenceDistance[0] < clockFence) {
                                Log.i("[gyb].fence", "进入装货电子围栏, JKY Start.");
                                if (!LocationApi.isInitialled()) {
                                    // the start is sent once the auth succeeds
                                    LocationApi.newInit("start");
                                }
                            }

                        // 进入卸货电子围栏
                        } else if (2 == waybillDriverStatus && null != lastLatitude && null != unloadLatitude) {
                            float[] fenceDistance = new float[3];
                            Location.distanceBetween(lastLatitude, lastLongitude, unloadLatitude, unloadLongitude, fenceDistance);
                            Log.i("[gyb].fence", "距离卸货距离: " + fenceDistance[0]);
                            if (fenceDistance[0] < clockFence) {
                                // Inside the unloading fence, an initialised LocationApi stops
                                // through newStop; otherwise stopSendService is called directly
                                // with the current shipping note infos.
                                if (LocationApi.isInitialled()) {
                                    Log.i("[gyb].fence", "进入卸货电子围栏, JKY Stop.");
                                    LocationApi.newStop();
                                } else {
                                    Log.i("[gyb].fence", "进入卸货电子围栏, Stop.");
                                    LocationApi.stopSendService(LocationApi.getShippingNoteInfos(), true);
                                }
                            }

                        }
                    }
                } else if (code == 401) {
                    // stop(false) calls stopSelf right away, and the lastPost check below still
                    // runs afterwards on this thread.
                    stop(false);
                }
                // With lastPost set, the service stops once this report gets any HTTP answer; an
                // exception before this point skips the stop.
                if (lastPost) {
                    stopSelf();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }).start();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        long interval = GYB_LOCATION_INTERVAL;  //轮询发送时间间隔，默认为GYB_LOCATION_INTERVAL毫秒
        int flag = 0;
        if (intent != null) {
            // Each delivered intent overwrites lastPost, the interval and the fence centres, while
            // shippingNoteNumber changes only when its extra is present.
            flag = intent.getIntExtra("flag", 0);
            lastPost = intent.getBooleanExtra("once", false);
            // 接收从activity传来的轮询发送时间间隔
            interval = intent.getLongExtra("interval", GYB_LOCATION_INTERVAL);
            if (intent.hasExtra("shippingNotes")) {
                shippingNoteNumber = intent.getStringExtra("shippingNotes");
            }

            // Requires LocationApi to hold at least one shipping note info whenever an intent
            // arrives; only the first one sets the loading and unloading fence centres.
            loadLongitude = LocationApi.getShippingNoteInfos()[0].getStartLongitude();  //获取运单启始点经纬度
            loadLatitude = LocationApi.getShippingNoteInfos()[0].getStartLatitude();
            unloadLongitude = LocationApi.getShippingNoteInfos()[0].getEndLongitude();  //获取运单目的地经纬度
            unloadLatitude = LocationApi.getShippingNoteInfos()[0].getEndLatitude();
        }

        // The interval from the intent applies only once LocationApi is initialised. Before that
        // the five-minute default is used, the same as the receiver's retry.
        if (LocationApi.isInitialled()) {
            setAlarmTime(interval);
        } else {
            setAlarmTime(GYB_LOCATION_INTERVAL);
        }
        registerKeepAlive();
        // Flag 9 with once set posts the last known position marked 1 and then stops through
        // lastPost. Flag 1 posts the last known position marked 0, and any other value asks for a
        // fresh fix.
        if (flag == 9 && lastPost) {
            stopLocationPoint();
        } else if (flag == 1) {
            startLocationPoint();
        } else {
            updateLocation();
        }
        // The service may be restarted with a null intent.
        return START_STICKY;
    }

    private String getChannel() {
        // The test is strictly greater than O, so on API level 26 itself no channel is created
        // here.
        if(Build.VERSION.SDK_INT > Build.VERSION_CODES.O) {
            return createChannel();
        } else {
            return CHANNEL;
        }
    }

    /**
     * 获取通知栏渠道
     * Android 8.0以后获取通知栏为设置通知渠道
     */
    @RequiresApi(api = Build.VERSION_CODES.O)
    private String createChannel(){
        // Creating a channel with an existing id updates that channel instead of adding another,
        // so calling this on every start leaves a single GYB channel.
        NotificationChannel notificationChannel = new NotificationChannel(CHANNEL,CHANNEL_NAME,
                NotificationManager.IMPORTANCE_HIGH);
        notificationChannel.enableLights(true);
        notificationChannel.setLightColor(Color.RED);
        notificationChannel.setShowBadge(true);
        notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
        notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.createNotificationChannel(notificationChannel);
        return CHANNEL;
    }

    /**
     * Does nothing unless both notificationManager and notificationBuilder have been set.
     */
    public void updateNotify(String shippingNoteNumber) {
        if (notificationManager != null && notificationBuilder != null) {
            notificationBuilder.setContentText(" ⚑ 运单" + shippingNoteNumber + "正在运输中...");
            notificationManager.notify(PENDING_REQUEST, notificationBuilder.build());
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Published first so that static callers such as setAlarmTime can reach this service.
        instance = this;
        try {
            // The production endpoint is picked only when the GYB_ENV meta-data equals "prod"; any
            // other value, or none, selects the test endpoint. If the application has no meta-data
            // bundle, the exception is caught below, leaving both postApi and the location client
            // unset.
            if ("prod".equals(getPackageManager().getApplicationInfo(getPackageName(), PackageManager.GET_META_DATA).metaData.getString("GYB_ENV"))) {
                postApi = "https://api.freight-prod.example/api/transport/collectLocation/insertDriver";
            } else {
                postApi = "https://api.freight-test.example/api/transport/collectLocation/insertDriver";
            }
            // Meta-data GYB_API_HOST (scheme://host:port), when present, replaces the scheme and
            // host of the chosen endpoint.
            String apiHost = getPackageManager().getApplicationInfo(getPackageName(), PackageManager.GET_META_DATA).metaData.getString("GYB_API_HOST");
            if (apiHost != null) {
                // Only the path of the chosen endpoint is kept and appended to the host value,
                // giving host plus /api/transport/collectLocation/insertDriver.
                postApi = apiHost + new URL(postApi).getPath();
            }
            //初始化定位
            mLocationClient = new AMapLocationClient(getApplicationContext());
            //设置定位回调监听
            mLocationListener = new MyAMapLocationListener();
            // The one-shot option set below makes each startLocation produce exactly one callback
            // to this listener, which is what lets the listener release the wake lock taken in
            // updateLocation.
            mLocationClient.setLocationListener(mLocationListener);
            //初始化定位参数
            AMapLocationClientOption option = new AMapLocationClientOption();
            //设置定位模式为高精度模式，Battery_Saving为低功耗模式，Device_Sensors是仅设备模式
            option.setLocationMode(AMapLocationClientOption.AMapLocationMode.Hight_Accuracy);
            //设置单次定位，返回地址信息
            option.setOnceLocation(true);
            // Address lookup fills the address field carried in each report.
            option.setNeedAddress(true);
            option.setMockEnable(false);
            //关闭系统缓存定位，缓存定位获取到相同经纬度会被系统优化掉
            option.setLocationCacheEnable(false);
            //给定位客户端对象设置定位参数
            mLocationClient.setLocationOption(option);
        } catch (Exception e) {
            e.printStackTrace();
        }

        // 注册动态广播
        IntentFilter filter = new IntentFilter(BROADCAST_ACTION);
        // Registered even when the setup above failed, so alarms still arrive and updateLocation
        // falls back to releasing its lock.
        registerReceiver(mSendReceiver, filter);
    }

    @Override
    public void onDestroy() {
        // 注销动态广播
        unregisterReceiver(mSendReceiver);

        // Cleared so that static callers see no live service; a later setAlarmTime would have no
        // Context.
        instance = null;
        pfd = null;
        if (null != mLocationClient) {
            mLocationClient.onDestroy();
        }
        // Drops a lock left behind by a fix that never arrived.
        releaseWakeLock();
        Log.i("[gyb].SendService", "onDestroy");
        super.onDestroy();

        Cactus.getInstance().unregister(this);
    }

    /**
     * stop(true) keeps the service alive long enough to post the last known position with flag 1,
     * and postRequest then stops it once that answer returns. stop(false) stops at once. Both
     * paths leave foreground mode and release the wake lock.
     */
    public void stop(Boolean last) {
        Cactus.getInstance().unregister(this);
        if (null != pfd) {
            try {
                pfd.close();
            } catch (Exception e) { }
        }

        if (last) {
            lastPost = true;
            // If there is no last known location or no waybill number, nothing is posted and this
            // path does not stop the service.
            stopLocationPoint();
        } else {
            stopSelf();
        }

        stopForeground(true);
        releaseWakeLock();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    /**
     * Posts the last known position marked with flag 0 without waiting for a new fix; a null
     * location or a missing client sends nothing.
     */
    public void startLocationPoint() {
        try {
            AMapLocation lastKnownLocation = mLocationClient.getLastKnownLocation();
            sendLocationMessage(lastKnownLocation, 0);
        } catch (Exception e) { }
    }

    /**
     * Works like startLocationPoint but marks the report with flag 1; with lastPost set, this
     * becomes the final report before the service stops.
     */
    public void stopLocationPoint() {
        try {
            AMapLocation lastKnownLocation = mLocationClient.getLastKnownLocation();
            sendLocationMessage(lastKnownLocation, 1);
        } catch (Exception e) { }
    }
}
