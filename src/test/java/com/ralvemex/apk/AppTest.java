/*
 * Base class for every test here. Before each test it serves HTTP on the host, port and path of
 * the app's update_json_url resource, and every request gets whatever JSON the test last handed to
 * start. start then builds MainActivity through Robolectric and waits on AppStart until a config
 * has been applied. This lets subclasses assert on the finished setup, and the server is stopped
 * after each test.
 */
package com.ralvemex.apk;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Bundle;
import android.webkit.WebView;

import com.ralvemex.apk.host.AppStart;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowWebView;

import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/** Serves a config in-process at update_json_url and starts MainActivity as the app starts. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {

    /**
     * Default startUrl written by config(), and so the first page the tests expect to be loaded.
     */
    static final String START = "https://site.test/home";

    private HttpServer server;
    /**
     * Written on the test thread and read on the server's handler thread, hence volatile.
     */
    private volatile String config = "";

    @Before
    public void serveConfig() throws Exception {
        URL url = new URL(RuntimeEnvironment.getApplication().getString(R.string.update_json_url));
        server = HttpServer.create(new InetSocketAddress(url.getHost(), url.getPort()), 0);
        server.createContext(url.getPath(), exchange -> {
            byte[] body = config.getBytes(StandardCharsets.UTF_8);
            // With HttpServer a length of -1 means the response has no body, while 0 would mean a
            // chunked body of unknown length. So an empty config goes out as a bare 200.
            exchange.sendResponseHeaders(200, body.length == 0 ? -1 : body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
    }

    @After
    public void stopServer() {
        // Delay 0 stops without waiting for exchanges still open, freeing the address for the next
        // test's server.
        server.stop(0);
    }

    /** The config's JSON from name-value pairs, with START as startUrl unless named. */
    static String config(String... pairs) {
        StringBuilder json = new StringBuilder("{\"startUrl\":\"" + START + "\"");
        for (int i = 0; i < pairs.length; i += 2) json.append(",\"").append(pairs[i]).append("\":").append(pairs[i + 1]);
        return json.append('}').toString();
    }

    ActivityController<MainActivity> start(String json, Bundle savedState) throws Exception {
        config = json;
        // Config_Result entries counted before the activity exists are passed to awaitConfig as
        // the baseline, so entries from earlier starts in the same test do not count as this one.
        int applied = ShadowLog.getLogsForTag("Config_Result").size();
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class);
        // A saved-state bundle brings the activity up as after recreation; null sets up a fresh
        // one.
        if (savedState == null) controller.setup(); else controller.setup(savedState);
        AppStart.awaitConfig(applied);
        return controller;
    }

    MainActivity start(String json) throws Exception {
        return start(json, null).get();
    }

    static WebView webView(Activity activity) {
        return activity.findViewById(R.id.webview);
    }

    static ShadowWebView web(Activity activity) {
        return shadowOf(webView(activity));
    }
}
