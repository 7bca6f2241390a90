package com.gyf.cactus.callback;

/**
 * Stand-in for the Cactus keep-alive library's callback.
 */
public interface CactusCallback {
    void doWork(int runCount);

    void onStop();
}
