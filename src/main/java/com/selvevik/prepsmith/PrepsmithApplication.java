/*
 * Sets up ActiveAndroid and the Intercom client when the process starts, before any activity or
 * receiver runs, so the Intercom call made by the WebView bridge finds an initialized client.
 */
package com.selvevik.prepsmith;

import android.app.Application;

import com.activeandroid.ActiveAndroid;

import io.intercom.android.sdk.Intercom;

public class PrepsmithApplication extends Application {
    static final String YOUR_APP_ID = "YOUR_INTERCOM_APP_ID";
    static final String YOUR_API_KEY = "YOUR_INTERCOM_API_KEY";
    static final String TEST_APP_ID = "TEST_INTERCOM_APP_ID";
    static final String TEST_API_KEY = "TEST_INTERCOM_API_KEY";

    @Override
    public void onCreate() {
        super.onCreate();
        ActiveAndroid.initialize(this);
        Intercom.initialize(this, YOUR_API_KEY, YOUR_APP_ID);
    }
}
