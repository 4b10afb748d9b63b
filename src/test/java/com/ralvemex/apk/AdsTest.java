/*
 * Checks the banner and the interstitial as MainActivity sets them up from the served config. Each
 * test starts the activity with a config from AppTest and then reads three things: the banner
 * container, the ad view's log, and the web view's last loaded URL. Refresh state is seen only
 * through the latest message under the ad view's log tag, so every assertion depends on the order
 * of the calls before it.
 */
package com.ralvemex.apk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

import com.ralvemex.apk.Ads.Applovin;

import org.junit.Test;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

import java.time.Duration;
import java.util.List;

public class AdsTest extends AppTest {

    /**
     * Returns the newest message under the ad view's tag. With no entry logged yet the index would
     * be -1 and the call throws.
     */
    static String lastAdViewLog() {
        List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag("MaxAdView");
        return logs.get(logs.size() - 1).msg;
    }

    @Test
    public void bannerShowsOnceAnAdLoads() throws Exception {
        MainActivity main = start(config("bannerEnabled", "true"));
        ViewGroup banner = main.findViewById(R.id.banner_ads);
        assertEquals(View.VISIBLE, banner.getVisibility());
        // The container holds the shared static adView itself as its first child.
        assertSame(Applovin.adView, banner.getChildAt(0));

        // A second start in the same test builds a fresh activity against the new config, so
        // nothing carries over from the enabled case.
        main = start(config("bannerEnabled", "false"));
        banner = main.findViewById(R.id.banner_ads);
        assertEquals(View.GONE, banner.getVisibility());
        assertEquals(0, banner.getChildCount());
    }

    @Test
    public void bannerRefreshPausesWhileScrollingAndPaused() throws Exception {
        ActivityController<MainActivity> controller = start(config(), null);
        webView(controller.get()).scrollTo(0, 200);
        // Scrolling stops refresh at once. Refresh comes back only after the page has stayed still
        // for a while: 650 ms after the second scroll it is still stopped, and by 750 ms it has
        // started. The restart delay therefore lies between those two times and is counted from
        // the latest scroll.
        assertEquals("auto-refresh stopped", lastAdViewLog());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(650));
        webView(controller.get()).scrollTo(0, 400);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(650));
        assertEquals("auto-refresh stopped", lastAdViewLog());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        assertEquals("auto-refresh started", lastAdViewLog());

        // Pausing the activity stops refresh and resuming starts it again, each change logged at
        // once.
        controller.pause();
        assertEquals("auto-refresh stopped", lastAdViewLog());
        controller.resume();
        assertEquals("auto-refresh started", lastAdViewLog());
    }

    @Test
    public void everyThirdMenuTapShowsTheInterstitialFirst() throws Exception {
        MainActivity main = start(config("menuItems", DrawerTest.MENU, "interstitialEnabled", "true",
                "interstitialClickThreshold", "3"));
        // With a threshold of 3, taps one and two load their page at once. Tap three leaves the
        // URL at START until the main looper runs, and only then is the shop page loaded. Tap four
        // loads at once again, so the count starts over after each third tap.
        DrawerTest.menuRow(main, 1).performClick();
        assertEquals("https://site.test/news", web(main).getLastLoadedUrl());
        DrawerTest.menuRow(main, 0).performClick();
        assertEquals(START, web(main).getLastLoadedUrl());

        DrawerTest.menuRow(main, 2).performClick();
        assertEquals(START, web(main).getLastLoadedUrl());
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("https://site.test/shop", web(main).getLastLoadedUrl());

        DrawerTest.menuRow(main, 1).performClick();
        assertEquals("https://site.test/news", web(main).getLastLoadedUrl());
    }
}
