/*
 * Checks account flows end to end through the AppTest helpers signIn, run, req and pref, whose
 * output is the reported text of each step. It covers signing in and up, acting for a linked
 * child, resetting a password by texted code, logout and expired tokens, refusal and confirm
 * dialogs, QQ and WeChat sign-in, and offline refusal. Assertions read the output, the app's
 * preferences, its ActiveAndroid tables and the Intercom double.
 */
package com.selvevik.prepsmith;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.activeandroid.query.Select;
import com.selvevik.prepsmith.model.Followees;
import com.selvevik.prepsmith.model.Users;
import com.sun.net.httpserver.HttpServer;

import io.intercom.android.sdk.Intercom;

import java.net.InetSocketAddress;

import org.json.JSONObject;
import org.junit.Test;

public class AccountTest extends AppTest {
    @Test
    public void signInStoresTheUserRegistersItAndPostsThePushIdOnce() throws Exception {
        String out = signIn("amy@example.com", "amy-pass");
        // The signin reply reaches the page through setData. User id 1 then appears in preferences
        // and the Users table, and as external id 1001 in Intercom.
        assertTrue(out, out.contains("js: javascript:setData(\"signin\", {\"result\":true,\"data\":{\"id\":1,"));
        assertEquals(1, pref().getInt("user_id", 0));
        assertEquals("1001", pref().getString("external_id", ""));
        assertFalse(pref().getString("token", "").isEmpty());
        assertEquals(1, new Select().from(Users.class).where("id = ?", 1).count());
        assertEquals("1001", Intercom.client().getUserId());
        assertTrue(pref().getBoolean("bind_flag", false));
        assertFalse(pref().getString("pushUserId", "").isEmpty());
        // reg_uuid2 stays false through sign-in and becomes true only after the next API request,
        // wordlist here.
        assertFalse(pref().getBoolean("reg_uuid2", true));
        run(req("wordlist", "GET", "test_type_id=1", "#/w"));
        assertTrue(pref().getBoolean("reg_uuid2", false));
    }

    @Test
    public void signUpThenUpdateTheProfile() throws Exception {
        // Both requests run in one call; the second checks that the profile update came back with
        // the new city.
        String out = run(req("signup", "POST", "{\"email\":\"new@example.com\",\"password\":\"pw\",\"first_name\":\"Nia\"}", "#/home"),
                req("users/update", "POST", "{\"city\":\"Oslo\"}", "#/profile"));
        assertTrue(out, out.contains("\"id\":5,\"email\":\"new@example.com\""));
        assertTrue(out, out.contains("\"city\":\"Oslo\""));
        assertEquals(5, pref().getInt("user_id", 0));
    }

    @Test
    public void parentLinksAChildAndActsForItByToken() throws Exception {
        signIn("pat@example.com", "pat-pass");
        // Before the link, the child whose token is token-li is already known as id 2.
        assertEquals(2, Followees.FindByToken("token-li"));
        run(req("link/confirm", "POST", "{\"code\":\"AMY123\"}", "#/children"));
        // After confirming AMY123, SelectAll(3) holds two entries.
        assertEquals(2, Followees.SelectAll(3).size());
        // A signin reply for user 9 with one followee leaves SelectAll(9) with exactly that one.
        DBManager.upsertDB(0, "signin", new JSONObject("{\"data\":{\"id\":9,\"user_type\":5,\"followees\":[{\"id\":10,\"exam_dates\":[],\"last_exam\":[]}]}}"), null);
        assertEquals(1, Followees.SelectAll(9).size());
        // select_child takes the token as its params. The next request then runs for child 2,
        // whose exam session 105 comes back.
        String out = run(req("select_child", "", "token-li", "#/child"), req("exam_sessions", "GET", "test_type_id=1", "#/exams"));
        assertTrue(out, out.contains("setData('select_child',{\"result\":true,\"data\":\"\",\"message\":\"20\"},\"#\\/child\")"));
        assertEquals(2, pref().getInt("follow_id", 0));
        assertTrue(out, out.contains("\"id\":105,\"user_id\":2"));
    }

