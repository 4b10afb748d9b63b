/*
 * Exercises the clients MainActivity puts on its web view: ad request blocking, outside links and
 * pop-up windows, downloads, file picking, location prompts, fullscreen video and pull to refresh.
 * Tests call the WebViewClient, WebChromeClient and DownloadListener directly through
 * ShadowWebView, passing the same objects the platform would. They then check started intents,
 * toasts, shadow services and the answers given to callbacks. request builds a minimal GET, and
 * intercept sends it as a non-main-frame load through shouldInterceptRequest.
 */
package com.ralvemex.apk;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.DownloadManager;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class WebTest extends AppTest {

    /**
     * Only the URL and the main-frame flag vary; the rest is a plain GET with no gesture, redirect
     * or headers.
     */
    static WebResourceRequest request(String url, boolean mainFrame) {
        return new WebResourceRequest() {
            @Override public Uri getUrl() { return Uri.parse(url); }
            @Override public boolean isForMainFrame() { return mainFrame; }
            @Override public boolean isRedirect() { return false; }
            @Override public boolean hasGesture() { return false; }
            @Override public String getMethod() { return "GET"; }
            @Override public Map<String, String> getRequestHeaders() { return Map.of(); }
        };
    }

    static WebResourceResponse intercept(MainActivity main, String url) {
        // Null means the request goes through. A response means it was blocked and that response
        // is served instead.
        return web(main).getWebViewClient().shouldInterceptRequest(webView(main), request(url, false));
    }

    @Test
    public void adRequestsGetAnEmptyResponse() throws Exception {
        MainActivity main = start(config());
        // A blocked script gets an empty body typed as JavaScript; the read returning -1 shows the
        // body is empty. A same-site script passes.
        WebResourceResponse blocked = intercept(main, "https://cdn.taboola.com/libtrc/loader.js");
        assertEquals("application/javascript", blocked.getMimeType());
        assertEquals(-1, blocked.getData().read());
        assertNull(intercept(main, "https://site.test/app.js"));
    }

    @Test
    public void adBlockingRules() throws Exception {
        // adsAllow maps hosts to a flag for whether ads are let through on their pages; both true
        // and false are given here.
        MainActivity main = start(config("adsAllow", "{\"friend.test\":true,\"foe.test\":false}"));
        // Blocked either by listed host, also under a subdomain, or by an /ads/ or /banners/ path
        // on any host.
        String[] blocked = {
                "https://taboola.com/x.css", "https://a.b.popads.net/p.png",
                "https://pagead2.googlesyndication.com/pagead/js", "https://cdn.other.test/ads/banner.gif",
                "https://site.test/banners/top.jpg",
        };
        // The response type follows the URL's extension, and a URL without one, the /pagead/js
        // case, gets text/plain.
        String[] mimes = {"text/css", "image/png", "text/plain", "image/gif", "image/jpeg"};
        for (int i = 0; i < blocked.length; i++) assertEquals(blocked[i], mimes[i], intercept(main, blocked[i]).getMimeType());
        // Passing here: a plain script elsewhere, a host that merely ends in a listed name with no
        // dot before it, an /ads/ path on the challenges host, and a cdn-cgi path even on a listed
        // host.
        String[] passed = {
                "https://cdn.other.test/lib.js", "https://notpopads.net/x.js", "https://challenges.cloudflare.com/ads/t.js",
                "https://taboola.com/cdn-cgi/x.js",
        };
        for (String url : passed) assertNull(url, intercept(main, url));
        WebViewClient client = web(main).getWebViewClient();
        // A main-frame load is not intercepted even when its host is listed.
        assertNull(client.shouldInterceptRequest(webView(main), request("https://taboola.com/", true)));

        client.onPageStarted(webView(main), "https://www.foe.test/", null);
        assertNotNull(intercept(main, "https://taboola.com/x.js"));
        client.onPageStarted(webView(main), "https://www.friend.test/", null);
        assertNull(intercept(main, "https://taboola.com/x.js"));
    }

    @Test
    public void linksStayOpenOutsideOrAreBlocked() throws Exception {
        MainActivity main = start(config());
        WebViewClient client = web(main).getWebViewClient();
        // An ordinary https link is left to the web view (false).
        assertFalse(client.shouldOverrideUrlLoading(webView(main), request("https://site.test/a", true)));
        assertTrue(client.shouldOverrideUrlLoading(webView(main), "intent://scan/#Intent;scheme=zxing;package=com.app;end"));
        Intent opened = shadowOf(main).getNextStartedActivity();
        assertEquals("zxing://scan/", opened.getDataString());
        assertEquals("com.app", opened.getPackage());
        // tel: is claimed, yet no activity is started for it.
        assertTrue(client.shouldOverrideUrlLoading(webView(main), "tel:123"));
        assertNull(shadowOf(main).getNextStartedActivity());

        // With no store app, market:// falls back to the web store page.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        Intent store = new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=com.app"));
        // With checkActivities on, starting an intent that no activity resolves fails. Registering
        // only the https store intent is what makes market: take the fallback.
        shadowOf(main.getPackageManager()).addResolveInfoForIntent(store, new ResolveInfo());
        assertTrue(client.shouldOverrideUrlLoading(webView(main), "market://details?id=com.app"));
        assertEquals(store.getData(), shadowOf(main).getNextStartedActivity().getData());
    }

    static WebView popUp(MainActivity main) {
        // The transport is bound to the main web view and sent in a message, as the platform does.
        // onCreateWindow must return true and place the new WebView in the transport.
        WebView.WebViewTransport transport = webView(main).new WebViewTransport();
        Message message = Message.obtain(new Handler(Looper.getMainLooper()), 0, transport);
        assertTrue(web(main).getWebChromeClient().onCreateWindow(webView(main), false, true, message));
        return transport.getWebView();
    }

    @Test
    public void popUpsOpenOnlyOnAllowedPages() throws Exception {
        MainActivity main = start(config("adsAllow", "{\"site.test\":true}"));
        WebView popUp = popUp(main);
        // On an allowed page the pop-up's first navigation is claimed; once the looper runs, that
        // URL is loaded in the main web view.
        assertTrue(shadowOf(popUp).getWebViewClient().shouldOverrideUrlLoading(popUp, "https://site.test/window"));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("https://site.test/window", web(main).getLastLoadedUrl());

        // Now the page is other.test, which adsAllow does not list. The pop-up's navigation is
        // still claimed but never loaded, so the last load stays site.test/window.
        web(main).getWebViewClient().onPageStarted(webView(main), "https://other.test/", null);
        popUp = popUp(main);
        assertTrue(shadowOf(popUp).getWebViewClient().shouldOverrideUrlLoading(popUp, "https://ads.test/pop"));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("https://site.test/window", web(main).getLastLoadedUrl());
    }

    @Test
    public void downloadsStartWithoutStoragePermissionOnRecentAndroid() throws Exception {
        MainActivity main = start(config());
        String url = "https://site.test/files/get?id=7";
        // The cookie for this URL is expected among the download's request headers, together with
        // the user agent.
        CookieManager.getInstance().setCookie(url, "session=abc");
        // The title comes from the Content-Disposition filename, report.pdf, rather than from the
        // URL.
        web(main).getDownloadListener().onDownloadStart(url, "agent/1", "attachment; filename=\"report.pdf\"", "application/pdf", 10);
        // No storage permission is asked before the download is queued with DownloadManager.
        assertNull(shadowOf(main).getLastRequestedPermission());
        ShadowDownloadManager downloads = shadowOf((DownloadManager) main.getSystemService(Activity.DOWNLOAD_SERVICE));
        assertEquals(1, downloads.getRequestCount());
        var request = shadowOf(downloads.getRequest(0));
        assertEquals("report.pdf", request.getTitle().toString());
        assertEquals(url, request.getUri().toString());
        assertTrue(request.getRequestHeaders().toString().contains("session=abc"));
        assertTrue(request.getRequestHeaders().toString().contains("agent/1"));
        assertEquals("Downloading File", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aPickedFileReachesThePage() throws Exception {
        MainActivity main = start(config());
        List<Uri[]> answers = new ArrayList<>();
        // Parameters for picking one image; createIntent gives the picker intent the activity
        // launches for a result.
        WebChromeClient.FileChooserParams params = new WebChromeClient.FileChooserParams() {
            @Override public int getMode() { return MODE_OPEN; }
            @Override public String[] getAcceptTypes() { return new String[]{"image/*"}; }
            @Override public boolean isCaptureEnabled() { return false; }
            @Override public CharSequence getTitle() { return null; }
            @Override public String getFilenameHint() { return null; }
            @Override public Intent createIntent() { return new Intent(Intent.ACTION_GET_CONTENT).setType("image/*"); }
        };
        WebChromeClient chrome = web(main).getWebChromeClient();
        assertTrue(chrome.onShowFileChooser(webView(main), answers::add, params));
        var chooser = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_GET_CONTENT, chooser.intent.getAction());
        Uri picked = Uri.parse("content://files/photo.jpg");
        // RESULT_OK with data answers the page with a one-element array holding that URI.
        shadowOf(main).receiveResult(chooser.intent, Activity.RESULT_OK, new Intent().setData(picked));
        assertArrayEquals(new Uri[]{picked}, answers.get(0));

        // Of two requests in a row only one stays pending. Answers gains one null before any
        // result arrives, and the cancelled chooser answers the other with null, three answers in
        // all.
        chrome.onShowFileChooser(webView(main), answers::add, params);
        chrome.onShowFileChooser(webView(main), answers::add, params);
        assertNull(answers.get(1));
        shadowOf(main).receiveResult(shadowOf(main).getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);
        assertEquals(3, answers.size());
        assertNull(answers.get(2));
    }

    @Test
    public void thePageGetsTheLocationAnswerTheUserGave() throws Exception {
        MainActivity main = start(config());
        List<String> answers = new ArrayList<>();
        WebChromeClient chrome = web(main).getWebChromeClient();
        for (int result : new int[]{PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_DENIED}) {
            // Each prompt requests fine location. The grant result is passed back for the page's
            // origin with allow matching it and retain always false.
            chrome.onGeolocationPermissionsShowPrompt("https://site.test", (origin, allow, retain) -> answers.add(origin + " " + allow + " " + retain));
            var asked = shadowOf(main).getLastRequestedPermission();
            assertEquals(Manifest.permission.ACCESS_FINE_LOCATION, asked.requestedPermissions[0]);
            main.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, new int[]{result});
        }
        assertEquals(List.of("https://site.test true false", "https://site.test false false"), answers);

        // Once the permission is already held, the prompt is answered at once with no request.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        chrome.onGeolocationPermissionsShowPrompt("https://site.test", (origin, allow, retain) -> answers.add("at once " + allow));
        assertEquals("at once true", answers.get(2));
    }

    @Test
    public void fullscreenVideoFillsTheScreen() throws Exception {
        MainActivity main = start(config());
        WebChromeClient chrome = web(main).getWebChromeClient();
        View video = new View(main);
        List<String> hidden = new ArrayList<>();
        // The custom view goes into a container that fills both ways, and the web view is hidden
        // while it shows.
        chrome.onShowCustomView(video, () -> hidden.add("video"));
        assertTrue(video.isAttachedToWindow());
        assertEquals(ViewGroup.LayoutParams.MATCH_PARENT, ((View) video.getParent()).getLayoutParams().width);
        assertEquals(ViewGroup.LayoutParams.MATCH_PARENT, ((View) video.getParent()).getLayoutParams().height);
        assertEquals(View.GONE, webView(main).getVisibility());

        // A second view while one is showing is refused. Its own callback runs at once and the
        // first view stays attached.
        chrome.onShowCustomView(new View(main), () -> hidden.add("second"));
        assertEquals(List.of("second"), hidden);

        // Hiding removes the first view, shows the web view again and only then calls the first
        // view's callback.
        chrome.onHideCustomView();
        assertFalse(video.isAttachedToWindow());
        assertEquals(View.VISIBLE, webView(main).getVisibility());
        assertEquals(List.of("second", "video"), hidden);
    }

    @Test
    public void pullToRefreshReloadsAtTheTopOnly() throws Exception {
        MainActivity main = start(config());
        SwipeRefreshLayout swipe = main.findViewById(R.id.swipeRefresh);
        // The swipe layout is enabled only while the page is scrolled to the top; at 300 it is
        // disabled, and back at 0 it is enabled.
        webView(main).scrollTo(0, 300);
        assertFalse(swipe.isEnabled());
        webView(main).scrollTo(0, 0);
        assertTrue(swipe.isEnabled());

        // The host runs no view animation to its end, which is where a swipe calls the listener.
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        // Puts the spinner in the state a swipe would leave, so the refresh can be checked to end.
        swipe.setRefreshing(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(swipe)).onRefresh();
        assertEquals(1, web(main).getReloadInvocations());
        // A finished page load stops the refresh spinner.
        web(main).getWebViewClient().onPageFinished(webView(main), START);
        assertFalse(swipe.isRefreshing());
    }
}
