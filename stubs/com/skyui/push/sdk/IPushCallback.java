package com.skyui.push.sdk;

/**
 * Stand-in for NIO's push callback.
 */
public interface IPushCallback {
    void onNotificationMessageArrived(String msgId, String content);

    void onNotificationMessageCancel(String msgId, String content);

    void onNotificationMessageClicked(int type, String msgId, String content);

    void onRegister(String regID);

    void onRegisterError(int code, String error);

    void onUnRegister(String regID);

    void onUnRegisterError(int code, String error);

    void onReceivePassThroughMessage(String msgId, String content);
}