    @Test
    public void resetPasswordWithTheTextedCode() throws Exception {
        String out = run(req("req_sms", "POST", "{\"phone_number\":\"+15550100004\"}", ""), "server_sms");
        // Pulls the six digits the page received through setData('sms_code', ...) after server_sms
        // delivered the server's text as an SMS.
        String code = out.replaceAll("(?s).*sms_code', \\{\"result\":true,\"data\":\"(\\d{6})\".*", "$1");
        run(req("reset_password", "POST", "{\"phone_number\":\"+15550100004\",\"code\":\"" + code + "\",\"password\":\"pw2\"}", "#/home"));
        assertEquals(4, pref().getInt("user_id", 0));
        // The new password then signs in user 4.
        assertTrue(signIn("sam@example.com", "pw2").contains("\"id\":4"));
    }

    @Test
    public void logoutAndNeedloginClearTheUserUnbindPushAndRunTheCallback() throws Exception {
        signIn("amy@example.com", "amy-pass");
        // Logout runs the callback route, clears user_id and unbinds push.
        assertTrue(run(req("logout", "GET", "", "#/bye")).endsWith("js: javascript:callback(\"#\\/bye\");"));
        assertEquals(0, pref().getInt("user_id", 0));
        assertFalse(pref().getBoolean("bind_flag", true));
        signIn("amy@example.com", "amy-pass");
        // An expired token makes the next request send the page to #/login and removes the token.
        pref().edit().putString("token", "expired").apply();
        assertTrue(run(req("homework", "GET", "", "#/hw")).endsWith("js: javascript:callback(\"#\\/login\");"));
        assertFalse(pref().contains("token"));
    }

    @Test
    public void refusalShowsTheServersMessageOrNetworkPoolWithoutOne() throws Exception {
        assertTrue(signIn("amy@example.com", "nope").contains("dialog:  | Wrong email or password | [OK]"));
        // The stub server is replaced by a bare server on port 8080 that answers every request
        // with {"result":false}, exactly 16 bytes. That is a refusal with no message, which the
        // app reports as a poor network.
        server.stop();
        HttpServer bare = HttpServer.create(new InetSocketAddress("localhost", 8080), 0);
        bare.createContext("/", exchange -> {
            exchange.sendResponseHeaders(200, 16);
            exchange.getResponseBody().write("{\"result\":false}".getBytes());
            exchange.close();
        });
        bare.start();
        try {
            assertTrue(signIn("amy@example.com", "amy-pass").contains("dialog:  | The network is poor. Please try again. | [OK]"));
        } finally {
            bare.stop(0);
        }
    }

    @Test
    public void confirmAnswersEachButtonAndAnEmptyApiRunsTheCallback() throws Exception {
        String ask = req("confirm", "", "title=Sure?&message=Leave now&other_button=Yes&cancel_button=No", "#/c");
        assertTrue(run(ask).contains("dialog: Sure? | Leave now | [Yes, No]"));
        // Yes, the other button, replies with result true; No, the cancel button, replies with
        // false.
        assertEquals("js: javascript:setData(\"confirm\",{result: true},\"#\\/c\");", run("press Yes"));
        run(ask);
        assertEquals("js: javascript:setData(\"confirm\",{result: false},\"#\\/c\");", run("press No"));
        // An empty api name only produces the callback call.
        assertEquals("js: javascript:callback(\"#\\/back\");", run(req("", "", "", "#/back")));
    }

    @Test
    public void qqAndWechatSignIn() throws Exception {
        // qq_user sets who the QQ double signs in, and the qq bridge call then signs in as user 1.
        String out = run("qq_user qq-amy", "qq");
        assertTrue(out, out.contains("setData(\"auth\\/social\", {\"result\":true,\"data\":{\"id\":1,"));
        // WeChat is absent until wechat_installed adds its package, so the first call only toasts.
        assertEquals("toast: You need install Wechat", run("wechat"));
        assertEquals("wechat: sign-in request, scope snsapi_userinfo", run("wechat_installed", "wechat"));
        // wechat_reply delivers the auth code to the running main screen, leading to auth/social
        // and user 5.
        out = run("wechat_reply wx-code-li");
        assertTrue(out, out.contains("setData(\"auth\\/social\", {\"result\":true,\"data\":{\"id\":5,\"first_name\":\"wechat user\""));
        assertEquals(5, pref().getInt("user_id", 0));
    }

    @Test
    public void accountCallsOfflineToastAndSendNothing() throws Exception {
        // Offline, the sign-in request yields only the toast, and no token is stored.
        assertEquals("toast: No internet connection. Please connect and try again.",
                run("offline", req("signin", "POST", "{\"email\":\"amy@example.com\",\"password\":\"amy-pass\"}", "#/home")));
        assertFalse(pref().contains("token"));
    }
}
