package com.tencent.mm.opensdk.modelmsg;

import com.tencent.mm.opensdk.modelbase.BaseReq;

/**
 * Stand-in for the WeChat open SDK's request that WeChat sends when it opens the app. WeChat
 * hands it over as the extras named here.
 */
public class ShowMessageFromWX {
    public static final String EXTRA_COMMAND = "wx_command";
    public static final String COMMAND = "show_message";
    public static final String EXTRA_MESSAGE_EXT = "wx_message_ext";

    public static class Req extends BaseReq {
        public WXMediaMessage message;
    }
}
