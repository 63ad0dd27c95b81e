/*
 * Wraps the AppsFlyer SDK behind a single instance that init creates once, holding the activity
 * through a weak reference. After init registers the dev key and uses the app's package name as
 * app ID, callers reach the instance through getInstance to start tracking, log events, set
 * currency or user IDs and read the AppsFlyer UID. Each of those calls resolves the activity, or
 * its application or context, at call time rather than caching it.
 */
package jp.co.zenledex.gateplugins;

import android.app.Activity;
import android.provider.Settings;

import com.appsflyer.AppsFlyerConversionListener;
import com.appsflyer.AppsFlyerLib;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Map;

public class AppsFlyerPlugin {

    private WeakReference<Activity> m_activity = null;
    private String m_devKey = null;

    private static AppsFlyerPlugin g_instance = null;

    /**
     * Only the first call has any effect; later calls, even with another dev key or debug flag,
     * leave the first setup in place.
     */
    public static void init(Activity activity, String devKey, boolean isDebugMode) {
        if (g_instance == null) {
            final AppsFlyerPlugin instance = new AppsFlyerPlugin();
            instance.m_activity = new WeakReference<Activity>(activity);
            instance.m_devKey = devKey;
            AppsFlyerLib.getInstance().setDebugLog(isDebugMode);
            AppsFlyerLib.getInstance().setAppId(activity.getPackageName());
            g_instance = instance;

            // Conversion and attribution results reach this listener but are dropped, since every
            // callback body is empty.
            AppsFlyerConversionListener conversionDataListener = new AppsFlyerConversionListener() {
                @Override
                public void onAppOpenAttribution(Map<String, String> map) {
                }

                @Override
                public void onAttributionFailure(String s) {
                }

                @Override
                public void onConversionDataFail(String s) {
                }

                @Override
                public void onConversionDataSuccess(Map<String, Object> map) {
                }
            };

            AppsFlyerLib.getInstance().init(devKey, conversionDataListener, activity.getApplication());
        }
    }

    public static AppsFlyerPlugin getInstance() {
        return g_instance;
    }

    private Activity getActivity() {
        if (m_activity != null) {
            return m_activity.get();
        } else {
            return null;
        }
    }

    public void startTracking() {
        AppsFlyerLib.getInstance().start(getActivity().getApplication());
    }

    public void trackEvent(String eventValue, HashMap<String, Object> eventValues) {
        AppsFlyerLib.getInstance().logEvent(getActivity().getApplicationContext(), eventValue, eventValues);
    }

    /**
     * Reads the array as alternating key and value, e.g. {"level","3","mode"} becomes {level=3};
     * an odd trailing element is skipped because the loop needs i+1 in range.
     */
    public void trackEvent(String eventValue, String[] eventValues) {
        HashMap<String, Object> values = new HashMap<String, Object>();
        for (int i = 0; i+1 < eventValues.length; i += 2) {
            values.put(eventValues[i], eventValues[i+1]);
        }
        trackEvent(eventValue, values);
    }

    public void setCurrencyCode(String currencyId) {
        AppsFlyerLib.getInstance().setCurrencyCode(currencyId);
    }

    public void setCustomerUserId(String customerUserId) {
        AppsFlyerLib.getInstance().setCustomerUserId(customerUserId);
    }

    public void setAndroidIdData() {
        Activity activity = getActivity();
        String android_id = Settings.Secure.getString(activity.getContentResolver(),Settings.Secure.ANDROID_ID);
        AppsFlyerLib.getInstance().setAndroidIdData(android_id);
    }

    public String getAppsFlyerUID() {
        Activity activity = getActivity();
        return AppsFlyerLib.getInstance().getAppsFlyerUID(activity);
    }
}
