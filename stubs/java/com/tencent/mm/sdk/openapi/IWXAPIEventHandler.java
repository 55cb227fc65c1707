// Stand-in for the WeChat SDK (sign-in and sharing service, plain stand-in): receives what WeChat sends back.
package com.tencent.mm.sdk.openapi;

public interface IWXAPIEventHandler {
    void onReq(BaseReq req);

    void onResp(BaseResp resp);
}
