/*
 * Starts Alipay authorization with the authInfo from the authParam extra as soon as the screen is
 * created, blocking a background thread on authV2. It then returns to the main thread to set the
 * result map as a JSON string and finish. The result code is always RESULT_OK, so the caller must
 * judge success from authResult itself.
 */
package com.oblazo.wlhy.alipay;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.alipay.sdk.app.AuthTask;

import java.util.Map;

/**
 * 支付宝授权登录页: 用 authParam 中的 authInfo 唤起授权, 结果以 authResult(JSON) 返回
 */
public class AlipayLoginActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        JSONObject authParam = JSON.parseObject(getIntent().getStringExtra("authParam"));
        final String authInfo = authParam == null ? null : authParam.getString("authInfo");

        // 支付宝要求授权在非主线程调用
        new Thread(() -> {
            Map<String, String> result = new AuthTask(AlipayLoginActivity.this).authV2(authInfo, true);
            Log.i("[gyb].alipay", "授权结果: " + result);
            // setResult and finish run on the UI thread, only after authV2 has returned.
            runOnUiThread(() -> {
                setResult(RESULT_OK, new Intent().putExtra("authResult", JSON.toJSONString(result)));
                finish();
            });
        }).start();
    }
}
