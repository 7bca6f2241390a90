/*
 * Checks the NIO helper and its callback under Robolectric through the broadcasts JPush would
 * receive and the helper's query results. setUp resets the helper's static fields and gives the
 * push agent a new service before every test, so no state carries over between tests. received
 * idles the main looper, so queued broadcasts are recorded before they are read. Manifest metadata
 * is changed directly on the package info that the package manager returns.
 */
package cn.jpush.android.thirdpush.nio.helper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;

import com.skyui.push.sdk.PushService;
import com.skyui.push.sdk.SkyPushAgent;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.util.ReflectionHelpers;

import java.util.List;

/** The NIO helper as JPush calls it; what JPush receives are the broadcasts of its actions. */
@RunWith(RobolectricTestRunner.class)
public class NioPushHelperTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() {
        // the helper's state is process-wide: start each test as a fresh process
        ReflectionHelpers.setStaticField(NioPushHelper.class, "initialized", false);
        ReflectionHelpers.setStaticField(NioPushHelper.class, "supportNio", false);
        ReflectionHelpers.setStaticField(NioPushHelper.class, "appId", "");
        ReflectionHelpers.setStaticField(NioPushHelper.class, "configData", null);
        ReflectionHelpers.setStaticField(NioPushHelper.class, "manifestMetaData", null);
        // A new PushService drops any callback registered by an earlier test.
        ReflectionHelpers.setStaticField(SkyPushAgent.class, "pushService", new PushService());
    }

    private List<Intent> received() {
        // Broadcasts are delivered when the looper idles, and the shadow keeps every broadcast
        // sent so far, in order.
        shadowOf(Looper.getMainLooper()).idle();
        return shadowOf(app).getBroadcastIntents();
    }

    private void metaData(String key, String value) {
        // Writes straight into the package's application metadata, the same place JPushHost's
        // appkey line writes.
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).applicationInfo.metaData.putString(key, value);
    }

    @Test
    public void register2OnANioPhoneHandsTheTokenToJPush() {
        // The manufacturer is set before register2, so the helper sees a NIO phone.
        ShadowBuild.setManufacturer("NIO");
        Bundle config = new Bundle();
        // The value has the form appid=digits, and the helper is expected to keep only the part
        // after appid=, here 10086.
        config.putString("nio_push_app_id", "appid=10086");
        NioPushHelper.register2(app, config);
        List<Intent> sent = received();
        // Expected order: a status broadcast with code "0" first, then the token broadcast, whose
        // token must equal what getRid2 returns.
        assertEquals("action_send_exception", sent.get(0).getAction());
        assertEquals("0", sent.get(0).getStringExtra("code"));
        assertEquals("action_register_token", sent.get(1).getAction());
        assertNotNull(sent.get(1).getStringExtra("token"));
        assertEquals(NioPushHelper.getRid2(app), sent.get(1).getStringExtra("token"));
        // A default of 0 makes the assertion fail when the extra is missing.
        assertEquals(16, sent.get(1).getByteExtra("platform", (byte) 0));
        assertEquals("10086", NioPushHelper.getAppId(app));
        assertTrue(NioPushHelper.isNioSupported(app));
    }

    @Test
    public void register2WithoutAnAppIdReportsJ10000AndDoesNotRegister() {
        ShadowBuild.setManufacturer("NIO");
        NioPushHelper.register2(app, new Bundle());
        List<Intent> sent = received();
        // Exactly one broadcast proves that no token broadcast followed the error.
        assertEquals(1, sent.size());
        assertEquals("j10000", sent.get(0).getStringExtra("code"));
        assertNull(NioPushHelper.getRid2(app));
    }

    @Test
    public void arrivalsAndClicksReachJPushWithTheSameNotificationId() {
        // init alone, without register2, is enough for the callback to broadcast.
        NioPushHelper.init(app);
        NioPushCallback callback = new NioPushCallback();
        callback.onNotificationMessageArrived("m1", "{\"k\":1}");
        callback.onNotificationMessageClicked(0, "m1", "{\"k\":1}");
        // An arrival with an empty message id is expected to be dropped, which leaves two
        // broadcasts.
        callback.onNotificationMessageArrived("", "{\"k\":2}");
        List<Intent> sent = received();
        assertEquals(2, sent.size());
        assertEquals("action_notification_arrived", sent.get(0).getAction());
        assertEquals("action_notification_clicked", sent.get(1).getAction());
        assertEquals("m1", sent.get(1).getStringExtra("msg_id"));
        assertEquals("{\"k\":1}", sent.get(1).getStringExtra("data"));
        // The different defaults, 0 and 1, keep two missing extras from passing as equal; the
        // click must carry the same notification id as the arrival of m1.
        assertEquals(sent.get(0).getIntExtra("noti_id", 0), sent.get(1).getIntExtra("noti_id", 1));
        assertEquals(16, sent.get(1).getByteExtra("platform", (byte) 0));
    }

    @Test
    public void aPassThroughMessageNeedsItsSenderAndCarriesTheRest() {
        NioPushHelper.init(app);
        NioPushCallback callback = new NioPushCallback();
        // The first message has a senderId; the second lacks one and must produce no broadcast.
        callback.onReceivePassThroughMessage("m2", "{\"appId\":\"a1\",\"senderId\":\"s1\",\"title\":\"t\"}");
        callback.onReceivePassThroughMessage("m3", "{\"appId\":\"a1\",\"title\":\"t\"}");
        List<Intent> sent = received();
        assertEquals(1, sent.size());
        assertEquals("intent.plugin.platform.ON_MESSAGING", sent.get(0).getAction());
        assertEquals("a1", sent.get(0).getStringExtra("appId"));
        assertEquals("s1", sent.get(0).getStringExtra("senderId"));
        // appId and senderId become extras of their own and are removed from JMessageExtra, which
        // keeps only title.
        assertEquals("{\"title\":\"t\"}", sent.get(0).getStringExtra("JMessageExtra"));
    }

    @Test
    public void aRegisterErrorReachesJPushWithItsCode() {
        NioPushHelper.init(app);
        new NioPushCallback().onRegisterError(1001, "push is paused");
        // The callback takes the error code as an int, but the broadcast carries it as a string
        // extra.
        assertEquals("1001", received().get(0).getStringExtra("code"));
    }

    @Test
    public void shouldClearRidOnlyWhenTheAppKeyOrVersionsChange() {
        // With no app key, the result is false. Setting key1 gives false twice, so the first key
        // is stored without clearing; switching to key2 gives true once, then false again because
        // key2 is now the stored key.
        assertFalse(NioPushHelper.shouldClearRid(app));
        metaData("JPUSH_APPKEY", "key1");
        assertFalse(NioPushHelper.shouldClearRid(app));
        assertFalse(NioPushHelper.shouldClearRid(app));
        metaData("JPUSH_APPKEY", "key2");
        assertTrue(NioPushHelper.shouldClearRid(app));
        assertFalse(NioPushHelper.shouldClearRid(app));
    }

    @Test
    public void theManifestAppIdIsStrippedAndKept() {
        // The first read strips appid= and keeps 20001; a later change to 30001 is not seen, so
        // the value is read once and kept.
        metaData("nio_push_app_id", "appid=20001");
        assertEquals("20001", NioPushHelper.getAppId(app));
        metaData("nio_push_app_id", "appid=30001");
        assertEquals("20001", NioPushHelper.getAppId(app));
    }

    @Test
    public void anotherPhoneIsNotSupported() {
        // Only the manufacturer differs from the NIO case, and for it isNioSupported is false.
        ShadowBuild.setManufacturer("Xiaomi");
        assertFalse(NioPushHelper.isNioSupported(app));
    }
}
