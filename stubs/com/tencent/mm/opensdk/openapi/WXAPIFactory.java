package com.tencent.mm.opensdk.openapi;

import android.content.Context;

import com.tencent.mm.opensdk.modelmsg.ShowMessageFromWX;
import com.tencent.mm.opensdk.modelmsg.WXMediaMessage;

/**
 * Stand-in for the WeChat open SDK's factory: its API reads the show-message request from the
 * intent's extras.
 */
public class WXAPIFactory {
    public static IWXAPI createWXAPI(Context context, String appId) {
        return (intent, handler) -> {
            if (intent == null || !ShowMessageFromWX.COMMAND.equals(intent.getStringExtra(ShowMessageFromWX.EXTRA_COMMAND))) {
                return false;
            }
            ShowMessageFromWX.Req req = new ShowMessageFromWX.Req();
            req.message = new WXMediaMessage();
            req.message.messageExt = intent.getStringExtra(ShowMessageFromWX.EXTRA_MESSAGE_EXT);
            handler.onReq(req);
            return true;
        };
    }
}
