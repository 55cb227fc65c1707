/*
 * Drives the app inside Robolectric the way a scripted user and device would. The constructor
 * routes AsyncTask work to a counted single-thread pool and hooks media players. launch starts
 * SplashActivity, and report builds WXEntryActivity into main when the app first starts it. run
 * sends one script line either to a device event or, by reflection, to the JavaScriptInterface
 * registered as Android. Every step ends in settle, which waits for queued tasks, advances the
 * main looper and collects new output through report. The *Seen fields are cursors into growing
 * records, so each step reports only what is new.
 */
package com.selvevik.prepsmith;

import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.provider.Telephony;
import android.telephony.TelephonyManager;
import android.widget.Button;

import com.android.internal.telephony.GsmAlphabet;
import com.baidu.android.pushservice.PushConstants;
import com.selvevik.prepsmith.wxapi.WXEntryActivity;
import com.tencent.mm.sdk.openapi.BaseReq;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.SendAuth;
import com.tencent.mm.sdk.openapi.SendMessageToWX;
import com.tencent.mm.sdk.openapi.WXAPIFactory;
import com.tencent.tauth.Tencent;

import io.intercom.android.sdk.Intercom;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.shadows.ShadowToast;

import stubserver.AppServer;

/**
 * The Android host of the start and the tests: it launches the app from its launcher, plays the
 * page through the bridge the app registered on its WebView and the device through host events,
 * and after each step waits for the app's AsyncTasks and reports what came back.
 */
public class Host {
    public final Application app = RuntimeEnvironment.getApplication();
    public final AppServer server;
    /**
     * Null until report sees the first started intent for WXEntryActivity. activity(), urls() and
     * call all dereference it, so bridge calls need the main screen to have been started first.
     */
    public ActivityController<WXEntryActivity> main;
    // The app's AsyncTasks handed to the pool and not yet run to their end (an AsyncTask has posted
    // its result by then): exact, where the pool's own task counts are approximate.
    private final AtomicInteger tasksPending = new AtomicInteger();
    /**
     * One worker and an unbounded queue run the app's AsyncTasks one at a time, in submission
     * order, off the main looper. execute and afterExecute bracket each task, so tasksPending
     * counts exactly the tasks not yet finished.
     */
    private final ThreadPoolExecutor tasks = new ThreadPoolExecutor(1, 1, 0, TimeUnit.SECONDS, new LinkedBlockingQueue<Runnable>()) {
        @Override
        public void execute(Runnable task) {
            tasksPending.incrementAndGet();
            super.execute(task);
        }

        @Override
        protected void afterExecute(Runnable task, Throwable thrown) {
            // afterExecute runs on the worker after the task returns, whether or not it threw, so
            // the count always drops back.
            tasksPending.decrementAndGet();
        }
    };
    private final ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
    /**
     * Captured at construction so the online event can restore the same network object that
     * offline cleared.
     */
    private final NetworkInfo network = connectivity.getActiveNetworkInfo();
    /**
     * Filled by the create listener set in the constructor; report walks it with playersSeen.
     */
    private final List<ShadowMediaPlayer> players = new ArrayList<ShadowMediaPlayer>();
    /**
     * Counts of items already reported from each growing record. report only advances them, except
     * urlsSeen, which is reset when the main screen is first built.
     */
    private int urlsSeen, toastsSeen, dialogsSeen, playersSeen, outboxSeen, spokenSeen;
    /**
     * Keys of server.uploads already reported, so each upload is printed once.
     */
    private final Set<String> uploadsSeen = new HashSet<String>();
    /**
     * The last WeChat request reported, compared by identity with WXAPIFactory.lastRequest.
     */
    private BaseReq wechatSeen;

    /** The server replacement, on the port of base_url. */
    public static AppServer startServer() throws Exception {
        // The port comes from the app's base_url resource, so the app's requests reach this server
        // without any change to its configuration. The seed and keystore properties are passed as
        // null when unset.
        return new AppServer(android.net.Uri.parse(RuntimeEnvironment.getApplication().getString(R.string.base_url)).getPort(),
                System.getProperty("stub.seed"), System.getProperty("stub.keystore"));
    }

    public Host(AppServer server) {
        this.server = server;
        // From here on every AsyncTask the app executes goes to the counted pool, which settle
        // waits on.
        ShadowPausedAsyncTask.overrideExecutor(tasks);
        // Every media source reports a 1000 ms duration and no preparation delay, so prepareAsync
        // completes as soon as the looper is idled.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
        // Static state in the WeChat and QQ doubles is cleared so a previous Host's request or
        // signed-in user does not carry over. The default locale is reset as well, because the
        // locale event changes it for the whole JVM.
        WXAPIFactory.lastRequest = null;
        Tencent.signInAs(null);
        Locale.setDefault(Locale.US);
    }

