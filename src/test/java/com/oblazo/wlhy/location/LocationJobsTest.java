/*
 * Drives GybNativeModule's waybill location jobs through a UniHost: start, pause, restart, stop,
 * close, run and driver logout. The host supplies scripted locations and alarm ticks, and a local
 * CollectLocationServer records each posted point and its token. Results are checked in three
 * places: the Event_Notify and service lines the host prints, the points the server received, and
 * the waybills the transport SDK reports as open when asked for an auth. LocationApi and the SDK
 * keep static state, so `setUp` resets it as for a fresh launch, and `tearDown` destroys the
 * started services and stops the server.
 */
package com.oblazo.wlhy.location;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.hdgq.locationlib.LocationOpenApi;
import com.hdgq.locationlib.entity.ShippingNoteInfo;
import com.hdgq.locationlib.listener.OnResultListener;
import com.oblazo.server.CollectLocationServer;
import com.oblazo.wlhy.GybNativeModule;

import example.UniHost;

import org.apache.commons.lang3.StringUtils;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

/** The location jobs through GybNativeModule, joined as the uni-app host joins it. */
@RunWith(RobolectricTestRunner.class)
public class LocationJobsTest {
    /**
     * The success notification; tests count its occurrences to see how many jobs succeeded.
     */
    private static final String OK = "Event_Notify {\"result\":true,\"message\":\"OK\"}";
    private static final String TOKEN = "Bearer t1";
    /**
     * The load and unload places; every waybill uses them as its start and end, and the host's
     * location is set to one of them.
     */
    private static final double LOAD_LAT = 30.28, LOAD_LNG = 120.15, UNLOAD_LAT = 31.23, UNLOAD_LNG = 121.47;

    private final ByteArrayOutputStream output = new ByteArrayOutputStream();
    /**
     * Handed to the test server; the run tests put a waybill's status here before calling run.
     */
    private final Map<String, Integer> statuses = new HashMap<>();
    /**
     * A unique number per test, because the SDK's waybill states are not cleared between tests.
     */
    private final String no = "YD" + System.nanoTime();
    private UniHost host;
    private GybNativeModule module;
    private CollectLocationServer server;

