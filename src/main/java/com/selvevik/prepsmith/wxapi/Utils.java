/*
 * Stores the push binding flag as bind_flag in the shared preferences file named after the
 * app_name string, opened in multi-process mode. The write is asynchronous, through apply.
 */
package com.selvevik.prepsmith.wxapi;

import android.content.Context;

import com.selvevik.prepsmith.R;

public class Utils {
    /**
     * Keeps whether this device is bound to the push service in the app's preferences.
     */
    public static void setBind(Context context, boolean flag) {
        context.getSharedPreferences(context.getString(R.string.app_name), Context.MODE_MULTI_PROCESS)
                .edit().putBoolean("bind_flag", flag).apply();
    }
}
