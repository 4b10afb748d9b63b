/*
 * Drives MainActivity's start-up from the served config. It covers which page loads, the toast a
 * bad config raises, push setup, the title tap, forced updates that hand off to UpdateActivity,
 * restored state, and recovery after the renderer dies. Each test serves a body through
 * AppTest.start and then checks the web view's last loaded URL, the latest toast or the next
 * started activity.
 */
package com.ralvemex.apk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Bundle;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

public class ConfigTest extends AppTest {

    @Test
    public void startUrlOfTheConfigLoads() throws Exception {
        MainActivity main = start(config());
        assertEquals(START, web(main).getLastLoadedUrl());
        assertNull(ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aConfigThatCannotBeUsedSaysWhy() throws Exception {
        // Three ways a config fails: no body at all, valid JSON without startUrl, and JSON cut off
        // mid-value. Each gives its own toast and loads no page.
        String[][] cases = {
                {"", "Failed to load config."},
                {"{\"menuItems\":[]}", "startUrl missing in config."},
                {"{\"startUrl\":", "Invalid config."},
        };
        for (String[] c : cases) {
            MainActivity main = start(c[0]);
            assertEquals(c[1], ShadowToast.getTextOfLatestToast());
            assertNull(web(main).getLastLoadedUrl());
        }
    }

    @Test
    public void pushServiceIsSetUpWithTheAppId() throws Exception {
        MainActivity main = start(config());
        String appId = main.getString(R.string.onesignal_app_id);
        // Only asks that some entry under the push service's log tag contains the app id from
        // resources.
        assertTrue(ShadowLog.getLogsForTag("OneSignal").stream().anyMatch(l -> l.msg.contains(appId)));
    }

    @Test
    public void titleTapReloadsTheStartPage() throws Exception {
        MainActivity main = start(config());
        // Moves the page away from START so the tap below has something to reset.
        webView(main).loadUrl("https://site.test/other");
        main.findViewById(R.id.toolbar_title).performClick();
        assertEquals(START, web(main).getLastLoadedUrl());
    }

    @Test
    public void forcedUpdateShowsTheUpdateScreen() throws Exception {
        // All conditions hold here, so the update is forced: the flag is true, versionCode 2 is
        // newer than the app's own (1 is not, see the next test), and updateUrl is given. The
        // activity finishes without loading a page and starts UpdateActivity.
        MainActivity main = start(config("updateRequired", "true", "versionCode", "2",
                "updateUrl", "\"https://site.test/app.apk\"", "message", "\"Please update\""));
        assertTrue(main.isFinishing());
        assertNull(web(main).getLastLoadedUrl());
        Intent next = shadowOf(main).getNextStartedActivity();
        assertEquals(UpdateActivity.class.getName(), next.getComponent().getClassName());

        // The captured intent is handed to a real UpdateActivity to check what it carries: the
        // config's message, and a button that opens updateUrl in a browser.
        UpdateActivity update = Robolectric.buildActivity(UpdateActivity.class, next).setup().get();
        assertEquals("Please update", ((TextView) update.findViewById(R.id.update_message)).getText().toString());
        update.findViewById(R.id.update_button).performClick();
        Intent browser = shadowOf(update).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals("https://site.test/app.apk", browser.getDataString());
    }

    @Test
    public void updateIsForcedOnlyWhenRequiredNewerAndGiven() throws Exception {
        // Each case drops one condition: the flag is false, the version is not newer, or updateUrl
        // is missing. Any one of these keeps the normal start at START.
        String[] notForced = {
                config("updateRequired", "false", "versionCode", "2", "updateUrl", "\"https://site.test/a\""),
                config("updateRequired", "true", "versionCode", "1", "updateUrl", "\"https://site.test/a\""),
                config("updateRequired", "true", "versionCode", "2"),
        };
        for (String json : notForced) {
            MainActivity main = start(json);
            assertNull(shadowOf(main).getNextStartedActivity());
            assertEquals(START, web(main).getLastLoadedUrl());
        }
        // With no message field the update screen falls back to a text beginning "A new version".
        MainActivity main = start(config("updateRequired", "true", "versionCode", "2", "updateUrl", "\"https://site.test/a\""));
        UpdateActivity update = Robolectric.buildActivity(UpdateActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
        assertTrue(((TextView) update.findViewById(R.id.update_message)).getText().toString().startsWith("A new version"));
    }

    @Test
    public void aRestoredPageIsNotReplacedByTheStartPage() throws Exception {
        ActivityController<MainActivity> first = start(config(), null);
        // The pushed entry is the page being read when the state is saved.
        web(first.get()).pushEntryToHistory("https://site.test/reading");
        Bundle state = new Bundle();
        first.saveInstanceState(state);

        // The restored activity must show the saved page rather than START, even though the config
        // is served and applied again.
        MainActivity restored = start(config(), state).get();
        assertEquals("https://site.test/reading", web(restored).getLastLoadedUrl());
    }

    @Test
    public void rendererCrashRecreatesTheActivity() throws Exception {
        ActivityController<MainActivity> controller = start(config(), null);
        MainActivity main = controller.get();
        // The handler takes a null detail and returns true to claim the crash. Once the looper
        // runs, the controller holds a new activity instance.
        boolean handled = web(main).getWebViewClient().onRenderProcessGone(webView(main), null);
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertTrue(handled);
        assertNotEquals(main, controller.get());
    }
}
