package com.ralvemex.apk.host;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import com.ralvemex.apk.MainActivity;
import com.ralvemex.apk.R;
import com.ralvemex.apk.UpdateActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

/**
 * The start, standing in for the Android host: Robolectric launches MainActivity as Android would,
 * this waits until the config from update_json_url is applied and prints what the screen shows.
 * Run by the README's start command, with the config server of stubs/config up; not a test.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {

    /** Runs the main looper until handleServerConfig has run more than {@code appliedBefore} times. */
    public static void awaitConfig(int appliedBefore) throws InterruptedException {
        for (int i = 0; i < 2000; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (ShadowLog.getLogsForTag("Config_Result").size() > appliedBefore) return;
            Thread.sleep(10);
        }
        throw new AssertionError("the config was not applied");
    }

    @Test
    public void start() throws Exception {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        awaitConfig(0);
        Intent next = shadowOf(main).getNextStartedActivity();
        if (next != null && next.getComponent() != null
                && next.getComponent().getClassName().equals(UpdateActivity.class.getName())) {
            UpdateActivity update = Robolectric.buildActivity(UpdateActivity.class, next).setup().get();
            System.out.println("update screen: " + text(update.findViewById(R.id.update_message)));
            return;
        }
        WebView webView = main.findViewById(R.id.webview);
        System.out.println("page:   " + shadowOf(webView).getLastLoadedUrl());
        System.out.println("title:  " + text(main.findViewById(R.id.toolbar_title)));
        ViewGroup menu = main.findViewById(R.id.menu_items_container);
        StringBuilder items = new StringBuilder();
        for (int i = 0; i < menu.getChildCount(); i++) items.append(i == 0 ? "" : " | ").append(text(menu.getChildAt(i)));
        System.out.println("menu:   " + items);
        TextView footer = main.findViewById(R.id.footer_item_text);
        System.out.println("footer: " + (footer.getVisibility() == View.VISIBLE ? footer.getText() : "(none)"));
        boolean banner = main.findViewById(R.id.banner_ads).getVisibility() == View.VISIBLE;
        System.out.println("banner: " + (banner ? "shown" : "hidden"));
        System.out.println("toast:  " + ShadowToast.getTextOfLatestToast());
    }

    private static CharSequence text(View view) {
        return ((TextView) view).getText();
    }
}
