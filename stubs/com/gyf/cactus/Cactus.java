package com.gyf.cactus;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;

import androidx.core.app.NotificationCompat;

import com.gyf.cactus.callback.CactusCallback;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the Cactus keep-alive library: register posts the notification it was configured
 * with and calls doWork; unregister cancels it and calls onStop. It plays no music and schedules
 * no jobs.
 */
public class Cactus {
    public static final int NOTIFICATION_ID = 13691;

    private static final Cactus instance = new Cactus();

    private String channelId;
    private String channelName;
    private String title;
    private String content;
    private PendingIntent pendingIntent;
    private boolean hideNotificationAfterO = false;
    private final List<CactusCallback> callbacks = new ArrayList<>();
    private int runCount = 0;

    public static Cactus getInstance() {
        return instance;
    }

    /**
     * The debug flag is ignored, so turning it on adds no logging.
     */
    public Cactus isDebug(boolean debug) {
        return this;
    }

    public Cactus setChannelId(String channelId) {
        this.channelId = channelId;
        return this;
    }

    public Cactus setChannelName(String channelName) {
        this.channelName = channelName;
        return this;
    }

    public Cactus setTitle(String title) {
        this.title = title;
        return this;
    }

    public Cactus setContent(String content) {
        this.content = content;
        return this;
    }

    public Cactus setPendingIntent(PendingIntent pendingIntent) {
        this.pendingIntent = pendingIntent;
        return this;
    }

    public Cactus setBackgroundMusicEnabled(boolean enabled) {
        return this;
    }

    public Cactus hideNotificationAfterO(boolean hide) {
        this.hideNotificationAfterO = hide;
        return this;
    }

    public Cactus addCallback(CactusCallback callback) {
        callbacks.add(callback);
        return this;
    }

    /**
     * Posts an ordinary ongoing notification from the caller. Cactus runs a foreground service for
     * this, so nothing here keeps the process alive.
     */
    public void register(Context context) {
        if (!hideNotificationAfterO) {
            NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            manager.createNotificationChannel(new NotificationChannel(channelId, channelName, NotificationManager.IMPORTANCE_LOW));
            Notification notification = new NotificationCompat.Builder(context, channelId)
                    .setSmallIcon(android.R.drawable.ic_menu_mylocation)
                    .setContentTitle(title)
                    .setContentText(content)
                    .setContentIntent(pendingIntent)
                    .setOngoing(true)
                    .build();
            manager.notify(NOTIFICATION_ID, notification);
        }
        runCount++;
        for (CactusCallback callback : callbacks) {
            callback.doWork(runCount);
        }
    }

    public void unregister(Context context) {
        ((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).cancel(NOTIFICATION_ID);
        for (CactusCallback callback : callbacks) {
            callback.onStop();
        }
        callbacks.clear();
    }
}
