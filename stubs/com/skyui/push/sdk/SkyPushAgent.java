package com.skyui.push.sdk;

/**
 * Stand-in for NIO's push SDK entry point.
 */
public class SkyPushAgent {
    private static PushService pushService = new PushService();

    public static PushService getPushService() {
        return pushService;
    }
}
