/*
 * Keeps the Application object in a static field from onCreate on, so code without a context, such
 * as the WeChat entry screen, can reach it; getInstance returns null before onCreate.
 */
package com.oblazo.wlhy;

import android.app.Application;

public class MyApplication extends Application {
    private static MyApplication instance;

    /** 微信打开应用时带来的跳转信息(extInfo), JS 读取后清空 */
    public String wxJumpInfo;

    public static MyApplication getInstance() {
        return instance;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
    }
}
