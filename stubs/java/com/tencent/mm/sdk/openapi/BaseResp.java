// Stand-in for the WeChat SDK (sign-in and sharing service, plain stand-in): WeChat's reply; errCode 0 is success.
package com.tencent.mm.sdk.openapi;

public abstract class BaseResp {
    public int errCode;
}
