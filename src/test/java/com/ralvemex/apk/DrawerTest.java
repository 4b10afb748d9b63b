/*
 * Tests the navigation drawer built from the config's menuItems and footerItem, and the order in
 * which back closes the drawer, fullscreen video and page history. MENU is a three-entry menu also
 * used by the ads tests, and menuRow reads rows by position from the menu container. settle moves
 * the drawer's slide forward by hand, since each open or close that animates must finish before
 * its state is asserted.
 */
package com.ralvemex.apk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Typeface;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;

import org.junit.Test;

import java.time.Duration;

public class DrawerTest extends AppTest {

    /**
     * Rows follow this order, so index 0 is Home at START, 1 is News and 2 is Shop.
     */
    static final String MENU = "[{\"title\":\"Home\",\"url\":\"" + START + "\"},"
            + "{\"title\":\"News\",\"url\":\"https://site.test/news\"},"
            + "{\"title\":\"Shop\",\"url\":\"https://site.test/shop\"}]";

    static View menuRow(MainActivity main, int index) {
        return ((ViewGroup) main.findViewById(R.id.menu_items_container)).getChildAt(index);
    }

    /** Runs the drawer's slide to its end: the host draws no frames, which would advance it. */
    static void settle(DrawerLayout drawer) {
        // 50 steps of 16 ms give 800 ms of looper time. Each step calls computeScroll so the
        // drawer's scroller moves; a slower slide would need more steps.
        for (int i = 0; i < 50; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
            drawer.computeScroll();
        }
    }

    @Test
    public void menuRowsLoadTheirPageAndCloseTheDrawer() throws Exception {
        MainActivity main = start(config("menuItems", MENU));
        ViewGroup rows = main.findViewById(R.id.menu_items_container);
        assertEquals(3, rows.getChildCount());
        TextView news = (TextView) rows.getChildAt(1);
        assertEquals("News", news.getText().toString());
        // The row is checked for bold type as well as for its title.
        assertEquals(Typeface.BOLD, news.getTypeface().getStyle());

        DrawerLayout drawer = main.findViewById(R.id.drawer_layout);
        assertEquals(DrawerLayout.LOCK_MODE_UNLOCKED, drawer.getDrawerLockMode(GravityCompat.START));
        // Opened without animation so the drawer is fully open before the tap; the close that
        // follows the tap is animated, hence settle.
        drawer.openDrawer(GravityCompat.START, false);
        news.performClick();
        settle(drawer);
        assertEquals("https://site.test/news", web(main).getLastLoadedUrl());
        assertFalse(drawer.isDrawerOpen(GravityCompat.START));
    }

    @Test
    public void theShownPageIsNotReloadedAndHiddenMenuLocksTheDrawer() throws Exception {
        MainActivity main = start(config("menuItems", MENU));
        // The current page already equals the Home row's URL. The tap must then load nothing new:
        // the last load stays START and history keeps one entry.
        web(main).pushEntryToHistory(START);
        menuRow(main, 0).performClick();
        assertEquals(START, web(main).getLastLoadedUrl());
        assertEquals(1, webView(main).copyBackForwardList().getSize());

        // With showMenu false the drawer is locked closed, so it cannot be swiped open.
        main = start(config("menuItems", MENU, "showMenu", "false"));
        DrawerLayout drawer = main.findViewById(R.id.drawer_layout);
        assertEquals(DrawerLayout.LOCK_MODE_LOCKED_CLOSED, drawer.getDrawerLockMode(GravityCompat.START));
    }

    @Test
    public void footerLinkOpensOutside() throws Exception {
        MainActivity main = start(config("footerItem", "{\"title\":\"Privacy\",\"url\":\"https://site.test/privacy\"}"));
        TextView footer = main.findViewById(R.id.footer_item_text);
        assertEquals(View.VISIBLE, footer.getVisibility());
        assertEquals("Privacy", footer.getText().toString());
        // The footer opens its URL with ACTION_VIEW as a started activity rather than in the web
        // view.
        footer.performClick();
        Intent opened = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, opened.getAction());
        assertEquals("https://site.test/privacy", opened.getDataString());
    }

    @Test
    public void footerNeedsTitleAndUrl() throws Exception {
        // A footer with only a title, or only a URL, stays hidden.
        for (String footer : new String[]{"{\"title\":\"Privacy\"}", "{\"url\":\"https://site.test/p\"}"}) {
            MainActivity main = start(config("footerItem", footer));
            assertEquals(View.GONE, main.findViewById(R.id.footer_item_text).getVisibility());
        }
    }

    @Test
    public void backClosesDrawerThenFullscreenThenHistoryThenLeaves() throws Exception {
        MainActivity main = start(config("menuItems", MENU));
        DrawerLayout drawer = main.findViewById(R.id.drawer_layout);
        web(main).pushEntryToHistory(START);
        web(main).pushEntryToHistory("https://site.test/news");
        View video = new View(main);
        // A fullscreen custom view is up under an open drawer, with two history entries behind
        // them, so each back press below peels off one layer.
        web(main).getWebChromeClient().onShowCustomView(video, () -> { });
        drawer.openDrawer(GravityCompat.START, false);

        main.onBackPressed();
        settle(drawer);
        assertFalse(drawer.isDrawerOpen(GravityCompat.START));
        assertTrue(video.isAttachedToWindow());

        // The second back leaves fullscreen without going back in history.
        main.onBackPressed();
        assertFalse(video.isAttachedToWindow());
        assertEquals(0, web(main).getGoBackInvocations());

        // The third back steps back once and keeps the activity. After that one step no earlier
        // entry is left, so the fourth back finishes the activity.
        main.onBackPressed();
        assertEquals(1, web(main).getGoBackInvocations());
        assertFalse(main.isFinishing());

        main.onBackPressed();
        assertTrue(main.isFinishing());
    }
}
