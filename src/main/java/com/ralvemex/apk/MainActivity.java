/*
 * Hosts one WebView whose start page, side menu, footer link, ad settings, forced-update rule and
 * ad allowlist come from a JSON config. The config is fetched on a background thread at startup
 * and applied on the UI thread. Page navigation and sub-resource loading pass through
 * AdBlockWebViewClient, which sends non-web schemes to other apps and answers requests to listed
 * ad hosts or ad-like paths with empty bodies, unless the current page's base domain is
 * allowlisted. AppChromeClient handles file pickers, location prompts, fullscreen video and
 * popups, parking callbacks in fields that onActivityResult and onRequestPermissionsResult later
 * complete. On TV devices the toolbar and drawer are locked away, and a D-pad-driven on-screen
 * cursor replaces touch.
 */
package com.ralvemex.apk;

import android.app.DownloadManager;
import android.app.UiModeManager;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.GeolocationPermissions;
import android.webkit.RenderProcessGoneDetail;
import android.webkit.URLUtil;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.applovin.mediation.MaxAd;
import com.applovin.mediation.MaxAdListener;
import com.applovin.mediation.MaxAdViewAdListener;
import com.applovin.mediation.MaxError;
import com.applovin.mediation.ads.MaxInterstitialAd;
import com.onesignal.OneSignal;
import com.ralvemex.apk.Ads.AdsUnit;
import com.ralvemex.apk.Ads.Applovin;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;

public class MainActivity extends AppCompatActivity {

    private WebView webView;
    private ActionBarDrawerToggle drawerToggle;
    private DrawerLayout drawerLayout;
    private LinearLayout menuItemsContainer;

    private LinearLayout bannerAds;
    private boolean isBannerLoaded = false;

    /**
     * Counts menu taps since the last shown interstitial; it is reset only when an ad is actually
     * shown, so while no ad is ready every tap at or past the threshold tries again.
     */
    private int menuClickCounter = 0;
    /**
     * Taps needed before an interstitial is attempted; the config replaces this value, with 3 when
     * the key is absent, so 5 holds only until the config is parsed.
     */
    private int interstitialClickThreshold = 5;
    private boolean interstitialEnabled = false;
    private MaxInterstitialAd interstitialAd;
    /**
     * Menu URL deferred while the interstitial is on screen; it is loaded when the ad is hidden or
     * fails to display.
     */
    private String urlToLoadAfterAd = "";
    /**
     * Consecutive interstitial load failures, used for the backoff delay and cleared on a
     * successful load.
     */
    private int interstitialRetryAttempt;

    /**
     * Lowercased hostnames from the raw block list; filled once in onCreate before the WebView
     * client is set, and only read afterwards.
     */
    private final Set<String> adServers = new HashSet<>();

    private SwipeRefreshLayout swipeRefreshLayout;
    private int currentVersionCode;
    /**
     * Pending file-chooser callback from the page; it is answered once, either by onActivityResult
     * or with null when a newer chooser replaces it.
     */
    private ValueCallback<Uri[]> mUploadMessage;
    /**
     * Download waiting for the storage permission answer; only the most recent request is kept.
     */
    private Runnable pendingDownload;
    private static final int FILE_CHOOSER_REQUEST_CODE = 101;

    private static final int LOCATION_PERMISSION_REQUEST_CODE = 102;
    /**
     * Location prompt held while the system permission dialog is open; it is completed in
     * onRequestPermissionsResult.
     */
    private GeolocationPermissions.Callback mGeolocationCallback;
    private String mGeolocationOrigin;

    private ViewGroup mFullscreenContainer;
    /**
     * Non-null exactly while a fullscreen custom view is shown, which onShowCustomView,
     * onHideCustomView and onBackPressed all check.
     */
    private View mCustomView;
    private WebChromeClient.CustomViewCallback mCustomViewCallback;
    /**
     * Orientation requested before fullscreen, restored when fullscreen ends.
     */
    private int mOriginalOrientation;

    /**
     * Set once the page has been chosen, either by restoring saved state or by the first config
     * apply, so the config never replaces a page already chosen.
     */
    private boolean initialUrlAppliedFromServer = false;

    // TV support
    private boolean isTv = false;
    private TvCursorOverlay tvCursor;
    /**
     * Pixel distances for the TV cursor, computed from dp in onCreate; they stay 0 on non-TV
     * devices, where they are unused.
     */
    private int moveStepBase, moveStepFast, edgeScrollThreshold, edgeScrollAmount;

    // ---- Anti-ads allowlist & host tracking ----
    private String firstPartyBase = "";
    /**
     * Base domain of the page now loading in the main frame; written on the UI thread in
     * onPageStarted and read from the request-interception thread, hence volatile.
     */
    private volatile String currentMainBase = "";
    /**
     * Base domains whose pages may show ads: for these pages neither request blocking nor popup
     * suppression applies. It is rebuilt on each config apply and read from the interception
     * thread, so it is synchronized.
     */
    private final Set<String> adsAllowSet = Collections.synchronizedSet(new HashSet<>());

    // Banner AdView auto-refresh resume after scroll
    private final Handler scrollHandler = new Handler();
    /**
     * Restarts banner auto-refresh; it is posted with a delay after each scroll event, so it runs
     * only once scrolling has been quiet for that long.
     */
    private final Runnable resumeBannerRefresh = () -> {
        if (!isTv && Applovin.adView != null) {
            try { Applovin.adView.startAutoRefresh(); } catch (Exception ignored) {}
        }
    };

    // TV cursor auto-hide
    private final Handler tvUi = new Handler();
    /**
     * Hides the TV cursor; scheduleTvHide re-posts it after each navigation key, so it fires only
     * after a stretch with no input.
     */
    private final Runnable tvHideCursor = () -> { if (tvCursor != null) tvCursor.setCursorVisible(false); };

