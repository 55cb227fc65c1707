/*
 * Receives callbacks from the Baidu push service. Binding results are saved to the same
 * preferences file the WebView bridge opens, and the bind flag in Utils follows the success of
 * bind and unbind. A clicked notification carries a view and an api in its custom JSON. When
 * WXEntryActivity is already on top, the view is requested directly through API in its WebView;
 * otherwise the activity is started with them as extras. The tag, message and arrival callbacks do
 * nothing with their data.
 */
package com.selvevik.prepsmith;

import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.baidu.android.pushservice.PushMessageReceiver;
import com.selvevik.prepsmith.wxapi.Utils;
import com.selvevik.prepsmith.wxapi.WXEntryActivity;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Push消息处理receiver。
 */
public class MyPushMessageReceiver extends PushMessageReceiver {
    /**
     * TAG to Log
     */
    private static final String TAG = MyPushMessageReceiver.class.getSimpleName();


    /**
     * 绑定请求的结果通过onBind返回，绑定信息保存到SharedPreferences中。
     *
     * @param context   BroadcastReceiver的执行Context
     * @param errorCode 绑定接口返回值，0 - 成功
     * @param appid     应用id
     * @param userId    应用user id
     * @param channelId 应用channel id
     * @param requestId 向服务端发起的请求id
     */
    @Override
    public void onBind(Context context, int errorCode, String appid,
                       String userId, String channelId, String requestId) {
        String responseString = "onBind errorCode=" + errorCode + " appid="
                + appid + " userId=" + userId + " channelId=" + channelId
                + " requestId=" + requestId;

        // The identifiers are stored even when errorCode reports failure; only the bind flag below
        // depends on success.
        SharedPreferences pref = context.getSharedPreferences(context.getString(R.string.app_name),  Context.MODE_MULTI_PROCESS);
        SharedPreferences.Editor edt = pref.edit();
        edt.putString("pushAppid", appid);
        edt.putString("pushUserId", userId);
        edt.putString("pushChannelId", channelId);
        edt.putString("pushRequestId", requestId);
        edt.apply();

        // 绑定成功，设置已绑定flag
        if (errorCode == 0) {
            Utils.setBind(context, true);
        }
    }

    /**
     * 检测cls是否为当前前台的Activity
     */
    public static boolean isForegroundActivity(Context context, Class<?> cls) {
        // Compares only the top activity of the most recent task, so cls counts as foreground only
        // when it is exactly that class; a null cls or an empty task list gives false.
        boolean isForeground = false;
        if (null != cls) {
            ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
            List<ActivityManager.RunningTaskInfo> taskList = am.getRunningTasks(1);
            if (taskList.isEmpty()) {
                return false;
            }
            ActivityManager.RunningTaskInfo cinfo = taskList.get(0);
            ComponentName component = cinfo.topActivity;
            if (cls.getName().equals(component.getClassName())) {
                isForeground = true;
            }
        }
        return isForeground;
    }

    /**
     * 通知被点击时回调：应用在前台时直接请求对应页面，否则启动WXEntryActivity
     */
    @Override
    public void onNotificationClicked(Context context, String title,
                                      String description, String customContentString) {
        String notifyString = "Recive Message title=\"" + title
                + "\" description=\"" + description
                + "\" customContent=" + customContentString;
        String view = null;
        String api = null;

        // 从自定义内容中读取view和api
        if (!TextUtils.isEmpty(customContentString)) {
            JSONObject customJson = null;
            try {
                customJson = new JSONObject(customContentString);
                if (!customJson.isNull("view")) {
                    view = customJson.getString("view");
                }
                if (!customJson.isNull("api")) {
                    api = customJson.getString("api");
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        try {
            if (isForegroundActivity(context, WXEntryActivity.class)) {
                JSONObject params = new JSONObject();
                // With no view nothing is requested while the activity is in front.
                if(view != null) {
                    params.put("api", api);
                    params.put("method", "GET");
                    params.put("view", view);
                    // The callback is a hash route built from the view, and any query part becomes
                    // params: e.g. view lesson?id=7 gives callback #/lesson?id=7 and params id=7.
                    // Because the check is > 0, a view starting with ? sends no params.
                    params.put("callback", "#/"+view);
                    if(view.indexOf("?")>0) {
                        params.put("params", view.substring(view.indexOf("?")+1));
                    }
                    // The request is bound to the running activity's static context and its
                    // webview rather than to the receiver's context.
                    new API(WXEntryActivity.context, ((WXEntryActivity) WXEntryActivity.context).webview).async(params);
                }
            } else {
                Intent intent = new Intent();
                intent.setClass(context.getApplicationContext(), WXEntryActivity.class);
                intent.putExtra("view", view);
                intent.putExtra("api", api);
                // NEW_TASK is required to start an activity from a receiver's non-activity
                // context.
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.getApplicationContext().startActivity(intent);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * setTags() 的回调函数。
     *
     * @param context       上下文
     * @param errorCode     错误码
     * @param successTags   设置成功的tag
     * @param failTags      设置失败的tag
     * @param requestId     分配给对云推送的请求的id
     */
    @Override
    public void onSetTags(Context context, int errorCode,
                          List<String> successTags, List<String> failTags, String requestId) {
    }

    /**
     * delTags() 的回调函数。
     *
     * @param context       上下文
     * @param errorCode     错误码
     * @param successTags   成功删除的tag
     * @param failTags      删除失败的tag
     * @param requestId     分配给对云推送的请求的id
     */
    @Override
    public void onDelTags(Context context, int errorCode,
                          List<String> successTags, List<String> failTags, String requestId) {
    }

    /**
     * listTags() 的回调函数。
     *
     * @param context   上下文
     * @param errorCode 错误码
     * @param tags      当前应用设置的所有tag。
     * @param requestId 分配给对云推送的请求的id
     */
    @Override
    public void onListTags(Context context, int errorCode, List<String> tags,
                           String requestId) {
    }

    /**
     * 接收服务器推送的透传消息
     *
     * @param context 上下文
     * @param message 推送的消息
     * @param customContentString 自定义内容
     */
    @Override
    public void onMessage(Context context, String message, String customContentString) {
    }

    /**
     * 接收通知到达的函数。
     *
     * @param context 上下文
     * @param title   推送的通知的标题
     * @param description   推送的通知的描述
     * @param customContentString   自定义内容
     */
    @Override
    public void onNotificationArrived(Context context, String title,
                                      String description, String customContentString) {
        String notifyString = "onNotificationArrived  title=\"" + title
                + "\" description=\"" + description + "\" customContent="
                + customContentString;
    }

    /**
     * stopWork() 的回调函数。
     *
     * @param context       上下文
     * @param errorCode     错误码。0表示解绑成功
     * @param requestId     分配给对云推送的请求的id
     */
    @Override
    public void onUnbind(Context context, int errorCode, String requestId) {
        String responseString = "onUnbind errorCode=" + errorCode
                + " requestId = " + requestId;

        // 解绑定成功，设置未绑定flag
        if (errorCode == 0) {
            Utils.setBind(context, false);
        }
    }

    private void updateContent(Context context, String content) {

    }

}
