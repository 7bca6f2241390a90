package com.tencent.mm.opensdk.modelmsg;

/**
 * Stand-in for the WeChat open SDK's message; messageExt is the extInfo of a jump into the app.
 */
public class WXMediaMessage {
    public String messageExt;
}
