/*
 * Hosts the app's page. onCreate builds the two progress dialogs, text-to-speech and the WeChat
 * API, registers a JavaScriptInterface as Android on a WebView and loads base_url. The first
 * onPageFinished sets pageUp and runs openView for the launching intent. Later intents arrive
 * through onNewIntent, which hands them to WeChat and, once the page is up, to openView. The
 * bridge and API reach back through the public fields and methods, the mHandler messages and the
 * static context.
 */
package com.selvevik.prepsmith.wxapi;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.provider.Telephony;
import android.speech.tts.TextToSpeech;
import android.telephony.SmsMessage;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import com.baidu.android.pushservice.PushConstants;
import com.baidu.android.pushservice.PushManager;
import com.crashlytics.android.Crashlytics;
import com.selvevik.prepsmith.API;
import com.selvevik.prepsmith.JavaScriptInterface;
import com.selvevik.prepsmith.R;
import com.tencent.mm.sdk.openapi.BaseReq;
import com.tencent.mm.sdk.openapi.BaseResp;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.sdk.openapi.SendAuth;
import com.tencent.mm.sdk.openapi.WXAPIFactory;

import java.io.File;
import java.io.IOException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The main screen: the page in a WebView with the bridge, and WeChat's entry point for its replies.
 */
public class WXEntryActivity extends Activity implements IWXAPIEventHandler {
    /**
     * Set in onCreate to the newest instance and not cleared on destroy, so it refers to the last
     * main screen created.
     */
    public static Context context;
    public WebView webview;
    /**
     * Read when mHandler gets what 3, so it must be set before that message is sent.
     */
    public String currentFile;
    public TextToSpeech ttsEngine;
    public IWXAPI api;
    private ProgressDialog progress;
    private ProgressDialog uploadProgress;
    private MediaRecorder recorder;
    private File recordFile;
    /**
     * False until the page first finishes loading. It makes the page-finished callback run
     * openView only once, and makes onNewIntent defer openView until then.
     */
    private boolean pageUp;