    /** Starts the app from its launcher activity, as a tap on its icon does. */
    public List<String> launch() {
        // setup takes the activity through create, start, resume and visible. settle then runs the
        // version check and reports either the update dialog or the start of the main screen.
        Robolectric.buildActivity(SplashActivity.class).setup();
        return settle();
    }

    public WXEntryActivity activity() {
        return main.get();
    }

    public List<String> urls() {
        // The cast expects the WebView's shadow to be RecordingWebView, whose list holds every URL
        // loaded so far, javascript: calls included.
        return ((RecordingWebView) Shadow.extract(activity().webview)).urls;
    }

    /** Runs one line: a bridge call ("req {...}", "getLocale", "runNative send_code|AMY123") or a host event. */
    public List<String> run(String line) throws Exception {
        // Splits at the first space only, so the argument may itself contain spaces, as in req
        // {...}. With no space the argument is empty.
        String[] words = line.trim().split(" ", 2);
        String arg = words.length > 1 ? words[1] : "";
        List<String> out = new ArrayList<String>();
        TelephonyManager phone = (TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE);
        switch (words[0]) {
            case "offline":
                shadowOf(connectivity).setActiveNetworkInfo(null);
                break;
            case "online":
                shadowOf(connectivity).setActiveNetworkInfo(network);
                break;
            case "sms":
                receiveSms(arg);
                break;
            case "server_sms":
                // Takes the newest entry in the server's outbox and delivers the text after its
                // first ": " as an SMS, so a code the server sent can return to the app. For an
                // entry "A: code 123456" the SMS body is "code 123456". The outbox must hold at
                // least one entry.
                String sent = server.outbox.get(server.outbox.size() - 1);
                receiveSms(sent.substring(sent.indexOf(": ") + 2));
                break;
            case "push_click":
                // Imitates the push service delivering a notification click to the app, with arg
                // as the custom content.
                app.sendBroadcast(new Intent(PushConstants.ACTION_RECEIVE).setPackage(app.getPackageName())
                        .putExtra(PushConstants.EXTRA_METHOD, PushConstants.METHOD_NOTIFICATION_CLICKED)
                        .putExtra(PushConstants.EXTRA_TITLE, "Prepsmith").putExtra(PushConstants.EXTRA_CUSTOM_CONTENT, arg));
                break;
            case "foreground":
            case "background":
                // Sets the running-task list that the app can read to tell whether it is in front.
                inFront(words[0].equals("foreground"));
                break;
            case "wechat_installed":
                PackageInfo wechat = new PackageInfo();
                wechat.packageName = WXAPIFactory.WECHAT_PACKAGE;
                shadowOf(app.getPackageManager()).installPackage(wechat);
                break;
            case "wechat_reply":
                // Delivers arg as an auth code to the existing main screen; onNewIntent hands the
                // intent to api.handleIntent.
                main.newIntent(new Intent(app, WXEntryActivity.class).putExtra(IWXAPI.EXTRA_AUTH_CODE, arg));
                break;
            case "qq_user":
                Tencent.signInAs(arg);
                break;
            case "sim": // country line1-number subscriber-id operator; "-" for none
                // Padding with three "-" fills any missing fields. "US" becomes "US - - -", giving
                // country US and a null number, subscriber and operator. Padding beyond four
                // fields is ignored.
                String[] sim = (arg + " - - -").split(" ");
                shadowOf(phone).setSimCountryIso(sim[0]);
                shadowOf(phone).setLine1Number(sim[1].equals("-") ? null : sim[1]);
                shadowOf(phone).setSubscriberId(sim[2].equals("-") ? null : sim[2]);
                shadowOf(phone).setSimOperator(sim[3].equals("-") ? null : sim[3]);
                break;
            case "locale":
                // Accepts underscores, so zh_CN becomes the tag zh-CN.
                Locale.setDefault(Locale.forLanguageTag(arg.replace('_', '-')));
                break;
            case "unread":
                Intercom.client().setUnreadConversationCount(Integer.parseInt(arg));
                break;
            case "mic": // the microphone hears arg while a recording runs
                // Appends arg to the most recently modified answer* file in the cache directory,
                // which is where record creates its temp file. Sorting newest first puts that file
                // at index 0.
                File[] recordings = app.getCacheDir().listFiles((dir, name) -> name.startsWith("answer"));
                java.util.Arrays.sort(recordings, (a, b) -> Long.compare(b.lastModified(), a.lastModified()));
                try (FileOutputStream file = new FileOutputStream(recordings[0], true)) {
                    file.write(arg.getBytes(StandardCharsets.UTF_8));
                }
                break;
            case "press":
                press(arg);
                break;
            default:
                // Anything that is not a host event is taken as a bridge method name.
                out.addAll(call(words[0], arg));
        }
        // Every line, whether event or call, ends by settling, so the output it causes is reported
        // with that line.
        out.addAll(settle());
        return out;
    }

