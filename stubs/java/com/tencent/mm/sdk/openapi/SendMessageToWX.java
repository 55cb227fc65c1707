// Stand-in for the WeChat SDK (sign-in and sharing service, plain stand-in): a message to share in a chat.
package com.tencent.mm.sdk.openapi;

public final class SendMessageToWX {
    public static class Req extends BaseReq {
        public static final int WXSceneSession = 0;
        public WXMediaMessage message;
        public int scene;
    }
}
