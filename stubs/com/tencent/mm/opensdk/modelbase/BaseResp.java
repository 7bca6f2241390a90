package com.tencent.mm.opensdk.modelbase;

/**
 * Stand-in for the WeChat open SDK's response base class.
 */
public abstract class BaseResp {
}
