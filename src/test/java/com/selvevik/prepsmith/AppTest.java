/*
 * Base class for the app's tests. Before each test it starts a fresh server replacement and wraps
 * it in a Host, and it launches the app unless a subclass overrides launchAtStart. After each test
 * it stops that server. Subclasses drive the app with script lines through run, build page
 * requests with req, and assert on the output lines that come back.
 */
package com.selvevik.prepsmith;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;

import stubserver.AppServer;

/** The app started from its launcher against the server replacement, played through the Host. */
@RunWith(AppRunner.class)
public abstract class AppTest {
    protected AppServer server;
    protected Host host;

    @Before
    public void start() throws Exception {
        server = Host.startServer();
        host = new Host(server);
        if (launchAtStart()) {
            host.launch();
        }
    }

    @After
    public void stop() {
        server.stop();
    }

    /**
     * StartTest returns false here so that it can set up connectivity or a published version
     * before it calls host.launch itself.
     */
    protected boolean launchAtStart() {
        return true;
    }

    /** Runs the lines and gives all that came back, a line each. */
    protected String run(String... lines) throws Exception {
        List<String> out = new ArrayList<String>();
        for (String line : lines) {
            out.addAll(host.run(line));
        }
        return String.join("\n", out);
    }

    /** The page's request, as "req {...}". */
    protected static String req(String api, String method, String params, String callback) throws Exception {
        // params goes in as an already serialized JSON string, not as an object; for example,
        // signIn passes the email and password object as text.
        return "req " + new JSONObject().put("api", api).put("method", method).put("params", params).put("callback", callback);
    }

    protected String signIn(String email, String password) throws Exception {
        return run(req("signin", "POST", new JSONObject().put("email", email).put("password", password).toString(), "#/home"));
    }

    protected SharedPreferences pref() {
        return host.app.getSharedPreferences(host.app.getString(R.string.app_name), Context.MODE_MULTI_PROCESS);
    }
}
