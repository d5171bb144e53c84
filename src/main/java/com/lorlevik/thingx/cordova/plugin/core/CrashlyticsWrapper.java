/*
 * Forwards exceptions, breadcrumb messages and custom string keys to Firebase Crashlytics,
 * fetching the shared Crashlytics instance on every call so callers keep no reference of their
 * own.
 */
package com.lorlevik.thingx.cordova.plugin.core;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

public class CrashlyticsWrapper {

    public static void logException(Throwable exception) {
        FirebaseCrashlytics crashlytics = FirebaseCrashlytics.getInstance();
        crashlytics.recordException(exception);
    }

    public static void log(String message) {
        FirebaseCrashlytics crashlytics = FirebaseCrashlytics.getInstance();
        crashlytics.log(message);
    }

    public static void setString(String key, String value){
        FirebaseCrashlytics.getInstance().setCustomKey(key, value);
    }
}
