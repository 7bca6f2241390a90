package io.dcloud.feature.uniapp;

import android.content.Context;

import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BiConsumer;

/**
 * Stand-in for the uni-app runtime's page instance that a module is given: its context (the
 * runtime's activity) and the global events that reach the JS listeners the host registered.
 */
public class UniSDKInstance {
    private final Context context;
    private final List<BiConsumer<String, Map<String, Object>>> globalEventListeners = new CopyOnWriteArrayList<>();

    public UniSDKInstance(Context context) {
        this.context = context;
    }

    public Context getContext() {
        return context;
    }

    /** What JS registers with globalEvent.addEventListener: called with every event's name and params. */
    public void addGlobalEventListener(BiConsumer<String, Map<String, Object>> listener) {
        globalEventListeners.add(listener);
    }

    public void fireGlobalEventCallback(String eventName, Map<String, Object> params) {
        for (BiConsumer<String, Map<String, Object>> listener : globalEventListeners) {
            listener.accept(eventName, params);
        }
    }
}
