/*
 * Exposes native Android features to the page running in the WebView: JavaScript calls these
 * methods and gets answers back either as return values or by the code injecting
 * javascript:callback(...) or javascript:setData(...) into the same WebView. Most methods cast the
 * context to WXEntryActivity and drive its handler, text-to-speech engine, recorder or WeChat api,
 * so the object must be built with that activity. The req method is the central dispatcher: a few
 * request kinds are answered locally and every other kind is forwarded to API.async. The QQ login
 * flow also feeds its result back through req. Preferences are opened under the app name in
 * multi-process mode, the same file the push receiver writes its binding data to.
 */
package com.selvevik.prepsmith;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.speech.tts.TextToSpeech;
import android.telephony.TelephonyManager;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.widget.Toast;

import com.crashlytics.android.Crashlytics;
import com.selvevik.prepsmith.model.Followees;
import com.selvevik.prepsmith.wxapi.WXEntryActivity;
import com.tencent.mm.sdk.openapi.SendMessageToWX;
import com.tencent.mm.sdk.openapi.WXMediaMessage;
import com.tencent.mm.sdk.openapi.WXWebpageObject;
import com.tencent.mm.sdk.platformtools.Util;
import com.tencent.tauth.IUiListener;
import com.tencent.tauth.Tencent;
import com.tencent.tauth.UiError;

import io.intercom.android.sdk.Intercom;