    /**
     * Home page from the config; it is empty until the config arrives, so a title tap does nothing
     * before then.
     */
    private String startUrl = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        // Toolbar & Drawer
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) getSupportActionBar().setDisplayShowTitleEnabled(false);
        drawerLayout = findViewById(R.id.drawer_layout);
        // The toggle wires the toolbar hamburger to the drawer, and syncState matches the icon to
        // the drawer's current open state.
        drawerToggle = new ActionBarDrawerToggle(this, drawerLayout, toolbar, R.string.navigation_drawer_open, R.string.navigation_drawer_close);
        drawerLayout.addDrawerListener(drawerToggle);
        drawerToggle.syncState();
        menuItemsContainer = findViewById(R.id.menu_items_container);

        TextView toolbarTitle = findViewById(R.id.toolbar_title);
        // Tapping the title returns to the configured home page.
        toolbarTitle.setOnClickListener(v -> {
            if (startUrl != null && !startUrl.isEmpty()) webView.loadUrl(startUrl);
        });

        // TV detection: hide toolbar & lock drawer
        isTv = detectTv(this);
        // On TV the drawer is locked closed here, and handleServerConfig locks it again, since its
        // menu branch requires a non-TV device.
        if (isTv) {
            toolbar.setVisibility(View.GONE);
            drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
        }

        try {
            // The installed versionCode is compared with the config's versionCode to decide on a
            // forced update; 1 is used if the own package can't be found.
            currentVersionCode = getPackageManager().getPackageInfo(getPackageName(), 0).versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            currentVersionCode = 1;
        }

        initOneSignal();

        // Views are looked up after setContentView; the WebView must exist before the settings,
        // clients and listeners below are attached to it.
        webView = findViewById(R.id.webview);
        swipeRefreshLayout = findViewById(R.id.swipeRefresh);
        bannerAds = findViewById(R.id.banner_ads);

        // WebView config
        WebSettings webSettings = webView.getSettings();

        // JavaScript, DOM storage and multiple windows are on, so popups reach onCreateWindow;
        // file and content URL access are off and mixed content is refused, so an https page can't
        // pull http resources.
        webSettings.setJavaScriptEnabled(true);
        webSettings.setDomStorageEnabled(true);
        webSettings.setDatabaseEnabled(true);
        webSettings.setLoadsImagesAutomatically(true);
        webSettings.setSupportMultipleWindows(true);
        webSettings.setJavaScriptCanOpenWindowsAutomatically(true);
        webSettings.setAllowFileAccess(false);
        webSettings.setAllowContentAccess(false);
        webSettings.setSafeBrowsingEnabled(true);
        webSettings.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
        // Cached resources are used even when expired, and the network is used only when nothing
        // is cached.
        webSettings.setCacheMode(WebSettings.LOAD_CACHE_ELSE_NETWORK);
        // Media may start playing without a user gesture.
        webSettings.setMediaPlaybackRequiresUserGesture(false);

        webSettings.setSupportZoom(true);
        webSettings.setBuiltInZoomControls(true);
        webSettings.setDisplayZoomControls(false);

        // A wide viewport with overview mode lays pages out at their declared width and zooms out
        // to fit the screen.
        webSettings.setUseWideViewPort(true);
        webSettings.setLoadWithOverviewMode(true);
        webSettings.setGeolocationEnabled(true);

        // A hardware layer and important renderer priority are requested, the priority being
        // waived while the view is not visible; any failure is ignored so setup continues.
        try {
            webView.setLayerType(View.LAYER_TYPE_HARDWARE, null);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                webView.setRendererPriorityPolicy(WebView.RENDERER_PRIORITY_IMPORTANT, true);
            }
        } catch (Throwable ignored) {}

        webView.setOverScrollMode(View.OVER_SCROLL_NEVER);
        webView.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);

        // Cookies are accepted, third-party ones included; performDownload reads them back to
        // attach to download requests.
        CookieManager cm = CookieManager.getInstance();
        cm.setAcceptCookie(true);
        cm.setAcceptThirdPartyCookies(webView, true);

        // TV focus friendliness
        webView.setFocusable(true);
        webView.setFocusableInTouchMode(true);
        webView.requestFocus();

        // The block list must be loaded before the WebView client below starts intercepting
        // requests.
        readAdServers();

        webView.setDownloadListener((url, userAgent, contentDisposition, mimetype, contentLength) -> {
            // From Android 10 DownloadManager saves to Downloads without this permission, which
            // is never granted there from Android 13 on.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q || ContextCompat.checkSelfPermission(MainActivity.this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
                performDownload(url, userAgent, contentDisposition, mimetype);
            } else {
                // The download is captured as a closure and run from onRequestPermissionsResult
                // under request code 100 once the permission is granted.
                pendingDownload = () -> performDownload(url, userAgent, contentDisposition, mimetype);
                ActivityCompat.requestPermissions(MainActivity.this, new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, 100);
            }
        });

        webView.setWebViewClient(new AdBlockWebViewClient());
        webView.setWebChromeClient(new AppChromeClient());

        swipeRefreshLayout.setOnRefreshListener(() -> webView.reload());
        webView.setOnScrollChangeListener((v, scrollX, scrollY, oldX, oldY) -> {
            // Pull to refresh is enabled only at the very top, so a downward drag mid-page scrolls
            // instead of reloading.
            swipeRefreshLayout.setEnabled(webView.getScrollY() == 0);
            if (!isTv && Applovin.adView != null) {
                try { Applovin.adView.stopAutoRefresh(); } catch (Exception ignored) {}
                // Each scroll event re-arms the resume timer; for example, scroll events at 0, 300
                // and 600 ms resume refresh at 1300 ms.
                scrollHandler.removeCallbacks(resumeBannerRefresh);
                scrollHandler.postDelayed(resumeBannerRefresh, 700); // resume after scroll settles
            }
        });

        // After a restore the saved history is reloaded, and the flag stops the config from
        // loading startUrl over it.
        if (savedInstanceState != null) {
            webView.restoreState(savedInstanceState);
            initialUrlAppliedFromServer = true;
        }

        // Ad units are set up here, before the config callback can create a banner or an
        // interstitial.
        AdsUnit.initialize(this);

        // TV cursor: movement steps, edge-scroll config, and attach overlay
        if (isTv) {
            // dp converts by screen density; for example, 14 dp at density 2.0 is 28 px.
            moveStepBase = dp(14);      // base step
            moveStepFast = dp(28);      // faster on hold
            edgeScrollThreshold = dp(32);
            edgeScrollAmount = dp(32);
            attachTvCursor();
        }

        // The config is fetched off the UI thread because fetch blocks on the network.
        // handleServerConfig touches views, so it is posted back to the UI thread; fetch returns
        // an empty string rather than null on failure.
        new Thread(() -> {
            String json = fetch(getString(R.string.update_json_url));
            runOnUiThread(() -> handleServerConfig(json));
        }).start();
    }

    private void performDownload(String url, String userAgent, String contentDisposition, String mimetype) {

        // Hands the download to the system DownloadManager; the page's cookies and user agent are
        // copied onto the request so the server sees the same session.
        DownloadManager.Request request = new DownloadManager.Request(Uri.parse(url));

        request.setMimeType(mimetype);
        String cookies = CookieManager.getInstance().getCookie(url);
        request.addRequestHeader("cookie", cookies);
        request.addRequestHeader("User-Agent", userAgent);
        request.setDescription("Downloading file...");
        // The file name is guessed from the URL, Content-Disposition and MIME type, and is used
        // both as the notification title and as the file name under public Downloads.
        request.setTitle(URLUtil.guessFileName(url, contentDisposition, mimetype));
        request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
        request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, URLUtil.guessFileName(url, contentDisposition, mimetype));

        // enqueue returns at once; progress and completion show in the system notification.
        DownloadManager dm = (DownloadManager) getSystemService(DOWNLOAD_SERVICE);
        dm.enqueue(request);
        Toast.makeText(getApplicationContext(), "Downloading File", Toast.LENGTH_LONG).show();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, @Nullable Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);

        // Only the file-chooser result is handled here; a null callback means it was already
        // answered.
        if (requestCode == FILE_CHOOSER_REQUEST_CODE) {
            if (mUploadMessage == null) return;
            // parseResult turns the chooser result into URIs, or null when cancelled; the callback
            // is then cleared so it is not answered twice.
            mUploadMessage.onReceiveValue(WebChromeClient.FileChooserParams.parseResult(resultCode, intent));
            mUploadMessage = null;
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // The download that asked for storage permission starts once it is granted.
        if (requestCode == 100 && pendingDownload != null) {
            // An empty grant array means the dialog was dismissed; the pending download is dropped
            // in that case too.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) pendingDownload.run();
            pendingDownload = null;
        }

        // The location answer is passed on with retain false, so the WebView asks again on the
        // origin's next request.
        if (requestCode == LOCATION_PERMISSION_REQUEST_CODE && grantResults.length > 0) {
            if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                if (mGeolocationCallback != null) mGeolocationCallback.invoke(mGeolocationOrigin, true, false);
            } else {
                if (mGeolocationCallback != null) mGeolocationCallback.invoke(mGeolocationOrigin, false, false);
            }
        }
    }

    /**
     * Applies the config in a fixed order: ads, banner, menu, footer, then the update check, the
     * first page load and the ads allowlist. The update check and a missing startUrl both return
     * early, so the steps after them are skipped in those cases; a JSON error lands in the catch
     * and skips the rest as well.
     */
    private void handleServerConfig(String json) {

        Log.d("Config_Result", "Server response: " + json);

        try {

            // fetch returns an empty string on any failure, so this branch is the network-error
            // path.
            if (json == null || json.isEmpty()) {
                Toast.makeText(this, "Failed to load config.", Toast.LENGTH_SHORT).show();
                return;
            }

            JSONObject config = new JSONObject(json);
            this.startUrl = config.optString("startUrl", "");
            interstitialEnabled = config.optBoolean("interstitialEnabled", false);
            // For example, with interstitialClickThreshold 3 in the config, the third menu tap is
            // the first to try an ad.
            interstitialClickThreshold = config.optInt("interstitialClickThreshold", 3);

            if (interstitialEnabled) {
                createAndLoadInterstitialAd();
            }

            boolean bannerEnabled = config.optBoolean("bannerEnabled", true);
            // A banner is loaded only when the config enables it, on a non-TV device, and when
            // none has loaded in this activity; otherwise the banner container is hidden.
            if (bannerEnabled && !isTv && !isBannerLoaded) {
                loadApplovinBanner();
            } else {
                bannerAds.setVisibility(View.GONE);
            }

            boolean showMenu = config.optBoolean("showMenu", true);
            // The menu and drawer are used only on non-TV devices; otherwise the drawer is locked
            // closed and the hamburger hidden.
            if (showMenu && !isTv) {
                populateMenu(config.optJSONArray("menuItems"));
                drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);
                drawerToggle.setDrawerIndicatorEnabled(true);
            } else {
                drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
                drawerToggle.setDrawerIndicatorEnabled(false);
            }

            JSONObject footerItem = config.optJSONObject("footerItem");
            TextView footerText = findViewById(R.id.footer_item_text);
            // The footer link opens in an outside app, not the WebView, and shows only when both
            // title and url are non-empty.
            if (footerItem != null && footerText != null) {
                String title = footerItem.optString("title");
                String url = footerItem.optString("url");
                if (!title.isEmpty() && !url.isEmpty()) {
                    footerText.setText(title);
                    footerText.setOnClickListener(v -> {
                        try { startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url))); }
                        catch (Exception e) { Toast.makeText(this, "Could not open link.", Toast.LENGTH_SHORT).show(); }
                        drawerLayout.closeDrawers();
                    });
                    footerText.setVisibility(View.VISIBLE);
                } else {
                    footerText.setVisibility(View.GONE);
                }
            } else if (footerText != null) {
                footerText.setVisibility(View.GONE);
            }

            int latestVersion = config.optInt("versionCode", 1);
            boolean updateRequired = config.optBoolean("updateRequired", false);
            String updateUrl = config.optString("updateUrl", "");
            String message = config.optString("message", "");

            // A forced update needs all three: updateRequired true, a config versionCode above the
            // installed one, and an update URL. For example, installed 4 and config 5 with
            // updateRequired true starts UpdateActivity and finishes this one, so nothing after
            // this point runs.
            if (updateRequired && currentVersionCode < latestVersion && !updateUrl.isEmpty()) {
                Intent intent = new Intent(this, UpdateActivity.class);
                intent.putExtra("updateUrl", updateUrl);
                intent.putExtra("message", message);
                startActivity(intent);
                finish();
                return;
            }

            if (!initialUrlAppliedFromServer) {
                if (startUrl == null || startUrl.trim().isEmpty()) {
                    Toast.makeText(this, "startUrl missing in config.", Toast.LENGTH_SHORT).show();
                    return;
                }
                initialUrlAppliedFromServer = true;
                firstPartyBase = baseDomain(hostOf(startUrl.trim()));
                currentMainBase = firstPartyBase;
                webView.loadUrl(startUrl.trim());
            }

            // Build allowlist (domain -> base domain)
            adsAllowSet.clear();
            JSONObject adsAllow = config.optJSONObject("adsAllow");
            if (adsAllow != null) {
                Iterator<String> it = adsAllow.keys();
                while (it.hasNext()) {
                    String d = it.next();
                    if (adsAllow.optBoolean(d, false)) {
                        String base = baseDomain(d);
                        if (!base.isEmpty()) adsAllowSet.add(base);
                    }
                }
            }

        } catch (Exception e) {
            Log.e("Config Parse", "Parse error", e);
            Toast.makeText(this, "Invalid config.", Toast.LENGTH_SHORT).show();
        }
    }

    private void populateMenu(JSONArray array) {
        // Old items are removed first so a repeated apply doesn't duplicate them; a missing
        // menuItems array leaves the menu empty.
        menuItemsContainer.removeAllViews();
        if (array == null) return;

        for (int i = 0; i < array.length(); i++) {
            try {
                // A bad entry is logged and skipped, while the remaining entries are still built.
                JSONObject item = array.getJSONObject(i);
                String title = item.optString("title", "No Title");
                String url = item.optString("url", "");

                TextView tv = new TextView(this);
                tv.setText(title);
                tv.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                tv.setPadding(dp(16), dp(12), dp(16), dp(12));
                tv.setTextSize(14);
                tv.setGravity(Gravity.CENTER_VERTICAL);
                tv.setTypeface(null, Typeface.BOLD);
                tv.setClickable(true);
                tv.setFocusable(true);

                // ripple
                TypedValue outValue = new TypedValue();
                // Resolves the theme's selectable background so items show the platform touch
                // feedback.
                getTheme().resolveAttribute(android.R.attr.selectableItemBackground, outValue, true);
                tv.setBackgroundResource(outValue.resourceId);

                // url is captured per item; an item without a url loads nothing, since
                // loadUrlInWebView ignores empty strings.
                tv.setOnClickListener(v -> {
                    handleMenuItemClick(url);
                    drawerLayout.closeDrawers();
                });

                menuItemsContainer.addView(tv);
            } catch (Exception e) {
                Log.e("Menu Populate", "Error creating menu item", e);
            }
        }
    }

    /**
     * Decides whether a menu tap shows an interstitial first. Trace with threshold 3: taps 1 and 2
     * load at once, and tap 3 shows the ad if ready, storing the URL for afterwards and resetting
     * the counter. If no ad is ready, the URL loads directly and a new ad load starts; the counter
     * stays at 3, so tap 4 tries again.
     */
    private void handleMenuItemClick(String urlToLoad) {
        if (interstitialEnabled) {
            menuClickCounter++;
            if (menuClickCounter >= interstitialClickThreshold) {
                if (interstitialAd != null && interstitialAd.isReady()) {
                    urlToLoadAfterAd = urlToLoad;
                    interstitialAd.showAd();
                    menuClickCounter = 0;
                } else {
                    loadUrlInWebView(urlToLoad);
                    if (interstitialAd != null) interstitialAd.loadAd();
                }
            } else {
                loadUrlInWebView(urlToLoad);
            }
        } else {
            loadUrlInWebView(urlToLoad);
        }
    }

    private void loadUrlInWebView(String url) {
        // Null, empty and current URLs are ignored, so tapping the menu entry for the page already
        // shown does not reload it.
        if (url != null && !url.isEmpty() && !url.equals(webView.getUrl())) {
            webView.loadUrl(url);
        }
    }

    private void createAndLoadInterstitialAd() {
        interstitialAd = new MaxInterstitialAd(AdsUnit.INTERSTITIAL, this);
        interstitialAd.setListener(new MaxAdListener() {
            @Override public void onAdLoaded(MaxAd ad) { interstitialRetryAttempt = 0; }
            @Override public void onAdHidden(MaxAd ad) {
                loadUrlInWebView(urlToLoadAfterAd);
                // After the ad closes, the deferred URL loads and the next ad is preloaded.
                interstitialAd.loadAd();
            }
            @Override public void onAdLoadFailed(String adUnitId, MaxError error) {
                interstitialRetryAttempt++;
                // The backoff doubles per failure and caps at 2 to the 6th: failures 1, 2 and 3
                // wait 2, 4 and 8 s, and from the sixth failure on it waits 64 s.
                long delayMillis = TimeUnit.SECONDS.toMillis((long) Math.pow(2, Math.min(6, interstitialRetryAttempt)));
                new Handler().postDelayed(() -> interstitialAd.loadAd(), delayMillis);
            }
            // A display failure still loads the deferred URL, so the tap is not lost.
            @Override public void onAdDisplayFailed(MaxAd ad, MaxError error) { loadUrlInWebView(urlToLoadAfterAd); interstitialAd.loadAd(); }
            @Override public void onAdClicked(MaxAd ad) {}
            @Override public void onAdDisplayed(MaxAd ad) {}
        });
        interstitialAd.loadAd();
    }

    private void readAdServers() {
        InputStream in = getResources().openRawResource(R.raw.adblockserverlist);
        BufferedReader reader = new BufferedReader(new InputStreamReader(in));
        try {
            String line;
            while ((line = reader.readLine()) != null) {
                // Entries are trimmed and lowercased to match the lowercased hosts in
                // shouldInterceptRequest; blank lines and lines starting with # are skipped.
                String d = line.trim().toLowerCase();
                if (!d.isEmpty() && !d.startsWith("#")) adServers.add(d);
            }
            reader.close();
        } catch (IOException e) { e.printStackTrace(); }
    }

    @Override
    protected void onDestroy() {
        // The pending runnables are removed so they don't touch views after destruction. The
        // static banner view is nulled and the interstitial destroyed, so neither holds this
        // activity.
        super.onDestroy();
        scrollHandler.removeCallbacks(resumeBannerRefresh);
        tvUi.removeCallbacks(tvHideCursor);
        if (Applovin.adView != null) {
            try {
                Applovin.adView.setListener(null);
                ViewGroup parent = (ViewGroup) Applovin.adView.getParent();
                if (parent != null) parent.removeView(Applovin.adView);
                Applovin.adView.destroy();
            } catch (Exception ignored) {}
            Applovin.adView = null;
        }
        if (interstitialAd != null) {
            interstitialAd.setListener(null);
            interstitialAd.destroy();
        }

        // The WebView is detached from its parent and its clients cleared before destroy, so
        // client callbacks no longer reach this activity.
        if (webView != null) {
            try {
                ViewGroup parent = (ViewGroup) webView.getParent();
                if (parent != null) parent.removeView(webView);
                webView.stopLoading();
                webView.setWebChromeClient(null);
                webView.setWebViewClient(null);
                webView.destroy();
            } catch (Exception ignored) {}
            webView = null;
        }
    }

    // ===================== WebView client & chrome client =====================

    private class AppChromeClient extends WebChromeClient {
        @Override
        public boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> callback, FileChooserParams fileChooserParams) {
            // A chooser still open is answered with null first, so the earlier callback gets its
            // one answer before the new one is kept.
            if (mUploadMessage != null) mUploadMessage.onReceiveValue(null);
            mUploadMessage = callback;
            Intent intent = fileChooserParams.createIntent();
            // If no app can pick files, returning false tells the WebView the chooser was not
            // shown.
            try { startActivityForResult(intent, FILE_CHOOSER_REQUEST_CODE); }
            catch (ActivityNotFoundException e) {
                mUploadMessage = null;
                Toast.makeText(MainActivity.this, "Cannot open file chooser", Toast.LENGTH_LONG).show();
                return false;
            }
            return true;
        }

        @Override
        public void onGeolocationPermissionsShowPrompt(String origin, GeolocationPermissions.Callback callback) {
            // Without location permission, the origin and callback are parked and the system
            // dialog is shown; with it, the page is allowed at once.
            if (ContextCompat.checkSelfPermission(MainActivity.this, android.Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                mGeolocationOrigin = origin;
                mGeolocationCallback = callback;
                ActivityCompat.requestPermissions(MainActivity.this, new String[]{android.Manifest.permission.ACCESS_FINE_LOCATION}, LOCATION_PERMISSION_REQUEST_CODE);
            } else {
                callback.invoke(origin, true, false);
            }
        }

        @Override
        public void onShowCustomView(View view, CustomViewCallback callback) {
            // Only one fullscreen view is shown at a time; a second request is refused by
            // reporting it hidden right away.
            if (mCustomView != null) { callback.onCustomViewHidden(); return; }
            mOriginalOrientation = getRequestedOrientation();
            webView.setVisibility(View.GONE);
            mFullscreenContainer = new LinearLayout(MainActivity.this);
            mFullscreenContainer.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            mFullscreenContainer.addView(view);
            ((ViewGroup) findViewById(android.R.id.content)).addView(mFullscreenContainer);
            // Immersive sticky mode hides the status and navigation bars; a swipe shows them
            // briefly, and then they hide again.
            getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
            mCustomView = view; mCustomViewCallback = callback;
        }

        @Override
        public void onHideCustomView() {
            if (mCustomView == null) return;
            ((ViewGroup) findViewById(android.R.id.content)).removeView(mFullscreenContainer);
            // The callback is told the view is gone so the page leaves fullscreen; the WebView
            // then becomes visible again.
            mCustomView = null; mFullscreenContainer = null; mCustomViewCallback.onCustomViewHidden();
            webView.setVisibility(View.VISIBLE);
            setRequestedOrientation(mOriginalOrientation);
            getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_VISIBLE);
        }

        @Override
        public boolean onCreateWindow(WebView view, boolean isDialog, boolean isUserGesture, Message resultMsg) {
            WebView tmp = new WebView(MainActivity.this);
            tmp.getSettings().setJavaScriptEnabled(true);
            tmp.setWebViewClient(new WebViewClient() {
                private boolean handledFirstUrl = false;

                private boolean handleNewUrl(Uri uri) {
                    if (handledFirstUrl) { destroyTmp(tmp); return true; }
                    handledFirstUrl = true;
                    // runOnUiThread keeps the main WebView call on the UI thread.
                    if (adsAllowedForCurrentPage()) runOnUiThread(() -> webView.loadUrl(uri.toString()));
                    destroyTmp(tmp);
                    return true;
                }

                @Override public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request){ return handleNewUrl(request.getUrl()); }
                @Override public boolean shouldOverrideUrlLoading(WebView view, String url){ return handleNewUrl(Uri.parse(url)); }

                private void destroyTmp(WebView wv){ try{ wv.stopLoading(); wv.destroy(); } catch(Exception ignored){} }
            });
            ((WebView.WebViewTransport) resultMsg.obj).setWebView(tmp);
            // Sending the message completes the handoff, so the page's new window is backed by the
            // throwaway view.
            resultMsg.sendToTarget();
            return true;
        }
    }

    private class AdBlockWebViewClient extends WebViewClient {

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            // Tracks the base domain of each main-frame page as it starts, which decides whether
            // ads are allowed in request interception and popups.
            currentMainBase = baseDomain(hostOf(url));
            super.onPageStarted(view, url, favicon);
        }

        @Override public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
            return handleUrlOverride(request.getUrl());
        }

        @Override public boolean shouldOverrideUrlLoading(WebView view, String url) {
            return handleUrlOverride(Uri.parse(url));
        }

        private boolean handleUrlOverride(Uri uri) {
            String url = uri.toString();
            // Web links return false so the WebView loads them itself.
            if (url.startsWith("http://") || url.startsWith("https://")) {
                return false;
            } else if (url.startsWith("market://") || url.startsWith("intent://")) {
                try {
                    Intent intent;
                    if (url.startsWith("intent://")) {
                        // An intent:// link carries its own target, which parseUri unpacks; it
                        // may reach only browsable activities, as a link from a browser does.
                        intent = Intent.parseUri(url, Intent.URI_INTENT_SCHEME);
                        intent.addCategory(Intent.CATEGORY_BROWSABLE).setComponent(null);
                        intent.setSelector(null);
                    } else {
                        intent = new Intent(Intent.ACTION_VIEW, uri);
                    }
                    startActivity(intent);
                }
                catch (ActivityNotFoundException | URISyntaxException ignored) {
                    // When no app handles the link, a market details link falls back to the
                    // store's web page with the same id; other failures are dropped.
                    if (url.startsWith("market://details?id=")) {
                        String pkg = uri.getQueryParameter("id");
                        if (pkg != null) startActivity(new Intent(Intent.ACTION_VIEW,
                                Uri.parse("https://play.google.com/store/apps/details?id=" + pkg)));
                    }
                }
                // Returning true keeps the WebView from trying to load the non-web scheme.
                return true;
            } else { Log.e("MainActivity", "Blocked unsupported URL: " + url); return true; }
        }

        @Nullable @Override
        public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
            // Runs off the UI thread for every request. Allowlisted pages and main-frame
            // navigations pass untouched, so blocking applies only to sub-resources of other
            // pages.
            if (adsAllowedForCurrentPage()) return super.shouldInterceptRequest(view, request);
            if (request.isForMainFrame()) return super.shouldInterceptRequest(view, request);

            Uri uri = request.getUrl();
            String host = uri.getHost() == null ? "" : uri.getHost().toLowerCase();
            String path = uri.getPath() == null ? "" : uri.getPath().toLowerCase();

            // Requests to these listed challenge and CDN hosts, and paths under /cdn-cgi/, pass
            // ahead of any block rule.
            if (host.contains("cloudflare.com") || host.equals("challenges.cloudflare.com")
                    || host.equals("cdnjs.cloudflare.com") || path.startsWith("/cdn-cgi/")) {
                return super.shouldInterceptRequest(view, request);
            }

            String reqBase = baseDomain(host);
            // First-party means the same base domain as startUrl; such requests pass unless their
            // path looks like an ad path, so example.com/ads/x.js is still blocked on an
            // example.com site.
            boolean firstParty = !firstPartyBase.isEmpty() && reqBase.equals(firstPartyBase);
            if (firstParty && !looksLikeAdPath(path)) {
                return super.shouldInterceptRequest(view, request);
            }

            boolean isGoogleAds = host.contains("googlesyndication.com")
                    || host.contains("doubleclick.net")
                    || host.contains("googleads.g.doubleclick.net")
                    || host.contains("admob.com");

            if (isGoogleAds || isAdHost(host) || looksLikeAdPath(path)) {
                Log.d("AdBlock", "Blocking ad request to: " + host);
                // A blocked request gets an empty body with a MIME type guessed from the path,
                // instead of reaching the network.
                return new WebResourceResponse(guessMime(path), "utf-8", new ByteArrayInputStream(new byte[0]));
            }
            return super.shouldInterceptRequest(view, request);
        }

        private boolean isAdHost(String host) {
            if (host.isEmpty() || adServers.isEmpty()) return false;
            // Strips one leading label at a time: for x.ads.example.com it checks
            // x.ads.example.com, ads.example.com, then example.com, and stops when no dot is left,
            // so a bare top-level label is never looked up; the final check repeats the full host.
            String h = host; while (h.contains(".")) { if (adServers.contains(h)) return true; h = h.substring(h.indexOf('.') + 1); }
            return adServers.contains(host);
        }

        private boolean looksLikeAdPath(String path) {
            // These are plain substring checks on the lowercased path, so /advert also matches
            // /advertising and /advertisers.
            return path.contains("/ads/") || path.contains("/ad/") || path.contains("/banners/")
                    || path.contains("/advert") || path.contains("/promotions/");
        }

        /**
         * Only the file extension decides; anything else is sent as text/plain.
         */
        private String guessMime(String path) {
            if (path.endsWith(".js")) return "application/javascript";
            if (path.endsWith(".css")) return "text/css";
            if (path.endsWith(".png")) return "image/png";
            if (path.endsWith(".jpg") || path.endsWith(".jpeg")) return "image/jpeg";
            if (path.endsWith(".gif")) return "image/gif";
            return "text/plain";
        }

        /**
         * Returning true tells the WebView the renderer loss was handled, so the app keeps
         * running; recreate builds a new activity with a fresh WebView, and onDestroy releases
         * this one.
         */
        @Override public boolean onRenderProcessGone(WebView view, RenderProcessGoneDetail detail) {
            Log.w("MainActivity", "WebView renderer gone. Recovering...");
            runOnUiThread(() -> { try { recreate(); } catch (Throwable ignored) {} });
            return true;
        }

        /**
         * Stops the pull-to-refresh spinner once any page finishes.
         */
        @Override public void onPageFinished(WebView view, String url) { swipeRefreshLayout.setRefreshing(false); }
    }

    // ===================== Anti-ad helpers =====================

    private static String hostOf(String url) {
        // Returns null when the URL has no host; baseDomain turns that into an empty string.
        try { return Uri.parse(url).getHost(); } catch (Exception e) { return ""; }
    }

    private static String baseDomain(String host) {
        if (host == null) return "";
        host = host.toLowerCase();
        // Keeps the last two labels: m.news.example.com gives example.com, and a single label such
        // as localhost stays as it is.
        String[] p = host.split("\\.");
        if (p.length < 2) return host;
        return p[p.length-2] + "." + p[p.length-1];
    }

    private boolean adsAllowedForCurrentPage() {
        // True when the main page's base domain is in the config allowlist; before the config
        // arrives the set is empty, so nothing is allowed.
        return currentMainBase != null && adsAllowSet.contains(currentMainBase);
    }

    // ===================== Utils & TV detection =====================

    private boolean detectTv(Context context) {
        try {
            // The UI mode check covers devices running in television mode; the feature checks
            // cover TV hardware that reports another mode.
            UiModeManager um = (UiModeManager) context.getSystemService(UI_MODE_SERVICE);
            if (um != null && um.getCurrentModeType() == Configuration.UI_MODE_TYPE_TELEVISION) return true;
        } catch (Exception ignored) {}
        PackageManager pm = context.getPackageManager();
        return pm.hasSystemFeature(PackageManager.FEATURE_LEANBACK) ||
                pm.hasSystemFeature("android.hardware.type.television");
    }

    private String fetch(String urlString) {
        HttpURLConnection connection = null;
        BufferedReader reader = null;
        try {
            URL url = new URL(urlString);
            connection = (HttpURLConnection) url.openConnection();
            // Connect and read each time out after 8 s.
            connection.setConnectTimeout(8000); connection.setReadTimeout(8000);
            connection.setRequestProperty("Accept", "application/json");
            int status = connection.getResponseCode();
            // Only a 200 response returns a body; any other status or error yields an empty
            // string. Lines are joined without separators, which the JSON parse in
            // handleServerConfig accepts.
            if (status == 200) {
                reader = new BufferedReader(new InputStreamReader(connection.getInputStream()));
                StringBuilder sb = new StringBuilder(); String line;
                while ((line = reader.readLine()) != null) sb.append(line);
                return sb.toString();
            }
        } catch (Exception e) { Log.e("Config Fetch", "Network error", e); }
        finally {
            if (reader != null) try { reader.close(); } catch (IOException ignored) {}
            if (connection != null) connection.disconnect();
        }
        return "";
    }

    private void initOneSignal() {
        String appId = getString(R.string.onesignal_app_id);
        // SDK logs go to logcat at verbose level with no on-screen alerts; the SDK is initialized
        // with the context before the app id from resources is set.
        OneSignal.setLogLevel(OneSignal.LOG_LEVEL.VERBOSE, OneSignal.LOG_LEVEL.NONE);
        OneSignal.initWithContext(this); OneSignal.setAppId(appId);
    }

    private void loadApplovinBanner() {
        // The container stays hidden until the banner reports a load, so no empty strip shows, and
        // isBannerLoaded is set at that point.
        bannerAds.setVisibility(View.GONE);
        Applovin.showBanner(this, bannerAds, AdsUnit.BANNER);
        Applovin.adView.setListener(new MaxAdViewAdListener() {
            @Override public void onAdLoaded(MaxAd ad) { bannerAds.setVisibility(View.VISIBLE); isBannerLoaded = true; }
            @Override public void onAdLoadFailed(String adUnitId, MaxError error) { bannerAds.setVisibility(View.GONE); Log.e("MainActivity", "Banner ad failed to load: " + error.getMessage()); }
            @Override public void onAdDisplayFailed(MaxAd maxAd, MaxError maxError) { Log.e("MainActivity", "Ad display failed: " + maxError.getMessage()); }
            @Override public void onAdClicked(MaxAd ad) {}
            @Override public void onAdCollapsed(MaxAd ad) {}
            @Override public void onAdDisplayed(MaxAd ad) {}
            @Override public void onAdExpanded(MaxAd ad) {}
            @Override public void onAdHidden(MaxAd ad) {}
        });
    }

    @Override public void onBackPressed() {
        // Back acts in this order: it closes the drawer, leaves fullscreen video, or goes one page
        // back in WebView history; only when none of these applies does it fall to the default
        // handler.
        if (drawerLayout != null && drawerLayout.isDrawerOpen(GravityCompat.START)) drawerLayout.closeDrawer(GravityCompat.START);
        else if (mCustomView != null) ((AppChromeClient) webView.getWebChromeClient()).onHideCustomView();
        else if (webView != null && webView.canGoBack()) webView.goBack();
        else super.onBackPressed();
    }

    /**
     * Saving the WebView state here pairs with restoreState in onCreate.
     */
    @Override protected void onSaveInstanceState(Bundle outState) { super.onSaveInstanceState(outState); if (webView != null) webView.saveState(outState); }
    /**
     * Pauses the WebView and stops banner refresh while the activity is in the background;
     * onResume undoes both.
     */
    @Override protected void onPause() { super.onPause(); if (webView != null) webView.onPause(); if (!isTv && Applovin.adView != null) { try { Applovin.adView.stopAutoRefresh(); } catch (Exception ignored) {} } }
    @Override protected void onResume() { super.onResume(); if (webView != null) webView.onResume(); if (!isTv && Applovin.adView != null) { try { Applovin.adView.startAutoRefresh(); } catch (Exception ignored) {} } }

    // ===================== TV cursor helpers =====================

    private void attachTvCursor() {
        // Runs once. The overlay covers the whole content view on top of everything and takes no
        // clicks or focus, so key handling stays in dispatchKeyEvent.
        if (tvCursor != null) return;
        tvCursor = new TvCursorOverlay(this);
        tvCursor.setClickable(false); tvCursor.setFocusable(false); tvCursor.setCursorVisible(true);
        ViewGroup root = findViewById(android.R.id.content);
        root.addView(tvCursor, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        tvCursor.bringToFront();
        centerTvCursorInWebView();
        scheduleTvHide();
    }

    private void centerTvCursorInWebView() {
        if (webView == null || tvCursor == null) return;
        int[] loc = new int[2]; webView.getLocationOnScreen(loc);
        int w = webView.getWidth(), h = webView.getHeight();
        // Places the cursor centered horizontally and one third down the WebView; for example, a
        // WebView at top 0 and 900 px high gives y 300. It is skipped while the WebView has no
        // size yet.
        if (w > 0 && h > 0) { float cx = loc[0] + w / 2f; float cy = loc[1] + h / 3f; tvCursor.setCursorCenter(cx, cy); }
    }

    private void scheduleTvHide() {
        tvUi.removeCallbacks(tvHideCursor);
        // hide after 3.5s idle
        tvUi.postDelayed(tvHideCursor, 3500L);
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // Off TV, or without the cursor, keys take the normal path.
        if (!isTv || tvCursor == null) return super.dispatchKeyEvent(event);

        int code = event.getKeyCode();
        int action = event.getAction();

        // show cursor on navigation keys & refresh hide (menu/play toggle it below)
        switch (code) {
            case KeyEvent.KEYCODE_DPAD_LEFT:
            case KeyEvent.KEYCODE_DPAD_RIGHT:
            case KeyEvent.KEYCODE_DPAD_UP:
            case KeyEvent.KEYCODE_DPAD_DOWN:
            case KeyEvent.KEYCODE_DPAD_CENTER:
            case KeyEvent.KEYCODE_ENTER:
                // Navigation keys show the cursor and restart the hide timer on both press and
                // release.
                tvCursor.setCursorVisible(true); scheduleTvHide(); break;
            default: break;
        }

        // Menu/PlayPause toggle cursor visibility (remote)
        if ((code == KeyEvent.KEYCODE_MENU || code == KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE) && action == KeyEvent.ACTION_DOWN) {
            tvCursor.toggleVisibility();
            if (tvCursor.isCursorVisible()) scheduleTvHide();
            return true;
        }

        // BACK -> WebView back
        if (code == KeyEvent.KEYCODE_BACK && action == KeyEvent.ACTION_DOWN) {
            // With no WebView history, back falls through to the default handling, which reaches
            // onBackPressed.
            if (webView != null && webView.canGoBack()) { webView.goBack(); return true; }
        }

        // Move cursor / synthesize click
        if (action == KeyEvent.ACTION_DOWN) {
            // A repeat count above zero means the key is held, which switches to the larger step.
            boolean held = event.getRepeatCount() > 0;
            int step = held ? moveStepFast : moveStepBase;

            switch (code) {
                case KeyEvent.KEYCODE_DPAD_LEFT:
                case KeyEvent.KEYCODE_DPAD_RIGHT:
                case KeyEvent.KEYCODE_DPAD_UP:
                case KeyEvent.KEYCODE_DPAD_DOWN:
                    moveCursorWithinWebView(code, step);
                    edgeAutoScrollIfNeeded();
                    // D-pad presses are consumed so the WebView never sees them; their releases
                    // still pass through to super.
                    return true;

                case KeyEvent.KEYCODE_DPAD_CENTER:
                case KeyEvent.KEYCODE_ENTER:
                    injectTouchAtCursor();
                    return true;
            }
        }

        return super.dispatchKeyEvent(event);
    }

    private void moveCursorWithinWebView(int keyCode, int step) {
        if (webView == null || tvCursor == null) return;

        int[] loc = new int[2]; webView.getLocationOnScreen(loc);
        Rect wv = new Rect(loc[0], loc[1], loc[0] + webView.getWidth(), loc[1] + webView.getHeight());

        float x = tvCursor.getCursorX();
        float y = tvCursor.getCursorY();

        switch (keyCode) {
            case KeyEvent.KEYCODE_DPAD_LEFT:  x -= step; break;
            case KeyEvent.KEYCODE_DPAD_RIGHT: x += step; break;
            case KeyEvent.KEYCODE_DPAD_UP:    y -= step; break;
            case KeyEvent.KEYCODE_DPAD_DOWN:  y += step; break;
        }

        int r = tvCursor.getRadiusPx();
        // Clamps the center so the whole cursor circle stays inside the WebView; with left 0 and
        // radius 10, x can't go below 10.
        x = Math.max(wv.left + r, Math.min(wv.right - r, x));
        y = Math.max(wv.top + r, Math.min(wv.bottom - r, y));

        tvCursor.setCursorCenter(x, y);
    }

    private void edgeAutoScrollIfNeeded() {
        if (webView == null || tvCursor == null) return;
        int[] loc = new int[2]; webView.getLocationOnScreen(loc);
        int top = loc[1]; int bottom = loc[1] + webView.getHeight();
        float y = tvCursor.getCursorY();

        // Within the threshold of the top or bottom edge, each move scrolls the page by
        // edgeScrollAmount; left and right edges never scroll.
        if (y < top + edgeScrollThreshold) {
            webView.scrollBy(0, -edgeScrollAmount);
        } else if (y > bottom - edgeScrollThreshold) {
            webView.scrollBy(0, edgeScrollAmount);
        }
    }

    private void injectTouchAtCursor() {
        if (webView == null || tvCursor == null) return;

        int[] loc = new int[2]; webView.getLocationOnScreen(loc);
        // Screen coordinates from the overlay become WebView-local ones by subtracting the
        // WebView's screen position.
        float wx = tvCursor.getCursorX() - loc[0];
        float wy = tvCursor.getCursorY() - loc[1];

        long t = SystemClock.uptimeMillis();
        MotionEvent down = MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, wx, wy, 0);
        // A down and an up 50 ms apart at the same point form a tap; both events are recycled
        // afterwards because obtain takes them from a pool.
        MotionEvent up   = MotionEvent.obtain(t + 50, t + 50, MotionEvent.ACTION_UP,  wx, wy, 0);
        try {
            webView.requestFocus();
            webView.dispatchTouchEvent(down);
            webView.dispatchTouchEvent(up);
        } catch (Throwable e) {
            Log.w("TVCursor", "Touch inject failed: " + e.getMessage());
        } finally {
            down.recycle(); up.recycle();
        }
    }

    // helpers
    private int dp(int v) { return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, v, getResources().getDisplayMetrics()); }
}
