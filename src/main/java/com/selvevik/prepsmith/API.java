/*
 * Connects a WebView page to a REST backend and a local DBManager cache, and passes results back
 * to the page through JavaScript calls. A request is a JSONObject with "api", "method", "params"
 * and "callback" fields: async runs send on a background task, and the filled-in request then goes
 * to bindWebview on the main thread. send reads the cache before the HTTP call and writes it
 * after. It answers some apis from cache alone or while offline, and stores login data in
 * SharedPreferences. Progress and errors reach the host activity as numbered Handler messages.
 * After a request_upload_url reply, a second task uploads a recorded file by PUT or multipart POST
 * and reports it to the page with setRecord.
 */
package com.selvevik.prepsmith;

import android.content.Context;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.webkit.WebView;
import android.widget.Toast;

import com.crashlytics.android.Crashlytics;
import com.selvevik.prepsmith.model.Notifications;
import com.selvevik.prepsmith.wxapi.WXEntryActivity;

import io.intercom.android.sdk.Intercom;
import io.intercom.android.sdk.identity.Registration;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Arrays;
import java.util.List;

import javax.net.ssl.HostnameVerifier;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpVersion;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.conn.ssl.X509HostnameVerifier;
import org.apache.http.entity.FileEntity;
import org.apache.http.entity.StringEntity;
import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntityBuilder;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.SingleClientConnManager;
import org.apache.http.message.BasicHeader;
import org.apache.http.params.CoreProtocolPNames;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.protocol.HTTP;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public class API {

    /**
     * Cast to WXEntryActivity or SplashActivity on many paths, so those paths need one of these
     * activities as the context.
     */
    private Context context;
    /**
     * May be null; most paths check it before sending a Handler message or loading script.
     */
    private WebView webView;

    // Prefrences
    private SharedPreferences pref;

    // Debugger
    private boolean isDebug;
    private String TAG = getClass().getSimpleName();

    /**
     * Prefix for request URLs: the api name is appended directly, so base_url plus "wordlist"
     * gives the wordlist endpoint.
     */
    private String base_url;

    // API checking
    private List<String> must_connect_api, sms_api, refresh_user_api;

    private int CONNECTION_TIMEOUT = 10000;
    private int WAIT_RESPONSE_TIMEOUT = 60000;
    /**
     * Key for cache lookups. It starts as follow_id when that is stored, else user_id, else 0.
     * Notification apis switch it to the stored user_id, and it keeps that value afterward.
     */
    private int user_id;
    String versionName;
    /**
     * First three characters of versionName, sent as the "mobileapp" header; for example "2.3.1"
     * gives "2.3".
     */
    String curVersion;
    /**
     * Filled from Intercom on a notification/list POST, then sent to the page through setBadge
     * when bindWebview handles the same request.
     */
    private int unreadCount = 0;

    /**
     * Reads everything per-api from resources and preferences once, so a later login changes
     * user_id only through send.
     */
    public API(Context context, WebView webview) {
        this.context = context;
        this.webView = webview;

        pref = context.getSharedPreferences(context.getString(R.string.app_name), Context.MODE_MULTI_PROCESS);

        // must_connect_api requests are refused offline, sms_api requests drive the SMS receiver,
        // and responses to refresh_user_api requests replace the stored login.
        must_connect_api = Arrays.asList(context.getResources().getStringArray(R.array.must_connect_api));
        sms_api = Arrays.asList(context.getResources().getStringArray(R.array.sms_api));
        refresh_user_api = Arrays.asList(context.getResources().getStringArray(R.array.refresh_user_api));

        user_id = pref.getInt("follow_id", pref.getInt("user_id", 0));
        base_url = context.getString(R.string.base_url);

        // If the package lookup fails, versionName and curVersion stay null.
        try {
            versionName = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
            curVersion = versionName.substring(0,3);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();

            Crashlytics.logException(e);
        }
    }

    /**
     * Apis outside must_connect_api are queued even when offline, because send can still answer
     * them from the cache.
     */
    public void async(JSONObject req) {
        String api = req.optString("api", "");
        if (must_connect_api.contains(api)) {
            if (isConnected()) {
                new asyncTask().execute(req);
            } else {
                Toast.makeText(context, context.getString(R.string.not_connected), Toast.LENGTH_LONG).show();
            }
        } else {
            new asyncTask().execute(req);
        }
    }

    /**
     * Runs on the background thread. It returns req with a "result" field added, returns it
     * unchanged for some apis, rewrites it into a logout, or returns null after an error has
     * already been shown.
     */
    public JSONObject send(JSONObject req) {
        String api = req.optString("api", "");
        String method = req.optString("method", "GET");
        String callback = req.optString("callback", "");
        String params = req.optString("params", "");
        // Notification data always belongs to the logged-in user, so any followed user's id is
        // replaced here.
        if (api.contains("notification")){
            user_id = pref.getInt("user_id", 0);
        }

        Log.d(TAG, req.toString());

        // Sms apis always send message 1. Other apis send it only when there is a page and the api
        // is not in the quiet list below; bindWebview later sends message 2.
        if (sms_api.contains(api)) {
            ((WXEntryActivity) context).mHandler.sendEmptyMessage(1);

            if (api.contains("req_sms")) {
                try {

                    // The receiver is unregistered after the req_sms response has been read; a
                    // failure to register is only logged.
                    context.registerReceiver(((WXEntryActivity) context).receiver,
                            new IntentFilter("android.provider.Telephony.SMS_RECEIVED"));
                } catch (Exception e) {
                    Crashlytics.logException(e);

                    e.printStackTrace();
                }
            }
        } else if(!api.equals("request_upload_url") && !api.equals("answer") && !api.equals("gap_quiz/grade") && !api.equals("check_version") && !api.equals("wordlist/history")){
            if(webView != null){
                ((WXEntryActivity) context).mHandler.sendEmptyMessage(1);
            }
        }

        try {
            JSONObject paramsJson = new JSONObject();
            // A new client is built for each call, using HTTP/1.1, Expect: 100-continue and TCP
            // no-delay.
            HttpClient httpclient = new DefaultHttpClient();
            HttpParams httpParameters = httpclient.getParams();
            httpParameters.setParameter(CoreProtocolPNames.PROTOCOL_VERSION, HttpVersion.HTTP_1_1);// 1.0|1.1
            httpParameters.setParameter(CoreProtocolPNames.USE_EXPECT_CONTINUE, true);
            HttpConnectionParams.setTcpNoDelay(httpParameters, true);

            // Parse request params
            if (!params.isEmpty()) {
                if (method.equals("POST")) {
                    // POST params must be a JSON object string; invalid text throws here and ends
                    // in the generic network-error dialog.
                    paramsJson = new JSONObject(params);
                } else {
                    // GET params become decoded string values, e.g. "a=1&b=2" gives
                    // {"a":"1","b":"2"}. "a=b=c" gives "b=c" for key "a", and a pair with no
                    // value gives "".
                    String[] paramsArray = params.split("&");
                    for (String param : paramsArray) {
                        String[] paramMap = param.split("=", 2);
                        paramsJson.put(paramMap[0], paramMap.length > 1 ? Uri.decode(paramMap[1]) : "");
                    }
                }
            }
            // For these two apis, the params that are sent and cached are whatever DBManager
            // returns for user_id.
            if (api.equals("wordlist/history")){
                paramsJson = DBManager.vocabHistory(user_id, paramsJson);
            }

            if (api.equals("vocab/rank")){
                paramsJson = DBManager.getCount(user_id, paramsJson);
            }

                // Check connected
            if (!isConnected()) {
                // With check_version, req goes back without a result, so bindWebview fails to
                // parse it and sends message 2, and startup continues.
                if(api.equals("check_version")){
                    return req;
                }
                // These writes are saved in the cache with no response. The page gets a fake
                // success, so it can carry on offline.
                if (api.equals("wordlist/history") || api.equals("answer")) {
                    DBManager.upsertDB(pref.getInt("user_id", 0), api, null, paramsJson);
                    req.put("result", "{\"result\" : true, \"data\" : []}");

                    return req;
                } else if(api.equals("wordlist")){
                    req.put("result", DBManager.selectDB(user_id, api, paramsJson));

                    return req;
                }
            }

            // The condition reads as (api set and not logout) or callback empty. A logout with a
            // callback such as "#/login" skips all network work, and bindWebview then clears the
            // preferences.
            if (!api.isEmpty() && !api.equals("logout") || callback.isEmpty()) {
                // Get data from DB
                JSONObject dbResult = DBManager.selectDB(user_id, api, paramsJson);

                // An unfinished review also receives the answers stored for the session, which
                // bindWebview passes to setAnswer.
                if (api.equals("exam_review") && !paramsJson.optBoolean("completed")) {
                    JSONArray exam_answers = DBManager.selectAnswers(paramsJson.optInt("exam_session_id", 0));
                    if (exam_answers != null) {
                        req.put("exam_answers", exam_answers);
                    }
                }

                // Offline, any api not handled above gets its cached row. If that row's result is
                // false, the "Not Connect" dialog is shown and null is returned.
                if (!isConnected()) {
                    req.put("result", dbResult.toString());

                    if (!dbResult.optBoolean("result", false)) {
                        throw new APIException("Not Connect");
                    }
                } else {
                    HttpResponse httpResponse = null;

                    // Set post data
                    if (method.equals("POST")) {
                        // The POST URL is the plain base_url plus api. Params travel only as the
                        // JSON body.
                        HttpPost httpPost = new HttpPost(this.base_url.concat(api));

                        StringEntity se = new StringEntity(paramsJson.toString(), "UTF-8");
                        se.setContentType(new BasicHeader(HTTP.CONTENT_TYPE, "application/json"));
                        httpPost.setEntity(se);

                        httpPost.setHeader("Accept", "application/json");
                        httpPost.setHeader("Content-type", "application/json");
                        httpPost.setHeader("token", pref.getString("token", ""));
                        httpPost.setHeader("mobileapp", curVersion);

                        httpResponse = httpclient.execute(httpPost);

                        // For notification/list, the HTTP response is never read. The page gets
                        // the cached list and the Intercom unread count, and nothing is written
                        // back to the cache.
                        if (api.contains("notification/list")) {
                            req.put("result", DBManager.selectDB(user_id, api, null).toString());

                            unreadCount = Intercom.client().getUnreadConversationCount();

                            return req;
                        } else if (api.equals("notification")) {
                            Notifications.ReadAll(user_id);
                        }
                    } else {
                        // GET params are appended as the caller wrote them, without re-encoding.
                        String url = this.base_url.concat(api);
                        if (!params.isEmpty()) {
                            url = url + "?" + params;
                        }

                        // These two apis are always answered from the cache, and no request is
                        // made.
                        if (api.equals("mywordlist") || api.equals("mywordlist/vocab")) {
                            req.put("result", DBManager.selectDB(user_id, api, paramsJson));

                            return req;
                        } else if (api.contains("exam_sessions") || api.contains("gap_quiz/list")) {
                            // When a cached row exists, its updated_at is sent along with the
                            // request, encoded, after "?" when there are no other params.
                            if (!dbResult.optJSONArray("data").isNull(0)) {
                                url = url + (params.isEmpty() ? "?" : "&") + "updated_at=" + Uri.encode(dbResult.getJSONArray("data").getJSONObject(0).getString("updated_at"));
                            }
                        } else if ((api.contains("exam_review") && paramsJson.optBoolean("completed")) || api.equals("wordlist/vocabs")) {
                            // A cached review or vocab list is used only when it has data and is
                            // marked completed; otherwise it is fetched again.
                            if (!dbResult.isNull("data") && dbResult.getJSONArray("data").length() > 0 && dbResult.optBoolean("completed")) {
                                req.put("result", dbResult.toString());

                                return req;
                            }
                        } else if (api.equals("exam_detail")) {
                            // Any non-null cached exam_detail is served as-is and never refreshed
                            // here.
                            if (!dbResult.isNull("data")) {
                                req.put("result", dbResult.toString());
                                return req;
                            }
                        } else if (api.equals("search")) {
                            // No request and no result; bindWebview then calls popquiz and passes
                            // an empty result to setData.
                            return req;
                        } else if(api.equals("request_upload_url")){
                            // mp3 holds the local file path and question_id the question; both
                            // ride along on req for the upload task and setRecord.
                            req.put("mp3", req.optString("mp3"));
                            req.put("question_id", paramsJson.optString("question_id"));

                            // This URL replaces the api-based one, so the GET params are not sent
                            // for this api.
                            url = this.base_url.concat("answers/").concat(paramsJson.optString("answer_id")).concat("/request_upload_url");
                        }

                        HttpGet httpGet= new HttpGet(url);
                        httpGet.setHeader("token", pref.getString("token", ""));
                        httpGet.setHeader("mobileapp", curVersion);

                        httpResponse = httpclient.execute(httpGet);
                    }

                    // convert inputstream to string
                    InputStream inputStream = httpResponse.getEntity().getContent();

                    if (inputStream != null) {
                        if (api.contains("req_sms") && ((WXEntryActivity) context).receiver.isOrderedBroadcast()) {
                            context.unregisterReceiver(((WXEntryActivity) context).receiver);
                        }

                        // Line breaks in the body are dropped when it is read.
                        String result = convertInputStreamToString(inputStream);

                        try {
                            Log.d(TAG, api);

                            // A body that is not JSON falls to the second catch below: the page
                            // gets network_pool text as message 5, and send returns null.
                            JSONObject json = new JSONObject(result);
                            // A logout response only needs to parse; it then goes on to the shared
                            // storage steps.
                            if (api.equals("logout")) {
                            } else if (api.contains("request_upload_url")){
                                req.put("result", result);
                                String country_code = json.optString("country_code", "");

                                // A "CN" country code reads the link from "remoteLink", any other
                                // from "remote_link". asyncRecordTask picks its upload path from
                                // the same field.
                                if(!country_code.isEmpty() && country_code.equals("CN")){
                                    req.put("remote_link", json.optString("remoteLink"));
                                } else{
                                    req.put("remote_link", json.optString("remote_link"));
                                }

                                return req;
                            } else {

                                // A false result with no needlogin raises the server message. A
                                // needlogin reply turns req into a logout that redirects to
                                // "#/login".
                                if (!json.optBoolean("result", false)) {
                                    if (json.isNull("needlogin")) {
                                        throw new APIException(json.getString("message"));
                                    } else {
                                        req.put("api", "logout");
                                        req.put("callback", "#/login");

                                        return req;
                                    }
                                }
                            }
                        }catch (APIException e){
                            Crashlytics.logException(e);

                            // Message 5 carries the text to show and is sent only when there is a
                            // page. Returning null stops bindWebview.
                            Message msg = new Message();
                            msg.what = 5;
                            msg.obj = e.getMessage();
                            if (webView != null)
                                ((WXEntryActivity) context).mHandler.sendMessage(msg);

                            return null;
                        }
                        catch(Exception e){
                            Crashlytics.logException(e);

                            Message msg = new Message();

                            e.printStackTrace();

                            msg.what = 5;
                            msg.obj = context.getString(R.string.network_pool);
                            if (webView != null)
                                ((WXEntryActivity) context).mHandler.sendMessage(msg);

                            return null;
                        }
                        // The raw body becomes the result. Cached apis overwrite it below with the
                        // stored view.
                        req.put("result", result);

                        // A diagnostic exam result for a logged-in user removes the stored exam
                        // with the returned exam_id.
                        if (api.equals("quick_diagnostic_exam") && user_id != 0) {
                            JSONObject obj = new JSONObject(result);
                            DBManager.deleteExam(user_id, obj.optInt("exam_id"));
                        }

                        if (!result.isEmpty()) {
                            // Every non-empty successful response is cached under the logged-in
                            // user_id, not under a followed id.
                            DBManager.upsertDB(pref.getInt("user_id", 0), api, new JSONObject(result), paramsJson);
                        }

                        if (refresh_user_api.contains(api)) {
                            SharedPreferences.Editor edt = pref.edit();
                            JSONObject obj = new JSONObject(result);

                            // A response with an id replaces the token, id, external_id and
                            // user_type. It also resets reg_uuid2, so the reg_UUID call below
                            // registers the push id for the new login.
                            if (!obj.optJSONObject("data").isNull("id")) {
                                edt.putString("token", obj.optJSONObject("data").optString("remember_token", ""));
                                edt.putInt("user_id", obj.optJSONObject("data").optInt("id", 0));
                                edt.putString("external_id", obj.optJSONObject("data").optString("external_id", ""));
                                edt.putInt("user_type", obj.optJSONObject("data").optInt("user_type", 0));
                                edt.putBoolean("reg_uuid2", false);
                                edt.apply();

                               String external_id  =  pref.getString("external_id", "");
                                if (!TextUtils.isEmpty(external_id)) {
                                    Log.d(TAG, external_id);

                                    Intercom.client().registerIdentifiedUser(Registration.create().withUserId(external_id));
                                }
                            }

                            // A stored guest exam is removed for the newly returned user id when
                            // the request named an exam_id.
                            if (!paramsJson.isNull("exam_id")) {
                                DBManager.deleteExam(obj.optJSONObject("data").optInt("id", 0), paramsJson.optInt("exam_id"));
                            }

                            ((WXEntryActivity) context).regBaidu();
                        }

                        // A reg_uuid reply marks the device as registered. Any other successful
                        // reply tries reg_UUID, which does nothing once the flag is set.
                        if (api.contains("reg_uuid")) {
                            SharedPreferences.Editor edt = pref.edit();
                            edt.putBoolean("reg_uuid2", true);
                            edt.apply();
                        } else {
                            reg_UUID();
                        }

                        // For these apis, the page gets the cache's merged view after the upsert,
                        // not the raw response.
                        if (api.equals("wordlist") || api.contains("exam_sessions")
                                || api.contains("gap_quiz/list") || api.contains("notification/list")) {
                            req.put("result", DBManager.selectDB(user_id, api, paramsJson).toString());

                            Log.d(TAG, req.toString());
                        }

                    } else {
                        // A response with no content stream is passed on as the literal text
                        // "error".
                        req.put("result", "error");
                    }
                }
            }
        } catch (APIException e) {
            // Both catches return null, so onPostExecute skips bindWebview and the dialog is the
            // only feedback.
            Crashlytics.logException(e);

            e.printStackTrace();

            showDialog(api, e.getMessage());

            req = null;
        } catch (Exception e) {
            Crashlytics.logException(e);

            e.printStackTrace();
            showDialog(api, "Network error! try again");

            req = null;
        }

        return req;
    }

    /**
     * check_version errors send message 2 to SplashActivity, the same code as "up to date", so
     * startup continues. All other apis show the text through message 5, on the main screen only:
     * without a WebView (a reg_uuid sent from the splash) the error is dropped.
     */
    public void showDialog(String api, String message) {
        Message msg = new Message();

        if(!api.equals("check_version")){
            msg.what = 5;
            msg.obj = message;

            if (webView != null)
                ((WXEntryActivity) context).mHandler.sendMessage(msg);
        } else{
            msg.what = 2;

            ((SplashActivity)context).mHandler.sendMessage(msg);
        }
    }

    /**
     * Runs on the main thread with a non-null response from send. It closes the message 1 state
     * and starts any upload. It handles check_version for the splash screen, then pushes env data
     * and the result into the page.
     */
    private void bindWebview(final JSONObject response) {
        String api = response.optString("api", "");

        Log.d(TAG, api);

        // Message 2 goes out for every api except these three, and only when there is a page.
        if(!api.equals("answer") &&  !api.equals("check_version") && !api.equals("wordlist/history")) {
            if (webView != null)
                ((WXEntryActivity) context).mHandler.sendEmptyMessage(2);
        }

        // The upload runs as a second task. A failure to start it is only logged.
        if (api.contains("request_upload_url")){
            try {
                this.asyncRecord(response);
            } catch (Exception e) {
                Crashlytics.logException(e);

                e.printStackTrace();
            }
        }

        final String callback = response.optString("callback", "");

        if(api.equals("wordlist")){
            try{
                JSONObject response_json = new JSONObject(response.optString("result"));
                JSONArray data = response_json.getJSONArray("data");
                // An empty first row means the offline cache had nothing, so the user is warned;
                // the result is still passed to the page.
                if(data.isNull(0)){
                    Toast.makeText(context, context.getString(R.string.not_connected), Toast.LENGTH_LONG).show();
                }
            } catch (Exception e){
                Crashlytics.logException(e);

                e.printStackTrace();
            }
        }

        if(api.equals("check_version")){
            Message message = new Message();
            String params = response.optString("params");
            // The first 11 characters of params are skipped and the rest is split on dots. For
            // example "2.3.1" gives a main version of 2 * 1000 + 3 and a minor of 1, so that 2.10
            // counts as newer than 2.9.
            String[] curVersion = params.substring(11).split("\\.");
            double mainVersion = Integer.parseInt(curVersion[0]) * 1000 + Integer.parseInt(curVersion[1]);
            int small_curVersion = Integer.parseInt(curVersion[2]);
            try {
                JSONObject response_json = new JSONObject(response.optString("result"));
                JSONObject data = response_json.getJSONObject("data");
                String[] version = data.optString("version").split("\\.");
                double newVersion = Integer.parseInt(version[0]) * 1000 + Integer.parseInt(version[1]);

                int small_version = Integer.parseInt(version[2]);
                String link = data.optString("link");

                // Example: current 2.9.4 against server 2.10.0 gives 2009 < 2010, so message 1
                // with the link asks for an update. A result that cannot be parsed, such as an
                // offline reply, gives message 2.
                if(mainVersion < newVersion ){
                    message.what = 1;
                    message.obj = link;
                    ((SplashActivity)context).mHandler.sendMessage(message);
                } else if(mainVersion == newVersion && small_curVersion < small_version){

                    message.what = 1;
                    message.obj = link;
                    ((SplashActivity)context).mHandler.sendMessage(message);
                } else{

                    message.what = 2;

                    ((SplashActivity)context).mHandler.sendMessage(message);
                }
            } catch (Exception e){
                message.what = 2;
                Crashlytics.logException(e);

                ((SplashActivity)context).mHandler.sendMessage(message);
            }
        }

        // The env data is pushed before each result, so the page always knows the server type and
        // the installed revision.
        if (webView != null) {
            JSONObject result = new JSONObject();
            JSONObject data = new JSONObject();

            try {
                data.put("SERVER", isDebug ? "DEVELOPMENT" : "PRODUCTION");
                data.put("REVISION", versionName);
                result.put("result", true);
                result.put("data", data);

                webView.loadUrl("javascript:setData('env', " + result + ", '');");
            } catch (Exception e) {
                Crashlytics.logException(e);
            }

            if(api.equals("search")){
                webView.loadUrl("javascript:popquiz();");
            }

            // A logout clears every preference, including the token and user_id, and unbinds
            // Baidu. Both logout and an empty api run only the callback, after a delay of one
            // second.
            if (api.equals("logout") || api.isEmpty()) {
                if(api.equals("logout")){
                    SharedPreferences.Editor edt = pref.edit();
                    edt.clear();
                    edt.apply();
                    ((WXEntryActivity)context).unbindBaidu();
                }
                webView.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        // quote turns the callback into a JavaScript string literal, escaping
                        // quotes inside it.
                        webView.loadUrl("javascript:callback(" + JSONObject.quote(callback) + ");");
                    }
                }, 1000);
            } else {
                if (api.equals("auth/social")) {
                    String resultText = response.optString("result", "");
                    try {
                        JSONObject socialResult = new JSONObject(resultText);
                        // The result must hold a "data" object; otherwise setData is skipped and
                        // the error is only logged.
                        socialResult.getJSONObject("data");
                        webView.loadUrl("javascript:setData(" + JSONObject.quote(api) + ", " + socialResult.toString() + "," + JSONObject.quote(callback) + ");");
                    } catch (Exception e) {
                        Crashlytics.logException(e);

                        e.printStackTrace();
                    }

                } else {

                    // Without a callback, the page receives nothing beyond the env data.
                    if (!callback.isEmpty()) {
                        String resultText = response.optString("result", "");
                        try {
                            // U+2028 ends a line in JavaScript source, so it is replaced before
                            // the text is placed in a javascript: URL.
                            resultText = resultText.replace('\u2028', ' ');
                        } catch (Exception e) {
                            Crashlytics.logException(e);

                            e.printStackTrace();
                        }

                        if (api.equals("exam_review") && !response.isNull("exam_answers")) {
                            // The answers must arrive before setData, so the review page can use
                            // them when it renders.
                            webView.loadUrl("javascript:setAnswer(" + response.optJSONArray("exam_answers").toString() + ");");
                        }
                        if(api.equals("notification/list")){
                            Log.d(TAG, "!!!!!!!!!!!!!");
                            webView.loadUrl("javascript:setBadge('"+unreadCount+"');");
                        }

                        // The final delivery uses toScriptValue, so JSON results arrive as objects
                        // and other text arrives as a string.
                        webView.loadUrl("javascript:setData(" + JSONObject.quote(api) + ", " + toScriptValue(resultText) + "," + JSONObject.quote(callback) + ");");
                    }
                }
            }
        }
    }

    /**
     * Turns response text into a JavaScript literal. "{\"a\":1}" comes back as written, while
     * "error" becomes "\"error\"". A JSON string such as "\"x\"" is quoted whole, not unwrapped.
     * Empty text fails to parse and becomes "\"\"". Only the first value is read, so "1 abc" gives
     * "1".
     */
    private static String toScriptValue(String json) {
        try {
            Object value = new JSONTokener(json).nextValue();
            if (value != null && !(value instanceof String)) {
                return value.toString();
            }
        } catch (JSONException e) {
            // not a JSON document; passed on as a string
        }
        return JSONObject.quote(json);
    }

    /**
     * Joins lines with no separator, using the platform default charset (UTF-8 on Android). It
     * closes the stream once reading succeeds.
     */
    private static String convertInputStreamToString(InputStream inputStream) throws IOException{
        BufferedReader bufferedReader = new BufferedReader( new InputStreamReader(inputStream));
        String result = "", line = "";
        while((line = bufferedReader.readLine()) != null) {
            result += line;
        }
        inputStream.close();
        return result;
    }

    /**
     * Sends the push id to the server when there is a token and a pushUserId and the registered
     * flag is not set. The flag is set only when a reg_uuid reply comes back.
     */
    public void reg_UUID() {
        if (!pref.getString("token", "").isEmpty() && !pref.getString("pushUserId", "").isEmpty()) {
            if (!pref.getBoolean("reg_uuid2", false)) {
                JSONObject param = new JSONObject();

                try {
                    param.put("method", "POST");
                    param.put("api", "reg_uuid");

                    JSONObject params = new JSONObject();
                    params.put("uuid", pref.getString("pushUserId", ""));
                    // push_status defaults to true when it has never been stored.
                    params.put("status", pref.getBoolean("push_status", true));
                    params.put("device_type", "android");

                    // The params are stored as a string because send reads "params" as text and
                    // parses it for POST.
                    param.put("params", params.toString());

                    this.async(param);
                } catch (Exception e) {
                    Crashlytics.logException(e);

                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * The result of send moves from the background thread to the main thread. A null result means
     * an error was already reported.
     */
    private class asyncTask extends AsyncTask<JSONObject, Void, JSONObject> {

        @Override
        protected JSONObject doInBackground(JSONObject ...params) {
            return send(params[0]);
        }

        @Override
        protected void onPostExecute(JSONObject response) {
            if (response != null) {
                bindWebview(response);
            }
        }
    }

    /**
     * Its message is shown to the user as is, unlike other exceptions, which get generic text.
     */
    class APIException extends Exception {

        public APIException(String message) {
            super(message);
        }
    }

    /**
     * Returns false when there is no active network. Reading this state needs the
     * ACCESS_NETWORK_STATE permission.
     */
    boolean isConnected() {
        ConnectivityManager connMgr = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = connMgr.getActiveNetworkInfo();
        return (networkInfo != null && networkInfo.isConnected());
    }

    /**
     * Upload requests are never queued while offline; the user gets a toast instead.
     */
    public void asyncRecord(JSONObject req) {
        if (isConnected()) {
            new asyncRecordTask().execute(req);

        } else {
            Toast.makeText(context, context.getString(R.string.not_connected), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Uploads the file at the "mp3" path with PUT to temp_url from the upload-url response. The
     * upload's reply replaces "result", while remote_link and question_id stay for setRecord. Any
     * failure shows a dialog under the api name "recode" and returns null.
     */
    public JSONObject put(JSONObject req){
        try {

            JSONObject response_json = new JSONObject(req.optString("result"));
            String temp_url = response_json.optString("temp_url", "");

            String path = req.optString("mp3");

            HostnameVerifier hostnameVerifier = SSLSocketFactory.BROWSER_COMPATIBLE_HOSTNAME_VERIFIER;

            DefaultHttpClient client = new DefaultHttpClient();

            SchemeRegistry registry = new SchemeRegistry();
            SSLSocketFactory socketFactory = SSLSocketFactory.getSocketFactory();
            socketFactory.setHostnameVerifier((X509HostnameVerifier)hostnameVerifier);
            // Only https on port 443 is registered, so a temp_url with any other scheme fails and
            // is caught below.
            registry.register(new Scheme("https", socketFactory, 443));
            SingleClientConnManager mgr = new SingleClientConnManager(client.getParams(), registry);

            DefaultHttpClient httpclient = new DefaultHttpClient(mgr, client.getParams());

            HttpParams httpParameters = httpclient.getParams();

            httpParameters.setParameter(CoreProtocolPNames.PROTOCOL_VERSION, HttpVersion.HTTP_1_1);// 1.0|1.1
            httpParameters.setParameter(CoreProtocolPNames.USE_EXPECT_CONTINUE, true);
            HttpConnectionParams.setTcpNoDelay(httpParameters, true);

            HttpPut httpPut= new HttpPut(temp_url);
            httpPut.addHeader("Content-type", "audio/mpeg");
            File f = new File(path);
            FileEntity fileEntity = new FileEntity(f, "audio/mpeg");
            httpPut.setEntity(fileEntity);

            HttpResponse response = httpclient.execute(httpPut);

            InputStream inputStream = response.getEntity().getContent();
            String result = convertInputStreamToString(inputStream);
            req.put("result", result);


        } catch (Exception e) {
            Crashlytics.logException(e);

            showDialog("recode", "Network error! try again");

            req = null;
        }

        return req;
    }

    /**
     * Posts the file as form fields "file", "policy" and "signature" to uploadUrl. All three
     * values come from the upload-url response. Results and failures are handled as in put.
     */
    public JSONObject MultipartPost(JSONObject req){
        try {
            JSONObject response_json = new JSONObject(req.optString("result"));
            String uploadUrl = response_json.optString("uploadUrl", "");

            String path = req.optString("mp3");

            HostnameVerifier hostnameVerifier = SSLSocketFactory.BROWSER_COMPATIBLE_HOSTNAME_VERIFIER;

            DefaultHttpClient client = new DefaultHttpClient();

            SchemeRegistry registry = new SchemeRegistry();
            SSLSocketFactory socketFactory = SSLSocketFactory.getSocketFactory();
            socketFactory.setHostnameVerifier((X509HostnameVerifier)hostnameVerifier);
            registry.register(new Scheme("https", socketFactory, 443));
            SingleClientConnManager mgr = new SingleClientConnManager(client.getParams(), registry);

            DefaultHttpClient httpclient = new DefaultHttpClient(mgr, client.getParams());

            HttpPost httpPost= new HttpPost(uploadUrl);
            File f = new File(path);

            String signature = new JSONObject(req.optString("result")).optString("signature");
            String policy = new JSONObject(req.optString("result")).optString("policy");
            HttpEntity requestEntity = MultipartEntityBuilder.create()
                    .setMode(HttpMultipartMode.BROWSER_COMPATIBLE).addBinaryBody("file", f)
                    .addTextBody("policy", policy).addTextBody("signature", signature).build();

            httpPost.setEntity(requestEntity);

            HttpResponse httpResponse = httpclient.execute(httpPost);
            InputStream inputStream = httpResponse.getEntity().getContent();
            String result = convertInputStreamToString(inputStream);
            req.put("result", result);


        } catch (Exception e) {
            e.printStackTrace();
            Crashlytics.logException(e);

            showDialog("recode", "Network error! try again");

            req = null;
        }

        return req;
    }

    /**
     * Chooses the upload method by country code: "CN" uses MultipartPost, anything else uses put.
     * Text that is not JSON yields null and no dialog.
     */
    private class asyncRecordTask extends AsyncTask<JSONObject, Void, JSONObject> {

        @Override
        protected JSONObject doInBackground(JSONObject... params) {
            JSONObject result = null;
            try {
                JSONObject response_json = new JSONObject(params[0].optString("result"));
                String country_code = response_json.optString("country_code", "");
                if(!country_code.isEmpty() && country_code.equals("CN")){
                    result = MultipartPost(params[0]);
                } else{
                    result = put(params[0]);
                }

            } catch (JSONException e) {
                e.printStackTrace();
            }

            return result;
        }

        /**
         * Message 9 is sent even after a failed upload, so the host always leaves its upload
         * state.
         */
        @Override
        protected void onPostExecute(JSONObject response) {
            ((WXEntryActivity) context).mHandler.sendEmptyMessage(9);
            // Upload failed; the error dialog has already been shown
            if (response == null) {
                return;
            }
            // The page gets question_id and remote_link as answer_content; the upload's own reply
            // is not passed on.
            JSONObject result = new JSONObject();
            JSONObject data = new JSONObject();

            try {
                data.put("question_id", response.optString("question_id"));

                data.put("answer_content", response.optString("remote_link"));
                result.put("result", true);
                result.put("data", data);
            } catch (Exception e){
                Crashlytics.logException(e);

                e.printStackTrace();
            }
            webView.loadUrl("javascript:setRecord("+ result + ")");
        }
    }
}