import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class JavaScriptInterface {
    final String TAG = this.getClass().getSimpleName();
	private Context context;
	private WebView webView;
    private SharedPreferences pref;

    public JavaScriptInterface(Context c, WebView webView) {
        context = c;
        this.webView = webView;
        pref = context.getSharedPreferences(context.getString(R.string.app_name), Context.MODE_MULTI_PROCESS);
    }

    /**
     * Handles several actions in one call, and the checks are independent: api send_code opens a
     * share chooser with param as its text, param is then checked for a video or audio name
     * whatever the api, and api intercom opens the support conversation list. So a send_code text
     * containing ".mp4" also starts a video player, and param must not be null since contains is
     * called on it for every api.
     */
    @JavascriptInterface
    public void runNative(String api, String param) {
        if(api.equals("send_code")) {
            Intent msg = new Intent(Intent.ACTION_SEND);
            msg.addCategory(Intent.CATEGORY_DEFAULT);
            msg.putExtra(Intent.EXTRA_SUBJECT, "Send Link Code");
            msg.putExtra(Intent.EXTRA_TEXT, param);
            msg.putExtra(Intent.EXTRA_TITLE, "Send Link Code");
            msg.setType("text/plain");
            context.startActivity(Intent.createChooser(msg, "Send Link Code"));
        }
        // Video is handed by URI to whichever app views video/mp4, while audio is stored on the
        // activity and played in-app through its handler.
        if(param.contains(".mp4")) {
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setDataAndType(Uri.parse(param), "video/mp4");
            context.startActivity(intent);
        }else if(param.contains(".mp3")) {
            ((WXEntryActivity)context).currentFile = param;
            // 3: play the current audio file
            ((WXEntryActivity)context).mHandler.sendEmptyMessage(3);
        }
        if(api.equals("intercom")) {
            Intercom.client().displayConversationsList();
        }
    }

    @JavascriptInterface
    public void wechat() {
        ((WXEntryActivity)context).wechat();
    }

    /**
     * Shows progress first, then starts the QQ login with the "all" scope; loginListener hides the
     * progress again whether login completes, fails or is cancelled.
     */
    @JavascriptInterface
    public void qq() {
        // 1: show the QQ login progress
        ((WXEntryActivity)context).mHandler.sendEmptyMessage(1);
        Tencent tencent = Tencent.createInstance(context.getResources().getString(R.string.tencent_id), context);
        tencent.login((Activity)context, "all", loginListener);
    }

    IUiListener loginListener = new IUiListener(){
        public void onComplete(Object response) {
            // 2: hide the QQ login progress
            ((WXEntryActivity)context).mHandler.sendEmptyMessage(2);
            JSONObject jsonResponse = (JSONObject)response;
            // A null or empty response skips the backend call, and the progress was already hidden
            // above.
            if (jsonResponse != null && jsonResponse.length() != 0) {
                String openid = jsonResponse.optString("openid", "");
                try {
                    // The openid goes into a query string, e.g. openid ABC gives
                    // id=ABC&provider=qq, sent as an auth/social request through API.
                    String params = "id="+openid+"&provider=qq";
                    JSONObject request = new JSONObject();
                    request.put("api", "auth/social");
                    request.put("params", params);
                    new API(context, webView).async(request);
                    // The raw login response is also passed to req, which reads api, params and
                    // callback fields from it; without an api field it takes the empty-api branch
                    // and just invokes the page's callback.
                    req(jsonResponse.toString());
                } catch (Exception e) {
                    Crashlytics.logException(e);
                    e.printStackTrace();
                }
            }
        }

        @Override
        public void onError(UiError uiError) {
            ((WXEntryActivity)context).mHandler.sendEmptyMessage(2);
        }

        @Override
        public void onCancel() {
            ((WXEntryActivity)context).mHandler.sendEmptyMessage(2);
        }
    };
	
	/**
	 * Parses a JSON request whose api, params and callback fields are all optional strings that
	 * default to empty. Any parse or runtime error is logged to Crashlytics and swallowed, so the
	 * page gets no reply in that case. Replies go through webView.post because WebView methods
	 * must run on its UI thread, while JavaScript interface calls arrive on another thread.
	 */
	@JavascriptInterface
	public void req(String req) {
        final String api;
        final String callback;
        String params;
        try {
            JSONObject request = new JSONObject(req);
            api = request.optString("api", "");
            params = request.optString("params", "");
            callback = request.optString("callback", "");

            if(api.isEmpty()) {
                webView.post(new Runnable() { public void run() {
                    // JSONObject.quote turns the name into an escaped JavaScript string literal,
                    // so quotes inside it cannot break the injected script.
                    webView.loadUrl("javascript:callback(" + JSONObject.quote(callback) + ");");
                }});
            }else if(api.equals("confirm")) {
                JSONObject paramsJson = new JSONObject();
                // params is a URL-style query string: e.g. title=Quit%3F&cancel_button=No gives
                // {title:"Quit?", cancel_button:"No"}. A pair with no = maps to an empty string,
                // and missing keys show as empty text through optString.
                String[] paramsArray = params.split("&");
                for(String param: paramsArray) {
                    String[] paramMap = param.split("=", 2);
                    paramsJson.put(paramMap[0], paramMap.length > 1 ? Uri.decode(paramMap[1]) : "");
                }
                AlertDialog.Builder ab = new AlertDialog.Builder(context);
                ab.setTitle(paramsJson.optString("title")).setMessage(paramsJson.optString("message"))
                        .setPositiveButton(paramsJson.optString("other_button"), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                webView.post(new Runnable() { public void run() {
                                    // The positive button answers setData with result true and the
                                    // negative one with result false, both tagged with the api
                                    // name and callback.
                                    webView.loadUrl("javascript:setData(" + JSONObject.quote(api) + ",{result: true}," + JSONObject.quote(callback) + ");");
                                }});
                            }
                        }).setNegativeButton(paramsJson.optString("cancel_button"), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            webView.post(new Runnable() { public void run() {
                                webView.loadUrl("javascript:setData(" + JSONObject.quote(api) + ",{result: false}," + JSONObject.quote(callback) + ");");
                            }});
                        }
                });
                AlertDialog ad = ab.create();
                ad.show();
            }else if(api.contains("select_child")) {
                SharedPreferences.Editor edt = pref.edit();
                edt.putString("token", params);
                // follow_id is derived from the token through Followees.FindByToken; apply writes
                // the three values in the background, so the reply below does not wait for the
                // disk write.
                edt.putInt("follow_id", Followees.FindByToken(params));
                edt.putBoolean("is_follow", true);
                edt.apply();
                webView.post(new Runnable() { public void run() {
                    JSONObject data = new JSONObject();
                    try {
                        data.put("result", true);
                        data.put("data", "");
                        data.put("message", "20");
                        webView.loadUrl("javascript:setData('select_child'," + data.toString() + "," + JSONObject.quote(callback) + ");");
                    }catch(JSONException e) {
                        Crashlytics.logException(e);
                        e.printStackTrace();
                    }
                }});
            }else {
                // Every other request, callback field included, is passed unchanged to API.async.
                new API(context, webView).async(request);
            }
        }catch (Exception e) {
            Crashlytics.logException(e);
            e.printStackTrace();
        }
	}

    /**
     * Maps the default locale to the page's language codes: zh_CN gives zhs, zh_TW and zh_HK give
     * zht, and anything else, including plain zh or en_US, gives en.
     */
    @JavascriptInterface
    public String getLocale() {
        String locale = Locale.getDefault().toString();
        if(locale.equals("zh_CN")) {
            locale = "zhs";
        }else if(locale.equals("zh_TW") || locale.equals("zh_HK")) {
            locale = "zht";
        }else {
            locale = "en";
        }
        return locale;
    }

    /**
     * Returns the shown text so the JavaScript caller gets a value back.
     */
    @JavascriptInterface
    public String showToast(String toast) {
        Toast.makeText(context, toast, Toast.LENGTH_SHORT).show();
        return toast;
    }

    /**
     * When no number is available it falls back to the Countries entry for getCountry's code,
     * which is null if that code has no entry; any exception also yields null.
     */
    @JavascriptInterface
    public String getPhoneNumber() {
        String phoneNumber;
        try {
            TelephonyManager tMgr = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            phoneNumber = tMgr.getLine1Number();
            if(phoneNumber == null || phoneNumber.isEmpty()){
                // Without the SIM's own number only its country's dialling prefix is known: the
                // subscriber identity is no phone number.
                phoneNumber = Countries.countries.get(getCountry());
            }
        } catch (Exception e) {
            phoneNumber = null;
        }
        return phoneNumber;
    }

    @JavascriptInterface
    public String getCountry() {
        TelephonyManager tMgr = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        // Returns the SIM provider's country code as reported by TelephonyManager.
        return tMgr.getSimCountryIso();
    }

    /**
     * QUEUE_FLUSH drops anything still being spoken, so each call replaces the previous word.
     */
    @JavascriptInterface
    public void speech(String word) {
        ((WXEntryActivity)context).ttsEngine.speak(word, TextToSpeech.QUEUE_FLUSH, null);
    }

    @JavascriptInterface
    public void record(String params) {
        ((WXEntryActivity)context).record(params);
    }

    /**
     * Opens the URL in whatever app handles it; openRC below does the same.
     */
    @JavascriptInterface
    public void openWindow(String url) {
        Uri uri = Uri.parse(url);
        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
        context.startActivity(intent);
    }

    /**
     * Shares a page link with the given title and description to a WeChat chat session, using the
     * launcher icon as thumbnail; without WeChat installed it only shows a toast.
     */
    @JavascriptInterface
    public void shareWechat(String title, String description) {
        if (((WXEntryActivity)context).api.isWXAppInstalled()) {
            WXWebpageObject webpage = new WXWebpageObject();
            webpage.webpageUrl = "https://app.example";
            WXMediaMessage msg = new WXMediaMessage(webpage);
            msg.title = title;
            msg.description = description;
            Bitmap thumb = BitmapFactory.decodeResource(context.getResources(), R.drawable.ic_launcher);
            msg.thumbData = Util.bmpToByteArray(thumb, false);
            SendMessageToWX.Req req = new SendMessageToWX.Req();
            // The current time in milliseconds labels this request so that its response can be
            // matched to it.
            req.transaction = String.valueOf(System.currentTimeMillis());
            req.scene = SendMessageToWX.Req.WXSceneSession;
            req.message = msg;
            ((WXEntryActivity)context).api.sendReq(req);
        }else {
            Toast.makeText(context, "You need install Wechat", Toast.LENGTH_SHORT).show();
        }
    }

    @JavascriptInterface
    public void openRC(String url) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        context.startActivity(intent);
    }
}
