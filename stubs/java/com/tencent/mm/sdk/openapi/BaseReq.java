// Stand-in for the WeChat SDK (sign-in and sharing service, plain stand-in): a request to WeChat.
package com.tencent.mm.sdk.openapi;

public abstract class BaseReq {
    public String transaction;
}
