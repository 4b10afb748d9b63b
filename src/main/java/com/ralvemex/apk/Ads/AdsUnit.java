/*
 * Holds the banner and interstitial ad unit ids as static strings, filled from string resources by
 * initialize.
 */
package com.ralvemex.apk.Ads;

import android.content.Context;

import com.ralvemex.apk.R;

public class AdsUnit {

    public static String BANNER = null;
    public static String INTERSTITIAL = null;

    /**
     * Both fields stay null until this runs; calling it again simply rereads the same resources.
     */
    public static void initialize(Context context) {
        BANNER = context.getString(R.string.applovin_ad_unit_id);
        INTERSTITIAL = context.getString(R.string.applovin_interstitial_ad_unit_id);
    }
}
