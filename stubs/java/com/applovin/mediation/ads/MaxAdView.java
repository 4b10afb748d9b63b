package com.applovin.mediation.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.View;

import com.applovin.mediation.MaxAd;
import com.applovin.mediation.MaxAdViewAdListener;

/**
 * Stand-in for the AppLovin MAX ad SDK, which no registry here serves: a banner view that serves
 * no ads. loadAd reports a loaded ad on the main thread; the rest is logged under "MaxAdView".
 */
public class MaxAdView extends View {

    private final Handler main = new Handler(Looper.getMainLooper());
    private final String adUnitId;
    private MaxAdViewAdListener listener;

    public MaxAdView(String adUnitId, Context context) {
        super(context);
        this.adUnitId = adUnitId;
    }

    public void setListener(MaxAdViewAdListener listener) {
        this.listener = listener;
    }

    public void setExtraParameter(String key, String value) {
        Log.d("MaxAdView", key + " = " + value);
    }

    public void setLocalExtraParameter(String key, Object value) {
        Log.d("MaxAdView", key + " = " + value);
    }

    public void loadAd() {
        Log.d("MaxAdView", "load " + adUnitId);
        // Never reports onAdLoadFailed, unlike MAX, where a load can fail.
        main.post(() -> {
            if (listener != null) listener.onAdLoaded(new MaxAd() { });
        });
    }

    public void startAutoRefresh() {
        // Logs only: no reload ever runs, unlike MAX's timed refresh.
        Log.d("MaxAdView", "auto-refresh started");
    }

    public void stopAutoRefresh() {
        Log.d("MaxAdView", "auto-refresh stopped");
    }

    public void destroy() {
        listener = null;
    }
}
