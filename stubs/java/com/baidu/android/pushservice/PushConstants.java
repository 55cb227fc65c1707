// Stand-in for Baidu push (push service, plain stand-in): the broadcast that carries its replies
// and notification events to the app's receiver, and the extras it holds.
package com.baidu.android.pushservice;

public class PushConstants {
    public static final int LOGIN_TYPE_API_KEY = 0;
    public static final String ACTION_RECEIVE = "com.baidu.android.pushservice.action.RECEIVE";
    public static final String EXTRA_METHOD = "method";
    public static final String METHOD_BIND = "method_bind";
    public static final String METHOD_UNBIND = "method_unbind";
    public static final String METHOD_MESSAGE = "method_message";
    public static final String METHOD_NOTIFICATION_ARRIVED = "method_notification_arrived";
    public static final String METHOD_NOTIFICATION_CLICKED = "method_notification_clicked";
    public static final String EXTRA_ERROR_CODE = "error_msg";
    public static final String EXTRA_CONTENT = "content";
    public static final String EXTRA_TITLE = "title";
    public static final String EXTRA_DESCRIPTION = "description";
    public static final String EXTRA_CUSTOM_CONTENT = "custom_content";
}
