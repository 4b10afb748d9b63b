/*
 * Runs MainActivity as on a TV by declaring the leanback feature, then checks two things. The
 * toolbar, banner and drawer are put away, and D-pad keys move a TvCursorOverlay over the web
 * view. The overlay is found as the last child of the content view, and press sends a down and up
 * pair through dispatchKeyEvent. After each press the tests read the cursor's position and
 * visibility, or the web view's scroll and touch events.
 */
package com.ralvemex.apk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.pm.PackageManager;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

public class TvTest extends AppTest {

    @Before
    public void onTv() {
        // JUnit runs this after AppTest's own @Before, and in any case before the test body calls
        // start, so the activity is built already seeing the feature.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .setSystemFeature(PackageManager.FEATURE_LEANBACK, true);
    }

    static TvCursorOverlay cursor(MainActivity main) {
        ViewGroup content = main.findViewById(android.R.id.content);
        // Relies on the overlay being the last view added to the content view.
        return (TvCursorOverlay) content.getChildAt(content.getChildCount() - 1);
    }

    /** A key pressed and let go; a repeat count above 0 is a key held down. */
    static void press(MainActivity main, int keyCode, int repeat) {
        // The repeat count goes on the down event only; the up always carries 0.
        main.dispatchKeyEvent(new KeyEvent(0, 0, KeyEvent.ACTION_DOWN, keyCode, repeat));
        main.dispatchKeyEvent(new KeyEvent(0, 0, KeyEvent.ACTION_UP, keyCode, 0));
    }

    @Test
    public void tvHidesTheChromeAndTheDpadDrivesACursor() throws Exception {
        MainActivity main = start(config("bannerEnabled", "true", "menuItems", DrawerTest.MENU));
        assertEquals(View.GONE, main.findViewById(R.id.toolbar).getVisibility());
        assertEquals(View.GONE, main.findViewById(R.id.banner_ads).getVisibility());
        DrawerLayout drawer = main.findViewById(R.id.drawer_layout);
        assertEquals(DrawerLayout.LOCK_MODE_LOCKED_CLOSED, drawer.getDrawerLockMode(GravityCompat.START));

        TvCursorOverlay cursor = cursor(main);
        // Positions are read only after this first press, so the steps below are measured from
        // wherever it leaves the cursor.
        press(main, KeyEvent.KEYCODE_DPAD_DOWN, 0);
        float x = cursor.getCursorX(), y = cursor.getCursorY();
        // One step is 14 dp in pixels, for example 28 px at density 2.
        int step = Math.round(14 * main.getResources().getDisplayMetrics().density);
        press(main, KeyEvent.KEYCODE_DPAD_RIGHT, 0);
        assertEquals(x + step, cursor.getCursorX(), 0.01);
        // A press with repeat 3 takes the cursor from x + step to x + 3 steps, two steps in one
        // press. So a held key moves faster than single presses: 56 px at density 2.
        press(main, KeyEvent.KEYCODE_DPAD_RIGHT, 3);
        assertEquals(x + 3 * step, cursor.getCursorX(), 0.01);

        List<MotionEvent> touches = new ArrayList<>();
        webView(main).setOnTouchListener((v, e) -> touches.add(MotionEvent.obtain(e)));
        // Center taps the web view with a down and then an up touch at the cursor. The coordinates
        // are the view's own: the cursor's screen position minus the view's top-left on screen.
        press(main, KeyEvent.KEYCODE_DPAD_CENTER, 0);
        int[] at = new int[2];
        webView(main).getLocationOnScreen(at);
        assertEquals(2, touches.size());
        assertEquals(MotionEvent.ACTION_DOWN, touches.get(0).getAction());
        assertEquals(MotionEvent.ACTION_UP, touches.get(1).getAction());
        assertEquals(x + 3 * step - at[0], touches.get(1).getX(), 0.01);
        assertEquals(y - at[1], touches.get(1).getY(), 0.01);
    }

    @Test
    public void cursorStaysInsideTheWebViewAndScrollsAtTheEdge() throws Exception {
        MainActivity main = start(config());
        TvCursorOverlay cursor = cursor(main);
        int[] at = new int[2];
        webView(main).getLocationOnScreen(at);
        for (int i = 0; i < 100; i++) press(main, KeyEvent.KEYCODE_DPAD_LEFT, 1);
        // After 100 held presses left, the cursor's centre rests one radius inside the web view's
        // left edge, so the dot never leaves the view.
        assertEquals(at[0] + cursor.getRadiusPx(), cursor.getCursorX(), 0.01);
        for (int i = 0; i < 100; i++) press(main, KeyEvent.KEYCODE_DPAD_DOWN, 1);
        assertEquals(at[1] + webView(main).getHeight() - cursor.getRadiusPx(), cursor.getCursorY(), 0.01);
        int scrollY = webView(main).getScrollY();
        // At the bottom limit a further press scrolls the page by 32 dp instead of moving the
        // cursor, for example 64 px at density 2.
        press(main, KeyEvent.KEYCODE_DPAD_DOWN, 0);
        assertEquals(scrollY + Math.round(32 * main.getResources().getDisplayMetrics().density), webView(main).getScrollY());
    }

    @Test
    public void cursorToggleAndHideAfterIdle() throws Exception {
        MainActivity main = start(config());
        TvCursorOverlay cursor = cursor(main);
        // The presses come 3000 ms apart, and 3000 ms after the second the cursor still shows,
        // then 600 ms later it is gone. So each key restarts the hide timer, which fires between
        // 3000 and 3600 ms of quiet.
        press(main, KeyEvent.KEYCODE_DPAD_UP, 0);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3000));
        press(main, KeyEvent.KEYCODE_DPAD_UP, 0);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3000));
        assertTrue(cursor.isCursorVisible());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        assertFalse(cursor.isCursorVisible());

        // Menu shows the cursor and play/pause hides it again, without any D-pad move.
        press(main, KeyEvent.KEYCODE_MENU, 0);
        assertTrue(cursor.isCursorVisible());
        press(main, KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE, 0);
        assertFalse(cursor.isCursorVisible());

        web(main).pushEntryToHistory(START);
        web(main).pushEntryToHistory("https://site.test/news");
        // On a TV, back still steps back in page history.
        press(main, KeyEvent.KEYCODE_BACK, 0);
        assertEquals(1, web(main).getGoBackInvocations());
    }
}
