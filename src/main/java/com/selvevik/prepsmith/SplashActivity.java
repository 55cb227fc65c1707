/*
 * Checks for an update at launch. onCreate sends a check_version request with the installed
 * versionName through API, passing this activity and no WebView, and mHandler acts on the outcome.
 * what 1 shows a non-cancellable dialog whose Update opens the link with ACTION_VIEW and whose
 * Later proceeds; what 2 proceeds at once. Proceeding starts WXEntryActivity and finishes this
 * activity, so back does not return here.
 */
package com.selvevik.prepsmith;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.selvevik.prepsmith.wxapi.WXEntryActivity;

import org.json.JSONObject;

/**
 * Launcher: asks the server for the latest version, offers the update when there is one, then
 * opens the main screen.
 */
public class SplashActivity extends Activity {
    // 1: a newer version, obj is its link; 2: up to date, offline or unreadable reply
    public final Handler mHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == 1) {
                // Final so the click listener can still read it after handleMessage returns.
                final String link = (String) msg.obj;
                new AlertDialog.Builder(SplashActivity.this)
                        .setTitle(R.string.app_name)
                        .setMessage("A new version is available.")
                        .setCancelable(false)
                        .setPositiveButton("Update", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                // Update only opens the link; it neither starts the main screen
                                // nor finishes this activity.
                                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(link)));
                            }
                        })
                        .setNegativeButton("Later", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                openMain();
                            }
                        })
                        .show();
            } else if (msg.what == 2) {
                openMain();
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        try {
            JSONObject request = new JSONObject();
            request.put("api", "check_version");
            // The params value is a query string, for example version_no=1.2 for a versionName of
            // 1.2.
            request.put("params", "version_no=" + getPackageManager().getPackageInfo(getPackageName(), 0).versionName);
            new API(this, null).async(request);
        } catch (Exception e) {
            mHandler.sendEmptyMessage(2);
        }
    }

    private void openMain() {
        startActivity(new Intent(this, WXEntryActivity.class));
        finish();
    }
}
