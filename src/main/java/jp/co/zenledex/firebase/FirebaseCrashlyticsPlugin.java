/*
 * Exposes Firebase Crashlytics as static calls, each fetching the shared Crashlytics instance and
 * forwarding its arguments unchanged, so callers hold no object of their own. Collection toggling,
 * breadcrumb logging, custom keys and the user ID all go to that same singleton.
 */
package jp.co.zenledex.firebase;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

public class FirebaseCrashlyticsPlugin {

    public static boolean didCrashDuringPreviousExecution() {
        return FirebaseCrashlytics.getInstance().didCrashOnPreviousExecution();
    }

    public static void setCrashlyticsCollectionEnabled(boolean enabled) {
        FirebaseCrashlytics.getInstance().setCrashlyticsCollectionEnabled(enabled);
    }

    public static boolean isCrashlyticsCollectionEnabled() {
        return FirebaseCrashlytics.getInstance().isCrashlyticsCollectionEnabled();
    }

    public static void log(String message) {
        FirebaseCrashlytics.getInstance().log(message);
    }

    /**
     * The three custom-key setters differ only in which setCustomKey overload receives the value's
     * type.
     */
    public static void setCustomKeyValueString(String key, String value) {
        FirebaseCrashlytics.getInstance().setCustomKey(key, value);
    }

    public static void setCustomKeyValueInteger(String key, int value) {
        FirebaseCrashlytics.getInstance().setCustomKey(key, value);
    }

    public static void setCustomKeyValueBoolean(String key, boolean value) {
        FirebaseCrashlytics.getInstance().setCustomKey(key, value);
    }

    public static void setUserId(String uid) {
        FirebaseCrashlytics.getInstance().setUserId(uid);
    }
}
