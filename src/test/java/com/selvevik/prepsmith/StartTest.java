/*
 * Checks startup from the splash screen, so launchAtStart is off and each test calls host.launch
 * itself after arranging connectivity or a published version. It covers the main screen with its
 * JavaScript bridge, the update prompt for newer versions, a dropped push registration from the
 * splash, the main handler's progress and alert messages, and a DBManager round trip.
 */
package com.selvevik.prepsmith;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.Message;

import com.selvevik.prepsmith.wxapi.WXEntryActivity;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

public class StartTest extends AppTest {
    @Override
    protected boolean launchAtStart() {
        return false;
    }

    @Test
    public void offlineStartOpensTheMainScreenWithTheBridgeOnThePage() throws Exception {
        // Even offline, start goes on to WXEntryActivity. The page gets the bridge named Android,
        // JavaScript is enabled, the first URL is loaded and the static context points at the
        // activity.
        host.run("offline");
        String out = String.join("\n", host.launch());
        assertTrue(out, out.contains("component=com.selvevik.prepsmith/.wxapi.WXEntryActivity"));
        WXEntryActivity activity = host.activity();
        assertTrue(shadowOf(activity.webview).getJavascriptInterface("Android") instanceof JavaScriptInterface);
        assertEquals("http://localhost:8080/", host.urls().get(0));
        assertTrue(activity.webview.getSettings().getJavaScriptEnabled());
        assertEquals(activity, WXEntryActivity.context);
    }

    @Test
    public void newerVersionOffersTheUpdateWhoseButtonOpensTheLink() throws Exception {
        // A newer minor version and a newer patch version both bring up the update dialog and
        // leave host.main unset, because the main screen is not opened.
        for (String version : new String[] {"2.4.0", "2.3.4"}) {
            server.publishVersion(version);
            String out = String.join("\n", host.launch());
            assertTrue(out, out.contains("dialog: Prepsmith | A new version is available. | [Update, Later]"));
            assertNull(host.main);
        }
        // Pressing Update opens the download link as a view intent.
        assertEquals("[intent: intent://localhost:8080/download/prepsmith.apk#Intent;scheme=http;end]",
                host.run("press Update").toString());
    }

    @Test
    public void sameOrOlderVersionGoesOnToTheMainScreen() throws Exception {
        server.publishVersion("2.2.9");
        host.launch();
        assertNotNull(host.main);
        assertTrue(ShadowDialog.getShownDialogs().isEmpty());
    }

    @Test
    public void aPushRegistrationFailingFromTheSplashIsDropped() throws Exception {
        host.run("offline");
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).create().get();
        // From the splash while offline, API.send with a null second argument gives null for
        // reg_uuid instead of throwing.
        assertNull(new API(splash, null).send(new JSONObject().put("api", "reg_uuid").put("method", "POST").put("params", "{}")));
    }

    @Test
    public void handlerShowsAndHidesTheProgressAndAlertsTheText() throws Exception {
        host.launch();
        WXEntryActivity activity = host.activity();
        // Message 1 shows a progress dialog and message 2 hides it; settle runs the queued
        // messages and returns the output lines.
        activity.mHandler.sendEmptyMessage(1);
        host.settle();
        Dialog progress = ShadowDialog.getLatestDialog();
        assertTrue(progress.isShowing());
        activity.mHandler.sendEmptyMessage(2);
        host.settle();
        assertFalse(progress.isShowing());
        // Message 5 takes its text from obj and shows it in an alert with an empty title.
        activity.mHandler.sendMessage(Message.obtain(activity.mHandler, 5, "Server says no"));
        assertEquals("[dialog:  | Server says no | [OK]]", host.settle().toString());
    }

    @Test
    public void modelSavedThroughUpsertReadsBackThroughSelect() throws Exception {
        host.launch();
        JSONObject lists = new JSONObject().put("data", new JSONArray().put(new JSONObject().put("id", 9).put("test_type_id", 2).put("list", "L9")));
        // Rows upserted with first argument 5 are read back by selectDB with 5. Asking with 6
        // gives an empty data array.
        DBManager.upsertDB(5, "wordlist", lists, new JSONObject());
        JSONObject stored = DBManager.selectDB(5, "wordlist", new JSONObject());
        assertEquals(9, stored.getJSONArray("data").getJSONObject(0).getInt("id"));
        assertEquals("L9", stored.getJSONArray("data").getJSONObject(0).getString("list"));
        assertEquals(0, DBManager.selectDB(6, "wordlist", new JSONObject()).getJSONArray("data").length());
    }
}
