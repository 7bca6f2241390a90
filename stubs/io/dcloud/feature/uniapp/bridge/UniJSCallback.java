package io.dcloud.feature.uniapp.bridge;

/**
 * Stand-in for the uni-app runtime's JS callback: a JS function handed to a module method.
 */
public interface UniJSCallback {
    void invoke(Object data);
}
