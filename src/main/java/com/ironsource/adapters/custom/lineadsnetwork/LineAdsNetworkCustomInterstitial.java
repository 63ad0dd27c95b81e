/*
 * Loads interstitial ads through the AdLoader that the network adapter created and shows them,
 * turning the SDK's view events into mediation listener calls. loadAd checks slot_id, the adapter
 * and its loader in that order, and then requests an ad. The load callback stores the ad,
 * registers this object as its event listener and marks it available. showAd saves the show
 * listener, and the event callbacks only forward once it is set. The availability flag is set by a
 * successful load and cleared by a load error, a view error or a close.
 */
package com.ironsource.adapters.custom.lineadsnetwork;

import android.app.Activity;
import android.content.Context;

import com.five_corp.ad.AdLoader;
import com.five_corp.ad.AdSlotConfig;
import com.five_corp.ad.FiveAdErrorCode;
import com.five_corp.ad.FiveAdInterstitial;
import com.five_corp.ad.FiveAdInterstitialEventListener;
import com.ironsource.mediationsdk.adunit.adapter.BaseInterstitial;
import com.ironsource.mediationsdk.adunit.adapter.listener.InterstitialAdListener;
import com.ironsource.mediationsdk.adunit.adapter.utility.AdData;
import com.ironsource.mediationsdk.adunit.adapter.utility.AdapterErrorType;
import com.ironsource.mediationsdk.model.NetworkSettings;

public class LineAdsNetworkCustomInterstitial extends BaseInterstitial<LineAdsNetworkCustomAdapter> implements FiveAdInterstitialEventListener {
    // Tag for logs
    private static final String TAG = LineAdsNetworkCustomInterstitial.class.getName();

    /**
     * Most recent successfully loaded ad; each new load replaces it. It stays null until the first
     * load succeeds, which is what showAd checks.
     */
    private FiveAdInterstitial fiveAdInterstitial = null;
    /**
     * Set only in showAd, so events that arrive before the first show are logged but not
     * forwarded. It is not cleared after close.
     */
    private InterstitialAdListener listener = null;
    /**
     * Limits onAdStarted to the first onPlay of each loaded ad. A successful load clears it, and
     * later onPlay calls for the same ad are only logged.
     */
    private boolean onAdStartedMethodAlreadyCalled = false;
    /**
     * Returned by isAdAvailable. It is true only between a successful load and the next load
     * error, view error or close.
     */
    private boolean isAdAvailable = false;

    // Constructor
    public LineAdsNetworkCustomInterstitial(NetworkSettings providerSettings) {
        super(providerSettings);
        printDebugMessageIfEnabled("constructor");
    }

    @Override
    public void loadAd(AdData adData, Context context, InterstitialAdListener loadInterstitialAdListener) {
        printDebugMessageIfEnabled("loadAd");

        String slot_id = adData.getString("slot_id");
        // An empty slot_id fails with code 1002 before the adapter or its loader are looked up.
        if (slot_id.isEmpty()) {
            printDebugMessageIfEnabled("LineAdsNetwork Interstitial ad load failed, parameter slot_id is mandatory parameter.");
            loadInterstitialAdListener.onAdLoadFailed(AdapterErrorType.ADAPTER_ERROR_TYPE_INTERNAL
                , 1002, "parameter slot_id is mandatory parameter.");
            return;
        }

        final LineAdsNetworkCustomAdapter adapter = getNetworkAdapter();
        if (adapter == null) {
            printDebugMessageIfEnabled("LineAdsNetwork Interstitial ad load failed, LineAdsNetwork Adapter unavailable.");
            loadInterstitialAdListener.onAdLoadFailed(AdapterErrorType.ADAPTER_ERROR_TYPE_INTERNAL
                , 1002, "LineAdsNetwork Adapter unavailable.");
            return;
        }

        AdLoader loader = adapter.adLoader;
        // A null loader means the adapter's init has not yet succeeded.
        if (loader == null) {
            printDebugMessageIfEnabled("LineAdsNetwork Interstitial ad load failed, FiveSDK AdLoader unavailable.");
            loadInterstitialAdListener.onAdLoadFailed(AdapterErrorType.ADAPTER_ERROR_TYPE_INTERNAL
                , 1002, "FiveSDK AdLoader unavailable.");
            return;
        }

        printDebugMessageIfEnabled("Call AdLoader.loadInterstitialAd.");

        loader.loadInterstitialAd(new AdSlotConfig(slot_id), new AdLoader.LoadInterstitialAdCallback() {
            @Override
            public void onLoad(FiveAdInterstitial view) {
                printDebugMessageIfEnabled("onFiveAdLoad");
                isAdAvailable = true;
                // Reset so the first onPlay of the newly loaded ad reports onAdStarted again.
                onAdStartedMethodAlreadyCalled = false;
                fiveAdInterstitial = view;
                // Registered here, before any show, so every view event of this ad reaches this
                // instance.
                fiveAdInterstitial.setEventListener(LineAdsNetworkCustomInterstitial.this);
                loadInterstitialAdListener.onAdLoadSuccess();
            }

            @Override
            public void onError(FiveAdErrorCode error) {
                printDebugMessageIfEnabled("onFiveAdLoadError, error code: " + error.name());
                isAdAvailable = false;

                AdapterErrorType error_type;

                // NO_AD and SUPPRESSED are reported as no fill and every other code as internal,
                // always with code 1000 and the enum name as the message; for example NO_AD gives
                // NO_FILL, 1000, "NO_AD".
                switch (error) {
                    case NO_AD:
                    case SUPPRESSED:
                        error_type = AdapterErrorType.ADAPTER_ERROR_TYPE_NO_FILL;
                        break;
                    default:
                        error_type = AdapterErrorType.ADAPTER_ERROR_TYPE_INTERNAL;
                        break;
                }

                printDebugMessageIfEnabled("onAdLoadFailed: " + error_type.name());
                loadInterstitialAdListener.onAdLoadFailed(error_type
                        , 1000, error.name());
            }
        });
    }

