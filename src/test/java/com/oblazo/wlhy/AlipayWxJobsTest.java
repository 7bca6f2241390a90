/*
 * Drives GybNativeModule's Alipay login and WeChat jump calls through a UniHost and reads the
 * results from the host's printed log or from the callback answers. The login test follows the
 * host from opening the login screen to firing Event_AuthResult. The jump test first lets
 * WXEntryActivity record a message from WeChat, then asks the module for it twice.
 */
package com.oblazo.wlhy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.oblazo.wlhy.wxapi.WXEntryActivity;
import com.tencent.mm.opensdk.modelmsg.ShowMessageFromWX;

import example.UniHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.List;

/** Alipay login and the WeChat jump through GybNativeModule, joined as the uni-app host joins it. */
@RunWith(RobolectricTestRunner.class)
public class AlipayWxJobsTest {
    private final ByteArrayOutputStream output = new ByteArrayOutputStream();

    @Test
    public void alipayLoginFiresTheAuthResult() throws Exception {
        // Each test builds its own host, so no state leaks between tests apart from the shared
        // output buffer field.
        UniHost host = new UniHost(new PrintStream(output, true, "UTF-8"));
        ((GybNativeModule) host.modules.get("GybNativeModule")).alipayLogin(JSON.parseObject("{\"authInfo\":\"apiname=com.alipay.account.auth&app_id=2021\"}"));
        host.settle();
        String log = output.toString("UTF-8");
        // The login screen is opened and finished with -1 (RESULT_OK), and the auth event comes
        // right after.
        assertTrue(log.contains("activity AlipayLoginActivity\nfinished AlipayLoginActivity -1\nEvent_AuthResult "));
        // 17 is the length of "Event_AuthResult " including its space, so the substring starts at
        // the event's JSON.
        JSONObject event = JSON.parseObject(log.substring(log.indexOf("Event_AuthResult ") + 17));
        // authResult is itself a JSON string, so it is parsed a second time to reach resultStatus.
        assertEquals("6001", JSON.parseObject(event.getString("authResult")).getString("resultStatus"));
    }

    @Test
    public void aLoginLeftWithBackFiresTheEventWithoutAResult() throws Exception {
        UniHost host = new UniHost(new PrintStream(output, true, "UTF-8"));
        // what the host hands on when the person leaves the login screen with back
        host.modules.get("GybNativeModule").onActivityResult(GybNativeModule.AUTH_RESULT_CODE, Activity.RESULT_CANCELED, null);
        // A cancelled result with no data still fires the event, with an empty object.
        assertTrue(output.toString("UTF-8").contains("Event_AuthResult {}"));
    }

    @Test
    public void getWxJumpInfoAnswersTheRecordedJumpOnce() throws Exception {
        UniHost host = new UniHost(new PrintStream(output, true, "UTF-8"));
        // Builds the intent as WeChat sends it: a show-message command whose ext info is the
        // waybill JSON.
        Intent fromWeChat = new Intent(host.app, WXEntryActivity.class)
                .putExtra(ShowMessageFromWX.EXTRA_COMMAND, ShowMessageFromWX.COMMAND)
                .putExtra(ShowMessageFromWX.EXTRA_MESSAGE_EXT, "{\"waybillNo\":\"YD1\"}");
        // The entry screen finishes straight after handling the intent.
        assertTrue(Robolectric.buildActivity(WXEntryActivity.class, fromWeChat).setup().get().isFinishing());
        List<Object> answers = new ArrayList<>();
        GybNativeModule module = (GybNativeModule) host.modules.get("GybNativeModule");
        module.getWxJumpInfo(new JSONObject(), answers::add);
        module.getWxJumpInfo(new JSONObject(), answers::add);
        assertEquals("{\"waybillNo\":\"YD1\"}", ((JSONObject) answers.get(0)).getString("wxJumpInfo"));
        // The first call answers the recorded ext info, and the second answers none, so a jump is
        // handed out only once.
        assertNull(((JSONObject) answers.get(1)).get("wxJumpInfo"));
    }
}