    private List<String> call(String name, String arg) throws Exception {
        // Fetches the object the activity registered under the name Android and invokes its
        // methods directly, as the page's script would.
        JavaScriptInterface bridge = (JavaScriptInterface) shadowOf(activity().webview).getJavascriptInterface("Android");
        for (Method method : JavaScriptInterface.class.getMethods()) {
            if (method.getName().equals(name)) {
                // Splits on | into at most as many pieces as the method has parameters, so the
                // last parameter keeps any further | characters. "send_code|AMY123" against two
                // parameters gives send_code and AMY123. Every argument is passed as a String, and
                // fewer pieces than parameters makes invoke throw.
                String[] args = method.getParameterCount() == 0 ? new String[0] : arg.split("\\|", method.getParameterCount());
                Object value = method.invoke(bridge, (Object[]) args);
                // Void methods add nothing; any other method adds its value as text, null
                // included.
                return method.getReturnType() == void.class ? Collections.<String>emptyList() : Collections.singletonList("return: " + value);
            }
        }
        throw new IllegalArgumentException("no such bridge call or host event: " + name);
    }

    /** Whether the main screen is the task in front, or the launcher is. */
    private void inFront(boolean main) {
        ActivityManager.RunningTaskInfo task = new ActivityManager.RunningTaskInfo();
        // Either the main screen's component or a launcher home component is reported as the top
        // activity of the only running task.
        task.topActivity = main ? new ComponentName(app, WXEntryActivity.class) : new ComponentName("com.android.launcher", "com.android.launcher.Home");
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setTasks(Collections.singletonList(task));
    }

    /** An incoming SMS, as the radio delivers it: one 3GPP SMS-DELIVER PDU in 7-bit text. */
    private void receiveSms(String text) throws Exception {
        ByteArrayOutputStream pdu = new ByteArrayOutputStream();
        // The fixed bytes go out unchanged ahead of the packed text. stringToGsm7BitPacked's
        // result begins with the septet count, which serves as the PDU's user data length.
        pdu.write(new byte[] {0x00, 0x04, 0x04, (byte) 0x81, 0x21, 0x43, 0x00, 0x00, 0x62, 0x21, 0x61, 0x00, 0x00, 0x00, 0x00});
        pdu.write(GsmAlphabet.stringToGsm7BitPacked(text));
        // Sent as the radio's SMS received action in 3gpp format, so getMessagesFromIntent in a
        // receiver registered for it can parse the PDU.
        app.sendBroadcast(new Intent(Telephony.Sms.Intents.SMS_RECEIVED_ACTION)
                .putExtra("pdus", new Object[] {pdu.toByteArray()}).putExtra("format", "3gpp"));
    }

    private void press(String label) {
        List<Dialog> dialogs = ShadowDialog.getShownDialogs();
        // Searches from the most recently shown dialog backwards. Among alert dialogs still
        // showing, it clicks the first positive, negative or neutral button whose text equals
        // label. A label that matches nothing throws, which fails the script line.
        for (int i = dialogs.size() - 1; i >= 0; i--) {
            if (dialogs.get(i).isShowing() && dialogs.get(i) instanceof AlertDialog) {
                for (int which : new int[] {Dialog.BUTTON_POSITIVE, Dialog.BUTTON_NEGATIVE, Dialog.BUTTON_NEUTRAL}) {
                    Button button = ((AlertDialog) dialogs.get(i)).getButton(which);
                    if (button != null && button.getText().toString().equals(label)) {
                        button.performClick();
                        return;
                    }
                }
            }
        }
        throw new IllegalStateException("no dialog button " + label);
    }

    /** Waits for the app's AsyncTasks and the main thread, then reports what came back. */
    public List<String> settle() {
        List<String> out = new ArrayList<String>();
        // One 60-second budget covers waiting on tasks across all rounds. Once it has passed, the
        // rounds stop waiting but still idle and report.
        long deadline = System.currentTimeMillis() + 60000;
        // At least 2 rounds always run and at most 20. After the second, rounds continue only
        // while tasks are pending or the main looper is not idle. Round 0 idles without advancing
        // the clock, and later rounds advance it by 1100 ms. A message posted with a 1000 ms delay
        // therefore runs in round 1.
        for (int round = 0; round < 2 || round < 20 && !(tasksDone() && shadowOf(Looper.getMainLooper()).isIdle()); round++) {
            // Busy-waits rather than idling the looper, so a task's background work has ended
            // before the posts it made are run.
            while (!tasksDone() && System.currentTimeMillis() < deadline) {
                Thread.yield();
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(round == 0 ? 0 : 1100));
            report(out);
        }
        return out;
    }

