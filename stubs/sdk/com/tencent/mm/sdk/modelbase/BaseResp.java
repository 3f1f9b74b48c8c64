/*
 * Stand-in for the WeChat SDK (a payment service, not rebuilt): WeChat's answer; errCode 0 is
 * success, -2 a cancel.
 */
package com.tencent.mm.sdk.modelbase;

public abstract class BaseResp {
    public int errCode;

    public abstract int getType();
}
