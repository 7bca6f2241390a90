package com.alipay.sdk.app;

import android.app.Activity;

import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for Alipay's sign-in SDK, a sign-in service that is not rebuilt here: it always
 * answers that no sign-in took place (resultStatus 6001), never a signed-in result.
 */
public class AuthTask {
    public AuthTask(Activity activity) {
    }

    public Map<String, String> authV2(String authInfo, boolean isShowLoading) {
        Map<String, String> result = new HashMap<>();
        result.put("resultStatus", "6001");
        result.put("memo", "未登录: 此构建未接入支付宝授权服务");
        result.put("result", "");
        return result;
    }
}
