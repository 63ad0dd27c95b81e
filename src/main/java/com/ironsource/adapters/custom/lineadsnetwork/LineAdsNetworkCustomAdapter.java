/*
 * Initializes the ad network SDK for the mediation SDK and reports the result to the
 * initialization listener. init checks app_id first, then is_test, and only then builds the SDK
 * config and AdLoader; the first failing check ends the call. The AdLoader it keeps is the shared
 * state that the interstitial and rewarded-video classes in this package read directly when they
 * load ads. The debug flag set through setAdapterDebug decides whether either logging overload
 * writes anything, including messages that the ad-unit classes send with their own tags.
 */
package com.ironsource.adapters.custom.lineadsnetwork;

import android.content.Context;
import android.util.Log;

import com.five_corp.ad.AdLoader;
import com.five_corp.ad.FiveAdConfig;
import com.ironsource.mediationsdk.adunit.adapter.BaseAdapter;
import com.ironsource.mediationsdk.adunit.adapter.listener.NetworkInitializationListener;
import com.ironsource.mediationsdk.adunit.adapter.utility.AdData;

import java.util.Locale;

public class LineAdsNetworkCustomAdapter extends BaseAdapter {

    // Tag for logs
    private static final String TAG = LineAdsNetworkCustomAdapter.class.getName();
    /**
     * Starts false, so nothing is logged until setAdapterDebug turns logging on.
     */
    private boolean adapterDebug = false;

    /**
     * Package-private so the ad-unit classes can read it. A non-null value means init succeeded
     * and also marks the adapter as initialized.
     */
    AdLoader adLoader = null;

    @Override
    public void init(AdData adData, Context context, NetworkInitializationListener listener) {
        printDebugMessageIfEnabled("init");
        try {

            // Later init calls report success at once without reading adData, so a second call
            // with a different app_id or is_test has no effect.
            if (adLoader != null) {
                printDebugMessageIfEnabled("LineAdsNetwork Adapter already initialized.");
                if (listener != null) {
                    listener.onInitSuccess();
                }
                return;
            }

            String app_id = adData.getString("app_id");
            // An empty app_id fails with code 1002 before is_test is looked at.
            if (app_id.isEmpty()) {
                printDebugMessageIfEnabled("LineAdsNetwork Adapter initialization failed, parameter app_id is mandatory parameter.");
                if (listener != null) {
                    listener.onInitFailed(1002, "parameter app_id is mandatory parameter.");
                }
                return;
            }
            // Lower-cased with Locale.ROOT so "TRUE" or "False" are accepted and the result does
            // not depend on the device locale; for example "True" becomes "true" and passes.
            String isTestRaw = adData.getString("is_test").toLowerCase(Locale.ROOT);
            // Checked explicitly because Boolean.parseBoolean turns any other text, such as "yes",
            // into false without complaint.
            if (!(isTestRaw.equals("true") || isTestRaw.equals("false"))) {
                printDebugMessageIfEnabled("LineAdsNetwork Adapter initialization failed, parameter is_test should be either 'true' or 'false'.");
                if (listener != null) {
                    listener.onInitFailed(1002, "parameter is_test should be either 'true' or 'false'.");
                }
                return;
            }
            boolean isTest = Boolean.parseBoolean(isTestRaw);

            printDebugMessageIfEnabled("app_id: " + app_id + ", is_test: " + isTest);

            FiveAdConfig config = new FiveAdConfig(app_id);
            config.isTest = isTest;

            // Stored before the null check; if forConfig returns null the field stays null, so a
            // later init call tries again instead of taking the early-success path.
            adLoader = AdLoader.forConfig(context, config);

            if (adLoader == null) {
                printDebugMessageIfEnabled("LineAdsNetwork Adapter initialization failed, FiveSDK initialization failure.");
                if (listener != null) {
                    listener.onInitFailed(1000, "FiveSDK initialization failure");
                }
                return;
            }

            printDebugMessageIfEnabled("LineAdsNetwork Adapter successfully initialized.");
            if (listener != null) {
                listener.onInitSuccess();
            }
        } catch (Throwable exception) {
            String message = exception.getMessage();
            printDebugMessageIfEnabled(message == null ? "FiveAd.initialize failed with Exception." : message);
            if (listener != null) {
                listener.onInitFailed(1000, exception.getMessage());
            }
        }
    }

    @Override
    public String getNetworkSDKVersion() {
        printDebugMessageIfEnabled("getNetworkSDKVersion");
        return AdLoader.getSemanticVersion();
    }

    @Override
    public String getAdapterVersion() {
        printDebugMessageIfEnabled("getAdapterVersion");
        return "1.4.0";
    }



    @Override
    public void setAdapterDebug(boolean adapterDebug) {
        // The base class is told too, so its own flag and this field stay the same.
        super.setAdapterDebug(adapterDebug);
        this.adapterDebug = adapterDebug;
    }

    /**
     * Public so the interstitial and rewarded-video classes can log under their own tags while
     * still obeying this adapter's debug flag.
     */
    public void printDebugMessageIfEnabled(String tag, String message) {
        if (adapterDebug) {
            // Log message
            Log.d(tag, message);
        }
    }

    private void printDebugMessageIfEnabled(String message) {
        printDebugMessageIfEnabled(TAG, message);
    }
}
