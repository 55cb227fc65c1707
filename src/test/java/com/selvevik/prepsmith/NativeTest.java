/*
 * Checks the native calls the page can make through the bridge: sharing a code, playing media,
 * opening conversations, browsers, toasts, speech, the locale and phone number, sharing to WeChat,
 * SMS codes and push-notification clicks. Host lines such as sim, locale, wechat_installed,
 * foreground and background set up the device first. Output is read as intent URIs, return values,
 * toasts and JavaScript calls.
 */
package com.selvevik.prepsmith;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.content.Context;

import java.util.Collections;

import org.junit.Test;

public class NativeTest extends AppTest {
    @Test
    public void runNativeSharesTheCodePlaysMediaAndOpensConversations() throws Exception {
        // send_code becomes a chooser titled Send Link Code that wraps a SEND intent whose text is
        // the part after the bar.
        String out = run("runNative send_code|AMY123");
        assertTrue(out, out.contains("action=android.intent.action.CHOOSER;S.android.intent.extra.TITLE=Send%20Link%20Code;end"));
        assertTrue(out, out.contains("chooser of: intent:#Intent;action=android.intent.action.SEND;") && out.contains("S.android.intent.extra.TEXT=AMY123;"));
        // A video URL opens as a view intent typed video/mp4, while an audio URL is played inside
        // the app and reported as STARTED.
        assertEquals("intent: intent://localhost:8080/intro.mp4#Intent;scheme=http;type=video/mp4;end", run("runNative video|http://localhost:8080/intro.mp4"));
        assertEquals("play: http://localhost:8080/abate.mp3 STARTED", run("runNative audio|http://localhost:8080/abate.mp3"));
        assertEquals("intent: intent:#Intent;action=io.intercom.android.sdk.CONVERSATIONS;launchFlags=0x10000000;end", run("runNative intercom|"));
    }

    @Test
    public void browserToastAndSpeechHelpers() throws Exception {
        assertEquals("intent: intent://localhost:8080/help#Intent;scheme=http;end", run("openWindow http://localhost:8080/help"));
        assertEquals("intent: intent://localhost:8080/rc#Intent;scheme=http;end", run("openRC http://localhost:8080/rc"));
        // showToast first returns its text to the page, then shows it as a toast.
        assertEquals("return: Saved\ntoast: Saved", run("showToast Saved"));
        assertEquals("speak: abate", run("speech abate"));
    }

    @Test
    public void localeAnswersZhsZhtOrEn() throws Exception {
        assertEquals("return: en", run("getLocale"));
        // Chinese locales are told apart by region: zh_CN answers zhs and zh_TW answers zht. The
        // default answers en.
        assertEquals("return: zhs", run("locale zh_CN", "getLocale"));
        assertEquals("return: zht", run("locale zh_TW", "getLocale"));
    }

    @Test
    public void phoneNumberFromTheSimOrItsCountrysPrefix() throws Exception {
        // When the sim line carries a number, getPhoneNumber returns it as is. With - in its
        // place, the country's dialling prefix comes back, and an unknown country code gives null.
        assertEquals("return: +15550100001\nreturn: us", run("sim us +15550100001 310260000000001 310260", "getPhoneNumber", "getCountry"));
        assertEquals("return: +86", run("sim cn - 460001234567890 46000", "getPhoneNumber"));
        assertEquals("return: null", run("sim zz - 999991234 99999", "getPhoneNumber"));
        for (String country : new String[] {"bj +229", "bm +1441", "bt +975", "ro +40", "si +386", "ke +254", "gm +220", "kg +996",
                "kp +850", "kz +7", "pf +689", "gy +592", "dm +1767"}) {
            // substring(3) takes the prefix after the two-letter code and its space, so prefixes
            // of one to four digits are covered.
            assertEquals(country, "return: " + country.substring(3), run("sim " + country.substring(0, 2), "getPhoneNumber"));
        }
    }

    @Test
    public void shareWechatNeedsWechatInstalled() throws Exception {
        // Without wechat_installed the share only shows a toast. Once it is set, the share carries
        // the title, the text and a non-empty thumbnail.
        assertEquals("toast: You need install Wechat", run("shareWechat Prepsmith|Learn words"));
        String out = run("wechat_installed", "shareWechat Prepsmith|Learn words");
        assertTrue(out, out.startsWith("wechat: share \"Prepsmith\" \"Learn words\", thumbnail ") && !out.contains("thumbnail 0 bytes"));
    }

    @Test
    public void anSmsCodeReachesThePageOnceRequested() throws Exception {
        run(req("req_sms", "POST", "{\"phone_number\":\"+15550100001\"}", ""));
        // The code reaches the page only after req_sms has asked for one. From this message only
        // 4821 is taken; the seven-digit and two-digit numbers are left out.
        assertEquals("js: javascript:setData('sms_code', {\"result\":true,\"data\":\"4821\"}, '');", run("sms Call 1234567 with code 4821 or 99"));
    }

    @Test
    public void pushClickRequestsTheViewInFrontOrStartsTheMainScreenWithIt() throws Exception {
        signIn("amy@example.com", "amy-pass");
        // In the foreground, a push click sends the view's api request at once, with callback #/
        // plus the view.
        String out = run("foreground", "push_click {\"view\":\"homework\",\"api\":\"homework\"}");
        assertTrue(out, out.contains("js: javascript:setData(\"homework\", {\"result\":true,\"data\":{\"items\":[{\"title\":\"List 1 words\",\"due\":\"2026-12-20\"},{\"title\":\"SAT Practice 2\",\"due\":\"2026-12-23\"}]}},\"#\\/homework\");"));
        // In the background, it starts the main screen with api and view as URL-encoded string
        // extras, then the same data call follows with the view's query kept in the callback.
        out = run("background", "push_click {\"view\":\"notification?id=701\",\"api\":\"notification/list\"}");
        assertTrue(out, out.startsWith("intent: intent:#Intent;launchFlags=0x10000000;component=com.selvevik.prepsmith/.wxapi.WXEntryActivity;S.api=notification%2Flist;S.view=notification%3Fid%3D701;end"));
        assertTrue(out, out.contains("setData(\"notification\\/list\", {\"result\":true,\"data\":[{\"id\":701,") && out.endsWith(",\"#\\/notification?id=701\");"));
    }

    @Test
    public void aClickBeforeTheAppRunsOpensTheViewOnceThePageIsUp() throws Exception {
        // Finishing the main activity and clearing the task list makes the click arrive as if the
        // app were not running. The page loads first, then env and popquiz, and only then the
        // search data.
        host.main.get().finish();
        host.main = null;
        shadowOf((ActivityManager) host.app.getSystemService(Context.ACTIVITY_SERVICE)).setTasks(Collections.emptyList());
        String out = run("push_click {\"view\":\"search\",\"api\":\"search\"}");
        assertTrue(out, out.contains("load: http://localhost:8080/\njs: javascript:setData('env',") && out.endsWith("js: javascript:popquiz();\njs: javascript:setData(\"search\", \"\",\"#\\/search\");"));
    }
}
