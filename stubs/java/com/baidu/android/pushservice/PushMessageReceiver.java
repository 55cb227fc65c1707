// Stand-in for Baidu push (push service, plain stand-in): hands each broadcast of the push service
// to the callback its method names.
package com.baidu.android.pushservice;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import java.util.List;

public abstract class PushMessageReceiver extends BroadcastReceiver {
    @Override
    public final void onReceive(Context context, Intent intent) {
        String method = String.valueOf(intent.getStringExtra(PushConstants.EXTRA_METHOD));
        int errorCode = intent.getIntExtra(PushConstants.EXTRA_ERROR_CODE, 0);
        String requestId = intent.getStringExtra("request_id");
        String title = intent.getStringExtra(PushConstants.EXTRA_TITLE);
        String description = intent.getStringExtra(PushConstants.EXTRA_DESCRIPTION);
        String custom = intent.getStringExtra(PushConstants.EXTRA_CUSTOM_CONTENT);
        switch (method) {
            case PushConstants.METHOD_BIND:
                onBind(context, errorCode, intent.getStringExtra("appid"), intent.getStringExtra("user_id"),
                        intent.getStringExtra("channel_id"), requestId);
                break;
            case PushConstants.METHOD_UNBIND:
                onUnbind(context, errorCode, requestId);
                break;
            case PushConstants.METHOD_MESSAGE:
                onMessage(context, intent.getStringExtra(PushConstants.EXTRA_CONTENT), custom);
                break;
            case PushConstants.METHOD_NOTIFICATION_ARRIVED:
                onNotificationArrived(context, title, description, custom);
                break;
            case PushConstants.METHOD_NOTIFICATION_CLICKED:
                onNotificationClicked(context, title, description, custom);
                break;
            default:
                break;
        }
    }

    public abstract void onBind(Context context, int errorCode, String appid, String userId, String channelId,
                                String requestId);

    public abstract void onUnbind(Context context, int errorCode, String requestId);

    public abstract void onSetTags(Context context, int errorCode, List<String> successTags,
                                   List<String> failTags, String requestId);

    public abstract void onDelTags(Context context, int errorCode, List<String> successTags,
                                   List<String> failTags, String requestId);

    public abstract void onListTags(Context context, int errorCode, List<String> tags, String requestId);

    public abstract void onMessage(Context context, String message, String customContentString);

    public abstract void onNotificationArrived(Context context, String title, String description,
                                               String customContentString);

    public abstract void onNotificationClicked(Context context, String title, String description,
                                               String customContentString);
}
