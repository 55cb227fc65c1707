// Stand-in for Baidu push (push service, plain stand-in): startWork binds this device under newly
// generated ids and stopWork unbinds it; each answers the app's receiver by broadcast.
package com.baidu.android.pushservice;

import android.content.Context;
import android.content.Intent;

import java.util.UUID;

public class PushManager {
    public static void startWork(Context context, int loginType, String apiKey) {
        context.sendBroadcast(reply(context, PushConstants.METHOD_BIND)
                .putExtra("appid", apiKey)
                .putExtra("user_id", newId())
                .putExtra("channel_id", newId()));
    }

    public static void stopWork(Context context) {
        context.sendBroadcast(reply(context, PushConstants.METHOD_UNBIND));
    }

    private static Intent reply(Context context, String method) {
        return new Intent(PushConstants.ACTION_RECEIVE).setPackage(context.getPackageName())
                .putExtra(PushConstants.EXTRA_METHOD, method)
                .putExtra(PushConstants.EXTRA_ERROR_CODE, 0)
                .putExtra("request_id", newId());
    }

    private static String newId() {
        return Long.toString(UUID.randomUUID().getMostSignificantBits() & Long.MAX_VALUE);
    }
}
