package com.ralvemex.apk.Ads;

import android.app.Activity;
import android.graphics.Color;
import android.util.Log;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import com.applovin.mediation.MaxAdFormat;
import com.applovin.mediation.ads.MaxAdView;
import com.applovin.sdk.AppLovinSdkUtils;

public class Applovin {

    /**
     * Holds only the latest banner; each showBanner call replaces it.
     */
    public static MaxAdView adView;

    public static void showBanner(Activity activity, LinearLayout bannerContainer, String adUnitId) {
        // Callers pass AdsUnit.BANNER, so AdsUnit.initialize must have run first.
        adView = new MaxAdView(adUnitId, activity);

        // Match the layout height to the MAX adaptive size, full width
        // Height is fixed now from the adaptive size; only the width waits for layout.
        int heightDp = MaxAdFormat.BANNER.getAdaptiveSize(activity).getHeight();
        int heightPx = AppLovinSdkUtils.dpToPx(activity, heightDp);

        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT, heightPx,
                Gravity.BOTTOM
        );
        adView.setLayoutParams(lp);
        adView.setBackgroundColor(Color.TRANSPARENT);

        // Mount the view before loading
        bannerContainer.removeAllViews();
        bannerContainer.addView(adView);

        // After the layout pass, read the container width; fall back to the screen width. The
        // task loads this call's view, even if a later call has replaced adView by then.
        MaxAdView view = adView;
        bannerContainer.post(() -> {
            // The width is zero until the container is laid out, which is why the screen width is
            // the fallback.
            int widthPx = bannerContainer.getWidth();
            int widthDp = AppLovinSdkUtils.pxToDp(activity, widthPx);
            if (widthDp <= 0) {
                widthDp = AppLovinSdkUtils.pxToDp(activity, activity.getResources().getDisplayMetrics().widthPixels);
            }

            view.setExtraParameter("adaptive_banner", "true");
            // Width is passed in dp, e.g. a 1080 px container at density 3 gives 360.
            view.setLocalExtraParameter("adaptive_banner_width", widthDp);

            Log.d("Applovin", "Loading MAX banner, widthDp=" + widthDp + ", heightDp=" + heightDp);
            view.loadAd();
        });
    }

}
