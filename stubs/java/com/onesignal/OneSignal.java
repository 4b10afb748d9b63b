package com.onesignal;

import android.content.Context;
import android.util.Log;

/**
 * Stand-in for the OneSignal push SDK, which no registry here serves: it sends no pushes. It keeps
 * the context and app id it is given and logs them under "OneSignal" at the log level set.
 */
public final class OneSignal {

    /**
     * Two levels only, unlike OneSignal's FATAL to DEBUG.
     */
    public enum LOG_LEVEL { NONE, VERBOSE }

    private static LOG_LEVEL logLevel = LOG_LEVEL.NONE;
    private static Context appContext;
    private static String appId;

    private OneSignal() {
    }

    public static void setLogLevel(LOG_LEVEL logLevel, LOG_LEVEL visualLogLevel) {
        // visualLogLevel ignored; no on-screen alerts.
        OneSignal.logLevel = logLevel;
    }

    public static void initWithContext(Context context) {
        appContext = context.getApplicationContext();
        log("initWithContext " + appContext.getPackageName());
    }

    public static void setAppId(String newAppId) {
        appId = newAppId;
        log("setAppId " + appId);
    }

    private static void log(String message) {
        if (logLevel == LOG_LEVEL.VERBOSE) Log.v("OneSignal", message);
    }
}