    /**
     * Does nothing; the loaded ad stays referenced until the next successful load replaces it.
     */
    @Override
    public void destroyAd(AdData adData) {
    }

    @Override
    public boolean isAdAvailable(AdData adData) {
        printDebugMessageIfEnabled("isAdAvailable");
        return isAdAvailable;
    }

    @Override
    public void showAd(AdData adData, Activity activity, InterstitialAdListener showInterstitialAdListener) {
        printDebugMessageIfEnabled("showAd");

        // Only catches the case where no load has ever succeeded, because the field is not cleared
        // on close or error.
        if (fiveAdInterstitial == null) {
            printDebugMessageIfEnabled("Interstitial Ad show failed, FiveAdInterstitial object unexpectedly null.");
            showInterstitialAdListener.onAdShowFailed(1000, "FiveAdInterstitial object unexpectedly null");
            return;
        }

        // Saved before showAd is called so that callbacks fired while the ad is showing reach the
        // new listener.
        this.listener = showInterstitialAdListener;
        fiveAdInterstitial.showAd();
    }

    @Override
    public void onViewError(FiveAdInterstitial view, FiveAdErrorCode error) {
        printDebugMessageIfEnabled("onViewError, error code: " + error.name());
        // Clears availability before reporting, so isAdAvailable returns false even if there is no
        // listener yet.
        isAdAvailable = false;
        if (listener != null) {
            printDebugMessageIfEnabled("onAdShowFailed");
            listener.onAdShowFailed(1000, error.name());
        }
    }

    @Override
    public void onClick(FiveAdInterstitial view) {
        printDebugMessageIfEnabled("onClick");
        if (listener != null) {
            printDebugMessageIfEnabled("onAdClicked");
            listener.onAdClicked();
        }
    }

    @Override
    public void onFullScreenOpen(FiveAdInterstitial view) {
        printDebugMessageIfEnabled("onFullScreenOpen");
        if (listener != null) {
            printDebugMessageIfEnabled("onAdVisible");
            listener.onAdVisible();
        }
    }

    @Override
    public void onFullScreenClose(FiveAdInterstitial view) {
        printDebugMessageIfEnabled("onFullScreenClose");
        // A closed ad is no longer available; another loadAd is needed before the next show.
        isAdAvailable = false;
        if (listener != null) {
            printDebugMessageIfEnabled("onAdClosed");
            listener.onAdClosed();
        }
    }

    @Override
    public void onPlay(FiveAdInterstitial view) {
        printDebugMessageIfEnabled("onPlay");
        // Forwards only the first onPlay of each loaded ad; later plays, such as after a pause,
        // are only logged. If no listener is set yet, the flag stays clear.
        if (listener != null && !onAdStartedMethodAlreadyCalled) {
            onAdStartedMethodAlreadyCalled = true;
            printDebugMessageIfEnabled("onAdStarted");
            listener.onAdStarted();
        }
    }

    @Override
    public void onPause(FiveAdInterstitial view) {
        printDebugMessageIfEnabled("onPause");
    }

    /**
     * A completed view is reported to the listener as onAdEnded.
     */
    @Override
    public void onViewThrough(FiveAdInterstitial view) {
        printDebugMessageIfEnabled("onViewThrough");
        if (listener != null) {
            printDebugMessageIfEnabled("onAdEnded");
            listener.onAdEnded();
        }
    }

    /**
     * The SDK's impression event is reported as onAdOpened, separately from onAdVisible, which
     * comes from the full-screen open.
     */
    @Override
    public void onImpression(FiveAdInterstitial view) {
        printDebugMessageIfEnabled("onImpression");
        if (listener != null) {
            printDebugMessageIfEnabled("onAdOpened");
            listener.onAdOpened();
        }
    }

    private void printDebugMessageIfEnabled(String message) {
        // Logs go through the adapter's debug flag; if no adapter is available the message is
        // dropped, and this includes the constructor's own message.
        LineAdsNetworkCustomAdapter adapter = getNetworkAdapter();
        if(adapter != null) {
            adapter.printDebugMessageIfEnabled(TAG, message);
        }
    }
}
