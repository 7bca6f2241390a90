package com.tencent.mm.opensdk.openapi;

import android.content.Intent;

/**
 * Stand-in for the WeChat open SDK's API object.
 */
public interface IWXAPI {
    /** Hands what WeChat sent in the intent to the handler; false when the intent holds nothing of WeChat's. */
    boolean handleIntent(Intent intent, IWXAPIEventHandler handler);
}
