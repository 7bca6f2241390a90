/*
 * Checks GybNativeModule's location permission calls and LocationUtils.getPermission against
 * permissions granted or denied through Robolectric. The verify flow is traced through the host:
 * the module answers first, then an alert, then a permission request, and on denial a second alert
 * that opens the app's settings screen. `setUp` gives each test a fresh host and module, and
 * `answers` gathers every callback value in order.
 */
package com.oblazo.wlhy;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;

import com.alibaba.fastjson.JSONObject;
import com.oblazo.wlhy.util.LocationUtils;
import com.oblazo.wlhy.util.LocationUtils.LocationPerm;

import example.UniHost;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.List;

/** The location permission jobs through GybNativeModule, joined as the uni-app host joins it. */
@RunWith(RobolectricTestRunner.class)
public class PermissionJobsTest {
    private final ByteArrayOutputStream output = new ByteArrayOutputStream();
    private final List<Object> answers = new ArrayList<>();
    private UniHost host;
    private GybNativeModule module;

    @Before
    public void setUp() throws Exception {
        host = new UniHost(new PrintStream(output, true, "UTF-8"));
        module = (GybNativeModule) host.modules.get("GybNativeModule");
    }

    @Test
    public void hasNormalLocationPermAnswersFromForegroundPermission() {
        // Asked before and after granting fine location, the module answers false and then true.
        module.hasNormalLocationPerm(new JSONObject(), answers::add);
        shadowOf(host.app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        module.hasNormalLocationPerm(new JSONObject(), answers::add);
        assertEquals(List.of(false, true), answers);
    }

    @Test
    public void verifyWithoutPermissionAnswersFalseAndItsAlertRequestsFineLocation() throws Exception {
        module.verifyLocationPerm(new JSONObject(), answers::add);
        host.settle();
        // Without permission, the module answers false at once, before the alert is even
        // confirmed.
        assertEquals(List.of(false), answers);
        host.click("确定");
        host.settle();
        // The request is made through the host's activity, with the module's own request code.
        ShadowActivity.PermissionsRequest request = shadowOf(host.activity).getLastRequestedPermission();
        assertArrayEquals(new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, request.requestedPermissions);
        assertEquals(module.PERMISSION_LOCATION_FIRST_CODE, request.requestCode);
    }

    @Test
    public void verifyWithForegroundPermissionAnswersTrue() {
        shadowOf(host.app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        module.verifyLocationPerm(new JSONObject(), answers::add);
        assertEquals(List.of(true), answers);
    }

    @Test
    public void aDeniedRequestLeadsToTheSettingsScreen() throws Exception {
        module.verifyLocationPerm(new JSONObject(), answers::add);
        host.settle();
        host.click("确定");
        host.settle();
        // Denies the pending request, which brings up the second alert.
        host.answerPermissions(false);
        host.settle();
        assertTrue(output.toString("UTF-8").contains("alert 温馨提示: 您当前未授权"));
        host.click("去设置");
        host.settle();
        // The settings intent, targeted at this app's package, is the last thing printed.
        assertTrue(output.toString("UTF-8").endsWith("opens android.settings.APPLICATION_DETAILS_SETTINGS package:com.oblazo.wlhy\n"));
    }

    @Test
    public void getPermissionTellsNoneFrontAndBackground() {
        assertEquals(LocationPerm.NONE, LocationUtils.getPermission(host.app));
        shadowOf(host.app).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
        // Coarse location alone already counts as FRONT; adding background location turns it into
        // BACKGROUND.
        assertEquals(LocationPerm.FRONT, LocationUtils.getPermission(host.app));
        shadowOf(host.app).grantPermissions(Manifest.permission.ACCESS_BACKGROUND_LOCATION);
        assertEquals(LocationPerm.BACKGROUND, LocationUtils.getPermission(host.app));
    }
}
