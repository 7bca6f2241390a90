/*
 * Handles the intent the app is opened with from WeChat and then finishes at once, so no screen
 * stays open. handleIntent reports requests through onReq. For a show-message request, the
 * message's ext info is stored on the application object until JS reads it. Other requests and all
 * responses are ignored.
 */
package com.oblazo.wlhy.wxapi;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;

import com.oblazo.wlhy.MyApplication;
import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelmsg.ShowMessageFromWX;
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

/**
 * 微信回调入口: 微信打开应用时记录跳转信息, 供 getWxJumpInfo 读取
 */
public class WXEntryActivity extends Activity implements IWXAPIEventHandler {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        WXAPIFactory.createWXAPI(this, null).handleIntent(getIntent(), this);
        finish();
    }

    @Override
    public void onReq(BaseReq req) {
        // 微信(如小程序 launchApp)打开应用时发来的请求
        if (req instanceof ShowMessageFromWX.Req) {
            String extInfo = ((ShowMessageFromWX.Req) req).message.messageExt;
            Log.i("[gyb].wx", "微信跳转信息: " + extInfo);
            // Overwrites any earlier value; the application's onCreate must already have run, or
            // getInstance returns null here.
            MyApplication.getInstance().wxJumpInfo = extInfo;
        }
    }

    @Override
    public void onResp(BaseResp resp) {
    }
}
