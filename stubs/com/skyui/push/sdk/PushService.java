package com.skyui.push.sdk;

import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;

import java.util.UUID;

/**
 * Stand-in for NIO's push service on the phone: supported on NIO phones, paused until resumed;
 * register gives a registration id and reports it (or, while paused, an error) to the callback
 * on the main thread.
 */
public class PushService {
    public static final int ERROR_PAUSED = 1001;

    private boolean resumed = false;
    private String rid;
    private IPushCallback callback;

    public boolean isSupportPush(Context context) {
        return "NIO".equalsIgnoreCase(Build.MANUFACTURER);
    }

    public boolean isPushResume(Context context) {
        return resumed;
    }

    public void resumePush(Context context) {
        resumed = true;
    }

    public void register(Context context) {
        final boolean paused = !resumed;
        if (!paused && rid == null) {
            rid = UUID.randomUUID().toString().replace("-", "");
        }
        new Handler(Looper.getMainLooper()).post(() -> {
            if (callback == null) {
                return;
            }
            if (paused) {
                callback.onRegisterError(ERROR_PAUSED, "push is paused");
            } else {
                callback.onRegister(rid);
            }
        });
    }

    /** null until registered. */
    public String getRid(Context context) {
        return rid;
    }

    public void setPushCallback(IPushCallback callback) {
        this.callback = callback;
    }

    public IPushCallback getPushCallback() {
        return callback;
    }
}