    // 1 show the progress, 2 hide it, 3 play currentFile, 5 alert with the text in obj, 9 hide the
    // upload progress
    public final Handler mHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == 1) {
                // progress and uploadProgress are created in onCreate, so these messages need the
                // activity to have been created.
                progress.show();
            } else if (msg.what == 2) {
                progress.dismiss();
            } else if (msg.what == 3) {
                play(currentFile);
            } else if (msg.what == 5) {
                new AlertDialog.Builder(WXEntryActivity.this).setMessage(String.valueOf(msg.obj))
                        .setPositiveButton("OK", null).show();
            } else if (msg.what == 9) {
                uploadProgress.dismiss();
            }
        }
    };

    // An SMS code request: the first run of 4 to 6 digits of an incoming message goes to the page.
    public final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context c, Intent intent) {
            for (SmsMessage sms : Telephony.Sms.Intents.getMessagesFromIntent(intent)) {
                // The lookarounds reject a match that has a digit on either side. "Code 123456."
                // gives 123456, while "1234567" gives nothing. Only the first match in the first
                // matching message is sent.
                Matcher code = Pattern.compile("(?<!\\d)\\d{4,6}(?!\\d)").matcher(sms.getMessageBody());
                if (code.find()) {
                    webview.loadUrl("javascript:setData('sms_code', {\"result\":true,\"data\":\"" + code.group() + "\"}, '');");
                    return;
                }
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        context = this;
        progress = new ProgressDialog(this);
        progress.setMessage("Loading...");
        uploadProgress = new ProgressDialog(this);
        uploadProgress.setMessage("Uploading...");
        ttsEngine = new TextToSpeech(this, null);
        api = WXAPIFactory.createWXAPI(this, getString(R.string.wechat_id), true);
        api.registerApp(getString(R.string.wechat_id));

        webview = new WebView(this);
        webview.getSettings().setJavaScriptEnabled(true);
        // Registered before the page loads, because an added interface becomes visible to script
        // only from the next page load.
        webview.addJavascriptInterface(new JavaScriptInterface(this, webview), "Android");
        webview.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                if (!pageUp) {
                    pageUp = true;
                    // getIntent is the intent from creation, or the latest one stored by
                    // onNewIntent.
                    openView(getIntent());
                }
            }
        });
        setContentView(webview);
        webview.loadUrl(getString(R.string.base_url));
        // Lets the WeChat API check whether this activity was launched with a WeChat reply, in
        // which case it calls onResp.
        api.handleIntent(getIntent(), this);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // setIntent keeps getIntent current, so a page still loading picks up the newest intent
        // when it finishes.
        setIntent(intent);
        api.handleIntent(intent, this);
        if (pageUp) {
            openView(intent);
        }
    }

    @Override
    protected void onDestroy() {
        ttsEngine.shutdown();
        super.onDestroy();
    }

    /**
     * Started from a push notification with the extras view and api: requests that view.
     */
    private void openView(Intent intent) {
        // Without a view extra, nothing is sent. For view "lesson?id=3" the request carries the
        // api extra, method GET, callback "#/lesson?id=3" and params "id=3". A ? at index 0 adds
        // no params.
        String view = intent.getStringExtra("view");
        if (view != null) {
            try {
                JSONObject params = new JSONObject();
                params.put("api", intent.getStringExtra("api"));
                params.put("method", "GET");
                params.put("view", view);
                params.put("callback", "#/" + view);
                if (view.indexOf("?") > 0) {
                    params.put("params", view.substring(view.indexOf("?") + 1));
                }
                new API(this, webview).async(params);
            } catch (JSONException e) {
                Crashlytics.logException(e);
            }
        }
    }

    private void play(String file) {
        // Each play makes a new player that starts once prepared and releases itself on
        // completion. A source that fails with IOException is logged and the player released at
        // once.
        MediaPlayer player = new MediaPlayer();
        try {
            player.setDataSource(file);
            player.setOnPreparedListener(MediaPlayer::start);
            player.setOnCompletionListener(MediaPlayer::release);
            player.prepareAsync();
        } catch (IOException e) {
            Crashlytics.logException(e);
            player.release();
        }
    }

    public void wechat() {
        // Without WeChat installed, only a toast is shown and no request goes out.
        if (api.isWXAppInstalled()) {
            SendAuth.Req req = new SendAuth.Req();
            req.scope = "snsapi_userinfo";
            req.state = getPackageName();
            api.sendReq(req);
        } else {
            Toast.makeText(this, "You need install Wechat", Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public void onReq(BaseReq req) {
    }

    /**
     * WeChat's sign-in reply: its code signs the user in as the QQ login does.
     */
    @Override
    public void onResp(BaseResp resp) {
        // Only sign-in replies with errCode 0, which is success, are acted on. Other reply types
        // or codes are ignored.
        if (resp instanceof SendAuth.Resp && resp.errCode == 0) {
            try {
                JSONObject request = new JSONObject();
                request.put("api", "auth/social");
                // The tests' reply wx-code-li gives params "id=wx-code-li&provider=wechat".
                request.put("params", "id=" + ((SendAuth.Resp) resp).code + "&provider=wechat");
                new API(this, webview).async(request);
            } catch (JSONException e) {
                Crashlytics.logException(e);
            }
        }
    }

    /**
     * The first call starts recording a spoken answer, the second stops it and uploads the file.
     */
    public void record(String params) {
        // recorder doubles as the state. Null means idle, so this call starts recording; non-null
        // means recording, so this call stops and uploads. A failed start resets it to null, so
        // the next call tries to start again.
        if (recorder == null) {
            try {
                recordFile = File.createTempFile("answer", ".mp3", getCacheDir());
                recorder = new MediaRecorder();
                recorder.setAudioSource(MediaRecorder.AudioSource.MIC);
                recorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
                recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
                recorder.setOutputFile(recordFile.getAbsolutePath());
                recorder.prepare();
                recorder.start();
            } catch (IOException e) {
                Crashlytics.logException(e);
                recorder = null;
            }
            return;
        }
        recorder.stop();
        recorder.release();
        recorder = null;
        // record is reached through the bridge, whose calls do not run on the main thread, so the
        // dialog is shown through runOnUiThread. mHandler's what 9 hides it.
        runOnUiThread(uploadProgress::show);
        try {
            JSONObject request = new JSONObject();
            request.put("api", "request_upload_url");
            request.put("params", params);
            // The recording's path travels in the request under mp3, alongside the params the page
            // passed.
            request.put("mp3", recordFile.getAbsolutePath());
            new API(this, webview).async(request);
        } catch (JSONException e) {
            Crashlytics.logException(e);
        }
    }

    public void regBaidu() {
        PushManager.startWork(getApplicationContext(), PushConstants.LOGIN_TYPE_API_KEY, getString(R.string.push_api_key));
    }

    public void unbindBaidu() {
        PushManager.stopWork(getApplicationContext());
    }
}
