// Stand-in for the QQ SDK (sign-in service, plain stand-in). The QQ account signed in on this device is the one the host side
// names with signInAs; login completes with its openid, or is cancelled when there is none.
package com.tencent.tauth;

import android.app.Activity;
import android.content.Context;

import org.json.JSONException;
import org.json.JSONObject;

public class Tencent {
    private static String openId;
    private final String appId;

    private Tencent(String appId) {
        this.appId = appId;
    }

    public static Tencent createInstance(String appId, Context context) {
        return new Tencent(appId);
    }

    public static void signInAs(String qqOpenId) {
        openId = qqOpenId;
    }

    public void login(Activity activity, String scope, IUiListener listener) {
        if (openId == null) {
            listener.onCancel();
            return;
        }
        try {
            listener.onComplete(new JSONObject().put("openid", openId).put("appid", appId).put("scope", scope));
        } catch (JSONException e) {
            listener.onError(new UiError(-1, e.getMessage()));
        }
    }
}