    private boolean tasksDone() {
        return tasksPending.get() == 0;
    }

    private void report(List<String> out) {
        Intent intent;
        // Drains, in order, every activity start the app requested since the last report.
        while ((intent = shadowOf(app).getNextStartedActivity()) != null) {
            out.add("intent: " + intent.toUri(Intent.URI_INTENT_SCHEME));
            // For a chooser, the wrapped intent is printed as well.
            if (Intent.ACTION_CHOOSER.equals(intent.getAction())) {
                out.add("  chooser of: " + ((Intent) intent.getParcelableExtra(Intent.EXTRA_INTENT)).toUri(Intent.URI_INTENT_SCHEME));
            }
            if (intent.getComponent() != null && intent.getComponent().getClassName().equals(WXEntryActivity.class.getName())) {
                // The first start of WXEntryActivity builds the activity with that intent; later
                // starts go to the same instance through newIntent.
                if (main == null) {
                    main = Robolectric.buildActivity(WXEntryActivity.class, intent).setup();
                    // urlsSeen restarts for the new WebView. The screen is put in front before the
                    // page-finished callback, which is what runs openView in the activity. The
                    // shadow WebView never finishes a load by itself, so the callback is invoked
                    // here with the first loaded URL.
                    urlsSeen = 0;
                    inFront(true);
                    // the page has loaded
                    shadowOf(activity().webview).getWebViewClient().onPageFinished(activity().webview, urls().get(0));
                } else {
                    main.newIntent(intent);
                }
            }
        }
        for (; main != null && urlsSeen < urls().size(); urlsSeen++) {
            // Each new URL is labelled js: for javascript: calls and load: for everything else.
            out.add((urls().get(urlsSeen).startsWith("javascript:") ? "js: " : "load: ") + urls().get(urlsSeen));
        }
        // Only the latest toast's text is available. If several toasts appear in one round, each
        // of their lines shows that latest text.
        for (; toastsSeen < ShadowToast.shownToastCount(); toastsSeen++) {
            out.add("toast: " + ShadowToast.getTextOfLatestToast());
        }
        List<Dialog> dialogs = ShadowDialog.getShownDialogs();
        for (; dialogsSeen < dialogs.size(); dialogsSeen++) {
            Dialog dialog = dialogs.get(dialogsSeen);
            // Progress dialogs are skipped. For alerts, only the visible positive and negative
            // buttons are listed, in that order; neutral buttons are not.
            if (dialog instanceof AlertDialog && !(dialog instanceof ProgressDialog)) {
                AlertDialog alert = (AlertDialog) dialog;
                List<String> buttons = new ArrayList<String>();
                for (int which : new int[] {Dialog.BUTTON_POSITIVE, Dialog.BUTTON_NEGATIVE}) {
                    if (alert.getButton(which) != null && alert.getButton(which).getVisibility() == android.view.View.VISIBLE) {
                        buttons.add(alert.getButton(which).getText().toString());
                    }
                }
                out.add("dialog: " + shadowOf(alert).getTitle() + " | " + shadowOf(alert).getMessage() + " | " + buttons);
            }
        }
        for (; playersSeen < players.size(); playersSeen++) {
            // currentFile is read at report time, so the line names the file current then.
            out.add("play: " + activity().currentFile + " " + players.get(playersSeen).getState());
        }
        if (main != null) {
            // Spoken text is read only once the main screen exists, since ttsEngine belongs to it.
            List<String> spoken = ((ShadowTextToSpeech) Shadow.extract(activity().ttsEngine)).getSpokenTextList();
            for (; spokenSeen < spoken.size(); spokenSeen++) {
                out.add("speak: " + spoken.get(spokenSeen));
            }
        }
        // Each new request object, compared by reference, is reported once. Anything that is not a
        // sign-in request is treated as a share.
        if (WXAPIFactory.lastRequest != wechatSeen) {
            wechatSeen = WXAPIFactory.lastRequest;
            if (wechatSeen instanceof SendAuth.Req) {
                out.add("wechat: sign-in request, scope " + ((SendAuth.Req) wechatSeen).scope);
            } else {
                SendMessageToWX.Req share = (SendMessageToWX.Req) wechatSeen;
                // Prints the thumbnail's size only, not its bytes.
                out.add("wechat: share \"" + share.message.title + "\" \"" + share.message.description + "\", thumbnail "
                        + share.message.thumbData.length + " bytes");
            }
        }
        for (; outboxSeen < server.outbox.size(); outboxSeen++) {
            out.add("server sms: " + server.outbox.get(outboxSeen));
        }
        for (Map.Entry<String, byte[]> upload : server.uploads.entrySet()) {
            if (uploadsSeen.add(upload.getKey())) {
                out.add("server upload: " + upload.getKey() + " (" + upload.getValue().length + " bytes)");
            }
        }
    }
}
