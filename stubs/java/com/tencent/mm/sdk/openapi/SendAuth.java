// Stand-in for the WeChat SDK (sign-in and sharing service, plain stand-in): the sign-in request and WeChat's reply, whose code the app's server exchanges.
package com.tencent.mm.sdk.openapi;

public final class SendAuth {
    public static class Req extends BaseReq {
        public String scope;
        public String state;
    }

    public static class Resp extends BaseResp {
        public String code;
    }
}
