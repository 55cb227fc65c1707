// Stand-in for the WeChat SDK (sign-in and sharing service, plain stand-in). WeChat's sign-in reply comes back as an intent to the app's entry activity
// carrying EXTRA_AUTH_CODE (and EXTRA_ERROR_CODE), which handleIntent hands on.
package com.tencent.mm.sdk.openapi;

import android.content.Intent;

public interface IWXAPI {
    String EXTRA_AUTH_CODE = "wx_auth_code";
    String EXTRA_ERROR_CODE = "wx_error_code";

    boolean registerApp(String appId);

    boolean isWXAppInstalled();

    boolean sendReq(BaseReq req);

    boolean handleIntent(Intent intent, IWXAPIEventHandler handler);
}