    @Before
    public void setUp() throws Exception {
        // LocationApi's state is process-wide: start each test as a fresh launch
        for (String field : new String[]{"lastSendTime", "shippingNoteInfos", "sendShippingNoteInfos", "jtbVehicleNumber", "jtbDriverName", "context", "moduleHandle"}) {
            ReflectionHelpers.setStaticField(LocationApi.class, field, null);
        }
        ReflectionHelpers.setStaticField(LocationApi.class, "initialled", false);
        ReflectionHelpers.setStaticField(LocationApi.class, "isDriver", false);
        // Resets LocationApi's flags and counter to the values this setup treats as a fresh
        // launch.
        ReflectionHelpers.setStaticField(LocationApi.class, "pauseCount", 1);
        // the transport SDK lives in the app: a fresh launch has not authed yet
        ReflectionHelpers.setStaticField(LocationOpenApi.class, "authed", false);
        host = new UniHost(new PrintStream(output, true, "UTF-8"));
        module = (GybNativeModule) host.modules.get("GybNativeModule");
        server = host.startServer(statuses, null);
        // Fine location is granted and the first fix is at the load place; tests that need
        // otherwise deny it or move the host's location.
        shadowOf(host.app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        host.location(LOAD_LAT, LOAD_LNG);
    }

    @After
    public void tearDown() {
        host.services.values().forEach(service -> service.destroy());
        server.stop();
    }

    private String output() throws Exception {
        return output.toString("UTF-8");
    }

    private static JSONObject waybill(String number) {
        // A complete waybill entry; serialNumber "0000" is what the removal test later checks is
        // kept.
        return JSON.parseObject("{\"serialNumber\":\"0000\",\"startCountrySubdivisionCode\":\"330100\",\"endCountrySubdivisionCode\":\"310100\","
                + "\"startLongitude\":" + LOAD_LNG + ",\"startLatitude\":" + LOAD_LAT + ",\"endLongitude\":" + UNLOAD_LNG + ",\"endLatitude\":" + UNLOAD_LAT + ","
                + "\"vehicleNumber\":\"浙A12345\",\"driverName\":\"张三\",\"shippingNoteNumber\":\"" + number + "\"}");
    }

    private static JSONObject options(boolean driver, JSONObject... waybills) {
        JSONObject options = JSON.parseObject("{\"token\":\"" + TOKEN + "\",\"reportEnterpriseCode\":\"E1\",\"androidCode\":\"A1\",\"vehicleNumber\":\"浙A12345\",\"driverName\":\"张三\",\"remark\":\"\"}");
        if (driver) {
            options.put("isDriver", true);
        }
        // The cast makes List.of build a List<Object>, which matches the JSONArray constructor.
        options.put("shippingNoteInfos", new JSONArray(List.of((Object[]) waybills)));
        return options;
    }

    private JSONObject byNumber(String remark) {
        // Names the waybill by number only, as pause and close receive it, with the driver flag
        // and a remark.
        return JSON.parseObject("{\"isDriver\":true,\"remark\":\"" + remark + "\",\"waybillNo\":\"" + no + "\"}");
    }

    private void driverStart() throws Exception {
        module.start(options(true, waybill(no)));
        host.settle();
    }

    /**
     * Leaves the waybill paused, the starting point for the restart tests.
     */
    private void driverStartThenPause() throws Exception {
        driverStart();
        module.pause(byNumber(""));
        host.settle();
    }

    /** The waybills the transport SDK holds started or paused, as it answers an auth. */
    private List<String> sdkOpen() throws Exception {
        List<String> open = new ArrayList<>();
        // The auth answers with the waybills the SDK holds as open; on failure the list stays
        // empty.
        LocationOpenApi.auth(host.app, "a", "b", "c", "d", new OnResultListener() {
            public void onSuccess(List<ShippingNoteInfo> list) {
                list.forEach(info -> open.add(info.getShippingNoteNumber()));
            }

            public void onFailure(String code, String message) {
            }
        });
        host.settle();
        return open;
    }

    private static String logs(String tag) {
        return ShadowLog.getLogsForTag(tag).stream().map(item -> item.msg).collect(Collectors.joining("\n"));
    }

    /**
     * The alarm line comes first, then the new fix, then settle, so the service's work on that
     * tick runs with this location.
     */
    private void tick(double latitude, double longitude) throws Exception {
        host.line(JSON.parseObject("{\"alarm\":true}"));
        host.location(latitude, longitude);
        host.settle();
    }

    @Test
    public void driverStartStartsTheWaybillAndItsSendService() throws Exception {
        driverStart();
        assertTrue(output().contains(OK));
        assertTrue(sdkOpen().contains(no));
        assertTrue(output().contains("shippingNotes=" + no));
        // The first posted point already lists the started waybill.
        assertEquals(List.of(no), server.points.get(0).getJSONArray("waybillList"));
    }

    @Test
    public void nonDriverStartGoesThroughOnceLocationActivity() throws Exception {
        module.start(options(false, waybill(no)));
        host.settle();
        // A non-driver start opens OnceLocationActivity, which notifies success and finishes; no
        // SendService is left running afterwards.
        assertTrue(output().contains("activity OnceLocationActivity\n" + OK + "\nfinished OnceLocationActivity"));
        assertTrue(sdkOpen().contains(no));
        assertNull(SendService.getInstance());
    }

    @Test
    public void firstNonDriverStopAfterLaunchReachesTheSdk() throws Exception {
        module.start(options(false, waybill(no)));
        host.settle();
        // Calling setUp again resets the static state and builds a new host, as if the app had
        // been launched again.
        setUp();
        module.stop(options(false, waybill(no)));
        host.settle();
        assertTrue(output().contains("finished OnceLocationActivity"));
        // The stop still reaches the SDK, which then no longer holds the waybill open.
        assertFalse(sdkOpen().contains(no));
    }

    @Test
    public void aFailedAuthOnTheFirstNonDriverStartIsReported() throws Exception {
        JSONObject options = options(false, waybill(no));
        // An empty androidCode makes the SDK's auth fail, and its code and message are passed on
        // as the failure.
        options.put("androidCode", "");
        module.start(options);
        host.settle();
        assertTrue(output().contains("Event_Notify {\"result\":false,\"message\":\"100001:认证参数不能为空\"}"));
    }

    @Test
    public void inProductionAFailedStartIsReportedAsAFailure() throws Exception {
        // With GYB_ENV set to "prod", starting the same waybill a second time is reported as a
        // failure, with the SDK's STARTED message.
        shadowOf(host.app.getPackageManager()).getInternalMutablePackageInfo(host.app.getPackageName()).applicationInfo.metaData.putString("GYB_ENV", "prod");
        driverStart();
        driverStart();
        assertEquals(1, StringUtils.countMatches(output(), OK));
        assertTrue(output().contains("Event_Notify {\"result\":false,\"message\":\"100003:运单" + no + "状态为STARTED\"}"));
    }

    @Test
    public void pauseByNumberBeforeAnyStartIsRejected() throws Exception {
        module.pause(byNumber(""));
        host.settle();
        // No waybill has been started yet, so a pause by number has nothing to match.
        assertTrue(output().contains("Event_Notify {\"result\":false,\"message\":\"参数无效\"}"));
    }

    @Test
    public void pauseStopsReportingTheWaybill() throws Exception {
        driverStartThenPause();
        assertEquals(2, StringUtils.countMatches(output(), OK));
        assertTrue(output().contains("stopped SendService"));
        // Pausing stops the send service, but the SDK still holds the waybill open.
        assertTrue(sdkOpen().contains(no));
    }

    @Test
    public void pauseRemarksAlternateVehicleAndDriverChange() throws Exception {
        String second = no + "B";
        module.start(options(true, waybill(no), waybill(second)));
        host.settle();
        module.pause(byNumber(""));
        module.pause(JSON.parseObject("{\"isDriver\":true,\"remark\":\"\",\"waybillNo\":\"" + second + "\"}"));
        host.settle();
        // The two pauses each carry their own remark, one 换车 and the other 换人.
        assertTrue(logs("[gyb].pause").contains("remark: [[03]换车]"));
        assertTrue(logs("[gyb].pause").contains("remark: [[03]换人]"));
    }

    @Test
    public void restartStartsReportingAgain() throws Exception {
        driverStartThenPause();
        module.restart(options(true, waybill(no)));
        host.settle();
        assertEquals(3, StringUtils.countMatches(output(), OK));
        // The service is started again with flag 0 and a 30000 ms interval, and that is the last
        // thing printed.
        assertTrue(output().endsWith("service SendService Bundle[{flag=0, once=false, shippingNotes=" + no + ", interval=30000}]\n"));
        assertTrue(logs("[gyb].restart").contains("remark: []"));
    }

    @Test
    public void restartAfterAnAuthListingNoWaybillIsAnsweredByTheSdk() throws Exception {
        // the SDK's server holds no open waybill, so the auth answers an empty list
        ((Map<?, ?>) ReflectionHelpers.getStaticField(LocationOpenApi.class, "states")).clear();
        module.restart(options(true, waybill(no)));
        host.settle();
        // Once the SDK's states are cleared, the restart fails with the SDK's "does not exist"
        // message.
        assertTrue(output().contains("Event_Notify {\"result\":false,\"message\":\"100003:运单" + no + "不存在\"}"));
    }

    @Test
    public void restartRemarksAChangedVehicleAndDriver() throws Exception {
        driverStartThenPause();
        JSONObject changed = waybill(no);
        changed.put("vehicleNumber", "浙B99999");
        changed.put("driverName", "李四");
        module.restart(options(true, changed));
        host.settle();
        // A changed plate and driver on restart are written into the remark.
        assertTrue(logs("[gyb].restart").contains("remark: [[02]换车 换人]"));
    }

    @Test
    public void stopPostsAFinalPointThenStopsTheService() throws Exception {
        driverStart();
        module.close(byNumber("到达"));
        host.settle();
        assertFalse(sdkOpen().contains(no));
        JSONObject last = server.points.get(server.points.size() - 1);
        // The last posted point carries flag 1, sent at close time.
        assertEquals(1, last.getIntValue("flag"));
        assertTrue(output().contains("stopped SendService"));
        assertNull(SendService.getInstance());
    }

    @Test
    public void driverLogoutStopsTheServiceAndForgetsTheWaybills() throws Exception {
        driverStart();
        module.driverLogout();
        host.settle();
        assertNull(SendService.getInstance());
        // Logout forgets the held waybills as well as stopping the service.
        assertNull(LocationApi.getShippingNoteInfos());
    }

    private JSONObject report() {
        JSONObject report = options(false, waybill(no));
        // The report carries no vehicle number, leaving run to work from the waybill number and
        // places.
        report.getJSONArray("shippingNoteInfos").getJSONObject(0).remove("vehicleNumber");
        return report;
    }

    @Test
    public void runStartsTheWaybillOnItsOwnInsideTheLoadFence() throws Exception {
        // Status 0 at the load place leads run to start the waybill.
        statuses.put(no, 0);
        module.run(report());
        host.settle();
        assertTrue(output().contains(OK));
        assertTrue(LocationApi.isInitialled());
        assertTrue(sdkOpen().contains(no));
    }

    @Test
    public void runStopsTheWaybillOnItsOwnInsideTheUnloadFence() throws Exception {
        statuses.put(no, 2);
        driverStart();
        // the drive to the unloading place took two hours
        ReflectionHelpers.setStaticField(SendService.class, "lastTime", new Date(new Date().getTime() - 7200000));
        // Status 2 at the unload place leads run to stop the waybill.
        host.location(UNLOAD_LAT, UNLOAD_LNG);
        module.run(report());
        host.settle();
        assertFalse(sdkOpen().contains(no));
        assertNull(SendService.getInstance());
    }

    @Test
    public void aOnceReportWhoseFirstPointIsAnErrorStillEnds() throws Exception {
        statuses.put(no, 0);
        shadowOf(host.app).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        module.start(options(false, waybill(no)));
        host.settle();
        tick(LOAD_LAT, LOAD_LNG);
        // The fix fails without permission, so the point is posted with error code 12, and the
        // once report still ends its service.
        assertEquals(12, server.points.get(0).getIntValue("errorCode"));
        assertNull(SendService.getInstance());
    }

    @Test
    public void aTickWithoutALocationClientHoldsNoWakeLock() throws Exception {
        // without meta-data the service sets up no location client
        shadowOf(host.app.getPackageManager()).getInternalMutablePackageInfo(host.app.getPackageName()).applicationInfo.metaData = null;
        driverStart();
        tick(LOAD_LAT, LOAD_LNG);
        // No wake lock is left held after a tick when there is no location client.
        assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
    }

    @Test
    public void alarmTickSendsAndPostsANewFixWithTheToken() throws Exception {
        driverStart();
        tick(LOAD_LAT, LOAD_LNG);
        assertTrue(logs("[gyb].send").contains("Send 上报成功"));
        assertEquals(2, server.points.size());
        // The second point, from the tick, is posted with the token given at start.
        assertEquals(TOKEN, server.tokens.get(1));
        assertEquals(List.of(no), server.points.get(1).getJSONArray("waybillList"));
        assertEquals(LOAD_LAT, server.points.get(1).getDoubleValue("latitude"), 1e-9);
    }

    @Test
    public void entryWithoutARequiredFieldIsRejected() throws Exception {
        JSONObject entry = waybill(no);
        entry.remove("serialNumber");
        module.start(options(true, entry));
        host.settle();
        // A waybill missing serialNumber is rejected before any service starts.
        assertTrue(output().contains("Event_Notify {\"result\":false,\"message\":\"参数无效\"}"));
        assertNull(SendService.getInstance());
    }

    @Test
    public void severalWaybillsGetThePlateAsRemark() throws Exception {
        module.start(options(true, waybill(no), waybill(no + "B")));
        host.settle();
        // With several waybills the remark is the plate, and shippingNotes joins their numbers
        // with commas.
        assertTrue(logs("[gyb].start").contains("remark: [[99]浙A12345]"));
        assertTrue(output().contains("shippingNotes=" + no + "," + no + "B"));
    }

    @Test
    public void serviceIntervalIsTheLargestWithA30sFloor() {
        LocationApi.setContext(host.app);
        ShippingNoteInfo shortInterval = LocationApi.getShippingNoteInfo(options(true, waybill("A")))[0], longInterval = LocationApi.getShippingNoteInfo(options(true, waybill("B")))[0];
        shortInterval.setInterval(10000);
        longInterval.setInterval(60000);
        LocationApi.startSendService(List.of(shortInterval, longInterval), 1, false);
        LocationApi.startSendService(new ArrayList<>(), 1, false);
        // Intervals 10000 and 60000 give the larger, 60000. An empty list falls back to the 30000
        // floor, and the services are read back in the order they were started.
        assertEquals(60000, shadowOf(host.app).getNextStartedService().getLongExtra("interval", 0));
        assertEquals(30000, shadowOf(host.app).getNextStartedService().getLongExtra("interval", 0));
    }

    @Test
    public void removingWaybillsKeepsTheOthersByNumberAndSerialOnly() {
        ShippingNoteInfo a = LocationApi.getShippingNoteInfo(options(true, waybill("A")))[0], b = LocationApi.getShippingNoteInfo(options(true, waybill("B")))[0];
        LocationApi.setSendShippingNoteInfo(List.of(a, b));
        LocationApi.removeSendShippingNoteInfos(new ShippingNoteInfo[]{a});
        assertNull(LocationApi.getShippingNoteInfo(JSON.parseObject("{\"waybillNo\":\"A\"}")));
        ShippingNoteInfo kept = LocationApi.getShippingNoteInfo(JSON.parseObject("{\"waybillNo\":\"B\"}"))[0];
        assertEquals("0000", kept.getSerialNumber());
        // The kept entry matches by number and keeps its serial number, but not the vehicle
        // number.
        assertNull(kept.getVehicleNumber());
    }

    @Test
    public void authIsRenewedAfter7000000ms() throws Exception {
        driverStart();
        // lastSendTime is set just over 7000000 ms ago, so the pause authenticates again: two auth
        // log lines, counting the one from start.
        ReflectionHelpers.setStaticField(LocationApi.class, "lastSendTime", new Date().getTime() - 7000001);
        module.pause(byNumber(""));
        host.settle();
        assertEquals(2, ShadowLog.getLogsForTag("[gyb].auth").stream().filter(item -> item.msg.startsWith("Auth 授权调用")).count());
        assertEquals(2, StringUtils.countMatches(output(), OK));
    }

    @Test
    public void aJumpIsPostedAsError99AndTheLastPointKept() throws Exception {
        driverStart();
        tick(UNLOAD_LAT, UNLOAD_LNG);
        tick(LOAD_LAT, LOAD_LNG);
        // A tick that jumps straight to the unload place is posted with error 99. The next tick,
        // back near the last good point, is posted with no error code.
        assertEquals(99, server.points.get(1).getIntValue("errorCode"));
        assertFalse(server.points.get(2).containsKey("errorCode"));
    }

    @Test
    public void aFailedFixIsPostedWithItsErrorCode() throws Exception {
        driverStart();
        shadowOf(host.app).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        tick(LOAD_LAT, LOAD_LNG);
        // Permission is denied after the start, so the tick's failed fix is posted with error code
        // 12.
        assertEquals(12, server.points.get(1).getIntValue("errorCode"));
    }

    @Test
    public void anUnauthorisedPostStopsTheService() throws Exception {
        JSONObject options = options(true, waybill(no));
        options.put("token", "");
        module.start(options);
        host.settle();
        // With an empty token no point is recorded and the service stops itself.
        assertTrue(server.points.isEmpty());
        assertTrue(output().contains("stopped SendService"));
        assertNull(SendService.getInstance());
    }
}
